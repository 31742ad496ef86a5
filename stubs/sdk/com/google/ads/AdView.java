// Stand-in for the old AdMob SDK (not served by any registry): a banner that shows no ad. It is a
// plain view of the banner's size and only records the requests made to it.
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	private final AdSize adSize;
	private AdRequest lastRequest = null;
	private int requestCount = 0;
	private boolean destroyed = false;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		this.adSize = adSize;
		// The banner's size in pixels
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.getWidth() * density));
		setMinimumHeight((int) (adSize.getHeight() * density));
	}

	public void loadAd(AdRequest request) {
		// A destroyed banner asks for nothing
		if (destroyed)
			return;
		lastRequest = request;
		requestCount++;
	}

	public void destroy() {
		destroyed = true;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	/** The last request loaded, or null. */
	public AdRequest getLastRequest() {
		return lastRequest;
	}

	public int getRequestCount() {
		return requestCount;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
