/*
 * Base for add-tab fragments that, on resume, inflates an onboarding banner once and hands it to
 * another fragment to place. Subclasses supply the layout, margins, text, whether the banner is
 * wanted, a dismiss callback and the host fragment. onResume sets onboardingView and the
 * mDidAddOnboardingView flag, and hideOnboardingView later reads onboardingView. The dismiss
 * button runs the subclass callback first and then hides the banner.
 */
package com.renvinia.android.add

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renvinia.R
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.interf.AddTab

abstract class AddTabFragment : RoboORMSherlockFragment(), AddTab {

    override fun shouldLockPortrait(): Boolean {
        return false
    }

    override fun navigateToSearchable() {

    }

    // ---------------------------------------------------------------------------------------------
    // MARK: - Onboarding view
    // ---------------------------------------------------------------------------------------------

    var onboardingView: ViewGroup? = null
    /**
     * Once true, it stays true for this instance, so later resumes never inflate a second banner,
     * even after it has been hidden.
     */
    var mDidAddOnboardingView = false

    override fun onResume() {
        super.onResume()
        val viewToInjectInto = view
        // Bails out if the fragment has no view yet, the banner was already added, or the subclass
        // declines, so pausing and resuming adds nothing twice.
        if (viewToInjectInto == null || mDidAddOnboardingView || !shouldShowOnboardingView()) {
            return
        }
        mDidAddOnboardingView = true

        val inflater = LayoutInflater.from(viewToInjectInto.context)
        // Inflating against the fragment's root with attachToRoot false lets layout params resolve
        // without attaching; attaching is left to the host fragment.
        val onboardingView = inflater.inflate(getGetOnboardingLayoutId(), viewToInjectInto as ViewGroup, false) as ViewGroup

        // keep a ref to it

        this.onboardingView = onboardingView

        val onboardingTextView = onboardingView.findViewById<TextView>(R.id.onboardingTextView)
        onboardingTextView.text = getOnboardingText()

        val onboardingDismissButton = onboardingView.findViewById<TextView>(R.id.onboardingDismissButton)
        onboardingDismissButton.setOnClickListener {
            userDidDismissOnboardingView()
            hideOnboardingView()
        }

        // add it

        val fragmentToAddViewTo = getFragmentForOnboarding()
        // Margins go over as dp values, and the host fragment decides how the banner is
        // positioned.
        fragmentToAddViewTo.addOnboardingView(
                onboardingView,
                getOnboardingLeftMarginDp(),
                getOnboardingTopMarginDp())
    }

    abstract fun getGetOnboardingLayoutId(): Int
    abstract fun getOnboardingLeftMarginDp(): Int
    abstract fun getOnboardingTopMarginDp(): Int

    abstract fun shouldShowOnboardingView(): Boolean
    abstract fun getOnboardingText(): String
    abstract fun userDidDismissOnboardingView()
    abstract fun getFragmentForOnboarding(): OnboardingViewAddable

    /**
     * This does nothing if the banner was never inflated, and it does not reset the flag, so the
     * banner stays gone.
     */
    fun hideOnboardingView() {
        onboardingView?.visibility = View.GONE
    }
}
