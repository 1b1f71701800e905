/*
 * Searches for a query string and shows the results in a ListView, loading further pages as the
 * user scrolls to the end. Each SearchTask fetches one page and hands it to a callback from
 * createResultsCallback. The callback appends the page to results, then either builds the adapter
 * for page 0 or notifies the existing adapter. The scroll listener starts the next page only when
 * scrolling stops at the bottom, more pages may exist and no task is running. query, results,
 * canLoadMore and currentPage are saved in onSaveInstanceState and restored in onCreateView, so a
 * rebuilt view reuses earlier results instead of searching again.
 */
package com.galrovik.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galrovik.android.R;
import com.galrovik.android.adapters.SearchResultsAdapter;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.SearchTask;
import com.galrovik.android.models.AbstractSearchModel;
import com.galrovik.android.models.SearchResultsListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment to search for content within the app
 */
public class SearchFragment extends Fragment {

    private final String logTag = "RS.SearchFragment";

    private SearchResultsAdapter adapter;
    private SearchTask searchTask;
    private ProgressBar progressBar;

    /**
     * The one list every page is appended to; the adapter is built from it and refreshed with
     * notifyDataSetChanged after appends.
     */
    private List<AbstractSearchModel> results;

    /**
     * Turns false once a page comes back empty. Apart from restoring saved state, nothing here
     * sets it back to true.
     */
    private boolean canLoadMore = true;
    /**
     * Page 0 is the first request, which is started without a page number.
     */
    private int currentPage = 0;

    public String query;
    private ListView listView;

    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();

        Bundle args = new Bundle();
        args.putString("query", query);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across configuration changes instead of recreating
        // them.
        setRetainInstance(true);

        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Search", null);
        AppUtils.sendTrackingEvent("Search", null, getString(R.string.app_name));

        if (getArguments() != null) {
            query = getArguments().getString("query");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        listView = (ListView) rootView.findViewById(R.id.search_list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.search_list_progress);

        // Saved values take precedence over the query argument read in onCreate.
        if (savedInstanceState != null) {
            this.query = savedInstanceState.getString("query");
            this.results = (List<AbstractSearchModel>) savedInstanceState.getSerializable("results");
            this.canLoadMore = savedInstanceState.getBoolean("canLoadMore");
            this.currentPage = savedInstanceState.getInt("currentPage");
        }

        // A null list means nothing has been loaded yet, so the list is created empty and the
        // first search starts. Otherwise the stored results are shown without a request.
        if (results == null) {
            this.results = new ArrayList<>();
            this.searchTask = new SearchTask(query, createResultsCallback());
            this.searchTask.setProgressBar(progressBar);
            this.searchTask.execute();
        } else {
            showResults(this.results);
        }

        listView.setOnScrollListener(this.scrollListener);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("query", query);
        // Stores the whole result list so a recreated view can skip the first search.
        outState.putSerializable("results", (Serializable) results);
        outState.putBoolean("canLoadMore", canLoadMore);
        outState.putInt("currentPage", currentPage);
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

        // Only a running task is cancelled, and passing true allows its thread to be interrupted.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
        }
    }

    protected final void showResults(List<AbstractSearchModel> results) {
        // A new adapter is built on each call, using the current query and list.
        adapter = new SearchResultsAdapter(getActivity(), query, results);

        listView.setAdapter(adapter);
    }

    private SearchResultsListener createResultsCallback() {
        return new SearchResultsListener() {
            @Override
            public void onResults(List<AbstractSearchModel> result) {
                // An empty page ends paging, so later scrolls start no more requests.
                if (AppUtils.isEmptyList(result)) {
                    canLoadMore = false;
                }

                // A null page means the request failed. A dialog with a close button is shown, and
                // results and the list are left unchanged.
                if (result == null) {
                    // Request failed
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.api_error_title)
                            .setMessage(R.string.api_error_search)
                            .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    return;
                }

                for (AbstractSearchModel asm : result) {
                    Log.d(logTag, asm.toString());
                }

                results.addAll(result);

                // For example, the first page builds the adapter. After one scroll, currentPage is
                // 1, so that page's rows are appended and the adapter is only notified.
                if (currentPage == 0) {
                    showResults(results);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * These fields cache the latest onScroll values, because onScrollStateChanged does not receive
     * positions.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        int scrollState;
        int firstVisibleItem;
        int visibleItemCount;
        int totalItemCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;

            // For example, with first item 10, 8 visible and 18 in total, 10 + 8 >= 18 and the
            // list is idle, so a load is attempted.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount
                    && this.scrollState == SCROLL_STATE_IDLE;

            if (!loadMore) {
                return;
            }

            if (!canLoadMore) {
                return;
            }

            // Skips the request while a search is already running, so the same page is not fetched
            // twice.
            if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }

            // The increment comes before the task is built, so page 0 leads to a request for page
            // 1.
            currentPage++;

            searchTask = new SearchTask(query, currentPage, createResultsCallback());
            searchTask.setProgressBar(progressBar);
            searchTask.execute();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
        }
    };

}
