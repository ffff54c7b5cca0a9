package com.renvinia.android.roboguice;

import android.app.Application;
import android.content.Context;

import com.google.inject.AbstractModule;

/**
 * Base of the apps' RoboGuice modules: it makes the application available as the Context to
 * inject. Subclasses call super.configure() and add their own bindings.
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
		bind(Context.class).toInstance(mApplication);
	}
}
