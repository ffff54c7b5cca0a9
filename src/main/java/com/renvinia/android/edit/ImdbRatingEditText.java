/*
 * Numeric rating field that rewrites its own text each time it loses focus. makeInputValid keeps
 * at most two digits before the point and one after, capped at 10, and hands the two parts to
 * concatWithSeparator with "." as separator.
 */
package com.renvinia.android.edit;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.renvinia.CLZStringUtils;

public class ImdbRatingEditText extends AppCompatEditText
{
	public ImdbRatingEditText(final Context context)
	{
		super(context);
		init();
	}

	public ImdbRatingEditText(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ImdbRatingEditText(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		this.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		this.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (!hasFocus) {
					makeInputValid();
				}
			}
		});
	}

	public void makeInputValid()
	{
		//only want just numbers and a .
		String invalidChar = "[^0-9\\.]+";
		// Stripping everything but digits and dots first turns "7,5 stars" into "75". Splitting on
		// dots then uses only the first two parts, so "1.2.3" gives "1" and "2".
		final String[] split = getText().toString().replaceAll(invalidChar, "").split("\\.");

		// Empty text gives one empty part and a lone "." gives no parts; both cases end up as "0"
		// here or in the empty checks below.
		String beforeDecimal = split.length >= 1 ? split[0] : "0";
		String afterDecimal = split.length >= 2 ? split[1] : "0";

		if (beforeDecimal.length() == 0) {
			beforeDecimal = "0";
		}
		if (afterDecimal.length() == 0) {
			afterDecimal = "0";
		}

		// Truncation happens before the range check, so "123" becomes "12", which is then above 10
		// and is capped to "10".
		if (beforeDecimal.length() > 2) {
			beforeDecimal = beforeDecimal.substring(0, 2);
		}

		if (afterDecimal.length() > 1) {
			afterDecimal = afterDecimal.substring(0, 1);
		}

		if (CLZStringUtils.safeParseInt(beforeDecimal) > 10) {
			beforeDecimal = "10";
		}
		if (CLZStringUtils.safeParseInt(beforeDecimal) < 0) {
			beforeDecimal = "0";
		}

		if (CLZStringUtils.safeParseInt(afterDecimal) > 9) {
			afterDecimal = "9";
		}
		if (CLZStringUtils.safeParseInt(afterDecimal) < 0) {
			afterDecimal = "0";
		}

		// A whole part of exactly 10 forces the fraction to 0 so the value never exceeds ten;
		// "10.7" comes out with "10" and "0".
		final String resultNumber = "10".equals(beforeDecimal) ? "0" : afterDecimal;

		setText(CLZStringUtils.concatWithSeparator(beforeDecimal, resultNumber, "."));
	}
}
