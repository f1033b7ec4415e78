/*
 * Routes events from any thread to CallbackHandler subscribers on the main thread. Handlers
 * register under an event class; notifyEventUiThread posts a runnable to the main looper that
 * snapshots that class's list and calls each handler's handle with the message number and
 * arguments. Access to the shared map is synchronized, while dispatch itself runs outside the
 * lock.
 */
package com.welvavan.sdk.framework.base.notification;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventNotifyCenter
{
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface MessageHandler
	{
		int message();
	}

	private static final Map<Class<?>, List<CallbackHandler>> sHandlers = new HashMap<>();

	public static synchronized void add(Class<?> eventClass, CallbackHandler handler)
	{
		if (!sHandlers.containsKey(eventClass))
			sHandlers.put(eventClass, new ArrayList<CallbackHandler>());
		sHandlers.get(eventClass).add(handler);
	}

	public static synchronized void remove(CallbackHandler handler)
	{
		for (List<CallbackHandler> handlers : sHandlers.values())
			handlers.remove(handler);
	}

	private static synchronized List<CallbackHandler> handlers(Class<?> eventClass)
	{
		List<CallbackHandler> handlers = sHandlers.get(eventClass);
		// Copying lets a handler add or remove subscribers during dispatch without a
		// ConcurrentModificationException.
		return handlers == null ? new ArrayList<CallbackHandler>() : new ArrayList<>(handlers);
	}

	public static void notifyEventUiThread(final Class<?> eventClass, final int message, final Object... args)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (CallbackHandler handler : handlers(eventClass))
					handler.handle(message, args);
			}
		});
	}
}
