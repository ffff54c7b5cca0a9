package com.renvinia.android;

import com.renvinia.android.iap.License;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells how many collectibles the database may hold under the current licence.
 */
public class AppPermissionsManager
{
	/** Posted on the default EventBus when the database limit may have changed. */
	public static class DidRefreshDBLimitEvent
	{
	}

	public static final int NO_DATABASE_LIMIT = -1;

	/**
	 * The free-mode maximum while the app runs in free mode without a purchase; -1 (no limit)
	 * otherwise.
	 */
	public int getCurrentDatabaseLimit()
	{
		CLZApplication application = CLZApplication.getInstance();
		License license = application.getIapHelper().getLicense();
		if (license != null && license.isInFreeMode() && !license.hasPurchases()) {
			return application.getAppConstants().getFreeModeMaxCollectibles();
		}
		return NO_DATABASE_LIMIT;
	}

	public void refreshDatabaseLimit()
	{
		EventBus.getDefault().post(new DidRefreshDBLimitEvent());
	}
}
