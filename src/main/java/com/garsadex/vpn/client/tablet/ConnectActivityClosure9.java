/*
 * Key listener that treats one key as a click: a down event with key code 66 calls the activity's
 * onClick with the view.
 */
package com.garsadex.vpn.client.tablet;

import android.view.KeyEvent;
import android.view.View;

class ConnectActivityClosure9
  implements View.OnKeyListener
{
  final ConnectActivity activity;

  ConnectActivityClosure9(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    if ((event.getAction() == 0) && (66 == keyCode)) {
      activity.onClick(v);
      // Returning true consumes the event; every other key or action returns false and passes on.
      return true;
    }
    return false;
  }
}
