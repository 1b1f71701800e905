/*
 * Hosts the app's main navigation in one viewport. Menu taps, the search key and a deep-link extra
 * swap fragments for the feed, trending, the category list, one category, one hub, about, terms,
 * privacy and search. Opening content, a profile, settings or contribute starts another activity
 * instead. currentView holds the code of the view on screen, and previousViews is a stack of
 * earlier codes. Each in-place navigation pushes a code and adds one back-stack entry, and the
 * back-stack listener pops a code whenever the entry count falls back to the stack size. Both
 * values and the current fragment go into the saved bundle, and onCreate rebuilds the rest.
 */
package com.galrovik.android.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.AboutFragment;
import com.galrovik.android.fragments.CatContentFragment;
import com.galrovik.android.fragments.CategoryListFragment;
import com.galrovik.android.fragments.FeedFragment;
import com.galrovik.android.fragments.HubContentFragment;
import com.galrovik.android.fragments.PrivacyFragment;
import com.galrovik.android.fragments.SearchFragment;
import com.galrovik.android.fragments.TermsFragment;
import com.galrovik.android.fragments.TrendingFragment;
import com.galrovik.android.models.JsonResultListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentActivity extends Activity {
    private final String logTag = "RS.ContentActivityModel";

    private FragmentManager fragmentManager;
    /**
     * The fragment fields are cached instances: showView reuses them, so returning to a view shows
     * the same fragment. The category, hub and search fragments are rebuilt only when their name,
     * id or query changes.
     */
    private CategoryListFragment categoriesFragment;
    private TrendingFragment trendingFragment;
    private FeedFragment feedFragment;
    private CatContentFragment categoryFragment;
    private HubContentFragment hubFragment;
    private AboutFragment aboutFragment;
    private TermsFragment termsFragment;
    private PrivacyFragment privacyFragment;
    private SearchFragment searchFragment;

    /**
     * The menu dropdown panel. menu_dropdown_btn toggles it, and hideDropdown closes it after
     * every menu navigation.
     */
    private ScrollView dropdownView;
    private EditText searchInput;

    /**
     * Each openContent call replaces this field, so onDestroy can cancel only the most recent
     * lookup.
     */
    private ApiTask loadTask;

    // View codes: 100 feed, 101 trending, 102 categories, 103 category, 104 hub,
    // 105 about, 106 terms, 107 privacy, 108 search
    private int currentView = -1;
    /**
     * Kept the same length as the back stack minus its root entry. Any navigation that adds an
     * entry must push here, or the listener's size comparison stops matching.
     */
    private ArrayList<Integer> previousViews = new ArrayList<>();

    /**
     * Time of the last accepted menu tap, on the elapsedRealtime clock, used to drop rapid
     * repeats.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        this.dropdownView = (ScrollView)findViewById(R.id.menu_dropdown_active);
        this.searchInput = (EditText)findViewById(R.id.menu_search_input);
        this.searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; any other editor action returns false and
                // gets its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchTerm = searchInput.getText().toString();
                    // An empty term pushes no view, but the dropdown is still hidden and the key
                    // is consumed.
                    if (!AppUtils.isNullOrEmpty(searchTerm)) {
                        previousViews.add(currentView);
                        currentView = 108;

                        // Repeating the current query reuses the existing fragment; a different
                        // query builds a new one.
                        if (searchFragment == null || !searchTerm.equals(searchFragment.query)) {
                            searchFragment = SearchFragment.newInstance(searchTerm);
                        }

                        fragmentManager.beginTransaction()
                                .replace(R.id.main_viewport, searchFragment)
                                .addToBackStack(null)
                                .commit();
                    }

                    hideDropdown();
                    return true;
                }
                return false;
            }
        });

        if (fragmentManager == null) {
            this.fragmentManager = getFragmentManager();
        }

        // The listener runs after every back-stack change, including forward navigation, where no
        // branch applies. Example: the root feed entry gives a count of 1 and []. showView(101)
        // gives a count of 2 and [100]. Back drops the count to 1, which equals the size, so 100
        // is popped back into currentView. Another back reaches 0 and finishes the activity.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
                else if (previousViews.isEmpty() && currentView != 100) {
                    currentView = 100;
                    fragmentManager.popBackStack("root_back_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_viewport, feedFragment)
                            .addToBackStack("root_back_stack")
                            .commit();
                }
                else if (!previousViews.isEmpty() && fragmentManager.getBackStackEntryCount() == previousViews.size()) {
                    currentView = previousViews.remove(previousViews.size() - 1);
                }
            }
        });

        // Replace empty main viewport
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Only the fragment of the current view was saved (see onSaveInstanceState), so the other
        // getFragment calls return null and those fragments are rebuilt below.
        if (savedInstanceState != null) {
            currentView = savedInstanceState.getInt("currentView");
            previousViews = savedInstanceState.getIntegerArrayList("previousViews");

            feedFragment = (FeedFragment)fragmentManager.getFragment(savedInstanceState, FeedFragment.class.getName());
            trendingFragment = (TrendingFragment)fragmentManager.getFragment(savedInstanceState, TrendingFragment.class.getName());
            categoriesFragment = (CategoryListFragment)fragmentManager.getFragment(savedInstanceState, CategoryListFragment.class.getName());
            categoryFragment = (CatContentFragment)fragmentManager.getFragment(savedInstanceState, CatContentFragment.class.getName());
            hubFragment = (HubContentFragment)fragmentManager.getFragment(savedInstanceState, HubContentFragment.class.getName());
            aboutFragment = (AboutFragment)fragmentManager.getFragment(savedInstanceState, AboutFragment.class.getName());
            termsFragment = (TermsFragment)fragmentManager.getFragment(savedInstanceState, TermsFragment.class.getName());
            privacyFragment = (PrivacyFragment)fragmentManager.getFragment(savedInstanceState, PrivacyFragment.class.getName());
        }

        // A fresh start has no saved code, so it opens on the feed.
        if (currentView < 0) {
            currentView = 100;
        }

        // Missing fragments are rebuilt. Only the one matching currentView is placed in the
        // viewport, inside a single root back-stack entry unless one was restored. Category, hub
        // and search are not rebuilt here.
        if (feedFragment == null || trendingFragment == null || categoriesFragment == null
                || aboutFragment == null || termsFragment == null || privacyFragment == null) {

            // When the current view's fragment was restored, none of these branches replaces the
            // viewport, and the restored back stack keeps showing it.
            if (feedFragment == null) {
                feedFragment = FeedFragment.newInstance();
                if (currentView == 100) {
                    transaction.replace(R.id.main_viewport, feedFragment);
                }
            }

            if (trendingFragment == null) {
                trendingFragment = TrendingFragment.newInstance();
                if (currentView == 101) {
                    transaction.replace(R.id.main_viewport, trendingFragment);
                }
            }

            if (categoriesFragment == null) {
                categoriesFragment = CategoryListFragment.newInstance();
                if (currentView == 102) {
                    transaction.replace(R.id.main_viewport, categoriesFragment);
                }
            }

            if (aboutFragment == null) {
                aboutFragment = AboutFragment.newInstance();
                if (currentView == 105) {
                    transaction.replace(R.id.main_viewport, aboutFragment);
                }
            }

            if (termsFragment == null) {
                termsFragment = TermsFragment.newInstance();
                if (currentView == 106) {
                    transaction.replace(R.id.main_viewport, termsFragment);
                }
            }

            if (privacyFragment == null) {
                privacyFragment = PrivacyFragment.newInstance();
                if (currentView == 107) {
                    transaction.replace(R.id.main_viewport, privacyFragment);
                }
            }

            // The "root_back_stack" name lets the listener pop back to this first entry. A restored
            // back stack already holds it.
            if (savedInstanceState == null) {
                transaction.addToBackStack("root_back_stack");
            }
            transaction.commit();
        }

        // Deep-link handling runs after the root transaction is queued, so each in-app view is
        // pushed above the feed root and back returns to it. Page values that match no case are
        // ignored.
        if (getIntent().hasExtra("deepLinkUri")) {
            String deepLinkUrl = getIntent().getStringExtra("deepLinkUri");

            HashMap<String, String> contentInfo = AppUtils.parseContentUrl(deepLinkUrl);
            if (contentInfo != null && contentInfo.containsKey("page")) {
                switch (contentInfo.get("page")) {
                    case "about":
                        showView(105);
                        break;
                    case "contribute":
                        openContribute();
                        break;
                    case "categories":
                        showView(102);
                        break;
                    case "category":
                        // The name or id may be absent from the parsed map. showCategory and
                        // openHub return early on null or empty, while openContent and openProfile
                        // pass it on unchanged.
                        showCategory(contentInfo.get("name"));
                        break;
                    case "content":
                        openContent(contentInfo.get("id"));
                        break;
                    case "hub":
                        openHub(contentInfo.get("id"));
                        break;
                    case "privacy":
                        showView(107);
                        break;
                    case "profile":
                        openProfile(contentInfo.get("id"));
                        break;
                    case "settings":
                        startActivityForResult(new Intent(ContentActivity.this, SettingsActivity.class), 0);
                        break;
                    case "terms":
                        showView(106);
                        break;
                    case "trending":
                        showView(101);
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These two values are what the back-stack listener relies on, so they must be restored
        // together in onCreate.
        savedInstanceState.putInt("currentView", this.currentView);
        savedInstanceState.putIntegerArrayList("previousViews", this.previousViews);

        // Each fragment is saved only when it is attached and is the current view, so at most one
        // fragment goes into the bundle.
        if (this.feedFragment != null && this.feedFragment.isAdded() && this.currentView == 100) {
            getFragmentManager().putFragment(savedInstanceState, FeedFragment.class.getName(), this.feedFragment);
        }

        if (this.trendingFragment != null && this.trendingFragment.isAdded() && this.currentView == 101) {
            getFragmentManager().putFragment(savedInstanceState, TrendingFragment.class.getName(), this.trendingFragment);
        }

        if (this.categoriesFragment != null && this.categoriesFragment.isAdded()
                && this.currentView == 102) {
            getFragmentManager().putFragment(savedInstanceState, CategoryListFragment.class.getName(), this.categoriesFragment);
        }

        if (this.categoryFragment != null && this.categoryFragment.isAdded()
                && this.currentView == 103) {
            getFragmentManager().putFragment(savedInstanceState, CatContentFragment.class.getName(), this.categoryFragment);
        }

        if (this.hubFragment != null && this.hubFragment.isAdded()
                && this.currentView == 104) {
            getFragmentManager().putFragment(savedInstanceState, HubContentFragment.class.getName(), this.hubFragment);
        }

        if (this.aboutFragment != null && this.aboutFragment.isAdded()
                && this.currentView == 105) {
            getFragmentManager().putFragment(savedInstanceState, AboutFragment.class.getName(), this.aboutFragment);
        }

        if (this.termsFragment != null && this.termsFragment.isAdded()
                && this.currentView == 106) {
            getFragmentManager().putFragment(savedInstanceState, TermsFragment.class.getName(), this.termsFragment);
        }

        if (this.privacyFragment != null && this.privacyFragment.isAdded()
                && this.currentView == 107) {
            getFragmentManager().putFragment(savedInstanceState, PrivacyFragment.class.getName(), this.privacyFragment);
        }

        if (this.searchFragment != null && this.searchFragment.isAdded()
                && this.currentView == 108) {
            getFragmentManager().putFragment(savedInstanceState, SearchFragment.class.getName(), this.searchFragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.loadTask.cancel(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles the menu buttons by view id. A tap that comes less than 1000 ms after the last
     * accepted tap is ignored. Example: accepted at 5000 ms, ignored at 5600 ms, accepted at 6000
     * ms, since 6000 − 5000 is not below 1000. Ignored taps leave lastClickTime unchanged.
     */
    public void onClick(View v) {
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.menu_about_btn:
                showView(105);
                break;
            case R.id.menu_categories_btn:
                showView(102);
                break;
            case R.id.menu_contribute_btn:
                GalroVikApplication.getTracker().send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Header")
                                .setAction("Contribute")
                                .build());
                hideDropdown();
                openContribute();
                break;
            case R.id.menu_dropdown_btn:
                // Opening the dropdown clears any earlier search text; a second tap closes it.
                if (dropdownView.getVisibility() != View.VISIBLE) {
                    GalroVikApplication.getTracker().send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("Header")
                                    .setAction("Open-Dropdown")
                                    .build());
                    dropdownView.setVisibility(View.VISIBLE);
                    searchInput.getText().clear();
                }
                else {
                    hideDropdown();
                }
                break;
            // There is no break, so after logging, the logo tap runs the friends case and shows
            // the feed.
            case R.id.menu_logo_btn:
                GalroVikApplication.getTracker().send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Header")
                                .setAction("Logo")
                                .build());
            case R.id.menu_friends_btn:
                showView(100);
                break;
            case R.id.menu_profile_btn:
                hideDropdown();

                // The signed-in user's model is passed so the profile screen can show it directly.
                Intent intent = new Intent(ContentActivity.this, UserActivity.class);
                intent.putExtra("model", UserSession.getUser());
                startActivityForResult(intent, 0);
                break;
            case R.id.menu_trending_btn:
                showView(101);
                break;
        }
    }

    /**
     * Moves the viewport to a view code. A new code pushes the current one, replaces the fragment
     * and adds an unnamed back-stack entry. The current code instead scrolls the feed or trending
     * list to the top and adds nothing. The dropdown is hidden in both cases.
     */
    public final void showView(int view) {
        if (this.currentView != view)
        {
            this.previousViews.add(currentView);
            this.currentView = view;

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            switch (this.currentView) {
                case 100:
                    transaction.replace(R.id.main_viewport, feedFragment)
                            .addToBackStack(null)
                            .commit();

                    break;
                case 101:
                    transaction.replace(R.id.main_viewport, trendingFragment)
                            .addToBackStack(null)
                            .commit();

                    break;
                case 102:
                    transaction.replace(R.id.main_viewport, categoriesFragment)
                            .addToBackStack(null)
                            .commit();

                    break;
                case 105:
                    transaction.replace(R.id.main_viewport, aboutFragment)
                            .addToBackStack(null)
                            .commit();

                    break;
                case 106:
                    transaction.replace(R.id.main_viewport, termsFragment)
                            .addToBackStack(null)
                            .commit();

                    break;
                case 107:
                    transaction.replace(R.id.main_viewport, privacyFragment)
                            .addToBackStack(null)
                            .commit();

                    break;
                // A code with no case here (such as 103, 104 or 108) shows the feed and records
                // 100, while the previous code has already been pushed.
                default:
                    this.currentView = 100;
                    transaction.replace(R.id.main_viewport, feedFragment)
                            .addToBackStack(null)
                            .commit();

                    break;
            }
        }
        else {
            if (this.currentView == 100) {
                feedFragment.scrollToTop();
            }
            else if (this.currentView == 101) {
                trendingFragment.scrollToTop();
            }
        }

        hideDropdown();
    }

    /**
     * Closes the dropdown and dismisses the keyboard raised by the search field.
     */
    private void hideDropdown() {
        dropdownView.setVisibility(View.GONE);
        AppUtils.hideKeyboard(ContentActivity.this, searchInput);
    }

    /**
     * An empty name changes nothing. Any other name pushes history and an entry, even when the
     * same category is already showing, so opening it twice needs two back presses. The dropdown
     * is not hidden here.
     */
    public final void showCategory(String categoryName) {
        if (AppUtils.isNullOrEmpty(categoryName)) {
            return;
        }

        this.previousViews.add(currentView);
        this.currentView = 103;

        if (this.categoryFragment == null || !categoryName.equals(this.categoryFragment.categoryName)) {
            this.categoryFragment = CatContentFragment.newInstance(categoryName);
        }

        fragmentManager.beginTransaction()
                .replace(R.id.main_viewport, this.categoryFragment)
                .addToBackStack(null)
                .commit();
    }

    private void openContribute() {
        startActivityForResult(new Intent(ContentActivity.this, ContributeActivity.class), 0);
    }

    /**
     * Resolves an id through "content/lookup" and routes it by the returned type. Entries open
     * TopicActivity, topics open CollectionActivity, sources open in place as a hub, and profiles
     * go to openProfile. A result that handleError reports, a missing type or an unknown type does
     * nothing. The id is captured for the callback, because the response supplies only the type.
     */
    public final void openContent(final String contentId)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", contentId);

        this.loadTask = new ApiTask("content/lookup", params, new JsonResultListener() {
            @Override
            public void onResult(JsonObject json) {
                if (ApiTask.handleError(ContentActivity.this, json)) {
                    return;
                }

                if (json.has("type")) {
                    String type = json.get("type").getAsString();
                    switch (type) {
                        case "entry":
                            Intent entryIntent = new Intent(ContentActivity.this, TopicActivity.class);
                            entryIntent.putExtra("id", contentId);
                            startActivityForResult(entryIntent, 0);
                            break;
                        case "topic":
                            Intent topicIntent = new Intent(ContentActivity.this, CollectionActivity.class);
                            topicIntent.putExtra("id", contentId);
                            startActivityForResult(topicIntent, 0);
                            break;
                        case "source":
                            openHub(contentId);
                            break;
                        case "profile":
                            openProfile(contentId);
                            break;
                    }
                }
            }
        });
        this.loadTask.execute();
    }

    /**
     * Same rules as showCategory: an empty id is ignored, and a matching id reuses the cached hub
     * fragment.
     */
    public final void openHub(String sourceId) {
        if (AppUtils.isNullOrEmpty(sourceId)) {
            return;
        }

        this.previousViews.add(currentView);
        this.currentView = 104;

        if (this.hubFragment == null || !sourceId.equals(this.hubFragment.sourceId)) {
            this.hubFragment = HubContentFragment.newInstance(sourceId);
        }

        fragmentManager.beginTransaction()
                .replace(R.id.main_viewport, this.hubFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opening the user's own profile passes the cached session model; any other id, including a
     * null one, is sent as the "id" extra.
     */
    private void openProfile(String profileId) {
        Intent intent = new Intent(ContentActivity.this, UserActivity.class);
        if (UserSession.getUser() != null && UserSession.getUser().id.equals(profileId)) {
            intent.putExtra("model", UserSession.getUser());
        }
        else {
            intent.putExtra("id", profileId);
        }
        startActivityForResult(intent, 0);
    }

}
