/*
 * Container that builds one EpisodeView per episode and forwards date picking to a shared
 * listener, identifying each row by its position. setEpisodes rebuilds all rows from scratch, and
 * setDateForEpisode writes a picked date back using the same position. On save, every row's child
 * view state and its data bundle are stored in a SavedState in row order. On restore they are
 * applied to the rows that already exist, matched by position.
 */
package com.renvinia.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.renvinia.CollectionsUtil;
import com.renvinia.android.entity.Episode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.iterators.ArrayIterator;

public class EpisodeEditView extends LinearLayout
{
	/**
	 * Rows in display order; a row's index here is the episode number sent to the date picker
	 * listener and expected back by setDateForEpisode.
	 */
	private List<EpisodeView> mEpisodeViewList = new ArrayList<>();
	/**
	 * Read when a row's date button is clicked, not when the row is built, so it must be set
	 * before the user taps one; setEpisodes also passes it to each new row.
	 */
	private EpisodeView.EpisodeViewingDatePickerListener mDatePickerListener;

	public EpisodeEditView(Context context)
	{
		super(context);
	}

	public EpisodeEditView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public EpisodeEditView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public EpisodeEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public List<EpisodeView> getEpisodeViewList()
	{
		return mEpisodeViewList;
	}

	public void setDatePickerListener(EpisodeView.EpisodeViewingDatePickerListener datePickerListener)
	{
		mDatePickerListener = datePickerListener;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState state = new SavedState(superState);

		// Children write their view hierarchy state into this one shared array, keyed by child
		// view ids.
		state.childrenStates = new SparseArray();
		List<Bundle> childrenData = new ArrayList<>();
		for (EpisodeView episodeView : mEpisodeViewList) {
			episodeView.saveHierarchyState(state.childrenStates);
			// Row data lives in the row's fields rather than in its child views, so it is saved
			// separately as one Bundle per row, in list order.
			childrenData.add(episodeView.getSavedState());
		}
		state.childrenData = childrenData.toArray(new Bundle[childrenData.size()]);

		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		for (EpisodeView episodeView : mEpisodeViewList) {
			episodeView.restoreHierarchyState(ss.childrenStates);
		}

		// Hint: the episode list has to be build, before this is called so we can read the state back in
		Iterator<EpisodeView> episodeViewIterator = mEpisodeViewList.iterator();
		Iterator<Bundle> childrenDataIterator = new ArrayIterator<>(ss.childrenData);
		// Pairing stops at the shorter of the two, so if the row count differs from the saved
		// count, the extra rows or bundles are left as they are.
		while (episodeViewIterator.hasNext() && childrenDataIterator.hasNext()) {
			episodeViewIterator.next().restoreFromBundle(childrenDataIterator.next());
		}
	}

	public void setEpisodes(List<Episode> episodes)
	{
		// Old rows are removed from both the layout and the list before rebuilding, so repeated
		// calls never accumulate rows.
		removeAllViews();
		mEpisodeViewList = new ArrayList<>();
		int episodePos = 0;
		for (Episode episode : CollectionsUtil.safeList(episodes)) {
			final EpisodeView episodeView = EpisodeView.getNewView(getContext(), episode, mDatePickerListener);
			// The index is copied into a final local so each click handler reports its own row's
			// position; the third episode sends 2.
			final int finalEpisodeIndex = episodePos;
			episodeView.getViewingDateButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDatePickerListener.showDatePicker(finalEpisodeIndex, episodeView.getSeenItYear(), episodeView.getSeenItMonth(), episodeView.getSeenItDay());
				}
			});
			mEpisodeViewList.add(episodeView);
			addView(episodeView);
			episodePos++;
		}
	}

	public void setDateForEpisode(int episodeNumber, int year, int month, int day)
	{
		// Out-of-range indexes are ignored. A year above 0 also marks the episode as seen, while a
		// year of 0 or less leaves the seen flag unchanged.
		if (episodeNumber >= 0 && episodeNumber < mEpisodeViewList.size()) {
			EpisodeView episodeView = mEpisodeViewList.get(episodeNumber);
			episodeView.setSeenItYear(year);
			episodeView.setSeenItMonth(month);
			episodeView.setSeenItDay(day);
			if (year > 0) {
				episodeView.setSeenIt(true);
			}
		}
	}

	public boolean hasChanges()
	{
		// Returns true as soon as any row reports changes, and false when there are no rows.
		for (EpisodeView episodeView : CollectionsUtil.safeList(mEpisodeViewList)) {
			if (episodeView.hasChanges()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the children's hierarchy states and data bundles to the layout's own saved state so
	 * both survive parceling.
	 */
	static class SavedState extends BaseSavedState
	{
		SparseArray childrenStates;
		Bundle[] childrenData;

		public SavedState(Parcel in) {
			super(in);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them. The parcelable array is
		 * copied into a Bundle[] because readParcelableArray returns Parcelable[].
		 */
		private SavedState(Parcel in, ClassLoader loader) {
			super(in);
			this.childrenStates = in.readSparseArray(loader);
			Parcelable[] childrenParcelables = in.readParcelableArray(loader);
			this.childrenData = Arrays.copyOf(childrenParcelables, childrenParcelables.length, Bundle[].class);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeSparseArray(this.childrenStates);
			out.writeParcelableArray(this.childrenData, 0);
		}

		// required field that makes Parcelables from a Parcel
		public static final Creator<SavedState> CREATOR =
				new Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in, SavedState.class.getClassLoader());
					}
					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}

}
