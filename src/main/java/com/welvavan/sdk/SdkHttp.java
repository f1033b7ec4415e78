/*
 * Lazily creates one Volley request queue on the application context, and an ImageLoader on that
 * queue whose cache never returns or stores a bitmap. getInstance is synchronized so the queue is
 * built once even when first reached from several threads; AppConfig must already hold a context.
 */
package com.welvavan.sdk;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.welvavan.sdk.framework.AppConfig;

public class SdkHttp
{
	private static SdkHttp sInstance;

	private final RequestQueue mQueue;
	private final ImageLoader mImageLoader;

	private SdkHttp()
	{
		mQueue = Volley.newRequestQueue(AppConfig.getInstance().getAppContext());
		// 验证码每次都不同，图片不缓存
		mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache()
		{
			@Override
			public Bitmap getBitmap(String url)
			{
				return null;
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap)
			{}
		});
	}

	public static synchronized SdkHttp getInstance()
	{
		if (sInstance == null)
			sInstance = new SdkHttp();
		return sInstance;
	}

	public RequestQueue getRequestQueue()
	{
		return mQueue;
	}

	public ImageLoader getImageLoader()
	{
		return mImageLoader;
	}
}
