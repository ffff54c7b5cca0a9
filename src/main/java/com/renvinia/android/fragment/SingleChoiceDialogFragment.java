/*
 * Shows a list of string options in an AlertDialog and reports either the chosen index or a cancel
 * to a listener. The title and options travel in the fragment arguments, but the listener is only
 * a field. After the system recreates the fragment, the listener must be set again with
 * setOnSingleChoiceListener.
 */
package com.renvinia.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jarjar.org.apache.commons.lang3.StringUtils;

public class SingleChoiceDialogFragment extends RoboORMSherlockDialogFragment
{
	private static final String LOG = SingleChoiceDialogFragment.class.getSimpleName();

	private static final String ARGS_TITLE = "ARGS_TITLE";
	private static final String ARGS_OPTIONS = "ARGS_OPTIONS";

	/**
	 * Title may be null or empty to leave the dialog untitled; options may be null, which gives a
	 * dialog with no list.
	 */
	public static SingleChoiceDialogFragment newInstance(OnSingleChoiceListener onSingleChoiceListener, String title, String[] options)
	{
		SingleChoiceDialogFragment singleChoiceDialogFragment = new SingleChoiceDialogFragment();
		singleChoiceDialogFragment.setOnSingleChoiceListener(onSingleChoiceListener);

		Bundle bundle = new Bundle();
		bundle.putString(ARGS_TITLE, title);
		bundle.putStringArray(ARGS_OPTIONS, options);
		singleChoiceDialogFragment.setArguments(bundle);

		return singleChoiceDialogFragment;
	}

	private OnSingleChoiceListener mOnSingleChoiceListener;

	/**
	 * Back presses and outside touches land here, and the listener is told after the superclass
	 * has handled the cancel.
	 */
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (mOnSingleChoiceListener != null)
		{
			mOnSingleChoiceListener.onSingleChoiceCanceled(this);
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		String title = getArguments().getString(ARGS_TITLE);
		String[] options = getArguments().getStringArray(ARGS_OPTIONS);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// isNotEmpty is false for both null and "", so either value leaves the title off.
		if (StringUtils.isNotEmpty(title))
		{
			builder.setTitle(title);
		}
		if (options != null)
		{
			builder.setItems(options, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mOnSingleChoiceListener != null)
					{
						mOnSingleChoiceListener.onItemClick(SingleChoiceDialogFragment.this, which);
					}
				}
			});
		}

		// Both the fragment and the dialog are cancelable, so back and outside touches reach
		// onCancel.
		setCancelable(true);

		Dialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);

		return alertDialog;
	}

	public interface OnSingleChoiceListener
	{
		void onItemClick(SingleChoiceDialogFragment singleChoiceDialogFragment, int which);
		void onSingleChoiceCanceled(SingleChoiceDialogFragment singleChoiceDialogFragment);
	}

	public void setOnSingleChoiceListener(OnSingleChoiceListener onSingleChoiceListener)
	{
		mOnSingleChoiceListener = onSingleChoiceListener;
	}
}
