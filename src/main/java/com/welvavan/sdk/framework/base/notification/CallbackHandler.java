/*
 * Dispatches a posted message to every method of the concrete subclass whose MessageHandler number
 * matches, passing the event arguments positionally. Only methods declared directly on that class
 * are scanned, and an exception thrown inside a handler is rethrown wrapped in a RuntimeException.
 */
package com.welvavan.sdk.framework.base.notification;

import com.welvavan.sdk.framework.base.notification.EventNotifyCenter.MessageHandler;

import java.lang.reflect.Method;

// 事件处理者的基类：收到的消息交给标有同一 message 的方法
public abstract class CallbackHandler
{
	void handle(int message, Object... args)
	{
		for (Method method : getClass().getDeclaredMethods())
		{
			MessageHandler handler = method.getAnnotation(MessageHandler.class);
			if (handler != null && handler.message() == message)
			{
				try
				{
					// Lets non-public methods, and methods of non-public classes such as anonymous
					// handlers, be invoked.
					method.setAccessible(true);
					method.invoke(this, args);
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
	}
}
