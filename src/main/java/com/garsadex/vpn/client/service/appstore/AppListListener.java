package com.garsadex.vpn.client.service.appstore;

/**
 * Callback interface for app list state changes.
 */
public interface AppListListener 
{
	/**
	 * Called when the app list has been refreshed.
	 *
	 * @param appmanager
	 *            the app manager whose data was updated
	 */
	void onAppListUpdate(AppManager2 appmanager);
}
