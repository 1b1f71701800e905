/*
 * Provides the first contribute screen, which offers three paths: share a link, upload an image,
 * or start a new collection. When a parent collection is passed in, the headers name it and the
 * create-collection path is hidden. While building the view, it prefills the link field from the
 * clipboard when the clipboard holds a plain-text URL outside the app's own domain. Sharing and
 * image picking are handed to ContributeActivity. Creating a collection swaps
 * ContributeCollectionFragment into the activity's viewport and records the previous screen on the
 * activity's screenStack.
 */
package com.galrovik.android.fragments;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovik.android.R;
import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.CollectionModel;

public class ContributeFragment extends Fragment {
    public EditText linkInput;

    /**
     * Collection the new content will join, or null for a standalone contribution. It is taken
     * from the "parent" argument.
     */
    private CollectionModel parent;
    private final String tag = "RS.ContributeFragment";
    private long lastClickTime = 0;

    public ContributeFragment() {}

    /**
     * parent may be null. It is stored as a Serializable argument under "parent".
     */
    public static ContributeFragment newInstance(CollectionModel parent) {
        ContributeFragment fragment = new ContributeFragment();
        Bundle args = new Bundle();
        args.putSerializable("parent", parent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Contribute", null);
        // The tracked path is built from the session language, so language "en" gives
        // "/en/contribute".
        AppUtils.sendTrackingEvent("Contribute", "/" + UserSession.getLanguage() + "/contribute", getString(R.string.app_name));
        if (getArguments() != null) {
            this.parent = (CollectionModel)getArguments().getSerializable("parent");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contribute, container, false);

        Button shareLinkButton = (Button) rootView.findViewById(R.id.contribute_share_link_btn);
        Button uploadImageButton = (Button) rootView.findViewById(R.id.contribute_upload_image_btn);
        Button createCollectionButton = (Button) rootView.findViewById(R.id.contribute_create_collection_btn);
        TextView header = (TextView) rootView.findViewById(R.id.contribute_share_initial_header);
        TextView subheader = (TextView) rootView.findViewById(R.id.contribute_share_initial_subheader);
        this.linkInput = (EditText) rootView.findViewById(R.id.contribute_share_link_input);

        // With a parent, the subheader is formatted with the parent's title.
        if (this.parent != null) {
            header.setText(R.string.contribute_topic_to_collection_header);
            subheader.setText(getString(R.string.contribute_topic_to_collection_subheader, this.parent.title));

            // hide create collection button
            createCollectionButton.setVisibility(View.GONE);
        }

        // Get and check the clipboard
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only a plain-text primary clip is considered, and only its first item is read.
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
            String clip = item.getText().toString();

            // Skip if a host url or a non-url
            if (!clip.startsWith(getString(R.string.host_domain)) && URLUtil.isValidUrl(clip)) {
                // Prefills the link only for a valid URL that does not start with the host_domain
                // string. It also switches the subheader to the clipboard text resource.
                subheader.setText(R.string.contribute_clipboard_subheader);
                this.linkInput.setText(clip);
            }
        }

        // Prepare url input listener
        this.linkInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard shares the link just as the share button does.
                // Returning false leaves the editor's default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ContributeActivity activity = (ContributeActivity)getActivity();
                    activity.shareLink();
                }

                return false;
            }
        });

        // Prepare buttons listeners
        shareLinkButton.setOnClickListener(clickListener);
        uploadImageButton.setOnClickListener(clickListener);
        createCollectionButton.setOnClickListener(clickListener);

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
                case R.id.contribute_share_link_btn:
                    ContributeActivity activity = (ContributeActivity)getActivity();
                    activity.shareLink();
                    break;
                // 703 is this screen's pickImage code. The topic and collection forms use 701 and
                // 702.
                case R.id.contribute_upload_image_btn:
                    ((ContributeActivity)getActivity()).pickImage(703);
                    break;
                case R.id.contribute_create_collection_btn: {
                    // Show the collection form unless it is already the current screen
                    ContributeActivity contributeActivity = (ContributeActivity)getActivity();
                    // Nothing happens once the activity is finishing, so no screen is pushed and
                    // no fragment transaction is committed during teardown.
                    if (!contributeActivity.isFinishing()) {
                        // The collection fragment is created once from the activity's categories,
                        // then reused from the activity on later taps.
                        if (contributeActivity.collectionFragment == null) {
                            contributeActivity.collectionFragment = ContributeCollectionFragment.newInstance(contributeActivity.categories);
                        }
                        // 302 marks the collection screen. When it is already current, nothing is
                        // pushed or replaced, so repeated taps add no duplicate entries.
                        if (contributeActivity.currentScreen != 302) {
                            // The previous screen id is pushed before switching, and the
                            // transaction is added to the back stack. Both the activity's
                            // screenStack and the fragment back stack therefore grow by one entry.
                            contributeActivity.screenStack.add(Integer.valueOf(contributeActivity.currentScreen));
                            contributeActivity.currentScreen = 302;
                            contributeActivity.fragmentManager.beginTransaction()
                                    .replace(R.id.contribute_viewport, contributeActivity.collectionFragment)
                                    .addToBackStack(null).commit();
                        }
                    }
                    break;
                }
            }
        }
    };

}
