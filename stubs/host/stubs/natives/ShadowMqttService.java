package stubs.natives;

import com.garsadex.vpn.client.service.mdm.mqtt.MqttService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for libmqtt, the MDM push client: it hands on to Eclipse Paho. It connects to the MDM server's host and
 * port as the device (user: its id, password: the push token), subscribes to the device's topic (its id) and calls
 * notifyMessage for each message, which wakes the command loop.
 */
@Implements(MqttService.class)
public class ShadowMqttService {
	@RealObject
	private MqttService real;
	private String uri;
	private MqttClient client;

	@Implementation
	protected boolean initPushSerivce(String host, int port) {
		uri = "tcp://" + host + ":" + (port == -1 ? 443 : port);
		return true;
	}

	@Implementation
	protected boolean startPushService() {
		String device = real.getValueForKey("deviceid");
		try {
			client = new MqttClient(uri, device, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName(device);
			options.setPassword(real.getValueForKey("password").toCharArray());
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) {
					real.notifyMessage(message.getPayload());
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			client.connect(options);
			client.subscribe(device, 1);
			return true;
		} catch (MqttException e) {
			return false;
		}
	}

	@Implementation
	protected boolean stopPushService() {
		try {
			client.disconnect();
			return true;
		} catch (MqttException e) {
			return false;
		}
	}

	@Implementation
	protected void quitPushService() {
		try {
			client.close();
		} catch (MqttException e) {
			// already closed
		}
		client = null;
	}
}
