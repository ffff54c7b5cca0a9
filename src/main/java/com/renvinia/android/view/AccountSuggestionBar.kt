/*
 * Inflates a two-line banner, forwards taps on its container to an externally set click listener,
 * and fills both lines from a collectible count. Callers can use hasEnoughCollectiblesToShowBar to
 * decide whether to show the bar at all (10 or more), then call updateTextWith, which chooses a
 * milder message below 50 and a sterner one from 50 up. The two thresholds are separate constants,
 * so counts from 10 to 49 get the milder wording.
 */
package com.renvinia.android.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renvinia.R

class AccountSuggestionBar : FrameLayout {
    private val dataAtRiskView: FrameLayout
    private val topTextView: TextView
    private val bottomTextView: TextView

    /**
     * Read at tap time rather than captured in the constructor, so it can be set or replaced at
     * any point after construction; while it is null, taps do nothing.
     */
    var myClickListener: View.OnClickListener? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.data_at_risk_bar, this, true)
        dataAtRiskView = findViewById(R.id.dataAtRiskView)
        topTextView = findViewById(R.id.dataAtRiskTopTextView)
        bottomTextView = findViewById(R.id.dataAtRiskBottomTextView)
        dataAtRiskView.setOnClickListener { v -> myClickListener?.onClick(v) }
    }

    fun updateTextWith(collectibleCount: Int, collectibleNamePlural: String) {
        // Example: a count of 49 takes this milder branch, while 50 takes the sterner else branch.
        if (collectibleCount < MIN_NUMBER_OF_COLLECTIBLES_FOR_DATA_AT_RISK_STERN_POPUP) {
            topTextView.text = "Congrats, you have already added $collectibleCount $collectibleNamePlural"

            val spannable = SpannableStringBuilder()
            spannable.append("Next step: ")
            val underlineSpan = UnderlineSpan()
            // start is the length of the "Next step: " prefix, so only the sentence after it gets
            // underlined.
            var start = spannable.length
            spannable.append("Sync to CLZ Cloud for an online backup.")
            // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at start would join the underline, but
            // text appended after the end would not.
            spannable.setSpan(underlineSpan, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            bottomTextView.text = spannable
        } else {
            topTextView.text = "Don't lose your data ($collectibleCount $collectibleNamePlural)!"

            val spannable = SpannableStringBuilder()
            val underlineSpan = UnderlineSpan()
            // The builder is still empty here, so start is 0 and the whole sentence is underlined.
            val start = spannable.length
            spannable.append("Sync to CLZ Cloud ASAP for an online backup!")
            spannable.setSpan(underlineSpan, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            bottomTextView.text = spannable
        }
    }

    /**
     * Example: 9 returns false and 10 returns true.
     */
    fun hasEnoughCollectiblesToShowBar(collectibleCount: Int): Boolean {
        return collectibleCount >= MIN_NUMBER_OF_COLLECTIBLES_FOR_DATA_AT_RISK_POPUP
    }

    companion object {
        private const val MIN_NUMBER_OF_COLLECTIBLES_FOR_DATA_AT_RISK_STERN_POPUP = 50
        private const val MIN_NUMBER_OF_COLLECTIBLES_FOR_DATA_AT_RISK_POPUP = 10
    }
}
