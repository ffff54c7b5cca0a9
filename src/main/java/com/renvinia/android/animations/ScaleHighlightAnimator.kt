/*
 * Pulses a view by scaling it up to 1.2x over 300 ms and back to 1.0x over 300 ms, repeated
 * numberOfTimes times. The two functions chain through end listeners. The end of the grow step
 * starts the shrink step, and the end of the shrink step calls animateHighlight again with the
 * count lowered by one. Example: 2 gives grow, shrink, grow, shrink, then stop, 1.2 s in all.
 */
package com.renvinia.android.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

object ScaleHighlightAnimator {

    fun animateHighlight(image: View, numberOfTimes: Int) {

        // A count of zero or below does nothing, and this check is what ends the chain.
        if(numberOfTimes > 0) {
            image.animate()
                    .setDuration(300)
                    .scaleX(1.2f)
                    .scaleY(1.2f)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            highLightAnimateShrink(image, numberOfTimes)
                        }
                    })
                    .start()
        }
    }

    internal fun highLightAnimateShrink(image: View, numberOfTimes: Int) {
        image.animate()
                .setDuration(300)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // repeat the grow/shrink cycle until the count runs out
                        animateHighlight(image, numberOfTimes - 1)
                    }
                })
                .start()
    }
}
