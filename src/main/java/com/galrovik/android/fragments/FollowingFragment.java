package com.galrovik.android.fragments;

import android.os.Bundle;

import com.galrovik.android.core.UserSession;

import java.util.HashMap;

/**
 * A fragment to show a list of users a given user is following
 */
public class FollowingFragment extends UserListFragment {

    private String userId;

    /**
     * The id travels in the arguments so it is restored with the fragment after recreation.
     */
    public static FollowingFragment newInstance(String userId) {
        FollowingFragment followingFragment = new FollowingFragment();
        Bundle b = new Bundle();
        b.putString("id", userId);

        followingFragment.setArguments(b);

        return followingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getEndpoint or isSelectable is used, because both read userId.
        if (getArguments() != null) {
            userId = getArguments().getString("id");
        }
    }

    @Override
    protected final String getEndpoint() {
        return "users/" + userId + "/following";
    }

    @Override
    protected final String getHttpMethod() {
        return super.getHttpMethod();
    }

    @Override
    protected final HashMap<String, String> buildParams() {
        return new HashMap<>();
    }

    @Override
    protected final boolean isSelectable() {
        // Only true when the list shown is the current user's own following list
        return UserSession.getUser() != null && UserSession.getUser().id.equals(userId);
    }

}
