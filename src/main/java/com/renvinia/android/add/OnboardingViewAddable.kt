package com.renvinia.android.add

import android.view.ViewGroup

/**
 * A fragment that can show an add tab's onboarding view inside its own layout, at the given margins.
 */
interface OnboardingViewAddable {
    fun addOnboardingView(onboardingView: ViewGroup, leftMarginDp: Int, topMarginDp: Int)
}
