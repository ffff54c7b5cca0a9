package com.renvinia.android.edit;

/**
 * One tab of an edit option: the fragment it shows and the title on its tab.
 */
public class EditTab
{
	public final EditBaseFragment mFragment;
	public final String mTitle;

	public EditTab(EditBaseFragment fragment, String title)
	{
		mFragment = fragment;
		mTitle = title;
	}
}
