/*
 * Callback that receives the trim-memory level the application forwards to it.
 */
package com.garsadex.vpn.client.service.manager;

public interface TrimMemoryListener {
	public void onTrim(int level);
}
