/*
 * Shows the list of categories, taken from three sources in order: the instance state saved before
 * a rotation, JSON cached in the application from an earlier run, and finally the categories API.
 * A fresh API result is written back to the cache before it is parsed, so the next launch can skip
 * the network. Parsing turns each JSON element into a CategoryModel and stores the list in the
 * categories field. showCategories hands that list to a new adapter, and onSaveInstanceState saves
 * it. onDestroy cancels a request that is still running.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galrovik.android.R;
import com.galrovik.android.adapters.CategoryAdapter;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryListFragment extends Fragment {

    private final String logTag = "RS.CategoryListFragment";

    private ApiTask loadTask;
    private ListView listView;

    /**
     * Null until restored or parsed; parseCategories replaces it with a new list each time rather
     * than appending to it.
     */
    private List<CategoryModel> categories = null;

    public CategoryListFragment() {

    }

    public static CategoryListFragment newInstance() {
        CategoryListFragment fragment = new CategoryListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // track screen on Google Analytics
        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Category List", null);

        // trigger list view for analytics
        AppUtils.sendTrackingEvent("Category List", "/" + UserSession.getLanguage() + "/categories", getString(R.string.app_name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);

        listView = (ListView) view.findViewById(R.id.category_list);

        // A list saved before a rotation is reused, and when it is not empty it skips both the
        // cache and the API below.
        if (savedInstanceState != null) {
            categories = (List<CategoryModel>) savedInstanceState.getSerializable("categoryCache");
        }

        // if categories have not been loaded (first load or rotated)
        if (AppUtils.isEmptyList(categories)) {

            JsonElement localJson = null;
            String locData = GalroVikApplication.getCachedJson("categories");
            if (!AppUtils.isNullOrEmpty(locData)) {
                // Any parse failure drops the stored entry, so the next launch goes to the API
                // instead of failing on the same text.
                try {
                    localJson = JsonParser.parseString(locData);
                } catch (Exception ex) {
                    // bad data in storage
                    GalroVikApplication.clearCachedJson("categories");
                }
            }

            // The cache is used only when it parses to a non-empty JSON array. Null, a JSON object
            // or an empty array all fall back to the API call.
            if ((localJson == null) || !(localJson instanceof JsonArray) || (localJson.getAsJsonArray().size() <= 0)) {

                // no values in app storage - make API call
                HashMap<String, String> params = new HashMap<>();
                params.put("locale", UserSession.getLanguage());

                loadTask = new ApiTask("categories", params, new JsonResultListener() {
                    @Override
                    public void onResult(JsonObject json) {
                        if (ApiTask.handleError(getActivity(), json)) {
                            return;
                        }

                        // A response without a categories key caches nothing and shows nothing.
                        if (json.has("categories")) {
                            JsonArray catArray = json.getAsJsonArray("categories");

                            // cache categories for next app launch
                            GalroVikApplication.cacheJson(
                                    "categories",
                                    catArray.toString());

                            // parse category data
                            parseCategories(catArray);

                            // show data in list view
                            showCategories(categories);
                        }
                    }
                });

                // show progress while loading
                loadTask.setProgressBar((ProgressBar) view.findViewById(R.id.category_list_progress));
                loadTask.execute();
                // Returns early so showCategories below is not called before the data exists; the
                // listener shows the list when the response arrives.
                return view;
            }
            else {
                // Cached path: parse synchronously, then fall through to showCategories.
                parseCategories(localJson.getAsJsonArray());
            }
        }

        showCategories(categories);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // parseCategories stores an ArrayList, which satisfies the cast; a null list is saved as
        // null.
        outState.putSerializable("categoryCache", (Serializable) categories);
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

        // Cancels the request only if it is still running when the fragment is destroyed.
        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
    }

    private void parseCategories(JsonArray catArray) {
        categories = new ArrayList<>();
        Gson gson = new Gson();

        // Gson maps each element independently, and elements that yield null are skipped, so the
        // list can be shorter than the array.
        for (JsonElement cat : catArray) {
            CategoryModel model = gson.fromJson(cat, CategoryModel.class);
            Log.d(logTag, cat.toString());

            // ignore categories that didn't parse successfully
            if (model != null) {
                categories.add(model);
            }
        }
    }

    private void showCategories(List<CategoryModel> categories) {

        // A new adapter is built on every call, replacing whatever the list view held before.
        CategoryAdapter adapter = new CategoryAdapter(getActivity(), categories);
        listView.setAdapter(adapter);
    }
}
