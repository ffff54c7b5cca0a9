/*
 * Fills one movie row from a PartialResultMovies: cover, title, release year or date, format
 * icons, running time and quantity, collection status, index, seen-it mark, IMDb rating and the
 * current sort field. setUpView stores the child views once after inflation. setCollectible writes
 * them for one item, or clears them when given null. prepareForReuse resets what a recycled row
 * must not carry over. Several indicators exist twice, in a top block and a middle block, and the
 * sort option decides which block is visible.
 */
package com.renvinia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.database.PartialResult;
import com.renvinia.android.database.PartialResultDate;
import com.renvinia.android.database.PartialResultMovies;
import com.renvinia.android.enums.CollectionStatus;
import com.renvinia.android.enums.FormatIcon;
import com.renvinia.android.fragment.CollectibleListFragment;
import com.renvinia.android.sorting.SortOption;
import com.renvinia.android.sorting.SortOptionProviderMovies;
import com.renvinia.android.util.Prefs;
import com.renvinia.javamobile.android.movies.R;
import com.squareup.picasso.Picasso;

import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;

public class ListViewItemMovies extends ListViewItem {
	private static final String LOG = ListViewItemMovies.class.getName();

	/**
	 * These are found once in setUpView, and every method below that uses them assumes it has run.
	 */
	private ImageView mCoverImageView;
	private TextView mTitleTextView;
	private TextView mYearTextView;
	private TextView mRuntimeTextView;
	private ImageView mCollectionStatusImageView;
	private TextView mIndexTextView;
	private ImageView mSeenItImageView;
	private TextView mIMDBRatingTextView;
	private ViewGroup mSeenItCollectionStatusBlock;
	private ViewGroup mSortingBlock;
	private ImageView mSortFieldImageView;
	private TextView mSortFieldTextView;
	private LinearLayout mFormatIconLinearLayout;

	/**
	 * Copies of the status, index and seen-it views in a second block; they are shown only while
	 * the sort-field block takes the place of the top one.
	 */
	private View mCollectionStatusView;
	private ImageView mCollectionStatusImageViewMiddle;
	private TextView mIndexTextViewMiddle;
	private ImageView mSeenItImageViewMiddle;
	private ViewGroup mSeenItCollectionStatusBlockMiddle;

	public ListViewItemMovies(Context context) {
		super(context);
	}

	public ListViewItemMovies(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewItemMovies(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setUpView() {
		mCoverImageView = (ImageView) this.findViewById(R.id.listviewitemcover);
		mTitleTextView = (TextView) this.findViewById(R.id.listviewitemtitle);
		mYearTextView = (TextView) this.findViewById(R.id.year);
		mRuntimeTextView = (TextView) this.findViewById(R.id.runtime);
		mCollectionStatusImageView = (ImageView) this.findViewById(R.id.listviewitemcollectionstatus);
		mIndexTextView = (TextView) this.findViewById(R.id.listviewitemindex);
		mSeenItImageView = (ImageView) this.findViewById(R.id.listviewitemseenit);
		mIMDBRatingTextView = (TextView) this.findViewById(R.id.listviewimdbrating);
		mSeenItCollectionStatusBlock = (ViewGroup) this.findViewById(R.id.listviewitemseenitstatusblock);
		mSortingBlock = (ViewGroup) this.findViewById(R.id.listviewitemsortblock);
		mSortFieldImageView = (ImageView) this.findViewById(R.id.listviewitemsortimageview);
		mSortFieldTextView = (TextView) this.findViewById(R.id.listviewitemsortfield);
		mFormatIconLinearLayout = (LinearLayout) this.findViewById(R.id.formatIconLinearLayout);

		mCollectionStatusView = this.findViewById(R.id.collectionStatusView);
		mCollectionStatusImageViewMiddle = (ImageView) this.findViewById(R.id.listviewitemcollectionstatus_middle);
		mIndexTextViewMiddle = (TextView) this.findViewById(R.id.listviewitemindex_middle);
		mSeenItImageViewMiddle = (ImageView) this.findViewById(R.id.listviewitemseenit_middle);
		mSeenItCollectionStatusBlockMiddle = (ViewGroup) this.findViewById(R.id.listviewitemseenitstatusblock_middle);
	}

	@Override
	public void setCollectible(PartialResult coll,
			CollectibleListFragment.CollectibleListFragmentOptions listFragmentOptions, Prefs prefs) {

		// A null item blanks the row: prepareForReuse handles the cover, title, status, index and
		// seen-it image, and the lines below clear the rest, including the middle-block copies.
		if (coll == null) {
			prepareForReuse();
			mYearTextView.setText(null);
			mRuntimeTextView.setText(null);
			mFormatIconLinearLayout.removeAllViews();
			mIMDBRatingTextView.setText(null);
			mSortFieldTextView.setText(null);
			mSortFieldImageView.setImageDrawable(null);
			mCollectionStatusImageViewMiddle.setImageDrawable(null);
			mIndexTextViewMiddle.setText(null);
			mSeenItImageViewMiddle.setImageDrawable(null);
			mCollectionStatusView.setBackgroundResource(0);
			return;
		}

		// coll must be a PartialResultMovies and prefs a MoviePrefs, because both are cast without
		// a check; any other type throws ClassCastException.
		final MoviePrefs moviePrefs = (MoviePrefs) prefs;

		final PartialResultMovies movie = (PartialResultMovies) coll;

		// The cover loads from a local file path, resized to the list's cover dimensions and
		// centre-cropped; onlyScaleDown keeps images that are already smaller from being enlarged.
		if (StringUtils.isNotEmpty(movie.getDisplayCoverPath())) {
			int w = getResources().getDimensionPixelSize(com.renvinia.R.dimen.mainListCoverSizeWidth);
			int h = getResources().getDimensionPixelSize(com.renvinia.R.dimen.mainListCoverSizeHeight);

			Picasso.get()
					.load(new File(movie.getDisplayCoverPath()))
					.resize(w, h)
					.centerCrop()
					.onlyScaleDown()
					.into(mCoverImageView);
		} else {
			// Without a path, the bundled placeholder also goes through Picasso, which replaces
			// any pending file load for this view.
			Picasso.get().load(R.drawable.nocover).into(mCoverImageView);
		}
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleTextView.setMaxLines(2);

		if (prefs.getDisplayShowSortTitles() && !TextUtils.isEmpty(movie.getSortTitle())) {
			mTitleTextView.setText(movie.getSortTitle());
		}
		else {
			mTitleTextView.setText(movie.getTitle());
		}

		SortOption sortOption = listFragmentOptions.getSortOption();
		// When sorting by release date, the year field shows a full localized date if the item
		// carries month and day. Otherwise it shows the bare year, or blank when the year is zero
		// or less.
		if (sortOption == SortOptionProviderMovies.SORT_OPTION_RELEASE_DATE && movie instanceof PartialResultDate) {
			PartialResultDate partialResultDate = (PartialResultDate) movie;
			String releaseDateString = CLZStringUtils.localizedDate(partialResultDate.getReleaseYear(), partialResultDate.getMonth(), partialResultDate.getDay(), true);
			mYearTextView.setText(releaseDateString);
		}
		else {
			int releaseYear = movie.getReleaseYear();
			if (releaseYear > 0) {
				mYearTextView.setText("" + releaseYear);
			}
			else {
				mYearTextView.setText("");
			}
		}

		// Format views are rebuilt for each bind, since the row may be recycled.
		mFormatIconLinearLayout.removeAllViews();

		boolean isFirst = true;
		// Adds a "/" separator before every entry except the first; two formats give three child
		// views: entry, separator, entry.
		for (String formatString : movie.getFormats()) {
			FormatIcon formatIcon = FormatIcon.iconForFormatName(formatString);

			if (isFirst == false) {
				TextView separatorTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.listviewitem_separator, this, false);
				separatorTextView.setText("/");
				LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				separatorLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				separatorLayoutParams.leftMargin = CLZUtils.convertDpToPixel(4);
				separatorLayoutParams.rightMargin = CLZUtils.convertDpToPixel(4);
				separatorTextView.setLayoutParams(separatorLayoutParams);

				mFormatIconLinearLayout.addView(separatorTextView);
			}

			// Formats with a specific icon show as a 24dp image; unmapped formats and OTHER show
			// their name as text instead.
			if (formatIcon != null && formatIcon != FormatIcon.OTHER) {
				AppCompatImageView formatImageView = (AppCompatImageView) LayoutInflater.from(getContext()).inflate(R.layout.listviewitem_formaticon, this, false);
				formatImageView.setImageResource(formatIcon.getDrawableID());
				LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(24), CLZUtils.convertDpToPixel(24));
				formatImageView.setLayoutParams(imageLayoutParams);

				mFormatIconLinearLayout.addView(formatImageView);
			}
			else {
				TextView formatTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.listviewitem_formattext, this, false);
				formatTextView.setText(formatString);
				LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				separatorLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				formatTextView.setLayoutParams(separatorLayoutParams);

				mFormatIconLinearLayout.addView(formatTextView);
			}
			isFirst = false;
		}
		// An empty format list hides the layout with GONE, so it takes no space.
		if (movie.getFormats().size() > 0) {
			mFormatIconLinearLayout.setVisibility(View.VISIBLE);
		}
		else {
			mFormatIconLinearLayout.setVisibility(View.GONE);
		}

		// A running time of zero or less and a quantity of exactly 1 are passed as null. For
		// example, 95 minutes and quantity 2 give "95 mins" and "Qty: 2", joined with " - ".
		String firstPart = (movie.getRunningTime() > 0 ? (movie.getRunningTime() + " mins") : null);
		String secondPart = (movie.getQuantity() != 1 ? ("Qty: " + movie.getQuantity()) : null);
		mRuntimeTextView.setText(CLZStringUtils.concatWithSeparator(firstPart, secondPart, " - "));

		// The status icon goes into both blocks; resource 0 clears the image when there is no
		// status.
		if (movie.getCollectionStatus() != null) {
			mCollectionStatusImageView.setImageResource(movie.getCollectionStatus().getResIDForListIcon());
			mCollectionStatusImageViewMiddle.setImageResource(movie.getCollectionStatus().getResIDForListIcon());
		}
		else {
			mCollectionStatusImageView.setImageResource(0);
			mCollectionStatusImageViewMiddle.setImageResource(0);
		}

		// The index is written to both blocks, or an empty string when the preference is off.
		if (prefs.getShowIndexInUi()) {
			mIndexTextView.setText("#" + movie.getIndex());
			mIndexTextViewMiddle.setText("#" + movie.getIndex());
		}
		else {
			mIndexTextView.setText("");
			mIndexTextViewMiddle.setText("");
		}

		// This uses the movie-specific preference; when it is off, both copies are GONE and their
		// images are left as they were.
		if (moviePrefs.getShowSeenItInUi()) {
			mSeenItImageView.setVisibility(VISIBLE);
			mSeenItImageViewMiddle.setVisibility(VISIBLE);
			if (movie.getSeenIt()) {
				mSeenItImageView.setImageResource(com.renvinia.R.drawable.ic_seen);
				mSeenItImageViewMiddle.setImageResource(com.renvinia.R.drawable.ic_seen);
			}
			else {
				mSeenItImageView.setImageResource(com.renvinia.R.drawable.ic_notseen);
				mSeenItImageViewMiddle.setImageResource(com.renvinia.R.drawable.ic_notseen);
			}
		}
		else {
			mSeenItImageView.setVisibility(GONE);
			mSeenItImageViewMiddle.setVisibility(GONE);
		}

		// An empty formatted rating hides the view; its old text stays but is not shown.
		String imdbString = CLZStringUtils.beautifyImdbRatingString(movie.getImdbRating());
		if (TextUtils.isEmpty(imdbString)) {
			mIMDBRatingTextView.setVisibility(GONE);
		}
		else {
			mIMDBRatingTextView.setText(imdbString);
			mIMDBRatingTextView.setVisibility(VISIBLE);
		}

		// Text and icon are written even when the sort block stays hidden.
		mSortFieldTextView.setText(movie.getCellField());
		mSortFieldImageView.setImageResource(movie.getImageResource());
		// Release-date sorting is excluded because the date already shows in the year field. When
		// the sort block shows, it takes the place of the top seen-it/status block and the middle
		// copy appears instead, so those indicators stay visible in one of the two places.
		if (sortOption.shouldShowInListView() && sortOption != SortOptionProviderMovies.SORT_OPTION_RELEASE_DATE) {
			mSortingBlock.setVisibility(View.VISIBLE);
			mSeenItCollectionStatusBlock.setVisibility(View.GONE);

			mSeenItCollectionStatusBlockMiddle.setVisibility(VISIBLE);
		}
		else {
			mSortingBlock.setVisibility(View.GONE);
			mSeenItCollectionStatusBlock.setVisibility(View.VISIBLE);

			mSeenItCollectionStatusBlockMiddle.setVisibility(GONE);
		}

		// Only statuses other than in-collection get a coloured bar; null is treated the same as
		// in-collection.
		if (movie.getCollectionStatus() == CollectionStatus.IN_COLLECTION || movie.getCollectionStatus() == null) {
			mCollectionStatusView.setBackgroundResource(0);
		} else {
			mCollectionStatusView.setBackgroundResource(movie.getCollectionStatus().getListBarColorId());
		}
	}

	/**
	 * Cancelling the pending Picasso request stops a slow cover load for an earlier item from
	 * landing on this recycled row.
	 */
	@Override
	public void prepareForReuse() {
		super.prepareForReuse();

		Picasso.get().cancelRequest(mCoverImageView);
		mCoverImageView.setImageResource(R.drawable.nocover);
		mTitleTextView.setText(null);

		mCollectionStatusImageView.setImageDrawable(null);

		mIndexTextView.setText(null);
		mSeenItImageView.setImageDrawable(null);
		setSelected(false);
		setActivated(false);
	}

	/**
	 * Highlighted and selected both use the activated state, so the background looks the same for
	 * either.
	 */
	@Override
	public void setBackgroundForHighlighted(boolean highlighted) {
		setActivated(highlighted);
	}

	@Override
	public void setBackgroundForSelected(boolean selected) {
		setActivated(selected);
	}
}
