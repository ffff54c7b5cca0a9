/*
 * Abstract base row for list screens: a LinearLayout that implements IListViewItem and returns
 * itself from getView. Once inflated it calls setUpView so each subclass can find its child views.
 * prepareForReuse clears the selected and activated states before a recycled row shows another
 * item.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renvinia.android.database.PartialResult;
import com.renvinia.android.fragment.CollectibleListFragment;
import com.renvinia.android.main.IListViewItem;
import com.renvinia.android.util.Prefs;

public abstract class ListViewItem extends LinearLayout implements IListViewItem {

	public ListViewItem(Context context) {
		super(context);
	}

	public ListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public abstract void setCollectible(PartialResult coll, CollectibleListFragment.CollectibleListFragmentOptions listFragmentOptions, Prefs prefs);

	@Override
	public abstract void setBackgroundForHighlighted(boolean highlighted);

	@Override
	public abstract void setBackgroundForSelected(boolean selected);

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		setUpView();
	}

	/**
	 * Called from onFinishInflate; subclasses look up their child views here.
	 */
	public abstract void setUpView();

	@Override
	public void prepareForReuse() {
		setSelected(false);
		setActivated(false);
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Does nothing here; subclasses can override it.
	 */
	protected void refreshBackground() {
	}

}
