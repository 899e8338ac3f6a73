/*
 * Test HTTP client on java.net.http. Each instance has its own CookieManager, so separate Browser
 * objects hold separate sessions. HttpClient's default redirect policy leaves every 302 for the
 * test to inspect.
 */
package com.garvalio.sso.client;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * A browser for the tests: keeps its own cookies (and so its own session), follows no redirect.
 */
class Browser {
	/**
	 * Package-visible so tests can read JSESSIONID and STATICTICKETCOOKIE from its store.
	 */
	final CookieManager cookies = new CookieManager();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
	private final String base;

	Browser(int port) {
		this.base = "http://127.0.0.1:" + port;
	}

	HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
		return send(request(path, headers).GET());
	}

	HttpResponse<String> post(String path, String json) throws IOException, InterruptedException {
		return send(request(path, "Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	private HttpRequest.Builder request(String path, String... headers) {
		// Absolute URLs, such as a redirect's Location, are used as given; anything else is taken
		// as a path and prefixed with base.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path));
		// HttpRequest.Builder.headers rejects an empty array as well as an odd count, so a call
		// without headers skips it; pairs go as name then value.
		return headers.length == 0 ? builder : builder.headers(headers);
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
