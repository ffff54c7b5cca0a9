/*
 * Tracks Wi-Fi at three levels (off, on but not connected, connected) and tells one listener on
 * the main thread whenever the level changes. The level is recomputed when the service is created,
 * on every Wi-Fi state or connectivity broadcast, and lazily in getCurrentStatus. It extends
 * BackgroundRoboService only for its main-thread handler and binder. backgroundAction does nothing
 * here.
 */
package com.renvinia.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ConnectivityMonitorService extends BackgroundRoboService
{
    private static final String LOG = "ConnectivityMonitorService";

    public enum Status {
        WIFI_OFF,
        WIFI_ON_NOT_CONNECTED,
        WIFI_ON_CONNECTED,
    }

    public interface OnConnectivityDidChangeListener
    {
        // WARNING: This method will get called on the main thread!
        public void connectivityDidChange(Status status);
    }

    private OnConnectivityDidChangeListener mOnConnectivityDidChangeListener;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateConnection();
        }
    };

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    private Status mCurrentStatus;

    @Override
    public void onCreate()
    {
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(mBroadcastReceiver, intentFilter);

        // Sets an initial status so getCurrentStatus has a value at once. No listener is normally
        // attached yet, so this first result is not reported.
        updateConnection();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The receiver registered in onCreate is removed here; a destroy without the matching
        // create would make unregisterReceiver throw.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void backgroundAction() {}

    public Status getCurrentStatus()
    {
        if (mCurrentStatus == null) {
            updateConnection();
        }

        return mCurrentStatus;
    }

    public String getSSID()
    {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        if (wifiInfo.getSSID() != null) {
            return wifiInfo.getSSID();
        } else {
            return null;
        }
    }

    /**
     * Any wifi state other than CONNECTED, such as connecting, or a missing NetworkInfo counts as
     * WIFI_ON_NOT_CONNECTED.
     */
    private void updateConnection()
    {
        Status newStatus;

        if (!mWifiManager.isWifiEnabled()) {
            newStatus = Status.WIFI_OFF;
        } else {
            newStatus = Status.WIFI_ON_NOT_CONNECTED;
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                newStatus = Status.WIFI_ON_CONNECTED;
            }
        }

        // Reports only changes. The status is copied into a final local because the runnable runs
        // later on the main thread.
        if (newStatus != mCurrentStatus && mOnConnectivityDidChangeListener != null) {
            final Status status = newStatus;

            mMainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mOnConnectivityDidChangeListener.connectivityDidChange(status);
                }
            });
        }

        // Stored even when no listener is set, so a listener attached later hears only the next
        // change, not the current status.
        mCurrentStatus = newStatus;
    }

    /**
     * Holds a single listener; each call replaces the previous one, and null stops the callbacks.
     */
    public void setOnConnectivityDidChangeListener(OnConnectivityDidChangeListener onConnectivityDidChangeListener)
    {
        mOnConnectivityDidChangeListener = onConnectivityDidChangeListener;
    }
}
