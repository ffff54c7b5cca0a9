/*
 * Draws its drawable scaled uniformly to fit the padded area, centred horizontally and resting on
 * the bottom edge, by forcing MATRIX scale type and building the matrix itself. recomputeImgMatrix
 * leaves the empty gaps in leftOffset and topOffset, and the outline provider reads the same
 * fields so shadows follow the drawn image. The image setters and onLayout recompute the matrix
 * and then invalidate the outline, which keeps the two in step.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

class FitAndBottomAlignImageView : AppCompatImageView {

  /**
   * Gap above the scaled image in pixels, used as the matrix's vertical shift and as the outline's
   * top inset.
   */
  private var topOffset: Float = 0.toFloat()
  /**
   * Half the horizontal gap, used as the left shift and as both side insets of the outline.
   */
  private var leftOffset: Float = 0.toFloat()

  constructor(context: Context) : super(context) {
    scaleType = ImageView.ScaleType.MATRIX
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {

        if (drawable == null) {
          outline.setEmpty()
        } else {
          // The outline runs from the image's top-left offset to the bottom of the padded area. The right
          // edge mirrors leftOffset because the image is centred, so shadows follow the image
          // rather than the empty bands.
          outline.setRect(
              view.paddingLeft + leftOffset.toInt(),
              view.paddingTop + topOffset.toInt(),
              view.width - view.paddingRight - leftOffset.toInt(),
              view.height - view.paddingBottom
          )
        }
      }
    }
  }

  /**
   * Repeats the setup because each constructor must set MATRIX itself; other scale types ignore
   * imageMatrix.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    scaleType = ImageView.ScaleType.MATRIX
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {

        if (drawable == null) {
          outline.setEmpty()
        } else {
          outline.setRect(
              view.paddingLeft + leftOffset.toInt(),
              view.paddingTop + topOffset.toInt(),
              view.width - view.paddingRight - leftOffset.toInt(),
              view.height - view.paddingBottom
          )
        }
      }
    }
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    scaleType = ImageView.ScaleType.MATRIX
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {

        if (drawable == null) {
          outline.setEmpty()
        } else {
          outline.setRect(
              view.paddingLeft + leftOffset.toInt(),
              view.paddingTop + topOffset.toInt(),
              view.width - view.paddingRight - leftOffset.toInt(),
              view.height - view.paddingBottom
          )
        }
      }
    }
  }


  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    recomputeImgMatrix()
    invalidateOutline()
  }

  /**
   * Recomputes before the new frame is applied, so width and height are still the old values here;
   * onLayout recomputes once the size is set.
   */
  override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
    recomputeImgMatrix()
    return super.setFrame(l, t, r, b)
  }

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

  override fun setImageBitmap(bm: Bitmap?) {
    super.setImageBitmap(bm)
    recomputeImgMatrix()
    invalidateOutline()
  }

  override fun setImageURI(uri: Uri?) {
    super.setImageURI(uri)
    recomputeImgMatrix()
    invalidateOutline()
  }


  // Scales the drawable to fit inside the view, centred horizontally and aligned to the bottom.
  private fun recomputeImgMatrix() {
    val matrix = imageMatrix
    val d = drawable
    // Only topOffset is reset here; the outline is empty without a drawable, so leftOffset is not
    // read.
    if (d == null) {
      topOffset = 0f
      return
    }

    val availableWidth = width - paddingLeft - paddingRight
    val availableHeight = height - paddingTop - paddingBottom

    val intrinsicWidth = d.intrinsicWidth
    val intrinsicHeight = d.intrinsicHeight

    var scale_x = availableWidth / intrinsicWidth.toFloat()
    var scale_y = availableHeight / intrinsicHeight.toFloat()

    // The smaller factor keeps the whole image visible: 200x100 in a 400x400 area gives 2.0 and
    // 4.0, so both become 2.0.
    scale_x = if ((scale_x < scale_y)) scale_x else scale_y
    scale_y = scale_x

    matrix.setScale(scale_x, scale_y)

    val newHeight = scale_y * intrinsicHeight
    if (newHeight < availableHeight) {
      // All of the gap goes above the image, pinning it to the bottom: 400 - 200 = 200 px.
      topOffset = (availableHeight - newHeight)
    } else {
      topOffset = 0f
    }

    val newWidth = scale_y * intrinsicWidth
    if (newWidth < availableWidth) {
      // The gap is split evenly to centre the image: a 100x200 drawable scaled by 2.0 leaves (400
      // - 200) / 2 = 100 px per side.
      leftOffset = (availableWidth - newWidth) / 2
    } else {
      leftOffset = 0f
    }

    if ((topOffset > 0 || leftOffset > 0)) {
      // Applied after scaling, so the offsets are in view pixels.
      matrix.postTranslate(leftOffset, topOffset)
    }
    imageMatrix = matrix
  }
}
