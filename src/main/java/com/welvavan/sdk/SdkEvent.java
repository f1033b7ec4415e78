/*
 * Marker class whose Class object serves as the EventNotifyCenter key for SDK events; the private
 * constructor blocks instances.
 */
package com.welvavan.sdk;

// SDK 的事件都以这个类为事件类发出（1025 登录结果，1026 登录应答，1041 验证码）
public final class SdkEvent
{
	private SdkEvent()
	{}
}
