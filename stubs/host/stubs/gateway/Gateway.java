package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SSL-VPN gateway, which can't be had: a small HTTPS server on 127.0.0.1 only, answering what the
 * client sends from its data file (gateway.properties beside this file). Start it with
 * java -cp target/test-classes stubs.gateway.Gateway PORT
 * after mvn -B -q test-compile; tests start it in-process on a free port.
 */
public class Gateway {
	private final Properties data = new Properties();
	private final HttpsServer server;
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final RSAPublicKey rsaKey;
	private final SecureRandom random = new SecureRandom();

	public Gateway(int port) throws Exception {
		try (InputStream in = Gateway.class.getResourceAsStream("gateway.properties")) {
			data.load(in);
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		rsaKey = (RSAPublicKey) generator.generateKeyPair().getPublic();

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", this::handle);
		server.start();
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
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The requests served so far, "METHOD path?query" each. */
	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		log.add(request);
		System.out.println("gateway: " + request);
		exchange.getRequestBody().readAllBytes();
		if (path.equals("/")) {
			String line = "https://127.0.0.1:" + port() + "/portal/";
			reply(exchange, 200, "text/html", "<html><script>setTimeout(\"window.location='" + line + "'\",0);</script></html>");
		} else if (path.equals("/com/module.xml")) {
			StringBuilder xml = new StringBuilder("<Modules>");
			for (String name : data.getProperty("module.names").split(",")) {
				xml.append("<Module><ModuleName>").append(name.trim()).append("</ModuleName><Version>")
						.append(data.getProperty("module.version")).append("</Version></Module>");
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
			exchange.getResponseHeaders().add("Set-Cookie", "TWFID=" + new BigInteger(64, random).toString(16) + "; path=/");
			reply(exchange, 200, "text/xml", xml.append("</Auth>").toString());
		} else {
			reply(exchange, 404, "text/plain", "not found");
		}
	}

	private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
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
