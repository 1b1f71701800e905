package com.galrovik.android.listeners;

import android.content.Context;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.TopicModel;

import java.util.HashMap;

/**
 * Posts the text of a comment input to a topic's comments
 */
public final class CommentSubmitListener extends ThrottledClickListener {

	/** Parent context for error dialogs */
	private Context context;

	/** Topic that receives the comment */
	private TopicModel topic;

	/** Comment input */
	public EditText input;

	/** Web request parameters, with the comment added before submit() */
	public HashMap<String, String> params;

	/** Receives the server reply */
	private JsonResultListener listener;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param topic model reference
	 * @param input comment input
	 * @param listener receives the reply, null on failure
	 */
	public CommentSubmitListener(Context context, TopicModel topic, EditText input, JsonResultListener listener) {
		this.context = context;
		this.topic = topic;
		this.input = input;
		this.listener = listener;

		// Credentials are read once, here; a sign-in after this listener is built never reaches
		// params.
		params = new HashMap<String, String>();
		if(UserSession.getUser() != null) {
			params.put("userID", UserSession.getUser().id);
			params.put("access_token", UserSession.getUser().accessToken);
		}
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// The same params map is reused, so each click overwrites the "comment" of the click
		// before.
		String comment = input.getText().toString();
		if(AppUtils.isNullOrEmpty(comment)) {
			// Nothing to send
			enabled = true;
		} else {
			params.put("comment", comment);
			submit();
		}
	}

	/**
	 * Posts the parameters to the topic's comments and hands the reply to the listener
	 */
	public void submit() {
		// Callable directly, posting whatever params holds, including the comment of the last
		// click.
		new ApiTask("entries/" + topic.id + "/comments", "POST", params, new JsonResultListener() {
			@Override
			public void onResult(JsonObject json) {
				ApiTask.handleError(context, json);
				listener.onResult(json);
			}
		}).execute();
	}
}
