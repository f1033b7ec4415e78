/*
 * In-memory record of the latest logged-in account for this process; getToken reads that account's
 * token from SessionStorage on each call rather than caching it.
 */
package com.welvavan.sdk.login;

import com.welvavan.sdk.login.utils.SessionStorage;

public class Session
{
	private static final Session sSession = new Session();

	private String mLatestAccount;

	public static Session sharedSession()
	{
		return sSession;
	}

	public String getLatestAccount()
	{
		return mLatestAccount;
	}

	public void setLatestAccount(String account)
	{
		mLatestAccount = account;
	}

	public String getToken()
	{
		return SessionStorage.shareInstance().getToken(mLatestAccount);
	}
}
