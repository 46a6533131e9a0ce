/*
 * Keeps each storage as a folder under a temporary directory made at construction. serve reads the
 * query and the body's newline-separated names, resolves the requested directory inside the user's
 * part of the storage, and passes them to run. A Failure, an existing target or a missing file
 * becomes a 400 whose body is a numeric code. put and done share the NAME.~EFD sibling, so an
 * upload sends offset 0 first, then its later pieces, then done.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the gateway's EasyFile storage (the cloud file service behind libefs, whose protocol is not in the
 * tree): a folder for each storage of the configuration's PrivatePath/PublicPath, the private one holding a folder
 * per user. It answers /efs/OP?storage=ID&path=DIR requests of the session's user: list, find, mkdir, rename,
 * delete, copy, move, size, get (from an offset), put (appends to NAME.~EFD) and done (NAME.~EFD becomes NAME).
 * A failure answers 400 with the EFSConstants code; data file entries file.STORAGE/PATH=TEXT seed the files.
 */
class FileStore {
	private final Path root;
	private final String privateStorage;
	/** How long each piece of a download takes, as over a slow line. */
	volatile long pieceMillis;

	FileStore(Properties data) throws IOException {
		root = Files.createTempDirectory("gateway-files");
		Matcher id = Pattern.compile("<storage_id>(\\d+)</storage_id>").matcher(data.getProperty("conf.RemoteApp.PrivatePath", ""));
		privateStorage = id.find() ? id.group(1) : null;
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("file.")) {
				put(key.substring(5), data.getProperty(key));
			}
		}
	}

	/** Puts a file into a storage (STORAGE/PATH, the private storage's users as its folders). */
	void put(String path, String text) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes of a file of a storage (STORAGE/PATH). */
	byte[] get(String path) throws IOException {
		return Files.readAllBytes(root.resolve(path));
	}

	/** Whether the user's part of the storage has this file. */
	boolean exists(String user, String storage, String path) throws IOException {
		try {
			return !user.isEmpty() && Files.isRegularFile(resolve(user, storage, path));
		} catch (Failure e) {
			return false;
		}
	}

	/** The file a request names, inside the user's part of the storage. */
	private Path resolve(String user, String storage, String path) throws Failure, IOException {
		Path base = root.resolve(storage);
		if (storage.equals(privateStorage)) {
			base = base.resolve(user);
		}
		Files.createDirectories(base);
		Path file = base.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(base)) {
			throw new Failure(6);
		}
		return file;
	}

	void serve(HttpExchange exchange, String user, byte[] body) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nv = pair.split("=", 2);
			query.put(nv[0], nv.length == 2 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
		}
		String op = exchange.getRequestURI().getPath().substring("/efs/".length());
		List<String> names = new ArrayList<String>();
		for (String name : new String(body, StandardCharsets.UTF_8).split("\n")) {
			if (!name.isEmpty() && !op.equals("put")) {
				names.add(name);
			}
		}
		byte[] answer;
		int code = 200;
		try {
			if (user == null || user.isEmpty()) {
				throw new Failure(11);
			}
			Path dir = resolve(user, query.getOrDefault("storage", ""), query.getOrDefault("path", "/"));
			answer = run(op, user, dir, query, names, body);
		} catch (Failure e) {
			code = 400;
			answer = String.valueOf(e.code).getBytes(StandardCharsets.UTF_8);
		} catch (FileAlreadyExistsException e) {
			code = 400;
			answer = "3".getBytes(StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			code = 400;
			answer = "21".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private byte[] run(String op, String user, Path dir, Map<String, String> query, List<String> names, byte[] body)
			throws IOException, Failure {
		switch (op) {
		case "list":
			return listing(dir, dir, false);
		case "find":
			return listing(dir, dir, true, query.getOrDefault("key", "").toLowerCase());
		case "mkdir":
			Files.createDirectory(dir.resolve(query.get("name")));
			return new byte[0];
		case "rename":
			Files.move(dir.resolve(query.get("name")), dir.resolve(query.get("to")));
			return new byte[0];
		case "delete":
			for (String name : names) {
				delete(dir.resolve(name));
			}
			return new byte[0];
		case "copy":
		case "move":
			Path target = resolve(user, query.getOrDefault("tostorage", ""), query.getOrDefault("topath", "/"));
			boolean overwrite = "1".equals(query.get("overwrite"));
			for (String name : names) {
				if (Files.exists(target.resolve(name)) && !overwrite) {
					throw new Failure(3);
				}
				delete(target.resolve(name));
				if (op.equals("move")) {
					Files.move(dir.resolve(name), target.resolve(name));
				} else {
					copy(dir.resolve(name), target.resolve(name));
				}
			}
			return new byte[0];
		case "size":
			return String.valueOf(Files.exists(dir) ? Files.size(dir) : 0).getBytes(StandardCharsets.UTF_8);
		case "get":
			try {
				Thread.sleep(pieceMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] all = Files.readAllBytes(dir);
			int from = Math.min(all.length, Integer.parseInt(query.getOrDefault("offset", "0")));
			int length = Integer.parseInt(query.getOrDefault("length", String.valueOf(all.length)));
			return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + length));
		case "put":
			Path part = dir.resolveSibling(dir.getFileName() + ".~EFD");
			if ("0".equals(query.get("offset"))) {
				Files.deleteIfExists(part);
			}
			Files.write(part, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return new byte[0];
		case "done":
			if (Files.exists(dir) && !"1".equals(query.get("overwrite"))) {
				throw new Failure(3);
			}
			Files.move(dir.resolveSibling(dir.getFileName() + ".~EFD"), dir, StandardCopyOption.REPLACE_EXISTING);
			return new byte[0];
		default:
			throw new Failure(13);
		}
	}

	private byte[] listing(Path dir, Path from, boolean recursive, String... key) throws IOException, Failure {
		if (!Files.isDirectory(dir)) {
			throw new Failure(21);
		}
		StringBuilder xml = new StringBuilder("<root><status>0</status><data>");
		try (Stream<Path> files = recursive ? Files.walk(dir).skip(1) : Files.list(dir)) {
			for (Path file : (Iterable<Path>) files.sorted()::iterator) {
				String name = from.relativize(file).toString();
				if (recursive && !file.getFileName().toString().toLowerCase().contains(key[0])) {
					continue;
				}
				xml.append("<file name=\"").append(name.replace("&", "&amp;").replace("\"", "&quot;"))
						.append("\" type=\"").append(Files.isDirectory(file) ? 1 : 0).append("\" size=\"")
						.append(Files.isDirectory(file) ? 0 : Files.size(file)).append("\" last_modify=\"")
						.append(Files.getLastModifiedTime(file).toMillis() / 1000).append("\"/>");
			}
		}
		String done = xml.toString().endsWith("<data>") ? xml.toString().replace("<data>", "<data/>") : xml + "</data>";
		return (done + "</root>").getBytes(StandardCharsets.UTF_8);
	}

	private static void delete(Path file) throws IOException {
		if (Files.exists(file)) {
			try (Stream<Path> all = Files.walk(file)) {
				for (Path each : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(each);
				}
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> all = Files.walk(from)) {
			for (Path each : (Iterable<Path>) all::iterator) {
				Files.copy(each, to.resolve(from.relativize(each).toString()));
			}
		}
	}

	/** A refused request and its EFSConstants code. */
	private static class Failure extends Exception {
		final int code;

		Failure(int code) {
			this.code = code;
		}
	}
}
