/*
 * Runs the contribute flow as a stack of screens in one viewport. The first screen's link, or an
 * uploaded image, opens the topic form. A picked image is copied to the cache, uploaded, and its
 * returned path is sent to the form that asked for it. openTopic pushes the old screen number and
 * adds a fragment back stack entry, and back pops both. currentScreen and screenStack are saved
 * across recreation, while the fragment manager restores the fragment itself. The two reply
 * listeners close the flow with RESULT_OK, or put the failed form back on screen.
 */
package com.galrovik.android.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.MultipartUploadTask;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.ContributeCollectionFragment;
import com.galrovik.android.fragments.ContributeFragment;
import com.galrovik.android.fragments.ContributeTopicFragment;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.JsonResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The contribute flow: share a link, upload an image or create a collection, optionally into the
 * collection given as the "parent" extra. Screens: 301 start, 302 new collection, 303 new topic.
 */
public class ContributeActivity extends AppCompatActivity {
    private final String logTag = "RS.ContributeActivity";

    /**
     * Static, and set again from the colour resources on every onCreate, so they hold the values
     * loaded last.
     */
    public static int lowPercentColor;
    public static int highPercentColor;

    /**
     * Only the category load is kept here, so onDestroy can cancel it.
     */
    public ApiTask apiTask;
    public List<CategoryModel> categories = new ArrayList<>();
    public ContributeCollectionFragment collectionFragment;
    public ContributeTopicFragment topicFragment;
    /**
     * Written by openTopic and onBackPressed and restored from the saved state; onCreate's restore
     * uses it to choose which form field to fill.
     */
    public int currentScreen = 301;
    /**
     * Screen codes below the current one, oldest first; each push matches one added back stack
     * entry, which lets onBackPressed pop both together.
     */
    public ArrayList<Integer> screenStack = new ArrayList<>();
    public FragmentManager fragmentManager;
    public ProgressBar progressBar;

    /**
     * Null when the flow was not started for a collection; passed to the first screen and to the
     * topic form.
     */
    private CollectionModel parent;
    /**
     * Latest image upload, kept so onDestroy can cancel it.
     */
    private MultipartUploadTask uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute);

        lowPercentColor = ContextCompat.getColor(this, R.color.contribute_percent_low);
        highPercentColor = ContextCompat.getColor(this, R.color.contribute_percent_high);

        this.progressBar = (ProgressBar)findViewById(R.id.contribute_progress);
        this.fragmentManager = getFragmentManager();
        // getSerializableExtra gives null when the extra is absent.
        this.parent = (CollectionModel)getIntent().getSerializableExtra("parent");

        // The fragment manager restores the shown fragment; the form on screen is taken back from it.
        if (savedInstanceState != null) {
            this.currentScreen = savedInstanceState.getInt("currentScreen");
            // The restored list replaces the empty one, and later pushes go to it.
            this.screenStack = savedInstanceState.getIntegerArrayList("screenStack");
            // Only the field of the shown form is taken back; on screen 301 both stay null.
            if (this.currentScreen == 302) {
                this.collectionFragment = (ContributeCollectionFragment)fragmentManager.findFragmentById(R.id.contribute_viewport);
            } else if (this.currentScreen == 303) {
                this.topicFragment = (ContributeTopicFragment)fragmentManager.findFragmentById(R.id.contribute_viewport);
            }
        } else {
            // A fresh start adds the first screen without a back stack entry, so popping never
            // removes it.
            fragmentManager.beginTransaction()
                    .add(R.id.contribute_viewport, ContributeFragment.newInstance(this.parent))
                    .commit();
        }

        // Runs on recreation too; each new instance starts with an empty category list.
        loadCategories();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("currentScreen", this.currentScreen);
        savedInstanceState.putIntegerArrayList("screenStack", this.screenStack);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a running task is cancelled; a cancelled AsyncTask skips onPostExecute, so its
        // listener does not run against this destroyed activity.
        if (this.apiTask != null && this.apiTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.apiTask.cancel(true);
        }
        if (this.uploadTask != null && this.uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.uploadTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Each pushed screen has its own fragment back stack entry; the first screen's back ends the flow.
        if (this.screenStack.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // Example: after openTopic from 301, the stack is [301] and currentScreen is 303; back
        // sets 301, empties the stack and pops the topic fragment's entry.
        this.currentScreen = this.screenStack.remove(this.screenStack.size() - 1);
        this.fragmentManager.popBackStack();
    }

    /**
     * Categories come from the JSON cache the category list keeps, else from the server.
     */
    private void loadCategories() {
        // A non-empty cached string skips the request; otherwise the server reply fills both the
        // cache and the list.
        String cached = GalroVikApplication.getCachedJson("categories");
        if (!AppUtils.isNullOrEmpty(cached)) {
            parseCategories(JsonParser.parseString(cached).getAsJsonArray());
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // The language may be null, and ApiTask.request leaves null values out of the query.
        params.put("locale", UserSession.getLanguage());

        this.apiTask = new ApiTask("categories", params, new JsonResultListener() {
            @Override
            public void onResult(JsonObject json) {
                // A null reply or an "error" shows the dialog and stops; a good reply without
                // "categories" is dropped, and nothing is cached.
                if (ApiTask.handleError(ContributeActivity.this, json) || !json.has("categories")) {
                    return;
                }
                JsonArray catArray = json.getAsJsonArray("categories");
                // Only the array is cached, so the cache path above parses it directly as an
                // array.
                GalroVikApplication.cacheJson("categories", catArray.toString());
                parseCategories(catArray);
            }
        });
        // ApiTask shows the bar before the call and hides it when the reply arrives.
        this.apiTask.setProgressBar(this.progressBar);
        this.apiTask.execute();
    }

    private void parseCategories(JsonArray catArray) {
        // Filled in place: a form made before the load shares this list.
        Gson gson = new Gson();
        for (JsonElement cat : catArray) {
            this.categories.add(gson.fromJson(cat, CategoryModel.class));
        }
    }

    /**
     * Takes the link typed or pasted on the first screen to the topic form, which scrapes it.
     */
    public void shareLink() {
        ContributeFragment fragment = (ContributeFragment)fragmentManager.findFragmentById(R.id.contribute_viewport);
        // Trimmed so pasted spaces do not fail isValidUrl; an invalid URL does nothing and shows
        // no message.
        String url = fragment.linkInput.getText().toString().trim();
        if (URLUtil.isValidUrl(url)) {
            openTopic(url);
        }
    }

    private void openTopic(String url) {
        this.topicFragment = ContributeTopicFragment.newInstance(url, this.categories, this.parent);
        // The screen being left is pushed before currentScreen changes, matching the back stack
        // entry added below.
        this.screenStack.add(Integer.valueOf(this.currentScreen));
        this.currentScreen = 303;
        // replace with addToBackStack lets popBackStack bring back the previous fragment.
        fragmentManager.beginTransaction()
                .replace(R.id.contribute_viewport, this.topicFragment)
                .addToBackStack(null).commit();
    }

    /**
     * 703: a new topic from an image, 701: the topic form's image, 702: the new collection's icon.
     */
    public void pickImage(int requestCode) {
        // The request code returns in onActivityResult and routes the uploaded path.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, does nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        // Copy the picked content to a file the upload can send
        String type = getContentResolver().getType(data.getData());
        // The extension comes from the MIME subtype: "image/png" gives "contribute_upload.png",
        // and an unknown type gives "jpg". The name is fixed, so each pick overwrites the last
        // copy.
        File file = new File(getCacheDir(), "contribute_upload." + (type == null ? "jpg" : type.substring(type.indexOf('/') + 1)));
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A failed copy uploads nothing.
            Log.d(logTag, "could not read the picked image", e);
            return;
        }

        this.uploadTask = new MultipartUploadTask(new JsonResultListener() {
            @Override
            public void onResult(JsonObject result) {
                if (MultipartUploadTask.showUploadErrorDialog(ContributeActivity.this, result)) {
                    return;
                }
                // The server path goes into the form data; the full URL is used only to show the
                // image.
                String path = result.get("uploadFile").getAsString();
                // Uploaded paths load from the media host, as the topic form does
                String imageUrl = "https://media.example" + path;

                // requestCode is final so this listener can read it and send the path to the
                // screen that asked.
                switch (requestCode) {
                    case 703:
                        // The uploaded path takes the place of the link that shareLink passes, and
                        // pushes a new screen.
                        openTopic(path);
                        break;
                    case 701:
                        // Inserted at index 0 so the new image comes first in the form's list.
                        topicFragment.scrapeData.data.images.add(0, path);
                        Glide.with(ContributeActivity.this).load(imageUrl).into(topicFragment.imageButton);
                        break;
                    case 702:
                        // The path is kept as the icon, not the full URL.
                        collectionFragment.iconUrl = path;
                        Glide.with(ContributeActivity.this).load(imageUrl).into(collectionFragment.imageButton);
                        break;
                }
            }
        });
        this.uploadTask.execute(file);
    }

    /**
     * Ends the flow; contributed tells the caller whether something was created.
     */
    public void finishContribute(boolean contributed) {
        // A caller that used startActivityForResult gets RESULT_OK only when something was
        // created.
        setResult(contributed ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Reply to POST entries: ends the flow, or shows the error and the topic form again.
     */
    public static class EntryReplyListener implements JsonResultListener {
        /**
         * A static nested class, so it reaches the activity only through this field.
         */
        private final ContributeActivity activity;

        public EntryReplyListener(ContributeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(JsonObject result) {
            if (ApiTask.handleError(this.activity, result)) {
                // The activity stays open, and the topic form is made visible again beside the
                // error dialog.
                this.activity.topicFragment.setFormVisibility(View.VISIBLE);
                return;
            }
            this.activity.finishContribute(true);
        }
    }

    /**
     * Reply to POST topics: ends the flow, or shows the error and the collection form again.
     */
    public static class CollectionReplyListener implements JsonResultListener {
        private final ContributeActivity activity;

        public CollectionReplyListener(ContributeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(JsonObject result) {
            if (ApiTask.handleError(this.activity, result)) {
                // The activity stays open, and the collection form is made visible again beside
                // the error dialog.
                this.activity.collectionFragment.setFormVisibility(View.VISIBLE);
                return;
            }
            this.activity.finishContribute(true);
        }
    }
}
