/*
 * Inflates a bar layout into itself, shows how many days ago a subscription expired, and forwards
 * taps on the renew area to a listener that callers can set at any time. The underlined renew
 * label is built once in init, while the expiry text changes only when updateTextWith is called.
 */
package com.renvinia.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.renvinia.R

class ExpiredBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

  /**
   * Read on every tap rather than captured, so assigning it after construction still works; null
   * makes taps do nothing.
   */
  var myClickListener: View.OnClickListener? = null
  private val yourSubscriptionExpiredTextView: TextView
  private val renewNowLayout: ViewGroup
  private val renewNowTextView: TextView

  init {

    LayoutInflater.from(getContext()).inflate(R.layout.expired_bar, this, true)

    yourSubscriptionExpiredTextView = findViewById(R.id.yourSubscriptionExpiredTextView) as TextView
    renewNowLayout = findViewById(R.id.renewNowLayout) as ViewGroup
    renewNowTextView = findViewById(R.id.renewNowTextView) as TextView

    renewNowLayout.setOnClickListener { myClickListener?.onClick(renewNowLayout) }

    val builder = SpannableStringBuilder()
    var start = builder.length
    val underlineSpan = UnderlineSpan()
    builder.append("Renew now")
    var end = builder.length
    // The span covers exactly the appended label, from 0 to 9.
    builder.setSpan(underlineSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    renewNowTextView.text = builder
  }

  @SuppressLint("SetTextI18n")
  fun updateTextWith(days: Int) {
    // Pluralises only on an exact match with 1: 1 gives "1 day", while 0 or 2 give "days".
    yourSubscriptionExpiredTextView.text = "Your subscription\nexpired $days day${if (days == 1) "" else "s"} ago"
  }
}
