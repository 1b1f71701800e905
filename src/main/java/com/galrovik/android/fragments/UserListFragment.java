/*
 * Loads a list of users once per retained fragment and shows it in a ListView. Subclasses give the
 * endpoint, method and parameters. onCreateView adds the signed-in user's credentials, runs an
 * ApiTask and parses the reply's "users" array into users, which showUsers then binds to a new
 * UserListAdapter. users also serves as the loaded flag: null means not loaded, so a view rebuilt
 * after rotation reuses the list instead of requesting it again.
 */
package com.galrovik.android.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.adapters.UserListAdapter;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base for user lists. Subclasses supply the endpoint and parameters; the reply's "users" array
 * is shown in a {@link UserListAdapter}, with follow buttons when isSelectable() is true.
 */
public abstract class UserListFragment extends Fragment {

    protected ApiTask loadTask;

    protected ListView listView;

    protected List<UserModel> users = null;

    protected abstract String getEndpoint();

    protected String getHttpMethod() {
        return "GET";
    }

    /**
     * Must return a new, mutable map, since onCreateView adds credentials to it.
     */
    protected abstract HashMap<String, String> buildParams();

    protected boolean isSelectable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the list across rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        listView = (ListView) view.findViewById(R.id.user_list);

        // load only if the list has not been loaded yet
        if (users == null) {
            HashMap<String, String> params = buildParams();
            if (UserSession.getUser() != null) {
                params.put("userID", UserSession.getUser().id);
                params.put("access_token", UserSession.getUser().accessToken);
            }

            loadTask = new ApiTask(getEndpoint(), getHttpMethod(), params, new JsonResultListener() {
                @Override
                public void onResult(JsonObject json) {
                    // On an error or a reply without "users", users stays null, so the next
                    // onCreateView sends the request again.
                    if (ApiTask.handleError(getActivity(), json) || !json.has("users")) {
                        return;
                    }

                    users = new ArrayList<>();
                    Gson gson = new Gson();
                    for (JsonElement element : json.getAsJsonArray("users")) {
                        users.add(gson.fromJson(element, UserModel.class));
                    }
                    showUsers();
                }
            });
            loadTask.setProgressBar((ProgressBar) view.findViewById(R.id.user_list_progress));
            loadTask.execute();
        }
        else {
            // The retained instance kept users, but the ListView is new, so the adapter has to be
            // set again.
            showUsers();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a running load is cancelled; a retained fragment is destroyed when its host
        // finishes, not on rotation.
        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
    }

    protected void showUsers() {
        listView.setAdapter(new UserListAdapter(getActivity(), users, isSelectable()));
    }

    public void scrollToTop() {
        // Requires onCreateView to have run, since listView is null before that.
        listView.smoothScrollToPositionFromTop(0, 0);
    }
}
