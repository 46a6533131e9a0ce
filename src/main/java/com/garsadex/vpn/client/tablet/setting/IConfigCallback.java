/*
 * Lets a screen report an integer configuration error code.
 */
package com.garsadex.vpn.client.tablet.setting;

public interface IConfigCallback {
	public void configError(int errcode);
}
