/*
 * Single-method callback whose handleBack returns a boolean to the caller.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

public abstract interface HandleBackListener {
	
	
	public abstract boolean handleBack();

}
