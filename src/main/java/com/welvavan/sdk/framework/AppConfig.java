/*
 * Holds the process-wide context that storage, resource lookup and networking read; setAppContext
 * must run before any of them.
 */
package com.welvavan.sdk.framework;

import android.content.Context;

public class AppConfig
{
	private static final AppConfig sInstance = new AppConfig();

	private Context mAppContext;

	public static AppConfig getInstance()
	{
		return sInstance;
	}

	public Context getAppContext()
	{
		return mAppContext;
	}

	public void setAppContext(Context context)
	{
		// Keeping the application context rather than an activity avoids holding the activity
		// alive.
		mAppContext = context.getApplicationContext();
	}
}
