/*
 * Supplies ContentListFragment with a request for the entries one user shared: the "entries"
 * endpoint scoped by "user" and the id from the "id" argument, with the saved language and, when
 * signed in, the caller's credentials.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import com.galrovik.android.core.UserSession;

import java.util.HashMap;

/**
 * Content list of what one user shared, on the "entries" endpoint with the "user" scope.
 */
public class UserContentFragment extends ContentListFragment {

    /**
     * Read from the "id" argument in onCreate.
     */
    private String userId;

    public static UserContentFragment newInstance(String userId) {
        UserContentFragment fragment = new UserContentFragment();

        Bundle args = new Bundle();
        args.putString("id", userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected final String getEndpoint() {
        return "entries";
    }

    @Override
    protected final String getHttpMethod() {
        // Declared final, so subclasses keep the parent's method.
        return super.getHttpMethod();
    }

    @Override
    protected final HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();

        // http request scoped to the user's shares
        params.put("scope", "user");
        // userId is set in onCreate, so getParams must not run before it; without arguments the id
        // stays null.
        params.put("scopeID", userId);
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

        // Guards against a fragment created without newInstance, which leaves getArguments() null.
        if (getArguments() != null) {
            userId = getArguments().getString("id");
        }
    }
}
