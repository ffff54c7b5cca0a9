/*
 * Presents a dialog of three switch rows that turn searching for movies, TV series and box sets on
 * or off in MoviePrefs. Each row reads its current value from the prefs when bound. Tapping either
 * the switch or the rest of the row writes the switch's new state back and then notifies the
 * optional listener. The list is set up in onStart, where the dialog's views are looked up by ID.
 */
package com.renvinia.android.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvinia.android.CLZApplicationMovies;
import com.renvinia.android.MoviePrefs;
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment;
import com.renvinia.android.view.DividerItemDecoration;
import com.renvinia.javamobile.android.movies.R;

public class PickAddAutoSearchModeDialogFragment extends OptionalFullscreenDialogFragment {

	public interface PickAddAutoSearchModeListener {
		public void pickAddAutoSearchModeDidChange(PickAddAutoSearchModeDialogFragment fragment);
	}

	/**
	 * Set in onCreate, before any row is bound, since each bind reads these prefs and each toggle
	 * writes them.
	 */
	private MoviePrefs mMoviePrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMoviePrefs = CLZApplicationMovies.Companion.getInstance().getPrefs();
		super.onCreate(savedInstanceState);
	}

	private PickAddAutoSearchModeListener mListener;

	public void setListener(PickAddAutoSearchModeListener listener) {
		mListener = listener;
	}

	@Override
	protected String windowTitle() {
		return "Search for:";
	}

	/**
	 * Reads the switch after it has changed, so the saved pref matches what the switch shows; the
	 * toggleTvSeries and toggleBoxSets methods below follow the same pattern.
	 */
	private void toggleMovies(MyViewHolder holder) {
		mMoviePrefs.setSearchMovies(holder.mSwitch.isChecked());
		if (mListener != null) {
			mListener.pickAddAutoSearchModeDidChange(PickAddAutoSearchModeDialogFragment.this);
		}
	}

	private void toggleTvSeries(MyViewHolder holder) {
		mMoviePrefs.setSearchTvSeries(holder.mSwitch.isChecked());
		if (mListener != null) {
			mListener.pickAddAutoSearchModeDidChange(PickAddAutoSearchModeDialogFragment.this);
		}
	}

	private void toggleBoxSets(MyViewHolder holder) {
		mMoviePrefs.setSearchBoxSets(holder.mSwitch.isChecked());
		if (mListener != null) {
			mListener.pickAddAutoSearchModeDidChange(PickAddAutoSearchModeDialogFragment.this);
		}
	}

	@Override
	protected int getLayoutResourceID() {
		return 2131427761;
	}

	@Override
	protected int desiredDialogWidthDP() {
		return 300;
	}

	@Override
	protected int desiredDialogHeightDP() {
		return 235;
	}

	@Override
	protected boolean dismissOnTouchOutside() {
		return true;
	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		RecyclerView recyclerView = (RecyclerView) getViewForID(R.id.add_dialog_pick_auto_search_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		// onStart can run again when the dialog returns to the foreground, and this check keeps
		// the dividers from stacking up.
		if (recyclerView.getItemDecorationCount() == 0) {
			recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 2));
		}

		Toolbar toolbar = (Toolbar) getViewForID(R.id.toolbar);
		toolbar.setTitle("Search for:");

		// A new adapter on each start rebinds all three rows, which reloads every switch from the
		// prefs.
		recyclerView.setAdapter(new MyAdapter());
	}

	private class MyViewHolder extends RecyclerView.ViewHolder {
		TextView mTextView;
		Switch mSwitch;

		public MyViewHolder(View v) {
			super(v);
			mTextView = v.findViewById(android.R.id.text1);
			mSwitch = v.findViewById(android.R.id.button1);
		}
	}

	private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_switch_cell, parent, false);
			return new MyViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final MyViewHolder holder, int position) {
			// Rows are fixed by position: 0 is movies, 1 is TV series and 2 is box sets, matching
			// getItemCount. Listeners are reassigned on every bind, replacing any left over from
			// the holder's previous position.
			if (position == 0) {
				holder.mTextView.setText("Movies");
				holder.mSwitch.setChecked(mMoviePrefs.getSearchMovies());
				// The switch has already flipped itself by the time its click arrives, so this
				// handler only saves.
				holder.mSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleMovies(holder);
					}
				});
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A tap elsewhere on the row leaves the switch unchanged, so it is flipped
						// here before the new state is saved.
						holder.mSwitch.toggle();
						toggleMovies(holder);
					}
				});
			}
			else if (position == 1) {
				holder.mTextView.setText("TV Series");
				holder.mSwitch.setChecked(mMoviePrefs.getSearchTvSeries());
				holder.mSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleTvSeries(holder);
					}
				});

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						holder.mSwitch.toggle();
						toggleTvSeries(holder);
					}
				});
			}
			else if (position == 2) {
				holder.mTextView.setText("Box Sets");
				holder.mSwitch.setChecked(mMoviePrefs.getSearchBoxSets());
				holder.mSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleBoxSets(holder);
					}
				});
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						holder.mSwitch.toggle();
						toggleBoxSets(holder);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			// Must equal the number of position branches in onBindViewHolder, or rows would be
			// left blank.
			return 3;
		}
	}
}
