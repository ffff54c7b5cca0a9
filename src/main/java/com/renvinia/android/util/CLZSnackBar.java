/*
 * Shows a Material Snackbar inside an activity's coordinator layout and forces its message text to
 * white. The short overload targets R.id.coordinatorLayout. The longer overload does nothing when
 * the activity or the layout view is missing; otherwise it searches the snackbar view depth-first
 * for its first TextView and recolors it.
 */
package com.renvinia.android.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvinia.R;
import com.google.android.material.snackbar.Snackbar;

public class CLZSnackBar {

	@SuppressWarnings("unused")
	private static final String LOG = CLZSnackBar.class.getSimpleName();

	public static void showSnackBar(Activity activity, CharSequence text, int duration) {
		showSnackBar(activity, R.id.coordinatorLayout, text, duration);
	}

	public static void showSnackBar(Activity activity, int coordinatorLayoutId, CharSequence text, int duration) {
		if (activity == null) {
			return;
		}

		// Snackbar.make needs a parent view, so a missing layout ends the call without showing
		// anything.
		if (activity.findViewById(coordinatorLayoutId) == null) {
			return;
		}

		Snackbar snackbar = Snackbar.make(activity.findViewById(coordinatorLayoutId), text, duration);

		View sbView = snackbar.getView();
		if (sbView != null) {
			TextView textView = findTextView(sbView);
			if (textView != null) {
				// Opaque white in ARGB. If no TextView is found, the default text color stays.
				textView.setTextColor(0xFFFFFFFF);
			}
		}

		snackbar.show();
	}

	/**
	 * Searches depth-first, visiting children in index order. Returns the first TextView reached,
	 * or null if the tree has none.
	 */
	private static TextView findTextView(View view) {
		if (view instanceof TextView) {
			return (TextView)view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i=0; i<viewGroup.getChildCount(); i++) {
				TextView textView = findTextView(viewGroup.getChildAt(i));
				if (textView != null) {
					return textView;
				}
			}
		}
		return null;
	}
}
