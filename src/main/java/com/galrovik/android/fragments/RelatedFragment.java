/*
 * Lists the entries related to one entry, using "entries/{id}/related" with the locale and, for a
 * signed-in user, the user id and access token. The entry id passes through the "id" argument and
 * is copied into entryId in onCreate, before the endpoint is built.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import java.util.HashMap;

import com.galrovik.android.core.UserSession;

/**
 * A fragment to show related content for a given specific content
 */
public class RelatedFragment extends ContentListFragment {

    private String entryId;

    public static RelatedFragment newInstance(String entryId) {
        RelatedFragment relatedFragment = new RelatedFragment();
        Bundle b = new Bundle();
        b.putString("id", entryId);

        relatedFragment.setArguments(b);

        return relatedFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            entryId = getArguments().getString("id");
        }
    }

    @Override
    protected final String getEndpoint() {
        // For example, an entry id of "17" gives "entries/17/related".
        return "entries/" + entryId + "/related";
    }

    @Override
    protected final String getHttpMethod() {
        return super.getHttpMethod();
    }

    @Override
    protected final HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("locale", UserSession.getLanguage());

        // Credentials are added only when a user is signed in; anonymous requests send the locale
        // alone.
        if (UserSession.getUser() != null) {
            params.put("userID", UserSession.getUser().id);
            params.put("access_token", UserSession.getUser().accessToken);
        }

        return params;
    }

}
