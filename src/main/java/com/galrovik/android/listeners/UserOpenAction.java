package com.galrovik.android.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrovik.android.activities.UserActivity;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.UserModel;

public final class UserOpenAction extends ThrottledClickListener {

	/** Current parent context for standalone activity creation */
	private Context context;

	/** Target user id */
	private String userId;

	/** Preloaded stub for seamless transition */
	private UserModel user;

	/**
	 * Main constructor by user id
	 * @param context parent context
	 * @param userId to fetch
	 */
	public UserOpenAction(Context context, String userId) {
		this.context = context;
		this.userId = userId;
		// Only the id is known here, so the activity fetches the user itself.
		this.user = null;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Start user activity
		Intent slideUserContent = new Intent(context, UserActivity.class);
		if(user != null) {
			slideUserContent.putExtra("model", user);
		}
		if(userId != null) {
			// For the signed-in user the session model is passed, which replaces any preloaded
			// model under the same "model" key.
			if(UserSession.getUser() != null && UserSession.getUser().id.equals(userId)) {
				slideUserContent.putExtra("model", UserSession.getUser());
			} else {
				slideUserContent.putExtra("id", userId);
			}
		}
		((Activity) context).startActivityForResult(slideUserContent, 0);

		// Re-enabled right after launch.
		enabled = true;
	}
}
