/*
 * Passes message 16 from the render thread's looper to RenderController.onFrame; any other code is
 * logged and dropped.
 */
package com.garsadex.vpn.client.rdp.session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.vpn.client.service.utils.logger.Log;

class RenderHandler extends Handler
{
  final RenderController owner;

  public RenderHandler(RenderController owner, Looper looper)
  {
    super(looper);
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message message)
  {
    if (message.what != 16)
    {
      Log.error(RenderController.logTag, "render handle unkown msg:" + message.what);
      return;
    }
    this.owner.onFrame();
  }
}
