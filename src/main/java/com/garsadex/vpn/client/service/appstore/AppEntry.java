package com.garsadex.vpn.client.service.appstore;

import android.graphics.drawable.Drawable;

/**
 * Holds an app's label, package name, icon and timestamp.
 */
public class AppEntry 
{
    public String label;

    public Drawable icon;

    public String packageName;

    public long timestamp;
}
