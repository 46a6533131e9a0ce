/*
 * Callback that RefreshListView.startRefresh calls, if one is set, after the header enters UPDATA.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

public interface OnRersh {

	public abstract void onStartUpdate();
}
