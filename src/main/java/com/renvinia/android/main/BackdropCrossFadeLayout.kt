/*
 * Cross-fades a backdrop between two stacked full-size image views, with a themed overlay above
 * them. setImageUri loads the URI into the view marked to load and fades it in, while fading the
 * other view out to GONE. It then swaps the two roles so the next call uses the other view. The
 * overlay fades in when an image is set while it is hidden, and fades out when the image is
 * cleared while it is visible.
 */
package com.renvinia.android.main

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvinia.R

//
// This class crossfades between two image views to create a smooth fade
// when changing the background.
//

class BackdropCrossFadeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
	FrameLayout(context, attrs) {

	/**
	 * The last URI passed to setImageUri; a repeated URI, including null twice in a row, returns
	 * early without animating.
	 */
	private var loadedUri: Uri? = null

	private var mImageViewOne: ImageView
	private var mImageViewTwo: ImageView
	private var mBackdropOverlay: View
	/**
	 * These two fields alternate roles, holding the view to load next and the one to fade out;
	 * they always refer to different views.
	 */
	private var mImageViewToLoad: ImageView
	private var mImageViewToUnload: ImageView

	init {
		mImageViewOne = ImageView(context).apply {
			adjustViewBounds = true
			scaleType = ImageView.ScaleType.CENTER_CROP
			layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
		}

		mImageViewTwo = ImageView(context).apply {
			adjustViewBounds = true
			scaleType = ImageView.ScaleType.CENTER_CROP
			layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
		}

		mBackdropOverlay = View(context).apply {
			layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
			val typedArray = context.obtainStyledAttributes(intArrayOf(R.attr.themedListViewTranlucentBackgroundColor))
			// The overlay color comes from the theme and falls back to transparent when the theme
			// does not define the attribute.
			setBackgroundColor(typedArray.getColor(0, Color.TRANSPARENT))
			typedArray.recycle()
			visibility = View.GONE
			alpha = 0f
		}

		addView(mImageViewOne)
		addView(mImageViewTwo)
		// The overlay is added last and brought to the front again whenever it animates, so it
		// stays above both images.
		addView(mBackdropOverlay)

		mImageViewToLoad = mImageViewOne
		mImageViewToUnload = mImageViewTwo
	}

	fun setImageUri(newUri: Uri?) {
		if (newUri == loadedUri) return

		loadedUri = newUri
		// The roles are captured in locals so the listeners keep this call's views after the
		// fields are swapped at the end.
		val imageViewToLoad = mImageViewToLoad
		val imageViewToUnload = mImageViewToUnload

		imageViewToLoad.setImageURI(newUri)
		imageViewToLoad.animate()
			.alpha(1f)
			.setDuration(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
			.setListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {
					// The view starts transparent and visible, so a view hidden by an earlier
					// fade-out can fade back in.
					imageViewToLoad.alpha = 0f
					imageViewToLoad.visibility = View.VISIBLE
				}

				override fun onAnimationEnd(animation: Animator) {
					imageViewToLoad.alpha = 1f
				}

				override fun onAnimationCancel(animation: Animator) {
				}

				override fun onAnimationRepeat(animation: Animator) {
				}
			})
			.start()

		imageViewToUnload.animate()
			.alpha(0f)
			.setDuration(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
			.setListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {
					imageViewToUnload.alpha = 1f
				}

				override fun onAnimationEnd(animation: Animator) {
					imageViewToUnload.alpha = 0f
					imageViewToUnload.visibility = View.GONE
				}

				override fun onAnimationCancel(animation: Animator) {
				}

				override fun onAnimationRepeat(animation: Animator) {
				}
			})
			.start()

		// A null URI with a visible overlay fades the overlay out over the long duration; a new
		// image with a hidden overlay fades it in over the short duration; other cases leave it
		// alone.
		if (newUri == null && mBackdropOverlay.visibility == View.VISIBLE) {
			mBackdropOverlay.animate()
				.alpha(0f)
				.setDuration(resources.getInteger(android.R.integer.config_longAnimTime).toLong())
				.setListener(object : Animator.AnimatorListener {
					override fun onAnimationStart(animation: Animator) {
						mBackdropOverlay.alpha = 1f
						bringChildToFront(mBackdropOverlay)
					}

					override fun onAnimationEnd(animation: Animator) {
						mBackdropOverlay.alpha = 0f
						mBackdropOverlay.visibility = View.GONE
					}

					override fun onAnimationCancel(animation: Animator) {
					}

					override fun onAnimationRepeat(animation: Animator) {
					}
				})
				.start()
		} else if (newUri != null && mBackdropOverlay.visibility == View.GONE) {
			mBackdropOverlay.animate()
				.alpha(1f)
				.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
				.setListener(object : Animator.AnimatorListener {
					override fun onAnimationStart(animation: Animator) {
						mBackdropOverlay.alpha = 0f
						mBackdropOverlay.visibility = View.VISIBLE
						bringChildToFront(mBackdropOverlay)
					}

					override fun onAnimationEnd(animation: Animator) {
						mBackdropOverlay.alpha = 1f
					}

					override fun onAnimationCancel(animation: Animator) {
					}

					override fun onAnimationRepeat(animation: Animator) {
					}
				})
				.start()
		}

		// Example: a first call with A loads into view one and fades out view two; the swap makes
		// the next call with B load into view two and fade out view one.
		mImageViewToLoad = mImageViewToUnload
		mImageViewToUnload = imageViewToLoad
	}
}
