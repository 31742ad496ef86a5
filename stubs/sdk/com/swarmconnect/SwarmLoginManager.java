// Stand-in for the Swarm SDK (not served by any registry): keeps the login listeners and tells
// them about logins, on the caller's thread.
package com.swarmconnect;

import com.swarmconnect.delegates.SwarmLoginListener;

import java.util.ArrayList;
import java.util.List;

public class SwarmLoginManager {
	private static final List<SwarmLoginListener> listeners = new ArrayList<SwarmLoginListener>();

	public static synchronized void addLoginListener(SwarmLoginListener listener) {
		// A listener added twice is told once
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public static synchronized void removeLoginListener(SwarmLoginListener listener) {
		listeners.remove(listener);
	}

	static void loginStarted() {
		for (SwarmLoginListener listener : current())
			listener.loginStarted();
	}

	static void userLoggedIn(SwarmActiveUser user) {
		for (SwarmLoginListener listener : current())
			listener.userLoggedIn(user);
	}

	static synchronized void clear() {
		listeners.clear();
	}

	// A copy, so a listener may add or remove listeners while being told
	private static synchronized List<SwarmLoginListener> current() {
		return new ArrayList<SwarmLoginListener>(listeners);
	}
}
