/*
 * USB-key authenticator created with type 5; each request delegates to a new DKeyAuth$DKeyAuth22,
 * which holds the native call.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

public class DKeyAuth extends Authenticator
{
	final static String logTag = "DKeyAuth";

	public DKeyAuth()
	{
		super(5);
	}

	@Override
	protected String sendRequest(String host, Bundle parameters)
	{
		DKeyAuth$DKeyAuth22 localVar = new DKeyAuth$DKeyAuth22(this);
		return localVar.requestDKeyAuth(host, parameters);

	}

}
