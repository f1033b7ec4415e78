/*
 * Holds the user number from a successful login response.
 */
package com.welvavan.sdk.login;

public class LoginUserInfo
{
	public long number;
}
