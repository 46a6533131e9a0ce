/*
 * Task that runs activity.line.selectLine with the given address off the UI thread. It returns
 * null and overrides no UI callbacks, so nothing reports the outcome back.
 */
package com.garsadex.vpn.client.tablet;

import android.os.AsyncTask;

class ConnectActivityClosure14 extends AsyncTask<Void, Void, Integer>
{
  final ConnectActivity activity;
  final String addr;

  ConnectActivityClosure14(ConnectActivity paramConnectActivity, String paramString) {
    this.activity = paramConnectActivity;
    this.addr = paramString;
  }

  protected Integer doInBackground(Void[] params)
  {
    activity.line.selectLine(addr);
    return null;
  }
}
