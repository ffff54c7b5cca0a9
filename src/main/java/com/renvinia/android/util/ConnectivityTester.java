/*
 * Answers whether the device has a connected network, overall or for the Wi-Fi or mobile type,
 * through the system ConnectivityManager, which is looked up on the first query and then reused.
 */
package com.renvinia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityTester {

	private static final String LOG = ConnectivityTester.class.getSimpleName();
	
	private ConnectivityManager mConnectivityManager;
	private Context mContext;
	
	public ConnectivityTester(Context context) {
		mContext = context;
	}
	
	public boolean isConnected() {
		ensureConnectivityManager();
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		// A null NetworkInfo, meaning there is no active network, counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean isConnectedToWIFI() {
		ensureConnectivityManager();
		NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean isConnectedToMobile() {
		ensureConnectivityManager();
		NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Builds a throwaway tester, so each call looks up the manager afresh.
	 */
	public static boolean isConnected(Context context) {
		return new ConnectivityTester(context).isConnected();
	}
	
	private void ensureConnectivityManager() {
		if (mConnectivityManager == null) {
			mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
	}
}
