/*
 * Looks up resource IDs by name in the app's own package at runtime, one method per resource type;
 * getIdentifier returns 0 when no resource of that name and type exists.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.Context;

public class ResourceUtil {

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

}
