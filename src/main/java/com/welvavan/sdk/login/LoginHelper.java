/*
 * Opens the account portal's web pages with view intents. Forget, change-password and register
 * pages are launched plainly, while the bind and identify pages use startActivityForResult with
 * the caller's request code so the caller gets onActivityResult. startQuickReg uses the fragment's
 * activity, so the fragment must be attached.
 */
package com.welvavan.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.welvavan.sdk.UIHelper;

// 账号中心的网页
public class LoginHelper
{
	private static final String PORTAL = "http://www.sdk-portal.example/user/";

	public static void startForget(Activity activity)
	{
		UIHelper.openUrl(activity, PORTAL + "forget_password.html");
	}

	public static void startChangePwd(Activity activity)
	{
		UIHelper.openUrl(activity, PORTAL + "change_password.html");
	}

	public static void startQuickReg(Fragment fragment)
	{
		UIHelper.openUrl(fragment.getActivity(), PORTAL + "register.html");
	}

	public static void startBind(Activity activity, int requestCode)
	{
		activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "bind_phone.html")), requestCode);
	}

	public static void startIdentify(Activity activity, int requestCode)
	{
		activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "identify.html")), requestCode);
	}
}
