/*
 * Base service that runs the subclass's backgroundAction on its own low-priority HandlerThread
 * each time startBackgroundAction is called. It also keeps a main-looper handler so subclasses can
 * post back to the UI thread. Its binder hands local clients the service instance. A volatile
 * cancel flag lets another thread ask a running action to stop.
 */
package com.renvinia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.renvinia.android.util.Cancelable;

public abstract class BackgroundRoboService extends Service implements Cancelable
{
	private static final int START_THREAD = 1238;
	private static final String LOG = "BackgroundRoboService";

    protected Handler mMainThreadHandler;
	protected BackgroundHandler mBackgroundHandler;

    /**
     * volatile so a cancel() made on one thread is seen by backgroundAction running on the
     * background thread.
     */
    protected volatile boolean mIsCancelled;

    protected final IBinder mBinder;

    public BackgroundRoboService()
    {
        mBinder = new BackgroundServiceBinder();
        // Created in the constructor, so subclasses can post to the main thread even before
        // onCreate.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mIsCancelled = false;
    }

	@Override
	public IBinder onBind(Intent intent)
    {
        return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // The background handler exists only after this runs, so calling startBackgroundAction
        // before onCreate would throw a NullPointerException.
        HandlerThread backgroundThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();

        mBackgroundHandler = new BackgroundHandler(backgroundThread.getLooper());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		Log.i("ConnectResponseParser", "Received start id " + startId + ": " + intent);
		return Service.START_STICKY;
	}
	
	/**
	 * Each call queues one message, so several calls run backgroundAction several times, one after
	 * another on the same thread.
	 */
	public void startBackgroundAction() {
        Message msg = Message.obtain();

        msg.what = START_THREAD;
        mBackgroundHandler.sendMessage(msg);
	}
	
	@Override
	public void onDestroy()
    {
		// quit() discards messages still queued, so pending background actions are dropped when
		// the service is destroyed.
		mBackgroundHandler.getLooper().quit();
		super.onDestroy();
	}
	
	protected abstract void backgroundAction();
	
	public final class BackgroundHandler extends Handler
    {
		public BackgroundHandler(Looper looper)
        {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
        {   
			if (msg.what == START_THREAD) {
			    backgroundAction();
			}
		}
	}

    public class BackgroundServiceBinder extends Binder
    {
        public BackgroundRoboService getService()
        {
            return BackgroundRoboService.this;
        }
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public void resetCancelled() {
        mIsCancelled = false;
    }
}
