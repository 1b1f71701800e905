/*
 * Shows paged content as a grid under an ad banner. It reuses the base list fragment's request,
 * paging and saved-state fields, but swaps in its own layout, adapter and result listener.
 * onCreateView initializes the ads SDK and requests a banner, adding test devices in debug mode.
 * It then restores saved fields and either starts the first page request or shows what it already
 * has. Its listener turns each page into TopicModel or CollectionModel items by their type field
 * and appends them to the shared contents list, while the base scroll handler requests later
 * pages. Subclasses supply the endpoint and parameters.
 */
package com.galrovik.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.adapters.ContentGridAdapter;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.TopicModel;
import com.galrovik.android.core.ApiTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid version of the content list with an ad banner. It keeps its own adapter, gridAdapter, and
 * never sets the base class's adapter.
 */
public abstract class ContentGridFragment extends ContentListFragment {

    protected final String logTag = "RS.ContentGridFragment";

    private GridView gridView;
    private ContentGridAdapter gridAdapter;
    private AdView adView;

    public ContentGridFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_grid, container, false);

        gridView = (GridView) view.findViewById(R.id.content_grid);

        // let mobile ads sdk initialize
        MobileAds.initialize(getActivity(), getString(R.string.admob_app_id));

        // setup ads for the screen
        AdRequest.Builder builder = new AdRequest.Builder();
        // Test device ids are added only when GalroVikApplication.isDebugMode returns true;
        // otherwise the request carries none.
        if (GalroVikApplication.isDebugMode()) {
            // load test device IDs from resources
            String[] testDevices = getResources().getStringArray(R.array.admob_test_devices);
            for (String device : testDevices) {
                builder.addTestDevice(device);
            }
        }

        adView = (AdView)view.findViewById(R.id.content_grid_ad);
        adView.loadAd(builder.build());

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner is made visible only once an ad has loaded. A failure leaves its
                // visibility as the layout set it and just logs the error code.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        Log.d(logTag, "Invalid response received from ad server");
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        Log.d(logTag, "Ad request was invalid");
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        Log.d(logTag, "Ad request unsuccessful due to network connectivity");
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        Log.d(logTag, "Ad request was successful but no ad returned due to lack of ad inventory");
                        break;
                    default:
                        Log.d(logTag, "Ad request failed to load for unknown reason");
                        break;
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(logTag, "onAdOpened");
            }
        });

        // restore data from saved state or fallback
        if (savedInstanceState != null) {
            // These keys match the ones the inherited onSaveInstanceState writes.
            contents = (List<AbstractContentModel>) savedInstanceState.getSerializable("contentCache");
            canLoadMore = savedInstanceState.getBoolean("canLoadMore");
            currentPage = savedInstanceState.getInt("currentPage");
            isContinuous = savedInstanceState.getBoolean("isContinuous");
            showInterrogatives = savedInstanceState.getBoolean("showInterrogatives");
            parentCollection = (CollectionModel)savedInstanceState.getSerializable("interrogativeParent");
        }

        // if content has not been loaded (first load or rotated)
        if (contents == null) {
            // a first page still loading for the view before a rotation is dropped for this one
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            // getParams runs before the request is built. The base version returns null and sets
            // canLoadMore to false, which stops paging for subclasses that do not override it.
            loadTask = new ApiTask(getEndpoint(), getHttpMethod(), getParams(), createListener());
            loadTask.setProgressBar((ProgressBar) view.findViewById(R.id.content_grid_progress));
            loadTask.execute();
        }
        else {
            // With contents kept, only a fresh adapter is built and no request is made.
            showContents(contents);
        }

        // Uses the base class's scroll listener, which requests the next page through
        // createListener when the grid stops at its end.
        gridView.setOnScrollListener(scrollListener);

        return view;
    }

    @Override
    protected final JsonResultListener createListener() {
        return new JsonResultListener() {
            @Override
            public void onResult(JsonObject json) {
                // An error, or a response without content, ends paging and leaves contents as it
                // was; on page 0 this means no adapter is ever set.
                if (ApiTask.handleError(getActivity(), json) || !json.has("content")) {
                    canLoadMore = false;
                    return;
                }

                // Created on the first successful page; later pages append to this same list.
                if (contents == null) {
                    contents = new ArrayList<>();
                }

                Gson gson = new Gson();
                JsonElement content = json.get("content");
                if (content instanceof JsonArray) {
                    String type;
                    AbstractContentModel model;
                    JsonArray contentArray = content.getAsJsonArray();
                    for (JsonElement item : contentArray) {
                        Log.d(logTag, item.toString());

                        model = null;

                        // Every item must be a JSON object with a string type field, or this line
                        // throws. Types other than entry and topic are skipped.
                        type = item.getAsJsonObject().get("type").getAsString();
                        switch (type) {
                            case "entry":
                                model = gson.fromJson(item, TopicModel.class);
                                break;

                            case "topic":
                                model = gson.fromJson(item, CollectionModel.class);
                                break;
                        }

                        if (model != null) {
                            contents.add(model);
                        }
                    }

                    // no more data if empty array comes back
                    if (contentArray.size() == 0) {
                        // Items already received stay in the list; an empty page only stops
                        // further requests.
                        canLoadMore = false;
                    }
                } else {
                    // A content value that is not an array adds nothing and ends paging.
                    canLoadMore = false;
                }

                // Page 0 builds the adapter. Later pages append to the same contents list and only
                // refresh gridAdapter.
                if (currentPage == 0) {
                    showContents(contents);
                } else {
                    gridAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    protected final void showContents(List<AbstractContentModel> content) {

        // Builds a new adapter over the given list, which later pages then add to in place.
        gridAdapter = new ContentGridAdapter(getActivity(), content);
        gridView.setAdapter(gridAdapter);
    }

    @Override
    public final void scrollToTop() {
        // Scrolls smoothly to the first item with no offset.
        gridView.smoothScrollToPositionFromTop(0, 0);
    }
}
