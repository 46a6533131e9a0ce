package stubs.gateway;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpsExchange;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The gateway's MDM server: enrolment (mdm_register.csp issues each device an identity, a PKCS#12 made by the JDK's
 * keytool, and a push token), the command server (Apple-MDM-style plists PUT over TLS with that identity: an Idle or
 * a reply is answered with the device's next queued command, or nothing), policy status alerts, check-out, and an
 * MQTT broker (moquette, on 127.0.0.1) that wakes a device when a command is queued for it. The commands come from
 * the data file: mdm.command.NAME = RequestType=...;key=value;... (numbers are integers, Content is sent in Base64).
 */
class MdmServer {
	private final Properties data;
	private final List<String> log;
	private final Server broker = new Server();
	private final SecureRandom random = new SecureRandom();
	/** The push token of each enrolled device (its MQTT password). */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Queue<NSDictionary>> queues = new ConcurrentHashMap<String, Queue<NSDictionary>>();
	/** The RequestType of each command sent, by CommandUUID. */
	private final Map<String, String> sent = new ConcurrentHashMap<String, String>();
	/** The last reply to each RequestType, and the last alert of each kind. */
	private final Map<String, NSDictionary> replies = new ConcurrentHashMap<String, NSDictionary>();

	MdmServer(Properties data, List<String> log) throws IOException {
		this.data = data;
		this.log = log;
		Properties config = new Properties();
		config.put("host", "127.0.0.1");
		config.put("port", "0");
		config.put("persistence_enabled", "false");
		config.put("telemetry_enabled", "false");
		config.put("allow_anonymous", "false");
		broker.startServer(new MemoryConfig(config), null, null,
				(client, user, password) -> password != null && new String(password, StandardCharsets.UTF_8).equals(tokens.get(user)),
				null);
	}

	int brokerPort() {
		return broker.getPort();
	}

	void stop() {
		broker.stopServer();
	}

	/** Enrols the device: the reply carries the user's id, the push token and the profile (plist, Base64). */
	String register(String user, String device, int port) throws Exception {
		String password = Long.toHexString(random.nextLong());
		File dir = Files.createTempDirectory("mdm").toFile();
		File store = new File(dir, "device.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + device, "-validity", "365",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		NSDictionary mdm = new NSDictionary();
		mdm.put("PayloadType", "com.apple.mdm");
		mdm.put("ServerURL", "https://127.0.0.1:" + port + "/por/mdm_server.mdm");
		mdm.put("CheckInURL", "https://127.0.0.1:" + port + "/por/mdm_checkin.mdm");
		NSDictionary identity = new NSDictionary();
		identity.put("PayloadType", "com.apple.security.pkcs12");
		identity.put("PayloadContent", new NSData(Files.readAllBytes(store.toPath())));
		identity.put("Password", password);
		NSDictionary profile = new NSDictionary();
		profile.put("PayloadType", "Configuration");
		profile.put("PayloadContent", new NSArray(mdm, identity));
		String token = Long.toHexString(random.nextLong());
		tokens.put(device, token);
		queues.put(device, new ConcurrentLinkedQueue<NSDictionary>());
		log.add("MDM enrolled " + device + " for " + user);
		return "<MdmRegister><Uqid>" + user + "</Uqid><Token>" + token + "</Token><Profile>"
				+ Base64.getEncoder().encodeToString(profile.toXMLPropertyList().getBytes(StandardCharsets.UTF_8))
				+ "</Profile></MdmRegister>";
	}

	/** A PUT to an MDM URL: the answer's body, or null for a device that is not enrolled (403). */
	byte[] serve(HttpsExchange exchange, String path, byte[] body) throws Exception {
		NSDictionary plist = (NSDictionary) PropertyListParser.parse(body);
		String device = String.valueOf(plist.objectForKey("UDID"));
		if (path.equals("/por/mdm_checkin.mdm")) {
			if (tokens.remove(device) != null) {
				queues.remove(device);
				log.add("MDM checked out " + device);
			}
			return new byte[0];
		}
		String cn = ((X509Certificate) exchange.getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal()
				.getName();
		if (!cn.equals("CN=" + device) || !tokens.containsKey(device)) {
			return null;
		}
		if (path.equals("/por/mdm_alert.mdm")) {
			String kind = plist.containsKey("root_type") ? "root_type" : "applist_status";
			replies.put(kind, plist);
			log.add("MDM alert " + kind + " " + plist.objectForKey(kind));
			NSDictionary answer = new NSDictionary();
			answer.put("Status", "Acknowledged");
			return answer.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
		}
		String status = String.valueOf(plist.objectForKey("Status"));
		if (!status.equals("Idle")) {
			String type = sent.getOrDefault(String.valueOf(plist.objectForKey("CommandUUID")), "unknown");
			replies.put(type, plist);
			log.add("MDM reply " + type + " " + status);
		}
		NSDictionary next = queues.get(device).poll();
		return next == null ? new byte[0] : next.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
	}

	/** Queues the data file's command NAME for each enrolled device and wakes them over MQTT; its CommandUUID. */
	String push(String name) {
		NSDictionary command = new NSDictionary();
		for (String pair : data.getProperty("mdm.command." + name).split(";")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("Content")) {
				command.put("Content", Base64.getEncoder().encodeToString(kv[1].getBytes(StandardCharsets.UTF_8)));
				command.put("time", System.currentTimeMillis() / 1000);
			} else if (kv[0].equals("AppList")) {
				command.put("AppList", NSObject.wrap((Object[]) kv[1].split(",")));
			} else {
				command.put(kv[0], kv[1].matches("-?\\d+") ? NSObject.wrap(Long.parseLong(kv[1])) : NSObject.wrap(kv[1]));
			}
		}
		String uuid = UUID.randomUUID().toString();
		NSDictionary plist = new NSDictionary();
		plist.put("CommandUUID", uuid);
		plist.put("Command", command);
		sent.put(uuid, command.objectForKey("RequestType").toString());
		for (Map.Entry<String, Queue<NSDictionary>> device : queues.entrySet()) {
			device.getValue().add(plist);
			broker.internalPublish(MqttMessageBuilders.publish().topicName(device.getKey()).qos(MqttQoS.AT_LEAST_ONCE)
					.retained(false).payload(Unpooled.copiedBuffer(uuid, StandardCharsets.UTF_8)).build(), "gateway");
		}
		return uuid;
	}

	/** The last reply to a RequestType, or the last alert of a kind (root_type, applist_status). */
	NSDictionary reply(String type) {
		return replies.get(type);
	}
}
