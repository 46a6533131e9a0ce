/*
 * A TextView that reports it cannot scroll horizontally in either direction, whatever its content.
 */
package com.garsadex.vpn.client.service.appstore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnScrollableTextView extends TextView {

    public UnScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally (int direction) {
        return false;
    }
}
