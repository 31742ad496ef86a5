/*
 * Builds a fresh twitter4j v1 client for every call from the app's consumer key and a user's
 * access token. isAuthenticated checks the token with verifyCredentials and sendTweet posts a
 * status, and each turns a TwitterException into false.
 */
package com.belretia.twitter;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.v1.TwitterV1;

/**
 * Checks a stored access token and posts tweets with it.
 */
public class TwitterUtils {

	// the app's keys from Twitter's developer site
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	private static TwitterV1 twitter(String token, String secret) {
		return Twitter.newBuilder().oAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET)
				.oAuthAccessToken(token, secret).build().v1();
	}

	public static boolean isAuthenticated(String token, String secret) {
		// A missing token or secret returns false without any network call.
		if (token == null || secret == null)
			return false;
		try {
			twitter(token, secret).users().verifyCredentials();
			return true;
		} catch (TwitterException e) {
			return false;
		}
	}

	public static boolean sendTweet(String token, String secret, String message) {
		try {
			twitter(token, secret).tweets().updateStatus(message);
			return true;
		} catch (TwitterException e) {
			return false;
		}
	}
}
