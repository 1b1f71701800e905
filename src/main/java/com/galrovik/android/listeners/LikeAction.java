package com.galrovik.android.listeners;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.galrovik.android.activities.CollectionActivity;
import com.galrovik.android.activities.TopicActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.JsonResultListener;

import java.util.HashMap;

/**
 * Handles like/unlike actions, updating views and showing feedback if
 * necessary
 */
public final class LikeAction extends ThrottledClickListener {

	/** Parent context reference */
	private Context context;

	/** Related content model */
	private AbstractContentModel content;

	/** Like count reference for text updates */
	private TextView likeCountView;

	/** Like button reference for visibility updates */
	private Button likeButton;

	/** Unlike button reference for visibility updates */
	private Button unlikeButton;

	/** Web request parameters */
	private HashMap<String, String> requestParams;

	/** Analytics tag */
    private Bundle analyticsBundle;

	/**
	 * Main constructor
	 * @param content model reference
	 * @param likeCountView {@link TextView} with the likes count
	 * @param likeButton like button reference
	 * @param unlikeButton unlike button reference
	 */
	public LikeAction(Context context, AbstractContentModel content, TextView likeCountView, Button likeButton, Button unlikeButton) {
        this.context = context;
		this.content = content;
		this.likeCountView = likeCountView;
		this.likeButton = likeButton;
		this.unlikeButton = unlikeButton;

        // Parameters are built once here. With no signed-in user the map stays empty and later
        // requests carry no credentials.
        requestParams = new HashMap<String, String>();
        if(UserSession.getUser() != null) {
            requestParams.put("access_token", UserSession.getUser().accessToken);
            requestParams.put("userID", UserSession.getUser().id);
        }

        analyticsBundle = AppUtils.buildAnalyticsBundle(content);

        // Update like state
        updateLikeState(content.isLiked(), content.isLiked());
    }

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Determine current and new status
		boolean wasLiked = (unlikeButton.getVisibility() == View.VISIBLE);
		// The visible button is taken as the current state, not the model, so repeated taps toggle
		// against what the user sees.
		boolean isLiked = !wasLiked;

		// Update UI preemptively
		updateLikeState(wasLiked, isLiked);

        // Send API request
        String analyticsName = null;
        String itemTag = null;
        // An href from the model wins. The type-based path is only a fallback: an entry with id 42
        // and no href posts to "entries/42/like".
        String path = content.getHref();
        // Types other than "topic" and "entry" leave itemTag and analyticsName null, so no
        // analytics fire. The request still goes out if an href exists.
        switch(content.getType()) {
            case "topic":
                if(AppUtils.isNullOrEmpty(path)) {
                    path = "topics/" + content.getId();
                }
                analyticsName = "Collection";
                itemTag = "collection_";
                break;
            case "entry":
                if(AppUtils.isNullOrEmpty(path)) {
                    path = "entries/" + content.getId();
                }
                analyticsName = "Thread";
                itemTag = "topic_";
                break;
        }
        if(!AppUtils.isNullOrEmpty(path)) {
            new ApiTask(path + "/like", "POST", requestParams, new JsonResultListener() {
                @Override
                public final void onResult(com.google.gson.JsonObject json) {
                    // The server state is applied from the optimistic state (!wasLiked), so the
                    // counter moves again only if the server disagrees.
                    if (!ApiTask.handleError(context, json) && json.has("liked")) {
                        updateLikeState(!wasLiked, json.get("liked").getAsBoolean());
                    } else {
                        // Failure, rollback
                        updateLikeState(!wasLiked, wasLiked);
                    }

                    // The throttled listener is re-enabled only once the response arrives, so a
                    // second tap cannot race the pending request.
                    enabled = true;
                }
            }).execute();
        } else {
            // No href for content, report error and rollback
            ApiTask.handleError(context, null);
            // Rolls back from the optimistic state to the original one.
            updateLikeState(!wasLiked, wasLiked);

            enabled = true;
        }

        // Analytics event
        if(!AppUtils.isNullOrEmpty(itemTag)) {
            // For example, a liked topic logs "collection_liked" and an unliked entry logs
            // "topic_unliked".
            String event = new StringBuilder(itemTag).append(isLiked ? "liked" : "unliked").toString();
            GalroVikApplication.getAnalytics().logEvent(event, analyticsBundle);
        }

        // GA event
        if(analyticsName != null) {
            // Taps outside the full topic or collection screens are tagged with the "-Teaser"
            // suffix.
            if(!(context instanceof TopicActivity) && !(context instanceof CollectionActivity)) {
                analyticsName += "-Teaser";
            }
            GalroVikApplication.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(analyticsName)
                            .setAction(isLiked ? "Like" : "Unlike")
                            .setLabel(content.getId())
                            .setCustomDimension(1, UserSession.getUser() != null ? UserSession.getUser().id : null)
                            .setCustomDimension(2, content.getTitle())
                            .setCustomDimension(3, content.getDescription())
                            .build()
            );
        }
	}

	/**
	 * Updates the status of the like/unlike controls and the count to match the
	 * given state
	 * @param wasLiked previous status
	 * @param isLiked new state
	 */
	private void updateLikeState(boolean wasLiked, boolean isLiked) {
		// Update counter
		int likeCount = AppUtils.parseCount(likeCountView.getText().toString());
		// The counter moves only on a real transition. Equal states just sync button visibility,
		// which is how the constructor uses this.
		if(!wasLiked && isLiked) {
			likeCount++;
			likeCountView.setText(AppUtils.formatCount(likeCount));
		} else if(wasLiked && !isLiked && likeCount > 0) {
			// The count never drops below zero.
			likeCount--;
			likeCountView.setText(AppUtils.formatCount(likeCount));
		}

		if(isLiked) {
			// Hide like button
			likeButton.setVisibility(View.GONE);
			unlikeButton.setVisibility(View.VISIBLE);
		} else {
			// Hide unlike button
			likeButton.setVisibility(View.VISIBLE);
			unlikeButton.setVisibility(View.GONE);
		}
	}
}
