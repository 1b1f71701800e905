/*
 * Supplies ContentListFragment with the request and header for the trending list: the "entries"
 * endpoint with the "trending" scope and the saved language, plus header strings from resources.
 * onCreate also records the screen view in both analytics services.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

import java.util.HashMap;

/**
 * A fragment to show the trending content
 */
public class TrendingFragment extends ContentListFragment {

    public static TrendingFragment newInstance() {
        TrendingFragment fragment = new TrendingFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected final String getEndpoint() {
        return "entries";
    }

    @Override
    protected final HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("scope", "trending");
        // getLanguage returns null when no language was chosen yet, and that null goes into the
        // map as it is.
        params.put("locale", UserSession.getLanguage());

        // Credentials are added only for a signed-in user; otherwise the request goes without
        // them.
        if (UserSession.getUser() != null) {
            params.put("userID", UserSession.getUser().id);
            params.put("access_token", UserSession.getUser().accessToken);
        }

        return params;
    }

    @Override
    protected final HashMap<String, String> getHeaderParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("header", getString(R.string.trending_header));
        params.put("subheader", getString(R.string.trending_subheader));

        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Trending Content", null);
        // For example, language "en" gives the path "/en/trending".
        AppUtils.sendTrackingEvent("Trending Content", "/" + UserSession.getLanguage() + "/trending",
                getString(R.string.app_name));
    }

}
