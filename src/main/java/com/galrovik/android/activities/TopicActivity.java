/*
 * Shows one topic in detail and lets the user like, share, open the source and comment on it.
 * onCreate gets the topic from saved state, or shows an intent preload and downloads the full
 * entry through ApiTask, and each path ends in bindTopic. A preload bind only fills text and
 * images, while a full bind also adds the related, comment and player fragments and wires every
 * click listener. showComments builds or refreshes the comment list from topic.comments, and the
 * comment submit callback calls it after a post. onSaveInstanceState keeps the topic and added
 * fragments so a restore skips the download.
 */
package com.galrovik.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.CommentListFragment;
import com.galrovik.android.fragments.RelatedFragment;
import com.galrovik.android.listeners.CommentSubmitListener;
import com.galrovik.android.listeners.CopyLinkShareListener;
import com.galrovik.android.listeners.FacebookShareListener;
import com.galrovik.android.listeners.LikeAction;
import com.galrovik.android.listeners.MediaOpenListener;
import com.galrovik.android.listeners.MoreOptionsAction;
import com.galrovik.android.listeners.ShareEmailListener;
import com.galrovik.android.listeners.UserOpenAction;
import com.galrovik.android.models.CommentModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.TopicModel;
import com.galrovik.android.models.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Topic Detail UI.
 */
public class TopicActivity extends AppCompatActivity {
    private Button likeButton;
    private TextView likeCountView;
    private Button unlikeButton;
    private Button commentSubmitButton;
    private EditText commentInput;
    private FrameLayout sourceOverlay;
    private Button posterButton;
    private Button sourceButton;
    private Button sharedButton;
    private Button shareEmailButton;
    private Button shareFacebookButton;
    private Button shareLinkButton;
    private Button optionsButton;
    private CircleImageView sharedIcon;
    private CircleImageView commentIcon;
    private ImageView icon;
    private TextView dateView;
    private TextView descriptionView;
    private TextView titleView;
    private LinearLayout relatedContainer;
    private RelativeLayout commentsContainer;
    private RelativeLayout playerContainer;
    private RelativeLayout iconContainer;

    /**
     * Started in onCreate only when no saved topic is restored; onDestroy cancels it if it is
     * still running.
     */
    private ApiTask topicTask;
    /**
     * Comes from saved state, the "preload" extra or the downloaded JSON. bindTopic and
     * showComments dereference it, so neither may run before it is set.
     */
    private TopicModel topic;

    /**
     * These three stay null until bindTopic creates them or onCreate restores them. A non-null
     * fragment is never created again, so a restored one is not added a second time.
     */
    private YouTubePlayerFragment playerFragment;
    private RelatedFragment relatedFragment;
    private CommentListFragment commentsFragment;
    private FragmentManager fragmentManager;

    private final String logTag = "RS.TopicActivity";

    public TopicActivity() {
        // commentHandler is only assigned by a full bindTopic, so it stays null during a preload
        // bind.
        commentHandler = null;
    }

    /**
     * Initialize Topic Activity
     *
     * @param savedInstanceState Bundle that may have previous saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        GalroVikApplication.getAnalytics().setCurrentScreen(this, "Topic", null);

        // Setup button references
        likeButton = (Button) findViewById(R.id.topic_detail_like_btn);
        commentSubmitButton = (Button) findViewById(R.id.topic_detail_comment_submit_btn);
        posterButton = (Button) findViewById(R.id.topic_detail_poster_btn);
        shareEmailButton = (Button) findViewById(R.id.topic_detail_share_email_btn);
        shareFacebookButton = (Button) findViewById(R.id.topic_detail_share_fb_btn);
        shareLinkButton = (Button) findViewById(R.id.topic_detail_share_link_btn);
        optionsButton = (Button) findViewById(R.id.topic_detail_options_btn);
        sourceButton = (Button) findViewById(R.id.topic_detail_source_btn);
        sourceOverlay = (FrameLayout) findViewById(R.id.topic_detail_source_overlay);
        unlikeButton = (Button) findViewById(R.id.topic_detail_unlike_btn);

        // Setup icon references
        sharedIcon = (CircleImageView) findViewById(R.id.topic_detail_shared_icon);
        commentIcon = (CircleImageView) findViewById(R.id.topic_detail_comment_icon);
        icon = (ImageView) findViewById(R.id.topic_detail_icon);

        // Setup input references
        commentInput = (EditText) findViewById(R.id.topic_detail_comment_input);

        // Setup view component references
        relatedContainer = (LinearLayout) findViewById(R.id.topic_detail_related);
        commentsContainer = (RelativeLayout) findViewById(R.id.topic_detail_comments);
        playerContainer = (RelativeLayout) findViewById(R.id.topic_detail_player_container);
        iconContainer = (RelativeLayout) findViewById(R.id.topic_detail_icon_container);

        // Setup text references
        dateView = (TextView) findViewById(R.id.topic_detail_date);
        descriptionView = (TextView) findViewById(R.id.topic_detail_description);
        likeCountView = (TextView) findViewById(R.id.topic_detail_like_count);
        sharedButton = (Button) findViewById(R.id.topic_detail_shared_btn);
        titleView = (TextView) findViewById(R.id.topic_detail_title);

        // Get fragment manager instance
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }

        // Determine if we should load from state; a topic still downloading was saved as null and
        // is downloaded again
        if (savedInstanceState != null && savedInstanceState.getSerializable("savedTopic") != null) {
            topic = (TopicModel) savedInstanceState.getSerializable("savedTopic");
            // Keys are the class names written by onSaveInstanceState. A fragment that was not
            // added at save time comes back null, and the following bindTopic(false) creates it
            // afresh.
            relatedFragment = (RelatedFragment) fragmentManager.getFragment(savedInstanceState, RelatedFragment.class.getName());
            commentsFragment = (CommentListFragment) fragmentManager.getFragment(savedInstanceState, CommentListFragment.class.getName());
            playerFragment = (YouTubePlayerFragment) fragmentManager.getFragment(savedInstanceState, YouTubePlayerFragment.class.getName());
            // A restored topic gets a full bind straight away and no download task is started, so
            // topicTask stays null.
            bindTopic(false);
        } else {
            // Check if we need to preload the UI
            if (getIntent().hasExtra("preload")) {
                // The preload bind fills titles, counts and images without fragments or listeners,
                // so the screen has content while the download below runs.
                topic = (TopicModel) getIntent().getSerializableExtra("preload");
                bindTopic(true);
            }

            // Download topic information
            final String topicId = getIntent().getStringExtra("id");

            // Log topic view
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "topic");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, topicId);
            GalroVikApplication.getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Signed-out users send an empty map; signed-in users send both the access token and
            // the user id.
            HashMap<String, String> params = new HashMap<String, String>();
            if (UserSession.getUser() != null) {
                params.put("access_token", UserSession.getUser().accessToken);
                params.put("userID", UserSession.getUser().id);
            }
            topicTask = new ApiTask("entries/" + topicId, params, new JsonResultListener() {
                @Override
                public void onResult(JsonObject jsonResult) {
                    // A null result or one carrying "error" logs the topic id to Crashlytics and
                    // closes the screen instead of binding.
                    if (jsonResult != null && !jsonResult.has("error")) {
                        Gson gson = new Gson();
                        topic = gson.fromJson(jsonResult.toString(), TopicModel.class);
                        // The parsed topic replaces any preload object and has its type set to
                        // "entry" whatever the JSON held, before the full bind.
                        topic.type = "entry";
                        bindTopic(false);
                    } else {
                        Crashlytics.logException(new Exception("Could not obtain topic for id: " + topicId));
                        finish();
                    }
                }
            });
            // The task receives the progress bar view to use while it runs.
            topicTask.setProgressBar((ProgressBar) findViewById(R.id.topic_detail_progress));
            topicTask.execute();
        }
    }

    /**
     * Save topic fragment download state
     *
     * @param outState the Bundle to store state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save topic data
        outState.putSerializable("savedTopic", this.topic);

        // Only fragments currently attached are saved, since putFragment needs a fragment that is
        // added to this manager.
        if (relatedFragment != null && relatedFragment.isAdded()) {
            getFragmentManager().putFragment(outState, RelatedFragment.class.getName(), relatedFragment);
        }

        if (commentsFragment != null && commentsFragment.isAdded()) {
            getFragmentManager().putFragment(outState, CommentListFragment.class.getName(), commentsFragment);
        }

        if (playerFragment != null && playerFragment.isAdded()) {
            getFragmentManager().putFragment(outState, YouTubePlayerFragment.class.getName(), playerFragment);
        }
    }

    /**
     * Do last stage cleanup
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task that has already finished or was cancelled is left as it is.
        if (topicTask != null && topicTask.getStatus() == AsyncTask.Status.RUNNING) {
            topicTask.cancel(true);
        }
    }

    /**
     * Bind the loaded topic to the UI
     *
     * @param isPreload Flag denoting whether or not this is initial preload
     */
    private void bindTopic(boolean isPreload) {
        // The title is built as "<topic title> | <app name>", for example "Weekly news |
        // GalroVik". It falls back to the bare app name when the topic has no title.
        String title = getString(R.string.app_name);
        // The composed title is applied only when topic.title is non-null. An empty but non-null
        // title shows an empty title view and the bare app name in the action bar.
        if (!AppUtils.isNullOrEmpty(this.topic.title)) {
            title = this.topic.title + " | " + title;
        }

        // Only perform operations if preload is not on
        if (!isPreload && !isFinishing()) {
            // Log topic open
            AppUtils.trackContentView(this, this.topic);

            // One transaction adds every newly created fragment, and it is committed even when
            // nothing was replaced.
            FragmentTransaction trans = fragmentManager.beginTransaction();
            if (relatedFragment == null) {
                this.relatedContainer.setVisibility(View.VISIBLE);
                this.relatedFragment = RelatedFragment.newInstance(this.topic.id);
                this.relatedFragment.enableContinuous();
                this.relatedFragment.hideInterrogatives();
                trans.replace(R.id.topic_detail_related_list, this.relatedFragment);
            }
            // showComments(false) only creates the fragment and leaves adding it to this
            // transaction. It runs only when AppUtils.parseCount gives more than zero, so a topic
            // with no comments keeps the comments container as the layout sets it.
            if (commentsFragment == null && AppUtils.parseCount(this.topic.commentCount) > 0) {
                showComments(false);
                trans.replace(R.id.topic_detail_comments, commentsFragment);
            }
            // Only a URL that AppUtils.isYoutubeUrl accepts gets a player. Otherwise
            // playerFragment stays null and is passed to MediaOpenListener as null.
            if (playerFragment == null && AppUtils.isYoutubeUrl(this.topic.url)) {
                playerFragment = YouTubePlayerFragment.newInstance();
                trans.replace(R.id.topic_detail_player_container, playerFragment);
            }
            trans.commit();
            // A single LikeAction serves both buttons and receives the count view and both buttons
            // along with the topic.
            LikeAction likeHandler = new LikeAction(this, topic, likeCountView, likeButton, unlikeButton);
            likeButton.setOnClickListener(likeHandler);
            unlikeButton.setOnClickListener(likeHandler);
            // The source button and the overlay share one handler, so tapping either opens the
            // same media.
            MediaOpenListener mediaHandler = new MediaOpenListener(this, topic, playerFragment, playerContainer, iconContainer);
            sourceButton.setOnClickListener(mediaHandler);
            sourceOverlay.setOnClickListener(mediaHandler);
            shareEmailButton.setOnClickListener(new ShareEmailListener(this, this.topic));
            shareFacebookButton.setOnClickListener(new FacebookShareListener(this, topic));
            shareLinkButton.setOnClickListener(new CopyLinkShareListener(this, topic));
            optionsButton.setOnClickListener(new MoreOptionsAction(this, topic));
            // The callback updates commentCount whenever the response carries "comment_count". The
            // input is cleared, the handler re-enabled and the list refreshed only when "comments"
            // is present.
            commentHandler = new CommentSubmitListener(this, this.topic, commentInput, new JsonResultListener() {
                @Override
                public void onResult(JsonObject jsonResult) {
                    if (jsonResult != null) {
                        if (jsonResult.has("comment_count")) {
                            topic.commentCount = jsonResult.get("comment_count").getAsString();
                        }

                        if (jsonResult.has("comments")) {
                            List<CommentModel> comments = new ArrayList<>();

                            Gson gson = new Gson();
                            JsonElement commentsElement = jsonResult.get("comments");

                            // A "comments" value that is not an array leaves the list empty, which
                            // then replaces topic.comments and empties the shown list.
                            if (commentsElement instanceof JsonArray) {
                                for (JsonElement element : commentsElement.getAsJsonArray()) {
                                    comments.add(gson.fromJson(element, CommentModel.class));
                                }
                            }

                            // Update topic comments
                            topic.comments = comments;

                            // Clear comment input
                            commentInput.getText().clear();

                            // Reset comment submit button
                            if (commentHandler != null) {
                                // Setting enabled back to true lets the next comment be submitted.
                                commentHandler.enabled = true;
                            }

                            // forceRender is true because this runs outside bindTopic's
                            // transaction, so a newly created fragment needs its own commit.
                            showComments(true);
                        }
                    }
                }
            });
            commentSubmitButton.setOnClickListener(commentHandler);
            // Configure multi-line input
            commentInput.setHorizontallyScrolling(false);
            commentInput.setMaxLines(Integer.MAX_VALUE);
            // Submit the comment on the send action
            commentInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the send action is consumed. Empty text just re-enables the handler,
                    // and other text is put in the handler's "comment" param before submit().
                    // Other actions return false and get default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        String comment = commentHandler.input.getText().toString();
                        if (AppUtils.isNullOrEmpty(comment)) {
                            Log.d("RS.ClickListener", "COMMENT WAS NULL DO NOTHING");
                            commentHandler.enabled = true;
                        } else {
                            commentHandler.params.put("comment", comment);
                            commentHandler.submit();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        // Show source name if set
        if (this.topic.source != null) {
            // From here on the code runs for preload and full binds alike, so each view is
            // refreshed when the downloaded topic replaces the preload.
            this.sourceButton.setText(this.topic.source.name);
        }

        // Show last updated if set
        if (this.topic.lastUpdated != null) {
            // lastUpdated wins over datePosted. If both are null the date view keeps whatever text
            // it already has.
            this.dateView.setText(this.topic.lastUpdated.getRelativeTime(this));
        } else if (this.topic.datePosted != null) {
            this.dateView.setText(this.topic.datePosted.getRelativeTime(this));
        }

        // Show description if set
        if (this.topic.description != null) {
            this.descriptionView.setText(this.topic.description);
            this.descriptionView.setVisibility(View.VISIBLE);
        } else {
            this.descriptionView.setVisibility(View.GONE);
        }

        // Show topic statistics
        if (this.topic.likeCount != null) {
            // likeCount is shown as the raw string from the model, without parsing or formatting.
            this.likeCountView.setText(this.topic.likeCount);
        }

        // Show topic title if set
        if (this.topic.title != null) {
            this.titleView.setText(this.topic.title);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }

        // Load image icon
        if (!AppUtils.isNullOrEmpty(this.topic.icon)) {
            // Glide uses the category default image as placeholder, on error and for a null URL;
            // an empty icon skips loading altogether.
            Glide.with(this)
                    .load(this.topic.icon)
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .placeholder(R.drawable.img_category_default)
                            .error(R.drawable.img_category_default)
                            .fallback(R.drawable.img_category_default))
                    .into(this.icon);
        }

        // Show shared by name if set and add click handlers
        if (this.topic.sharedBy.size() > 0) {
            // sharedBy must be non-null here, since size() is called on it directly. Only the
            // first sharer is shown, on both the poster button and the shared button.
            UserModel sharedBy = this.topic.sharedBy.get(0);
            this.posterButton.setText(sharedBy.displayname);
            this.sharedButton.setText(sharedBy.displayname);

            // Profile links are attached only on a full bind, so during a preload the name buttons
            // do nothing.
            if (!isPreload) {
                UserOpenAction userOp = new UserOpenAction(this, sharedBy.id);
                posterButton.setOnClickListener(userOp);
                sharedButton.setOnClickListener(userOp);
            }

            // Load shared by icon
            if (!AppUtils.isNullOrEmpty(sharedBy.getIconUrl())) {
                Glide.with(this)
                        .load(sharedBy.getIconUrl())
                        .apply(new RequestOptions()
                                .dontAnimate()
                                .placeholder(R.drawable.ic_default_user_01)
                                .error(R.drawable.ic_default_user_01)
                                .fallback(R.drawable.ic_default_user_01))
                        .into(this.sharedIcon);
            }
        }

        // Load current user icon for the comment input
        String currentIcon = null;
        // The icon beside the comment input is the signed-in user's. When no one is signed in or
        // the URL is empty, the layout's image stays.
        if (UserSession.getUser() != null) {
            currentIcon = UserSession.getUser().getIconUrl();
        }
        if (!AppUtils.isNullOrEmpty(currentIcon)) {
            Glide.with(this)
                    .load(currentIcon)
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .placeholder(R.drawable.ic_default_user_01)
                            .error(R.drawable.ic_default_user_01)
                            .fallback(R.drawable.ic_default_user_01))
                    .into(this.commentIcon);
        }
    }

    /**
     * Load and show comments
     *
     * @param forceRender Flag denoting whether to attach a newly created comment fragment right away
     */
    private void showComments(boolean forceRender) {
        // Reverse order of comments for chronological listing
        List<CommentModel> topicComments = this.topic.comments;
        // The reversal is done in place on the topic's own list, so topic.comments itself changes
        // order. For example [c3, c2, c1] becomes [c1, c2, c3], and reversing the same list a
        // second time would bring back the first order.
        Collections.reverse(topicComments);

        if (commentsFragment == null) {
            // When forceRender is false the caller must add the new fragment itself, as bindTopic
            // does inside its own transaction.
            this.commentsContainer.setVisibility(View.VISIBLE);
            commentsFragment = CommentListFragment.newInstance(topicComments);
            if (forceRender) {
                // Replace comment fragment
                FragmentTransaction trans = fragmentManager.beginTransaction();
                trans.replace(R.id.topic_detail_comments, commentsFragment);
                trans.commit();
            }
        } else {
            // Update the existing fragment's comment list
            commentsFragment.comments.clear();
            commentsFragment.comments.addAll(topicComments);
            commentsFragment.adapter.notifyDataSetChanged();
        }

    }
    // Submit comment action
    private CommentSubmitListener commentHandler;
}
