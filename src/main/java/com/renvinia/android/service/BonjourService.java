/*
 * Advertises this app on the local network over DNS-SD using JmDNS. Binding reads the port from
 * the intent extras and queues a start request. cancel(), also called from onDestroy, queues a
 * stop request. All JmDNS work happens on JmDNSHandler's background thread, and requests are told
 * apart by msg.arg1 rather than msg.what. The stop request unregisters and closes JmDNS, stops the
 * service and ends the handler thread.
 */
package com.renvinia.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.renvinia.android.AppConstants;
import com.renvinia.android.CLZApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class BonjourService extends Service
{
    private static final String LOG = BonjourService.class.getName();
    private static final int START_ZEROCONF = 1;
    private static final int STOP_ZEROCONF = 2;
    
    private int mPort;
    private JmDNSHandler mJmDNSHandler;
    private Looper mJmDNSLooper;
    private final IBinder mBinder = new BonjourServiceBinder();
    private AppConstants mAppConstants;
    
    @Override
    public IBinder onBind(Intent intent)
    {
        BaseBundle bundle = intent.getExtras();
        
        if (bundle != null) {
            // Without extras, mPort keeps its previous value, which is 0 on a fresh instance, and
            // that value is what gets advertised.
            mPort = bundle.getInt("port");
        }
        
        Message msg = Message.obtain();
        
        if (msg != null) {
            msg.arg1 = START_ZEROCONF;
        }
        
        mJmDNSHandler.sendMessage(msg);
        
        return mBinder;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Read here on the main thread so initBonjour, running on the handler thread, can use it.
        mAppConstants = CLZApplication.Companion.getInstance().getAppConstants();
        
        Log.d(LOG, "onCreate");
        
        HandlerThread backgroundThread = new HandlerThread("JmDNS HandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        
        mJmDNSLooper = backgroundThread.getLooper();
        
        mJmDNSHandler = new JmDNSHandler(mJmDNSLooper);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Queues the stop request. Teardown happens later, on the handler thread, which then ends.
        cancel();
        // quitSafely still delivers messages already due, so the stop request queued by cancel()
        // above is handled before the loop ends.
        mJmDNSLooper.quitSafely();
    }
    
    /**
     * Stopping is asynchronous: the log line below is written before the handler has actually torn
     * anything down.
     */
    public void cancel()
    {
        final Message msg = Message.obtain();

        msg.arg1 = STOP_ZEROCONF;
        
        mJmDNSHandler.sendMessage(msg);
        
        Log.d(LOG, "BonjourService stopped");
    }
 
    @Override
    public boolean onUnbind(Intent intent)
    {
        super.onUnbind(intent);
        // Returning false means the system will not call onRebind when clients bind again later.
        return false;
    }

    public class BonjourServiceBinder extends Binder
    {
        public BonjourService getService()
        {
            return BonjourService.this;
        }
    }
    
    final private class JmDNSHandler extends Handler
    {
        private JmDNS mJmDNS;
        
        public JmDNSHandler(Looper looper)
        {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(LOG, "JmDNSHander got message: " + msg.arg1);
            
            if (msg.arg1 == START_ZEROCONF) {
                initBonjour();
            } else if (msg.arg1 == STOP_ZEROCONF) {
                // If JmDNS was never created, or its creation failed, a stop request only logs and
                // leaves the service and thread running.
                if (mJmDNS != null) {
                    mJmDNS.unregisterAllServices();
                    
                    try {
                        mJmDNS.close();
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    mJmDNS = null;
                    
                    Log.d(LOG, "JmDNS service stopped!");
                    
                    BonjourService.this.stopSelf();
                    
                    // After quit() this handler processes no further messages, so a later start
                    // request would never run.
                    mJmDNSLooper.quit();
                } 
                else {
                    Log.d(LOG, "JmDNS got order to stop, but wasn't even running");
                }
            }
        }
        
        private void initBonjour()
        {
            // Makes repeated start requests harmless while an instance already exists.
            if (mJmDNS != null) {
                return;
            }
                        
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);       
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();           
            int intaddr = wifiInfo.getIpAddress();
            
            String ipString = (intaddr & 0xff) + "." + ((intaddr >> 8) & 0xff) + "." + ((intaddr >> 16) & 0xff) + "." + ((intaddr >> 24) & 0xff);
            
            try {
                // On failure mJmDNS stays null, so a later start request tries again.
                mJmDNS = JmDNS.create(InetAddress.getByName(ipString));
            } 
            catch (UnknownHostException e) {
                e.printStackTrace();
                return;
            } 
            catch (IOException e) {
                e.printStackTrace();
                return;
            }
            
            // These key/value pairs become the TXT record published with the service.
            Map<String, String> values = new HashMap<String, String>();
            values.put("version", Integer.toString(mAppConstants.getZeroConfVersion()));
            values.put("port", Integer.toString(mPort));
            values.put("type", mAppConstants.getZeroConfType());
            values.put("txtvers", Integer.toString(mAppConstants.getZeroConfTXTVers()));
            values.put("ip", ipString);
            values.put("device", "androidhires");

            final String type = "_renvinia._tcp.local.";
            
            // The two zeros are the DNS-SD weight and priority.
            ServiceInfo coreServiceInfo = ServiceInfo.create(type, mAppConstants.getZeroConfName(), mPort, 0, 0, values);
            
            try {
                // If registration fails, mJmDNS is already set, so later start requests return
                // early without registering again. A stop request still closes it.
                mJmDNS.registerService(coreServiceInfo);
            } 
            catch (IOException e) {
                e.printStackTrace();
                return;
            }
            
            Log.d(LOG, "Service registered");
        }
    };
}
