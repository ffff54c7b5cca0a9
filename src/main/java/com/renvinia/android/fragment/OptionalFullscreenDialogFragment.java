/*
 * Builds a dialog fragment whose content is a subclass layout placed under a toolbar. When the
 * fragment has no dialog, it returns that same layout as an ordinary fragment view instead.
 * onCreateDialog assembles the toolbar, content, buttons and menu. onResume and
 * onConfigurationChanged then size the window from desiredDialogWidthDP and desiredDialogHeightDP,
 * clamped to 99% of the screen. Subclasses supply the layout, title, size, back handling and
 * outside-touch behaviour, and bindViews runs on the first onStart, after the dialog exists.
 */
package com.renvinia.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.renvinia.R;

/*
 * Dialog will be sized by the following methods: desiredDialogWidthDP and
 * desiredDialogHeightDP.
 */
public abstract class OptionalFullscreenDialogFragment extends RoboORMSherlockDialogFragment
{
	/**
	 * Sentinel for desiredDialogWidthDP or desiredDialogHeightDP that asks for 99% of the current
	 * screen dimension instead of a dp value.
	 */
	public static final int ALMOST_FULL_SCREEN = -10;

	/**
	 * Set after the first onStart and never cleared, so bindViews runs once for the lifetime of
	 * this instance.
	 */
	private boolean mDidBindViews;
	/**
	 * Null until onCreateDialog runs, which is why the toolbar helpers below check it first.
	 */
	private Toolbar mFragmentToolbar;

	public Toolbar getFragmentToolbar()
	{
		return mFragmentToolbar;
	}

	/*
	 * Called once from onStart; bind view references here.
	 */
	protected void bindViews()
	{
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		Dialog dialog = getDialog();

		// With a dialog, the content already lives in the root view built by onCreateDialog, so
		// returning null keeps the layout from being inflated a second time.
		if (dialog == null)
		{
			return inflater.inflate(getLayoutResourceID(), container, false);
		}
		else
		{
			return null;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		ViewGroup root = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.fragment_optional_dialog_root, null);
		mFragmentToolbar = root.findViewById(R.id.toolbar);

		// The subclass layout is appended to the root after the toolbar the root already holds.
		root.addView(LayoutInflater.from(getContext()).inflate(getLayoutResourceID(), null));

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setView(root);

		// This hook runs before create(), so any buttons a subclass puts on the builder end up in
		// the dialog.
		setDialogButtons(builder);

		Dialog dialog = builder.create();

		// Drops the platform title bar so the toolbar carries the title instead. It has to happen
		// before the dialog installs its content, which AlertDialog does when first shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mFragmentToolbar.setTitle(windowTitle());

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(dismissOnTouchOutside());
		setCancelable(true);

		// The default of 0 means no menu; only positive resource IDs are inflated.
		if (fragmentMenuResourceID() > 0)
		{
			mFragmentToolbar.inflateMenu(fragmentMenuResourceID());
		}

		mFragmentToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				// Toolbar item clicks are routed into the fragment's normal options handling, so
				// subclasses handle them in onOptionsItemSelected.
				return onOptionsItemSelected(menuItem);
			}
		});

		return dialog;
	}

	protected abstract boolean dismissOnTouchOutside();
	protected abstract String windowTitle();

	@Override
	public void onResume()
	{
		super.onResume();

		// Sizing waits until resume, when the dialog window exists; later rotations are handled by
		// onConfigurationChanged.
		setDialogSizeForConfig(getResources().getConfiguration());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setDialogSizeForConfig(newConfig);
	}

	private void setDialogSizeForConfig(Configuration config)
	{
		if (getDialog() != null)
		{

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			Window window = getDialog().getWindow();
			// this is supposed to keep current params, we modify params with our own stuff
			params.copyFrom(window.getAttributes());

			// ALMOST_FULL_SCREEN gives 99% of the screen width. A value above 1 is read as dp,
			// converted to pixels and clamped to that 99%. Any other value goes into the params
			// unchanged, so MATCH_PARENT (-1) or WRAP_CONTENT (-2) also work. Example: at 320 dpi
			// on a 411 dp screen the cap is (int)(822 * 0.99) = 813 px, so a 500 dp request (1000
			// px) becomes 813.
			int width = desiredDialogWidthDP();

			if (width == ALMOST_FULL_SCREEN)
			{
				width = getCurrentAlmostFullScreenWidth(config);
			}
			else if ((int)width > 1)
			{
				width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
				if (width > getCurrentAlmostFullScreenWidth(config))
				{
					width = getCurrentAlmostFullScreenWidth(config);
				}
			}

			// Height follows the same rules as width, measured against the screen height.
			int height = desiredDialogHeightDP();

			if (height == ALMOST_FULL_SCREEN)
			{
				height = getCurrentAlmostFullScreenHeight(config);
			}
			else if ((int)height > 1)
			{
				height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredDialogHeightDP(), getResources().getDisplayMetrics());
				if (height > getCurrentAlmostFullScreenHeight(config))
				{
					height = getCurrentAlmostFullScreenHeight(config);
				}
			}

			params.width = width;
			params.height = height;
			window.setAttributes((WindowManager.LayoutParams)params);

			// This forwards the back key's up event to onBackPressed. A true result consumes
			// the event.
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP)
					{
						return false;
					}
					return onBackPressed();
				}
			});
		}
	}

	private int getCurrentAlmostFullScreenWidth(Configuration config)
	{
		// Converts the screen width in dp to pixels, truncates, takes 99% and truncates again; for
		// example, 411 dp at 480 dpi gives 1233 px and then 1220.
		return (int)((int)convertDpToPixel(config.screenWidthDp, getContext()) * 0.99);
	}

	private int getCurrentAlmostFullScreenHeight(Configuration config)
	{
		return (int)((int)convertDpToPixel(config.screenHeightDp, getContext()) * 0.99);
	}

	protected abstract int desiredDialogHeightDP();
	protected abstract int desiredDialogWidthDP();

	@Override
	public void onStart()
	{
		super.onStart();

		if (mDidBindViews == false)
		{
			bindViews();
		}

		mDidBindViews = true;
	}

	protected abstract int getLayoutResourceID();
	protected abstract boolean onBackPressed();

	/**
	 * Looks in the dialog first and falls back to the fragment's own view, which covers both
	 * display modes. Returns null when neither holds the ID. The cast to T is unchecked, so a
	 * wrong type fails at the caller's assignment.
	 */
	protected <T extends View> T getViewForID(int resourceID)
	{
		View view = null;

		if (getDialog() != null)
		{
			view = getDialog().findViewById(resourceID);
		}

		if (view == null && getView() != null)
		{
			return getView().findViewById(resourceID);
		}
		else
		{
			return (T)view;
		}
	}

	public static float convertDpToPixel(float dp, Context context)
	{
		// Scales by densityDpi over the 160 dpi baseline; for example, 100 dp at 320 dpi gives 200
		// px.
		return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	// Hides the dialog's own toolbar.
	protected void hideToolBar()
	{
		if (mFragmentToolbar != null)
		{
			mFragmentToolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Has no effect until onCreateDialog has created the toolbar.
	 */
	protected void setWindowTitle(String windowTitle)
	{
		if (mFragmentToolbar != null)
		{
			mFragmentToolbar.setTitle(windowTitle);
		}
	}

	/**
	 * The default adds no buttons.
	 */
	protected void setDialogButtons(AlertDialog.Builder builder)
	{
	}

	protected int fragmentMenuResourceID()
	{
		return 0;
	}
}
