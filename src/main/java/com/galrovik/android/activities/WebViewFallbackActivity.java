package com.galrovik.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrovik.android.R;

/**
 * Shows the address given in extra "url" in a web view, titled by extra "title".
 */
public class WebViewFallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_fallback);
		// Both extras are read on every create, so a recreated activity loads the page from the
		// start.
		setTitle(getIntent().getStringExtra("title"));

		WebView webView = (WebView) findViewById(R.id.web_view_fallback);
		// Keep navigation in the view, so app links don't bounce back into the app
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
