/*
 * Reads string settings from the application's manifest meta-data through the package manager on
 * every call. getServerUrl picks between two meta-data keys by SessionStorage's test-mode flag, so
 * changing that flag redirects the next request without a restart.
 */
package com.welvavan.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welvavan.sdk.framework.AppConfig;
import com.welvavan.sdk.login.utils.SessionStorage;

// 设置来自应用清单的 meta-data
public class SdkConfig
{
	private static final SdkConfig sInstance = new SdkConfig();

	public static SdkConfig getInstance()
	{
		return sInstance;
	}

	public String getApkId()
	{
		return metaData("apk_id");
	}

	public String getServerUrl()
	{
		return metaData(SessionStorage.shareInstance().isTestMode() ? "login_test_server" : "login_server");
	}

	private String metaData(String name)
	{
		Context context = AppConfig.getInstance().getAppContext();
		try
		{
			return String.valueOf(context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(name));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
