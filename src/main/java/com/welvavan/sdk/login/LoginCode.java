/*
 * Immutable pairing of a result Code with a user-facing message; createSuccCode builds a fresh
 * success value each time and isSucc checks only the code.
 */
package com.welvavan.sdk.login;

import com.welvavan.sdk.Code;

public class LoginCode
{
	private final Code mCode;
	private final String mMessage;

	public LoginCode(Code code, String message)
	{
		mCode = code;
		mMessage = message;
	}

	public static LoginCode createSuccCode()
	{
		return new LoginCode(Code.SUCC, "成功");
	}

	public Code getCode()
	{
		return mCode;
	}

	public boolean isSucc()
	{
		return mCode == Code.SUCC;
	}

	public String getMessage()
	{
		return mMessage;
	}
}
