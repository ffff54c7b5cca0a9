package com.renvinia.android.roboguice;

import android.app.Application;

import com.google.inject.AbstractModule;

/**
 * Base of the app's RoboGuice module: holds the application the bindings are made for.
 */
public abstract class AndroidInjectionModule extends AbstractModule
{
	protected final Application mApplication;

	public AndroidInjectionModule(Application application)
	{
		mApplication = application;
	}

	@Override
	protected void configure()
	{
	}
}
