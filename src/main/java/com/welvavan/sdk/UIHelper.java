/*
 * Static Android helpers for the login screens: dip-to-pixel conversion, opening a link with a
 * view intent, delayed keyboard display and short toasts.
 */
package com.welvavan.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class UIHelper
{
	public static int dipToPx(Context context, float dip)
	{
		// Adding 0.5 before the int cast rounds to nearest, e.g. 11dip at density 1.5 is 16.5,
		// plus 0.5 gives 17.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void showInputMethod(final View view, long delay)
	{
		// Posting after a delay lets the view be attached and focused before the keyboard is
		// requested.
		view.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.showSoftInput(view, 0);
			}
		}, delay);
	}

	public static void toast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
