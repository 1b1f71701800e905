package com.galrovik.android.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.galrovik.android.activities.WebViewFallbackActivity;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.models.TopicModel;

/**
 * Opens a topic's media: YouTube links in the given player, anything else in the web view
 */
public final class MediaOpenListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Topic whose link is opened */
	private TopicModel topic;

	/** Player, or null when there is none */
	private YouTubePlayerFragment player;

	/** Container of the player, shown in place of the icon */
	private RelativeLayout playerContainer;

	/** Container of the icon */
	private RelativeLayout iconContainer;

	/**
	 * Constructor without a player: the link always opens in the web view
	 * @param context parent context
	 * @param topic to open
	 */
	public MediaOpenListener(Context context, TopicModel topic) {
		// With no player, onThrottledClick never touches the containers, so both may be null.
		this(context, topic, null, null, null);
	}

	/**
	 * Main constructor
	 * @param context parent activity
	 * @param topic to open
	 * @param player YouTube player, or null
	 * @param playerContainer container the player goes in
	 * @param iconContainer container hidden while the player shows
	 */
	public MediaOpenListener(Context context, TopicModel topic, YouTubePlayerFragment player,
			RelativeLayout playerContainer, RelativeLayout iconContainer) {
		this.context = context;
		this.topic = topic;
		// When player is given, both containers must be given too, since a YouTube link shows and
		// hides them.
		this.player = player;
		this.playerContainer = playerContainer;
		this.iconContainer = iconContainer;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Without a player, a YouTube link also goes to the web view.
		if (player != null && AppUtils.isYoutubeUrl(topic.url)) {
			iconContainer.setVisibility(View.GONE);
			playerContainer.setVisibility(View.VISIBLE);
			// A fragment that is already added is not replaced again; a later click only cues the
			// new video.
			if (!player.isAdded()) {
				((Activity) context).getFragmentManager().beginTransaction()
						.replace(playerContainer.getId(), player).commit();
			}
			// watch?v=<id>, or the id as the last path segment (youtu.be/<id>, embed/<id>)
			Uri uri = Uri.parse(topic.url);
			String videoId = uri.getQueryParameter("v");
			player.cueVideo(videoId != null ? videoId : uri.getLastPathSegment());
		} else {
			// context must be an Activity for the start below.
			Intent showWebView = new Intent(context, WebViewFallbackActivity.class);
			showWebView.putExtra("url", topic.url);
			showWebView.putExtra("title", topic.title);
			((Activity) context).startActivityForResult(showWebView, 0);
		}

		// Set back at once in both branches; cueing and starting do not wait for a result.
		enabled = true;
	}
}
