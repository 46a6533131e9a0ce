/*
 * Certificate authenticator created with type 0; each sendRequest delegates to a new
 * CertAuth$CertAuth22, which makes the native request.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

/**
 * 证书认证。
 */
public class CertAuth extends Authenticator
{
	final static String logTag = "CertAuth";

	public CertAuth()
	{
		super(0);
	}

	@Override
	protected String sendRequest(String host, Bundle parameters)
	{
		CertAuth$CertAuth22 localVar = new CertAuth$CertAuth22(this);
		return localVar.requestCertAuth(host, parameters);
	}
}
