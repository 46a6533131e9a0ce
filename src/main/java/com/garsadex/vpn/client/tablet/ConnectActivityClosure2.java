/*
 * Clickable link span for the privacy policy inside the disclaimer popup. A click closes the
 * popup, clears the activity's reference to it, and opens the disclaimer page on the privacy
 * policy.
 */
package com.garsadex.vpn.client.tablet;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.tablet.about.DisclaimerFragment$TYPE;

class ConnectActivityClosure2 extends ClickableSpan
{
  final ConnectActivity activity;

  ConnectActivityClosure2(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(View widget)
  {
	  activity.closePopupWindow(activity.mDisclaimerTabletPopup);
	  activity.mDisclaimerTabletPopup = null;
	  activity.entryDisclaimerPage(DisclaimerFragment$TYPE.PRIVACY_POLICY);
  } 
  
  public void updateDrawState(TextPaint ds)
  {
      super.updateDrawState(ds);
      ds.setColor(activity.getResources().getColor(R.color.vpnclient_blue_color));
      // Outside a Chinese locale, the text is drawn bold and keeps the underline the base class
      // sets. In a Chinese locale, only the underline is removed.
      if(!AppUtils.isChineseLocale()) //如果是英文需要下划线
    	  ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      else
    	  ds.setUnderlineText(false);
  }
}
