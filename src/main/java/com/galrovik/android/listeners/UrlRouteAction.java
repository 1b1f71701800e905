/*
 * Turns a content URL into in-app navigation. AppUtils.parseContentUrl yields a parameter map, and
 * its "page" value picks the action. Stream pages, info pages, hubs and content call methods on
 * the ContentActivity context, while profile, contribute and settings start new activities for
 * result. A null map, a missing "page" or an unknown page does nothing, and the listener is
 * re-enabled in each case. Since the context is cast without checks, it must be a ContentActivity
 * for most pages and an Activity for the rest.
 */
package com.galrovik.android.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrovik.android.activities.ContentActivity;
import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.activities.SettingsActivity;
import com.galrovik.android.activities.UserActivity;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

import java.util.HashMap;

/**
 * Handles navigation to an internal {@link com.galrovik.android.activities.ContentActivity}
 * stream defined by a content's URL
 */
public final class UrlRouteAction extends ThrottledClickListener {

	/** Current parent context for standalone activity creation */
	private Context context;

	/** Page Url */
	private String url;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param url to open
	 */
	public UrlRouteAction(Context context, String url) {
		// The URL is kept as given and parsed again on each click.
		this.context = context;
		this.url = url;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		// Parse page parameters from the URL
		HashMap<String, String> params = AppUtils.parseContentUrl(url);
        // Without a "page" key nothing navigates, but the listener is still re-enabled below.
        if(params != null && params.containsKey("page")) {
            switch(params.get("page")) {
                // Streams
                case "categories":
                    ((ContentActivity) context).showView(102);
                    break;
                // "category" reads the "name" parameter, while "hub", "content" and "profile" read
                // "id".
                case "category":
                    ((ContentActivity) context).showCategory(params.get("name"));
                    break;
                case "trending":
                    ((ContentActivity) context).showView(101);
                    break;

                // Content
                case "hub":
                    ((ContentActivity) context).openHub(params.get("id"));
                    break;
                case "content":
                    ((ContentActivity) context).openContent(params.get("id"));
                    break;

                // User
                case "profile":
                    Intent slideUserContent = new Intent(context, UserActivity.class);
                    // Your own profile passes the session model instead of an id.
                    if(UserSession.getUser() != null && UserSession.getUser().id.equals(params.get("id"))) {
                        slideUserContent.putExtra("model", UserSession.getUser());
                    } else {
                        slideUserContent.putExtra("id", params.get("id"));
                    }
                    ((Activity) context).startActivityForResult(slideUserContent, 0);
                    break;

                // Information
                case "about":
                    ((ContentActivity) context).showView(105);
                    break;
                case "terms":
                    ((ContentActivity) context).showView(106);
                    break;
                case "privacy":
                    ((ContentActivity) context).showView(107);
                    break;

                // Actions
                case "contribute":
                    Intent contribute = new Intent(context, ContributeActivity.class);
                    ((Activity) context).startActivityForResult(contribute, 0);
                    break;
                case "settings":
                    Intent settings = new Intent(context, SettingsActivity.class);
                    ((Activity) context).startActivityForResult(settings, 0);
                    break;
                default:
                    break;
            }
        }

		// Runs after every branch, including unknown pages, so the next click is always accepted.
		enabled = true;
	}
}
