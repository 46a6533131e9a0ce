/*
 * Declares a single-method callback that receives four integer scroll values.
 */
package com.garsadex.vpn.rdp.util.view;

public interface OnScrollChangedListener {
	void onScrollChanged(int i, int j, int k, int l); 
}//OnScrollChangedListener
