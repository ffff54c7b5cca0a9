/*
 * Shows one image, from a URL or a local file path, in a pop-up dialog with a loading view until
 * Picasso delivers it. onAttach records 90% of the window size as limits. onViewCreated binds the
 * views and starts in the loading state. onResume starts the download once. On success the image
 * is fitted within the limits and the image layout replaces the loading one; on failure a toast is
 * shown and the dialog closes. Tapping the outer layout dismisses it.
 */
package com.renvinia.android.add

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.fragment.PopUpDialogFragment
import com.renvinia.android.view.MaxWidthFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.File

class PicassoWebImagePopUpFragment : PopUpDialogFragment() {
    /**
     * Must be set before the fragment resumes. A null or empty value makes the dialog show a toast
     * and dismiss itself.
     */
    var imageUrlString: String? = null
    /**
     * Only values above zero replace the 0.4 default applied in onCreateView.
     */
    var customDimAmount: Float = 0f

    private lateinit var parentFrameLayout: MaxWidthFrameLayout
    private lateinit var imageView: ImageView
    private lateinit var loadingFrameLayout: FrameLayout
    private lateinit var imageFrameLayout: FrameLayout

    /**
     * Size limits in pixels, set in onAttach to 90% of the activity window. They stay 0 if no
     * activity is available at attach time.
     */
    var maxWidth = 0
    var maxHeight = 0

    /**
     * Keeps later onResume calls, such as returning from the background, from starting the load
     * again.
     */
    var imageStartedLoading: Boolean = false

    override fun setDialogPosition() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (customDimAmount > 0) {
            dimAmount = customDimAmount
        } else {
            dimAmount = 0.4f
        }
        return inflater.inflate(R.layout.webimagepopup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        parentFrameLayout = view.findViewById<View>(R.id.parentFrameLayout) as MaxWidthFrameLayout
        imageView = view.findViewById<View>(R.id.imageView) as ImageView
        loadingFrameLayout = view.findViewById<View>(R.id.loadingFrameLayout) as FrameLayout
        imageFrameLayout = view.findViewById<View>(R.id.imageFrameLayout) as FrameLayout

        loadingFrameLayout.visibility = View.VISIBLE
        imageFrameLayout.visibility = View.GONE

        parentFrameLayout.setOnClickListener {
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity: Activity? = activity
        if (activity == null) {
            return
        }

        val contentView: View = activity.window.decorView

        // For example, a 1080 by 1920 window gives maxWidth 972 and maxHeight 1728.
        maxWidth = (contentView.width * 0.9).toInt()
        maxHeight = (contentView.height * 0.9).toInt()
    }

    private fun tryDownloadingImage() {
        if (imageStartedLoading) return

        val imageUrlString: String? = imageUrlString

        // An empty or missing URL closes the dialog at once instead of leaving the loading view
        // up.
        if (imageUrlString == null || imageUrlString.length == 0) {
            Toast.makeText(context, "Error: empty image url", Toast.LENGTH_LONG).show()
            dismiss()
            return
        }
        imageStartedLoading = true
        val requestCreator: RequestCreator
        // Paths starting with "/" are local files
        if (imageUrlString.startsWith("/")) {
            requestCreator = Picasso.get().load(File(imageUrlString))
        } else {
            requestCreator = Picasso.get().load(imageUrlString)
        }
        requestCreator.into(imageView, object : Callback {
            override fun onSuccess() {
                // Deferred to a later main-thread pass. The drawable's intrinsic size is treated
                // as dp and converted to pixels before fitting.
                imageView.post {
                    val imageWidth: Int = imageView.drawable.intrinsicWidth
                    val imageHeight: Int = imageView.drawable.intrinsicHeight

                    var finalWidth: Int = CLZUtils.convertDpToPixel(imageWidth)
                    var finalHeight: Int = CLZUtils.convertDpToPixel(imageHeight)
                    // Width is fitted first, then height, and both steps keep the aspect ratio.
                    // For example, 1944 by 972 pixels with maxWidth 972 gives a scale of 2.0 and a
                    // size of 972 by 486, which already fits a maxHeight of 1728.
                    if (finalWidth > maxWidth) {
                        val scale: Double = finalWidth / (maxWidth).toDouble()
                        finalWidth = maxWidth
                        finalHeight = (finalHeight / scale).toInt()
                    }

                    if (finalHeight > maxHeight) {
                        val scale: Double = finalHeight / (maxHeight).toDouble()
                        finalHeight = maxHeight
                        finalWidth = (finalWidth / scale).toInt()
                    }

                    // Fixed pixel sizes here make the view use the fitted size, whatever size the
                    // layout file gives it.
                    imageView.layoutParams = FrameLayout.LayoutParams(finalWidth, finalHeight)

                    loadingFrameLayout.visibility = View.GONE
                    imageFrameLayout.visibility = View.VISIBLE

                    parentFrameLayout.invalidate()
                }
            }

            override fun onError(e: Exception?) {
                e?.printStackTrace()

                // The toast is posted through the fragment's view only while that view still
                // exists; dismiss runs either way.
                val view: View? = view
                if (view != null) {
                    view.post(Runnable { Toast.makeText(context, "Error loading image", Toast.LENGTH_LONG).show() })
                }
                dismiss()
            }
        })
    }

    /**
     * Loading starts here rather than in onViewCreated, and imageStartedLoading limits it to the
     * first resume.
     */
    override fun onResume() {
        super.onResume()
        tryDownloadingImage()
    }
}
