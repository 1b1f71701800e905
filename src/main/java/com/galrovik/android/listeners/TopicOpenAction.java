package com.galrovik.android.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrovik.android.activities.TopicActivity;
import com.galrovik.android.models.TopicModel;

/**
 * Handles thread opening transitions when selecting a {@link TopicModel}
 * item
 */
public final class TopicOpenAction extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Target topic id */
	private String topicId;

	/** Preloaded stub for seamless transition */
	private TopicModel topic;

	/**
	 * Main constructor
	 * @param context parent view
	 * @param topic to open
	 */
	public TopicOpenAction(Context context, TopicModel topic) {
		this.context = context;
		// Reading topic.id requires a non-null topic, so the null check below never fails for
		// objects built here.
		this.topicId = topic.id;
		this.topic = topic;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Launch topic activity
		Intent slideTopicContent = new Intent(context, TopicActivity.class);
		slideTopicContent.putExtra("id", topicId);
		if (topic != null) {
			slideTopicContent.putExtra("preload", topic);
		}
		((Activity) context).startActivityForResult(slideTopicContent, 0);

		// Re-enabled right after launch, since no result is awaited here.
		enabled = true;
	}
}
