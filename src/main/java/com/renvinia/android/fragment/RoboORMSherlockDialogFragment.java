package com.renvinia.android.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base of the app's dialog fragments. Besides the plain DialogFragment behaviour it tells one
 * listener when the dialog has been dismissed, for any reason (a button, back, an outside touch).
 */
public class RoboORMSherlockDialogFragment extends AppCompatDialogFragment
{
	private static final String LOG = RoboORMSherlockDialogFragment.class.getSimpleName();

	public interface OnDismissListener
	{
		void dialogDidDismiss(RoboORMSherlockDialogFragment dialogFragment);
	}

	/**
	 * Kept in a field only: after recreation it is null until set again.
	 */
	private OnDismissListener mOnDismissListener;

	public void setOnDismissListener(OnDismissListener onDismissListener)
	{
		mOnDismissListener = onDismissListener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	@CallSuper
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		super.onDismiss(dialog);

		if (mOnDismissListener != null)
		{
			mOnDismissListener.dialogDidDismiss(this);
		}
	}
}
