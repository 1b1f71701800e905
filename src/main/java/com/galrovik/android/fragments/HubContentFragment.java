/*
 * Lists the entries of a single source and fills in its header from a second request. The entries
 * request scopes "entries" to the source through the scope and scopeID parameters, plus the locale
 * and, for a signed-in user, the id and token. getHeaderParams returns placeholder text straight
 * away. It then starts an ApiTask for "sources/{id}", whose callback parses a SourceModel and
 * pushes its name and url through updateHeaders. sourceId is read from the "id" argument in
 * onCreate, which must run before either request is built.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.SourceModel;

import java.util.HashMap;

/**
 * A fragment to show the list of content for a specific source
 */
public class HubContentFragment extends ContentListFragment {

    protected final String logTag = "RS.HubContentFragment";
    /**
     * Null until onCreate copies the "id" argument; both requests use it as it stands.
     */
    public String sourceId = null;

    public static HubContentFragment newInstance(String sourceId) {
        HubContentFragment fragment = new HubContentFragment();

        Bundle args = new Bundle();
        args.putString("id", sourceId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Hub Content", null);

        if (getArguments() != null) {
            sourceId = getArguments().getString("id");
        }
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
        params.put("scope", "source");
        // For example, newInstance("abc") sends scopeID "abc". Without arguments the value is
        // null, which HashMap accepts.
        params.put("scopeID", sourceId);
        params.put("locale", UserSession.getLanguage());

        if (UserSession.getUser() != null) {
            params.put("userID", UserSession.getUser().id);
            params.put("access_token", UserSession.getUser().accessToken);
        }

        return params;
    }

    @Override
    protected final HashMap<String, String> getHeaderParams() {
        HashMap<String, String> defaultHeaders = new HashMap<>();
        defaultHeaders.put("header", getString(R.string.text_placeholder));
        defaultHeaders.put("subheader", getString(R.string.text_placeholder));

        // The source-details request uses its own map carrying the same locale and credentials,
        // but no scope keys.
        HashMap<String, String> params = new HashMap<>();
        params.put("locale", UserSession.getLanguage());

        if (UserSession.getUser() != null) {
            params.put("access_token", UserSession.getUser().accessToken);
            params.put("userID", UserSession.getUser().id);
        }

        // Load the source details and replace the placeholder headers when they arrive
        this.headerLoadTask = new ApiTask("sources/" + sourceId, params,
                new JsonResultListener() {
                    @Override
                    public void onResult(com.google.gson.JsonObject json) {
                        HashMap<String, String> headers = null;

                        // The JSON is parsed only when ApiTask.handleError returns false.
                        // Otherwise headers stays null and no tracking event is sent.
                        if (!ApiTask.handleError(getActivity(), json)) {
                            SourceModel sourceModel = new com.google.gson.Gson().fromJson(json, SourceModel.class);

                            headers = new HashMap<>();
                            headers.put("header", sourceModel.name);
                            headers.put("subheader", sourceModel.url);

                            // The tracking title joins the source name and the app name with " |
                            // ", and the path is the source permalink.
                            AppUtils.sendTrackingEvent("Hub Content", sourceModel.getPermalink(),
                                    sourceModel.name + " | " + getString(R.string.app_name));
                        }

                        // Runs on both branches, so a failed request passes null headers.
                        updateHeaders(headers);
                    }
                }
        );
        // The task is kept in headerLoadTask and executed without waiting, so the method returns
        // before the source details arrive.
        this.headerLoadTask.execute();

        // These placeholders are what the header shows until the callback calls updateHeaders.
        return defaultHeaders;
    }

}
