package com.galrovik.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.FollowersFragment;
import com.galrovik.android.fragments.FollowingFragment;
import com.galrovik.android.fragments.UserContentFragment;
import com.galrovik.android.listeners.FollowUserListener;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Represents a User Profile
 */
public class UserActivity extends AppCompatActivity {
    // Define tab views
    private FrameLayout contentTab;
    private FrameLayout followingTab;
    private FrameLayout followersTab;

    // Define controls
    private Button contentButton;
    private Button followingButton;
    private Button followersButton;
    private ImageButton settingsButton;
    ImageButton followButton;
    ImageButton unfollowButton;

    // Profile image
    private CircleImageView iconView;
    // View title
    private TextView displayNameView;

    private ApiTask followingTask;
    private ApiTask userTask;
    UserModel user;

    private FragmentManager fragmentManager;
    private UserContentFragment contentFragment;
    private FollowingFragment followingFragment;
    private FollowersFragment followersFragment;

    private final String logTag = "RS.UserActivity";

    /**
     * Initialize User Activity
     *
     * @param savedInstanceState Bundle that may have previous saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        GalroVikApplication.getAnalytics().setCurrentScreen(this, "Profile", null);

        // Setup tab references
        contentTab = (FrameLayout) findViewById(R.id.profile_content_tab);
        followingTab = (FrameLayout) findViewById(R.id.profile_following_tab);
        followersTab = (FrameLayout) findViewById(R.id.profile_followers_tab);
        contentButton = (Button) findViewById(R.id.profile_content_btn);
        followingButton = (Button) findViewById(R.id.profile_following_btn);
        followersButton = (Button) findViewById(R.id.profile_followers_btn);
        settingsButton = (ImageButton) findViewById(R.id.profile_settings_btn);
        followButton = (ImageButton) findViewById(R.id.profile_follow_btn);
        unfollowButton = (ImageButton) findViewById(R.id.profile_unfollow_btn);

        // Setup icon references
        iconView = (CircleImageView) findViewById(R.id.profile_icon);
        displayNameView = (TextView) findViewById(R.id.profile_displayname);

        // Get fragment manager instance
        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }

        // Determine if we should load from state
        if (savedInstanceState != null && savedInstanceState.getSerializable("savedUserInfo") != null) {
            // Saved state wins over the "model" extra and over the network, so a rotation never
            // downloads the profile again. A profile still downloading was saved as null and is
            // downloaded again.
            this.currentView = savedInstanceState.getInt("currentView");
            // The follow state is restored so that bindProfile does not query the following
            // endpoint again after recreation.
            this.friendshipChecked = savedInstanceState.getBoolean("friendshipChecked");
            this.user = (UserModel) savedInstanceState.getSerializable("savedUserInfo");

            // Assign fragment references
            this.contentFragment = (UserContentFragment) fragmentManager.getFragment(savedInstanceState, UserContentFragment.class.getName());
            this.followingFragment = (FollowingFragment) fragmentManager.getFragment(savedInstanceState, FollowingFragment.class.getName());
            this.followersFragment = (FollowersFragment) fragmentManager.getFragment(savedInstanceState, FollowersFragment.class.getName());

            // Bind user variable
            bindProfile();

            // Render saved state
            setupFragments();
        } else if (getIntent().hasExtra("model")) {
            // Grab serialized user model from intent
            this.user = (UserModel) getIntent().getSerializableExtra("model");

            // Bind user variable
            bindProfile();

            // Setup fragments
            setupFragments();
        } else {
            // Download user profile
            final String userId = getIntent().getStringExtra("id");

            userTask = new ApiTask("users/" + userId, new JsonResultListener() {
                @Override
                public void onResult(JsonObject jsonResult) {
                    // A null result or an "error" key closes the profile, because every bind step
                    // dereferences user.
                    if (jsonResult != null && !jsonResult.has("error")) {
                        Gson gson = new Gson();
                        user = gson.fromJson(jsonResult.toString(), UserModel.class);

                        bindProfile();

                        // Setup fragments
                        setupFragments();
                    } else {
                        Crashlytics.logException(new Exception("Could not find the user profile for id: " + userId));
                        finish();
                    }
                }
            });

            userTask.execute();
        }
    }

    /**
     * Save user fragment download state
     *
     * @param outState the Bundle to store state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current tab view
        outState.putInt("currentView", this.currentView);
        outState.putBoolean("friendshipChecked", this.friendshipChecked);

        // Save user model
        outState.putSerializable("savedUserInfo", this.user);

        // Save downloaded fragments
        if (contentFragment != null && contentFragment.isAdded() && currentView == TAB_CONTENT) {
            getFragmentManager().putFragment(outState, UserContentFragment.class.getName(), this.contentFragment);
        }
        if (followingFragment != null && followingFragment.isAdded() && currentView == TAB_FOLLOWING) {
            getFragmentManager().putFragment(outState, FollowingFragment.class.getName(), this.followingFragment);
        }
        if (followersFragment != null && followersFragment.isAdded() && currentView == TAB_FOLLOWERS) {
            getFragmentManager().putFragment(outState, FollowersFragment.class.getName(), this.followersFragment);
        }
    }

    /**
     * Do last stage cleanup
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userTask != null && userTask.getStatus() == AsyncTask.Status.RUNNING) {
            userTask.cancel(true);
        }
        if (followingTask != null && followingTask.getStatus() == AsyncTask.Status.RUNNING) {
            followingTask.cancel(true);
        }
    }

    /**
     * Click handler for buttons on this Activity
     *
     * @param view the View that was clicked
     */
    public void onClick(View view) {
        // Only proceed if one second has passed
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return; // this will ignore multiple clicks in second
        }

        // Assign last click time
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.profile_content_btn:
                showTab(TAB_CONTENT);
                break;
            case R.id.profile_following_btn:
                showTab(TAB_FOLLOWING);
                break;
            case R.id.profile_followers_btn:
                showTab(TAB_FOLLOWERS);
                break;
            case R.id.profile_settings_btn:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // The request code 0 is the one this activity uses for the settings screen.
                startActivityForResult(settingsIntent, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Bind the loaded profile to the UI
     */
    private void bindProfile() {
        // Construct title
        String title = user.displayname + " | " + getString(R.string.app_name);

        // Log profile view
        AppUtils.sendTrackingEvent("Profile", "/" + UserSession.getLanguage() + "/profiles/" + user.id, title);

        // Set action bar title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        // Assign tab counts
        this.contentButton.setText(AppUtils.getPluralCountString(getResources(), R.plurals.user_content_count, user.shareCount));
        this.followingButton.setText(AppUtils.getPluralCountString(getResources(), R.plurals.user_following_count, user.followingCount));
        this.followersButton.setText(AppUtils.getPluralCountString(getResources(), R.plurals.user_follower_count, user.followerCount));

        // Set profile details
        this.displayNameView.setText(user.displayname);
        // The default image is set first, so a missing icon URL still replaces any earlier image.
        iconView.setImageResource(R.drawable.ic_default_user_01);
        if (!AppUtils.isNullOrEmpty(user.getIconUrl())) {
            Glide.with(this)
                    .load(user.getIconUrl())
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .placeholder(R.drawable.ic_default_user_01)
                            .error(R.drawable.ic_default_user_01))
                    .into(iconView);
        }

        // For one's own profile there are no follow controls. Comparing by id requires user.id to
        // be non-null.
        if (UserSession.getUser() != null && user.id.equals(UserSession.getUser().id)) {
            // No follow controls, but show settings button
            settingsButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.GONE);
        } else {
            // Hide profile settings
            settingsButton.setVisibility(View.GONE);

            // Make sure both follow/unfollow buttons are hidden by default
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.GONE);

            // Bind follow/unfollow click listener
            followHandler = new FollowUserListener(this.user.id, new JsonResultListener() {
                @Override
                public void onResult(JsonObject jsonResult) {
                    // On an error reply the existing user.followed value is kept, and the buttons
                    // still redraw from it.
                    if (!ApiTask.handleError(UserActivity.this, jsonResult)) {
                        if (jsonResult.has("is_following")) {
                            user.followed = jsonResult.get("is_following").getAsBoolean();
                        }
                    }

                    if (user.followed) {
                        // Show unfollow
                        followButton.setVisibility(View.GONE);
                        unfollowButton.setVisibility(View.VISIBLE);
                    } else {
                        // Show follow
                        followButton.setVisibility(View.VISIBLE);
                        unfollowButton.setVisibility(View.GONE);
                    }

                    // Enable follow button
                    if (followHandler != null) {
                        // The listener is re-enabled on every response, including errors, so a
                        // failed request does not freeze the buttons.
                        followHandler.enabled = true;
                    }
                }
            });
            followButton.setOnClickListener(followHandler);
            unfollowButton.setOnClickListener(followHandler);

            // Determine whether or not we have already checked the friendship state
            if (this.friendshipChecked) {
                if (user.followed) {
                    // Show unfollow
                    unfollowButton.setVisibility(View.VISIBLE);
                } else {
                    // Show follow
                    followButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Check if user is already being followed
                if (UserSession.getUser() != null) {
                    followingTask = new ApiTask("users/" + UserSession.getUser().id + "/following/" + user.id, new JsonResultListener() {
                        @Override
                        public void onResult(JsonObject jsonResult) {
                            // Mark friendship state checked
                            friendshipChecked = true;

                            if (!ApiTask.handleError(UserActivity.this, jsonResult)) {
                                if (jsonResult.has("is_following")) {
                                    user.followed = jsonResult.get("is_following").getAsBoolean();
                                }
                            }

                            // Display correct button
                            if (user.followed) {
                                // Show unfollow
                                followButton.setVisibility(View.GONE);
                                unfollowButton.setVisibility(View.VISIBLE);
                            } else {
                                // Show follow
                                followButton.setVisibility(View.VISIBLE);
                                unfollowButton.setVisibility(View.GONE);
                            }

                            // Enable follow button
                            if (followHandler != null) {
                                followHandler.enabled = true;
                            }
                        }
                    });

                    followingTask.execute();
                }
            }
        }
    }

    /**
     * Setup loading fragments
     */
    private void setupFragments() {
        // Only perform operation if not finished
        if (!isFinishing()) {
            // Show fragments
            FragmentTransaction trans = fragmentManager.beginTransaction();

            // Make sure current view is in fact defined
            if (this.currentView < 0) {
                this.currentView = TAB_CONTENT;
            }

            // Check if fragments are already initialized
            if (contentFragment != null && followingFragment != null && followersFragment != null) {
                return;
            }

            // Load content fragment
            if (contentFragment == null) {
                // Initialize fragment with correct configuration
                contentFragment = UserContentFragment.newInstance(user.id);
                contentFragment.hideInterrogatives();

                // Show fragment if last view
                if (currentView == TAB_CONTENT) {
                    trans.replace(R.id.profile_viewport, contentFragment);
                }
            }

            // Re-use for following
            if (followingFragment == null) {
                followingFragment = FollowingFragment.newInstance(user.id);

                // Show fragment if last view
                if (currentView == TAB_FOLLOWING) {
                    trans.replace(R.id.profile_viewport, followingFragment);
                }
            }

            // Re-use for followers
            if (followersFragment == null) {
                followersFragment = FollowersFragment.newInstance(user.id);

                // Show fragment if last view
                if (currentView == TAB_FOLLOWERS) {
                    trans.replace(R.id.profile_viewport, followersFragment);
                }
            }

            // Commit fragment changes
            trans.commit();
        }
    }

    /**
     * Show user tab
     *
     * @param tabId the ID of the tab to show
     */
    private void showTab(int tabId) {
        // Skip operation if finished, or while the profile and its tabs are still loading
        if (!isFinishing() && contentFragment != null) {
            // If tab is already selected, just scroll up
            if (this.currentView == tabId) {
                if (this.currentView == TAB_CONTENT) {
                    contentFragment.scrollToTop();
                } else if (this.currentView == TAB_FOLLOWING) {
                    followingFragment.scrollToTop();
                } else if (this.currentView == TAB_FOLLOWERS) {
                    followersFragment.scrollToTop();
                }
            } else {
                // Change selected tab
                this.currentView = tabId;

                // Define fragment transaction
                FragmentTransaction trans = fragmentManager.beginTransaction();

                // Determine which fragment to display
                switch (this.currentView) {
                    case TAB_FOLLOWING:
                        // Change background of tabs
                        contentTab.setBackgroundResource(R.color.bg_tab_inactive);
                        followingTab.setBackgroundResource(R.color.bg_tab_active);
                        followersTab.setBackgroundResource(R.color.bg_tab_inactive);

                        // Show following list
                        trans.replace(R.id.profile_viewport, followingFragment).commit();
                        break;
                    case TAB_FOLLOWERS:
                        // Change background of tabs
                        contentTab.setBackgroundResource(R.color.bg_tab_inactive);
                        followingTab.setBackgroundResource(R.color.bg_tab_inactive);
                        followersTab.setBackgroundResource(R.color.bg_tab_active);

                        // Show followers list
                        trans.replace(R.id.profile_viewport, followersFragment).commit();
                        break;
                    // An unknown id is coerced to the content tab and falls through into the
                    // TAB_CONTENT case deliberately, with no break.
                    default:
                        // Default to content view at all times
                        this.currentView = TAB_CONTENT;
                    case TAB_CONTENT:
                        // Change background of tabs
                        contentTab.setBackgroundResource(R.color.bg_tab_active);
                        followingTab.setBackgroundResource(R.color.bg_tab_inactive);
                        followersTab.setBackgroundResource(R.color.bg_tab_inactive);

                        // Show user content
                        trans.replace(R.id.profile_viewport, contentFragment).commit();
                        break;
                }
            }
        }
    }

    // Click listener for following a user
    FollowUserListener followHandler = null;

    // Flag denoting if we have already checked for friendship state
    boolean friendshipChecked = false;

    // Current tab displayed
    private int currentView = -1;

    // Prevent rapid clicking
    private long lastClickTime = 0;

    // Tab ID's
    final static private int TAB_CONTENT = 200;
    final static private int TAB_FOLLOWING = 201;
    final static private int TAB_FOLLOWERS = 202;
}
