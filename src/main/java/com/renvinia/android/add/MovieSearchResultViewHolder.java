/*
 * Holds the views of one movie search row and fills them from a CoreSearchResultMovies.
 * newMovieSearchResultViewHolder inflates the row layout, the constructor looks up its five child
 * views once, and bind loads the thumbnail through Picasso and sets the title and release-date
 * text.
 */
package com.renvinia.android.add;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvinia.android.CoreSearchResultMovies;
import com.renvinia.javamobile.android.movies.R;
import com.squareup.picasso.Picasso;

public class MovieSearchResultViewHolder extends RecyclerView.ViewHolder {
	CheckBox mCheckBox;
	ImageView mCoverImageview;
	TextView mTitleTextView;
	TextView mYearTextView;
	TextView mCountTextView;

	static MovieSearchResultViewHolder newMovieSearchResultViewHolder(ViewGroup parent) {
		// Inflates with attachToRoot false because RecyclerView attaches the row itself, while
		// passing the parent still lets the row's layout params resolve.
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_listviewitem, parent, false);
		return new MovieSearchResultViewHolder(view);
	}

	MovieSearchResultViewHolder(View itemView) {
		super(itemView);
		mCoverImageview = itemView.findViewById(R.id.search_listviewitem_thumb);
		mCheckBox = itemView.findViewById(R.id.search_listviewitem_checkbox);
		mTitleTextView = itemView.findViewById(R.id.search_listviewitem_title);
		mYearTextView = itemView.findViewById(R.id.search_listviewitem_year);
		mCountTextView = itemView.findViewById(R.id.search_listviewitem_numresults);
	}

	void bind(CoreSearchResultMovies coreSearchResultMovies) {
		// placeholder drawable shown while the cover loads
		Picasso.get().load(coreSearchResultMovies.getThumbURLString()).placeholder(R.drawable.cover_placeholder_thumb).into(mCoverImageview);
		// The checkbox and result-count views are hidden on every bind, so these rows never show a
		// selection state or a count.
		mCheckBox.setVisibility(View.GONE);
		mTitleTextView.setText(coreSearchResultMovies.getTitle());
		mYearTextView.setText(coreSearchResultMovies.getMatchReleaseDate());
		mCountTextView.setVisibility(View.GONE);
	}
}
