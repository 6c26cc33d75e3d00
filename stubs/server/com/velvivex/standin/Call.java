// Stand-in for the vendor's service, which can't be had: one request as the handlers see it.
package com.velvivex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsed request (path, query, cookies, JSON body or multipart fields and files), the
 * signed-in account if the sessionid cookie names a live session, and the cookies to set.
 */
final class Call {
	/** A file part of a multipart form. */
	static final class Upload {
		final String fileName;
		final String mimeType;
		final byte[] data;

		Upload(String fileName, String mimeType, byte[] data) {
			this.fileName = fileName;
			this.mimeType = mimeType;
			this.data = data;
		}
	}

	final HttpExchange exchange;
	final String method;
	final String path;
	final Map<String, String> query = new LinkedHashMap<String, String>();
	final Map<String, String> cookies = new LinkedHashMap<String, String>();
	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	final List<String> setCookies = new ArrayList<String>();
	/** The JSON body (the envelope for commands), null when there is none or it is a form. */
	JSONObject body;
	/** The envelope's command, or the form's "request" field, null otherwise. */
	String command;
	/** The envelope's parameters, or the form's "parameters" field parsed; never null. */
	JSONObject params = new JSONObject();
	/** The account of the session cookie, null when signed out or the session is unknown. */
	JSONObject user;
	String sessionId;

	Call(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.method = exchange.getRequestMethod().toUpperCase();
		this.path = exchange.getRequestURI().getRawPath();
		parseQuery(exchange.getRequestURI().getRawQuery(), query);
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String part : header.split(";")) {
					int eq = part.indexOf('=');
					if (eq > 0) {
						cookies.put(part.substring(0, eq).trim(), unquote(part.substring(eq + 1).trim()));
					}
				}
			}
		}
		byte[] raw = readAll(exchange.getRequestBody());
		String contentType = header("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(raw, contentType);
			command = fields.get("request");
			JSONObject parsed = parseObject(fields.get("parameters"));
			if (parsed != null) {
				params = parsed;
			}
		} else if (raw.length > 0) {
			body = parseObject(new String(raw, StandardCharsets.UTF_8));
			if (body != null) {
				command = body.optString("request", null);
				JSONObject p = body.optJSONObject("parameters");
				if (p != null) {
					params = p;
				}
			}
		}
	}

	String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** The community of a community-scoped call (header communityid), 0 without one. */
	int communityId() {
		try {
			String value = header("communityid");
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	String username() {
		return user == null ? null : user.optString("username");
	}

	int userId() {
		return user == null ? 0 : user.optInt("userid");
	}

	/** A value named in the query string, the form fields or the JSON body, in that order. */
	String arg(String name) {
		if (query.containsKey(name)) {
			return query.get(name);
		}
		if (fields.containsKey(name)) {
			return fields.get(name);
		}
		if (body != null && body.has(name)) {
			return body.optString(name);
		}
		return null;
	}

	int intArg(String name, int def) {
		String value = arg(name);
		try {
			return value == null || value.isEmpty() ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	void setCookie(String name, String value, boolean expire) {
		setCookies.add(name + "=" + value + "; Path=/" + (expire ? "; Max-Age=0" : ""));
	}

	static JSONObject parseObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Splits a multipart/form-data body on its boundary into text fields and file parts. */
	private void parseMultipart(byte[] raw, String contentType) {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return;
		}
		String boundary = unquote(contentType.substring(at + "boundary=".length()).split(";")[0].trim());
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(raw, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
				break; // closing delimiter
			}
			int next = indexOf(raw, delimiter, start);
			if (next < 0) {
				break;
			}
			// the part runs from after the delimiter's CRLF to before the next delimiter's CRLF
			int partStart = skipCrlf(raw, start);
			int partEnd = next;
			if (partEnd >= 2 && raw[partEnd - 2] == '\r' && raw[partEnd - 1] == '\n') {
				partEnd -= 2;
			}
			parsePart(raw, partStart, partEnd);
			pos = next;
		}
	}

	private void parsePart(byte[] raw, int start, int end) {
		int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		if (headerEnd < 0 || headerEnd > end) {
			return;
		}
		String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		String mime = "application/octet-stream";
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				mime = line.substring(line.indexOf(':') + 1).trim();
			}
		}
		if (name == null) {
			return;
		}
		int dataStart = headerEnd + 4;
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(raw, dataStart, data, 0, data.length);
		if (fileName != null) {
			files.put(name, new Upload(fileName, mime, data));
		} else {
			fields.put(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String line, String key) {
		for (String part : line.split(";")) {
			part = part.trim();
			if (part.startsWith(key + "=")) {
				return unquote(part.substring(key.length() + 1));
			}
		}
		return null;
	}

	private static int skipCrlf(byte[] raw, int pos) {
		return pos + 1 < raw.length && raw[pos] == '\r' && raw[pos + 1] == '\n' ? pos + 2 : pos;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
