// Stand-in for Twitter's API server (not reachable here): an HTTP server on 127.0.0.1 answering what
// twitter4j 4.1.2 sends for OAuth 1.0a (request token, authorise, access token), verify credentials
// and posting a status. It issues random tokens, refuses ones it did not issue (signatures are not
// checked) and keeps the posted texts. start() points twitter4j at it by its own settings.
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
	private static final String[] SETTINGS = { "twitter4j.restBaseURL", "twitter4j.oauth.requestTokenURL",
			"twitter4j.oauth.authorizationURL", "twitter4j.oauth.authenticationURL", "twitter4j.oauth.accessTokenURL" };
	/**
	 * Every access token this server issues belongs to this one user, whereas Twitter gives each
	 * account its own id.
	 */
	private static final long USER_ID = 4242;
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();	// request token -> callback
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();	// request token -> verifier
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();	// token -> secret
	private final List<String> statuses = new CopyOnWriteArrayList<String>();
	private final AtomicLong nextStatusId = new AtomicLong(1000);

	private TwitterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/authenticate", this::authorize);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/account/verify_credentials.json", this::verifyCredentials);
		server.createContext("/1.1/statuses/update.json", this::updateStatus);
	}

	/** Starts a server and points twitter4j at it. */
	public static TwitterServer start() throws IOException {
		TwitterServer twitter = new TwitterServer();
		twitter.server.start();
		String base = "http://127.0.0.1:" + twitter.server.getAddress().getPort() + "/";
		String[] urls = { "1.1/", "oauth/request_token", "oauth/authorize", "oauth/authenticate", "oauth/access_token" };
		for (int i = 0; i < SETTINGS.length; i++)
			System.setProperty(SETTINGS[i], base + urls[i]);
		return twitter;
	}

	/** The texts posted so far, oldest first. */
	public List<String> statuses() {
		return new ArrayList<String>(statuses);
	}

	/** Stops the server and takes twitter4j's settings away. */
	public void stop() {
		for (String setting : SETTINGS)
			System.clearProperty(setting);
		server.stop(0);
	}

	private void requestToken(HttpExchange exchange) throws IOException {
		String token = newToken();
		callbacks.put(token, params(exchange).getOrDefault("oauth_callback", "oob"));
		answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + newToken()
				+ "&oauth_callback_confirmed=true");
	}

	// The player approves at once: back to the callback with a verifier
	private void authorize(HttpExchange exchange) throws IOException {
		String token = params(exchange).get("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		if (callback == null) {
			answer(exchange, 401, "text/plain", "Unknown request token");
			return;
		}
		String verifier = newToken();
		verifiers.put(token, verifier);
		if (callback.equals("oob")) {
			answer(exchange, 200, "text/plain", verifier);
			return;
		}
		exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
				+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
		answer(exchange, 302, "text/plain", "");
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String token = params.get("oauth_token");
		String verifier = token == null ? null : verifiers.get(token);
		if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
			answer(exchange, 401, "text/plain", "Invalid request token or verifier");
			return;
		}
		// A request token is good for one access token
		callbacks.remove(token);
		verifiers.remove(token);
		String access = USER_ID + "-" + newToken();
		String secret = newToken();
		accessTokens.put(access, secret);
		answer(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret
				+ "&user_id=" + USER_ID + "&screen_name=player");
	}

	/**
	 * The user object holds only id, name, screen name and creation time, far fewer fields than
	 * Twitter returns.
	 */
	private void verifyCredentials(HttpExchange exchange) throws IOException {
		if (authorised(exchange, params(exchange)))
			answer(exchange, 200, "application/json", user());
	}

	private void updateStatus(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		if (!authorised(exchange, params))
			return;
		String text = params.get("status");
		if (text == null) {
			answer(exchange, 400, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			return;
		}
		// Any text is kept and answered 200, even one repeating the last status or longer than
		// Twitter's limit; Twitter refuses a duplicate status with error 187.
		statuses.add(text);
		long id = nextStatusId.incrementAndGet();
		answer(exchange, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + quote(text)
				+ ",\"created_at\":\"" + now() + "\",\"user\":" + user() + "}");
	}

	// Answers 401 unless the request carries an access token this server issued
	private boolean authorised(HttpExchange exchange, Map<String, String> params) throws IOException {
		String token = params.get("oauth_token");
		if (token != null && accessTokens.containsKey(token))
			return true;
		answer(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		return false;
	}

	// The query, the form body and the OAuth Authorization header, in that order (later wins)
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth "))
			for (Matcher m = HEADER_PARAM.matcher(header); m.find();)
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return params;
	}

	private static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String newToken() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static String user() {
		return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"Player\",\"screen_name\":\"player\""
				+ ",\"created_at\":\"" + now() + "\"}";
	}

	// Twitter's date format, e.g. "Wed Aug 27 13:08:45 +0000 2008"
	private static String now() {
		return DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(ZonedDateTime.now(ZoneOffset.UTC));
	}

	// A JSON string literal
	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}
}
