/*
 * Lists the users who follow a given user by pointing a user list at "users/{id}/followers", with
 * no extra request parameters. The id passes through the fragment arguments under key "id" and is
 * copied into userId in onCreate, so the endpoint has to be built after onCreate.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import java.util.HashMap;

/**
 * A fragment to show the list of users a given user is followed by
 */
public class FollowersFragment extends UserListFragment {

    private String userId;

    public static FollowersFragment newInstance(String userId) {
        FollowersFragment followersFragment = new FollowersFragment();
        Bundle b = new Bundle();
        b.putString("id", userId);

        followersFragment.setArguments(b);

        return followersFragment;
    }

    @Override
    protected final String getEndpoint() {
        // For example, an id of "42" gives "users/42/followers". If the argument was never set,
        // userId is null and Java concatenation writes "null" into the path.
        return "users/" + userId + "/followers";
    }

    @Override
    protected final String getHttpMethod() {
        return super.getHttpMethod();
    }

    @Override
    protected final HashMap<String, String> buildParams() {
        // The map is empty, so this list sends neither locale nor credentials.
        return new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            userId = getArguments().getString("id");
        }
    }

}
