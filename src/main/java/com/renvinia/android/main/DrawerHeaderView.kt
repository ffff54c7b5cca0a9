/*
 * Drawer header that inflates its own layout, shows the app version, and routes taps on its
 * account and subscription areas to a listener. updateWithLicense sets the subscription status and
 * detail lines by trying license states in a fixed order, where the first match wins. It then sets
 * the username line, which can override the status text. Views are found lazily, so every access
 * depends on the constructor having already inflated the layout.
 */
package com.renvinia.android.main

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.iap.License
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.ThemeUtil
import com.renvinia.android.view.ClzLogoBackgroundView

class DrawerHeaderView : FrameLayout {

    /**
     * The listener is read at click time, so one set after construction still receives clicks.
     * With none set, clicks do nothing.
     */
    var listener : DrawerHeaderViewListener? = null

    /**
     * Each view is looked up on first access, which must come after inflateLayout has inflated the
     * layout into this view.
     */
    private val versionTextView: TextView by lazy { findViewById(R.id.versionTextView) }
    private val usernameTextView: TextView by lazy { findViewById(R.id.usernameTextView) }
    private val subscriptionStatusTextView: TextView by lazy { findViewById(R.id.subscriptionStatusTextView) }
    private val clzAccountButton: ImageButton by lazy { findViewById(R.id.clzAccountButton) }
    private val subscriptionButton: ImageButton by lazy { findViewById(R.id.subscriptionButton) }
    private val subscriptionAvailableTextView: TextView by lazy { findViewById(R.id.subscriptionAvailableTextView) }
    private val accountLinearLayout: LinearLayout by lazy { findViewById(R.id.accountLinearLayout) }
    private val appStatusLinearLayout: LinearLayout by lazy { findViewById(R.id.appStatusLinearLayout) }
    private val clzLogoBackgroundView: ClzLogoBackgroundView by lazy { findViewById(R.id.clzLogoBackgroundView) }

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    private fun inflateLayout() {
            // Attached to this view so the lazy findViewById lookups, which search its
            // descendants, can find the inflated children.
            LayoutInflater.from(context).inflate(R.layout.drawer_main_header, this, true)

            versionTextView.text = "v" + ContextUtils.threeNumberAppVersionString(context)

            // The account button and its row both report clzAccountButtonPushed. The subscription
            // button and the status row both report subscriptionButtonPushed.
            clzAccountButton.setOnClickListener { listener?.clzAccountButtonPushed(this) }
            subscriptionButton.setOnClickListener { listener?.subscriptionButtonPushed(this) }
            accountLinearLayout.setOnClickListener { listener?.clzAccountButtonPushed(this) }
            appStatusLinearLayout.setOnClickListener { listener?.subscriptionButtonPushed(this) }

            clzLogoBackgroundView.setColors(
                ResourcesCompat.getColor(resources, R.color.clzLogoBackgroundViewLeftColor, null),
                ResourcesCompat.getColor(resources, R.color.clzLogoBackgroundViewRightColor, null)
            )
        }

    /**
     * Delegates straight to updateWithLicense with the same arguments.
     */
    fun update(username: String?, password: String?, license: License?, database: Database, appConstants: AppConstants) {
        updateWithLicense(username, password, license, database, appConstants)
    }

    fun updateWithLicense(username: String?, password: String?, license: License?, database: Database,
                          appConstants: AppConstants) {
        // A null license leaves every view as it was, including the username line.
        if (license == null) {
            return
        }

        // Cleared first so that branches setting no detail text (the negative day count, trial
        // start and fallback cases) show an empty detail line.
        subscriptionAvailableTextView.text = ""

        val primaryColor = ThemeUtil.getTextColorPrimary(context)
        // Used for the unsubscribed, expired and failed-login states and for the whole day-count
        // detail text.
        val unsubscribedColor = ThemeUtil.getColorFromAttr(context, R.attr.themedUnsubscribedTextColor)

        val daysLeft = license.daysLeftOnClzStoreSubscription

        // Unsubscribed, grandfathered, unexpired licenses show "None" with an underlined
        // "Subscribe now" inside plain parentheses.
        if (!license.isSubscribed() && license.isGrandfathered() && !license.isExpired()) {
            subscriptionStatusTextView.text = "None"

            val sb = SpannableStringBuilder("(")
            val start = sb.length
            sb.append("Subscribe now")
            sb.setSpan(UnderlineSpan(), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.append(")")
            subscriptionAvailableTextView.text = sb
            subscriptionStatusTextView.setTextColor(unsubscribedColor)
        } else if (daysLeft >= 0) {
            subscriptionStatusTextView.text = "Subscribed"

            // Each piece gets its own spans, so the parentheses are colored but not underlined.
            // INCLUSIVE_EXCLUSIVE keeps a span from growing over later appends. A daysLeft of 1
            // gives "(1 day left)", while 0 or 5 give "(0 days left)" or "(5 days left)".
            val sb = SpannableStringBuilder()
            var start = sb.length
            sb.append("(")
            sb.setSpan(ForegroundColorSpan(unsubscribedColor), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            start = sb.length
            sb.append("$daysLeft day")
            sb.setSpan(UnderlineSpan(), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(unsubscribedColor), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            if (daysLeft != 1) {
                start = sb.length
                sb.append("s")
                sb.setSpan(UnderlineSpan(), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                sb.setSpan(ForegroundColorSpan(unsubscribedColor), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            start = sb.length
            sb.append(" left")
            sb.setSpan(UnderlineSpan(), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(unsubscribedColor), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            start = sb.length
            sb.append(")")
            sb.setSpan(ForegroundColorSpan(unsubscribedColor), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            subscriptionAvailableTextView.text = sb
            subscriptionStatusTextView.setTextColor(primaryColor)
        } else if (license.isSubscribed()) {
            subscriptionStatusTextView.text = "Subscribed"
            subscriptionStatusTextView.setTextColor(primaryColor)
        } else if (license.isExpired()) {
            subscriptionStatusTextView.text = "Expired"

            val sb = SpannableStringBuilder("(")
            val start = sb.length
            sb.append("Renew now")
            sb.setSpan(UnderlineSpan(), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.append(")")
            subscriptionAvailableTextView.text = sb
            subscriptionStatusTextView.setTextColor(unsubscribedColor)
        } else if (license.isInFreeMode()) {
            // Remaining free items, clamped at zero. A limit of 100 with 30 stored gives "Free
            // trial / 70 left"; with 120 stored it gives 0.
            var freeLeft = appConstants.freeModeMaxCollectibles - database.totalNumberOfCollectibles.toInt()
            if (freeLeft < 0) {
                freeLeft = 0
            }
            subscriptionStatusTextView.setTextColor(primaryColor)
            subscriptionStatusTextView.text = "Free trial / $freeLeft left"
            subscriptionAvailableTextView.text = SpannableStringBuilder().apply {
                append("(")
                val start = length
                append("Subscribe now")
                setSpan(UnderlineSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(")")
            }
        } else if (license.isEligibleForPlayStoreTrial()) {
            subscriptionStatusTextView.setTextColor(primaryColor)
            subscriptionStatusTextView.text = "Start trial"
        } else {
            subscriptionStatusTextView.setTextColor(primaryColor)
            subscriptionStatusTextView.text = "..."
        }

        // A null or empty username counts as logged out, whatever the password.
        if (username == null || username.isEmpty()) {
            usernameTextView.text = "Not logged in"
            usernameTextView.setTextColor(primaryColor)
        } else {
            // A username without a password shows as a failed login. Only the status text is
            // replaced with "Unknown"; the color and detail line chosen above stay.
            if (password == null || password.isEmpty()) {
                usernameTextView.text = "Login failed"
                usernameTextView.setTextColor(unsubscribedColor)
                subscriptionStatusTextView.text = "Unknown"
            } else {
                usernameTextView.text = username
                usernameTextView.setTextColor(primaryColor)
            }
        }
    }
}
