/*
 * Shows a modal progress dialog whose title, message, maximum, progress and flags live in the
 * fragment's arguments bundle. onCreateDialog rebuilds the views from that bundle. setMessage and
 * setProgress write both the bundle and any live views, so a recreated dialog shows the latest
 * values. The dialog is never cancelable by the system. When the cancelable flag is set, a key
 * listener waits for two releases of the back key before notifying the OnCancelListener, and
 * closing the dialog is left to that listener.
 */
package com.renvinia.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvinia.R;
import com.renvinia.android.util.CLZSnackBar;

import jarjar.org.apache.commons.lang3.StringUtils;

public class OldProgressDialogFragment extends RoboORMSherlockDialogFragment {

    /**
     * Called on the second back release of a cancelable dialog; it is the only route by which the
     * user's abort reaches the caller.
     */
    public interface OnCancelListener {
        public void onProgressFragmentCancel(OldProgressDialogFragment progressDialogFragment);
    }


    private static final String LOG = "OldProgressDialogFragment";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_MAXPROGRESS = "ARG_MAXPROGRESS";
    private static final String ARG_CANCELABLE = "ARG_CANCELABLE";
    private static final String ARG_DETERMINATE = "ARG_DETERMINATE";
    private static final String ARG_PROGRESS = "ARG_PROGRESS";

    private TextView mMessageTextView;
    private ProgressBar mProgressBar;
    private TextView mProgressTextView;

    private OnCancelListener mOnCancelListener;

    /**
     * Read from the arguments in onCreateDialog; it is the bar's maximum and the denominator in
     * the progress text.
     */
    private int mMaxProgress = 0;

    /**
     * Shorthand for an indeterminate, non-cancelable dialog with maximum 0 and no cancel listener.
     */
    public static OldProgressDialogFragment newInstance(String title, String message) { return newInstance(title, message, 0, false, false, null);  }

	public static OldProgressDialogFragment newInstance(String title, String message, final int maxProgress, boolean cancelable, boolean determinate, OnCancelListener onCancelListener) {
        final OldProgressDialogFragment fragment = new OldProgressDialogFragment();

        fragment.setOnCancelListener(onCancelListener);

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_MAXPROGRESS, maxProgress);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        // Progress is not stored here, so onCreateDialog reads the bundle's default of 0 until
        // setProgress is called.
        args.putBoolean(ARG_DETERMINATE, determinate);


        fragment.setArguments(args);

        return fragment;
	}

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final String title = getArguments().getString(ARG_TITLE);
		final String message = getArguments().getString(ARG_MESSAGE);
		final boolean cancelable = getArguments().getBoolean(ARG_CANCELABLE);
		final boolean determinate = getArguments().getBoolean(ARG_DETERMINATE);
		// Restored below through setProgress, so a recreated dialog keeps the last value.
		final int progress = getArguments().getInt(ARG_PROGRESS);

		mMaxProgress = getArguments().getInt(ARG_MAXPROGRESS);

		LinearLayout fillInView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.dialog_determinate_progress, null);

		mMessageTextView = (TextView) fillInView.findViewById(R.id.progress_message);
        mProgressBar = (ProgressBar) fillInView.findViewById(R.id.progress_bar);
        mProgressTextView = (TextView) fillInView.findViewById(R.id.progress_info); 

        // Writes the progress into the bundle and the "progress/max" text; e.g. 3 with maximum 10
        // shows "3/10". The bar is set again after setMax because ProgressBar clamps progress to
        // its current maximum, 100 by default, so 150 of 200 would otherwise show as 100.
        setProgress(progress);
        mProgressBar.setMax(mMaxProgress);
        mProgressBar.setProgress(progress);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(fillInView);
		// The title is set only when non-empty; a null or empty message clears the message view
		// instead.
		if (StringUtils.isNotEmpty(title))
		{
			builder.setTitle(title);
		}

        if (StringUtils.isNotEmpty(message))
        {
            mMessageTextView.setText(message);
        } else {
            mMessageTextView.setText(null);
        }

        // Indeterminate dialogs hide both the bar and the counter text, leaving only the message.
        if (determinate) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressTextView.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mProgressTextView.setVisibility(View.GONE);
        }
        if (cancelable)
        {
            // Requires a second back press before the cancel listener is notified
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                // Records the first release for the dialog's lifetime and is never reset, so after
                // the first warning every later back release notifies the listener.
                private boolean backPressed = false;
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    boolean handled = false;
                    // Only key-up events count, so one press, with its down and up events, counts
                    // once.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (!backPressed)
                        {
                            backPressed = true;
                            CLZSnackBar.showSnackBar(getActivity(), "Press the back button again to abort", 0);

                            handled = true;
                        }
                        else
                        {
                            if (mOnCancelListener != null) {
                                mOnCancelListener.onProgressFragmentCancel(OldProgressDialogFragment.this);
                            }
                        }
                    }

                    // The second release returns false; because the dialog is set non-cancelable
                    // below, that press does not close it by itself.
                    return handled;
                }
            });
        }
		// Set on both the fragment and the builder, so neither the back key nor a touch outside
		// dismisses the dialog.
		setCancelable(false);
        builder.setCancelable(false);
		
        return builder.create();
	}

    /**
     * Stored in the arguments so a recreated dialog shows it; the view is updated only once
     * onCreateDialog has created it.
     */
    public void setMessage(String message) {
        getArguments().putString(ARG_MESSAGE, message);
        if (mMessageTextView != null) {
            mMessageTextView.setText(message);
        }
    }
	
	/**
	 * Can be called before the dialog exists; the value is kept in the arguments, and each view is
	 * updated only when present.
	 */
	public void setProgress(int progress) {
        getArguments().putInt(ARG_PROGRESS, progress);
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
        if (mProgressTextView != null) {
            mProgressTextView.setText(progress + "/" + mMaxProgress);
        }
	}
}
