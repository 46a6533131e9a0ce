package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.garsadex.vpn.rdp.rapp.RappConstants;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the SSL-VPN gateway, which can't be had: a small HTTPS server on 127.0.0.1 only, answering what the
 * client sends from its data file (gateway.properties beside this file). Start it with
 * java -cp target/test-classes:target/classes stubs.gateway.Gateway PORT
 * after mvn -B -q test-compile; tests start it in-process on a free port.
 */
public class Gateway {
	private final Properties data = new Properties();
	private final HttpsServer server;
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final RSAPublicKey rsaKey;
	private final PrivateKey rsaPrivate;
	/** The sessions it gave out (TWFID) and the user each has logged in, "" before the login. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** The hardware id each user has bound (submithid.csp); a later login must come from it. */
	private final Map<String, String> boundHids = new ConcurrentHashMap<String, String>();
	/** The log reports received (bugreport.php) as sent, numbered from 1. */
	private final List<byte[]> reports = new ArrayList<byte[]>();
	/** The captcha code each session was last shown (rand_code.csp); a login attempt uses it up. */
	private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();

	/** The log report of that number, as the client sent it. */
	public byte[] report(int number) {
		synchronized (reports) {
			return reports.get(number - 1);
		}
	}

	/** The captcha code the image last served shows. */
	public String captcha() {
		return captchas.isEmpty() ? null : captchas.values().iterator().next();
	}

	/** The DingTalk codes already used. */
	private final java.util.Set<String> usedCodes = ConcurrentHashMap.newKeySet();
	/** The users whose TOTP token is bound: their first right code binds it. */
	private final java.util.Set<String> boundTokens = ConcurrentHashMap.newKeySet();
	/** The sessions whose user still owes an SMS code, and the code last sent (none before post_sms.csp). */
	private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	/** The public port: HTTPS is passed on to the server inside; the keep-alive is answered here. */
	private final ServerSocket front;
	/** Sessions the gateway has ended (the next keep-alive answer tells the client). */
	private final java.util.Set<String> ended = ConcurrentHashMap.newKeySet();
	/** Bytes each session sent and received through the gateway (the keep-alive answer reports them). */
	private final Map<String, long[]> traffic = new ConcurrentHashMap<String, long[]>();
	/** Each user's password logins: the last one's time (s) and result, and the failures since the last success. */
	private final Map<String, long[]> logins = new ConcurrentHashMap<String, long[]>();
	/** The virtual address each session's L3VPN tunnel was given (10.8.0.N, one a session). */
	private final Map<String, String> virtualIps = new ConcurrentHashMap<String, String>();
	/** The EasyFile storages. */
	private final FileStore files;
	/** The host behind the remote desktop and RemoteApp resources. */
	private final RdpHost rdpHost;
	/** Device management: enrolment, commands, alerts and the MQTT broker. */
	private final MdmServer mdm;

	public Gateway(int port) throws Exception {
		this(port, new Properties());
	}

	/** A gateway whose data file is changed by the given entries (e.g. auth.RndImg=1 for the captcha). */
	public Gateway(int port, Properties changes) throws Exception {
		try (InputStream in = Gateway.class.getResourceAsStream("gateway.properties")) {
			data.load(in);
		}
		data.putAll(changes);
		files = new FileStore(data);
		mdm = new MdmServer(data, log);
		rdpHost = new RdpHost(data.getProperty("rdphost.account"), log,
				(twfid, storage, path) -> files.exists(sessions.getOrDefault(twfid, ""), storage, path));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		rsaKey = (RSAPublicKey) pair.getPublic();
		rsaPrivate = pair.getPrivate();

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()) {
			@Override
			public void configure(HttpsParameters params) {
				// a client certificate is asked for, not required: only the certificate login needs one
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", this::handle);
		server.start();
		front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "gateway " + front.getLocalPort());
		accept.setDaemon(true);
		accept.start();
	}

	/** The client's keep-alive opens with a TLS-shaped hello of 82 bytes; anything else is HTTPS. */
	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				new Thread(() -> {
					try {
						byte[] head = new DataInputStream(client.getInputStream()).readNBytes(5);
						if (head.length == 5 && head[0] == 0x16 && head[3] == 0 && head[4] == 0x4D) {
							keepAlive(client);
						} else if (java.util.Arrays.equals(head, java.util.Arrays.copyOf(RappConstants.CLIENT_HELLO, 5))) {
							remoteApp(client);
						} else if (java.util.Arrays.equals(head, java.util.Arrays.copyOf(RappConstants.TWFID_HELLO, 5))) {
							virtualDesktop(client);
						} else if (head.length == 5 && head[0] == 0x10) {
							// an MQTT CONNECT: the broker's
							pass(client, head, mdm.brokerPort());
						} else {
							pass(client, head, server.getAddress().getPort());
						}
					} catch (Exception e) {
						// the client went away
					}
				}).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Passes a connection on to the server inside (HTTPS, or the MQTT broker), both ways. */
	private void pass(Socket client, byte[] head, int port) throws IOException {
		Socket inner = new Socket(InetAddress.getLoopbackAddress(), port);
		inner.getOutputStream().write(head);
		Thread up = new Thread(() -> copy(client, inner));
		up.start();
		copy(inner, client);
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * The keep-alive (TIMQ/ACKQ): after the client's hello the gateway sends 122 bytes, reads the client's 43, then
	 * answers each 28-byte TIMQ with a 60-byte ACKQ: 5 to the first (type 4), 2 while the session lives (with its
	 * traffic), 3 once it has ended or logged out.
	 */
	private void keepAlive(Socket client) throws IOException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		in.readFully(new byte[77]);
		byte[] hello = new byte[122];
		hello[0] = 0x16;
		hello[1] = 3;
		hello[2] = 1;
		hello[4] = 117;
		out.write(hello);
		in.readFully(new byte[43]);
		while (true) {
			byte[] timq = new byte[28];
			in.readFully(timq);
			if (!new String(timq, 0, 4, StandardCharsets.US_ASCII).equals("TIMQ")) {
				throw new IOException("not a TIMQ");
			}
			int type = ByteBuffer.wrap(timq, 4, 4).getInt();
			String twfid = new String(timq, 12, 16, StandardCharsets.US_ASCII).trim();
			log.add("TIMQ " + type + " " + twfid);
			boolean live = !ended.contains(twfid) && !sessions.getOrDefault(twfid, "").isEmpty();
			long[] bytes = traffic.getOrDefault(twfid, new long[2]);
			ByteBuffer ack = ByteBuffer.allocate(60);
			ack.put("ACKQ".getBytes(StandardCharsets.US_ASCII)).putInt(!live ? 3 : type == 4 ? 5 : 2);
			ack.position(40);
			ack.putLong(bytes[0]).putLong(bytes[1]).putInt(0);
			out.write(ack.array());
			if (!live) {
				client.close();
				return;
			}
		}
	}

	/**
	 * The RemoteApp query (plain TCP; records shaped like TLS, masked with RappConstants.XOR_KEY): after the
	 * handshake the client asks for a resource (op 4097, or 4098 for a document) with its TWFID; the gateway answers
	 * with the host to log on to (its RdpHost), the account and the program (rapp.ID=path;parameters;directory); for a
	 * document, the host and account only.
	 * Errors: 2 no live session, 1 no such resource, 4 no program for it (no host to start it on).
	 */
	private void remoteApp(Socket client) throws IOException {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			in.readFully(new byte[RappConstants.CLIENT_HELLO.length - 5]);
			for (int i = 0; i < 3; i++) {
				out.write(new byte[] {0x16, 3, 1, 0, 4, 0, 0, 0, 0});
			}
			in.readFully(new byte[RappConstants.CLIENT_FINISHED.length]);
			in.readFully(new byte[3]);
			byte[] query = new byte[in.readUnsignedShort()];
			in.readFully(query);
			mask(query);
			ByteBuffer q = ByteBuffer.wrap(query);
			int op = q.getShort(12);
			q.position(RappConstants.HEADER_LENGTH + 4);
			int rcId = q.getInt();
			String twfid = new String(query, q.position(), 16, StandardCharsets.US_ASCII).trim();
			String user = ended.contains(twfid) ? "" : sessions.getOrDefault(twfid, "");
			String[] app = data.getProperty("rapp." + rcId, "").split(";", -1);
			String[] account = data.getProperty("rdphost.account").split(":");
			int error = user.isEmpty() ? 2 : op == 4098 ? 0 : data.getProperty("rc." + rcId, "").isEmpty() ? 1 : app.length < 3 ? 4 : 0;
			log.add("RAPP " + op + " " + rcId + " " + user + " error " + error);
			int size = op == 4098 ? 482 : 1722;
			ByteBuffer reply = ByteBuffer.allocate(5 + RappConstants.HEADER_LENGTH + size);
			reply.put(new byte[] {0x17, 3, 1}).putShort((short) (RappConstants.HEADER_LENGTH + size));
			reply.put("_@RemoteApp@".getBytes(StandardCharsets.US_ASCII)).putShort((short) op).position(27);
			reply.putInt(size).putInt(rcId).put((byte) 2).put((byte) 0).putShort((short) error).putInt(1).putInt(1);
			reply.put(InetAddress.getLoopbackAddress().getAddress()).putShort((short) rdpHost.port());
			int start = reply.position();
			field(reply, error == 0 ? account[0] : "", start, 363);
			field(reply, error == 0 ? account[1] : "", start + 363, 97);
			if (op != 4098) {
				field(reply, error == 0 ? app[0] : "", start + 460, 260);
				field(reply, error == 0 ? app[1] : "", start + 720, 720);
				field(reply, error == 0 ? app[2] : "", start + 1440, 260);
			}
			byte[] answer = reply.array();
			byte[] body = java.util.Arrays.copyOfRange(answer, 5, answer.length);
			mask(body);
			System.arraycopy(body, 0, answer, 5, body.length);
			out.write(answer);
			if (error != 0) {
				in.readFully(new byte[5 + RappConstants.HEADER_LENGTH + 24]);
				log.add("RAPP error reported " + error);
			}
		}
	}

	/**
	 * The virtual desktop query: the client's hello (its TWFID at 44), the gateway's random (at 90), the client's
	 * (at 11); the key is the hex of MD5((client random xor gateway random) + the last 16 bytes of Other.sslctx),
	 * and RC4 with it covers the query (op 61697: rcId, TWFID) and the answer, a <ResourceInfo> after 24 bytes:
	 * state 3 (running) on the stand-in host for a vdi.ID resource, else state 5 (failed).
	 */
	private void virtualDesktop(Socket client) throws Exception {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] hello = new byte[RappConstants.TWFID_HELLO.length];
			in.readFully(hello, 5, hello.length - 5);
			String twfid = new String(hello, 44, 16, StandardCharsets.US_ASCII);
			byte[] serverHello = RappConstants.SERVER_HELLO.clone();
			byte[] serverRandom = new byte[16];
			random.nextBytes(serverRandom);
			System.arraycopy(serverRandom, 0, serverHello, 90, 16);
			out.write(serverHello);
			byte[] exchange = new byte[RappConstants.KEY_EXCHANGE.length];
			in.readFully(exchange);
			byte[] material = new byte[32];
			for (int i = 0; i < 16; i++) {
				material[i] = (byte) (exchange[11 + i] ^ serverRandom[i]);
			}
			byte[] sslctx = new BigInteger(data.getProperty("conf.Other.sslctx"), 16).toByteArray();
			System.arraycopy(sslctx, sslctx.length - 16, material, 16, 16);
			StringBuilder key = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(material)) {
				key.append(String.format("%02x", b));
			}
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			javax.crypto.spec.SecretKeySpec secret = new javax.crypto.spec.SecretKeySpec(key.toString().getBytes(StandardCharsets.US_ASCII), "ARCFOUR");
			in.readFully(new byte[3]);
			byte[] query = new byte[in.readUnsignedShort()];
			in.readFully(query);
			rc4.init(Cipher.DECRYPT_MODE, secret);
			query = rc4.doFinal(query);
			int rcId = ByteBuffer.wrap(query).getInt(20);
			boolean live = !ended.contains(twfid) && !sessions.getOrDefault(twfid, "").isEmpty()
					&& twfid.equals(new String(query, 24, 16, StandardCharsets.US_ASCII));
			boolean running = live && data.getProperty("vdi." + rcId) != null;
			String[] account = data.getProperty("rdphost.account").split(":");
			log.add("VDI " + rcId + (running ? " running" : " failed"));
			String info = "<ResourceInfo><ResId>" + rcId + "</ResId><State>" + (running ? 3 : 5) + "</State><ErrorCode>"
					+ (running ? 1 : 0) + "</ErrorCode><HostIp>127.0.0.1</HostIp><LoginMode>1</LoginMode><User>" + account[0]
					+ "</User><Domain></Domain><Pwd>" + account[1] + "</Pwd><Port>" + rdpHost.port() + "</Port></ResourceInfo>";
			byte[] answer = new byte[24 + info.length()];
			System.arraycopy(info.getBytes(StandardCharsets.US_ASCII), 0, answer, 24, info.length());
			rc4.init(Cipher.ENCRYPT_MODE, secret);
			out.write(ByteBuffer.allocate(5 + answer.length).put(new byte[] {0x17, 3, 1}).putShort((short) answer.length)
					.put(rc4.doFinal(answer)).array());
		}
	}

	private static void mask(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] ^= RappConstants.XOR_KEY[i % RappConstants.XOR_KEY.length];
		}
	}

	private static void field(ByteBuffer b, String text, int at, int size) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		b.position(at);
		b.put(bytes, 0, Math.min(bytes.length, size - 1));
		b.position(at + size);
	}

	/** Ends a user's sessions, as an administrator does on the gateway. */
	public void endSession(String user) {
		for (Map.Entry<String, String> session : sessions.entrySet()) {
			if (session.getValue().equals(user)) {
				ended.add(session.getKey());
			}
		}
	}

	/** A self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
	private static SSLContext tls() throws Exception {
		File dir = Files.createTempDirectory("gateway").toFile();
		File store = new File(dir, "gateway.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "365",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "gateway", "-keypass", "gateway")
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "gateway".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "gateway".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// client certificates are taken as presented; login_cert.csp checks their CN against the data file
		context.init(kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		return context;
	}

	/** Puts a file into an EasyFile storage (STORAGE/PATH), as the user would from another device. */
	public void putFile(String path, String text) throws IOException {
		files.put(path, text);
	}

	/** The bytes of a file of an EasyFile storage (STORAGE/PATH). */
	public byte[] file(String path) throws IOException {
		return files.get(path);
	}

	/** Makes each piece of an EasyFile download take this long, as over a slow line. */
	public void slowDownloads(long millisPerPiece) {
		files.pieceMillis = millisPerPiece;
	}

	/** The port of the host behind the remote desktop resources (a desktop account names it with 127.0.0.1). */
	public int rdpHostPort() {
		return rdpHost.port();
	}

	/** A program on the remote host plays this sound (PCM, 16 bits, 22050 Hz, mono). */
	public void rdpPlay(byte[] pcm) throws IOException {
		rdpHost.play(pcm);
	}

	/** The RDP host sends the sessions an update larger than the tablet's memory holds. */
	public void rdpOversize() throws IOException {
		rdpHost.oversize();
	}

	/** What the RDP host heard from the tablet's microphone so far. */
	public byte[] rdpHeard() {
		synchronized (rdpHost.heard) {
			return rdpHost.heard.toByteArray();
		}
	}

	/** A program on the remote host asks the tablet for a photo from its gallery; the photos it received. */
	public List<byte[]> rdpAskPhoto() throws IOException {
		rdpHost.askPhoto(1);
		return rdpHost.photos;
	}

	/** A program on the remote host copies this text to the clipboard. */
	public void rdpCopy(String text) throws IOException {
		rdpHost.copy(text);
	}

	/** The program last started in each remote session stops responding: the host reports it busy. */
	public void rdpHang() throws IOException {
		rdpHost.hang();
	}

	/** Drops the links of the remote sessions, as a network failure would. */
	public void breakRdpLinks() throws IOException {
		rdpHost.breakLinks();
	}

	/** Queues the data file's MDM command NAME (mdm.command.NAME) for the enrolled devices and wakes them. */
	public String mdmPush(String name) {
		return mdm.push(name);
	}

	/** The last MDM reply to a RequestType, or the last alert of a kind (root_type, applist_status). */
	public com.dd.plist.NSDictionary mdmReply(String type) {
		return mdm.reply(type);
	}

	public int port() {
		return front.getLocalPort();
	}

	/** The requests served so far, "METHOD path?query" each. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	public void stop() {
		if (front.isClosed()) {
			return;
		}
		try {
			front.close();
			rdpHost.stop();
			mdm.stop();
		} catch (IOException e) {
			// already closed
		}
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		log.add(request);
		System.out.println("gateway: " + request);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String twfid = cookie(exchange, "TWFID");
		if (twfid != null) {
			traffic.computeIfAbsent(twfid, k -> new long[2])[1] += body.length;
		}
		// an EasyFile put and the log report are bytes; the other requests are forms
		Map<String, String> form = path.startsWith("/efs/") || path.equals("/com/bugreport.php")
				? new HashMap<String, String>() : parseForm(new String(body, StandardCharsets.UTF_8));
		if (body.length > 0 && path.equals("/com/bugreport.php")) {
			System.out.println("gateway: log report of " + body.length + " bytes");
		}
		if (path.equals("/")) {
			String line = "https://127.0.0.1:" + port() + "/portal/";
			reply(exchange, 200, "text/html", "<html><script>setTimeout(\"window.location='" + line + "'\",0);</script></html>");
		} else if (path.equals("/com/module.xml")) {
			StringBuilder xml = new StringBuilder("<Modules>");
			for (String name : data.getProperty("module.names").split(",")) {
				xml.append("<Module><ModuleName>").append(name.trim()).append("</ModuleName><Version>")
						.append(data.getProperty("module.version")).append("</Version><BugReport>https://127.0.0.1:")
						.append(port()).append("/com/bugreport.php</BugReport></Module>");
			}
			reply(exchange, 200, "text/xml", xml.append("</Modules>").toString());
		} else if (path.equals("/por/login_auth.csp")) {
			StringBuilder xml = new StringBuilder("<Auth>");
			for (String key : data.stringPropertyNames()) {
				if (key.startsWith("auth.")) {
					String name = key.substring(5);
					xml.append('<').append(name).append('>').append(data.getProperty(key)).append("</").append(name).append('>');
				}
			}
			xml.append("<RSA_ENCRYPT_KEY>").append(rsaKey.getModulus().toString(16).toUpperCase()).append("</RSA_ENCRYPT_KEY>");
			xml.append("<RSA_ENCRYPT_EXP>").append(rsaKey.getPublicExponent()).append("</RSA_ENCRYPT_EXP>");
			String issued = String.format("%016x", random.nextLong());
			sessions.put(issued, "");
			exchange.getResponseHeaders().add("Set-Cookie", "TWFID=" + issued + "; path=/");
			reply(exchange, 200, "text/xml", xml.append("</Auth>").toString());
		} else if (path.equals("/por/rand_code.csp")) {
			String code = String.format("%04d", random.nextInt(10000));
			captchas.put(String.valueOf(cookie(exchange, "TWFID")), code);
			BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			// seven-segment digits, drawn with rectangles: no fonts needed on a headless machine
			int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
			int[][] boxes = {{1, 0, 6, 1}, {7, 1, 1, 6}, {7, 8, 1, 6}, {1, 14, 6, 1}, {0, 8, 1, 6}, {0, 1, 1, 6}, {1, 7, 6, 1}};
			for (int i = 0; i < code.length(); i++) {
				int bits = segments[code.charAt(i) - '0'];
				for (int seg = 0; seg < 7; seg++) {
					if ((bits & (1 << seg)) != 0) {
						g.fillRect(8 + i * 18 + boxes[seg][0], 7 + boxes[seg][1], boxes[seg][2], boxes[seg][3]);
					}
				}
			}
			g.dispose();
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				png.writeTo(out);
			}
		} else if (path.equals("/com/bugreport.php")) {
			synchronized (reports) {
				reports.add(body);
				reply(exchange, 200, "text/plain", "[BUGID] " + reports.size());
			}
		} else if (path.equals("/por/login_psw.csp")) {
			reply(exchange, 200, "text/xml", loginPassword(exchange, form));
		} else if (path.equals("/por/login_cert.csp")) {
			reply(exchange, 200, "text/xml", loginCertificate((HttpsExchange) exchange));
		} else if (path.equals("/por/hardid.csp") || path.equals("/por/submithid.csp") || path.equals("/por/login_hid.csp")) {
			reply(exchange, 200, "text/xml", hardwareId(cookie(exchange, "TWFID"), path, form.getOrDefault("hid", "")));
		} else if (path.equals("/por/login_dingtalk.csp")) {
			reply(exchange, 200, "text/xml", loginDingtalk(cookie(exchange, "TWFID"), form.getOrDefault("dingtalk_code", "")));
		} else if (path.equals("/por/login_radius.csp")) {
			reply(exchange, 200, "text/xml", loginSecondStep(cookie(exchange, "TWFID"), 6,
					form.getOrDefault("svpn_inputradius", "")));
		} else if (path.equals("/por/login_token.csp")) {
			reply(exchange, 200, "text/xml", loginSecondStep(cookie(exchange, "TWFID"), 7,
					form.getOrDefault("svpn_inputtoken", "")));
		} else if (path.equals("/por/login_sms.csp")) {
			String user = sessions.getOrDefault(String.valueOf(cookie(exchange, "TWFID")), "");
			reply(exchange, 200, "text/html", "<script>\nvar g_DisableTime = \"" + data.getProperty("sms.countdown", "30")
					+ "\";\nvar phone = \"" + data.getProperty("sms." + user, "") + "\";\n</script>");
		} else if (path.equals("/por/post_sms.csp")) {
			reply(exchange, 200, "text/plain", postSms(cookie(exchange, "TWFID")));
		} else if (path.equals("/por/login_sms1.csp")) {
			reply(exchange, 200, "text/xml", loginSms(cookie(exchange, "TWFID"), form.getOrDefault("svpn_inputsms", "")));
		} else if (path.equals("/por/conf.csp")) {
			reply(exchange, 200, "text/xml", conf(sessions.getOrDefault(String.valueOf(twfid), "")));
		} else if (path.equals("/por/rclist.csp")) {
			reply(exchange, 200, "text/xml", resources());
		} else if (path.startsWith("/por/svpnrcico/") || path.equals(data.getProperty("conf.Logo.LogoPath"))) {
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.fillRect(4, 4, 24, 24);
			g.dispose();
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				png.writeTo(out);
			}
		} else if (path.equals("/por/logout.csp")) {
			if (twfid != null) {
				sessions.remove(twfid);
			}
			reply(exchange, 200, "text/plain", "");
		} else if (path.equals("/por/vip.csp")) {
			if (twfid == null || sessions.getOrDefault(twfid, "").isEmpty() || ended.contains(twfid)) {
				reply(exchange, 403, "text/plain", "no session");
			} else {
				reply(exchange, 200, "text/plain", virtualIps.computeIfAbsent(twfid, k -> "10.8.0." + (virtualIps.size() + 2)));
			}
		} else if (path.equals("/por/applist.csp")) {
			StringBuilder xml = new StringBuilder("<AppList>");
			for (String key : new java.util.TreeSet<String>(data.stringPropertyNames())) {
				if (key.startsWith("app.")) {
					String[] f = data.getProperty(key).split(";");
					xml.append("<App><app_id>").append(key.substring(4)).append("</app_id><app_name>").append(f[0])
							.append("</app_name><app_mark>").append(f[2]).append("</app_mark><pkg_name>").append(f[1])
							.append("</pkg_name><version>").append(f[3]).append("</version><size>").append(apk(f[1]).length)
							.append(" B</size><time>").append(f[4]).append("</time><note>").append(f[5]).append("</note></App>");
				}
			}
			reply(exchange, 200, "text/xml", xml.append("</AppList>").toString());
		} else if (path.startsWith("/mobileapp/") && path.endsWith(".pkg")) {
			String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
			String app = data.getProperty("app." + id);
			if (app == null || !sessions.containsKey(path.split("/")[2])) {
				reply(exchange, 404, "text/plain", "no such app");
			} else {
				byte[] bytes = apk(app.split(";")[1]);
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		} else if (path.equals("/por/history_login.csp")) {
			reply(exchange, 200, "text/xml", "<WebSecLogin>" + loginHistory(form.getOrDefault("user_name", "")) + "</WebSecLogin>");
		} else if (path.equals("/por/changepwd.csp")) {
			reply(exchange, 200, "text/plain", changePassword(sessions.getOrDefault(String.valueOf(twfid), ""),
					form.getOrDefault("pripsw", ""), form.getOrDefault("newpsw", "")));
		} else if (path.equals("/por/perssoinfo.csp")) {
			String user = sessions.getOrDefault(String.valueOf(twfid), "");
			StringBuilder js = new StringBuilder("var ssoStore = [");
			for (String key : new java.util.TreeSet<String>(data.stringPropertyNames())) {
				if (key.startsWith("sso." + user + ".")) {
					String[] f = data.getProperty(key).split(";", 2);
					js.append(js.charAt(js.length() - 1) == '[' ? "" : ",").append("{id:\"").append(key.substring(key.lastIndexOf('.') + 1))
							.append("\",name:\"").append(f[0]).append("\",account:\"").append(f[1])
							.append("\",type:\"1\",service:\"REMOTEAPP\"}");
				}
			}
			reply(exchange, 200, "text/html", js.append("];\nvar objTable = {};").toString());
		} else if (path.equals("/por/chgSsoInfo.csp")) {
			String user = sessions.getOrDefault(String.valueOf(twfid), "");
			int count = Integer.parseInt(form.getOrDefault("len", "0"));
			for (int i = 0; i < count; i++) {
				String key = "sso." + user + "." + form.get("rcId_" + i);
				if (data.getProperty(key) != null) {
					data.setProperty(key, data.getProperty(key).split(";", 2)[0] + ";" + form.get("ssoName"));
				}
			}
			reply(exchange, 200, "text/plain", "0");
		} else if (path.equals("/por/timequery.csp")) {
			reply(exchange, 200, "text/plain", "");
		} else if (path.equals("/por/emm_auth.csp") || path.equals("/por/check_emm.csp")) {
			// EMM authorization is AuthorManager's check, which stays in force: this stand-in grants none
			Matcher random = Pattern.compile("<key>random</key>\\s*<integer>(-?\\d+)</integer>").matcher(
					new String(Base64.getDecoder().decode(form.getOrDefault("auth_info", "")), StandardCharsets.UTF_8));
			String refusal = Base64.getEncoder().encodeToString(("<auth><ret>-1</ret><interval>0</interval><rank>0</rank><random>"
					+ (random.find() ? random.group(1) : "0") + "</random></auth>").getBytes(StandardCharsets.UTF_8));
			reply(exchange, 200, "text/xml", path.contains("check") ? refusal
					: "<Auth><Result>0</Result><Note></Note><AuthInfo>" + refusal + "</AuthInfo></Auth>");
		} else if (path.equals("/por/mdm_register.csp") && sessions.containsKey(String.valueOf(twfid))) {
			try {
				reply(exchange, 200, "text/xml", mdm.register(sessions.get(twfid), form.get("mobileid"), port()));
			} catch (Exception e) {
				reply(exchange, 500, "text/plain", e.toString());
			}
		} else if (path.startsWith("/por/mdm_") && path.endsWith(".mdm")) {
			byte[] answer;
			try {
				answer = mdm.serve((HttpsExchange) exchange, path, body);
			} catch (Exception e) {
				answer = null;
			}
			reply(exchange, answer == null ? 403 : 200, "application/x-apple-aspen-mdm",
					answer == null ? "" : new String(answer, StandardCharsets.UTF_8));
		} else if (path.startsWith("/efs/")) {
			files.serve(exchange, sessions.get(String.valueOf(twfid)), body);
		} else {
			reply(exchange, 404, "text/plain", "not found");
		}
	}

	/**
	 * Changes the session user's password: 0 done, 1 the old one is wrong, 20 + 1 shorter than the
	 * conf.Other.psw_minlen the data file sets (the strategy bit of the minimum length).
	 */
	private String changePassword(String user, String old, String next) {
		if (user.isEmpty() || !old.equals(data.getProperty("user." + user))) {
			return "1";
		}
		if (next.length() < Integer.parseInt(data.getProperty("conf.Other.psw_minlen", "0"))) {
			return "21";
		}
		data.setProperty("user." + user, next);
		return "0";
	}

	/** The user's last password login: result, time, type (1 password), system (1 Android), address, failures. */
	private String loginHistory(String user) {
		long[] history = logins.getOrDefault(user, new long[4]);
		return "<LastLoginRes>" + history[1] + "</LastLoginRes><LastLoginTime>" + history[0] + "</LastLoginTime>"
				+ "<LastLoginType>1</LastLoginType><LastOsType>1</LastOsType><LastLoginIp>127.0.0.1</LastLoginIp>"
				+ "<LastLoginFails>" + history[2] + "</LastLoginFails><LastLoginSuccTime>" + history[3] + "</LastLoginSuccTime>";
	}

	/** An app's package file: a zip whose manifest names the package (the installer is the host's). */
	private static byte[] apk(String packageName) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"" + packageName + "\"/>").getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** The session's configuration: the user's login name and the conf.Section.key entries of the data file. */
	private String conf(String user) {
		Map<String, StringBuilder> sections = new java.util.TreeMap<String, StringBuilder>();
		sections.put("Other", new StringBuilder("<login_name>" + user + "</login_name>"));
		sections.put("WebSecLogin", new StringBuilder(loginHistory(user)));
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("conf.")) {
				String[] parts = key.substring(5).split("\\.", 2);
				sections.computeIfAbsent(parts[0], k -> new StringBuilder()).append('<').append(parts[1]).append('>')
						.append(data.getProperty(key)).append("</").append(parts[1]).append('>');
			}
		}
		StringBuilder xml = new StringBuilder("<Conf>");
		for (Map.Entry<String, StringBuilder> section : sections.entrySet()) {
			xml.append('<').append(section.getKey()).append('>').append(section.getValue()).append("</")
					.append(section.getKey()).append('>');
		}
		return xml.append("</Conf>").toString();
	}

	/**
	 * The resource list: group.ID=name and rc.ID=name;type;svc;host;port;group[;attr] entries (an empty one is left
	 * out; attr 1 marks an L3VPN-only resource).
	 */
	private String resources() {
		StringBuilder rcs = new StringBuilder();
		StringBuilder groups = new StringBuilder();
		for (String key : new java.util.TreeSet<String>(data.stringPropertyNames())) {
			String value = data.getProperty(key);
			if (value.isEmpty()) {
				continue;
			}
			if (key.startsWith("group.")) {
				groups.append("<Group id=\"").append(key.substring(6)).append("\" name=\"").append(value)
						.append("\" show_note=\"0\"/>");
			} else if (key.startsWith("rc.")) {
				String[] f = value.split(";");
				rcs.append("<Rc id=\"").append(key.substring(3)).append("\" name=\"").append(f[0]).append("\" type=\"")
						.append(f[1]).append("\" svc=\"").append(f[2]).append("\" host=\"").append(f[3])
						.append("\" port=\"").append(f[4]).append("\" rc_grp_id=\"").append(f[5])
						.append("\" attr=\"").append(f.length > 6 ? f[6] : "0").append("\" proto=\"0\" enable_disguise=\"0\" note=\"\" rc_logo=\"\" app_path=\"\"/>");
			}
		}
		return "<Resource><Rcs>" + rcs + "</Rcs><RcGroups>" + groups + "</RcGroups><Dns data=\"" + data.getProperty("dns.data", "")
				+ "\" filter=\"" + data.getProperty("dns.filter", "") + "\" dnsserver=\"" + data.getProperty("dns.dnsserver", "")
				+ "\"/></Resource>";
	}

	/** Checks the user's password (RSA-encrypted with the key login_auth.csp gave when encrypt=1) against the data file. */
	private String loginPassword(HttpExchange exchange, Map<String, String> form) {
		String twfid = cookie(exchange, "TWFID");
		if (twfid == null || !sessions.containsKey(twfid)) {
			return authResult(0, "Session expired, please connect again", 1);
		}
		String user = form.getOrDefault("svpn_name", "");
		String password = form.getOrDefault("svpn_password", "");
		if ("1".equals(data.getProperty("auth.RndImg"))
				&& (!captchas.containsKey(twfid) || !captchas.remove(twfid).equals(form.get("svpn_rand_code")))) {
			return authResult(0, "Wrong verification code", 1);
		}
		try {
			if ("1".equals(form.get("encrypt"))) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, rsaPrivate);
				byte[] sealed = new BigInteger(password, 16).toByteArray();
				int size = (rsaKey.getModulus().bitLength() + 7) / 8;
				byte[] block = new byte[size];
				System.arraycopy(sealed, Math.max(0, sealed.length - size), block, Math.max(0, size - sealed.length),
						Math.min(size, sealed.length));
				password = new String(cipher.doFinal(block), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return authResult(0, "Invalid password encryption", 1);
		}
		long[] history = logins.computeIfAbsent(user, k -> new long[4]);
		history[0] = System.currentTimeMillis() / 1000;
		if (user.isEmpty() || !password.equals(data.getProperty("user." + user))) {
			history[1] = 0;
			history[2]++;
			return authResult(0, "Invalid username or password", 1);
		}
		history[1] = 1;
		history[3] = history[0];
		sessions.put(twfid, user);
		if (data.getProperty("sms." + user) != null) {
			smsCodes.put(twfid, "");
			return authResult(1, "", 1, 2);
		}
		if (data.getProperty("radius." + user) != null) {
			String question = data.getProperty("radius." + user).split(":", 2)[0];
			return authResult(1, "", 1, 6).replace("</Auth>", "<ChallengeMsg>" + question + "</ChallengeMsg></Auth>");
		}
		if (data.getProperty("token." + user) != null) {
			String totp = "<NextServiceSubType>totp</NextServiceSubType><TotpStatus>Bound</TotpStatus>";
			if (data.getProperty("tokenbind." + user) != null && !boundTokens.contains(user)) {
				// the secret is issued at the first login, for the user's authenticator app
				totp = "<NextServiceSubType>totp</NextServiceSubType><TotpStatus>Unbind</TotpStatus><User>" + user
						+ "</User><Secret>" + data.getProperty("token." + user) + "</Secret><Period>30</Period>"
						+ "<Digits>6</Digits><Algorithm>SHA1</Algorithm><issuer>Gateway</issuer>";
			}
			return authResult(1, "", 1, 7).replace("</Auth>", totp + "</Auth>");
		}
		if (data.getProperty("hid." + user) != null) {
			return authResult(1, "", 1, 4);
		}
		if (data.getProperty("emm." + user) != null) {
			return authResult(1, "", 1, 10);
		}
		// the gateway offers device management when the data file says mdm=1
		return authResult(1, "", 1).replace("</Auth>", "<SuportMDM>" + data.getProperty("mdm", "0") + "</SuportMDM></Auth>");
	}

	/** The user named by the client certificate's CN (cert.CN = user in the data file). */
	private String loginCertificate(HttpsExchange exchange) {
		String twfid = cookie(exchange, "TWFID");
		if (twfid == null || !sessions.containsKey(twfid)) {
			return authResult(0, "Session expired, please connect again", 0);
		}
		String cn = null;
		try {
			X509Certificate cert = (X509Certificate) exchange.getSSLSession().getPeerCertificates()[0];
			for (String part : cert.getSubjectX500Principal().getName().split(",")) {
				if (part.trim().startsWith("CN=")) {
					cn = part.trim().substring(3);
				}
			}
		} catch (Exception e) {
			return authResult(0, "No client certificate", 0);
		}
		String user = cn == null ? null : data.getProperty("cert." + cn);
		if (user == null) {
			return authResult(0, "Certificate not accepted", 0);
		}
		sessions.put(twfid, user);
		return authResult(1, "", 0);
	}

	/**
	 * The hardware id step: hardid.csp answers the stage (1: none bound yet, submit it; 2: log in with it),
	 * submithid.csp binds the device's id to the user, login_hid.csp lets in only the bound id.
	 */
	private String hardwareId(String twfid, String path, String hid) {
		String user = twfid == null ? null : sessions.get(twfid);
		if (user == null || user.isEmpty()) {
			return authResult(0, "Session expired, please connect again", 4);
		}
		if (path.endsWith("hardid.csp")) {
			return authResult(boundHids.containsKey(user) ? 2 : 1, "", 4, 4);
		}
		if (path.endsWith("submithid.csp")) {
			boundHids.put(user, hid);
			return authResult(1, "", 4);
		}
		return hid.equals(boundHids.get(user)) ? authResult(1, "", 4) : authResult(0, "This device is not allowed", 4);
	}

	/** A DingTalk authorization code names its user (dingtalk.CODE = user); each code serves once. */
	private String loginDingtalk(String twfid, String code) {
		if (twfid == null || !sessions.containsKey(twfid)) {
			return authResult(0, "Session expired, please connect again", 11);
		}
		String user = data.getProperty("dingtalk." + code);
		if (user == null || !usedCodes.add(code)) {
			return authResult(0, "Invalid DingTalk code", 11);
		}
		sessions.put(twfid, user);
		return authResult(1, "", 11);
	}

	/** The RADIUS answer (radius.USER = question:answer) or the current TOTP code (token.USER = the secret, base32). */
	private String loginSecondStep(String twfid, int type, String input) {
		String user = twfid == null ? null : sessions.get(twfid);
		if (user == null || user.isEmpty()) {
			return authResult(0, "Session expired, please connect again", type);
		}
		boolean right = type == 6
				? input.equals(data.getProperty("radius." + user, ":").split(":", 2)[1])
				: input.equals(totp(user, 0)) || input.equals(totp(user, -1));
		if (right && type == 7) {
			boundTokens.add(user);
		}
		return right ? authResult(1, "", type) : authResult(0, type == 6 ? "Wrong answer" : "Invalid token code", type);
	}

	/** The user's TOTP code (RFC 6238: HMAC-SHA1, 30 s, 6 digits) for this time step plus the given offset. */
	public String totp(String user, int offset) {
		try {
			String base32 = data.getProperty("token." + user, "").toUpperCase();
			java.io.ByteArrayOutputStream secret = new java.io.ByteArrayOutputStream();
			int buffer = 0;
			int bits = 0;
			for (char ch : base32.toCharArray()) {
				buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch);
				bits += 5;
				if (bits >= 8) {
					secret.write((buffer >> (bits - 8)) & 0xff);
					bits -= 8;
				}
			}
			long step = System.currentTimeMillis() / 30000 + offset;
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
			mac.init(new javax.crypto.spec.SecretKeySpec(secret.toByteArray(), "HmacSHA1"));
			byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
			int at = hash[hash.length - 1] & 0xf;
			int code = ((hash[at] & 0x7f) << 24) | ((hash[at + 1] & 0xff) << 16) | ((hash[at + 2] & 0xff) << 8) | (hash[at + 3] & 0xff);
			return String.format("%06d", code % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a fresh code to the phone of a user who owes one: printed, as the SMS it stands for. "0" when sent. */
	private String postSms(String twfid) {
		if (twfid == null || !smsCodes.containsKey(twfid)) {
			return "1";
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(twfid, code);
		System.out.println("gateway: SMS to " + data.getProperty("sms." + sessions.get(twfid)) + ": " + code);
		return "0";
	}

	private String loginSms(String twfid, String code) {
		String expected = twfid == null ? null : smsCodes.get(twfid);
		if (expected == null || expected.isEmpty() || !expected.equals(code)) {
			return authResult(0, "Invalid SMS code", 2);
		}
		smsCodes.remove(twfid);
		return authResult(1, "", 2);
	}

	/** The SMS code last sent to this user. */
	public String smsCode(String user) {
		for (Map.Entry<String, String> session : sessions.entrySet()) {
			if (session.getValue().equals(user) && smsCodes.containsKey(session.getKey())) {
				return smsCodes.get(session.getKey());
			}
		}
		return null;
	}

	private static String authResult(int result, String note, int curAuth) {
		return authResult(result, note, curAuth, -1);
	}

	private static String authResult(int result, String note, int curAuth, int nextAuth) {
		return "<Auth><Result>" + result + "</Result><Note>" + note + "</Note><CurAuth>" + curAuth
				+ "</CurAuth><NextAuth>" + nextAuth + "</NextAuth></Auth>";
	}

	private static String cookie(HttpExchange exchange, String name) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
			for (String pair : header.split(";")) {
				String[] nv = pair.trim().split("=", 2);
				if (nv.length == 2 && nv[0].equals(name)) {
					return nv[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nv = pair.split("=", 2);
			if (nv.length == 2) {
				form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String twfid = cookie(exchange, "TWFID");
		if (twfid != null) {
			traffic.computeIfAbsent(twfid, k -> new long[2])[0] += bytes.length;
		}
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		Gateway gateway = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("gateway listening on 127.0.0.1:" + gateway.port());
	}
}
