/*
 * Shows the form for creating a new collection during contribution, tracks how full the title and
 * description are, and posts the filled form to the "topics" endpoint. The category list arrives
 * through the newInstance arguments, is read back in onCreate and fills the spinner in
 * onCreateView. One shared click listener serves the image, cancel and submit buttons. Image
 * picking and cancelling are handed to the host ContributeActivity, and submitting builds the
 * request from the instance that activity holds in collectionFragment. Nothing in this class
 * assigns iconUrl, so other code must set it before submit passes validation.
 */
package com.galrovik.android.fragments;

import android.app.Fragment;
import android.content.Context;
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

import com.galrovik.android.R;
import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.EmptyTextWatcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContributeCollectionFragment extends Fragment {
    public EditText titleInput;
    public EditText descriptionInput;
    public ImageButton imageButton;
    public Spinner categorySpinner;
    /**
     * URL of the chosen collection icon. Submit is refused while it is null or empty, and it is
     * sent as the "icon" parameter.
     */
    public String iconUrl;

    private final String tag = "RS.ContributeCFragment";
    private LinearLayout form;
    private TextView titlePercent;
    private TextView descriptionPercent;
    /**
     * Categories offered in the spinner. This must be non-null by onCreateView, which fills the
     * spinner by iterating it.
     */
    public List<CategoryModel> categories = null;
    /**
     * Time of the last accepted click, in SystemClock.elapsedRealtime milliseconds, shared by all
     * three buttons.
     */
    private long lastClickTime = 0;

    public ContributeCollectionFragment() {
    }

    /**
     * The (Serializable) cast throws ClassCastException if the caller's List is not Serializable,
     * for example anything other than a serializable list such as ArrayList.
     */
    public static ContributeCollectionFragment newInstance(List<CategoryModel> categories) {
        ContributeCollectionFragment fragment = new ContributeCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("categories", (Serializable) categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Contribute Collection", null);
        AppUtils.sendTrackingEvent("Contribute Collection", null, getString(R.string.app_name));
        // Arguments are null only when the fragment was not built through newInstance, and
        // categories then stay null.
        if (getArguments() != null) {
            this.categories = (List)getArguments().getSerializable("categories");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contribute_collection, container, false);

        Button cancelButton = (Button) rootView.findViewById(R.id.contribute_collection_cancel_btn);
        Button submitButton = (Button) rootView.findViewById(R.id.contribute_collection_submit_btn);
        this.imageButton = (ImageButton) rootView.findViewById(R.id.contribute_collection_image_btn);
        this.titleInput = (EditText) rootView.findViewById(R.id.contribute_collection_title_input);
        this.descriptionInput = (EditText) rootView.findViewById(R.id.contribute_collection_description_input);
        this.form = (LinearLayout) rootView.findViewById(R.id.contribute_collection_form);
        this.categorySpinner = (Spinner) rootView.findViewById(R.id.contribute_collection_category_spinner);
        this.titlePercent = (TextView) rootView.findViewById(R.id.contribute_collection_title_percent);
        this.descriptionPercent = (TextView) rootView.findViewById(R.id.contribute_collection_description_percent);

        // Sets the indicator once for the current text, then the watcher keeps it in step with
        // each edit. The title target is 25 characters and the description target is 150.
        updatePercent(this.titleInput, 25, this.titlePercent);
        this.titleInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePercent(ContributeCollectionFragment.this.titleInput, 25, ContributeCollectionFragment.this.titlePercent);
            }
        });

        updatePercent(this.descriptionInput, 150, this.descriptionPercent);
        this.descriptionInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePercent(ContributeCollectionFragment.this.descriptionInput, 150, ContributeCollectionFragment.this.descriptionPercent);
            }
        });

        // Spinner entries are the localized names in list order. Submit maps the selected name
        // back to a CategoryModel by matching localeName.
        List<String> spinnerArray = new ArrayList<>();
        for (CategoryModel category : this.categories) {
            spinnerArray.add(category.localeName);
        }
        ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_singleline_item, spinnerArray);
        this.categorySpinner.setAdapter(categoriesAdapter);

        // All three buttons share clickListener, which dispatches on the view id.
        this.imageButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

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
                case R.id.contribute_collection_image_btn:
                    ContributeActivity contributeActivity = (ContributeActivity)getActivity();
                    // 702 is this form's pickImage code. The topic form uses 701 and the initial
                    // contribute screen uses 703.
                    contributeActivity.pickImage(702);
                    break;
                case R.id.contribute_collection_cancel_btn:
                    ContributeActivity activity = (ContributeActivity)getActivity();
                    // Passes false here, while the scrape error dialog listener passes true.
                    activity.finishContribute(false);
                    break;
                case R.id.contribute_collection_submit_btn:
                    // Hide the form
                    ((ContributeActivity)getActivity()).collectionFragment.setFormVisibility(View.GONE);

                    // params stays null unless every required field is present. The null check
                    // below then chooses between sending the request and showing the form again.
                    Map<String,String> params = null;

                    // Inputs are read through the activity's collectionFragment reference, so this
                    // relies on that reference being this same fragment, as ContributeFragment
                    // sets it up.
                    String description = ((ContributeActivity)getActivity()).collectionFragment.descriptionInput.getText().toString();
                    String title = ((ContributeActivity)getActivity()).collectionFragment.titleInput.getText().toString();
                    String categoryName = ((ContributeActivity)getActivity()).collectionFragment.categorySpinner.getSelectedItem().toString();
                    // Find the category id from the name
                    CategoryModel category = null;
                    // The first category whose localeName equals the selected text wins. With no
                    // match, category stays null and submit is refused.
                    for (CategoryModel categoryModel : ((ContributeActivity)getActivity()).collectionFragment.categories) {
                        if (categoryModel.localeName.equals(categoryName)) {
                            category = categoryModel;
                            break;
                        }
                    }

                    // Description, title, a matched category and iconUrl are all required before
                    // any parameter is built.
                    if (!AppUtils.isNullOrEmpty(description)
                            && !AppUtils.isNullOrEmpty(title)
                            && category != null
                            && !AppUtils.isNullOrEmpty(((ContributeActivity)getActivity()).collectionFragment.iconUrl))
                    {
                        params = new HashMap<>();

                        // The category name is wrapped in brackets, so a name "art" is sent as
                        // "[art]".
                        params.put("categories", "[" + category.name + "]");
                        params.put("description", description);
                        params.put("icon", ((ContributeActivity)getActivity()).collectionFragment.iconUrl);
                        params.put("locale", UserSession.getLanguage());
                        params.put("title", title);

                        // Expects UserSession.getUser() to be non-null, because its id and access
                        // token are read directly.
                        params.put("userID", UserSession.getUser().id);
                        params.put("access_token", UserSession.getUser().accessToken);
                    }

                    if (params != null) {
                        ContributeActivity actv = (ContributeActivity)getActivity();

                        // Replies go to ContributeActivity.CollectionReplyListener. The task is
                        // kept in the activity's apiTask field, and the progress bar is attached
                        // before execute is called.
                        actv.apiTask = new ApiTask("topics", "POST", params, new ContributeActivity.CollectionReplyListener(actv));

                        actv.apiTask.setProgressBar(((ContributeActivity)getActivity()).progressBar);
                        actv.apiTask.execute();
                    } else {
                        ((ContributeActivity)getActivity()).collectionFragment.setFormVisibility(View.VISIBLE);
                        Log.d("RS.ContributeActivity", "BAD CONTRIBUTE PARAMS");
                    }
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves categories under the same key the arguments use.
        outState.putSerializable("categories", (Serializable)this.categories);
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
    }

    /**
     * Shows the length of the field's text as a percentage of maxChars, rounded and capped at 100.
     * For example, 10 of 25 characters gives round(40.0) = 40, and 30 of 25 gives 120, which is
     * capped to 100.
     */
    private void updatePercent(EditText field, int maxChars, TextView percent) {
        int chars = field.getText().toString().length();
        int val = Math.round((float)chars / (float)maxChars * 100);
        val = Math.min(100, val);
        percent.setText(getString(R.string.percent_effective, val));

        // Color the text based on the length
        if (val < 50) {
            // The colour switches at 50. For the title, 12 characters give 48 (low colour) and 13
            // give 52 (high colour). For the description, 74 characters give 49 (low) and 75 give
            // exactly 50 (high).
            percent.setTextColor(ContributeActivity.lowPercentColor);
        } else {
            percent.setTextColor(ContributeActivity.highPercentColor);
        }
    }

    /**
     * The submit handler calls this to hide the form while the request runs and to show it again
     * when input is missing.
     */
    public final void setFormVisibility(int vis) {
        this.form.setVisibility(vis);
    }

}
