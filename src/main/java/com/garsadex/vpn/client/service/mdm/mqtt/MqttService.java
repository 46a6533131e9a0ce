/*
 * A process-wide singleton that holds string settings for a push connection and drives the native
 * mqtt library, loaded at class initialization. Callers fill settings with setValueForKey, then
 * start and stop the native service. mStarted keeps repeated start or stop calls from reaching
 * native code. notifyMessage queues an idle request from the worker thread's handler to the
 * network thread's handler.
 */
package com.garsadex.vpn.client.service.mdm.mqtt;

import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.mdm.ThreadMessage;
import com.garsadex.vpn.client.service.mdm.WorkerThread;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.HashMap;
import java.util.Map;

public class MqttService {
    public static final String TAG = "MqttService";

	public static final String MDM_MQTT_KEY_HOST = "host";
    public static final String MDM_MQTT_KEY_PORT = "port";
    public static final String MDM_MQTT_KEY_USERNAME = "username";
    public static final String MDM_MQTT_KEY_PASSWORD = "password";
    public static final String MDM_MQTT_KEY_DEVICEID = "deviceid";
    public static final String MDM_MQTT_KEY_CHIPER = "chiper";
    public static final String MDM_MQTT_KEY_TOPIC = "topic";
    public static final String MDM_MQTT_KEY_KEEPALIVE = "keepalive";

	private boolean mStarted = false;

	private Map config = null;

	private static MqttService mqttService = null;

	static {
		System.loadLibrary("mqtt");
	}

	private MqttService() {
		config = new HashMap();
	}

	/**
	 * The unlocked check skips the lock once the instance exists. The locked check stops two first
	 * callers from both constructing one.
	 */
	public static MqttService getInstance() {
		if (mqttService == null) {
			synchronized (MqttService.class) {
				if (mqttService == null) {
					mqttService = new MqttService();
				}
			}
		}

		return mqttService;
	}

	public native boolean initPushSerivce(String cities, int port);

	public native boolean startPushService();

	public native boolean stopPushService();

	public native void quitPushService();

	public void setValueForKey(String key, String value) {
		config.put(key, value);
	}

    public String getValueForKey(String key) {
    	// The password value is masked in the log. An unset key logs and returns null.
    	Log.debug(TAG, "mqtt get value :" + key + ":::" + (MDM_MQTT_KEY_PASSWORD.equals(key) ? "******" : (String)config.get(key)) );
    	return (String)config.get(key);
	}

	public boolean start() {
		if (this.mStarted) {
			return true;
		}


		// mStarted is set only when the native start reports success, so a failed start can be
		// retried.
		if (startPushService() == true) {
			this.mStarted = true;
		}

		return this.mStarted;
	}

	public void stop() {
		if (!this.mStarted) {
			return;
		}

		// Native stop runs before quit, and the flag is cleared whatever they return.
		stopPushService();
		quitPushService();
		this.mStarted = false;
	}

	public void notifyMessage(byte[] msg) {
		Log.info(TAG, ".");

		WorkerThread worker = WorkerThread.getInstance();
		NetworkThread networkThread = NetworkThread.getInstance();
		// Uses message code 4 with the XML bytes of an idle request built by PlistHelper.
		ThreadMessage message = new ThreadMessage(worker.getHandler(),
				networkThread.getHandler(), 4,
				PlistHelper.makeIdleRequest().toXMLPropertyList().getBytes());
		message.sendToTarget();
	}



}
