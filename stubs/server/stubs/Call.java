package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the stand-in server (see StubServer) and the means to answer it. Every answer
 * closes the connection, so no client keeps a pooled connection to a server that a later test
 * class has restarted.
 */
public final class Call {

	private final HttpExchange exchange;
	private final boolean https;
	private Map<String, String> query;
	private boolean answered;

	Call(HttpExchange exchange, boolean https) {
		this.exchange = exchange;
		this.https = https;
	}

	public String method() {
		return exchange.getRequestMethod();
	}

	/** The Host header without its port, lower case. */
	public String host() {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			return "";
		}
		int colon = host.indexOf(':');
		return (colon < 0 ? host : host.substring(0, colon)).toLowerCase();
	}

	public String path() {
		return exchange.getRequestURI().getRawPath();
	}

	public boolean https() {
		return https;
	}

	public String url() {
		String raw = exchange.getRequestURI().getRawQuery();
		return (https ? "https://" : "http://") + host() + path() + (raw == null ? "" : "?" + raw);
	}

	/** The query's parameters, decoded; of a repeated name the first value. */
	public Map<String, String> query() {
		if (query == null) {
			query = parse(exchange.getRequestURI().getRawQuery());
		}
		return query;
	}

	/** A query parameter, or null when absent. */
	public String query(String name) {
		return query().get(name);
	}

	/** Decodes a=1&b=2 (a query string, or a form body). */
	public static Map<String, String> parse(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			map.putIfAbsent(name, value);
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	public byte[] body() throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	boolean answered() {
		return answered;
	}

	public void send(int status, String contentType, byte[] body) throws IOException {
		answered = true;
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Connection", "close");
		boolean empty = body.length == 0 || "HEAD".equals(method());
		exchange.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Sends JSON text, e.g. built with Json. */
	public void json(int status, String json) throws IOException {
		send(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	public void text(int status, String text) throws IOException {
		send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** 302 to the location. */
	public void redirect(String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(302, "text/plain; charset=utf-8", new byte[0]);
	}
}
