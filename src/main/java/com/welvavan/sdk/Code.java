/*
 * Result codes with fixed integer values; fromValue maps a server's integer back to a constant and
 * turns any unlisted number, such as 7, into ERR_UNKNOWN.
 */
package com.welvavan.sdk;

public enum Code
{
	SUCC(0),
	ERR_DEFINE(1),
	ERR_PATCH_NULL(2),
	ERR_PATCH_ERROR(3),
	ERR_TOKEN_OUTDATE(4),
	ERR_STATUS_OUTDATE(5),
	ERR_CLIENT(-1),
	ERR_SERVER(-2),
	ERR_UNKNOWN(-3);

	private final int mValue;

	Code(int value)
	{
		mValue = value;
	}

	public int Value()
	{
		return mValue;
	}

	public static Code fromValue(int value)
	{
		for (Code code : values())
		{
			if (code.mValue == value)
				return code;
		}
		return ERR_UNKNOWN;
	}
}
