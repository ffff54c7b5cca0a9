/*
 * Builds an AlertDialog with a title, a message and up to three buttons from strings stored in the
 * fragment arguments, and forwards clicks to an OnButtonClickListener. Every newInstance overload
 * ends in the seven-argument one. The defaults are "OK" for the positive label, no neutral or
 * negative button, and cancelable true. The listener is kept only in a field, and bindListener
 * reattaches it to a dialog found by tag. Both show methods do nothing once the manager has saved
 * its state.
 */
package com.renvinia.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.util.UUID;

/*
 * This class might not handle configuration changes well.
 * Use bindListener(FragmentManager sfm, String id, OnButtonClickListener listener) to rebind the listener in your onResume
 */
public class ThreeButtonDialogFragment extends RoboORMSherlockDialogFragment
{
	private static final String LOG = ThreeButtonDialogFragment.class.getSimpleName();

	private static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_MESSAGE = "ARG_MESSAGE";
	private static final String ARG_POSITIVE = "ARG_POSITIVE";
	private static final String ARG_NEUTRAL = "ARG_NEUTRAL";
	private static final String ARG_NEGATIVE = "ARG_NEGATIVE";
	private static final String ARG_CANCELABLE = "ARG_CANCELABLE";

	/**
	 * A single "OK" button with no listener, so a click only closes the dialog.
	 */
	public static ThreeButtonDialogFragment newInstance(String title, String message)
	{
		return newInstance(title, message, "OK", null, null, null);
	}

	/**
	 * Same single "OK" button, but a click also reaches onPositiveButtonClicked.
	 */
	public static ThreeButtonDialogFragment newInstance(String title, String message, OnButtonClickListener listener)
	{
		return newInstance(title, message, "OK", null, null, listener);
	}

	public static ThreeButtonDialogFragment newInstance(String title, String message,
	  String positiveButtonTitle, String neutralButtonTitle, String negativeButtonTitle, OnButtonClickListener onButtonClickListener)
	{
		return newInstance(title, message, positiveButtonTitle, neutralButtonTitle, negativeButtonTitle, onButtonClickListener, true);
	}

	/**
	 * A null or empty title, message or button label leaves that part out of the dialog.
	 * cancelable decides whether back and outside touches close it.
	 */
	public static ThreeButtonDialogFragment newInstance(String title, String message,
	  String positiveButtonTitle, String neutralButtonTitle, String negativeButtonTitle,
	  OnButtonClickListener onButtonClickListener, boolean cancelable)
	{
		ThreeButtonDialogFragment threeButtonDialogFragment = new ThreeButtonDialogFragment();
		threeButtonDialogFragment.setOnButtonClickListener(onButtonClickListener);

		Bundle bundle = new Bundle();
		bundle.putString(ARG_TITLE, title);
		bundle.putString(ARG_MESSAGE, message);
		bundle.putString(ARG_POSITIVE, positiveButtonTitle);
		bundle.putString(ARG_NEUTRAL, neutralButtonTitle);
		bundle.putString(ARG_NEGATIVE, negativeButtonTitle);
		bundle.putBoolean(ARG_CANCELABLE, cancelable);
		threeButtonDialogFragment.setArguments(bundle);

		return threeButtonDialogFragment;
	}

	/**
	 * Not saved with the arguments, so it is null after the fragment is recreated until
	 * setOnButtonClickListener or bindListener runs.
	 */
	private OnButtonClickListener mOnButtonClickListener;

	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener)
	{
		mOnButtonClickListener = onButtonClickListener;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		String title = getArguments().getString(ARG_TITLE);
		String message = getArguments().getString(ARG_MESSAGE);
		String positiveString = getArguments().getString(ARG_POSITIVE);
		String neutralString = getArguments().getString(ARG_NEUTRAL);
		String negativeString = getArguments().getString(ARG_NEGATIVE);
		// Read from the arguments on every creation, so the setting survives recreation.
		setCancelable(getArguments().getBoolean(ARG_CANCELABLE));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (StringUtils.isNotEmpty(title))
		{
			builder.setTitle(title);
		}
		if (StringUtils.isNotEmpty(message))
		{
			builder.setMessage(message);
		}
		// Each button is added only for a non-empty label. Its click calls the matching listener
		// method when a listener is set, and the AlertDialog closes after the click either way.
		if (StringUtils.isNotEmpty(positiveString))
		{
			builder.setPositiveButton(positiveString, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mOnButtonClickListener != null)
					{
						mOnButtonClickListener.onPositiveButtonClicked(ThreeButtonDialogFragment.this);
					}
				}
			});
		}
		if (StringUtils.isNotEmpty(neutralString))
		{
			builder.setNeutralButton(neutralString, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mOnButtonClickListener != null)
					{
						mOnButtonClickListener.onNeutralButtonClicked(ThreeButtonDialogFragment.this);
					}
				}
			});
		}
		if (StringUtils.isNotEmpty(negativeString))
		{
			builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mOnButtonClickListener != null)
					{
						mOnButtonClickListener.onNegativeButtonClicked(ThreeButtonDialogFragment.this);
					}
				}
			});
		}

		return builder.create();
	}

	// Rebind listener with a FragmentManager.
	public static boolean bindListener(FragmentManager sfm, String id, OnButtonClickListener listener)
	{
		// Pass the tag that was given to show(manager, tag). Returns false when no fragment has
		// that tag, and a fragment found under the tag must be a ThreeButtonDialogFragment or the
		// cast throws.
		ThreeButtonDialogFragment threeButtonDialogFragment = (ThreeButtonDialogFragment)sfm.findFragmentByTag(id);
		if (threeButtonDialogFragment != null)
		{
			threeButtonDialogFragment.setOnButtonClickListener(listener);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void show(@NonNull FragmentManager manager, String tag)
	{
		// Once state is saved, committing the show transaction would throw IllegalStateException,
		// so the dialog is dropped without being shown.
		if (manager.isStateSaved())
		{
			return;
		}

		super.show(manager, tag);
	}

	public void show(FragmentManager manager)
	{
		if (manager.isStateSaved())
		{
			return;
		}

		// The random tag is not returned, so a dialog shown this way cannot be found later with
		// bindListener.
		super.show(manager, UUID.randomUUID().toString());
	}

	public interface OnButtonClickListener
	{
		void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment);
		void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment);
		void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment);
	}

	/**
	 * Maps the positive button to yes and the negative button to no; neutral clicks are ignored.
	 */
	public abstract static class OnYesNoClickListener implements OnButtonClickListener
	{
		@Override
		public void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment)
		{
			onYesClicked(threeButtonDialogFragment);
		}

		@Override
		public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment)
		{
			onNoClicked(threeButtonDialogFragment);
		}

		@Override
		public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment)
		{
			// NOOP
		}

		public abstract void onYesClicked(ThreeButtonDialogFragment threeButtonDialogFragment);
		public abstract void onNoClicked(ThreeButtonDialogFragment threeButtonDialogFragment);
	}

	/**
	 * Only the positive click needs handling; negative and neutral clicks do nothing.
	 */
	public abstract static class OnPositiveButtonClickListener implements OnButtonClickListener
	{
		@Override
		public abstract void onPositiveButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment);

		@Override
		public void onNegativeButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment)
		{
			// NOOP
		}

		@Override
		public void onNeutralButtonClicked(ThreeButtonDialogFragment threeButtonDialogFragment)
		{
			// NOOP
		}
	}
}
