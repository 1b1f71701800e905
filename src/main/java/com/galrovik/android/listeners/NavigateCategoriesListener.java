package com.galrovik.android.listeners;

import android.content.Context;
import android.content.Intent;

import com.galrovik.android.R;
import com.galrovik.android.activities.ContentActivity;

/**
 * Shows the categories view of the main screen
 */
public final class NavigateCategoriesListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/**
	 * Main constructor
	 * @param context parent context
	 */
	public NavigateCategoriesListener(Context context) {
		this.context = context;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Outside the main screen (e.g. a collection's list) the app is restarted on the
		// categories link, as MoreOptionsAction does for a hub.
		if (context instanceof ContentActivity) {
			((ContentActivity) context).showView(102);
		} else {
			// FLAG_ACTIVITY_CLEAR_TOP brings the launch activity back, closing those above it, and
			// the permalink extra asks it for the categories.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("permalink", context.getString(R.string.host_domain) + "/categories");
			context.startActivity(intent);
		}

		// Set back at once; the restart is not awaited.
		enabled = true;
	}
}
