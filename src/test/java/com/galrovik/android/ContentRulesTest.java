package com.galrovik.android;

import android.app.Application;
import android.widget.FrameLayout;

import com.galrovik.android.adapters.ContentItemAdapter;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.PHPDateTime;
import com.galrovik.android.models.SourceModel;
import com.galrovik.android.models.TopicModel;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the main screen's streams rest on: links, relative times, permalinks and the rows of a content list. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    /**
     * Permalinks below begin with /en/ and relative times are compared in English, so each test
     * starts with the language set to English.
     */
    @Before
    public void english() {
        UserSession.setLanguage(app, "en");
    }

    /**
     * The map parseContentUrl should return: always "page", plus the one key only when key is
     * non-null.
     */
    private static HashMap<String, String> page(String page, String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", page);
        if (key != null) params.put(key, value);
        return params;
    }

    @Test
    public void parseContentUrlReadsTheAppsLinkForms() {
        // Content permalinks, with or without the site, a query (the widget's) or a language
        assertEquals(page("content", "id", "101"), AppUtils.parseContentUrl("https://app.example/en/news/city-opens-its-first-night-tram-line-101"));
        // A non-Latin slug and a query after it still give the trailing number, 107, as the id.
        assertEquals(page("content", "id", "107"), AppUtils.parseContentUrl("/ar/sports/هدف-في-الدقيقة-الأخيرة-107?utm_source=widget"));
        assertEquals(page("content", "id", "201"), AppUtils.parseContentUrl("/uncategorized/getting-around-the-city-201"));
        // Source, profile and category pages
        assertEquals(page("hub", "id", "11"), AppUtils.parseContentUrl("https://app.example/en/domain/daily-ledger-11"));
        assertEquals(page("profile", "id", "2"), AppUtils.parseContentUrl("/en/profiles/2"));
        // A single segment after the language that is not one of the app's own pages reads as a
        // category name.
        assertEquals(page("category", "name", "news"), AppUtils.parseContentUrl("https://app.example/ar/news"));
        // The app's own pages
        for (String name : Arrays.asList("about", "categories", "contribute", "privacy", "settings", "terms", "trending")) {
            assertEquals(page(name, null, null), AppUtils.parseContentUrl("https://app.example/en/" + name));
            assertEquals(page(name, null, null), AppUtils.parseContentUrl("/" + name));
        }
        // Links of no form it knows
        assertNull(AppUtils.parseContentUrl("https://app.example"));
        assertNull(AppUtils.parseContentUrl("https://app.example/en"));
        // A path one segment deeper than a permalink matches no form.
        assertNull(AppUtils.parseContentUrl("https://app.example/en/news/2025/city-101"));
    }

    /** A server date, offset from now by the given milliseconds, written in the given zone with microseconds. */
    private PHPDateTime date(long offset, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // GMT plus an offset such as +0300 makes a fixed-offset zone, so the text shows that
        // zone's wall clock, 3 hours ahead of UTC for +0300; only if the zone is applied does 2.5
        // hours back read "2 hours ago".
        format.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        long time = System.currentTimeMillis() + offset;
        // Six fraction digits as the server sends them: the milliseconds, then 999. A time ending
        // in 123 ms gives ".123999".
        String text = format.format(time) + String.format(Locale.US, ".%03d999", time % 1000);
        return gson.fromJson("{\"date\": \"" + text + "\", \"timezone\": \"" + zone + "\"}", PHPDateTime.class);
    }

    private PHPDateTime fixed(String date) {
        return gson.fromJson("{\"date\": \"" + date + ".000000\", \"timezone\": \"+0000\"}", PHPDateTime.class);
    }

    @Test
    public void phpDateTimeTellsRelativeTimes() {
        long s = 1000, m = 60 * s, h = 60 * m, d = 24 * h;
        date(0, "+0000").getRelativeTime(app);
        // Each offset leaves half a unit of room for the time the call takes (the call above loaded its classes)
        assertEquals("30 seconds ago", date(-30 * s - 500, "+0000").getRelativeTime(app));
        // A count is the whole units passed: 90 seconds gives "1 minute ago", 3.5 hours gives "3
        // hours ago".
        assertEquals("1 minute ago", date(-m - 30 * s, "+0000").getRelativeTime(app));
        assertEquals("3 hours ago", date(-3 * h - 30 * m, "+0000").getRelativeTime(app));
        assertEquals("6 days ago", date(-6 * d - 12 * h, "+0000").getRelativeTime(app));
        // The zone counts: the same moment written in another zone
        assertEquals("2 hours ago", date(-2 * h - 30 * m, "+0300").getRelativeTime(app));
        // In the future
        assertEquals("in 45 seconds", date(45 * s + 500, "+0000").getRelativeTime(app));
        assertEquals("in 1 minute", date(m + 30 * s, "+0000").getRelativeTime(app));
        assertEquals("in 1 hour", date(h + 30 * m, "+0000").getRelativeTime(app));
        assertEquals("in 2 days", date(2 * d + 12 * h, "+0000").getRelativeTime(app));
        // A week or more away, past or future: the date
        assertEquals("March 4, 2019", fixed("2019-03-04 12:00:00").getRelativeTime(app));
        assertEquals("June 1, 2099", fixed("2099-06-01 12:00:00").getRelativeTime(app));
        // A zone by its place name, which the date's form does not take: no time
        assertEquals("", gson.fromJson("{\"date\": \"2025-03-01 09:15:00.000000\", \"timezone\": \"Europe/Berlin\"}", PHPDateTime.class).getRelativeTime(app));
    }

    @Test
    public void permalinksFallBackToLanguageCategoryAndSlug() {
        TopicModel entry = gson.fromJson("{\"id\": \"103\", \"type\": \"entry\", \"title\": \"Last-minute winner: the derby!\","
                + " \"categories\": [\"sports\", \"news\"]}", TopicModel.class);
        // The first category names the path. The slug is the title lowercased with its punctuation
        // dropped, followed by the id.
        assertEquals("/en/sports/last-minute-winner-the-derby-103", entry.getPermalink());
        // An empty permalink counts as none, and with no categories the path falls back to
        // "uncategorized".
        TopicModel bare = gson.fromJson("{\"id\": \"5\", \"title\": \"A B\", \"permalink\": \"\"}", TopicModel.class);
        assertEquals("/en/uncategorized/a-b-5", bare.getPermalink());
        TopicModel given = gson.fromJson("{\"id\": \"5\", \"title\": \"A B\", \"permalink\": \"/en/news/from-server-5\"}", TopicModel.class);
        assertEquals("/en/news/from-server-5", given.getPermalink());

        CollectionModel collection = gson.fromJson("{\"id\": \"201\", \"title\": \"Getting around the city\", \"categories\": []}", CollectionModel.class);
        assertEquals("/en/uncategorized/getting-around-the-city-201", collection.getPermalink());
        // Sources take the "domain" path and their name for the slug, with no category.
        SourceModel source = gson.fromJson("{\"id\": \"11\", \"name\": \"Daily Ledger\"}", SourceModel.class);
        assertEquals("/en/domain/daily-ledger-11", source.getPermalink());

        // The links read back as the pages they came from
        assertEquals(page("content", "id", "103"), AppUtils.parseContentUrl(entry.getPermalink()));
        // Collections read back as content pages too, not as a page of their own.
        assertEquals(page("content", "id", "201"), AppUtils.parseContentUrl(collection.getPermalink()));
        assertEquals(page("hub", "id", "11"), AppUtils.parseContentUrl(source.getPermalink()));
    }

    /** Entries ("e") and collections ("c"). */
    private List<AbstractContentModel> items(String kinds) {
        List<AbstractContentModel> items = new ArrayList<>();
        for (char kind : kinds.toCharArray()) {
            // Ids are the positions in the list, and collections go as type "topic".
            String json = "{\"id\": \"" + items.size() + "\", \"type\": \"" + (kind == 'e' ? "entry" : "topic") + "\"}";
            items.add(kind == 'e' ? gson.fromJson(json, TopicModel.class) : gson.fromJson(json, CollectionModel.class));
        }
        return items;
    }

    /** The view types of the rows: 0 entry, 1 collection, 2 prompt, 3 end, 4 header, 5 ad. */
    private static String rows(ContentItemAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        // One digit per row, which holds only while view types stay below 10.
        for (int i = 0; i < adapter.getCount(); i++) rows.append(adapter.getItemViewType(i));
        return rows.toString();
    }

    private ContentItemAdapter adapter(String kinds, boolean header, boolean mixed, boolean bookend) {
        // A non-null header map puts the header row (type 4) first.
        HashMap<String, String> headers = header ? page("header", null, null) : null;
        ContentItemAdapter adapter = new ContentItemAdapter(app, items(kinds), headers, mixed, null);
        adapter.showBookend = bookend;
        return adapter;
    }

    @Test
    public void contentListRowsInterleaveAdsPromptsHeaderAndEnd() {
        // Mixed: a prompt after the first item and then every sixth row, an ad every third row, the end row last
        assertEquals("402510500502503", rows(adapter("eceeeee", true, true, false)));
        // Without a header the ads fall at rows 2, 5, 8 and so on; the header in the line above
        // moves them to rows 3, 6, 9 and 12.
        assertEquals("02500503", rows(adapter("eeee", false, true, false)));
        // A single item gets a prompt but no ad.
        assertEquals("023", rows(adapter("e", false, true, false)));
        // An empty mixed list still gets an ad and the end row.
        assertEquals("53", rows(adapter("", false, true, false)));
        // With the bookend shown: a prompt before it, or an ad for a single item
        assertEquals("0250523", rows(adapter("ee", false, true, true)));
        assertEquals("40253", rows(adapter("e", true, true, true)));
        // Not mixed: no prompts, two items between ads, the header shifting them
        assertEquals("0050050", rows(adapter("eeeee", false, false, false)));
        assertEquals("4015005", rows(adapter("ecee", true, false, false)));
        assertEquals("40053", rows(adapter("ee", true, false, true)));
        assertEquals("5", rows(adapter("", false, false, false)));
    }

    @Test
    public void promptsBetweenRowsTakeTurns() {
        ContentItemAdapter adapter = adapter("eeeeeeeeeeeeeeeeeeee", false, true, false);
        List<String> prompts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) == 2) {
                prompts.add(AppTest.texts(adapter.getView(i, null, new FrameLayout(app))).get(1));
            }
        }
        // "Share something" comes at every other prompt, with the others taking turns between.
        assertEquals(Arrays.asList("Share something", "Browse categories", "Share something", "Invite a friend"), prompts);
    }
}
