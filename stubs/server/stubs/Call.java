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

	/** The request header of that name, or null. */
	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String path() {
		return exchange.getRequestURI().getRawPath();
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

	/** A query parameter as a number, or otherwise when it is absent or not a number. */
	public int number(String name, int otherwise) {
		String text = query(name);
		return text != null && text.matches("\\d{1,6}") ? Integer.parseInt(text) : otherwise;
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

	/**
	 * The parts of the multipart body (form-data or related), whose first line is its boundary, in
	 * order: each part's field name (name="..." in its headers, else its place: "0", "1", ...) ->
	 * its content.
	 */
	public Map<String, byte[]> parts() throws IOException {
		String text = new String(body(), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new LinkedHashMap<>();
		int eol = text.indexOf("\r\n");
		if (eol < 0) {
			return parts;
		}
		String delimiter = "\r\n" + text.substring(0, eol);
		int at = 0;
		while (true) {
			int start = text.indexOf("\r\n\r\n", at);
			int end = start < 0 ? -1 : text.indexOf(delimiter, start);
			if (end < 0) {
				return parts;
			}
			int name = text.indexOf("name=\"", at);
			String field = name >= 0 && name < start ? text.substring(name + 6, text.indexOf('"', name + 6)) : String.valueOf(parts.size());
			parts.putIfAbsent(field, text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
			at = end + delimiter.length();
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

	/** The text with &, <, >, ' and " escaped, for an XML answer. */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	/** 302 to the location. */
	public void redirect(String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(302, "text/plain; charset=utf-8", new byte[0]);
	}
}
