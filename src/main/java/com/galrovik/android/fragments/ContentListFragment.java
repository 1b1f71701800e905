/*
 * Base for screens that page through content items from an API endpoint into a list. Subclasses
 * supply the endpoint, method, query parameters and header data through the protected getters.
 * onCreateView either shows contents kept from before or starts a first request. While canLoadMore
 * is true, the scroll listener asks for page currentPage + 1 each time the list stops at its end.
 * Each response is parsed by the createListener listener and appended to contents. Page 0 builds a
 * new adapter, and later pages refresh it. Contents and the paging flags are saved in the instance
 * state.
 */
package com.galrovik.android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.adapters.ContentItemAdapter;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.TopicModel;
import com.galrovik.android.core.ApiTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ContentListFragment extends Fragment {

    protected final String logTag = "RS.ContentListFragment";

    /**
     * headerLoadTask is set by subclasses from getHeaderParams; onDestroy cancels either task if
     * it is still running.
     */
    protected ApiTask loadTask, headerLoadTask;

    protected ExpandableHeightListView listView;

    protected List<AbstractContentModel> contents = null;
    protected ContentItemAdapter adapter;

    /**
     * Passed to every new adapter, so setParentCollection must be called before showContents for
     * it to take effect; it is also saved with the instance state.
     */
    protected CollectionModel parentCollection;

    protected boolean showInterrogatives = true;
    /**
     * canLoadMore turns false on an error, an empty page or a non-array content value, and only
     * restored saved state sets it back to true. currentPage holds the last page requested,
     * starting at 0.
     */
    protected boolean canLoadMore = true;
    protected int currentPage = 0;
    protected boolean isContinuous = false;

    public ContentListFragment() {

    }

    protected String getEndpoint() {
        return null;
    }

    protected String getHttpMethod() {
        return "GET";
    }

    protected HashMap<String, String> getHeaderParams() {
        return null;
    }

    /**
     * Subclasses that page must override this. The default turns paging off before returning null,
     * and the scroll handler checks canLoadMore before calling getParams, so it never puts a page
     * number into a null map.
     */
    protected HashMap<String, String> getParams() {
        canLoadMore = false;
        return null;
    }

    protected JsonResultListener createListener() {
        return new JsonResultListener() {
            @Override
            public void onResult(JsonObject json) {
                // Errors, and responses without a content key, end paging without touching
                // contents or the adapter.
                if (ApiTask.handleError(getActivity(), json) || !json.has("content")) {
                    Log.e(logTag, "json was empty");
                    canLoadMore = false;
                    return;
                }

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

                        // Each item needs a string type field: entry becomes a TopicModel, topic
                        // becomes a CollectionModel, and anything else is dropped.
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
                        canLoadMore = false;

                        // stop showing the bookend once the list is complete
                        if (adapter != null) {
                            // Hides the bookend when the last page comes back empty. For example,
                            // if pages 1 and 2 returned items and page 3 returned none, the
                            // bookend goes away after page 3.
                            adapter.showBookend = false;
                        }
                    }
                } else {
                    Log.d(logTag, "not array: " + content.toString());
                    canLoadMore = false;
                }

                // Page 0 builds the adapter through showContents. Later pages have already been
                // appended to contents and only notify the existing adapter.
                if (currentPage == 0) {
                    showContents(contents);
                } else {
                    Log.d(logTag, "content data added!");
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps contents, loadTask and the paging fields across rotation,
        // so onCreateView can reuse them instead of reloading.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_list, container, false);

        listView = (ExpandableHeightListView) view.findViewById(R.id.content_list);

        // restore data from saved state or fallback
        if (savedInstanceState != null) {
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
            loadTask = new ApiTask(getEndpoint(), getHttpMethod(), getParams(), createListener());
            loadTask.setProgressBar((ProgressBar) view.findViewById(R.id.content_list_progress));
            loadTask.execute();
        }
        else {
            showContents(contents);
        }

        listView.setOnScrollListener(scrollListener);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("contentCache", (Serializable) contents);
        outState.putBoolean("canLoadMore", canLoadMore);
        outState.putInt("currentPage", currentPage);
        outState.putBoolean("isContinuous", isContinuous);
        outState.putBoolean("showInterrogatives", showInterrogatives);
        outState.putSerializable("interrogativeParent", parentCollection);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }

        if ((headerLoadTask != null) && (headerLoadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            headerLoadTask.cancel(true);
        }
    }

    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Latest values from onScroll, read when the scroll state changes; all start at 0.
        int visibleItemCount, totalItemCount, firstVisibleItem, scrollState;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;

            // For example, with first visible item 10, 6 items visible and 16 in total, the list
            // is at its end, and the check passes once the list is idle. A list that stops before
            // its end does not count.
            final boolean isScrollCompleted = (firstVisibleItem + visibleItemCount >= totalItemCount && this.scrollState == SCROLL_STATE_IDLE);

            if (isScrollCompleted) {
                // A request that is still running blocks another, so one stop at the end starts at
                // most one page request.
                if (canLoadMore && ((loadTask == null) || (loadTask.getStatus() != AsyncTask.Status.RUNNING))) {

                    HashMap<String, String> params = getParams();
                    // Pre-increment: from currentPage 0, the first request sends page=1, and
                    // currentPage stays advanced even if that request fails.
                    params.put("page", Integer.toString(++currentPage));

                    // start next page request
                    loadTask = new ApiTask(getEndpoint(), getHttpMethod(), params, createListener());
                    loadTask.execute();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
        }
    };

    /* END SCROLL HANDLER events */

    protected void showContents(List<AbstractContentModel> content) {

        // Header data is requested again on each call, so a subclass whose getHeaderParams starts
        // a request starts another one here.
        adapter = new ContentItemAdapter(getActivity(), content, getHeaderParams(), showInterrogatives, parentCollection);
        listView.setAdapter(adapter);

        // continuous screens always fill the list completely
        if (isContinuous) {
            listView.setExpanded(true);
            adapter.adLoaded = true;
        }
    }

    public void scrollToTop() {
        listView.smoothScrollToPositionFromTop(0, 0);
    }

    public final void enableContinuous() {
        isContinuous = true;
    }

    /**
     * Takes effect at once on an existing adapter by turning off its mixed layout; before an
     * adapter exists, the next showContents reads the flag.
     */
    public final void hideInterrogatives() {
        showInterrogatives = false;

        if (adapter != null) {
            adapter.mixedLayout = false;
            adapter.notifyDataSetChanged();
        }
    }

    public final void setParentCollection(CollectionModel parent) {
        parentCollection = parent;
    }

    /**
     * Does nothing when no adapter exists yet, so header data that arrives before the first page
     * is shown is dropped.
     */
    public final void updateHeaders(HashMap<String, String> headerData) {
        if (adapter != null) {
            adapter.headerContent = headerData;
            adapter.notifyDataSetChanged();
        }
    }
}
