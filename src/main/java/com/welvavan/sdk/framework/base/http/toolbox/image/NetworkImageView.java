/*
 * Subclass of Volley's NetworkImageView exposing only the inflation constructor, so it can be
 * declared in XML layouts under this package.
 */
package com.welvavan.sdk.framework.base.http.toolbox.image;

import android.content.Context;
import android.util.AttributeSet;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView
{
	public NetworkImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
