/*
 * Shows one collection (typed "topic"): it fills the header views from a CollectionModel, hosts a
 * TopicContentFragment for the collection's topic list, and wires the like, share, options and
 * poster buttons. On a fresh start, a model passed in the "preload" extra is drawn at once as a
 * preview. Then an ApiTask fetches "topics/<id>", and its callback parses the JSON and runs the
 * full bind. On recreation, the saved model and fragment are bound directly and nothing is
 * fetched. bindCollection is the single place where the model reaches the views, and onDestroy
 * cancels a fetch that is still running.
 */
package com.galrovik.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.TopicContentFragment;
import com.galrovik.android.listeners.CopyLinkShareListener;
import com.galrovik.android.listeners.FacebookShareListener;
import com.galrovik.android.listeners.LikeAction;
import com.galrovik.android.listeners.MoreOptionsAction;
import com.galrovik.android.listeners.ShareEmailListener;
import com.galrovik.android.listeners.UserOpenAction;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class CollectionActivity extends AppCompatActivity {
    private final String logTag = "RS.CollectionActivity";

    private FragmentManager fragmentManager;
    /**
     * Created at most once per activity instance by bindCollection, or restored from the saved
     * bundle; a non-null value means the topic list is already in place.
     */
    private TopicContentFragment topicFragment;

    /**
     * Null until a preload, a fetch result or a restore sets it. bindCollection dereferences it
     * without a check, so it must only run after one of those.
     */
    private CollectionModel collection;

    private ImageView icon, image1, image2;
    private CircleImageView sharedIcon;
    private RelativeLayout topicListLayout;
    private LinearLayout imagesLayout;

    private TextView titleView, descriptionView, dateView, likeCountView;
    private Button sharedButton, posterButton, likeButton, unlikeButton,
            shareEmailButton, shareFbButton, shareLinkButton, optionsButton;

    /**
     * Set only on the fresh-start path, because a restored activity binds from the bundle and
     * fetches nothing.
     */
    private ApiTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        GalroVikApplication.getAnalytics().setCurrentScreen(this, "Collection", null);

        this.likeButton = (Button)findViewById(R.id.collection_detail_like_btn);
        this.posterButton = (Button)findViewById(R.id.collection_detail_poster_btn);
        this.optionsButton = (Button)findViewById(R.id.collection_detail_options_btn);
        this.shareEmailButton = (Button)findViewById(R.id.collection_detail_share_email_btn);
        this.shareFbButton = (Button)findViewById(R.id.collection_detail_share_fb_btn);
        this.shareLinkButton = (Button)findViewById(R.id.collection_detail_share_link_btn);
        this.unlikeButton = (Button)findViewById(R.id.collection_detail_unlike_btn);

        this.sharedIcon = (CircleImageView)findViewById(R.id.collection_detail_shared_icon);
        this.icon = (ImageView)findViewById(R.id.collection_detail_icon);
        this.image1 = (ImageView)findViewById(R.id.collection_detail_image1);
        this.image2 = (ImageView)findViewById(R.id.collection_detail_image2);
        this.imagesLayout = (LinearLayout)findViewById(R.id.collection_detail_images);
        this.topicListLayout = (RelativeLayout)findViewById(R.id.collection_detail_topic_list);

        this.dateView = (TextView)findViewById(R.id.collection_detail_date);
        this.descriptionView = (TextView)findViewById(R.id.collection_detail_description);
        this.likeCountView = (TextView)findViewById(R.id.collection_detail_like_count);
        this.sharedButton = (Button)findViewById(R.id.collection_detail_shared_btn);
        this.titleView = (TextView)findViewById(R.id.collection_detail_title);

        // bindCollection uses this manager for the topic fragment transaction, so it must be set
        // before any bind below.
        if (fragmentManager == null) {
            this.fragmentManager = getFragmentManager();
        }

        // On recreation the collection comes from the saved bundle and is bound as a full bind.
        // The stored fragment is reused, so no second topic list is created. A collection that was
        // still loading was saved as null, so it is loaded again.
        if (savedInstanceState != null && savedInstanceState.getSerializable("savedCollection") != null) {
            this.collection = (CollectionModel) savedInstanceState.getSerializable("savedCollection");
            this.topicFragment = (TopicContentFragment)fragmentManager.getFragment(savedInstanceState, TopicContentFragment.class.getName());
            bindCollection(false);
        }
        else {
            // The preload model is bound with preload=true, so only text and images are drawn.
            // Listeners, analytics and the topic list wait for the fetched model, which replaces
            // this one.
            if (getIntent().hasExtra("preload")) {
                this.collection = (CollectionModel)getIntent().getSerializableExtra("preload");
                bindCollection(true);
            }

            String collectionId = getIntent().getStringExtra("id");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "collection");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, collectionId);
            GalroVikApplication.getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Signed-out users send no parameters, so the fetch is made without a token or user
            // id.
            HashMap<String, String> params = new HashMap<>();
            if (UserSession.getUser() != null) {
                params.put("access_token", UserSession.getUser().accessToken);
                params.put("userID", UserSession.getUser().id);
            }

            this.loadTask = new ApiTask("topics/" + collectionId, params, new JsonResultListener() {
                @Override
                public void onResult(JsonObject result) {
                    // A failed or error result closes the screen, even when a preload preview is
                    // already showing.
                    if (result == null || result.has("error")) {
                        finish();
                        return;
                    }

                    Gson gson = new Gson();
                    collection = gson.fromJson(result.toString(), CollectionModel.class);
                    // The type is forced after parsing, overriding whatever the JSON held, so the
                    // listeners and analytics built in bindCollection see a topic.
                    collection.type = "topic";
                    bindCollection(false);
                }
            });

            // The task is given the progress bar for the fetch it is about to run.
            this.loadTask.setProgressBar((ProgressBar)findViewById(R.id.collection_detail_progress));
            this.loadTask.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The collection is saved even when it is still null, which happens if the load has not
        // finished. A restore then loads it again.
        savedInstanceState.putSerializable("savedCollection", this.collection);

        if (this.topicFragment != null && this.topicFragment.isAdded()) {
            getFragmentManager().putFragment(savedInstanceState, TopicContentFragment.class.getName(), this.topicFragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a task that is still running is cancelled; cancel(true) may also interrupt its
        // worker thread.
        if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.loadTask.cancel(true);
        }
    }

    /**
     * Draws the current collection into the views. It may run twice per screen, first as a preview
     * and then as the full bind, so each field the second call draws overwrites the first call's
     * output. The preload flag skips analytics, the topic fragment and every click listener, which
     * need the complete model.
     */
    private void bindCollection(boolean preload) {
        // Example: a title "Birds" gives "Birds | " followed by the app name, while a null or
        // empty title leaves the app name alone.
        String pageTitle = getString(R.string.app_name);
        if (!AppUtils.isNullOrEmpty(this.collection.title)) {
            pageTitle = this.collection.title + " | " + pageTitle;
        }

        // When the activity is finishing (for example after finish() in the fetch callback), no
        // fragment transaction is committed and no listeners are attached.
        if (!preload && !isFinishing())
        {
            AppUtils.trackContentView(this, collection);

            // The transaction is committed even when a restored fragment was reused, in which case
            // it holds no operations.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (this.topicFragment == null) {
                this.topicListLayout.setVisibility(View.VISIBLE);

                this.topicFragment = TopicContentFragment.newInstance(this.collection.id);
                this.topicFragment.enableContinuous();
                this.topicFragment.setParentCollection(this.collection);

                transaction.replace(R.id.collection_detail_topic_list, this.topicFragment);
            }
            transaction.commit();

            // One LikeAction serves both buttons, so like and unlike share the same model and
            // count view.
            LikeAction likeAction = new LikeAction(this, collection, likeCountView, likeButton, unlikeButton);
            likeButton.setOnClickListener(likeAction);
            unlikeButton.setOnClickListener(likeAction);

            shareEmailButton.setOnClickListener(new ShareEmailListener(this, collection));
            shareFbButton.setOnClickListener(new FacebookShareListener(this, collection));
            shareLinkButton.setOnClickListener(new CopyLinkShareListener(this, collection));
            optionsButton.setOnClickListener(new MoreOptionsAction(this, collection));
        }

        // lastUpdated wins over datePosted. When both are null, the date view keeps whatever text
        // it already had.
        if (this.collection.lastUpdated != null) {
            this.dateView.setText(this.collection.lastUpdated.getRelativeTime(this));
        }
        else if (this.collection.datePosted != null) {
            this.dateView.setText(this.collection.datePosted.getRelativeTime(this));
        }

        if (this.collection.description != null) {
            this.descriptionView.setText(this.collection.description);
            this.descriptionView.setVisibility(View.VISIBLE);
        }
        else {
            this.descriptionView.setVisibility(View.GONE);
        }

        if (this.collection.likeCount != null) {
            this.likeCountView.setText(this.collection.likeCount);
        }

        // An empty but non-null title still clears titleView, and the action bar then shows only
        // the app name.
        if (this.collection.title != null) {
            this.titleView.setText(this.collection.title);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(pageTitle);
            }
        }

        // Without an icon URL the view keeps its layout image; a failed load shows the default
        // category image.
        if (this.collection.icon != null && !this.collection.icon.isEmpty()) {
            Glide.with(this)
                .load(this.collection.icon)
                .apply(new RequestOptions()
                        .dontAnimate()
                        .placeholder(R.drawable.img_category_default)
                        .error(R.drawable.img_category_default)
                        .fallback(R.drawable.img_category_default))
                .into(this.icon);
        }

        // Both images and sharedBy are read with size() and no null check, so the model must carry
        // both lists. Two or more images show the first two, exactly one hides image2, and none
        // hides the whole row.
        if (this.collection.images.size() > 1) {
            this.imagesLayout.setVisibility(View.VISIBLE);
            this.image2.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(this.collection.images.get(0))
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .placeholder(R.drawable.img_category_default)
                            .error(R.drawable.img_category_default)
                            .fallback(R.drawable.img_category_default))
                    .into(this.image1);

            Glide.with(this)
                    .load(this.collection.images.get(1))
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .placeholder(R.drawable.img_category_default)
                            .error(R.drawable.img_category_default)
                            .fallback(R.drawable.img_category_default))
                    .into(this.image2);
        }
        else if (this.collection.images.size() > 0) {
            this.imagesLayout.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(this.collection.images.get(0))
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .placeholder(R.drawable.img_category_default)
                            .error(R.drawable.img_category_default)
                            .fallback(R.drawable.img_category_default))
                    .into(this.image1);

            this.image2.setVisibility(View.GONE);
        }
        else {
            this.imagesLayout.setVisibility(View.GONE);
        }

        // Only the first sharer is shown; its name goes on both the poster and shared buttons.
        if (this.collection.sharedBy.size() > 0) {
            UserModel postedBy = this.collection.sharedBy.get(0);
            this.posterButton.setText(postedBy.displayname);
            this.sharedButton.setText(postedBy.displayname);

            // Both buttons open the same user through one action, and only on the full bind, where
            // the model is final.
            if (!preload) {
                UserOpenAction action = new UserOpenAction(this, postedBy.id);
                this.posterButton.setOnClickListener(action);
                this.sharedButton.setOnClickListener(action);
            }

            // Without an icon URL the circle view keeps its layout image.
            if (!AppUtils.isNullOrEmpty(postedBy.getIconUrl())) {
                Glide.with(this)
                        .load(postedBy.getIconUrl())
                        .apply(new RequestOptions()
                                .dontAnimate()
                                .placeholder(R.drawable.ic_default_user_01)
                                .error(R.drawable.ic_default_user_01)
                                .fallback(R.drawable.ic_default_user_01))
                        .into(this.sharedIcon);
            }
        }
    }

}
