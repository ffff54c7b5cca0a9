/*
 * Hosts a view handed in from outside, together with its WebChromeClient.CustomViewCallback,
 * inside a FrameLayout from the fragment's layout. The view is attached right away if the root
 * exists, otherwise on the next onResume. onStop tells the callback the view is hidden and drops
 * both references, so a new view must be supplied after each stop.
 */
package com.renvinia.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.renvinia.R;

public class YouTubeFragment extends RoboORMSherlockFragment
{
	private static final String LOG = YouTubeFragment.class.getSimpleName();
	private View mYoutubeView;
	private WebChromeClient.CustomViewCallback mYoutubeCallback;
	private FrameLayout rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_youtube, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		rootView = view.findViewById(R.id.youtubefragment_rootview);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (rootView != null)
		{
			rootView.setFocusableInTouchMode(false);
		}
		if (mYoutubeView != null)
		{
			mYoutubeView.setFocusableInTouchMode(false);
		}

		// Covers a view that was set before onViewCreated found the root. The parent check keeps
		// the view from being added twice.
		if (rootView != null && mYoutubeView != null)
		{
			if (mYoutubeView.getParent() == null)
			{
				rootView.addView(mYoutubeView);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (mYoutubeCallback != null)
		{
			mYoutubeCallback.onCustomViewHidden();
		}

		// With the root cleared and both references dropped, a later onResume shows nothing until
		// setYoutubeView is called again.
		rootView.removeAllViews();
		mYoutubeCallback = null;
		mYoutubeView = null;
	}

	public void setYoutubeView(View view)
	{
		mYoutubeView = view;

		// If the root is not found yet, onResume attaches the view later.
		if (rootView != null && view.getParent() == null)
		{
			rootView.addView(view);
		}
	}

	public void setYoutubeCallback(WebChromeClient.CustomViewCallback customViewCallback)
	{
		mYoutubeCallback = customViewCallback;
	}
}
