package com.belretia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView for layouts that is built on the application context, so the page it holds keeps no
 * activity alive after the activity ends.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
	}
}
