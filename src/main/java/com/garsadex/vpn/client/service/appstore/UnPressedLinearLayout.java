/*
 * A LinearLayout whose setPressed does nothing, so calls to it, including those made during touch
 * handling, leave the layout's pressed state as it is.
 */
package com.garsadex.vpn.client.service.appstore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UnPressedLinearLayout extends LinearLayout {
    public UnPressedLinearLayout(Context context) {
        super(context);
    }

    public UnPressedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnPressedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Not calling super is what keeps the pressed state from changing.
     */
    @Override
    public void setPressed(boolean pressed) {
        /* do nothing */
    }
}
