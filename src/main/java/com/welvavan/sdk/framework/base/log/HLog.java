/*
 * Logs at info level, using a String tag as is and otherwise the tag object's class name.
 */
package com.welvavan.sdk.framework.base.log;

import android.util.Log;

public class HLog
{
	public static void info(Object tag, String format, Object... args)
	{
		Log.i(tag instanceof String ? (String) tag : tag.getClass().getName(), String.format(format, args));
	}
}
