/*
 * Null-safe emptiness checks: null and zero length both count as empty, for text and for
 * collections.
 */
package com.welvavan.sdk.framework.base.utils;

import java.util.Collection;

public class UtilsFunction
{
	public static boolean empty(CharSequence text)
	{
		return text == null || text.length() == 0;
	}

	public static boolean empty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}
}
