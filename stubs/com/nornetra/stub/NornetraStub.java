/*
 * Stand-in for the NorneTra JSON services, for the tests and the example only: NorneTra's servers
 * can't be reached here. It checks each request's signature and answers from what it receives,
 * keeping document sets in memory. It is not NorneTra's service.
 */
package com.nornetra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in NorneTra server on 127.0.0.1 at a free port.
 */
public class NornetraStub {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String MARK = "\n%NOM151:";
	private static volatile NornetraStub routed;
	private final String webId, apiKey;
	private final String secret = UUID.randomUUID().toString();
	private final Map<String, ObjectNode> documentSets = new ConcurrentHashMap<>();
	private final HttpServer server;

	private NornetraStub(String webId, String apiKey) throws IOException {
		this.webId = webId;
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts a stand-in that accepts requests signed by the given account.
	 *
	 * @param webId account id
	 * @param apiKey key of the signatures
	 * @return the running stand-in
	 * @throws IOException if no port can be had
	 */
	public static NornetraStub start(String webId, String apiKey) throws IOException {
		return new NornetraStub(webId, apiKey);
	}

	/**
	 * @return http://127.0.0.1:PORT
	 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Stops the stand-in.
	 */
	public void stop() {
		server.stop(0);
	}

	/**
	 * Sends every https address of this JVM, such as the fixed async address, to this stand-in.
	 */
	public void routeHttps() {
		synchronized (NornetraStub.class) {
			if (routed == null) {
				URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) throws IOException {
						return new URL(routed.url() + u.getFile()).openConnection();
					}
				});
			}
			routed = this;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		boolean get = "GET".equals(ex.getRequestMethod());
		boolean upload = type != null && type.startsWith("multipart/");
		JsonNode request = get || upload ? null : MAPPER.readTree(body);
		String signed = get ? path : new String(body, StandardCharsets.UTF_8);
		if (upload) {
			String form = new String(body, StandardCharsets.ISO_8859_1);
			int start = form.indexOf("\r\n\r\n") + 4;
			int end = form.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
			byte[] file = Arrays.copyOfRange(body, start, end);
			ObjectNode fields = MAPPER.createObjectNode();
			fields.put("fileName", form.substring(0, start).replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
			request = fields.put("file", file);
			signed = ex.getRequestHeaders().getFirst("Content-SHA256");
			if (!Base64.getEncoder().encodeToString(sha256(file)).equals(signed)) {
				reply(ex, 401, "Content-SHA256 does not match the file");
				return;
			}
		}
		if (!("signmage " + webId + ":" + hmac(apiKey, signed.getBytes(StandardCharsets.UTF_8)))
				.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, "Invalid signature");
			return;
		}
		JsonNode answer = answer(path, request);
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		} else {
			reply(ex, 200, answer.toString());
		}
	}

	private JsonNode answer(String path, JsonNode request) throws IOException {
		ObjectNode node = MAPPER.createObjectNode();
		switch (path) {
		case "/api/documentset":
			node.put("documentSet", UUID.randomUUID().toString());
			node.set("name", request.get("name"));
			node.set("metadata", request.get("metadata"));
			node.put("status", "open");
			documentSets.put(node.get("documentSet").asText(), node);
			return node;
		case "/api/documentset/close":
			ObjectNode set = documentSets.get(request.path("documentSet").asText());
			if (set != null) {
				set.set("workflow", request.get("workflow"));
				set.put("status", "closed");
			}
			return set;
		case "/api/timestamp":
			node.set("hash", request.get("hash"));
			node.put("time", Instant.now().toString());
			node.put("timestamp", hmac(secret, request.path("hash").asText().getBytes(StandardCharsets.UTF_8)));
			return node;
		case "/api/timestamp/validate":
			String hash = HexFormat.of().formatHex(sha256(request.get("file").binaryValue()));
			node.put("valid", hmac(secret, hash.getBytes(StandardCharsets.UTF_8)).equals(request.path("timestamp").asText()));
			return node;
		case "/api/nom151/stamp":
			byte[] file = request.get("file").binaryValue();
			node.set("fileName", request.get("fileName"));
			node.put("file", (new String(file, StandardCharsets.ISO_8859_1) + mark(file)).getBytes(StandardCharsets.ISO_8859_1));
			return node;
		case "/api/nom151/validate":
			byte[] stamped = request.get("file").binaryValue();
			String content = new String(stamped, StandardCharsets.ISO_8859_1);
			int at = content.lastIndexOf(MARK);
			node.put("valid", at >= 0 && content.substring(at).equals(mark(Arrays.copyOf(stamped, at))));
			return node;
		default:
		}
		if (path.matches("/api/[^/]+/workflowSet")) {
			ObjectNode set = documentSets.get(path.split("/")[2]);
			if (set != null) {
				set.set("workflow", request);
			}
			return set;
		}
		if (path.startsWith("/api/documentset/")) {
			return documentSets.get(path.substring("/api/documentset/".length()));
		}
		node.put("path", path);
		node.set("body", request);
		return node;
	}

	private String mark(byte[] content) {
		return MARK + hmac(secret, content);
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hmac(String key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
