/*
 * One editable episode row. It keeps the episode's rank, title, seen flag and viewing date in
 * fields and mirrors them onto a title label, a date button, a clear-date button and a seen-it
 * toggle. Every change, whether from a setter, a button click or a bundle restore, ends in
 * refresh(), which redraws all four widgets from the fields. getNewView fills the fields from an
 * Episode, while getSavedState and restoreFromBundle copy the same six fields to and from a Bundle
 * so the parent can keep them across instance saves.
 */
package com.renvinia.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.entity.Episode;
import com.renvinia.javamobile.android.movies.R;

/**
 * Shows one line for a single episode which includes title, viewing date and seen-it toggle
 */
public class EpisodeView extends LinearLayout
{
	/**
	 * episodeNumber is the row's position as sent by EpisodeEditView, not its rank. The start
	 * values are the row's current date fields, all 0 after the date is cleared.
	 */
	public interface EpisodeViewingDatePickerListener
	{
		void showDatePicker(int episodeNumber, int startYear, int startMonth, int startDay);
	}

	/**
	 * Shown on the date button whenever the formatted date comes back empty.
	 */
	private static final String EMPTY_DATE_MESSAGE = "Pick date";

	/**
	 * Keys shared by getSavedState and restoreFromBundle; each field must use the same key in
	 * both.
	 */
	private static final String BUNDLE_EPISODETITLE = "BUNDLE_EPISODETITLE";
	private static final String BUNDLE_EPISODERANK = "BUNDLE_EPISODERANK";
	private static final String BUNDLE_SEENIT = "BUNDLE_SEENIT";
	private static final String BUNDLE_SEENITYEAR = "BUNDLE_SEENITYEAR";
	private static final String BUNDLE_SEENITMONTH = "BUNDLE_SEENITMONTH";
	private static final String BUNDLE_SEENITDAY = "BUNDLE_SEENITDAY";

	private int mEpisodeRank;
	private String mEpisodeTitle;

	private boolean mSeenIt;
	private int mSeenItYear;
	private int mSeenItMonth;
	private int mSeenItDay;

	private TextView mTitleTextView;
	private Button mViewingDateButton;

	private ImageButton mClearViewingDateButton;
	private ImageButton mToggleSeenItButton;

	public int getSeenItDay()
	{
		return mSeenItDay;
	}

	public int getSeenItMonth()
	{
		return mSeenItMonth;
	}

	public int getSeenItYear()
	{
		return mSeenItYear;
	}

	public boolean isSeenIt()
	{
		return mSeenIt;
	}

	public int getEpisodeRank() { return mEpisodeRank; }

	public String getEpisodeTitle()
	{
		return mEpisodeTitle;
	}

	public EpisodeView(Context context)
	{
		super(context);
		init();
	}

	public EpisodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@SuppressLint("NewApi")
	public EpisodeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint("NewApi")
	public EpisodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Fields are filled directly rather than through the setters, so refresh runs once at the end
	 * instead of once per field.
	 */
	public static EpisodeView getNewView(Context context, Episode episode, EpisodeViewingDatePickerListener datePickerListener)
	{
		EpisodeView episodeView = new EpisodeView(context);
		episodeView.mEpisodeTitle = episode.getTitle();
		episodeView.mEpisodeRank = episode.getRank();
		episodeView.mSeenItYear = episode.getViewingDateYear();
		episodeView.mSeenItMonth = episode.getViewingDateMonth();
		episodeView.mSeenItDay = episode.getViewingDateDay();
		episodeView.mSeenIt = episode.isSeenIt();
		episodeView.refresh();
		return episodeView;
	}

	public void setSeenIt(boolean seenIt)
	{
		mSeenIt = seenIt;
		refresh();
	}

	public void setSeenItYear(int seenItYear)
	{
		mSeenItYear = seenItYear;
		refresh();
	}

	public void setSeenItMonth(int seenItMonth)
	{
		mSeenItMonth = seenItMonth;
		refresh();
	}

	public void setSeenItDay(int seenItDay)
	{
		mSeenItDay = seenItDay;
		refresh();
	}

	private void init()
	{
		// Inflates the row layout into this view; the findViewById lookups below depend on it
		// having run first.
		LinearLayout.inflate(getContext(), R.layout.edit_episode, this);
		setOrientation(VERTICAL);
		mTitleTextView = (TextView)findViewById(R.id.edit_episode_title);
		mViewingDateButton = (Button)findViewById(R.id.edit_episode_viewingdate_button);
		mClearViewingDateButton = (ImageButton)findViewById(R.id.edit_episode_clear_viewingdate_button);
		mToggleSeenItButton = (ImageButton)findViewById(R.id.edit_episode_toggle_seenit);

		mToggleSeenItButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggling flips only the seen flag; the viewing date is kept.
				mSeenIt = !mSeenIt;
				refresh();
			}
		});

		mClearViewingDateButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the date leaves the seen flag unchanged.
				mSeenItYear = 0;
				mSeenItMonth = 0;
				mSeenItDay = 0;
				refresh();
			}
		});
	}

	/**
	 * Copies only the six data fields; the widgets are not saved because refresh rebuilds them
	 * from these.
	 */
	public Bundle getSavedState()
	{
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_EPISODETITLE, mEpisodeTitle);
		bundle.putInt(BUNDLE_EPISODERANK, mEpisodeRank);
		bundle.putBoolean(BUNDLE_SEENIT, mSeenIt);
		bundle.putInt(BUNDLE_SEENITYEAR, mSeenItYear);
		bundle.putInt(BUNDLE_SEENITMONTH, mSeenItMonth);
		bundle.putInt(BUNDLE_SEENITDAY, mSeenItDay);
		return bundle;
	}

	public void restoreFromBundle(Bundle bundle)
	{
		// Missing keys read as null, 0 or false, which gives an untitled, unseen row with all date
		// fields at 0.
		mEpisodeTitle = bundle.getString(BUNDLE_EPISODETITLE);
		mEpisodeRank = bundle.getInt(BUNDLE_EPISODERANK);
		mSeenIt = bundle.getBoolean(BUNDLE_SEENIT);
		mSeenItYear = bundle.getInt(BUNDLE_SEENITYEAR);
		mSeenItMonth = bundle.getInt(BUNDLE_SEENITMONTH);
		mSeenItDay = bundle.getInt(BUNDLE_SEENITDAY);
		refresh();
	}

	private void refresh()
	{
		// Rank 3 with title "Pilot" shows "#3 - Pilot"; when there is no title, the rank is not
		// shown either.
		if (!TextUtils.isEmpty(mEpisodeTitle)) {
			mTitleTextView.setText("#" + mEpisodeRank + " - " + mEpisodeTitle);
		} else {
			mTitleTextView.setText(null);
		}

		final String viewingDate = CLZStringUtils.localizedDate(mSeenItYear, mSeenItMonth, mSeenItDay, false);
		// An empty formatted date shows the placeholder and hides the clear button, since there is
		// no date to clear.
		if (!TextUtils.isEmpty(viewingDate)) {
			mViewingDateButton.setText(viewingDate);
			mClearViewingDateButton.setVisibility(VISIBLE);
		} else {
			mViewingDateButton.setText(EMPTY_DATE_MESSAGE);
			mClearViewingDateButton.setVisibility(GONE);
		}

		if (mSeenIt) {
			mToggleSeenItButton.setImageDrawable(getResources().getDrawable(com.renvinia.R.drawable.icon_list_seenit));
		} else {
			mToggleSeenItButton.setImageDrawable(getResources().getDrawable(com.renvinia.R.drawable.icon_list_notseenit));
		}
	}

	public Button getViewingDateButton()
	{
		return mViewingDateButton;
	}

	public boolean hasChanges()
	{
		return false;
	}
}
