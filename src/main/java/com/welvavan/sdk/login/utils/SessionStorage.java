/*
 * SharedPreferences-backed counterpart of AccountStorage, using one private preferences file from
 * AppConfig's context. Accounts are one string in the same tab-separated, newest-first row format,
 * updated through AccountStorage.putFirst; tokens are stored per account under a prefixed key; two
 * flags record the licence checkbox and test-server mode, the latter read by SdkConfig to choose
 * the server URL.
 */
package com.welvavan.sdk.login.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvavan.sdk.AccountStorage;
import com.welvavan.sdk.AccountStorage.AccountItem;
import com.welvavan.sdk.framework.AppConfig;

import java.util.List;

// 账号记录（与 SD 文件同样的格式）、token 和登录设置存在 SharedPreferences 中
public class SessionStorage
{
	private static final String KEY_ACCOUNTS = "accounts";
	private static final String KEY_TOKEN = "token_";
	private static final String KEY_PROTOCOL = "login_protocol_check";
	private static final String KEY_TEST_MODE = "test_mode";

	private static final SessionStorage sInstance = new SessionStorage();

	public static SessionStorage shareInstance()
	{
		return sInstance;
	}

	public List<AccountItem> loadAccount()
	{
		return AccountStorage.parse(prefs().getString(KEY_ACCOUNTS, ""));
	}

	public void saveAccount(String account, String pwd)
	{
		putAccount(account, pwd);
	}

	public void removeAccount(String account)
	{
		putAccount(account, null);
	}

	/**
	 * Synchronized so two updates cannot both read the same old string and lose one write; apply
	 * persists in the background but updates the in-memory preferences at once.
	 */
	private synchronized void putAccount(String account, String pwd)
	{
		String accounts = AccountStorage.putFirst(prefs().getString(KEY_ACCOUNTS, ""), account, pwd);
		prefs().edit().putString(KEY_ACCOUNTS, accounts).apply();
	}

	public void putToken(String account, String token)
	{
		// The key joins the prefix and the account, e.g. "token_player".
		prefs().edit().putString(KEY_TOKEN + account, token).apply();
	}

	public String getToken(String account)
	{
		return prefs().getString(KEY_TOKEN + account, null);
	}

	public boolean getUserLoginProtocolCheck()
	{
		return prefs().getBoolean(KEY_PROTOCOL, false);
	}

	public void setUserLoginProtocolCheck(boolean check)
	{
		prefs().edit().putBoolean(KEY_PROTOCOL, check).apply();
	}

	public boolean isTestMode()
	{
		return prefs().getBoolean(KEY_TEST_MODE, false);
	}

	public void setTestMode(boolean testMode)
	{
		prefs().edit().putBoolean(KEY_TEST_MODE, testMode).apply();
	}

	private SharedPreferences prefs()
	{
		return AppConfig.getInstance().getAppContext().getSharedPreferences("hlx_session", Context.MODE_PRIVATE);
	}
}
