/*
 * Sends login requests to the configured server with Volley and reports every outcome as event
 * 1026 on SdkEvent, carrying a LoginCode plus the bind-phone and identify suggestions. A
 * successful response sets the in-memory user, saves the account (when a password was used) and
 * the token to both AccountStorage and SessionStorage, and records the latest account in Session
 * so autoLogin can reuse its token. Captcha requests only build a fresh image URL and announce it
 * as event 1041.
 */
package com.welvavan.sdk.login;

import android.net.Uri;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welvavan.sdk.AccountStorage;
import com.welvavan.sdk.Code;
import com.welvavan.sdk.SdkConfig;
import com.welvavan.sdk.SdkEvent;
import com.welvavan.sdk.SdkHttp;
import com.welvavan.sdk.framework.base.notification.EventNotifyCenter;
import com.welvavan.sdk.login.utils.SessionStorage;

import org.json.JSONObject;

public class AccountMgr
{
	private static final AccountMgr sInstance = new AccountMgr();
	private static final LoginCode SERVER_ERROR = new LoginCode(Code.ERR_SERVER, "服务器异常，请稍后再试");

	/**
	 * Null until a successful login in this process; isLogin reflects it.
	 */
	private LoginUserInfo mUserInfo;
	/**
	 * Incremented for each captcha URL so consecutive URLs differ, e.g. seq=1 then seq=2.
	 */
	private int mPatchaSeq = 0;

	public static AccountMgr getInstance()
	{
		return sInstance;
	}

	public boolean isLogin()
	{
		return mUserInfo != null;
	}

	public LoginUserInfo getLoginUserInfo()
	{
		return mUserInfo;
	}

	// 有 token 时用 token 登录，否则用密码 MD5（和验证码）登录
	public void login(final String account, final String pwdMd5, String token, String patcha, long uid)
	{
		// Null parameters are left out of the query, so a token login sends no pwd and a password
		// login sends no token.
		String url = url("/login", "account", account, "pwd", pwdMd5, "token", token, "patcha", patcha);
		SdkHttp.getInstance().getRequestQueue().add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				onLogin(account, pwdMd5, response);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// 连不上或没有应答是客户端的错，HTTP 错误或读不懂的应答是服务器的错
				boolean clientError = error instanceof NoConnectionError || error instanceof TimeoutError;
				notifyLogin(clientError ? new LoginCode(Code.ERR_CLIENT, "网络请求失败，请稍后再试") : SERVER_ERROR, false, false);
			}
		}));
	}

	public void autoLogin(boolean auto)
	{
		// Uses the token SessionStorage holds for Session's latest account.
		login(Session.sharedSession().getLatestAccount(), null, Session.sharedSession().getToken(), null, 0L);
	}

	// 每次给出新的图片地址，服务器为每次请求生成新的验证码
	public void getLoginPatcha(String account, boolean refresh)
	{
		String url = url("/patcha", "account", account, "seq", String.valueOf(++mPatchaSeq));
		EventNotifyCenter.notifyEventUiThread(SdkEvent.class, 1041, LoginCode.createSuccCode(), url);
	}

	private void onLogin(String account, String pwdMd5, JSONObject response)
	{
		// A response without a code field is a server error rather than being read as 0, which
		// would mean success.
		if (!response.has("code"))
		{
			notifyLogin(SERVER_ERROR, false, false);
			return;
		}

		Code code = Code.fromValue(response.optInt("code"));
		if (code != Code.SUCC)
		{
			notifyLogin(new LoginCode(code, response.optString("msg")), false, false);
			return;
		}

		String token = response.optString("token");
		mUserInfo = new LoginUserInfo();
		mUserInfo.number = response.optLong("number");
		// Token logins pass a null password hash, so the remembered password rows are left
		// untouched.
		if (pwdMd5 != null)
		{
			AccountStorage.shareInstance().saveAccount(account, pwdMd5);
			SessionStorage.shareInstance().saveAccount(account, pwdMd5);
		}
		AccountStorage.shareInstance().saveSessionData(account, token);
		SessionStorage.shareInstance().putToken(account, token);
		Session.sharedSession().setLatestAccount(account);
		notifyLogin(LoginCode.createSuccCode(), response.optBoolean("bindPhone"), response.optBoolean("identify"));
	}

	private void notifyLogin(LoginCode code, boolean bindPhoneSuggest, boolean identifySuggest)
	{
		EventNotifyCenter.notifyEventUiThread(SdkEvent.class, 1026, code, bindPhoneSuggest, identifySuggest);
	}

	private static String url(String path, String... params)
	{
		Uri.Builder builder = Uri.parse(SdkConfig.getInstance().getServerUrl() + path).buildUpon();
		// Params are read as name/value pairs, so the array must have an even length.
		for (int i = 0; i < params.length; i += 2)
		{
			if (params[i + 1] != null)
				builder.appendQueryParameter(params[i], params[i + 1]);
		}
		return builder.toString();
	}
}
