package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for Google's OAuth 1.0 sign-in on www.google.com (the steps the Picasa screens take
 * through google-api-client): /accounts/OAuthGetRequestToken gives a temporary token,
 * /accounts/OAuthAuthorizeToken?oauth_token= is the authorisation page, which accepts at once and
 * redirects to picasa-android:///?oauth_token=&oauth_verifier=, and /accounts/OAuthGetAccessToken
 * gives an access token. A plain stand-in: no account, every request is accepted.
 */
public final class GoogleOAuthStub {

	/** The store: temporary token -> its verifier, "" until the authorisation page has been shown. */
	public static final Map<String, String> TEMPORARY = new ConcurrentHashMap<>();

	private static final AtomicInteger COUNT = new AtomicInteger();

	private GoogleOAuthStub() {
	}

	static void register() {
		TEMPORARY.clear();
		StubServer.on("www.google.com", "/accounts/OAuthGetRequestToken", GoogleOAuthStub::requestToken);
		StubServer.on("www.google.com", "/accounts/OAuthAuthorizeToken", GoogleOAuthStub::authorize);
		StubServer.on("www.google.com", "/accounts/OAuthGetAccessToken", GoogleOAuthStub::accessToken);
	}

	/** oauth_token=&oauth_token_secret=&oauth_callback_confirmed=true, form-encoded. */
	static void requestToken(Call call) throws IOException {
		int n = COUNT.incrementAndGet();
		String token = "4/temporary" + n;
		TEMPORARY.put(token, "");
		call.text(200, "oauth_token=" + token + "&oauth_token_secret=temporarysecret" + n + "&oauth_callback_confirmed=true");
	}

	/** 302 to picasa-android:///?oauth_token=&oauth_verifier= for a known temporary token, else 400. */
	static void authorize(Call call) throws IOException {
		String token = call.query("oauth_token");
		if (token == null || !TEMPORARY.containsKey(token)) {
			call.text(400, "The token is invalid.");
			return;
		}
		String verifier = "verifier" + COUNT.incrementAndGet();
		TEMPORARY.put(token, verifier);
		call.redirect("picasa-android:///?oauth_token=" + token + "&oauth_verifier=" + verifier);
	}

	/** oauth_token=&oauth_token_secret=, form-encoded. */
	static void accessToken(Call call) throws IOException {
		// TEMPORARY is never consulted here, so any verifier or token is accepted and the
		// temporary token stays. Google's endpoint requires the matching verifier and a valid
		// signature.
		int n = COUNT.incrementAndGet();
		String token = "1/access" + n;
		call.text(200, "oauth_token=" + token + "&oauth_token_secret=accesssecret" + n);
	}
}
