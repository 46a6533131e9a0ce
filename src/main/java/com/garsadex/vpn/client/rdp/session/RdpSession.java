/*
 * Bridges an RDP view and its protocol connection to UI handlers. View and protocol callbacks
 * arrive through the two listener interfaces, become Android Messages, and go to handlers
 * registered under keys 1, 2 and 4. Status codes enter through onStatusChanged, which picks a
 * handler by status group, updates connStatus and broadcasts when the value changes. A mode switch
 * moves switchStatus through stages 1 to 4 across switchMode, handleReconnect, sendConnectParams,
 * SessionHandler and applyResolution, and a switch-group status returns it to 0. Status work and
 * the public lifecycle calls share the lock on this, while the handler map has its own lock.
 */
package com.garsadex.vpn.client.rdp.session;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.Options;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpListener;
import com.garsadex.vpn.rdp.proto.RdpProtocol;
import com.garsadex.vpn.rdp.util.DensityUtil;
import com.garsadex.vpn.rdp.util.view.HolderImageView;

import java.util.HashMap;
import java.util.Map;

public class RdpSession implements RdpViewListener, RdpListener {
   public long lastActivity = 0L;
   private static final String TAG = "f";
   /**
    * Start of the current 30000 ms frame window. handleReconnect ignores reconnect-group statuses
    * until that much time has passed, and handleSwitchStatus sets it to 0 so the next such status
    * is acted on at once.
    */
   private long connectTime = 0L;
   /**
    * Start of the automatic retry window, where 0 means none has started. It bounds retries to
    * 180000 ms, or to 60000 ms in pretend mode.
    */
   private long retryStartTime = 0L;
   /**
    * Maps Integer keys to Handlers and is guarded by its own monitor, not by this.
    */
   private Map handlers = null;
   private boolean connected = false;
   /**
    * Set by the first reconnect-group status 1073741829, which is swallowed. After that, every
    * reconnect-group status is replaced by 1073741829.
    */
   private boolean closeRequested = false;
   private Bundle sessionParams = null;
   RdpView connection = null;
   private SessionHandler messageHandler = null;
   private NoncursorLayout noncursorLayout = null;
   private ExtcursorLayout extcursorLayout = null;
   private ExtcursorLayout2 extcursorLayout2 = null;
   /**
    * Holds only the latest pointer-moved message posted while no handler is under key 1, so
    * earlier ones are dropped. registerHandler delivers it once key 1 is registered.
    */
   private volatile Message pendingMessage = null;
   /**
    * Package-private and volatile because SessionHandler writes both fields from its own callback.
    * 1073741830 is terminal: once disconnect sets it, onStatusChanged and the lifecycle calls
    * check for it and do nothing.
    */
   volatile int connStatus = 0;
   /**
    * 0 means no switch is in progress. switchMode sets 1, sendConnectParams 2, applyResolution 3,
    * and a hard waiting status during a switch sets 4.
    */
   volatile int switchStatus = 0;

   public RdpSession(RdpSessionConfig config, Bundle params) throws RdpException {
      this.sessionParams = params;
      this.connection = new RdpView(config, params);
      this.connection.setListener(this);
      this.connection.getConn().registerListener(this);
      this.handlers = new HashMap();
      this.messageHandler = new SessionHandler(this);
      // Set before the first frame message so the 30000 ms window in handleReconnect starts here.
      this.connectTime = System.currentTimeMillis();
      this.connection.sendFrameMessage(30000);
      this.noncursorLayout = new NoncursorLayout(config.getContext());
      this.extcursorLayout = new ExtcursorLayout(config.getContext());
      this.extcursorLayout2 = new ExtcursorLayout2(config.getContext());
      // The magnifier is bound with 65 dp converted to pixels, and handleSwitchStatus rebinds it
      // the same way after resetView.
      this.extcursorLayout2.getMagnifier().setSession(this.connection, DensityUtil.dpToPx(this.connection.getContext(), 65.0F));
   }

   private void sendConnectParams() {
      // Stage 2 of a switch. The options go out through RdpProtocol.start2, and the reply comes
      // back as message 13 on messageHandler, which then calls applyResolution.
      this.switchStatus = 2;
      this.connection.requestSync();
      Bundle args = new Bundle();
      args.putInt("rcid", this.connection.getConn().options.rcId);
      args.putBoolean("useRdp", this.connection.getConn().options.useRdp);
      args.putString("appparam", this.connection.getConn().options.appparam);
      args.putInt("rctype", this.connection.getConn().options.rcType);
      RdpProtocol.start2(args, RdpSessionManager.getInstance(), this.messageHandler);
   }

   /**
    * Stage 3 of a switch. With autoResolution, the manager fills width and height into the bundle
    * from arsize and rctype and is told whether the options are portrait (width < height).
    * Otherwise the sizes come straight from the options.
    */
   final void applyResolution() {
      this.switchStatus = 3;
      int width = this.connection.getConn().options.height;
      int height = this.connection.getConn().options.width;
      if(this.connection.getConn().options.autoResolution) {
         Bundle args = new Bundle();
         args.putInt("arsize", this.connection.getConn().options.arSize);
         args.putInt("rctype", this.connection.getConn().options.rcType);
         RdpSessionManager.getInstance().adjustSessionSize(args, this.connection.getConn().options.width < this.connection.getConn().options.height);
         width = args.getInt("width");
         height = args.getInt("height");
      }

      this.connection.requestRedraw(width, height);
   }

   /**
    * Looks up the handler under the map lock but sends outside it. With no handler, a key-1 status
    * message whose arg1 is 1073741825 tells the manager the session was created, and every other
    * unhandled message is dropped.
    */
   private void dispatch(int key, Message msg) {
      Handler handler;
      synchronized(this.handlers) {
         handler = (Handler)this.handlers.get(Integer.valueOf(key));
      }

      if(handler != null) {
         handler.sendMessage(msg);
      } else if(key == 1 && msg.what == 1 && msg.arg1 == 1073741825) {
         RdpSessionManager.getInstance().postSessionCreated(this);
      }

   }

   /**
    * Clearing connectTime and retryStartTime ends any frame window and retry window. During a
    * switch, the status becomes 268435458, the view is reset, the magnifier is rebound and the
    * switch ends. Otherwise, the first such status marks the session connected and later ones
    * become 268435457.
    */
   private void handleSwitchStatus(int status) {
      this.connectTime = 0L;
      this.retryStartTime = 0L;
      if(this.switchStatus != 0) {
         status = 268435458;
         this.connection.resetView();
         this.extcursorLayout2.getMagnifier().setSession(this.connection, DensityUtil.dpToPx(this.connection.getContext(), 65.0F));
         this.switchStatus = 0;
      } else if(this.connected) {
         status = 268435457;
      } else {
         this.connected = true;
      }

      if(this.connStatus != status) {
         this.connStatus = status;
         this.broadcastStatus();
      }

   }

   private void handleWaitingStatus(int status) {
      // Such a status is only forwarded to the handler registered under key 4.
      boolean soft = (status & -536870913 & 553648128) != 0;
      if(!soft) {
         // A hard status during a switch becomes 536870914 and marks stage 4. Outside a switch,
         // once connected or already at 536870913, it collapses to 536870913, so repeats do not
         // rebroadcast.
         if(this.switchStatus != 0) {
            this.switchStatus = 4;
            status = 536870914;
         } else if(this.connected || this.connStatus == 536870913) {
            status = 536870913;
         }
      }

      if(this.connStatus != status) {
         this.connStatus = status;
         if(soft) {
            this.notifyAltStatus();
         } else {
            this.broadcastStatus();
         }
      }

   }

   /**
    * Within 30000 ms of connectTime, this only schedules another frame message 1500 ms later and
    * leaves connStatus alone. After that, the status is rewritten by switch stage and retry rules
    * before it is broadcast on change.
    */
   private void handleReconnect(int status) {
      if(this.closeRequested) {
         status = 1073741829;
      }

      long duration = System.currentTimeMillis() - this.connectTime;
      if(duration >= 30000L) {
         // Stage 1 together with 1073741825 starts stage 2 and reports 536870914.
         if(this.switchStatus == 1 && status == 1073741825) {
            this.sendConnectParams();
            status = 536870914;
         } else if(this.switchStatus != 2 && this.switchStatus != 3) {
            if(this.switchStatus != 0) {
               status = 1073741826;
            } else if(status != 1073741825) {
               if(status == 1073741829) {
                  // The first close is swallowed without a broadcast. The next reconnect-group
                  // status is forced to 1073741829 and then broadcast.
                  if(!this.closeRequested) {
                     this.closeRequested = true;
                     return;
                  }
               } else if(status == 1073741824 && this.canAutoReconnect()) {
                  if(this.retryStartTime == 0L) {
                     this.retryStartTime = System.currentTimeMillis();
                  }

                  if(System.currentTimeMillis() - this.retryStartTime < 180000L) {
                     this.connection.sendDelayedFrameMessage(1500, 30000);
                     status = 536870913;
                  } else {
                     status = 1073741827;
                  }
               } else if(status == 1073741824 && this.getOptions().isPretendRc && !this.connected && (this.retryStartTime == 0L || System.currentTimeMillis() - this.retryStartTime < 60000L)) {
                  if(this.retryStartTime == 0L) {
                     this.retryStartTime = System.currentTimeMillis();
                  }

                  this.connection.sendDelayedFrameMessage(20000, 30000);
                  return;
               }
            }
         } else {
            status = 536870914;
         }

         if(this.connStatus != status) {
            this.connStatus = status;
            this.broadcastStatus();
         }
      } else {
         int switchStatus = this.switchStatus;
         this.connection.sendDelayedFrameMessage(1500, 30000);
      }

   }

   private void notifyAltStatus() {
      Message msg = Message.obtain();
      msg.what = 1;
      msg.arg1 = this.connStatus;
      msg.obj = this;
      msg.setData(this.sessionParams);
      this.dispatch(4, msg);
   }

   /**
    * A Message can be sent only once, so each target gets its own copy of origin. Targets without
    * a handler are skipped by dispatch, apart from its key-1 fallback.
    */
   public void broadcastStatus() {
      Message origin = Message.obtain();
      origin.what = 1;
      origin.arg1 = this.connStatus;
      origin.obj = this;
      origin.setData(this.sessionParams);
      int[] targets = new int[]{1, 2, 4};

      for(int i = 0; i < targets.length; ++i) {
         Message msg = Message.obtain();
         msg.copyFrom(origin);
         this.dispatch(targets[i], msg);
      }

   }

   /**
    * Float coordinates are truncated toward zero, so 12.9 becomes 12.
    */
   @Override
   public void onTouchMoved(float x, float y) {
      Message msg = Message.obtain();
      msg.what = 7;
      msg.obj = this;
      Bundle bundle = new Bundle();
      bundle.putInt("x", (int)x);
      bundle.putInt("y", (int)y);
      msg.setData(bundle);
      this.dispatch(1, msg);
   }

   /**
    * Starts a new retry window and schedules a frame message after delay ms. It does nothing while
    * connStatus has bit 28 or bit 29 set, or is terminal.
    */
   public void scheduleRetry(int delay) {
      synchronized(this) {
         if((this.connStatus & 268435456) == 0 && (this.connStatus & 536870912) == 0 && this.connStatus != 1073741830) {
            this.retryStartTime = System.currentTimeMillis();
            this.connection.sendDelayedFrameMessage(delay, 30000);
         }

      }
   }

   /**
    * Size changes go only to keys 1 and 2, each receiving its own copy.
    */
   @Override
   public void onSizeChanged(int arg1, int arg2) {
      Message origin = Message.obtain();
      origin.what = 9;
      origin.arg1 = arg1;
      origin.arg2 = arg2;
      origin.obj = this;
      int[] targets = new int[]{1, 2};

      for(int i = 0; i < targets.length; ++i) {
         Message msg = Message.obtain();
         msg.copyFrom(origin);
         this.dispatch(targets[i], msg);
      }

   }

   @Override
   public void onRectUpdated(int what, int arg1, int arg2) {
      Message msg = Message.obtain();
      msg.what = what;
      msg.arg1 = arg1;
      msg.arg2 = arg2;
      msg.obj = this;
      this.dispatch(1, msg);
   }

   /**
    * View coordinates are widened by one pixel on each side before truncation, so fractional edges
    * stay inside the invalidated rectangle; a left edge mapped to 10.4 gives 9. The magnifier
    * redraws only in cursor mode 2.
    */
   @Override
   public void onRegionUpdated(int left, int top, int right, int bottom) {
      int x1 = (int)(this.connection.toViewX(left) - 1.0F);
      int y1 = (int)(this.connection.toViewY(top) - 1.0F);
      int x2 = (int)(this.connection.toViewX(right) + 1.0F);
      int y2 = (int)(this.connection.toViewY(bottom) + 1.0F);
      this.connection.postInvalidate(x1, y1, x2, y2);
      if(this.connection.getCursorMode() == 2) {
         this.extcursorLayout2.getMagnifier().postInvalidate();
      }

   }

   @Override
   public void onFlagChanged(int x, int y, boolean on) {
      if(on) {
         Message msg = Message.obtain();
         msg.what = 4;
         msg.obj = this;
         Bundle bundle = new Bundle();
         bundle.putInt("x", x);
         bundle.putInt("y", y);
         msg.setData(bundle);
         this.dispatch(1, msg);
      }

   }

   /**
    * Replaces any handler under type. Registering key 1 first delivers a held pointer message, and
    * registering key 1 or 4 then broadcasts the current status, after the map lock is released, so
    * the new handler starts in step.
    */
   public void registerHandler(int type, Handler handler) {
      synchronized(this.handlers) {
         this.handlers.remove(Integer.valueOf(type));
         this.handlers.put(Integer.valueOf(type), handler);
         if(this.pendingMessage != null && type == 1) {
            handler.sendMessage(this.pendingMessage);
            this.pendingMessage = null;
         }
      }

      if(type == 1 || type == 4) {
         this.broadcastStatus();
      }

   }

   /**
    * During a switch, the text goes out as what 1073741826 instead of 5, under the same errmsg
    * key.
    */
   @Override
   public void onTextReceived(int localized, String text) {
      Message msg = Message.obtain();
      msg.obj = this;
      msg.what = this.switchStatus != 0 ? 1073741826 : 5;
      Bundle bundle = new Bundle();
      bundle.putString("errmsg", text);
      msg.setData(bundle);
      this.dispatch(1, msg);
   }

   /**
    * Cursor modes 1 and 2 use their own holders. In other modes, the noncursor holder is centred
    * on (x, y), so a 40x40 holder at (100, 100) gets bounds 80,80,120,120; it is not moved while
    * it has no size. The holder background must be an AnimationDrawable, and stopping it rewinds
    * it to frame 0.
    */
   @Override
   public void onScrollChanged(boolean on, int x, int y) {
      HolderImageView layout;
      if(this.connection.getCursorMode() == 1) {
         layout = this.extcursorLayout.getHolder();
      } else if(this.connection.getCursorMode() == 2) {
         layout = this.extcursorLayout2.getHolder();
      } else {
         layout = this.noncursorLayout.getHolder();
         if(layout.getWidth() != 0 && layout.getHeight() != 0) {
            x -= layout.getWidth() / 2;
            y -= layout.getHeight() / 2;
            layout.setFixedBounds(x, y, x + layout.getWidth(), y + layout.getHeight());
         }
      }

      AnimationDrawable drawable = (AnimationDrawable)layout.getBackground();
      if(on) {
         drawable.start();
      } else {
         drawable.stop();
         drawable.selectDrawable(0);
      }

   }

   /**
    * Setting the terminal status before closing makes a second call a no-op and blocks later
    * status processing.
    */
   public void disconnect() {
      synchronized(this) {
         if(this.connStatus != 1073741830) {
            this.connStatus = 1073741830;
            this.connection.close();
         }

      }
   }

   /**
    * Repeated statuses and any status after disconnect are ignored, and the log line runs before
    * the lock is taken.
    */
   @Override
   public void onStatusChanged(int status) {
      Log.d(TAG, "mConnStatus:" + Integer.toHexString(this.connStatus) + " mSwitchStatus:" + Integer.toHexString(this.switchStatus) + " status:" + Integer.toHexString(status));
      synchronized(this) {
         if(this.connStatus != status && this.connStatus != 1073741830) {
            // The top four bits select the status group.
            switch(status & -268435456) {
            case 268435456:
               this.handleSwitchStatus(status);
               break;
            case 536870912:
               this.handleWaitingStatus(status);
               break;
            case 1073741824:
               this.handleReconnect(status);
               break;
            default:
               Log.w(TAG, "unknow rdp status, status is " + Integer.toHexString(status));
            }

         }
      }
   }

   @Override
   public void onPositionChanged(int x, int y) {
      this.connection.sendInputMessage(4096, 2, x, y);
   }

   /**
    * Does nothing unless handler is registered under some key. If it is, whatever is under type is
    * removed.
    */
   public void unregisterHandler(int type, Handler handler) {
      synchronized(this.handlers) {
         if(!this.handlers.containsValue(handler)) {
            return;
         }

         this.handlers.remove(Integer.valueOf(type));
      }

   }

   /**
    * Restarts the 30000 ms frame window under the same conditions as scheduleRetry, without
    * touching retryStartTime.
    */
   public void keepAlive() {
      synchronized(this) {
         if((this.connStatus & 268435456) == 0 && (this.connStatus & 536870912) == 0 && this.connStatus != 1073741830) {
            this.connectTime = System.currentTimeMillis();
            this.connection.sendFrameMessage(30000);
         }

      }
   }

   /**
    * Both extended-cursor content views are centred on (x, y). A view with zero width or height is
    * left where it is.
    */
   @Override
   public void onCursorChanged(int x, int y) {
      View layout = this.extcursorLayout.getContentLayout();
      if(layout.getWidth() != 0 && layout.getHeight() != 0) {
         int left = x - layout.getWidth() / 2;
         int top = y - layout.getHeight() / 2;
         layout.layout(left, top, left + layout.getWidth(), top + layout.getHeight());
      }

      View layout2 = this.extcursorLayout2.getContentLayout();
      if(layout2.getWidth() != 0 && layout2.getHeight() != 0) {
         int left = x - layout2.getWidth() / 2;
         int top = y - layout2.getHeight() / 2;
         layout2.layout(left, top, left + layout2.getWidth(), top + layout2.getHeight());
      }

   }

   /**
    * Requests a sync only while connStatus has bit 28 set.
    */
   public void suspend() {
      synchronized(this) {
         if((this.connStatus & 268435456) != 0 && this.connStatus != 1073741830) {
            this.connection.requestSync();
         }

      }
   }

   /**
    * Unlike dispatch, a pointer message with no key-1 handler is kept in pendingMessage rather
    * than dropped.
    */
   @Override
   public void onPointerMoved(int arg1, int arg2) {
      Message msg = Message.obtain();
      msg.what = 19;
      msg.obj = this;
      msg.arg1 = arg1;
      msg.arg2 = arg2;
      synchronized(this.handlers) {
         Handler handler = (Handler)this.handlers.get(Integer.valueOf(1));
         if(handler == null) {
            this.pendingMessage = msg;
         } else {
            handler.sendMessage(msg);
         }
      }

   }

   public void requestRefresh() {
      synchronized(this) {
         if(this.connStatus == 1073741830) {
            return;
         }

         this.connection.show();
      }

   }

   @Override
   public void onSoundReceived(int what, int arg1) {
      Message msg = Message.obtain();
      msg.what = what;
      msg.arg1 = arg1;
      msg.obj = this;
      this.dispatch(1, msg);
   }

   public void terminate() {
      synchronized(this) {
         if(this.connStatus == 1073741830) {
            return;
         }

         this.connection.pause();
      }

   }

   /**
    * Stage 1 of a switch. For a remote app without retain time, the timer is stopped and command
    * 61455 is sent on the virtual channel if one exists; the switch then waits for 1073741825 in
    * handleReconnect. Otherwise, the resolution is applied at once, jumping to stage 3.
    */
   public void switchMode() {
      synchronized(this) {
         this.switchStatus = 1;
         if(this.isRemoteApp() && this.connection.getConn().options.retainTime <= 0) {
            this.connection.getConn().stopTimer();
            if(this.connection.getConn().comWriteVChannel != null) {
               this.connection.getConn().comWriteVChannel.dispatchCommand(61455, (Bundle)null);
            }
         } else {
            this.applyResolution();
         }

      }
   }

   @Override
   public void onFinished() {
      // Copies the connection's cursor into both extended-cursor layouts.
      this.extcursorLayout.getCursor().setCursor(this.connection.getConn().cursor);
      this.extcursorLayout2.getCursor().setCursor(this.connection.getConn().cursor);
   }

   @Override
   public void onZoomOut() {
      Message msg = Message.obtain();
      msg.what = 6;
      msg.obj = this;
      this.dispatch(1, msg);
   }

   @Override
   public void onZoomIn() {
      Message msg = Message.obtain();
      msg.what = 3;
      msg.obj = this;
      this.dispatch(1, msg);
   }

   @Override
   public void onResetZoom() {
      Message msg = Message.obtain();
      msg.what = 8;
      msg.obj = this;
      this.dispatch(1, msg);
   }

   public final Options getOptions() {
      return this.connection.getConn().options;
   }

   public RdpView getConnection() {
      return this.connection;
   }

   /**
    * Cursor modes 1 and 2 use the extended layouts, and any other mode uses the noncursor layout.
    */
   public View getCurrentView() {
      return this.connection.getCursorMode() == 1?this.extcursorLayout.getRootView()
              :(this.connection.getCursorMode() == 2?this.extcursorLayout2.getRootView():this.noncursorLayout.getRootView());
   }

   public boolean hasRetainTime() {
      return this.connection.getConn().options.retainTime > 0;
   }

   public boolean isSwitching() {
      return this.switchStatus != 0;
   }

   /**
    * True only when the session is connected, the connection is recoverable, autoReconnect is on,
    * and rcType is 1 or 4 or a retain time is set.
    */
   public boolean canAutoReconnect() {
      return !this.connected?false:(this.connection.getConn().unrecoverable()?false:(!this.connection.getConn().options.autoReconnect?false:(this.connection.getConn().options.rcType == 1?true:(this.connection.getConn().options.rcType == 4?true:this.hasRetainTime()))));
   }

   public boolean isLandscape() {
      return this.connection.getConn().options.width >= this.connection.getConn().options.height;
   }

   public boolean usesSensorRotation() {
      return this.connection.getConn().options.usesSensor && this.connection.getConn().options.supportSensor;
   }

   public boolean hasMainHandler() {
      synchronized(this.handlers) {
         return this.handlers.containsKey(Integer.valueOf(1));
      }
   }

   public int getConnStatus() {
      return this.connStatus;
   }

   public boolean isConnected() {
      return this.connected;
   }

   public boolean isRemoteApp() {
      return this.connection.getConn().isRappOrRdocOrSdesk();
   }

   public boolean isRemoteAppOrVdesk() {
      return this.connection.getConn().isRappOrRdocOrSdeskOrVdesk();
   }

   public boolean isPretendMode() {
      // rcType 4 counts as pretend mode even when isPretendRc is false.
      return this.getOptions().rcType == 4?true:this.getOptions().isPretendRc;
   }
}
