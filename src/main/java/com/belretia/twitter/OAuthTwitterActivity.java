/*
 * Runs the OAuth 1.0a sign-in with Twitter inside a WebView. A background thread fetches a request
 * token, and the UI thread loads its authorization page. When the page redirects to CALLBACK_URL,
 * the WebViewClient reads oauth_verifier, and a second thread exchanges it for an access token,
 * which is stored in "GameSettings". requestToken is written by the first thread and read by the
 * second, which starts only after the callback. Success and failure go through done, which sets
 * the result and finishes on the UI thread.
 */
package com.belretia.twitter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.AccessToken;
import twitter4j.OAuthAuthorization;
import twitter4j.RequestToken;
import twitter4j.TwitterException;

/**
 * Authorises the app with Twitter (OAuth 1.0a): shows Twitter's page for a request token, takes
 * the verifier from the callback and stores the access token in the "GameSettings" preferences.
 * Finishes with RESULT_OK, or RESULT_CANCELED on a refusal or failure.
 */
public class OAuthTwitterActivity extends Activity {

	public static final String CALLBACK_URL = "oauth://belretia.twitter";

	private final OAuthAuthorization oauth = OAuthAuthorization.newBuilder()
			.oAuthConsumer(TwitterUtils.CONSUMER_KEY, TwitterUtils.CONSUMER_SECRET).build();
	private RequestToken requestToken;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Cancelled is set first, so Back, a refusal or any failure reports RESULT_CANCELED, and
		// only done(true) replaces it.
		setResult(RESULT_CANCELED);

		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL is left for the WebView to load as usual.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				// no verifier means the user refused
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null)
					finish();
				else
					getAccessToken(verifier);
				// Returning true keeps the WebView from trying to load the callback scheme itself.
				return true;
			}
		});
		setContentView(webView);

		// network calls leave the main thread
		new Thread(new Runnable() {
			public void run() {
				try {
					requestToken = oauth.getOAuthRequestToken(CALLBACK_URL);
					runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(requestToken.getAuthorizationURL());
						}
					});
				} catch (TwitterException e) {
					done(false);
				}
			}
		}).start();
	}

	private void getAccessToken(final String verifier) {
		new Thread(new Runnable() {
			public void run() {
				try {
					AccessToken accessToken = oauth.getOAuthAccessToken(requestToken, verifier);
					SharedPreferences.Editor editor = getSharedPreferences("GameSettings", MODE_PRIVATE).edit();
					editor.putString("twitterToken", accessToken.getToken());
					editor.putString("twitterTokenSecret", accessToken.getTokenSecret());
					// commit writes synchronously on this background thread, so the token is
					// stored before done(true) reports success.
					editor.commit();
					done(true);
				} catch (TwitterException e) {
					done(false);
				}
			}
		}).start();
	}

	private void done(final boolean authorized) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (authorized)
					setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}
}
