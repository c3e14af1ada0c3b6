package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every outside web server the app calls (promo, market, referrer, stats, gallery,
 * Flickr, Picasa/Google, Facebook): HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443
 * with the self-signed keystore stubs/stub.p12. The JVM is pointed at it by settings only:
 * -Djdk.net.hosts.file=stubs/hosts (each host name -> 127.0.0.1) and
 * -Djavax.net.ssl.trustStore=stubs/stub.p12 (password changeit).
 *
 * A request is routed by its Host header and path to the handler that a stub file registered
 * with {@link #on}. Each stub file keeps its own small store, seeded when the server starts.
 * Tests bring it up with {@link StubServerRule}.
 */
public final class StubServer {

	/** One endpoint: reads the request from the call and sends the answer through it. */
	public interface Handler {
		void handle(Call call) throws IOException;
	}

	public static final String KEYSTORE_PASSWORD = "changeit";

	/** host -> (path -> handler); a path ending in "/" takes every path below it. */
	private static final Map<String, Map<String, Handler>> ROUTES = new ConcurrentHashMap<>();

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService pool;

	private StubServer() {
	}

	/**
	 * Every part's endpoints, one line per stub file. Each register() seeds that file's store
	 * and calls {@link #on} for its endpoints.
	 */
	private static void registerAll() {
		PromoStub.register();		// promo.example, market.example
		ReferrerStub.register();	// referrer.example
		GalleryStub.register();		// gallery.example
		ConfigStub.register();		// config.example/android/config/index.php
		MessageStub.register();		// stats.example/message.php
		FansStub.register();		// fans.example/android/fans/
		GraphStub.register();		// graph.facebook.com
		FlickrStub.register();		// www.flickr.com, api.flickr.com, farm1..9.static.flickr.com
		GoogleOAuthStub.register();	// www.google.com/accounts/ OAuth
		PicasaStub.register();		// picasaweb.google.com
		UploadHostStub.register();	// upload-host.example, picturehub.example /android/fbWallPost/
	}

	/** Adds an endpoint: host as the client names it, path exact, or a prefix when it ends in "/". */
	public static void on(String host, String path, Handler handler) {
		ROUTES.computeIfAbsent(host.toLowerCase(), h -> new ConcurrentHashMap<>()).put(path, handler);
	}

	/**
	 * Starts both ports with freshly seeded stores. Returns false, and does nothing, when this
	 * server is already running, so several test classes in one JVM can share it.
	 */
	public static synchronized boolean start() {
		if (http != null) {
			return false;
		}
		ROUTES.clear();
		registerAll();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		try {
			InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			http.createContext("/", StubServer::dispatch);
			http.setExecutor(pool);
			https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StubServer::dispatch);
			https.setExecutor(pool);
			http.start();
			https.start();
		} catch (Exception e) {
			stop();
			if (e instanceof BindException) {
				throw new IllegalStateException("StubServer: port 80 or 443 is taken (another process, or a server"
						+ " started in another Robolectric sandbox and never stopped; use StubServerRule)", e);
			}
			throw new IllegalStateException("StubServer: cannot start", e);
		}
		return true;
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
		http = null;
		https = null;
		pool = null;
	}

	/** The keystore: -Dstubs.keystore, else the trust store the JVM was given, else stubs/stub.p12. */
	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("stubs.keystore", System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12"));
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		// Builds the JDK's TLS tables now: once Robolectric has put Conscrypt first among the
		// providers, the JDK cannot build them (Conscrypt's EC parameters lack some curves).
		context.createSSLEngine();
		return context;
	}

	private static Handler find(String host, String path) {
		Map<String, Handler> paths = ROUTES.get(host);
		if (paths == null) {
			return null;
		}
		Handler found = paths.get(path);
		int length = -1;
		if (found == null) {
			for (Map.Entry<String, Handler> e : paths.entrySet()) {
				String p = e.getKey();
				if (p.endsWith("/") && path.startsWith(p) && p.length() > length) {
					found = e.getValue();
					length = p.length();
				}
			}
		}
		return found;
	}

	private static void dispatch(HttpExchange exchange) {
		Call call = new Call(exchange, exchange instanceof com.sun.net.httpserver.HttpsExchange);
		try {
			Handler handler = find(call.host(), call.path());
			if (handler == null) {
				System.err.println("StubServer: no stub for " + call.method() + " " + call.url());
				call.text(404, "no stub for " + call.url());
			} else {
				handler.handle(call);
			}
		} catch (Throwable t) {
			System.err.println("StubServer: " + call.method() + " " + call.url() + " failed");
			t.printStackTrace();
			if (!call.answered()) {
				try {
					call.text(500, String.valueOf(t));
				} catch (IOException ignored) {
					// the client is gone
				}
			}
		} finally {
			exchange.close();
		}
	}
}
