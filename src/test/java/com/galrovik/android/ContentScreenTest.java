/*
 * Drives the content screen through Robolectric against the stub server: each test starts the
 * screen plainly, from the menu, from a deep-link extra or through openHub and openContent. It
 * then checks which fragment fills the main viewport, or which activity was started. The list
 * helpers bind each row through the list's own adapter and read back the items, titles and texts
 * the user would see. Signing in as Mira changes what the server returns, so the signed-out and
 * signed-in orders differ. Several tests hold back async work with
 * ShadowPausedAsyncTask.overrideExecutor and run it only after a recreate, to check that a page
 * loaded across a rotation shows once.
 */
package com.galrovik.android;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovik.android.activities.CollectionActivity;
import com.galrovik.android.activities.ContentActivity;
import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.activities.SettingsActivity;
import com.galrovik.android.activities.TopicActivity;
import com.galrovik.android.activities.UserActivity;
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
import com.galrovik.android.listeners.UrlRouteAction;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.SearchResultModel;
import com.galrovik.android.models.UserModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's streams and pages, its deep links and its content lookup, against the stub server. */
public class ContentScreenTest extends AppTest {

    @Before
    public void english() {
        UserSession.setLanguage(RuntimeEnvironment.getApplication(), "en");
    }

    /**
     * Builds, creates, starts and resumes the screen; the idle() after it lets the work that setup
     * queued (the first page's request and reply) run before the caller looks at the screen.
     */
    private static ContentActivity start(Intent intent) {
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The fragment in the main viewport, once the transactions and the replies are done. */
    private static Fragment shown(ContentActivity activity) {
        // Fragment commits run later, not at once; without this step findFragmentById could still
        // return the fragment that was shown before the last click or call.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.main_viewport);
    }

    /**
     * Opens the dropdown, checks it really opened, and only then clicks the button inside it, so a
     * failure points at the dropdown rather than at the button.
     */
    private static void menu(ContentActivity activity, int button) {
        click(activity.findViewById(R.id.menu_dropdown_btn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_dropdown_active).getVisibility());
        click(activity.findViewById(button));
    }

    /**
     * The fragment is the one shown() finds after flushing, so each call sees the current page;
     * the cast fails if that view is not an AdapterView.
     */
    private static AdapterView<?> list(ContentActivity activity, int id) {
        return (AdapterView<?>) shown(activity).getView().findViewById(id);
    }

    /** Row i of a list, as its adapter binds it. */
    private static View row(AdapterView<?> list, int i) {
        // With no view to reuse, the adapter builds a fresh view for each call, so a reading never
        // depends on what an earlier row left in a recycled view.
        return list.getAdapter().getView(i, null, list);
    }

    /** The texts of the rows' views with one of the ids (titles), in row order. */
    private static List<String> titles(AdapterView<?> list, int... ids) {
        // Rows that hold none of the ids (headers, prompts, ads) add nothing, so only titles come
        // out; a row holding several of the ids adds one text per id, in the order the ids are
        // given.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (int id : ids) {
                TextView title = (TextView) row(list, i).findViewById(id);
                if (title != null) titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static List<String> contentTitles(AdapterView<?> list) {
        return titles(list, R.id.topic_title, R.id.collection_title);
    }

    private static List<String> ids(AdapterView<?> grid) {
        List<String> ids = new ArrayList<>();
        Adapter adapter = grid.getAdapter();
        // Every item of the grid is read as an AbstractContentModel; an item of any other type
        // would fail the cast.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((AbstractContentModel) adapter.getItem(i)).getId());
        return ids;
    }

    @Test
    public void feedListsTheServersRowsSignedOutAndIn() {
        // The empty shared_by array leaves entry 104 with nobody who shared it; the recycled-tile
        // check below relies on this.
        stored("entries", "104").add("shared_by", new JsonArray());
        ContentActivity out = start(null);
        assertTrue(shown(out) instanceof FeedFragment);
        // Signed out the feed is the trending ranking; signed in, the newest first
        AdapterView<?> trending = list(out, R.id.content_grid);
        assertEquals(asList("103", "101", "105", "108", "102", "201", "104"), ids(trending));
        // A tile reused for an item that nobody shared or commented on keeps no caption or user.
        View tile = row(trending, 2);
        assertTrue(texts(tile).contains("Mira Haddad"));
        assertEquals(asList(), texts(trending.getAdapter().getView(6, tile, trending)));

        signInMira();
        ContentActivity in = start(null);
        AdapterView<?> grid = list(in, R.id.content_grid);
        assertEquals(asList("108", "105", "104", "103", "102", "201", "101"), ids(grid));
        assertTrue(texts(row(grid, 0)).containsAll(asList("Mira Haddad", "shared")));

        // Turned while the first page loads: the page shows once
        List<Runnable> loading = new ArrayList<>();
        // The async tasks are only collected, not run, so the first page is still loading when
        // recreate() replaces the activity; running them afterwards delivers the reply to the
        // turned screen, which must list the seven ids once, not twice.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<ContentActivity> turned = Robolectric.buildActivity(ContentActivity.class).setup();
        turned.recreate();
        for (Runnable call : loading) call.run();
        assertEquals(asList("108", "105", "104", "103", "102", "201", "101"), ids(list(turned.get(), R.id.content_grid)));
    }

    @Test
    public void trendingButtonShowsTheTrendingStream() {
        signInMira();
        ActivityController<ContentActivity> turned = Robolectric.buildActivity(ContentActivity.class).setup();
        idle();
        // Turned while the stream loads: it shows once
        List<Runnable> loading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        // The click queues the trending request into the held list; the recreate below happens
        // before that request runs.
        click(turned.get().findViewById(R.id.menu_trending_btn));
        turned.recreate();
        for (Runnable call : loading) call.run();
        ContentActivity activity = turned.get();
        assertTrue(shown(activity) instanceof TrendingFragment);
        AdapterView<?> list = list(activity, R.id.content_list);
        // Row 0 is the stream's header, a title and a subtitle; contentTitles skips it because it
        // holds neither title id.
        assertEquals(asList("Trending", "What everyone is reading right now"), texts(row(list, 0)));
        assertEquals(asList("Last-minute winner in the derby", "City opens its first night tram line",
                "Why your router needs an update", "Ten novels for a long weekend",
                "A phone battery that charges in five minutes", "Getting around the city",
                "The old cinema reopens with a silent film week"), contentTitles(list));

        // Back (which pops the fragment back stack) from the turned screen returns to the feed.
        activity.getFragmentManager().popBackStackImmediate();
        assertTrue(shown(activity) instanceof FeedFragment);
    }

    @Test
    public void categoriesListAndACategoryWithItsHeader() {
        signInMira();
        ContentActivity activity = start(null);
        menu(activity, R.id.menu_categories_btn);
        assertTrue(shown(activity) instanceof CategoryListFragment);
        AdapterView<?> categories = list(activity, R.id.category_list);
        // The category names start at row 1, since row 0 holds no view button; row 2, clicked
        // next, is therefore Technology, which opens the category named "technology".
        assertEquals(asList("News", "Technology", "Sports", "Culture"), titles(categories, R.id.category_view_btn));

        click(row(categories, 2).findViewById(R.id.category_view_btn));
        assertEquals("technology", ((CatContentFragment) shown(activity)).categoryName);
        AdapterView<?> list = list(activity, R.id.content_list);
        // The category's manager heads it
        assertEquals(asList("Omar Saleh", "Gadgets, code and the web"), texts(row(list, 0)));
        assertEquals(asList("Why your router needs an update", "A phone battery that charges in five minutes"),
                contentTitles(list));
    }

    @Test
    public void hubShowsTheSourcesEntries() {
        signInMira();
        ContentActivity activity = start(null);
        // Source 11 is the Daily Ledger; its header row shows the source's name and site, and its
        // entries follow.
        activity.openHub("11");
        assertEquals("11", ((HubContentFragment) shown(activity)).sourceId);
        AdapterView<?> list = list(activity, R.id.content_list);
        assertEquals(asList("Daily Ledger", "https://ledger.example"), texts(row(list, 0)));
        assertEquals(asList("Ten novels for a long weekend", "The old cinema reopens with a silent film week",
                "City opens its first night tram line"), contentTitles(list));
    }

    @Test
    public void aboutTermsAndPrivacyPages() throws Exception {
        ContentActivity activity = start(null);
        menu(activity, R.id.menu_about_btn);
        assertTrue(shown(activity) instanceof AboutFragment);
        click(activity.findViewById(R.id.about_terms_btn));
        assertTrue(shown(activity) instanceof TermsFragment);
        assertEquals("file:///android_asset/terms.html",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.terms_web_view)).getLastLoadedUrl());
        // Checks that the terms page the WebView was asked to load is present among the app's
        // assets and not empty.
        assertTrue(activity.getAssets().open("terms.html").read() >= 0);

        click(activity.findViewById(R.id.terms_privacy_btn));
        assertTrue(shown(activity) instanceof PrivacyFragment);
        click(activity.findViewById(R.id.privacy_terms_btn));
        click(activity.findViewById(R.id.terms_about_btn));
        assertTrue(shown(activity) instanceof AboutFragment);
    }

    @Test
    public void searchShowsTheServersResultsPageByPage() {
        // 13 entries hold "tram": ten a page
        JsonArray entries = server.getData().getAsJsonArray("entries");
        // Each copy keeps entry 0's other fields and gets a new id (500 to 511) and title; with
        // entry 0 itself, 13 entries match "tram".
        for (int i = 0; i < 12; i++) {
            JsonObject copy = entries.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", String.valueOf(500 + i));
            copy.addProperty("title", "Tram news " + i);
            entries.add(copy);
        }
        ContentActivity activity = start(null);
        click(activity.findViewById(R.id.menu_dropdown_btn));
        EditText input = (EditText) activity.findViewById(R.id.menu_search_input);
        input.setText("tram");
        // Sends the keyboard's search action, as a user pressing search would; the dropdown must
        // close and a search page for the query must open.
        input.onEditorAction(IME_ACTION_SEARCH);
        assertEquals(View.GONE, activity.findViewById(R.id.menu_dropdown_active).getVisibility());
        assertEquals("tram", ((SearchFragment) shown(activity)).query);
        AdapterView<?> list = list(activity, R.id.search_list);
        assertEquals(asList("Results for \"tram\""), texts(row(list, 0)));
        assertEquals("City opens its first night tram line", titles(list, R.id.search_title).get(0));
        // 11 rows: the results header plus the first page of ten results.
        assertEquals(11, list.getAdapter().getCount());
        // The header row holds no result; each other row holds the result it shows.
        assertNull(list.getItemAtPosition(0));
        assertTrue(list.getItemAtPosition(10) instanceof SearchResultModel);

        // Scrolling to the end loads the next page, and an empty page ends the paging
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        for (int i = 0; i < 3; i++) {
            int count = list.getAdapter().getCount();
            // Reports the last row as visible, then the list as idle, which is how the end of the
            // list is signalled; 14 rows at the end are the header plus all 13 results, so the
            // extra passes add no row and show no error.
            scroll.onScroll((AbsListView) list, 0, count, count);
            scroll.onScrollStateChanged((AbsListView) list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            idle();
        }
        assertEquals(14, list.getAdapter().getCount());
        assertNull(ShadowDialog.getLatestDialog());

        // A result that links a profile opens it, signed out too
        new UrlRouteAction(activity, "https://app.example/en/profiles/2").onClick(list);
        assertEquals("2", started(activity).getStringExtra("id"));
    }

    @Test
    public void deepLinksOpenTheirPages() {
        signInMira();
        // Each link path is paired with the fragment or activity it must open; a path of no known
        // form falls back to the feed.
        Object[][] links = {
                {"/en/trending", TrendingFragment.class}, {"/categories", CategoryListFragment.class},
                {"/en/sports", CatContentFragment.class}, {"/en/domain/tech-courier-13", HubContentFragment.class},
                {"/en/about", AboutFragment.class}, {"/terms", TermsFragment.class}, {"/en/privacy", PrivacyFragment.class},
                {"/en/nowhere/at/all", FeedFragment.class},
                {"/en/profiles/2", UserActivity.class}, {"/en/news/city-opens-its-first-night-tram-line-101", TopicActivity.class},
                {"/en/settings", SettingsActivity.class}, {"/contribute", ContributeActivity.class}};
        for (Object[] link : links) {
            Intent intent = new Intent().putExtra("deepLinkUri", "https://app.example" + link[0]);
            ContentActivity activity = start(intent);
            Intent next = started(activity);
            // If the link started another activity, that activity's class is compared; otherwise
            // the class of the fragment the screen shows. The link is the failure message, so a
            // failure names its link.
            Object page = next != null ? next.getComponent().getClassName() : shown(activity).getClass().getName();
            assertEquals((String) link[0], ((Class<?>) link[1]).getName(), page);
        }
        // A link with no site and no query still opens the category and carries its name.
        ContentActivity category = start(new Intent().putExtra("deepLinkUri", "/en/sports"));
        assertEquals("sports", ((CatContentFragment) shown(category)).categoryName);
    }

    @Test
    public void contentLookupRoutesByType() {
        UserModel mira = signInMira();
        ContentActivity activity = start(null);
        // An entry, a collection and a user id, each with the activity its type must open; the
        // started intent must carry the same id.
        String[][] cases = {{"101", TopicActivity.class.getName()}, {"201", CollectionActivity.class.getName()},
                {"2", UserActivity.class.getName()}};
        for (String[] c : cases) {
            activity.openContent(c[0]);
            idle();
            Intent next = started(activity);
            assertEquals(c[1], next.getComponent().getClassName());
            assertEquals(c[0], next.getStringExtra("id"));
        }
        // One's own profile goes with the signed-in model
        activity.openContent("1");
        idle();
        assertEquals(mira.id, ((UserModel) started(activity).getSerializableExtra("model")).id);

        // Id 13 is a source, which opens as a hub page inside this screen instead of starting an
        // activity.
        activity.openContent("13");
        idle();
        assertEquals("13", ((HubContentFragment) shown(activity)).sourceId);

        // An id the server does not know starts nothing and shows a dialog that names the id.
        activity.openContent("999");
        idle();
        assertNull(started(activity));
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("999"));
    }
}
