package com.galrovik.android.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrovik.android.R;
import com.galrovik.android.models.AbstractContentModel;

/**
 * Shares a content's link by e-mail
 */
public final class ShareEmailListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Content to share */
	private AbstractContentModel content;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param content to share
	 */
	public ShareEmailListener(Context context, AbstractContentModel content) {
		this.context = context;
		this.content = content;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// The permalink is a path on the app's site.
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// The title becomes the subject; the body is only the link, built as in
		// CopyLinkShareListener.
		email.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
		email.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.host_domain) + content.getPermalink());
		context.startActivity(Intent.createChooser(email, context.getString(R.string.share_this)));

		// Set back at once; the chooser's outcome is not awaited.
		enabled = true;
	}
}
