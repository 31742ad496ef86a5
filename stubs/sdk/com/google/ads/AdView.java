// Stand-in for the old AdMob SDK (not served by any registry): a banner that shows no ad. It is a
// plain view of the banner's size and only counts the requests made to it.
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	private int requestCount = 0;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		// The banner's size in pixels
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.getWidth() * density));
		setMinimumHeight((int) (adSize.getHeight() * density));
	}

	public void loadAd(AdRequest request) {
		requestCount++;
	}

	public void destroy() {
	}

	/** How many ads were asked for. */
	public int getRequestCount() {
		return requestCount;
	}
}
