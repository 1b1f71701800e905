package com.galrovik.android.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.galrovik.android.R;
import com.galrovik.android.models.AbstractContentModel;

/**
 * Puts a content's link on the clipboard
 */
public final class CopyLinkShareListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Content to share */
	private AbstractContentModel content;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param content to share
	 */
	public CopyLinkShareListener(Context context, AbstractContentModel content) {
		// host_domain and the permalink are joined with no separator, so the permalink has to
		// start with its own slash.
		this.context = context;
		this.content = content;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The title is only the clip's label; the pasted text is the full link.
		clipboard.setPrimaryClip(ClipData.newPlainText(content.getTitle(),
				context.getString(R.string.host_domain) + content.getPermalink()));
		Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show();

		// Set back at once: copying needs no reply.
		enabled = true;
	}
}
