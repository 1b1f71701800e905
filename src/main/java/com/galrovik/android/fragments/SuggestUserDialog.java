/*
 * Shows a dialog that lets the signed-in user share one content item with server-suggested users
 * and with addresses typed in. The content comes from the "content" argument set by newInstance.
 * The suggestions come from the JSON cache or, when that is empty, from a request whose reply is
 * cached and then appended to users. users holds every row and selectedUsers the ones to send;
 * both lists go to SuggestedUsersAdapter, which is notified after each change. Send posts the
 * selected ids and addresses to "share" and closes the dialog on success.
 */
package com.galrovik.android.fragments;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galrovik.android.R;
import com.galrovik.android.adapters.SuggestedUsersAdapter;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.SuggestedUserModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog to share a content with suggested users and with people added by e-mail address
 */
public class SuggestUserDialog extends DialogFragment {

    private AbstractContentModel content;

    /**
     * Shared with the adapter by reference, so additions here appear once notifyDataSetChanged is
     * called; assigning a new list object would detach it from the adapter.
     */
    private List<SuggestedUserModel> users = new ArrayList<>();
    private List<SuggestedUserModel> selectedUsers = new ArrayList<>();
    private SuggestedUsersAdapter adapter;

    /**
     * loadTask stays null when the cache supplied the users; shareTask is replaced on each send.
     */
    private ApiTask loadTask, shareTask;

    public static SuggestUserDialog newInstance(AbstractContentModel content) {
        SuggestUserDialog dialog = new SuggestUserDialog();

        Bundle args = new Bundle();
        // The cast requires the model's runtime class to implement Serializable, otherwise a
        // ClassCastException is thrown here.
        args.putSerializable("content", (Serializable) content);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        content = (AbstractContentModel) getArguments().getSerializable("content");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_suggest_users, container, false);
        getDialog().setTitle(R.string.suggest_users_title);

        ListView listView = (ListView) view.findViewById(R.id.suggest_users_list);
        final EditText emailInput = (EditText) view.findViewById(R.id.suggest_users_email_input);
        Button addButton = (Button) view.findViewById(R.id.suggest_users_add_btn);
        final Button sendButton = (Button) view.findViewById(R.id.suggest_users_send_btn);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.suggest_users_progress);

        adapter = new SuggestedUsersAdapter(getActivity(), users, selectedUsers);
        listView.setAdapter(adapter);

        // The suggestions are kept in the JSON cache, which UserListAdapter clears on a follow change.
        String cached = GalroVikApplication.getCachedJson("suggested_users");
        // A cached value is parsed as a JSON array, the same text the load callback stores, so a
        // cache hit skips the request entirely.
        if (!AppUtils.isNullOrEmpty(cached)) {
            addUsers(JsonParser.parseString(cached).getAsJsonArray());
        } else {
            HashMap<String, String> params = new HashMap<>();
            // Requires a signed-in user, since getUser() is dereferenced without a null check.
            params.put("userID", UserSession.getUser().id);
            params.put("access_token", UserSession.getUser().accessToken);

            loadTask = new ApiTask("users/" + UserSession.getUser().id + "/suggested", params, new JsonResultListener() {
                @Override
                public void onResult(JsonObject json) {
                    // handleError is checked first, so a null reply never reaches json.has; a
                    // reply without "users" is ignored quietly and nothing is cached.
                    if (ApiTask.handleError(getActivity(), json) || !json.has("users")) {
                        return;
                    }

                    JsonArray userArray = json.getAsJsonArray("users");
                    // Cached before the rows are added, so the next dialog that opens reuses this
                    // array.
                    GalroVikApplication.cacheJson("suggested_users", userArray.toString());
                    addUsers(userArray);
                }
            });
            loadTask.setProgressBar(progressBar);
            loadTask.execute();
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                if (AppUtils.isNullOrEmpty(email)) {
                    return;
                }

                // Appended, since the adapter keeps its click listeners by position.
                SuggestedUserModel user = new SuggestedUserModel(email, email);
                // contains relies on SuggestedUserModel's equals, so adding the same address twice
                // only clears the input.
                if (!users.contains(user)) {
                    users.add(user);
                    selectedUsers.add(user);
                    adapter.notifyDataSetChanged();
                }
                emailInput.getText().clear();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent with an empty selection, and the button stays enabled.
                if (selectedUsers.isEmpty()) {
                    return;
                }

                // Users known to the server travel by id, people added by address by e-mail.
                JsonArray userIds = new JsonArray();
                JsonArray emails = new JsonArray();
                for (SuggestedUserModel user : selectedUsers) {
                    if (user.id != null) {
                        userIds.add(user.id);
                    } else {
                        emails.add(user.email);
                    }
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("id", content.getId());
                params.put("userID", UserSession.getUser().id);
                params.put("access_token", UserSession.getUser().accessToken);
                // Both arrays travel as JSON text, e.g. one suggested user with id "12" and no
                // typed addresses gives users ["12"] and emails [].
                params.put("users", userIds.toString());
                params.put("emails", emails.toString());

                // Disabled until the reply, so a second tap cannot post the same share twice; it
                // is enabled again only on error, because success closes the dialog.
                sendButton.setEnabled(false);
                shareTask = new ApiTask("share", "POST", params, new JsonResultListener() {
                    @Override
                    public void onResult(JsonObject json) {
                        if (ApiTask.handleError(getActivity(), json)) {
                            sendButton.setEnabled(true);
                            return;
                        }

                        dismiss();
                    }
                });
                shareTask.setProgressBar(progressBar);
                shareTask.execute();
            }
        });

        return view;
    }

    /**
     * Appends without clearing, so it adds to any rows already present, typed addresses included.
     */
    private void addUsers(JsonArray userArray) {
        Gson gson = new Gson();
        for (JsonElement element : userArray) {
            users.add(gson.fromJson(element, SuggestedUserModel.class));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only running tasks are cancelled; a finished or still pending one is left as it is.
        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }

        if ((shareTask != null) && (shareTask.getStatus() == AsyncTask.Status.RUNNING)) {
            shareTask.cancel(true);
        }
    }
}
