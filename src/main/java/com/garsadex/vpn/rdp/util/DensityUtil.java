/*
 * Converts dp to pixels by the display density, rounding half up: at density 1.5, 11 dp is 16.5 +
 * 0.5 = 17 px.
 */
package com.garsadex.vpn.rdp.util;

import android.content.Context;

public class DensityUtil
{
    public static int dpToPx(Context context, float dp)
    {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, int dp)
    {
        return dpToPx(context, (float) dp);
    }

    public static int dip2px(Context context, float dp)
    {
        return dpToPx(context, dp);
    }
}
