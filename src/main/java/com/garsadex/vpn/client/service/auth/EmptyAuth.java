/*
 * Authenticator with type -1 whose request step only logs an error and returns null.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;
import android.util.Log;

@SuppressWarnings("rawtypes")
public class EmptyAuth extends Authenticator
{
	public EmptyAuth()
	{
		super(-1);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected String sendRequest(String magicCode, Bundle parameters)
	{
		// 不应该调用本方法，此方法属于多态方法中的垃圾桶。
		Log.e("EmptyAuth", "Don't call EmptyAuth.authenticate(), it will surely crash!");

		// Null is the failure value the other authenticators' sendRequest methods also return.
		return null;
	}
}
