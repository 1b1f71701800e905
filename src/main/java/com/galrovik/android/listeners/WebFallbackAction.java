package com.galrovik.android.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrovik.android.activities.WebViewFallbackActivity;

public final class WebFallbackAction extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Url to show in WebView */
	private String url;

	/**
	 * Main constructor
	 * @param context parent view
	 * @param url address to open
	 */
	public WebFallbackAction(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Open web view
		Intent showWebView = new Intent(context, WebViewFallbackActivity.class);
		// The URL is also passed as the title.
		showWebView.putExtra("title", url);
		showWebView.putExtra("url", url);
		((Activity) context).startActivityForResult(showWebView, 0);

		// Re-enabled right after launch, since the click does no waiting.
		enabled = true;
	}
}
