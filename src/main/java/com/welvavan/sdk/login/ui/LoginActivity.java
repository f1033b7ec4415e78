/*
 * Launcher activity hosting the login fragment in the content view. It sets AppConfig's context
 * before super.onCreate so lookups work while fragments restore, and adds the fragment only on
 * first creation since recreation restores it.
 */
package com.welvavan.sdk.login.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welvavan.sdk.framework.AppConfig;

// 应用的启动界面，承载登录页
public class LoginActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppConfig.getInstance().setAppContext(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, LoginFragment.getInstance()).commit();
	}
}
