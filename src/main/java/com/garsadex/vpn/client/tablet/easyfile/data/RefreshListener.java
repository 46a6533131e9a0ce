/*
 * Single-method callback that receives a begin int and an end int through refreshView.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

public interface RefreshListener {
	void refreshView(int begin, int end);
}
