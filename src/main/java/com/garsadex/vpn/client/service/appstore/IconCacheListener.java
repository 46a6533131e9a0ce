package com.garsadex.vpn.client.service.appstore;

/**
 * Callback for icon cache events.
 */
public interface IconCacheListener 
{

    /**
     * Called when a new icon has been loaded and cached.
     *
     * @param packageName
     *            key of the application's icon
     */
    void onCacheUpdate(String packageName);
}
