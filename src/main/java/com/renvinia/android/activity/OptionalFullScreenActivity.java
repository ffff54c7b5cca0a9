/*
 * Shows an activity as a dimmed floating window on screens flagged as large, sized from the
 * display, and as a normal full-screen activity elsewhere. It also gives subclasses helpers that
 * replace, add or set fragments with matching slide animations. One helper shows a fragment as a
 * real dialog on large screens and slides it in from the bottom otherwise. Every back stack change
 * refreshes the title from the subclass after half a second.
 */
package com.renvinia.android.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvinia.R;
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment;

/**
 * Changes activity so on big screens it is rendered as a dialog.
 */
@Deprecated()
public abstract class OptionalFullScreenActivity extends RoboORMSherlockActivity
	{
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		Resources res = getResources();
		// This comes from a boolean resource, so the large-screen choice follows resource
		// qualifiers; subclasses can opt out through overrideDialog.
		final boolean bLargeScreen = res.getBoolean(R.bool.large_layout);
		if (bLargeScreen && !overrideDialog())
			{
			// A window feature must be requested before content is set, so this runs right after
			// super.onCreate and before any subclass calls setContentView.
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
			getWindow().setFlags(
	                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
	                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 1.0f;
			// The window itself stays fully opaque while whatever lies behind it is dimmed to
			// half.
			params.dimAmount = 0.5f;
			getWindow().setAttributes((WindowManager.LayoutParams) params);
			
		    DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);

		    double height = metrics.heightPixels;
		    double width = metrics.widthPixels;
		    
		    double dialogWidth;
		    double dialogHeight;
		    
		    // For example, a 1200x1920 portrait display gives a 1080x1152 window, and the same
		    // display in landscape (1920x1200) gives 1152x1080. Equal sides count as landscape.
		    if(height > width)	//Portrait mode
		    	{
				dialogWidth = width * 0.9;
				dialogHeight = height * 0.6;
		    	}
		    else 				//Landscape mode 
		    	{
				dialogWidth = width * 0.6;
				dialogHeight = height * 0.9;
		    	}

		    // The int cast drops the fractional pixels.
		    getWindow().setLayout((int)dialogWidth, (int)dialogHeight);
			}
		
		// The listener is registered on every creation, including recreation, not just the first.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
			{
			public void onBackStackChanged()
				{
				updateTitleWithDelay();
				}
			});
		}

	abstract protected String getActivtyTitle();

	protected boolean overrideDialog()
		{
		return false;
		}

	protected void updateTitle()
		{
		if(getSupportActionBar() != null)
			{
			getSupportActionBar().setTitle(getActivtyTitle());
			}
		else
			{
			setTitle(getActivtyTitle());
			}

		}

	protected void updateTitleWithDelay()
		{
		// A new Handler is made on each call, bound to the calling thread's looper, so updateTitle
		// runs on that thread 500 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
			{
			public void run()
				{
				updateTitle();
				}
			}, 500);
		}

	/**
	 * Replace removes what is in the container and records the change on the back stack, so back
	 * restores the previous fragment with the right-push animations.
	 */
	protected void pushFragment(Fragment fragment, String tag, int id)
		{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
							
		ft.setCustomAnimations(
				R.anim.push_left_in,
				R.anim.push_left_out,
				R.anim.push_right_in,
				R.anim.push_right_out);

		ft.addToBackStack(null);
		ft.replace(id, fragment, tag);
		ft.commit();
		}
	
	/**
	 * Adds on top instead of replacing, so the earlier fragment stays in the container beneath the
	 * new one.
	 */
	protected void pushAddFragment(Fragment fragment, String tag, int id)
		{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
							
		ft.setCustomAnimations(
				R.anim.push_left_in,
				R.anim.push_left_out,
				R.anim.push_right_in,
				R.anim.push_right_out);

		ft.addToBackStack(null);
		ft.add(id, fragment, tag);
		ft.commit();
		}

	/**
	 * Works like pushAddFragment but uses vertical slide animations.
	 */
	protected void pushFromBottom(Fragment fragment, String tag, int id)
		{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
							
		ft.setCustomAnimations(
				R.anim.slide_in_bottom,
				R.anim.slide_out_bottom,
				R.anim.slide_in_top,
				R.anim.slide_out_top);

		ft.addToBackStack(null);
		ft.add(id, fragment, tag);
		ft.commit();
		}


	/**
	 * On large screens the fragment is shown as a dialog and the container id is ignored.
	 * Otherwise it slides into the container from the bottom and goes onto the back stack.
	 */
	protected void showAsDialogOnLarge(OptionalFullscreenDialogFragment fragment, String tag, int id)
		{
		Resources res = getResources();
		final boolean bLargeScreen = res.getBoolean(R.bool.large_layout);

		if(bLargeScreen)
			{
			fragment.show(getSupportFragmentManager(), tag);
			}
		else
			{
			pushFromBottom(fragment, tag, id);
			}
		}
	
	/**
	 * There is no back stack entry, so back cannot remove this base fragment. The zero enter and
	 * exit animations make it appear without a transition.
	 */
	protected void setRoot(Fragment fragment, String tag, int id)
		{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
							
		ft.setCustomAnimations(
				0,
				0,
				R.anim.push_right_in,
				R.anim.push_right_out);

		ft.add(id, fragment, tag);
		ft.commit();
		}
	}
