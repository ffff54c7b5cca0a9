/*
 * Shows a list of strings in a spinner whose drop-down rows are inflated through the
 * ThemedSpinnerAdapter helper, so they follow whatever theme is set on it. The spinner passes its
 * theme to setDropDownViewTheme, the helper stores it, and getView asks the helper for an inflater
 * using that theme. The list passed in is kept by reference.
 */
package com.renvinia.android;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ThemedSpinnerAdapter;

import java.util.List;

public class MyThemedSpinnerAdapter extends BaseAdapter implements ThemedSpinnerAdapter
	{
	private final ThemedSpinnerAdapter.Helper mHelper;
	private final List<String>                 mOptions;

	public MyThemedSpinnerAdapter(final Context pContext, final List<String> pOptions)
		{
		mHelper = new ThemedSpinnerAdapter.Helper(pContext);
		mOptions = pOptions;
		}

	@Override
	public void setDropDownViewTheme(final Resources.Theme pTheme)
		{
		mHelper.setDropDownViewTheme(pTheme);
		}

	@Override
	public Resources.Theme getDropDownViewTheme()
		{
		return mHelper.getDropDownViewTheme();
		}

	@Override
	public int getCount()
		{
		return (mOptions.size());
		}

	@Override
	public Object getItem(final int pPosition)
		{
		return (mOptions.get(pPosition));
		}

	@Override
	public long getItemId(final int pPosition)
		{
		// The position is the ID, so an item's ID changes if the list order changes.
		return (pPosition);
		}

	@NonNull
	@Override
	public View getView(final int pPosition, @Nullable View pConvertView, @NonNull final ViewGroup pParent)
		{
		// Only inflates when no recycled row is given; a recycled row is reused and just gets new
		// text.
		if (pConvertView == null)
			{
			final LayoutInflater inflater = mHelper.getDropDownViewInflater();
			// The helper's inflater applies the drop-down theme; false means the row is not
			// attached to the parent here, because the spinner does that itself.
			pConvertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, pParent, false);
			}

		final CheckedTextView textView = (CheckedTextView) pConvertView.findViewById(android.R.id.text1);
		textView.setText(mOptions.get(pPosition));

		return (pConvertView);
		}
	}
