/*
 * Looks up resource ids by name through reflection on the host app's generated R classes, found
 * from the context's package name. Missing classes or fields give 0 for ints and null for arrays,
 * so a wrong name raises no exception here.
 */
package com.welvavan.sdk.framework.base;

import com.welvavan.sdk.framework.AppConfig;

// 按名字取应用自己的资源 id（R 类由应用包名决定）
public class HResources
{
	public static int layout(String name)
	{
		return value("layout", name);
	}

	public static int id(String name)
	{
		return value("id", name);
	}

	public static int drawable(String name)
	{
		return value("drawable", name);
	}

	public static int string(String name)
	{
		return value("string", name);
	}

	public static int[] styles(String name)
	{
		return (int[]) field("styleable", name);
	}

	public static int styleable(String name)
	{
		return value("styleable", name);
	}

	private static int value(String type, String name)
	{
		Object value = field(type, name);
		// A null lookup or a non-Integer field, such as a styleable int array, falls back to 0.
		return value instanceof Integer ? (Integer) value : 0;
	}

	private static Object field(String type, String name)
	{
		try
		{
			String packageName = AppConfig.getInstance().getAppContext().getPackageName();
			return Class.forName(packageName + ".R$" + type).getField(name).get(null);
		}
		catch (ReflectiveOperationException e)
		{
			return null;
		}
	}
}
