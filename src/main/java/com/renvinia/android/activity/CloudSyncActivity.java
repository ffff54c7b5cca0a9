/*
 * Hosts a cloud sync screen as a dialog-style activity whose sync work is done by a fragment class
 * chosen by the subclass. On first creation it instantiates that class reflectively, passes on the
 * intent's sync-immediately flag, and adds the fragment under a fixed tag. After recreation it
 * finds the existing fragment by that tag instead. While a sync runs, both the toolbar up button
 * and back cancel it rather than leaving. The screen is kept on until destroy, when the Wi-Fi lock
 * is released if held.
 */
package com.renvinia.android.activity;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.renvinia.R;
import com.renvinia.android.fragment.CloudSyncFragment;
import com.renvinia.android.fragment.OldProgressDialogFragment;

public abstract class CloudSyncActivity extends RoboORMSherlockActivity implements OldProgressDialogFragment.OnCancelListener
	{
	private final static String FRAGMENT_TAG_CLOUDV2 = "FRAGMENT_TAG_CLOUDV2";
	private static final String LOG = "CloudSyncActivity";
	public static final int REQUEST_CODE = 214;
	public static final int INTENT_RESULT_CODE = 573;
	public static final String INTENT_RESULT_HAS_SYNC_CHANGES = "INTENT_RESULT_HAS_SYNC_CHANGES";
	public static final String INTENT_INPUT_SYNC_IMMEDIATELY = "INTENT_INPUT_SYNC_IMMEDIATELY";

	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;

	private Toolbar mToolbar;

	private CloudSyncFragment mCloudV2Fragment;

	@Override
	protected boolean isDialogActivity()
		{
		return true;
		}

	@Override
	public void onCreate(Bundle pSavedInstanceState)
		{
		super.onCreate(pSavedInstanceState);

		mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Touching outside the window does not close it, so the activity only ends through up or
		// back, and both of those check for a running sync.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_import_cloud);

		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// onDestroy releases this lock only if something has acquired it.
		mWifiLock = mWifiManager.createWifiLock("CLZIMPORT");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final String title;
		final Resources res = getResources();
		title = res.getString(R.string.mainMenuCloudSync);
		getSupportActionBar().setTitle(title);

		// Only a fresh start adds the fragment. After a configuration change the fragment manager
		// restores it, and adding it again would give a second copy.
		if (pSavedInstanceState == null)
			{
			try
				{

				// newInstance needs a public no-argument constructor on the supplied class. If it
				// fails, the exception is only printed and mCloudV2Fragment stays null, so up and
				// back simply leave.
				mCloudV2Fragment = getCloudSyncFragmentClass().newInstance();
				boolean syncImmediately = getIntent().getBooleanExtra(INTENT_INPUT_SYNC_IMMEDIATELY, false);
				mCloudV2Fragment.setShouldSyncImmediately(syncImmediately);

				getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(0, 0, R.anim.push_right_in, R.anim.push_right_out)
						.add(R.id.activity_import_cloud_root, mCloudV2Fragment, FRAGMENT_TAG_CLOUDV2)
						.commit();

				}
			catch (IllegalAccessException | InstantiationException e)
				{
				e.printStackTrace();
				}
			}
		else
			{
			// Recovered by tag; it is null if it was never added, and the null checks in up and
			// back handle that.
			mCloudV2Fragment = (CloudSyncFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLOUDV2);
			}

		}


	/**
	 * This method is package-private, so only subclasses in this package can implement it.
	 */
	abstract Class<? extends CloudSyncFragment> getCloudSyncFragmentClass();

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		if (mWifiLock != null && mWifiLock.isHeld())
			{
			mWifiLock.release();
			}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch(item.getItemId()){
			case android.R.id.home:
				// Up acts like back here. It cancels a running sync and keeps the activity open;
				// otherwise it goes through the back dispatcher.
				if (mCloudV2Fragment != null && mCloudV2Fragment.isRunning())
					{
					mCloudV2Fragment.cancelSync();
					Toast.makeText(this, "Canceling Sync...", Toast.LENGTH_SHORT).show();
					}
				else
					{
					getOnBackPressedDispatcher().onBackPressed();
					}
				return (true);

			default:
				return super.onOptionsItemSelected(item);
			}
		}

	@Override
	public void onProgressFragmentCancel(OldProgressDialogFragment pFragment)
		{
		// Pops one entry at a time, immediately, until the back stack is empty. This removes every
		// pushed fragment when the progress dialog is cancelled.
		while (getSupportFragmentManager().getBackStackEntryCount() > 0)
			{
			getSupportFragmentManager().popBackStackImmediate();
			}
		}

	@Override
	public void onBackPressed()
		{
		// This is the same check as the up button, and the activity stays open while the sync
		// cancels.
		if (mCloudV2Fragment != null && mCloudV2Fragment.isRunning())
			{
			mCloudV2Fragment.cancelSync();
			Toast.makeText(this, "Canceling Sync...", Toast.LENGTH_SHORT).show();
			}
		else
			{
			super.onBackPressed();
			}
		}
	}
