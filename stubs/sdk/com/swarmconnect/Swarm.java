// Stand-in for the Swarm SDK (not served by any registry): the service's entry points. It is
// always enabled and online (a test may take the connection away), logs a player in at once when
// initialised or asked to, and prints the leaderboards and the dashboard to System.out.
package com.swarmconnect;

import android.app.Activity;

import com.swarmconnect.delegates.SwarmLoginListener;

public class Swarm {
	private static boolean initialized = false;
	private static SwarmActiveUser user = null;
	private static boolean online = true;

	public static void init(Activity activity, int appId, String appKey) {
		init(activity, appId, appKey, null);
	}

	public static void init(Activity activity, int appId, String appKey, SwarmLoginListener listener) {
		SwarmLoginManager.addLoginListener(listener);
		initialized = true;
		logIn();
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isOnline() {
		return online;
	}

	/**
	 * For tests: the device's connection, back on at reset().
	 */
	public static void setOnline(boolean on) {
		online = on;
	}

	public static boolean isLoggedIn() {
		return user != null;
	}

	public static void showLogin() {
		logIn();
	}

	public static void showLeaderboards() {
		SwarmLeaderboard.printAll("Swarm leaderboards");
	}

	public static void showDashboard() {
		SwarmLeaderboard.printAll("Swarm dashboard");
	}

	/**
	 * For tests: forgets the login, the listeners, the kept leaderboards and achievements.
	 */
	public static void reset() {
		initialized = false;
		online = true;
		user = null;
		SwarmLoginManager.clear();
		SwarmLeaderboard.clear();
		SwarmAchievement.clear();
	}

	// The login screen is passed at once, as by a player who is already known
	private static void logIn() {
		SwarmLoginManager.loginStarted();
		user = new SwarmActiveUser();
		SwarmLoginManager.userLoggedIn(user);
	}
}
