package com.galrovik.android.listeners;

import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;

import java.util.HashMap;

/**
 * Toggles following a user; the reply's is_following goes to the listener
 */
public final class FollowUserListener extends ThrottledClickListener {

	/** Follow state as last set by the caller */
	public boolean followed;

	/** User to follow or unfollow */
	private String userId;

	/** Receives the server reply */
	private JsonResultListener listener;

	/**
	 * Main constructor
	 * @param userId user to follow or unfollow
	 * @param listener receives the reply, null on failure
	 */
	public FollowUserListener(String userId, JsonResultListener listener) {
		// followed is never changed here; the caller keeps it in step with the reply.
		this.userId = userId;
		this.listener = listener;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Signed out, the call goes without credentials.
		if(UserSession.getUser() != null) {
			params.put("userID", UserSession.getUser().id);
			params.put("access_token", UserSession.getUser().accessToken);
		}
		// enabled stays false after the call; the next click is handled only once something sets
		// it back.
		new ApiTask("users/" + userId + "/follow", "POST", params, listener).execute();
	}
}
