/*
 * Shows the form for contributing one topic, either a web link or an uploaded image, after
 * gathering metadata for it. For a web link, onCreateView posts the URL to the "content/scrape"
 * endpoint and fills the form from the reply. For a path under /userimages/, it builds the
 * metadata locally with ScrapeModel.createForUrl. Scrape failures show an error dialog whose close
 * button ends the contribution through ApiErrorDialogListener. populateForm fills the inputs,
 * image and category spinner and attaches the button listeners, so the buttons do nothing before
 * it runs. Submit sends the entry to "entries", and scrapeData is saved with the instance state so
 * a recreated fragment skips scraping.
 */
package com.galrovik.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.EmptyTextWatcher;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.ScrapeModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContributeTopicFragment extends Fragment {
    public EditText titleInput;
    public EditText descriptionInput;
    public ImageButton imageButton;
    public Spinner categorySpinner;

    /**
     * Link or /userimages/ path being contributed. It must be non-null by onCreateView, which
     * calls startsWith on it.
     */
    public String url;

    private final String tag = "RS.ContributeTFragment";
    private Button cancelButton;
    private Button submitButton;
    private LinearLayout form;
    private TextView titlePercent;
    private TextView descriptionPercent;
    private TextView header;
    private TextView subheader;

    public List<CategoryModel> categories = null;
    /**
     * Collection the entry is attached to through is_part_of, or null.
     */
    public CollectionModel parent;
    /**
     * Metadata for url, coming from the scrape reply, from createForUrl, or from saved state.
     * populateForm and submit read its data fields.
     */
    public ScrapeModel scrapeData = null;

    /**
     * Kept so onDestroy can cancel the request if it is still running.
     */
    private ApiTask scrapeTask;
    private long lastClickTime = 0;

    public ContributeTopicFragment() {}

    /**
     * url is stored as a string argument, while categories and parent go in as Serializable
     * values. The cast throws if categories is not a Serializable List.
     */
    public static ContributeTopicFragment newInstance(String url, List<CategoryModel> categories, CollectionModel parent) {
        ContributeTopicFragment fragment = new ContributeTopicFragment();
        Bundle args = new Bundle();
        args.putSerializable("categories", (Serializable) categories);
        args.putString("url", url);
        args.putSerializable("parent", parent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Contribute Topic", null);
        AppUtils.sendTrackingEvent("Contribute Topic", null, getString(R.string.app_name));
        if (getArguments() != null) {
            this.categories = (List)getArguments().getSerializable("categories");
            this.url = getArguments().getString("url");
            this.parent = (CollectionModel)getArguments().getSerializable("parent");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contribute_topic, container, false);

        this.header = (TextView) rootView.findViewById(R.id.contribute_topic_header);
        this.subheader = (TextView) rootView.findViewById(R.id.contribute_topic_subheader);
        this.cancelButton = (Button) rootView.findViewById(R.id.contribute_topic_cancel_btn);
        this.imageButton = (ImageButton) rootView.findViewById(R.id.contribute_topic_image_btn);
        this.submitButton = (Button) rootView.findViewById(R.id.contribute_topic_submit_btn);
        this.titleInput = (EditText) rootView.findViewById(R.id.contribute_topic_title_input);
        this.descriptionInput = (EditText) rootView.findViewById(R.id.contribute_topic_description_input);
        this.form = (LinearLayout) rootView.findViewById(R.id.contribute_topic_form);
        this.categorySpinner = (Spinner) rootView.findViewById(R.id.contribute_topic_category_spinner);
        this.titlePercent = (TextView) rootView.findViewById(R.id.contribute_topic_title_percent);
        this.descriptionPercent = (TextView) rootView.findViewById(R.id.contribute_topic_description_percent);

        // Scrape it
        if (savedInstanceState != null) {
            // Restoring scrapeData first means a recreated fragment skips both the local build and
            // the network scrape.
            scrapeData = (ScrapeModel)savedInstanceState.getSerializable("scrapeData");
        }

        // Uploaded-image paths need no scraping, because their metadata is built from the path
        // itself.
        if (scrapeData == null && url.startsWith("/userimages/")) {
            scrapeData = ScrapeModel.createForUrl(url);
            Log.d(tag, scrapeData.toString());
        }

        // The scrape request uses the three-argument ApiTask constructor, unlike the POST submits
        // below.
        if (scrapeData == null) {
            Map<String,String> params = new HashMap<>();
            params.put("url", url);

            scrapeTask = new ApiTask("content/scrape", params, new JsonResultListener() {
                @Override
                public void onResult(final JsonObject result) {
                    // Each failure branch logs a non-fatal report to Crashlytics, shows the same
                    // error dialog and never calls populateForm. The dialog is built on
                    // getActivity(), so the fragment must still be attached when the reply
                    // arrives.
                    if (result == null) {
                        Crashlytics.logException(new Exception("Potential api error for scraping url: " + AppUtils.normalizeSeparators(url)));
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.api_error_title)
                                .setMessage(R.string.api_error_content_not_created)
                                .setNeutralButton(R.string.close, new ApiErrorDialogListener(ContributeTopicFragment.this));
                        AlertDialog alertdialog = builder.create();
                        alertdialog.show();
                        return;
                    } else if (result.has("error")) {
                        Log.d(tag, result.get("error").getAsString());
                        Crashlytics.logException(new Exception("Api error " + result.get("error").getAsString() + " for scraping url: " + AppUtils.normalizeSeparators(url)));
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.api_error_title)
                                .setMessage(R.string.api_error_content_not_created)
                                .setNeutralButton(R.string.close, new ApiErrorDialogListener(ContributeTopicFragment.this));
                        AlertDialog alertdialog = builder.create();
                        alertdialog.show();
                        return;
                    }

                    Gson gson = new Gson();
                    // Gson maps the whole reply object onto ScrapeModel.
                    scrapeData = gson.fromJson(result, ScrapeModel.class);

                    // hasData decides whether the form can be filled. Otherwise, a reply with a
                    // non-empty page field is logged differently from one with no content, but
                    // both end with the error dialog.
                    if (scrapeData.hasData()) {
                        populateForm();
                    } else if (!AppUtils.isNullOrEmpty(scrapeData.page)) {
                        // We got a page result so the web url may need to be parsed locally to get the information
                        Log.d(tag, "have page html need to parse");
                        Crashlytics.logException(new Exception("Manual html parse is required to scrape url: " + AppUtils.normalizeSeparators(url)));
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.api_error_title)
                                .setMessage(R.string.api_error_content_not_created)
                                .setNeutralButton(R.string.close, new ApiErrorDialogListener(ContributeTopicFragment.this));
                        AlertDialog alertdialog = builder.create();
                        alertdialog.show();
                    } else {
                        Crashlytics.logException(new Exception("No scrape data returned for url: " + AppUtils.normalizeSeparators(url)));
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.api_error_title)
                                .setMessage(R.string.api_error_content_not_created)
                                .setNeutralButton(R.string.close, new ApiErrorDialogListener(ContributeTopicFragment.this));
                        AlertDialog alertdialog = builder.create();
                        alertdialog.show();
                    }
                }
            });
            // The result callback above fills or rejects the form once the reply arrives, after
            // onCreateView has returned.
            scrapeTask.execute();
        } else {
            // Restored or locally built data fills the form at once. Without usable data, the
            // activity is finished instead of showing an empty form.
            if (scrapeData.hasData()) {
                populateForm();
            } else {
                // No usable scrape data, so no form can be shown; close the activity
                getActivity().finish();
            }
        }

        return rootView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nasty quick click fix
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            switch (v.getId()) {
                case R.id.contribute_topic_image_btn:
                    ContributeActivity contributeActivity = (ContributeActivity)getActivity();
                    // 701 is this form's pickImage code.
                    contributeActivity.pickImage(701);
                    break;
                case R.id.contribute_topic_cancel_btn:
                    ContributeActivity activity = (ContributeActivity)getActivity();
                    // Passes false here, while the scrape error dialog passes true.
                    activity.finishContribute(false);
                    break;
                case R.id.contribute_topic_submit_btn:
                    // Hide the form
                    ((ContributeActivity)getActivity()).topicFragment.setFormVisibility(View.GONE);

                    // Gather all the input
                    Map<String,String> params = null;

                    // Input is read through the activity's topicFragment reference, so this relies
                    // on that reference pointing at this fragment.
                    String description = ((ContributeActivity)getActivity()).topicFragment.descriptionInput.getText().toString();
                    String title = ((ContributeActivity)getActivity()).topicFragment.titleInput.getText().toString();
                    String categoryName = ((ContributeActivity)getActivity()).topicFragment.categorySpinner.getSelectedItem().toString();
                    // Find the category id from the name
                    CategoryModel category = null;
                    // Maps the selected label back to a category using the first equal localeName.
                    for (CategoryModel categoryModel : ((ContributeActivity)getActivity()).topicFragment.categories) {
                        if (categoryModel.localeName.equals(categoryName)) {
                            category = categoryModel;
                            break;
                        }
                    }

                    // Requires description, title, a matched category and at least one scraped
                    // image. scrapeData is non-null here because the buttons are wired only in
                    // populateForm, which runs only with scrape data.
                    if (!AppUtils.isNullOrEmpty(description)
                            && !AppUtils.isNullOrEmpty(title)
                            && category != null
                            && !AppUtils.isEmptyList(((ContributeActivity)getActivity()).topicFragment.scrapeData.data.images))
                    {
                        params = new HashMap<>();

                        // Uploaded images send the user's own title and description, the source
                        // from scrape data, and type "image".
                        if (((ContributeActivity) getActivity()).topicFragment.url.startsWith("/userimages/")) {
                            params.put("description", description);
                            params.put("icon", ((ContributeActivity)getActivity()).topicFragment.scrapeData.data.images.get(0));
                            params.put("title", title);
                            params.put("source", ((ContributeActivity)getActivity()).topicFragment.scrapeData.data.source.name);
                            params.put("source_url", ((ContributeActivity)getActivity()).topicFragment.scrapeData.data.source.url);
                            params.put("type", "image");
                        } else {
                            // Web links send the scraped description and title unchanged, with the
                            // user's title as headline. The user's description travels as comment
                            // below.
                            params.put("canonical_url", ((ContributeActivity) getActivity()).topicFragment.url);
                            params.put("description", ((ContributeActivity) getActivity()).topicFragment.scrapeData.data.description);
                            params.put("headline", title);
                            // icon is the first image. When any non-empty image exists,
                            // populateForm has rotated the first non-empty one to the front.
                            params.put("icon", ((ContributeActivity) getActivity()).topicFragment.scrapeData.data.images.get(0));
                            // images uses List.toString, so entries a and b become "[a, b]".
                            params.put("images", ((ContributeActivity) getActivity()).topicFragment.scrapeData.data.images.toString());
                            params.put("source_url", ((ContributeActivity) getActivity()).topicFragment.scrapeData.data.url);
                            params.put("title", ((ContributeActivity) getActivity()).topicFragment.scrapeData.data.title);
                        }

                        // These fields are common to both shapes. categories wraps the name in
                        // brackets, for example "[news]".
                        params.put("categories", "[" + category.name + "]");
                        params.put("comment", description);
                        params.put("locale", UserSession.getLanguage());
                        params.put("userID", UserSession.getUser().id);
                        params.put("access_token", UserSession.getUser().accessToken);

                        // is_part_of is sent only when there is a parent, as the parent id in
                        // brackets.
                        if (((ContributeActivity)getActivity()).topicFragment.parent != null) {
                            params.put("is_part_of", "[" + ((ContributeActivity) getActivity()).topicFragment.parent.id + "]");
                        }
                    }

                    if (params != null) {
                        ContributeActivity actv = (ContributeActivity)getActivity();
                        // Replies go to ContributeActivity.EntryReplyListener, and the progress
                        // bar is attached before execute.
                        actv.apiTask = new ApiTask("entries", "POST", params, new ContributeActivity.EntryReplyListener(actv));
                        actv.apiTask.setProgressBar(((ContributeActivity)getActivity()).progressBar);
                        actv.apiTask.execute();
                    } else {
                        ((ContributeActivity)getActivity()).topicFragment.setFormVisibility(View.VISIBLE);
                        Log.d("RS.ContributeActivity", "bad topic contribute params");
                    }
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("categories", (Serializable)this.categories);
        outState.putString("url", this.url);
        // Saving scrapeData lets onCreateView restore it and skip the scrape after recreation.
        outState.putSerializable("scrapeData", this.scrapeData);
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
        // A scrape still running when the fragment is destroyed is cancelled. Passing true also
        // interrupts its worker thread.
        if (scrapeTask != null && scrapeTask.getStatus() == AsyncTask.Status.RUNNING) {
            scrapeTask.cancel(true);
        }
    }

    /**
     * Fills the form from scrapeData and wires the buttons. It needs scrapeData.data with a
     * non-null images list, and it is the only place the button listeners are attached.
     */
    private void populateForm() {
        setFormVisibility(View.VISIBLE);

        // With a parent, the subheader is formatted with the parent's title.
        if (this.parent != null) {
            this.header.setText(R.string.contribute_topic_to_collection_header);
            this.subheader.setText(getString(R.string.contribute_topic_to_collection_subheader, this.parent.title));
        }

        // Populate fields from the api data
        if (!AppUtils.isNullOrEmpty(scrapeData.data.title)) {
            // unescapeHtml4 turns HTML entities into characters, for example "&amp;" into "&",
            // before the text is shown for editing.
            this.titleInput.setText( org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(scrapeData.data.title) );
        }

        // The indicator is computed once for the prefilled text, then updated on each edit. The
        // targets are 25 characters for the title and 150 for the description.
        updatePercent(this.titleInput, 25, this.titlePercent);
        this.titleInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePercent(ContributeTopicFragment.this.titleInput, 25, ContributeTopicFragment.this.titlePercent);
            }
        });

        if (!AppUtils.isNullOrEmpty(scrapeData.data.description)) {
            this.descriptionInput.setText( org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(scrapeData.data.description) );
        }

        updatePercent(this.descriptionInput, 150, this.descriptionPercent);
        this.descriptionInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePercent(ContributeTopicFragment.this.descriptionInput, 150, ContributeTopicFragment.this.descriptionPercent);
            }
        });

        // Show the first non-empty image, moving empty ones to the end of the list
        for (String image : new ArrayList<>(scrapeData.data.images)) {
            // The loop walks a copy, because the body reorders the real list. Each empty entry met
            // before a non-empty one moves the head of the list to its end, so ["", "", "x"]
            // becomes ["x", "", ""] and x is loaded. If every entry is empty, none is loaded and
            // the list ends in its original order.
            if (!AppUtils.isNullOrEmpty(image)) {
                // Paths under /userimages/ get the media host prepended to form a full URL, and
                // other entries are used as given.
                String imageUrl = image.startsWith("/userimages/") ? "https://media.example" + image : image;

                // ic_add_image is shown while the image loads and when loading fails.
                Glide.with(getActivity()).load(imageUrl)
                        .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.ic_add_image).error(R.drawable.ic_add_image).fallback(R.drawable.img_category_default))
                        .into(this.imageButton);
                break;
            }

            ScrapeModel.ScrapeData data = scrapeData.data;
            data.images.add( data.images.remove(0) );
        }

        List<String> spinnerArray = new ArrayList<>();
        for (CategoryModel category : this.categories) {
            spinnerArray.add(category.localeName);
        }
        ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_singleline_item, spinnerArray);
        this.categorySpinner.setAdapter(categoriesAdapter);
        // The scraped category is preselected only if it exactly matches a localized name.
        // Otherwise the spinner keeps its first entry.
        if (!AppUtils.isNullOrEmpty(scrapeData.data.category)) {
            if (spinnerArray.contains(scrapeData.data.category)) {
                this.categorySpinner.setSelection(spinnerArray.indexOf(scrapeData.data.category));
            }
        }

        // Prepare buttons listeners
        this.imageButton.setOnClickListener(clickListener);
        // Attaching the listeners only here means submit cannot run before scrapeData is
        // available.
        this.submitButton.setOnClickListener(clickListener);
        this.cancelButton.setOnClickListener(clickListener);
    }

    /**
     * Uses the same calculation as the collection form: a percentage of maxChars, rounded and
     * capped at 100. For example, 20 of 25 title characters gives 80 (high colour), and 30 of 150
     * description characters gives 20 (low colour).
     */
    private void updatePercent(EditText field, int maxChars, TextView percent) {
        int chars = field.getText().toString().length();
        int val = Math.round((float)chars / (float)maxChars * 100);
        val = Math.min(100, val);
        percent.setText(getString(R.string.percent_effective, val));

        // Color the text based on the length
        if (val < 50) {
            percent.setTextColor(ContributeActivity.lowPercentColor);
        } else {
            percent.setTextColor(ContributeActivity.highPercentColor);
        }
    }

    /**
     * populateForm calls this to show the form, and submit calls it to hide the form during the
     * request or show it again on bad input.
     */
    public final void setFormVisibility(int vis) {
        this.form.setVisibility(vis);
    }
}
