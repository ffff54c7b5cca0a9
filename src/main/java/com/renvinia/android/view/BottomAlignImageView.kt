/*
 * Scales the drawable through the image matrix so that it fits inside the padded area with its
 * aspect ratio kept, then shifts it down to the bottom edge and centres it horizontally. The
 * matrix is rebuilt on layout, on frame changes and after every image setter. The offsets it
 * computes are stored in fields, which the outline provider also reads so that the outline follows
 * the visible image, and each setter invalidates the outline for that reason.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

/*
 * This image view scales images the same way the default android image views do.
 * However, if the image is smaller then the image view,
 * it'll be shifted to the bottom.
 * If the image is narrower then the image view, it will be centered horizontally.
 * */
class BottomAlignImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : androidx.appcompat.widget.AppCompatImageView(context, attrs, defStyle) {

    /**
     * Gap above the scaled image inside the content area, shared with the outline provider;
     * leftOffset holds the matching gap on each side.
     */
    private var topOffset: Float = 0.toFloat()
    private var leftOffset: Float = 0.toFloat()


    init {
        scaleType = ImageView.ScaleType.MATRIX
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // drawable here is this image view's drawable, not a property of the view
                // parameter.
                if (drawable == null) {
                    outline.setEmpty()
                } else {
                    // Covers from leftOffset to width minus leftOffset horizontally, and from
                    // topOffset down to the bottom edge.
                    outline.setRect(leftOffset.toInt(), topOffset.toInt(), view.width - leftOffset.toInt(), view.height)
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        recomputeImgMatrix()
    }

    /**
     * The recompute runs before super updates the frame, so it still sees the previous size;
     * onLayout recomputes it with the new size.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        recomputeImgMatrix()
        return super.setFrame(l, t, r, b)
    }

    /**
     * A new image changes the intrinsic size, so the matrix and offsets are recomputed and the
     * outline is queried again.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        recomputeImgMatrix()
        invalidateOutline()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        recomputeImgMatrix()
        invalidateOutline()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        recomputeImgMatrix()
        invalidateOutline()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        recomputeImgMatrix()
        invalidateOutline()
    }

    private fun recomputeImgMatrix() {
        val matrix = imageMatrix
        val d = drawable
        // Only topOffset is reset here; the outline provider ignores both offsets while there is
        // no drawable.
        if (d == null) {
            topOffset = 0.toFloat()
            return
        }

        val viewWidth = width - paddingLeft - paddingRight
        val viewHeight = height - paddingTop - paddingBottom

        val drawableWidth = d.intrinsicWidth
        val drawableHeight = d.intrinsicHeight

        var scaleSize: Float
        // The smaller of the width and height ratios wins, so the whole image fits. Example: a
        // 300×400 area with a 100×100 image gives 3 and 4, so the scale is 3, the image becomes
        // 300×300, topOffset is 100 and leftOffset is 0.
        scaleSize = viewWidth.toFloat() / drawableWidth.toFloat()
        val tempScale = viewHeight.toFloat() / drawableHeight.toFloat()
        if (!(scaleSize < tempScale)) {
            scaleSize = tempScale
        }

        // setScale replaces the whole matrix, so nothing from an earlier layout carries over.
        matrix.setScale(scaleSize, scaleSize)


        val newDrawableHeight = drawableHeight * scaleSize
        if (newDrawableHeight < viewHeight) {
            val offset = viewHeight - newDrawableHeight
            topOffset = offset
        } else {
            topOffset = 0f
        }

        val newDrawableWidth = drawableWidth * scaleSize
        if (newDrawableWidth < viewWidth) {
            val offset = (viewWidth - newDrawableWidth) / 2
            leftOffset = offset
        } else {
            leftOffset = 0f
        }

        // When both offsets are 0 the translation would change nothing, so it is skipped.
        if (topOffset > 0f || leftOffset > 0f) {
            matrix.postTranslate(leftOffset, topOffset)
        }
        imageMatrix = matrix
    }
}
