// Stand-in for the ad server (an ad service, not rebuilt): a small HTTP server on 127.0.0.1 that serves the
// manifests, ad bodies and asset files in stubs/host/data/, with {base} in text files replaced by its own url.
package com.pelmevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POST /manifest/APP_ID: data/manifest/APP_ID.json with an ETag, 304 on a matching If-None-Match.
 * GET /ads/.../ZONE;...: data/ads/ZONE.html, the zone being the last path segment up to
 * its first ';' (doubleclick's /ads/CODE/ZONE;k=v;ord=N, mapped /ads/ZONE), or the "zone" query item.
 * GET /assets/FILE: data/assets/FILE. Anything under /track/ or /analytics: 200, empty.
 * Anything else, or a file that is not there: 404.
 */
public class AdServer {
	private static final Path DATA = Paths.get("stubs", "host", "data");

	private final HttpServer server;
	private final ExecutorService executor;
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

	private AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AdServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static AdServer start() {
		try {
			AdServer s = new AdServer();
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public List<String> hits() {
		synchronized (hits) {
			return new ArrayList<String>(hits);
		}
	}

	public List<String> bodies() {
		synchronized (bodies) {
			return new ArrayList<String>(bodies);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		synchronized (hits) {
			hits.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
			bodies.add(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		}
		try {
			if (path.startsWith("/manifest/")) {
				manifest(ex, path.substring("/manifest/".length()));
			} else if (path.startsWith("/ads/")) {
				String zone = queryItem(query, "zone");
				if (zone == null) {
					zone = path.substring(path.lastIndexOf('/') + 1);
					zone = zone.contains(";") ? zone.substring(0, zone.indexOf(';')) : zone;
				}
				Path file = DATA.resolve("ads").resolve(zone + ".html");
				serve(ex, file);
			} else if (path.startsWith("/assets/")) {
				serve(ex, DATA.resolve("assets").resolve(path.substring("/assets/".length())));
			} else if (path.startsWith("/track/") || path.startsWith("/analytics")) {
				send(ex, 200, new byte[0]);
			} else {
				send(ex, 404, new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private void manifest(HttpExchange ex, String appId) throws IOException {
		Path file = DATA.resolve("manifest").resolve(appId + ".json");
		if (!Files.isRegularFile(file)) {
			// A JSON answer without an ad source: the SDK reads it as an invalid manifest.
			ex.getResponseHeaders().set("Content-Type", "application/json");
			send(ex, 404, "{\"error\":\"unknown app id\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] content = load(file);
		String etag = "\"" + Integer.toHexString(Arrays.hashCode(content)) + "\"";
		ex.getResponseHeaders().set("ETag", etag);
		if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, content);
	}

	private void serve(HttpExchange ex, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			send(ex, 404, new byte[0]);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		send(ex, 200, load(file));
	}

	/** Text files get {base} replaced by this server's url; other files are served as they are. */
	private byte[] load(Path file) throws IOException {
		byte[] raw = Files.readAllBytes(file);
		String name = file.getFileName().toString();
		if (!name.matches(".*\\.(json|html|xml|js|css|txt)")) return raw;
		String base = baseUrl().substring(0, baseUrl().length() - 1);
		return new String(raw, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
	}

	private static String queryItem(String query, String name) {
		if (query == null) return null;
		for (String item : query.split("&")) {
			if (item.startsWith(name + "=")) return item.substring(name.length() + 1);
		}
		return null;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
