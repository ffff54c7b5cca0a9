package com.renvinia.android.main

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat.SCROLL_AXIS_VERTICAL

/**
 * Behavior for the collections bar at the bottom of the main screen: it slides down out of sight
 * while the list scrolls down and comes back while it scrolls up. Let go half way, it snaps to the
 * end of the last scroll direction.
 */
class CollectionsBarScrollBehavior<V : View>(val context: Context, attrs: AttributeSet?) :
  CoordinatorLayout.Behavior<V>(context, attrs) {

  private var scrollState: ScrollState = ScrollState.NONE

  override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View,
                                   nestedScrollAxes: Int, type: Int): Boolean {
    scrollState = ScrollState.NONE
    return nestedScrollAxes == SCROLL_AXIS_VERTICAL
  }

  override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int,
                                 consumed: IntArray, type: Int) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

    // The bar moves with the content, between fully shown (0) and fully below the screen edge.
    child.translationY = (child.translationY + dy).coerceAtLeast(0.0f).coerceAtMost(child.height.toFloat())

    scrollState = when {
      dy == 0 -> ScrollState.NONE
      dy > 0 -> ScrollState.DOWN
      else -> ScrollState.UP
    }
  }

  override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, type: Int) {
    super.onStopNestedScroll(coordinatorLayout, child, target, type)

    if (child.translationY > 0 && child.translationY < child.height) {
      if (scrollState == ScrollState.UP) {
        show(true, child)
      } else if (scrollState == ScrollState.DOWN) {
        hide(true, child)
      }
    }
  }

  fun show(animated: Boolean, view: View) {
    animateTranslation(animated, view, 0.0f)
  }

  fun hide(animated: Boolean, view: View) {
    // Before the first layout the height is 0; the bar is then moved out of sight by the next
    // scroll instead.
    animateTranslation(animated, view, view.height.toFloat())
  }

  private fun animateTranslation(animated: Boolean, view: View, to: Float) {
    val translationAnimator = ValueAnimator.ofFloat(view.translationY, to)
    translationAnimator.addUpdateListener { view.translationY = it.animatedValue as Float }
    translationAnimator.duration = (if (animated) context.resources.getInteger(android.R.integer.config_shortAnimTime) else 0).toLong()
    translationAnimator.start()
  }

  private enum class ScrollState {
    NONE,
    DOWN,
    UP
  }
}
