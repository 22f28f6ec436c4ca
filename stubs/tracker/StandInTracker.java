// Stand-in for the tracker, which can't be reached from here: a small HTTP server on 127.0.0.1 that records each
// conversion reported as a GET of /cpa/android/<trackingId>/?referrer=... and answers it 200; any other request
// gets 404.
package tracker;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInTracker {
	private static final Pattern REPORT = Pattern.compile("/cpa/android/([^/]+)/");

	/** One reported install. */
	public record Conversion(String trackingId, String referrer) {}

	private final List<Conversion> conversions = new CopyOnWriteArrayList<>();
	private final AtomicInteger requests = new AtomicInteger();
	private final HttpServer server;

	/** Starts listening on a free port of 127.0.0.1. */
	public StandInTracker() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The server's root, e.g. "http://127.0.0.1:40123". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<Conversion> conversions() {
		return conversions;
	}

	/** How many requests came in, reports or not. */
	public int requests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		Matcher path = REPORT.matcher(exchange.getRequestURI().getRawPath());
		String query = exchange.getRequestURI().getRawQuery();
		String referrer = null;
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith("referrer=")) {
				referrer = URLDecoder.decode(param.substring("referrer=".length()), UTF_8);
			}
		}
		int status = 404;
		if (exchange.getRequestMethod().equals("GET") && path.matches() && referrer != null) {
			conversions.add(new Conversion(URLDecoder.decode(path.group(1), UTF_8), referrer));
			status = 200;
		}
		byte[] body = (status == 200 ? "OK" : "Not Found").getBytes(UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
