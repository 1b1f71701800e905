/*
 * Lists the entries of one category and fills the list header with that category's details. The
 * category name arrives in the arguments bundle and is read in onCreate. It then scopes both the
 * entries request built by getParams and the categories/<name> header request. getHeaderParams
 * returns placeholder text at once and starts the header request; when that finishes,
 * updateHeaders swaps the placeholders for the category's name and description, or its manager.
 * The base class drives loading, paging and display.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

import java.util.HashMap;

public class CatContentFragment extends ContentListFragment {

    protected final String logTag = "RS.CatContentFragment";

    /**
     * Null until onCreate reads it from the arguments. getParams and getHeaderParams both use it,
     * so they depend on onCreate having run first.
     */
    public String categoryName = null;

    public static CatContentFragment newInstance(String name) {
        CatContentFragment fragment = new CatContentFragment();

        Bundle args = new Bundle();
        args.putString("name", name);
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

        params.put("scope", "category");

        // http request scoped to specific category
        params.put("scopeID", categoryName);
        params.put("locale", UserSession.getLanguage());

        // Signed-in users add their id and access token; guests send only scope, scopeID and
        // locale.
        if (UserSession.getUser() != null) {
            params.put("userID", UserSession.getUser().id);
            params.put("access_token", UserSession.getUser().accessToken);
        }
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // track screen on Google Analytics
        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Category Content", null);

        if (getArguments() != null) {
            categoryName = getArguments().getString("name");
        }
    }

    @Override
    protected final HashMap<String, String> getHeaderParams() {
        // Returned right away so the adapter has a header to draw while the request below is still
        // in flight.
        final HashMap<String, String> blankHeaders = new HashMap<>();
        blankHeaders.put("header", getString(R.string.text_placeholder));
        blankHeaders.put("subheader", getString(R.string.text_placeholder));

        // do this async while the list UI loads
        HashMap<String, String> params = new HashMap<>();
        params.put("locale", UserSession.getLanguage());

        if (UserSession.getUser() != null) {
            params.put("access_token", UserSession.getUser().accessToken);
            params.put("userID",  UserSession.getUser().id);
        }

        // Stored in the base class's headerLoadTask so onDestroy can cancel it if it is still
        // running.
        headerLoadTask = new ApiTask("categories/" + categoryName, params, new JsonResultListener() {
            @Override
            public void onResult(JsonObject json) {
                HashMap<String, String> headerData = null;

                // When handleError reports an error, headerData stays null and updateHeaders sets
                // the adapter's header content to null rather than keeping the placeholders.
                if (!ApiTask.handleError(getActivity(), json)) {
                    Gson gson = new Gson();
                    CategoryModel model = gson.fromJson(json, CategoryModel.class);
                    AppUtils.sendTrackingEvent(
                            "Category Content",
                            "/" + model.locale + "/" + model.name,
                            model.title);

                    headerData = new HashMap<>();
                    headerData.put("header", model.localeName);
                    headerData.put("subheader", model.description);

                    // A manager overrides the header: its display name replaces localeName and its
                    // icon URL is added, while the description stays as the subheader.
                    if (model.manager != null) {
                        headerData.put("header", model.manager.displayname);
                        headerData.put("icon", model.manager.getIconUrl());
                    }
                }
                updateHeaders(headerData);
            }
        });
        headerLoadTask.execute();

        return blankHeaders;
    }
}
