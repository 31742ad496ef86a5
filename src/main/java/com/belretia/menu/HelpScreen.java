/*
 * Shows a help page from the app's HTML assets in a web view, with the file name taken from a
 * string resource and caching turned off, and tears the web view down when the screen closes.
 */
package com.belretia.menu;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.belretia.R;
import com.belretia.utils.Constants;
import com.belretia.utils.NonLeakingWebView;
import com.swarmconnect.SwarmActivity;

public class HelpScreen extends SwarmActivity {

	// Fields
	private NonLeakingWebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState!=null) {finish();return;} //can't restore after activity was killed
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		this.setContentView(R.layout.help);
		if (Constants.fullScreen)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWebView = (NonLeakingWebView)findViewById(R.id.faqView);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.loadUrl("file:///android_asset/html/"+this.getString(R.string.helpHtml));
	}

	//release the web view and its cache when the screen closes
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mWebView stays null when onCreate returned early on a restored state, and onDestroy
		// still runs in that case, so this check is needed.
		if (mWebView!=null) {
			mWebView.clearCache(true);
			mWebView.destroy();
			mWebView=null;
		}
		// Only requests a garbage collection; the runtime may ignore the request.
		System.gc();
	}

}
