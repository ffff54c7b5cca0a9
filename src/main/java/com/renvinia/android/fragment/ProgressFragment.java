/*
 * Shows a non-cancelable "Working..." dialog with a progress bar and a message line while an
 * import runs. The message is kept in currentMessage, so setText can be called before the dialog
 * exists and is applied once onCreateDialog binds the text view. Back presses are handled by a key
 * listener rather than by normal cancelling.
 */
package com.renvinia.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvinia.R;
import com.renvinia.android.util.CLZSnackBar;

@Deprecated
public class ProgressFragment extends RoboORMSherlockDialogFragment
{
	private static final String LOG = ProgressFragment.class.getSimpleName();

	private ProgressBar mProgressBar;
	private TextView mTextView;
	private String currentMessage = "";
	/**
	 * The builder captures this value when onCreateDialog runs, while the back handler reads the
	 * field at key time, so set it before the dialog is created.
	 */
	private DialogInterface.OnCancelListener mOnCancelListener;

	public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
	{
		mOnCancelListener = onCancelListener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		LinearLayout linearLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progressfragmentcontent, null);

		mProgressBar = linearLayout.findViewById(R.id.progressFragmentProgressBar);
		mTextView = linearLayout.findViewById(R.id.progressFragmentText);
		// Applies any message that was set before the dialog was built.
		setText(currentMessage);

		// Both the fragment and the dialog are non-cancelable, so back never closes the dialog on
		// its own; only the key listener's second back release does.
		setCancelable(false);

		return new AlertDialog.Builder(getActivity())
			.setTitle("Working...")
			.setView(linearLayout)
			.setCancelable(false)
			.setOnCancelListener(mOnCancelListener)
			.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				// This flag lives as long as the dialog. The first back release only warns, and
				// the second dismisses and calls the cancel listener, if one is set.
				private boolean backPressed = false;

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Only the release of the back key is handled; the press and all other keys
					// fall through with false.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					{
						if (!backPressed)
						{
							backPressed = true;

							CLZSnackBar.showSnackBar(ProgressFragment.this.getActivity(),
								"Import is still running... Press the back button again to abort", 0);
							return true;
						}
						else
						{
							dismiss();
							
							if (mOnCancelListener != null)
							{
								mOnCancelListener.onCancel(dialog);
							}
						}
					}

					return false;
				}
			})
			.create();
	}

	/**
	 * Always stores the message, and also updates the text view once onCreateDialog has bound it.
	 */
	public void setText(String text)
	{
		currentMessage = text;
		if (mTextView != null)
		{
			mTextView.setText(text);
		}
	}
}
