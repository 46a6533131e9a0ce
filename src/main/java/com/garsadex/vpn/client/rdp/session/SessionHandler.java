/*
 * Receives the reply to the session's connect request. A message with what 13 and a zero error
 * stores the remote-app parameters and applies the resolution, while a missing bundle or a nonzero
 * error ends the switch and broadcasts 1073741826.
 */
package com.garsadex.vpn.client.rdp.session;

import android.os.Handler;
import android.os.Message;

class SessionHandler extends Handler {
   final RdpSession session;

   SessionHandler(RdpSession session) {
      this.session = session;
   }

   @Override
   public void handleMessage(Message msg) {
      if(msg.what == 13) {
         if(msg.getData() == null || msg.getData().getInt("error") != 0) {
            this.session.switchStatus = 0;
            this.session.connStatus = 1073741826;
            this.session.broadcastStatus();
            return;
         }

         this.session.connection.getConn().options.setRappParam(msg.getData());
         this.session.applyResolution();
      }

   }
}
