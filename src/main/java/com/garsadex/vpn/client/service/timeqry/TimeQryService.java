package com.garsadex.vpn.client.service.timeqry;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.common.EFSException;
import com.garsadex.vpn.client.service.setting.ServerAddress;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TimeQuery service,communicate with service by socket in a separate thread;
 * if connected, intelligently send and receive keep-alive packet to keep the
 * TWF-ID valid and update online time;
 */
public class TimeQryService extends Service {

    static final String TAG = "TimeQryService";
    /* === private members === */
    // time query server host
    private String serverHost = "";
    // time query server port
    private int serverPort = 443;
    // cache binder
    private final IBinder binder;
    // service connect
    private Socket socket;
    // time out(ms)
    long timeoutTime = 0L;
    // time query exception count
    private int errorCount = 0;
    // accumulated time length(ms)
    private long accumulatedTime = 0L;
    // current cycle start time(ms)
    private long connectStartTime = 0L;
    // time query loop counter
    private long loopCount = 0;
    // whether service stop?
    private volatile boolean stopped = true;
    // whether update online time frequently?
    private volatile boolean fastUpdate = false;
    // whether cancel the thread
    private volatile boolean cancelled = false;
    // server information
    private QryTimes serverInfo;
    /*
     * time query thread,used to acquire and parse data packet and update
     * dashboard
     */
    private volatile Thread queryThread = null;
    /* time query form work state to work state */
    private volatile boolean wakeup = false;
    private NetworkChangeReceiver connectivityReceiver = null;
    // do we already register the receiver?
    private boolean receiverRegistered = false;
    /* socket time out (ms) */
    private static final int SOCKET_TIMEOUT = 30000;
    // Special for session timeout value(ms)
    long sessionTimeout = 5184000000L;
    // Send logout task -- old session when update session
    AsyncTask<String, Void, Boolean> logoutTask = null;

    /**
     * Broadcast receiver used to stop the single thread service.
     */
    private BroadcastReceiver stopReceiver = new StopQueryReceiver(this);

    public TimeQryService() {
        serverInfo = new QryTimes(this);
        binder = new LocalBinder(this);
        socket = null;
    }

    private int readPacket(Socket socket, AckPacket ap) throws TimeQryException, IOException {
        // set read data time out,at least read head time
        socket.setSoTimeout(SOCKET_TIMEOUT);

        // read head data
        int dataLeft = AckPacket.HEADER_LEN;
        int dataRead = 0;
        byte[] data = ap.getData();

        while (dataRead < dataLeft) {
            int count = socket.getInputStream().read(data, dataRead, dataLeft - dataRead);
            if (count == -1) {
                throw new IOException("Socket is closed!");
            }
            dataRead += count;
        }

        // invalid package?
        if (!ap.isValid()) {
            throw new TimeQryException("Time query invalid packet!");
        }

        // extend data?
        int verifyBlockLen = ByteUtils.bytesToInt(data, AckPacket.POS_VBLEN,
                AckPacket.LEN_VBLEN);
        if (verifyBlockLen != 0) {
            // data length
            dataLeft = verifyBlockLen;
            dataRead = 0;

            // reset time out
            socket.setSoTimeout(SOCKET_TIMEOUT);

            while (dataRead < dataLeft) {
                int count = socket.getInputStream().read(data,
                        AckPacket.HEADER_LEN + dataRead, dataLeft - dataRead);
                if (count == -1) {
                    throw new IOException("Socket is closed!");
                }
                dataRead += count;
            }
        }

        return AckPacket.HEADER_LEN + verifyBlockLen;
    }

    /*
     * type: the event type to notify C/S (1: logout, 2: new session).
     * TwfId: event parameter,Can be null
     */
    private void broadcastActivity(int type, String twfId) {
        Log.debug("TimeQry", String.format(" notify activity type:%d", type));

        if (1 == type) {
            // already shutdown,set this flag first,because we will never use
            // this function any more.
            stopped = true;
            SettingCache cache = SettingCache.getInstance();
            cache.putSetting("twfid.logout", true);
            cache.saveTwfid();
        }
        // send the event to C/S
        Intent intent = new Intent();
        intent.setAction("com.garsadex.vpn");
        intent.putExtra("msgType", type);
        intent.putExtra("twfId", twfId);
        sendBroadcast(intent);
    }

    /*
     * update easyConn session info
     * @param String twfId
     */
    void updateEfsSession(String twfId) {
        // update session info
        try {
            ESCommon.getInstance().efsUpdateSession(twfId, twfId.length());
        } catch (EFSException ex) {
            Log.warn(TAG, "efsUpdateSession failed, error:" + ex.getError());
        }
    }

    /*
     * when update session,'twfId' & 'MOBILETWFID' of cookie is need to update
     */
    private void handleNewSession(AckPacket ap) {
        // get session id from data package from AS
        String twfId = ap.getSessionId();

        // notify NewSession to UI
        Log.info("TimeQry", " new session,and notify activity");
        broadcastActivity(2, twfId);

        // update 'TWFID'
        SettingCache cache = SettingCache.getInstance();
        // old twfid, send delete request, include old twfid and new twfid
        String oldTwfid = (String) SettingCache.getInstance().getSetting("twfid.twfid");

        cache.putSetting("twfid.twfid", twfId);
        Log.info("session", "set twfid");
        cache.saveTwfid();

        // update 'TWFID' to cookie
        new HttpConnect().setCookie((String) cache.getGlobal("global_host"), "TWFID", twfId);

        // update 'MOBILETWFID' to old cookie
        new HttpConnect().setCookie((String) cache.getGlobal("global_host"), "MOBILETWFID", twfId);

        // send logout old twfid
        logoutOldSession(oldTwfid);
    }

    private void sendBytes(Socket sock, byte[] data) throws IOException {
        sock.getOutputStream().write(data);
        sock.getOutputStream().flush();
    }

    /*
     * time query server handshake
     * @param socket -- socket
     * return bool -- is success?
     */
    private boolean performHandshake(Socket sock) {
        try {
            // get TWFID
            SettingCache cache = SettingCache.getInstance();
            String twfId = (String) cache.getSetting("twfid.twfid");

            // send ClientHello
            sendBytes(sock, TlsHandshakeBytes.fillClientHello(twfId.getBytes()));

            // recv ServerHello
            readFully(sock, TlsHandshakeBytes.getServerHello());

            // send ChangeCipherSpec
            sendBytes(sock, TlsHandshakeBytes.getChangeCipherSpec());

            AckPacket ap = new AckPacket();

            // send first request
            TimeQryRequest tmp = new TimeQryRequest();
            sendBytes(sock,
                    tmp.buildPacket(4, (int) System.currentTimeMillis(),
                            twfId.getBytes()));

            // read data and process it
            readPacket(sock, ap);
            return processPacket(sock, ap);
        } catch (Exception err) {
            try {
                sock.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.warn("TimeQry", "failed to exception.", err);
            return false;
        }
    }

    private int readFully(Socket sock, byte[] buffer) throws TimeQryException, IOException {
        if (buffer == null) {
            throw new TimeQryException("Parameter invalid!");
        }
        // set read data time out, at least read head time
        sock.setSoTimeout(SOCKET_TIMEOUT);

        int left = buffer.length;

        // read head data
        int dataLeft = left,
                dataRead = 0;

        while (dataRead < dataLeft) {
            int count = sock.getInputStream().read(buffer, dataRead, dataLeft - dataRead);
            if (count == -1) {
                throw new IOException("Socket is closed!");
            }
            dataRead += count;
        }
        return left;
    }

    /*
     * update server info
     * @param ack data package
     */
    private void updateServerInfo(AckPacket ap) {
        serverInfo.startTime = ap.getSeqB();
        serverInfo.lastQueryTime = ap.getSeqA();
        serverInfo.nextQueryTime = ap.getLimit();
        serverInfo.interval = ap.getInterval();
    }

    /*
     * send logout old twfid, when update session
     */
    private void logoutOldSession(String oldTwfid) {
        Log.noOp();
        Log.debug(TAG, "send logout old twfid");

        if (null != logoutTask) {
            Log.warn(TAG, "the update session task is working now!");
            return;
        }
        logoutTask = new LogoutTask(this);
        logoutTask.execute(oldTwfid);
    }

    /*
     * process packet data
     * @param data -- recive data package
     * return boolean
     */
    private boolean processPacket(Socket socket, AckPacket ap) throws TimeQryException {
        // invalid packet data
        if (!ap.isValid()) {
            throw new TimeQryException("Check msg head failed!");
        }

        // update ServerInfo value
        updateServerInfo(ap);

        int msgType = ap.getType();
        switch (msgType) {
            case 1: {
                int timeout = ap.getTimeout();
                if (timeout <= 0) {
                    Log.warn("TimeQry", String.format(" time not right, time is %d.", timeout));
                    return false;
                }
                long currentTime = System.currentTimeMillis();
                timeoutTime = currentTime + (timeout * 1000L);
                Log.debug("TimeQry", String.format(" update time to %d, now is %d, ack timeout is %d.",
                    timeoutTime, currentTime, timeout));
                break;
            }
            case 2: {
                Log.debug("TimeQry", " update time ok.");
                // the data is ok ,not record all the handle
                break;
            }
            case 3: {
                Log.info("TimeQry", " recv a shutdown command.");
                handleShutdown(ap);
                return false;
            }
            case 4: {
                Log.info("TimeQry", " update session.");
                handleNewSession(ap);
                break;
            }
            case 5: {
                Log.info("TimeQry", String.format(" connect server success, serv = %s:%d",
                        serverHost, serverPort));
                break;
            }
            default: {
                Log.warn("TimeQry", String.format(" unkown type = %d.", msgType));
            }
        }
        return true;
    }

    /*
     * process Shut down.
     * @param data -- recive data package
     */
    final void handleShutdown(AckPacket ap) {
        // stop VPN tunnel, if running, before the logout event is sent
        stopVpnIfRunning();
        broadcastActivity(1, null);
        Log.info("TimeQry", " time query notify cs to logout.");
    }

    /*
     * stop the time query thread
     */
    final synchronized void stopThread() {
        stopVpnIfRunning();
        if (this.queryThread != null) {
            if (queryThread.isAlive()) {
                Log.info("TimeQry", "interrupt TimeQuery thread");
                // interrupt the thread
                Thread thread = queryThread;
                queryThread = null;
                if (null != thread) {
                    thread.interrupt();
                }
                cancelled = true;
            }
        }
    }

    /*
     * data logic handle method
     */
    final void runQueryLoop() {
        Log.debug("TimeQry", " time query thread started.");
        Thread thread = Thread.currentThread();

        // set time out
        timeoutTime = System.currentTimeMillis() + sessionTimeout;

        /*
         * if not stopped,service not change,not interrupted and the thread is
         * not cancelled,then do the loop
         */
        while ((!stopped) && (thread == queryThread)
                && (!thread.isInterrupted() && !cancelled)) {
            if (connectToServer()) {
                loopCount = 0;
                // set notification info
                new SvpnNotification(TimeQryService.this).setConnected(true);
                SettingCache.getInstance().putGlobal("cur_state", true);
                try {
                    // one connect ,one begin and finish timer
                    // loop thread
                    doQueryLoop();
                } catch (TimeQryException err) {
                    // cancel flag is true ,thread is interrupted,logged out
                    // already,just return
                    if (cancelled) {
                        // return directly, skipping the notification cleanup
                        Log.warn(TAG, "Thread is interrupt");
                        try {
                            socket.close();
                        } catch (Exception e) {
                            // nothing
                        }
                        return;
                    }
                    // "main thread will become null if cancled is true"
                    // here you may face NPE
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // nothing
                    }

                    // notify user if already logged in
                    if (!stopped) {
                        // notify user offline
                        broadcastActivity(1, null);
                    }
                    Log.info("TimeQry",
                            " time query main work return, time out or logout!",
                            err);
                }
                // clear notification
                new SvpnNotification(TimeQryService.this).setConnected(false);
                SettingCache.getInstance().putGlobal("cur_state", false);
            } else {
                Log.debug("TimeQry", " time query connect failed, notify c/s logout.");
                // notify user if already logged in
                if (!stopped) {
                    // notify user offline
                    broadcastActivity(1, null);
                }
                break;
            }
        }

        Log.debug("TimeQry", " time query thread stopped.");
        // stop service,if service alive
        stopSelf();
    }

    /*
     * connect server
     */
    private boolean connectToServer() {
        long now = System.currentTimeMillis();
        Log.info("TimeQry", String.format(" now = %d timeout time = %d.", now,
                timeoutTime));
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }

        /*
         * now <= timeoutTime: if Current time is less than the timeout,will try
         * to connect server
         * !Thread.currentThread().isInterrupted():if current thread is not
         * interrupted,then do the connect
         */
        while (now <= timeoutTime && (!Thread.currentThread().isInterrupted())) {
            Log.info("TimeQry",
                    String.format(" try to connect %s:%d", serverHost, serverPort));

            try {
                // get connect
                socket = new Socket();
                socket.connect(new InetSocketAddress(serverHost, serverPort),
                        SOCKET_TIMEOUT);

                if (performHandshake(socket)) {
                    connectStartTime = System.currentTimeMillis();
                    errorCount = 0;
                    return true;
                }

                // handshake failed,maybe time out
                try {
                    socket.close();
                } catch (Exception e) {
                }
                if (cancelled || stopped) {
                    // time out,close the socket and return false
                    break;
                }
            } catch (Exception err) {
                Log.warn("TimeQry", String.format(" fail to connect [%s:%d],"
                        + " connect again later.", serverHost, serverPort), err);
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            try {
                Thread.sleep(30000);
            } catch (Exception err) {
                break;
            }

            now = System.currentTimeMillis();
            Log.info("TimeQry",
                    String.format(" now = %d timeout time = %d.", now, timeoutTime));
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }

        Log.warn("TimeQry", " connect to svpn failed!");
        return false;
    }

    /*
     * Checks the server information and sends a request packet to the server
     * periodically
     */
    private void doQueryLoop() throws TimeQryException {
        int sleepCnt;
        TimeQryRequest myRequest = new TimeQryRequest();
        AckPacket ackPacket = new AckPacket();
        Thread currentThread = Thread.currentThread();

        while ((!stopped) && !currentThread.isInterrupted()
                && (currentThread == queryThread)) {
            loopCount++;
            boolean isReqErr = false;
            SettingCache cache = SettingCache.getInstance();
            // get TWFID
            String twfId = (String) cache.getSetting("twfid.twfid");
            int reqType = 3;
            Integer update = (Integer) cache.getGlobal("timeqry_update");

            if (fastUpdate && (loopCount % 3 == 0)) {
                reqType = 1;
            }

            // already logged in
            if (update != null && update == 0) {
                cache.putGlobal("timeqry_update", 1);
                reqType = 1;
            }
            byte[] data = null;
            // build detail data
            data = myRequest.buildPacket(reqType, (int) System.currentTimeMillis(), twfId
                    .getBytes());

            try {
                // send request
                sendBytes(socket, data);
                // read header and extend data from AS
                readPacket(socket, ackPacket);
                if (errorCount > 0) {
                    connectStartTime = System.currentTimeMillis();
                }
                errorCount = 0;
            } catch (TimeQryException te) {
                errorCount = MAX_ERROR_COUNT;
                if (connectStartTime > 0) {
                    accumulatedTime += System.currentTimeMillis() - connectStartTime;
                }
                connectStartTime = 0;
                Log.warn("TimeQry", " data package Exception, reconnect.", te);
                return;
            } catch (Exception err) {
                Log.debug("TimeQry", "fail to send or recv", err);
                isReqErr = true;
                ++errorCount;
                Log.info("TimeQry", String.format(" connect interrupt, timer:%d.",
                        errorCount));
                if (errorCount >= MAX_ERROR_COUNT) {
                    if (connectStartTime > 0) {
                        accumulatedTime += System.currentTimeMillis() - connectStartTime;
                    }
                    connectStartTime = 0;
                    Log.warn("TimeQry", " interrupt time over max time, reconnect.");
                    return;
                }
            }

            try {
                if (isReqErr || processPacket(socket, ackPacket)) {
                    // new session or connect ok: send the next request at once
                    if (isReqErr || (4 != ackPacket.getType() && 5 != ackPacket.getType())) {
                        try {
                            sleepCnt = 6;
                            /* if it is work state, sleep the minimum time */
                            if (isReqErr || wakeup) {
                                sleepCnt = 1;
                            }
                            while (sleepCnt > 0) {
                                Thread.sleep(5000);
                                if (wakeup) {
                                    break;
                                }
                                sleepCnt--;
                            }
                            continue;
                        } catch (InterruptedException err) {
                            return;
                        }
                    }
                } else {
                    return;
                }
                continue;
            } catch (TimeQryException err) {
                Log.warn("TimeQry", "Check msg head failed,reconnect.", err);
                return;
            }
        }
        // stopped, interrupted or thread replaced
        throw new TimeQryException("Time out exception!");
    }

    /**
     * stop VPN tunnel,if running
     */
    private void stopVpnIfRunning() {
        // don't support VPN mode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        if (!SvpnServiceManager.getInstance().isServiceRun()) {
            return;
        }
        SvpnServiceManager.getInstance().stopVpnService(getApplicationContext());
    }

    private static final int MAX_ERROR_COUNT = 2;

    /**
     * register broadcast stop receiver
     */
    private void registerStopReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garsadex.action.ACTION_STOP_TIMEQRY");
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
                filter);
        receiverRegistered = true;
    }

    /**
     * unregister broadcast stop receiver
     */
    private void unregisterStopReceiver() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    stopReceiver);
            receiverRegistered = false;
        }
    }

    /*
     * get theoretically online time
     */
    public long getOnlineTime() {
        if (errorCount >= MAX_ERROR_COUNT) {
            return accumulatedTime;
        }

        if (connectStartTime > 0) {
            return accumulatedTime + (System.currentTimeMillis() - connectStartTime);
        }
        return accumulatedTime;
    }

    /*
     * update fast time(frequently)
     */
    public void setFastUpdate(boolean updateFlag) {
        fastUpdate = updateFlag;
    }

    /*
     * get server state
     */
    public int getState() {
        if (errorCount >= MAX_ERROR_COUNT) {
            return 2;
        } else {
            return 1;
        }
    }

    /*
     * notify shift from work state to sleep stat
     */
    public void setWakeup(boolean wakeupFlag) {
        wakeup = wakeupFlag;
    }

    /*
     * get server information
     */
    public QryTimes getServerInfo() {
        return serverInfo;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.info("TimeQry", "onBind TimeQuery service.");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (SettingCache.getInstance().isOfflineLogin()) {
            stopSelf();
            return;
        }
        if (WorkManager.getInstance().isStopping()) {
            stopSelf();
            return;
        }
        stopped = false;
        Log.info("TimeQry", "onCreate TimeQuery service");
        ServerAddress realMatch = SystemConfiguration.getInstance().getRealLine();

        // initialize serverHost and serverPort info
        if (realMatch == null) {
            Log.warn("TimeQry", "can out find service ip and port.");
            broadcastActivity(1, null);
            return;
        }

        serverHost = realMatch.getHost();
        serverPort = realMatch.getPort();

        // get Twfid
        SettingCache cache = SettingCache.getInstance();

        String twfId = (String) cache.getSetting("twfid.twfid");
        Log.info("TimeQry",
                String.format("onStart TimeQuery service,ip:%s,port:%d.",
                        serverHost, serverPort));

        if ("".equals(serverHost) || null == serverHost) {
            Log.info("TimeQry", "ip address is empty, logout.");
            broadcastActivity(1, null);
            return;
        }

        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new NetworkChangeReceiver(this);
        registerReceiver(connectivityReceiver, filter);

        // register stop receiver
        registerStopReceiver();

        // update flag, when login
        cache.putGlobal("timeqry_update", 1);

        queryThread = new TimeQryThread(this, String.format("TimeQry [%s]", twfId));
        queryThread.start();
    }

    @Override
    public void onDestroy() {
        Log.info("TimeQry", "onDestroy TimeQuery service");
        super.onDestroy();

        // offline login,do nothing
        SettingCache cache = SettingCache.getInstance();
        if (cache.isOfflineLogin()) {
            return;
        }

        // if connectivityReceiver not null,unregister connectivityReceiver
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // unregister stop receiver
        unregisterStopReceiver();

        // first set stopped
        stopped = true;

        if (null != logoutTask) {
            try {
                logoutTask.cancel(true);
            } catch (Exception err) {
            }
            logoutTask = null;
        }

        stopThread();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.info("TimeQry", "onRebind TimeQuery service");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        stopped = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.info("TimeQry", "onUnbind TimeQuery service");
        return super.onUnbind(intent);
    }

}
