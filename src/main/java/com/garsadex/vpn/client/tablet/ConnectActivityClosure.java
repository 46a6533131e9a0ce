/*
 * Clickable link span for the user agreement inside the disclaimer popup. A click closes the
 * popup, clears the activity's reference to it, and opens the disclaimer page on the user
 * agreement.
 */
package com.garsadex.vpn.client.tablet;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.tablet.about.DisclaimerFragment$TYPE;

class ConnectActivityClosure extends ClickableSpan {
    final ConnectActivity activity;

    ConnectActivityClosure(ConnectActivity paramConnectActivity) {
        this.activity = paramConnectActivity;
    }

    @Override
    public void onClick(View widget) {
        activity.closePopupWindow(activity.mDisclaimerTabletPopup);
        activity.mDisclaimerTabletPopup = null;
        activity.entryDisclaimerPage(DisclaimerFragment$TYPE.USER_AGREENMENT);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(activity.getResources().getColor(R.color.vpnclient_blue_color));

        // Outside a Chinese locale, the link is drawn bold and keeps the underline the base class
        // sets. In a Chinese locale, only the underline is removed.
        if (!AppUtils.isChineseLocale())
            ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        else
            ds.setUnderlineText(false);
    }
}
