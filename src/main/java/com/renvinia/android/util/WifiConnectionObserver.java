/*
 * Tracks the device's Wi-Fi state and reports it to one listener as a ConnectionStatus. The
 * constructor computes the current status and reports it synchronously. It then registers a
 * receiver for Wi-Fi state and network state broadcasts. Each broadcast recomputes the status from
 * WifiManager and ConnectivityManager and reports it again, even when the status has not changed.
 * stopListening unregisters the receiver and drops the listener, and should be called once, before
 * the context goes away.
 */
package com.renvinia.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * This class observes our wifi connection status and notifies you.
 */
public class WifiConnectionObserver 
{
	/**
	 * Disabled Wi-Fi maps to WIFI_OFF. Otherwise the Wi-Fi NetworkInfo state picks one of the
	 * other three values.
	 */
	public static enum ConnectionStatus
	{
		WIFI_OFF,
		WIFI_ON_DISCONNECTED,
		WIFI_ON_CONNECTING,
		WIFI_ON_CONNECTED
	}
	
	public static interface OnWiFiConnectivityChangeListener
	{
		public void onStatusDidChange(ConnectionStatus connectionStatus);
	}
	
    private static final String LOG = WifiConnectionObserver.class.getName();

    private ConnectivityManager mConnectivityManager;
    private WifiManager         mWifiManager;
    /**
     * Last computed status, written at construction and on every broadcast.
     */
    private ConnectionStatus    mCurrentConnectionStatus;
    
    private Context                       mContext;
    private OnWiFiConnectivityChangeListener mOnConnectivityChangeListener;
    
    private BroadcastReceiver   mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            
            Log.d(LOG, "Connection status changed");
            Log.d(LOG, "RCVD:" + Thread.currentThread());
            // A receiver registered without a handler runs on the main thread, so the listener is
            // called there too.
            mCurrentConnectionStatus = getPrivateCurrentConnectionStatus();

            if (mOnConnectivityChangeListener != null) {
                mOnConnectivityChangeListener.onStatusDidChange(mCurrentConnectionStatus);
            }
            
        }
    };
    
    
    public WifiConnectionObserver(Context ctx, OnWiFiConnectivityChangeListener onConnectivityChangeListener)
    {
    	Log.d(LOG, "INITTTT:" + Thread.currentThread());
        mContext = ctx;
        mOnConnectivityChangeListener = onConnectivityChangeListener;
        
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        // The listener gets the initial status here, inside the constructor, before any broadcast
        // arrives.
        mCurrentConnectionStatus = getPrivateCurrentConnectionStatus();
        if (mOnConnectivityChangeListener != null) {
        	mOnConnectivityChangeListener.onStatusDidChange(mCurrentConnectionStatus);
        }
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }
    
    public void stopListening()
    {
    	// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
    	// must not be called twice.
    	mContext.unregisterReceiver(mBroadcastReceiver);
    	mOnConnectivityChangeListener = null;
    }
    
    private ConnectionStatus getPrivateCurrentConnectionStatus() 
    {

        if (mWifiManager.isWifiEnabled() == false) {
            return ConnectionStatus.WIFI_OFF;
        }
        
        // A null NetworkInfo, or a state outside the four handled below (such as SUSPENDED or
        // UNKNOWN), falls through to WIFI_OFF.
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            switch (state) {
            case CONNECTED :
                return ConnectionStatus.WIFI_ON_CONNECTED;
            case CONNECTING : 
                return ConnectionStatus.WIFI_ON_CONNECTING;
            case DISCONNECTED : 
                return ConnectionStatus.WIFI_ON_DISCONNECTED;
            // DISCONNECTING is reported as disconnected; there is no separate value for it.
            case DISCONNECTING : 
                return ConnectionStatus.WIFI_ON_DISCONNECTED;
            }
        }
        return ConnectionStatus.WIFI_OFF;        
    }
    

}
