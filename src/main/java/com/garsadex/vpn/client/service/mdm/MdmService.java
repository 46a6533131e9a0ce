/*
 * Android service that loads the MDM configuration and then drives its lifecycle through messages
 * to a static MdmHandler: start, pause, resume, close, policy updates, notifications and device
 * deletion. Starting registers deletion watchers on three configured files, initialises the worker
 * and network thread singletons, starts the policy manager and starts MQTT push; closing undoes
 * these and stops the service. The static handler is shared state that exists only from
 * configAndStartService until closeService or onDestroy, and other code reaches the service
 * through getHandler().
 */
package com.garsadex.vpn.client.service.mdm;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.mqtt.MqttService;
import com.garsadex.vpn.client.service.mdm.operation.MdmNotification;
import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.mdm.operation.MdmPolicyManager;
import com.garsadex.vpn.client.service.mdm.register.RegisterCfgFileObserver;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.NSDictionary;

import java.net.MalformedURLException;
import java.net.URL;

public class MdmService extends Service {

    public static final int MDM_SERVICE_MSG_START_SERVICE = 1;
    public static final int MDM_SERVICE_MSG_CLOSE_SERVICE = 2;
    public static final int MDM_SERVICE_MSG_PAUSE_SERVICE = 3;
    public static final int MDM_SERVICE_MSG_RESUME_SERVICE = 4;
    public static final String EXTRA_START_WORK = "com.garsadex.vpn.client.service.START_WORK";
    public static final int MSG_POLICY_UPDATE = 7;
    public static final int MSG_NOTIFICATION = 9;

    public static final int MDM_SERVICE_MSG_REQUEST_DEVICE_POLICY = 0;
    public static final int MSG_DELETE_DEVICE = 8;
    private static final String TAG = "MDM_SERVICE";
    private static final String MDM_SERVICE_LOG_FILE_NAME = "MdmService" + ".log";
    private static Handler handler;
    private MdmManager mMdmManager;
    private MdmPolicyManager mPolicyManager;
    private RegisterCfgFileObserver registerPlistObserver = null;
    private RegisterCfgFileObserver mdmCfgObserver = null;
    private RegisterCfgFileObserver certFileObserver = null;
    /**
     * Becomes true only after doService completes every step, and false again at the end of
     * closeService.
     */
    boolean mWorking = false;
    private MdmNotification mNotification;

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Acknowledges the delete command, then removes local MDM state before closing: watchers,
     * policies, checkout, device policy and stored configuration.
     */
    final void onDeleteDevice(NSDictionary plist) {
        NSDictionary sendPlist = PlistHelper.makeBaseResponse(plist, "Acknowledged");
        // The reply carries the incoming CommandUUID; with a null sender the network thread has
        // nowhere to route the server's answer.
        ThreadMessage msg = new ThreadMessage(null, NetworkThread.getInstance().getHandler(),
                NetworkThread.MSG_HTTP_REQUEST, sendPlist.toXMLPropertyList().getBytes());
        // Queued on the network handler before closeService posts MSG_EXIT to it, so the
        // acknowledgement is handled ahead of the exit.
        msg.sendToTarget();

        registerPlistObserver.stopWatching();
        mdmCfgObserver.stopWatching();
        certFileObserver.stopWatching();
        mPolicyManager.onClearPolicy();
        MdmOperation.checkOut();
        MdmOperation.removeDevicePolicy();
        MdmConfig.clearMdm();

        closeService();
    }

    final void onNotification(Object data) {
        mNotification.onNotification((NSDictionary)data);
    }

    final void onUpdatePolicy(Object data) {
        mPolicyManager.onRequest((NSDictionary) data);
    }

    /**
     * Returns false, without creating any observer, if any of the three configured paths is
     * missing; the log lists all three so the null one can be spotted.
     */
    private boolean registerCfgObserver() {
        String registerCfgPath = MdmConfig.getProperty("mdm_register_plist_file_path");
        String cfgPath = MdmConfig.getProperty("mdm_cfg_file_path");
        String certPath = MdmConfig.getProperty("mdm_cert_file_path");
        if (registerCfgPath == null || cfgPath == null || certPath == null) {
            String errorMsg = "Register mdm config file observer failed: some file name are null";
            errorMsg += " ->register_plist_file:" + registerCfgPath;
            errorMsg += "\nmdm_cfg_file:" + cfgPath;
            errorMsg += "\ncert_file:" + certPath;
            Log.a(TAG, errorMsg);
            return false;
        }
        // watch each file for its own deletion
        registerPlistObserver = new RegisterCfgFileObserver(registerCfgPath, FileObserver.DELETE_SELF);
        mdmCfgObserver = new RegisterCfgFileObserver(cfgPath, FileObserver.DELETE_SELF);
        certFileObserver = new RegisterCfgFileObserver(certPath, FileObserver.DELETE_SELF);
        registerPlistObserver.startWatching();
        mdmCfgObserver.startWatching();
        certFileObserver.startWatching();

        return true;
    }

    /**
     * Static so it needs no service instance. MQTT credentials come from device_id and token, and
     * host and port from the server URL; a URL with no explicit port gives -1 from getPort(),
     * which is passed on unchanged. Returns false on a malformed URL or when init or start fails.
     */
    public static boolean startMqtt() {
        Log.d(TAG, "start mqtt service =============================================");
        MqttService mqttService = MqttService.getInstance();

        mqttService.setValueForKey("deviceid", MdmConfig.getProperty("device_id"));
        mqttService.setValueForKey("password", MdmConfig.getProperty("token"));
        Log.d(TAG, "mqtt deviceid : " + MdmConfig.getProperty("device_id"));
        try {
            URL url = new URL(MdmConfig.getServerURL());
            if (!mqttService.initPushSerivce(url.getHost(), url.getPort())) {
                Log.a(TAG, "mqtt init host and port failed!");
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        if (!mqttService.start()) {
            Log.a(TAG, "mqtt start push service failed!");
            return false;
        }
        return true;
    }

    /**
     * Observers are nulled after stopping, so a second close skips them.
     */
    public void closeService() {

        Log.c(TAG, "mdm service will stop,working:" + mWorking);
        if (registerPlistObserver != null) {
            registerPlistObserver.stopWatching();
            registerPlistObserver = null;
        }
        if (mdmCfgObserver != null) {
            mdmCfgObserver.stopWatching();
            mdmCfgObserver = null;
        }
        if (certFileObserver != null) {
            certFileObserver.stopWatching();
            certFileObserver = null;
        }
        if (mPolicyManager != null) {
            mPolicyManager.onStop();
        }

        // Exit messages carry no sender, so neither thread sends an MSG_EXIT_REPLY back.
        ThreadMessage msg = new ThreadMessage(null, WorkerThread.getInstance().getHandler(),
                ThreadMessage.MSG_EXIT, null);
        msg.sendToTarget();
        msg = new ThreadMessage(null, NetworkThread.getInstance().getHandler(),
                ThreadMessage.MSG_EXIT, null);
        msg.sendToTarget();
        MqttService.getInstance().stop();
        Log.d(TAG, "stopSelf()");
        handler = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Passing -1 instead of a start id stops the service regardless of which start request
        // came last, as stopSelf() does.
        if (!stopSelfResult(-1)) {
            Log.a(TAG, "stop service fail");
        } else {
            Log.c(TAG, "stop service success");
        }
        mWorking = false;
    }


    /**
     * Creates the handler only after configuration loads and the register config exists. START is
     * posted rather than run directly, so doService happens on a later turn of the looper, after
     * the caller such as onCreate returns.
     */
    boolean configAndStartService() {
        if (MdmConfig.initConfig(getApplicationContext()) == false) {
            Log.a(TAG, "MDM init failed!");
            return false;
        }

        if (MdmConfig.registerConfigExist() == false) {
            Log.a(TAG, "registerConfig doesn't exist");
            return false;
        }

        handler = new MdmHandler(this);
        Message msg = new Message();
        msg.what = MDM_SERVICE_MSG_START_SERVICE;
        getHandler().sendMessage(msg);
        return true;
    }

    /**
     * Returns true at once when already working. A failure after the observers are registered
     * returns false with them still running; the handler then posts CLOSE, whose closeService
     * stops them.
     */
    public boolean doService() {
        String error = "";

        Log.c(TAG, "enter");
        if (mWorking) {
            return true;
        }
        if (!registerCfgObserver()) {
            error = "register config observer fail";
            Log.a(TAG, error);
            return false;
        }

        WorkerThread.getInstance().init(this);
        NetworkThread.getInstance().init(this);

        mPolicyManager.onStart();

        if (!startMqtt()) {
            error = "start mqtt service failed";
            Log.a(TAG, error);
            return false;
        }
        mWorking = true;
        return true;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mMdmManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Built before configAndStartService because doService calls mPolicyManager.onStart() when
        // the START message is handled.
        mPolicyManager = new MdmPolicyManager();
        if (!mPolicyManager.init(getApplicationContext())) {
            Log.a(TAG, "MDM policy init fail");
            stopSelf();
            return;
        }

        mMdmManager = new MdmManager(this);
        mNotification = new MdmNotification(this);
        if (!configAndStartService()) {
            Log.a(TAG, "config and start service fail");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Log.c(TAG, "enter");
        if (null != mMdmManager) {
            mMdmManager.onDestroy();
        }
        handler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mWorking) {
            Log.c(TAG, "service is working");
            return Service.START_STICKY;
        }
        if (intent != null) {
            boolean startSuccess = intent.getBooleanExtra(EXTRA_START_WORK, false);
            if (startSuccess) {
                if (!configAndStartService()) {
                    Log.a(TAG, "config and start service fail");
                    return Service.START_NOT_STICKY;
                }
            }
        }

        return Service.START_STICKY;
    }

    /**
     * Stops the two threads and MQTT but keeps the watchers, policy manager, handler and mWorking,
     * so resumeService only rebuilds those three.
     */
    public void pauseService() {
        Log.c(TAG, "mdm service will pause");
        ThreadMessage msg = new ThreadMessage(null, WorkerThread.getInstance().getHandler(),
                ThreadMessage.MSG_EXIT, null);
        msg.sendToTarget();
        msg = new ThreadMessage(null, NetworkThread.getInstance().getHandler(),
                ThreadMessage.MSG_EXIT, null);
        msg.sendToTarget();
        MqttService.getInstance().stop();
    }

    /**
     * Each init goes through getInstance, which builds a new thread singleton once the previous
     * one has processed MSG_EXIT and cleared its instance.
     */
    public boolean resumeService() {
        Log.c(TAG, "mdm service will resume ");
        WorkerThread.getInstance().init(this);
        NetworkThread.getInstance().init(this);

        return startMqtt();
    }
}
