/*
 * Drives remote-desktop connections from a connect request to an open session view, and owns every
 * live RdpSession in a map keyed by each session's creation time in milliseconds. The app must
 * call setContext before connect, because most steps read resources, preferences or the display
 * from that context. connect picks a path by "rctype": a direct RDP connect, or an RdpProtocol
 * request whose result later reaches onConnectResult, which can schedule delayed retries. The
 * shared RdpMessageHandler carries events back into onSessionEvent, which reports to the single
 * current listener and starts RdpViewActivity once a session connects. The rest of the class
 * answers configuration queries and lists, counts, suspends and closes sessions.
 */
package com.garsadex.vpn.client.rdp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;

import com.garsadex.vpn.client.rdp.session.RefreshItem;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.rdp.tablet.RdpViewActivity;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.ServerAddress;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.WorkEvent;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.service.work.WorkStateListener;
import com.garsadex.vpn.rdp.common.RdpTypeUtil;
import com.garsadex.vpn.rdp.proto.FileItem;
import com.garsadex.vpn.rdp.proto.Options;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.proto.RdpProtocol;
import com.garsadex.vpn.rdp.util.DensityUtil;
import com.garsadex.vpn.rdp.util.HackDisplay;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * One process-wide instance, reached through getInstance. It holds one current session and one
 * listener at a time, so a second connect replaces the state of the first.
 */
public class RdpSessionManager
  implements RdpSessionConfig, WorkStateListener
{
  private static final String TAG = "c";
  /**
   * Delays in milliseconds for successive virtual-desktop retries, used in order: the first retry
   * waits 60 s and the fourth waits 10 s, after which the attempt fails.
   */
  private static final int[] RETRY_DELAYS = { 60000, 30000, 20000, 10000 };
  private static RdpSessionManager instance = null;
  private Context context = null;
  private RdpSession currentSession = null;
  private RdpSessionListener callback = null;
  private RdpMessageHandler handler = null;
  /**
   * Set when a reused session is still connecting, so that onSessionEvent sends the remote-control
   * request once the connected bit arrives.
   */
  private boolean pendingRapp = false;
  /**
   * -1 means the height has not been looked up yet; 0 means the lookup failed.
   */
  private int statusBarHeight = -1;
  private int retryIndex = 0;
  /**
   * TreeMap keyed by Long creation time, so iteration runs from the oldest session to the newest;
   * the same key serves as the session id handed to RdpViewActivity.
   */
  private Map sessions = null;

  static {
    // These native libraries load once, when the class is first initialised, before any instance
    // exists.
    System.loadLibrary("ngs");
    System.loadLibrary("nvcclip");
    System.loadLibrary("nvcsnd");
    System.loadLibrary("nvcaudin");
    System.loadLibrary("nvcdr");
    System.loadLibrary("nvceim");
    System.loadLibrary("curl");
    System.loadLibrary("efs");
    System.loadLibrary("svpn");
  }

  private RdpSessionManager() {
    this.handler = new RdpMessageHandler(this);
    this.sessions = new TreeMap();
  }

  /**
   * Maps a connection error code to a string resource id. Codes outside the cases take the default
   * id, while 65535 leaves the switch and takes the final return value.
   */
  private int getStatusStringId(int code) {
    switch (code)
    {
    default:
      return 2131493295;
    case 1:
      return 2131493278;
    case 2:
      return 2131493280;
    case 3:
      return 2131493279;
    case 4:
      return 2131493282;
    case 5:
      return 2131493283;
    case 6:
      return 2131493277;
    case 7:
      return 2131493297;
    case 8:
      return 2131493291;
    case 9:
      return 2131493286;
    case 16:
      return 2131493285;
    case 17:
      return 2131493296;
    case 18:
      return 2131493287;
    case 19:
      return 2131493288;
    case 21:
      return 2131493289;
    case 20:
      return 2131493290;
    case 4099:
      return 2131493284;
    case 4100:
      return 2131493294;
    case 4101:
      return 2131493281;
    case 4102:
      return 2131493292;
    case 4097:
      return 2131493293;
    case 2457:
      return 2131493295;
    case 65535:
    }
    return 2131493298;
  }

  /**
   * statusIndex is zero-based; the listener receives statusIndex + 1 together with the matching
   * entry of the string array. An index past the array end is logged and dropped.
   */
  private void notifyStatus(int statusIndex, RdpSession session)
  {
    String[] statusMessages = this.context.getResources().getStringArray(2130771973);
    if (statusIndex >= statusMessages.length) {
      Log.error(TAG, "out bound of msgArray!");
      return;
    }
    if (session == null) {
      // getPort returns the configured version code, so progress without a session is reported
      // only from version code 3 upward.
      if (getPort() < 3)
        return;
      this.callback.onStatusChanged(statusIndex + 1, 10, statusMessages[statusIndex]);
      return;
    }
    // Records the session as current even when no status is reported below.
    this.currentSession = session;
    if ((this.currentSession != null) && (!this.currentSession.isConnected()) &&
      (getPort() >= 3) && (this.currentSession.getOptions().logonVCFlag != 0))
    {
      this.callback.onStatusChanged(statusIndex + 1, 10, statusMessages[statusIndex]);
    }
  }

  /**
   * Requires currentSession to be non-null. It detaches the manager's handler and forgets the
   * session before launching the view, so later events for that session no longer reach this
   * manager's listener.
   */
  private void startRdpViewActivity(Context launchContext, Bundle bundle, long sessionId) {
    this.handler.enabled = false;
    this.currentSession.unregisterHandler(4, this.handler);
    this.currentSession = null;
    // sessionId is the session's map key, which lets the view activity look the session up again
    // through getSession.
    bundle.putLong("sessionID", sessionId);
    Intent intent = new Intent(launchContext, RdpViewActivity.class);
    intent.putExtras(bundle);
    launchContext.startActivity(intent);
  }

  /**
   * Writes the final "width" and "height" into the bundle before createSession builds the session
   * from it.
   */
  private void applyOrientation(Bundle bundle)
  {
    boolean landscape = false;
    boolean isV2 = bundle.getByte("version", (byte)0).byteValue() == 2;
    int rcType = bundle.getInt("rctype");
    // Types 2, 3 and 5 are handled as remote apps here; with version 2, a remote app follows the
    // device rotation only when it has a positive retain time.
    boolean isRapp = (rcType == 2) || (rcType == 5) || (rcType == 3);
    int retainTime = bundle.getInt("retaintime", 0);
    boolean autoResolution = bundle.getBoolean("autoresolution", false);
    boolean autoRotate = bundle.getBoolean("autorotate", false);

    if (isV2 && ((isRapp && (retainTime > 0)) || !isRapp) && autoRotate)
    {
      // Any orientation other than portrait (value 1) counts as landscape.
      if (this.context.getResources().getConfiguration().orientation != 1)
        landscape = true;
    }
    else {
      Display display = ((Activity)this.context).getWindowManager().getDefaultDisplay();
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      if (display.getWidth() > display.getHeight())
        landscape = true;
      // A stored preference overrides the orientation guessed from the display.
      landscape = preferences.getBoolean("rdp_session_landscape", landscape);
    }
    if (autoResolution)
    {
      adjustSessionSize(bundle, landscape);
    }
    else if (!landscape)
    {
      // The defaults are landscape-shaped (800x600), so portrait swaps them; a bundle without
      // sizes ends with width 600 and height 800.
      int width = bundle.getInt("width", 800);
      bundle.putInt("width", bundle.getInt("height", 600));
      bundle.putInt("height", width);
    }
  }

  /**
   * Posts message 18 with the original bundle after the delay, so the retry works on the same
   * request data.
   */
  private void scheduleRetry(Bundle bundle, long delay) {
    Message message = Message.obtain();
    message.what = 18;
    message.setData(bundle);
    this.handler.sendMessageDelayed(message, delay);
  }

  final void onSessionEvent(RdpSession session, int status, int detail, Bundle bundle)
  {
    // The 0x40000000 bit ends the attempt: the current session is detached and removed, then
    // failure is reported.
    if ((0x40000000 & status) != 0)
    {
      if (this.currentSession != null) {
        this.currentSession.unregisterHandler(4, this.handler);
        getInstance().removeSession(this.currentSession);
        this.currentSession = null;
      }
      this.callback.onFinishConnection(false, this.context.getString(2131493276));
    } else if (((0x10000000 & status) != 0) && (session != null))
    {
      this.callback.onFinishConnection(true, null);
      if (this.pendingRapp) {
        session.getConnection().sendRemoteControl(bundle);
      }
      // session.lastActivity is the map key, passed on as the view's session id.
      startRdpViewActivity(this.context, bundle, session.lastActivity);
    } else if (((0x21000000 & status) & 0xDFFFFFFF) != 0) {
      int rcType = bundle.getInt("rctype");
      if ((rcType == 2) || (rcType == 3) || (rcType == 5))
      {
        // The masks clear the top four bits and bit 24, leaving the status index; for example
        // 0x01000003 becomes 3 and is shown to the listener as step 4.
        notifyStatus((status & 0xFFFFFFF) & 0xDEFFFFFF, session);
      }
    }
  }

  /**
   * Maps a vdesk or RemoteApp error code to a string resource id. Code 779 and codes outside the
   * cases fall to the default or to the final return value.
   */
  private int getConnectErrorStringId(int code)
  {
    switch (code)
    {
    default:
      return 2131493535;
    case 0:
      return 2131493535;
    case 1:
      return 2131493551;
    case 2:
      return 2131493536;
    case 3:
      return 2131493537;
    case 769:
      return 2131493544;
    case 770:
      return 2131493547;
    case 771:
      return 2131493541;
    case 772:
      return 2131493538;
    case 773:
      return 2131493539;
    case 774:
      return 2131493542;
    case 1023:
      return 2131493543;
    case 775:
      return 2131493548;
    case 776:
      return 2131493545;
    case 777:
      return 2131493549;
    case 778:
      return 2131493540;
    case 779:
    }
    return 2131493546;
  }

  /**
   * Direct RDP path (rctype 1, or a virtual desktop rewritten to 1). A session already connected
   * is shown at once; otherwise the method waits for onSessionEvent.
   */
  private void connectRdp(Bundle bundle)
  {
    this.currentSession = findReusableSession(bundle);
    if (this.currentSession == null) {
      this.currentSession = createSession(bundle);
      if (this.currentSession == null) {
        // A null from createSession after a limit refusal also reports this failure, on top of
        // onSessionLimit.
        this.callback.onFinishConnection(false, this.context.getString(2131493382));

        return;
      }
    }
    if ((this.currentSession.getConnStatus() & 0x10000000) == 0) {
      this.callback.onStartConnection(this.currentSession.getOptions().rcId + "", this.context.getString(2131493337));
      this.currentSession.registerHandler(4, this.handler);
      // A session that is still marked connected but carries the failure bit gets a keep-alive
      // instead of a new session.
      if ((this.currentSession.isConnected()) && ((this.currentSession.getConnStatus() & 0x40000000) != 0))
        this.currentSession.keepAlive();
    }
    else
    {
      this.callback.onFinishConnection(true, null);
      startRdpViewActivity(this.context, bundle, this.currentSession.lastActivity);
      this.currentSession = null;
    }
  }

  // The number of parallel sessions allowed depends on the per-app memory class.
  private int getSessionLimit(Context appContext) {
    // For example, a memory class of 96 allows 3 sessions, and a class below 24 allows none, so
    // createSession then always refuses.
    int memoryClass = ((ActivityManager)appContext.getSystemService("activity")).getMemoryClass();
    if (memoryClass >= 128)
      return 4;
    if (memoryClass >= 64)
      return 3;
    if (memoryClass >= 48)
      return 2;
    if (memoryClass >= 24) {
      return 1;
    }

    return 0;
  }

  /**
   * Returns an existing session that can serve the request, or null when a new one is needed.
   * Types outside 2 to 5 reuse a type-1 session with the same ip, compared case-insensitively.
   */
  private synchronized RdpSession findReusableSession(Bundle bundle) {
    int rcType = bundle.getInt("rctype");
    if ((rcType != 2) && (rcType != 3) && (rcType != 4) && (rcType != 5))
    {
      String ip = bundle.getString("ip");
      Iterator iterator = this.sessions.values().iterator();
      while (iterator.hasNext())
      {
        RdpSession session = (RdpSession)iterator.next();
        if ((session.getOptions().rcType == 1) && (session.getOptions().ip.equalsIgnoreCase(ip))) {
          return session;
        }
      }
    }
    else
    {
      // Types 2 and 5 are reused only when the request sets "reuse".
      if (((rcType == 2) || (rcType == 5)) && (!bundle.getBoolean("reuse"))) {
        return null;
      }
      int serverId = bundle.getInt("serverid");
      Iterator iterator = this.sessions.values().iterator();
      while (iterator.hasNext())
      {
        RdpSession session = (RdpSession)iterator.next();
        int sessionType = session.getOptions().rcType;
        // Skips sessions of a different type unless RdpTypeUtil marks both types as reusable.
        if ((rcType != sessionType) && ((!RdpTypeUtil.isReusableType(rcType)) || (!RdpTypeUtil.isReusableType(sessionType)))) {
          continue;
        }
        // A remote-app session matches on server id; a type-4 session matches on ip.
        if ((session.isRemoteApp()) && (serverId == session.getOptions().serverId)) {
          return session;
        }
        String ip = bundle.getString("ip");
        if ((session.getOptions().rcType == 4) && (session.getOptions().ip.equalsIgnoreCase(ip))) {
          return session;
        }
      }
    }

    return null;
  }

  /**
   * Returns 0 for codes 0, 1, 769, 770 and 776 to 778, which let the connection go on. Any other
   * code reports failure through the listener and returns -1.
   */
  private int checkErrorCode(Bundle bundle) {
    int error = bundle.getInt("error");
    switch (error) {
    default:
      this.callback.onFinishConnection(false, this.context.getText(getConnectErrorStringId(error)));
      return -1;
    case 0:
    case 1:
    case 769:
    case 770:
    case 776:
    case 777:
    case 778:
    }
    return 0;
  }

  /**
   * Double-checked lazy creation inside a class-level lock.
   */
  public static RdpSessionManager getInstance()
  {
    if (instance == null) {
      synchronized (RdpSessionManager.class) {
        if (instance == null) {
          instance = new RdpSessionManager();
        }
      }
    }
    return instance;
  }

  /**
   * Returns 1 when the desktop is ready (states 3 and 4) and 0 when it is still being prepared
   * (state 1), which makes onConnectResult retry. It returns -1 after reporting failure (states 5
   * and 6); any other state is decided by checkErrorCode.
   */
  private int checkVdeskState(Bundle bundle) {
    int state = bundle.getInt("state");
    int rcId = bundle.getInt("rcid");
    Log.info(TAG, "ectest vdesk state:" + state);
    switch (state)
    {
    case 1:
      this.callback.onStartConnection(rcId + "", this.context.getString(2131493558));
      return 0;
    case 3:
    case 4:
      this.callback.onStartConnection(rcId + "", this.context.getString(2131493337));
      return 1;
    case 5:
      this.callback.onFinishConnection(false, this.context.getText(2131493552));
      return -1;
    case 6:
      this.callback.onFinishConnection(false, this.context.getText(2131493553));
      return -1;
    }
    return checkErrorCode(bundle);
  }

  /**
   * Handles the protocol reply for a connect request. Virtual desktops (type 4) go through the
   * state check and retry steps first; other types stop on any nonzero error. The request then
   * either reuses a matching session or creates one, and the handler is attached for later events.
   */
  final void onConnectResult(Bundle bundle) {
    int rcType = bundle.getInt("rctype");
    int error = bundle.getInt("error");
    int rcId = bundle.getInt("rcid");
    String ip = bundle.getString("ip");

    if (rcType == 4) {
      int vdeskState = checkVdeskState(bundle);
      if (vdeskState == -1) {
        this.retryIndex = 0;
        return;
      }
      if ((vdeskState == 0) || (ip.equalsIgnoreCase("0.0.0.0"))) {
        if (this.retryIndex < RETRY_DELAYS.length) {
          // retryIndex advances on each retry, so after four retries the next pass reports failure
          // and resets it to 0.
          scheduleRetry(bundle, RETRY_DELAYS[(this.retryIndex++)]);
        } else {
          this.retryIndex = 0;
          this.callback.onFinishConnection(false, this.context.getText(2131493535));
        }
        return;
      }
      this.retryIndex = 0;
      SystemConfiguration configuration = SystemConfiguration.getInstance();
      // On device type 3, a request marked "pretend_rc" is rewritten to a plain RDP request and
      // connected directly.
      if ((bundle.getBoolean("pretend_rc", false)) && (configuration.getDeviceType() == 3))
      {
        bundle.putInt("rctype", 1);
        connectRdp(bundle); return;
      }
      this.callback.onStartConnection(rcId + "", this.context.getString(2131493337));
    }
    else if (error != 0) {
      if (3 >= Log.level) {
        Log.warn(TAG, "Tsmanager returned error code: " + error);
      }

      // Error 6 while the work manager is active also refreshes its state before the failure is
      // reported.
      if ((WorkManager.getInstance().isActive()) && (6 == error)) {
        AWorkManager.getInstance(this.context).refresh();
      }

      this.callback.onFinishConnection(false, this.context.getText(getStatusStringId(error)));
      return;
    }

    this.currentSession = findReusableSession(bundle);
    if (this.currentSession == null) {
      this.currentSession = createSession(bundle);
      if (this.currentSession == null) {
        // createSession has already reported the reason through the listener.
        return;
      }
    }
    else {
      // A reused session takes the new remote-app parameters before any of the three branches
      // below.
      this.currentSession.getConnection().getConn().options.setRappParam(bundle);
      if ((this.currentSession.getConnStatus() & 0x40000000) != 0)
        this.currentSession.scheduleRetry(0);
      else if ((this.currentSession.getConnStatus() & 0x10000000) != 0) {
        // An already connected session gets the remote-control request right away.
        this.currentSession.getConnection().getConn().options.newRapp = false;
        this.currentSession.getConnection().sendRemoteControl(bundle);
      } else {
        // A session still connecting gets the request later, from onSessionEvent.
        this.pendingRapp = true;
        this.currentSession.getConnection().getConn().options.newRapp = false;
      }
    }
    this.currentSession.registerHandler(4, this.handler);
  }

  /**
   * Disconnects every session and empties the map; session ids handed out earlier then resolve to
   * null in getSession.
   */
  private synchronized void closeAllSessions()
  {
    Iterator iterator = this.sessions.values().iterator();
    while (iterator.hasNext())
    {
      RdpSession session = (RdpSession)iterator.next();
      session.disconnect();
    }
    this.sessions.clear();
    System.gc();
  }

  private synchronized boolean hasBusySession() {
    Iterator iterator = this.sessions.values().iterator();
    while (iterator.hasNext())
    {
      RdpSession session = (RdpSession)iterator.next();
      if (session.hasMainHandler()) {
        return true;
      }
    }
    return false;
  }

  /**
   * When any session still has a main handler, the app is told about low memory through an
   * "android_oom" broadcast; otherwise everything is shut down.
   */
  final void handleLowMemory() {
    if (hasBusySession()) {
      Intent intent = new Intent();
      intent.setAction("android_oom");
      SFApplication.getAppContext().sendBroadcast(intent);
    } else {
      shutdown();
    }
  }

  public synchronized RdpSession getSession(long sessionId)
  {
    return (RdpSession)this.sessions.get(Long.valueOf(sessionId));
  }

  @Override
  public InetSocketAddress getServerAddress()
  {
    ServerAddress serverAddress = SystemConfiguration.getInstance().getRealLine();
    if (serverAddress == null) {
      return new InetSocketAddress("127.0.0.1", 443);
    }
    return new InetSocketAddress(serverAddress.getHost(), serverAddress.getPort());
  }

  /**
   * Builds a display list keyed by a running index that starts at 1. Remote-app sessions (version
   * code 4 or higher and types other than 1, 3 and 4) add one entry per named, non-directory
   * program; every other session adds one entry. With one app session holding two programs and one
   * desktop session, the keys are 1, 2 and 3.
   */
  public synchronized Map getSessionInfos(boolean resetState) {
    int index = 0;
    Map infos = new TreeMap();
    Iterator sessionIterator = this.sessions.values().iterator();
    while (sessionIterator.hasNext()) {
      RdpSession session = (RdpSession)sessionIterator.next();
      int rcType = session.getOptions().rcType;
      if ((getPort() >= 4) && (rcType != 1) && (rcType != 3) && (rcType != 4))
      {
        // Locks the program map while reading it, so the connection cannot change it during the
        // walk.
        synchronized (session.getConnection().getConn().rdpProgramMap)
        {
          Iterator programIterator = session.getConnection().getConn().rdpProgramMap.values().iterator();
          while (programIterator.hasNext()) {
            FileItem program = (FileItem)programIterator.next();
            if ((program.isDirectory) || (program.name.length() == 0))
              continue;
            RefreshItem item = new RefreshItem();
            // startTime holds the running index and endTime the session's map key.
            index++; item.startTime = index;
            item.endTime = session.lastActivity;
            item.duration = program.size;
            item.lastUpdate = program.modified;
            item.name = program.name;
            item.icon = program.icon;
            if ((session.getConnStatus() & 0x10000000) != 0) {
              // With resetState, programs of kind 3 are rewritten to 1 in the session's own map,
              // not only in the returned item.
              if ((program.kind == 3) && (resetState))
                program.kind = 1;
              item.state = program.kind;
            } else if ((session.getConnStatus() & 0x20000000) != 0) {
              // State 8 marks the 0x20000000 bit and state 7 marks a session that is neither
              // connected nor flagged.
              item.state = 8;
            } else {
              item.state = 7;
            }
            infos.put(Long.valueOf(item.startTime), item);
          }
        }
      } else {
        RefreshItem item = new RefreshItem();
        index++; item.startTime = index;
        item.endTime = session.lastActivity;
        item.name = session.getOptions().rcName;
        if (session.isPretendMode()) {
          item.icon = this.context.getResources().getDrawable(2131099858);
        }
        else if (rcType == 3)
          item.icon = this.context.getResources().getDrawable(2131099857);
        else if (rcType == 2)
          item.icon = this.context.getResources().getDrawable(2131099855);
        else if (rcType == 5)
          item.icon = this.context.getResources().getDrawable(2131099855);
        else {
          item.icon = this.context.getResources().getDrawable(2131099856);
        }
        if ((session.getConnStatus() & 0x10000000) != 0) {
          item.state = 1;
        } else if ((session.getConnStatus() & 0x20000000) != 0) {
          item.state = 8;
        } else {
          item.state = 7;
        }
        infos.put(Long.valueOf(item.startTime), item);
      }
    }
    return infos;
  }

  /**
   * Registers the given handler for the message type on every session; dispatchToSessions does the
   * opposite.
   */
  public synchronized void notifySessions(int what, Handler target) {
    Iterator iterator = this.sessions.values().iterator();
    while (iterator.hasNext()) {
      RdpSession session = (RdpSession)iterator.next();
      session.registerHandler(what, target);
    }
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * A null bundle or listener is only logged. Any rctype outside 1 to 5 does nothing after the
   * reset of the current session and listener.
   */
  public void connect(Bundle bundle, RdpSessionListener listener) {
    if ((bundle == null) || (listener == null))
    {
      if (4 >= Log.level) {
        Log.error(TAG, "visit rc, params error, bundle is " + bundle + ", callback is " + listener);
      }

      return;
    }
    this.currentSession = null;
    this.callback = listener;
    // Turns back on the handler flag that startRdpViewActivity and disconnect turn off.
    this.handler.enabled = true;
    int rcType = bundle.getInt("rctype");
    boolean isInVnc = bundle.getBoolean("isInVNC");
    if ((rcType == 2) || (rcType == 3) || ((rcType == 4) && (!isInVnc))) {
      connectByRcId(bundle);
    } else if ((rcType == 4) && (isInVnc)) {
      handleVncSession(bundle);
    } else if (rcType == 1) {
      connectRdp(bundle);
    } else if (rcType == 5) {
      connectFileTransfer(bundle);
    }
  }

  /**
   * Passes this manager as the configuration and the shared handler to RdpProtocol.start2; the
   * handler is what disconnect cancels while no session exists.
   */
  private void connectByRcId(Bundle bundle) {
    this.pendingRapp = false;
    int rcId = bundle.getInt("rcid");
    this.callback.onStartConnection(rcId + "", this.context.getString(2131493349));
    RdpProtocol.start2(bundle, getInstance(), this.handler);
  }

  private void handleVncSession(Bundle bundle)
  {
  }

  private void connectFileTransfer(Bundle bundle)
  {
    this.pendingRapp = false;
    bundle.getInt("rcid");
    String filePath = bundle.getString("filepath");
    // A missing file path becomes an empty string, because it serves as the id in
    // onStartConnection.
    if (null == filePath) {
      filePath = "";
    }
    this.callback.onStartConnection(filePath, this.context.getString(2131493349));
    RdpProtocol.start2(bundle, getInstance(), this.handler);
  }

  /**
   * Returns null after it has told the listener why: the session limit, out of memory, or a failed
   * construction.
   */
  private synchronized RdpSession createSession(Bundle bundle)
  {
    if (this.sessions.size() >= getSessionLimit(this.context)) {
      this.callback.onSessionLimit();
      return null;
    }
    // Orientation and size must be settled before the RdpSession constructor reads the bundle.
    applyOrientation(bundle);
    try {
      RdpSession session = new RdpSession(this, bundle);
      // The creation time becomes both the map key and the session id.
      session.lastActivity = System.currentTimeMillis();
      this.sessions.put(Long.valueOf(session.lastActivity), session);
      return session;
    } catch (OutOfMemoryError outOfMemoryError) {
      if (4 >= Log.level) {
        Log.error(TAG, "new RDP session, out of memory, " + outOfMemoryError.getMessage());
      }

      this.callback.onFinishConnection(false, this.context.getString(2131493379));
      return null;
    } catch (RdpException rdpException) {
      if (4 >= Log.level) {
        Log.error(TAG, "Rdp Exception, " + rdpException.getMessage());
      }

      this.callback.onFinishConnection(false, this.context.getString(2131493382));
      return null;
    } catch (Exception exception) {
      if (4 >= Log.level) {
        Log.error(TAG, "Other Exception, " + exception.getMessage());
      }

      this.callback.onFinishConnection(false, this.context.getString(2131493382));
    }
    return null;
  }

  /**
   * Fits the remote width to the screen's usable aspect ratio, with a minimum height: 800x600 by
   * default, or 1920x1080 when "arsize" is 2. For example, a landscape 1280x800 screen with a 50
   * px bar and a 44 dp margin of 66 px leaves a usable height of 684. The height comes to
   * 800*684/1280 = 427, under 600, so the width becomes 1280*600/684 = 1122 and the height 600.
   */
  public void adjustSessionSize(Bundle bundle, boolean landscape)
  {
    int width = 800;
    int minHeight = 600;

    if (bundle.getInt("arsize") == 2) {
      width = 1920;
      minHeight = 1080;
    }

    Display display = ((Activity)this.context).getWindowManager().getDefaultDisplay();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

    int screenWidth = landscape ? preferences.getInt("rdp_screen_landscape_width", -1) : preferences.getInt("rdp_screen_portrait_width", -1);

    int screenHeight = landscape ? preferences.getInt("rdp_screen_landscape_height", -1) : preferences.getInt("rdp_screen_portrait_height", -1);

    // Saved sizes are per orientation; without both values, the real screen size is used and the
    // orientation is taken from the display.
    if ((screenWidth == -1) || (screenHeight == -1)) {
      HackDisplay hackDisplay = new HackDisplay(this.context);
      screenWidth = hackDisplay.getWidth();
      screenHeight = hackDisplay.getHeight();
      landscape = display.getWidth() > display.getHeight();
    }

    // Any 0 from getStatusBarHeight is handled just below.
    int barHeight = getStatusBarHeight();
    int longSide = Math.max(screenWidth, screenHeight);
    int shortSide = Math.min(screenWidth, screenHeight);

    // When the status bar height is unknown, assume 48dp on the side it would occupy after rotation.
    if (barHeight == 0) {
      if ((landscape) && (display.getWidth() < display.getHeight())) {
        barHeight = DensityUtil.dip2px(this.context, 48.0F);
        longSide += barHeight;
      } else if ((!landscape) && (display.getWidth() > display.getHeight())) {
        barHeight = DensityUtil.dip2px(this.context, 48.0F);
        shortSide += barHeight;
      }

    }

    int height;

    if (landscape)
    {
      int usableHeight = shortSide - DensityUtil.dip2px(this.context, 44.0F) - barHeight;
      height = width * usableHeight / longSide;
      if (height < minHeight) {
        width = longSide * minHeight / usableHeight;
        height = minHeight;
      }
    } else {
      int usableHeight = longSide - DensityUtil.dip2px(this.context, 44.0F) - barHeight;
      height = width * usableHeight / shortSide;
      if (height < minHeight) {
        width = shortSide * minHeight / usableHeight;
        height = minHeight;
      }
    }

    // Clears the low two bits, rounding the width down to a multiple of 4, so 1122 becomes 1120.
    bundle.putInt("width", width & 0xFFFFFFFC);
    bundle.putInt("height", height);
  }

  /**
   * Removes by the session's creation-time key and then disconnects; a null session is ignored.
   */
  public synchronized void removeSession(RdpSession session) {
    if (session == null) {
      return;
    }
    this.sessions.remove(Long.valueOf(session.lastActivity));
    session.disconnect();
    System.gc();
  }

  /**
   * True only for a type-1 session whose ip matches, compared case-insensitively.
   */
  public synchronized boolean hasRcIpSession(String ip) {
    Iterator iterator = this.sessions.values().iterator();
    while (iterator.hasNext())
    {
      RdpSession session = (RdpSession)iterator.next();
      Options options = session.getOptions();
      if ((options.rcType == 1) &&
        (options.ip.equalsIgnoreCase(ip))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Context getContext()
  {
    return this.context;
  }

  /**
   * Unregisters, and does not dispatch, the handler for the message type on every session.
   */
  public synchronized void dispatchToSessions(int what, Handler target) {
    Iterator iterator = this.sessions.values().iterator();
    while (iterator.hasNext()) {
      RdpSession session = (RdpSession)iterator.next();
      session.unregisterHandler(what, target);
    }
  }

  /**
   * Disconnects before removing; an unknown id is only logged.
   */
  public synchronized void closeSession(long sessionId)
  {
    RdpSession session = (RdpSession)this.sessions.get(Long.valueOf(sessionId));
    if (session == null) {
      Log.warn(TAG, "get rdp session null, session id " + sessionId);
      return;
    }
    session.disconnect();
    this.sessions.remove(Long.valueOf(sessionId));
    System.gc();
  }

  /**
   * Subscribes only when the work manager is enabled, so onAWorkStateChanged otherwise never
   * reaches this manager.
   */
  public void registerWorkListener(Context appContext)
  {
    if (WorkManager.getInstance().isEnabled())
      AWorkManager.getInstance(appContext).addListener(this);
  }

  /**
   * Posts message 17 carrying the new session to the shared handler.
   */
  public void postSessionCreated(RdpSession session)
  {
    Message message = Message.obtain();
    message.what = 17;
    message.obj = session;
    this.handler.sendMessage(message);
  }

  /**
   * true skips the call; false suspends every session.
   */
  public synchronized void pauseSessions(boolean skip) {
    if (skip) {
      return;
    }
    Iterator iterator = this.sessions.values().iterator();
    while (iterator.hasNext()) {
      RdpSession session = (RdpSession)iterator.next();
      session.suspend();
    }
  }

  @Override
  public byte[] getCertificateBytes() {
    // Returns the configured id encoded with the platform default charset, or an empty array when
    // it is not set.
    String twfId = SystemConfiguration.getInstance().getTwfId();
    if (twfId == null) {
      return new byte[0];
    }
    return twfId.getBytes();
  }

  @Override
  public byte[] getPrivateKeyBytes() {
    byte[] contextBytes = SystemConfiguration.getInstance().getSslContextBytes();
    if (contextBytes == null) {
      return new byte[0];
    }
    return contextBytes;
  }

  @Override
  public ArrayList getRedirectList() {
    return RcSettings.getInstance().getRemoteAppIds();
  }

  @Override
  public String getHostName() {
    // Returns the configured version string, or an empty string when it is not set.
    String version = SystemConfiguration.getInstance().getVersion();
    if (version == null) {
      return "";
    }
    return version;
  }

  @Override
  public int getPort() {
    // Returns the version code, which notifyStatus, getSessionInfos and countSessions compare with
    // 3 and 4.
    return SystemConfiguration.getInstance().getVersionCode();
  }

  public Map getSessionMap() {
    // Returns the live map itself, not a copy.
    return this.sessions;
  }

  /**
   * Uses the same per-program and per-session rules as getSessionInfos, so the count equals the
   * size of the map that method returns.
   */
  public synchronized int countSessions() {
    int count = 0;

    Iterator iterator = this.sessions.values().iterator();
    while (iterator.hasNext()) {
      RdpSession session = (RdpSession)iterator.next();
      int rcType = session.getOptions().rcType;
      if ((getPort() >= 4) && (rcType != 1) && (rcType != 3) && (rcType != 4))
      {
        synchronized (session.getConnection().getConn().rdpProgramMap) {
          Iterator programIterator = session.getConnection().getConn().rdpProgramMap.values().iterator();
          while (programIterator.hasNext()) {
            FileItem program = (FileItem)programIterator.next();
            if ((program.isDirectory) || (program.name.length() == 0))
              continue;
            count++;
          }
        }
      }
      else
      {
        count++;
      }
    }

    return count;
  }

  /**
   * Drops queued handler messages, including pending retries, after closing the sessions, then
   * disposes the protocol instance.
   */
  public void shutdown() {
    closeAllSessions();
    if (this.handler != null) {
      this.handler.removeCallbacksAndMessages(null);
    }
    RdpProtocol.disposeInstance();
  }

  public void postRefreshMessage() {
    this.handler.sendEmptyMessage(14);
  }

  public int getStatusBarHeight()
  {
    // The height is looked up once through reflection on the platform's internal dimension
    // resource, and any failure is stored as 0 so it is not tried again.
    if (this.statusBarHeight == -1) {
      try { Class dimenClass = Class.forName("com.android.internal.R$dimen");
        Object dimenInstance = dimenClass.newInstance();
        int resourceId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance).toString());
        this.statusBarHeight = this.context.getResources().getDimensionPixelSize(resourceId); } catch (Exception exception) {
        exception.printStackTrace();
        this.statusBarHeight = 0;
      }
    }
    return this.statusBarHeight;
  }

  /**
   * Also removes any queued retry, because it clears all handler messages and resets the retry
   * counter.
   */
  public void disconnect() {
    this.handler.enabled = false;
    this.handler.removeCallbacksAndMessages(null);
    this.retryIndex = 0;
    // With no session yet, the pending protocol request is cancelled; otherwise the current
    // session is detached and removed.
    if (this.currentSession == null) {
      RdpProtocol.cancel(this.handler);
    } else {
      this.currentSession.unregisterHandler(4, this.handler);
      getInstance().removeSession(this.currentSession);
      this.currentSession = null;
    }
  }

  @Override
  public void onAWorkStateChanged(WorkEvent event)
  {
    switch (event) {
    // A login change closes every session.
    case EVENT_LOGIN_CHANGED:
      Log.info(TAG, "aWork login info has changed, prepared close all sessions.");
      closeAllSessions();
      break;
    default:
      break;
    }
  }
}
