/*
 * Watches its own text and, whenever the content holds "/tt" with a "/" somewhere after it,
 * replaces the whole text with just the characters between the two. Each of the watcher's three
 * callbacks logs the current text; the raw input type is set to text before every change and back
 * to number after it.
 */
package com.renvinia.android.edit;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Reduces a pasted IMDb URL to the number following "/tt", switching the input type
 * between text and number around each change.
 */
@Deprecated
public class ImdbNumberEditText extends AppCompatEditText
{
	public ImdbNumberEditText(final Context context)
	{
		super(context);
		init();
	}

	public ImdbNumberEditText(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ImdbNumberEditText(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		this.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after)
			{
				Log.d("before: ", ImdbNumberEditText.this.getText().toString());
				ImdbNumberEditText.this.setRawInputType(InputType.TYPE_CLASS_TEXT);
			}

			@Override
			public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count)
			{
				Log.d("on: ", ImdbNumberEditText.this.getText().toString());

				final String current = sequence.toString();
				final int removeGarbageIndex = current.indexOf("/tt");
				if (removeGarbageIndex >= 0) {
					final int parseStart = removeGarbageIndex + "/tt".length();
					// The search for the closing slash starts after "tt", so the slash inside
					// "/tt" is skipped; for "x/title/tt0133093/" the result is "0133093". With no
					// later slash, indexOf gives -1 and the text is left as typed.
					final int parseEnd = current.indexOf("/", parseStart);
					if (parseEnd > 0) {
						final String justNumber = current.substring(parseStart, parseEnd);
						// Calling setText here fires the watcher again, but the new text has no
						// "/tt", so the second pass changes nothing and the recursion ends.
						ImdbNumberEditText.this.setText(justNumber);
					}
				}
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				Log.d("after: ", ImdbNumberEditText.this.getText().toString());
				ImdbNumberEditText.this.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			}
		});
	}
}
