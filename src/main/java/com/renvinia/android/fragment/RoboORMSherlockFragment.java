/*
 * Base fragment that adds a loading dialog kept in the child fragment manager under one fixed tag.
 * showLoadingDialog adds an OldProgressDialogFragment with that tag, and hideLoadingDialog finds
 * it by the same tag and dismisses it. The two calls are meant to be used as a pair.
 */
package com.renvinia.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class RoboORMSherlockFragment extends Fragment
{
	private static final String LOG = RoboORMSherlockFragment.class.getSimpleName();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	@CallSuper
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The one tag both loading-dialog methods use to find the dialog.
	 */
	private static final String FRAGMENT_TAG_LOADING = "SUPER_RANDOM_FRAGMENT_TAG;";

	protected void showLoadingDialog(String title, String message)
	{
		OldProgressDialogFragment progressDialog = OldProgressDialogFragment.newInstance(title, message);

		FragmentManager childFragmentManager = getChildFragmentManager();

		progressDialog.show(childFragmentManager, FRAGMENT_TAG_LOADING);
	}

	protected void hideLoadingDialog()
	{
		// Does nothing if no loading dialog is attached. The cast expects the fragment under this
		// tag to be an OldProgressDialogFragment.
		RoboORMSherlockDialogFragment loadingDialogFragment = (OldProgressDialogFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOADING);
		if (loadingDialogFragment != null)
		{
			loadingDialogFragment.dismiss();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
