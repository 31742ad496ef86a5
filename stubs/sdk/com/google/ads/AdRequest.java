// Stand-in for the old AdMob SDK (not served by any registry): a request for an ad, with nothing
// in it.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
