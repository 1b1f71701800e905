/*
 * Supplies the request settings and header text for a content grid that lists entries from the
 * "entries" endpoint. Every request sends the session locale, and a signed-in user's id and access
 * token are added as well. The header uses the fixed feed title. The subheader is trending text
 * when nobody is signed in, and a personalised line with the user's first name otherwise. When the
 * fragment is created it records the screen in analytics and sends a tracking event.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

import java.util.HashMap;

/**
 * A fragment to show the default feed, or trending content when no user is logged in
 */
public class FeedFragment extends ContentGridFragment {

    /**
     * No arguments are stored, so the Bundle stays empty and every instance is built the same way.
     */
    public static FeedFragment newInstance() {
        FeedFragment feedFragment = new FeedFragment();
        Bundle b = new Bundle();

        feedFragment.setArguments(b);

        return feedFragment;
    }

    @Override
    protected final String getEndpoint() {
        return "entries";
    }

    @Override
    protected final String getHttpMethod() {
        // Delegates to the parent unchanged; being final, no subclass can change the method again.
        return super.getHttpMethod();
    }

    @Override
    protected final HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("locale", UserSession.getLanguage());

        // Anonymous requests carry only the locale, while signed-in requests add the two
        // credential keys.
        if (UserSession.getUser() != null) {
            params.put("userID", UserSession.getUser().id);
            params.put("access_token", UserSession.getUser().accessToken);
        }

        return params;
    }

    @Override
    protected final HashMap<String, String> getHeaderParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("header", getString(R.string.feed_header));

        // The signed-in user's first name is formatted into the feed_subheader string resource.
        if (UserSession.getUser() == null) {
            params.put("subheader", getString(R.string.trending_subheader));
        } else {
            params.put("subheader", getString(R.string.feed_subheader,
                    UserSession.getUser().firstname));
        }

        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Feed Content", null);
        // The tracking path is "/" plus the session language, so a language of "de" gives "/de".
        AppUtils.sendTrackingEvent("Feed Content", "/" + UserSession.getLanguage(),
                getString(R.string.app_name));
    }

}
