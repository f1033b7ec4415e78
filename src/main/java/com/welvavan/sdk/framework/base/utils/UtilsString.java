/*
 * Truncates text longer than max to its first max characters plus an ellipsis, e.g. "abcdef" with
 * 3 gives "abc...".
 */
package com.welvavan.sdk.framework.base.utils;

public class UtilsString
{
	public static String getLimitString(String text, int max)
	{
		return text.length() > max ? text.substring(0, max) + "..." : text;
	}
}
