package com.galrovik.android.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrovik.android.R;
import com.galrovik.android.models.AbstractContentModel;

/**
 * Opens Facebook's share page for a content's link in the browser
 */
public final class FacebookShareListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Content to share */
	private AbstractContentModel content;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param content to share
	 */
	public FacebookShareListener(Context context, AbstractContentModel content) {
		this.context = context;
		this.content = content;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Same link as the other share listeners: host_domain followed by the permalink.
		String link = context.getString(R.string.host_domain) + content.getPermalink();
		// Uri.encode escapes the whole link, so its own "?" and "&" stay inside the u parameter.
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link))));

		enabled = true;
	}
}
