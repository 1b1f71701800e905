/*
 * Lists the entries of one topic, using the base class for loading, paging and display. The topic
 * id comes from the arguments bundle in onCreate and scopes every request built by getParams.
 * getParams also adds the locale and, for a signed-in user, the user id and access token. No
 * header data is supplied, so the base getHeaderParams returns null.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import com.galrovik.android.core.UserSession;

import java.util.HashMap;

public class TopicContentFragment extends ContentListFragment {

    /**
     * Null until onCreate reads the id argument.
     */
    private String topicId;

    public static TopicContentFragment newInstance(String topicId) {
        TopicContentFragment fragment = new TopicContentFragment();

        Bundle args = new Bundle();
        args.putString("id", topicId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected final String getEndpoint() {
        return "entries";
    }

    @Override
    protected final String getHttpMethod() {
        return super.getHttpMethod();
    }

    @Override
    protected final HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("scope", "topic");

        // http request scoped to specific topic
        params.put("scopeID", topicId);
        params.put("locale", UserSession.getLanguage());

        if (UserSession.getUser() != null) {
            params.put("userID", UserSession.getUser().id);
            params.put("access_token", UserSession.getUser().accessToken);
        }
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            topicId = getArguments().getString("id");
        }
    }
}
