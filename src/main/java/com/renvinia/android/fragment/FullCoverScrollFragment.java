/*
 * Shows a ViewPager of full-screen images, one ImageView per page, loaded from file paths through
 * Picasso. The data source and starting index can be set before or after the view exists;
 * onViewCreated applies whatever is stored at that point. Each page change is written back into
 * the starting index and passed to the scroll listener, so a recreated view reopens on the last
 * page shown. Tapping any image calls the touch listener.
 */
package com.renvinia.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvinia.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Full-screen covers, one per page, swiped sideways. The images come from a data source; the
 * scroll listener hears which index is shown, and a tap anywhere asks to close.
 */
public class FullCoverScrollFragment extends RoboORMSherlockFragment
{
	/**
	 * Page indexes run from 0 to getNumberOfImages() - 1, and each index is asked for one file
	 * path.
	 */
	public interface FullCoverScrollDataSource
	{
		int getNumberOfImages();

		String getImagePathForIndex(int index);
	}

	public interface OnFullCoverScrollListener
	{
		/**
		 * Receives the pager position of the newly selected page.
		 */
		void onFullCoverScroll(int collectibleIndex);
	}

	public interface OnFullCoverTouchListener
	{
		void onFullCoverTouch();
	}

	private FullCoverScrollDataSource mDataSource;
	/**
	 * Holds both the requested start page and the last selected page, because onPageSelected
	 * overwrites it.
	 */
	private int mStartingImageIndex = 0;
	private OnFullCoverScrollListener mOnFullCoverScrollListener;
	private OnFullCoverTouchListener mOnFullCoverTouchListener;
	/**
	 * Set only between onViewCreated and onDestroyView; null outside that span.
	 */
	private ViewPager mViewPager;

	/**
	 * May be called before or after the view exists; the pager shows the new source at once.
	 */
	public void setDataSource(FullCoverScrollDataSource dataSource, int startingImageIndex)
	{
		mDataSource = dataSource;
		mStartingImageIndex = startingImageIndex;

		// Without a view, the stored source and index wait for onViewCreated.
		if (mViewPager != null)
		{
			// A fresh adapter rebuilds every page from the new source. The false argument jumps to
			// the page without a scroll animation.
			mViewPager.setAdapter(new CoverPagerAdapter());
			mViewPager.setCurrentItem(startingImageIndex, false);
		}
	}

	public void setOnFullCoverScrollListener(OnFullCoverScrollListener onFullCoverScrollListener)
	{
		mOnFullCoverScrollListener = onFullCoverScrollListener;
	}

	public void setOnFullCoverTouchListener(OnFullCoverTouchListener onFullCoverTouchListener)
	{
		mOnFullCoverTouchListener = onFullCoverTouchListener;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fullcoverscrollfragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Touches on the dark background must not reach the views beneath.
		view.setClickable(true);

		mViewPager = view.findViewById(R.id.fullcoverscrollviewpager);
		mViewPager.setAdapter(new CoverPagerAdapter());
		mViewPager.setCurrentItem(mStartingImageIndex, false);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Storing the position means that setting up the view again restores this page
				// instead of the first requested one.
				mStartingImageIndex = position;
				if (mOnFullCoverScrollListener != null)
				{
					mOnFullCoverScrollListener.onFullCoverScroll(position);
				}
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		mViewPager = null;
	}

	private class CoverPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			// With no source the count is 0, so instantiateItem, which reads mDataSource, runs
			// only after a source is set.
			return mDataSource != null ? mDataSource.getNumberOfImages() : 0;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
		{
			// The page object returned by instantiateItem is the ImageView itself.
			return view == object;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			ImageView imageView = new ImageView(container.getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundColor(Color.BLACK);
			// The listener field is read at click time, so a listener set later still takes
			// effect.
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mOnFullCoverTouchListener != null)
					{
						mOnFullCoverTouchListener.onFullCoverTouch();
					}
				}
			});

			String path = mDataSource.getImagePathForIndex(position);
			// An empty path or a missing file leaves the page as a plain black view.
			if (!TextUtils.isEmpty(path) && new File(path).exists())
			{
				// fit() waits until the view is measured and scales the image to that size.
				// centerInside keeps the whole cover visible.
				Picasso.get().load(new File(path)).fit().centerInside().into(imageView);
			}

			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			// Cancelling first means a load still running for a discarded page does not land in
			// that view afterwards.
			Picasso.get().cancelRequest((ImageView)object);
			container.removeView((View)object);
		}
	}
}
