/*
 * Makes a floating action button fade and slide away as content scrolls vertically, and return
 * when scrolling back. onNestedPreScroll moves alpha and translation with each scroll delta and
 * records the last direction. onStopNestedScroll then finishes a half-hidden button by animating
 * it fully in or out through show or hide. scrollState is reset at the start of every nested
 * scroll.
 */
package com.renvinia.android.main

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat.SCROLL_AXIS_VERTICAL
import com.renvinia.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabScrollBehavior<V : View>(val context: Context, attrs: AttributeSet) :
  CoordinatorLayout.Behavior<V>(context, attrs) {

  /**
   * Distance over which the button fully fades and slides, 1.1 times the collections bar height.
   */
  private val maxScroll: Float = 1.1f * context.resources.getDimension(R.dimen.collectionsBarHeight)
  private var scrollState: ScrollState = ScrollState.NONE

  override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View,
                                   nestedScrollAxes: Int, type: Int): Boolean {
    scrollState = ScrollState.NONE

    // Only an exactly vertical scroll is followed; a combined axis mask is rejected.
    return nestedScrollAxes == SCROLL_AXIS_VERTICAL
  }

  override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int,
                                 consumed: IntArray, type: Int) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

    val fab = child as FloatingActionButton

    // Alpha drops by dy/maxScroll, clamped to 0..1, and translation grows by dy, clamped to
    // 0..maxScroll; with maxScroll 110, dy 11 lowers alpha by 0.1 and moves the button down 11 px.
    fab.alpha = (fab.alpha - 1.0f / maxScroll * dy).coerceAtLeast(0.0f).coerceAtMost(1.0f)
    fab.translationY = 0.0f.coerceAtLeast(dy.toFloat() + fab.translationY).coerceAtMost(maxScroll)
    // A fully transparent button stops taking clicks.
    fab.isClickable = !(fab.alpha == 0.0f)

    when {
      dy == 0 -> scrollState = ScrollState.NONE
      dy > 0 -> scrollState = ScrollState.DOWN
      else -> scrollState = ScrollState.UP
    }
  }

  override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
    super.onStopNestedScroll(coordinatorLayout, child, target, type)

    // Only a partially moved button is snapped; one already at 0 or maxScroll, or a stop after a
    // zero delta, is left as it is.
    if (child.translationY > 0 && child.translationY < maxScroll) {
      if (scrollState == ScrollState.UP) {
        show(true, child as FloatingActionButton)
      } else if (scrollState == ScrollState.DOWN) {
        hide(true, child as FloatingActionButton)
      }
    }
  }

  /**
   * Animates alpha back to 1 and translation to 0 from the current values; when animated is false,
   * both durations are 0.
   */
  fun show(animated: Boolean, fab: FloatingActionButton) {
    fab.isClickable = true

    val alphaAnimator = ValueAnimator.ofFloat(fab.alpha, 1.0f)
    alphaAnimator.addUpdateListener { fab.alpha = it.animatedValue as Float }
    alphaAnimator.duration = (if (animated) context.resources.getInteger(android.R.integer.config_shortAnimTime) else 0).toLong()
    alphaAnimator.start()

    val translationAnimator = ValueAnimator.ofFloat(fab.translationY, 0.0f)
    translationAnimator.addUpdateListener { fab.translationY = it.animatedValue as Float }
    translationAnimator.duration = (if (animated) context.resources.getInteger(android.R.integer.config_shortAnimTime) else 0).toLong()
    translationAnimator.start()
  }

  fun hide(animated: Boolean, fab: FloatingActionButton) {
    val alphaAnimator = ValueAnimator.ofFloat(fab.alpha, 0.0f)
    alphaAnimator.addUpdateListener {
      val newAlpha = it!!.animatedValue as Float
      fab.alpha = newAlpha

      // Clickability is dropped only once the fade reaches 0, so a fade that never gets there
      // leaves the button clickable.
      if (newAlpha == 0.0f) {
        fab.isClickable = false
      }
    }
    alphaAnimator.duration = (if (animated) context.resources.getInteger(android.R.integer.config_shortAnimTime) else 0).toLong()
    alphaAnimator.start()

    val translationAnimator = ValueAnimator.ofFloat(fab.translationY, maxScroll)
    translationAnimator.addUpdateListener { fab.translationY = it!!.animatedValue as Float }
    translationAnimator.duration = (if (animated) context.resources.getInteger(android.R.integer.config_shortAnimTime) else 0).toLong()
    translationAnimator.start()
  }

  private enum class ScrollState {

    NONE,
    DOWN,
    UP
  }
}
