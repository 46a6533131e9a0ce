/*
 * Receives a downloaded icon together with the list position given to loadIcon.
 */
package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;

public interface ImageLoadListener {
    public void imageLoaded(Drawable d, int position);
}
