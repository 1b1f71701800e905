/*
 * Runs one search request off the main thread and turns the JSON reply into a single mixed list of
 * search models. The constructors fix the query, page and listener. setProgressBar has to be
 * called before execute, since onPreExecute shows the bar and onPostExecute hides it.
 * doInBackground sends "q" and "page" to the "search" endpoint, and onPostExecute hands the list,
 * or null, to the listener.
 */
package com.galrovik.android.core;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galrovik.android.models.AbstractSearchModel;
import com.galrovik.android.models.SearchPromotionModel;
import com.galrovik.android.models.SearchResultModel;
import com.galrovik.android.models.SearchResultsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Searches the server for a query, one page at a time; the promotions and then
 * the results of the page, or null on failure, go to the listener on the main
 * thread.
 */
public class SearchTask extends AsyncTask<Void, Void, List<AbstractSearchModel>> {

    private final String query;
    private final int page;
    private final SearchResultsListener listener;
    private ProgressBar progressBar;

    /**
     * Searches the first page (0)
     */
    public SearchTask(String query, SearchResultsListener listener) {
        this(query, 0, listener);
    }

    public SearchTask(String query, int page, SearchResultsListener listener) {
        this.query = query;
        this.page = page;
        this.listener = listener;
    }

    /**
     * @param progressBar shown while the search runs
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected List<AbstractSearchModel> doInBackground(Void... nothing) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("q", this.query);
        params.put("page", String.valueOf(this.page));

        JsonObject reply = ApiTask.request("search", "GET", params);
        // A reply with an "error" key is handled like no reply at all, so the listener gets null
        // for both a server error and a network failure.
        if (reply == null || reply.has("error")) {
            return null;
        }

        try {
            Gson gson = new Gson();
            // Promotions are added before items, so the listener sees them first; a reply with
            // neither key gives an empty list rather than null.
            List<AbstractSearchModel> results = new ArrayList<AbstractSearchModel>();
            if (reply.has("promotions")) {
                for (JsonElement promotion : reply.getAsJsonArray("promotions")) {
                    results.add(gson.fromJson(promotion, SearchPromotionModel.class));
                }
            }
            if (reply.has("items")) {
                for (JsonElement item : reply.getAsJsonArray("items")) {
                    results.add(gson.fromJson(item, SearchResultModel.class));
                }
            }
            return results;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<AbstractSearchModel> results) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
        // Called even for null, so the listener must handle the failure case.
        this.listener.onResults(results);
    }
}
