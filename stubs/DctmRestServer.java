/*
 * A stand-in for the Documentum REST server that WebServiceClient talks to, which can't be had
 * here: JDK classes only, contents kept in memory. Run it with `java stubs/DctmRestServer.java 8080`;
 * tests start it in-process with DctmRestServer.start(0).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DctmRestServer {

	private static final String AUTHENTICATION = "DCTM-REST-Authentication";
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

	private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("DctmRestServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts a server on 127.0.0.1 at the port given, or at any free one for 0. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new DctmRestServer()::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (exchange.getRequestHeaders().getFirst(AUTHENTICATION) == null) {
			send(exchange, 401, ("Missing " + AUTHENTICATION + " header\n").getBytes(StandardCharsets.UTF_8));
		} else if ("POST".equals(method)) {
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
			if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
				send(exchange, 400, "Expected a multipart/form-data body\n".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 201, store(path, readAll(exchange.getRequestBody()), boundary.group(1)));
			}
		} else if ("GET".equals(method) && stored.containsKey(path)) {
			send(exchange, 200, stored.get(path));
		} else if ("DELETE".equals(method) && stored.remove(path) != null) {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		} else {
			send(exchange, 404, ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Stores each part of a multipart body under path + "/" + its filename, and answers one line
	 * a part: the stored path, then the part's name.
	 */
	private byte[] store(String path, byte[] raw, String boundary) {
		// A line break put before the body lets the first delimiter be found like the others.
		byte[] body = ByteBuffer.allocate(raw.length + 2).put(CRLF).put(raw).array();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder answer = new StringBuilder();
		int start = indexOf(body, delimiter, 0);
		// Each delimiter is followed by a part's headers, or by "--" at the end of the body.
		while (start >= 0) {
			start += delimiter.length;
			int headersEnd = indexOf(body, HEADERS_END, start);
			if (headersEnd < 0 || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			int end = indexOf(body, delimiter, headersEnd + HEADERS_END.length);
			if (end < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers);
			Matcher filename = FILENAME.matcher(headers);
			String storedPath = path + "/" + (filename.find() ? filename.group(1) : "");
			stored.put(storedPath, Arrays.copyOfRange(body, headersEnd + HEADERS_END.length, end));
			answer.append(storedPath).append(" (part ").append(name.find() ? name.group(1) : "").append(")\n");
			start = end;
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] haystack, byte[] needle, int from) {
		for (int i = from; i + needle.length <= haystack.length; i++) {
			int j = 0;
			while (j < needle.length && haystack[i + j] == needle[j]) {
				j++;
			}
			if (j == needle.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
