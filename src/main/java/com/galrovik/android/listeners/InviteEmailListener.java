/*
 * Opens a chooser of mail apps for an invitation whose subject and body come from string resources
 * filled with the app name and the site domain, then lets clicks through again.
 */
package com.galrovik.android.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrovik.android.R;

/**
 * Invites a friend to the app by e-mail
 */
public final class InviteEmailListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/**
	 * Main constructor
	 * @param context parent context
	 */
	public InviteEmailListener(Context context) {
		this.context = context;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		String appName = context.getString(R.string.app_name);
		// A mailto: URI with no address limits the chooser to e-mail apps and leaves the recipient
		// to the user.
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_email_subject, appName));
		email.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_email_body, appName,
				context.getString(R.string.host_domain)));
		context.startActivity(Intent.createChooser(email, context.getString(R.string.share_this)));

		enabled = true;
	}
}
