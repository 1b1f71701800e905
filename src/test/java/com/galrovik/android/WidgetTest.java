/*
 * Runs the home-screen widgets end to end under Robolectric. fetch adds a widget through the
 * shadow AppWidgetManager, takes the service intent that the provider's update started, runs
 * GalroVikWidgetFetchService on it and polls the recorded broadcasts until DATA_FETCHED arrives.
 * update passes that broadcast to the provider, binds GalroVikWidgetService as a remote-views
 * factory and lays the built rows out in the widget's ListView, as a launcher would. The first
 * test checks row texts, cached images, backgrounds and the click intent against the inherited
 * server; the second points ApiTask at a local HttpServer whose replies are shaped in ways the
 * fetch cannot read.
 */
package com.galrovik.android;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.galrovik.android.activities.MainActivity;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.MultipartUploadTask;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.widget.GalroVikWidgetFetchService;
import com.galrovik.android.widget.GalroVikWidgetProvider;
import com.galrovik.android.widget.GalroVikWidgetProviderSingle;
import com.galrovik.android.widget.GalroVikWidgetService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {
    /**
     * shadowOf(app) records the services, activities and broadcasts started through this
     * application, which the helpers read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both widgets, signed out, from an update to filled rows: the stub server holds one image (entry 103's), the other
     * images are missing there.
     */
    @Test
    public void updateFetchesTrendingAndFillsTheRows() throws Exception {
        // The upload runs as a signed-in user; uploadFile in its reply is the server path of the
        // stored image, kept in stored[0] for the icons below.
        signInMira();
        final String[] stored = new String[1];
        new MultipartUploadTask(new JsonResultListener() {
            @Override
            public void onResult(JsonObject result) {
                stored[0] = result.get("uploadFile").getAsString();
            }
        }).execute(new File("src/main/res/drawable/img_widget_welcome.png"));
        // Lets the upload's result reach the listener before stored[0] is read; the user is then
        // signed out so the widgets fetch signed out.
        idle();
        UserSession.setUser(null);
        for (String kind : new String[] {"entries", "collections"}) {
            for (JsonElement item : server.getData().getAsJsonArray(kind)) {
                String id = item.getAsJsonObject().get("id").getAsString();
                // Prefixing the server address makes each icon absolute, so the widget downloads
                // it from the server.
                item.getAsJsonObject().addProperty("icon", server.getAddress() + (id.equals("103") ? stored[0] : "/userimages/none-" + id + ".jpg"));
            }
        }

        List<View> rows = update(GalroVikWidgetProviderSingle.class, 2);
        assertEquals(Arrays.asList("Mira Haddad", "commented", "What a finish!"), texts(rows.get(0)));
        assertEquals(Arrays.asList("Lena Park", "commented", "Finally, no more taxis after concerts."), texts(rows.get(1)));
        // Downloaded images are cached under rsWidget by file name; substring(12) drops the 12
        // characters of "/userimages/", and only the one image the server holds is there.
        assertArrayEquals(new String[] {stored[0].substring(12)}, new File(app.getCacheDir(), "rsWidget").list());
        // The first row's image loaded, so its background is no longer the default; the second
        // row's image is missing, so it keeps img_category_default.
        assertNotEquals(R.drawable.img_category_default, background(rows.get(0)));
        assertEquals(R.drawable.img_category_default, background(rows.get(1)));

        rows = update(GalroVikWidgetProvider.class, 6);
        assertEquals(Arrays.asList("Mira Haddad", "shared a popular post", "Why your router needs an update"), texts(rows.get(2)));
        ListView list = (ListView) rows.get(0).getParent();
        // After layout the row's parent is the widget list; clicking position 5 must start
        // MainActivity with that item's permalink made absolute on the site address.
        list.performItemClick(rows.get(5), 5, 5);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://app.example/en/news/getting-around-the-city-201", open.getStringExtra("permalink"));
    }

    /** Parts of a reply in other shapes than the fetch reads are passed over, and the fetch still ends. */
    @Test
    public void fetchPassesOverRepliesItCannotRead() throws Exception {
        // An array so the handler, an anonymous class, reads the reply the test changes between
        // the two fetches.
        final String[] content = {"{\"0\": {\"type\": \"entry\", \"id\": \"7\"}}"};
        // Port 0 lets the system pick any free port.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // /categories answers with an object keyed "0" instead of a list; every other path
                // answers {"content": ...} with the current content[0].
                byte[] reply = (exchange.getRequestURI().getPath().equals("/categories")
                        ? "{\"categories\": {\"0\": {\"name\": \"news\"}}}" : "{\"content\": " + content[0] + "}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        other.start();
        // ApiTask's server address is static, so every later call in this test goes to this
        // server.
        ApiTask.setServerAddress("http://127.0.0.1:" + other.getAddress().getPort());
        // The fetch service keeps its categories in a static field; setting it to null makes the
        // size checked below come from this server's reply rather than from an earlier fetch.
        ReflectionHelpers.setStaticField(GalroVikWidgetFetchService.class, "categories", null);
        // Categories and content as objects, not lists
        fetch(GalroVikWidgetProvider.class, 6);
        assertEquals(0, GalroVikWidgetFetchService.getCategories().size());
        // Both parts come back empty, so object-shaped replies are skipped instead of failing the
        // fetch.
        assertEquals(0, GalroVikWidgetFetchService.getContent().size());
        // An item of another type than entry or topic
        content[0] = "[{\"type\": \"poll\", \"id\": \"9\"}, {\"type\": \"entry\", \"id\": \"7\"}]";
        fetch(GalroVikWidgetProvider.class, 6);
        // The poll item is dropped and the entry with id 7 is kept.
        assertEquals(1, GalroVikWidgetFetchService.getContent().size());
        assertEquals("7", GalroVikWidgetFetchService.getContent().get(0).getId());
        other.stop(0);
    }

    /** Adds a widget (its provider's update starts the fetch) and runs the fetch until its broadcast, which it returns. */
    private Intent fetch(Class<? extends AppWidgetProvider> provider, int limit) throws Exception {
        // The shadow manager calls the provider's update for the new widget, which is expected to
        // start the fetch service; the next started service is that intent.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.widget_layout);
        Intent fetch = shadowOf(app).getNextStartedService();
        // 6 is also the default when the extra is missing, so with a limit of 6 this check passes
        // even without the extra.
        assertEquals(limit, fetch.getIntExtra("com.galrovik.android.FETCH_LIMIT", 6));
        // onHandleIntent runs directly on the test thread; the replies arrive on other threads, so
        // the broadcast is polled for below.
        Robolectric.buildIntentService(GalroVikWidgetFetchService.class, fetch).create().get().onHandleIntent(fetch);
        Intent fetched = null;
        // Up to 400 rounds of 25 ms, about 10 seconds, each running idle() so posted work
        // executes; if nothing arrives, fetched stays null and the assertion below throws.
        for (int i = 0; fetched == null && i < 400; i++) {
            Thread.sleep(25);
            idle();
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                if ("com.galrovik.android.DATA_FETCHED".equals(broadcast.getAction())) fetched = broadcast;
            }
        }
        // Clears the recorded broadcasts so the next fetch does not pick up this one.
        shadowOf(app).clearBroadcastIntents();
        assertEquals(widgetId, fetched.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // A manifest receiver gets the broadcast (Android 8+) only when it names the package
        assertEquals(app.getPackageName(), fetched.getPackage());
        return fetched;
    }

    /** Adds a widget, runs its fetch, and shows the rows of the list service in the widget's list as a home screen would; returns the rows. */
    private List<View> update(Class<? extends AppWidgetProvider> provider, int limit) throws Exception {
        Intent fetched = fetch(provider, limit);
        int widgetId = fetched.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Delivers the broadcast to the widget's provider, as the system would deliver it.
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app, fetched);

        Intent adapter = new Intent(app, GalroVikWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Binds the list service for this widget and wraps its binder as IRemoteViewsFactory, the
        // interface a launcher uses to pull rows.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(GalroVikWidgetService.class, adapter).create().get().onBind(adapter));
        // Loads the fetched data before counting; the count must equal the fetch limit.
        factory.onDataSetChanged();
        assertEquals(limit, factory.getCount());
        ListView list = (ListView) widgets.getViewFor(widgetId).findViewById(R.id.widget_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            FrameLayout frame = new FrameLayout(app);
            // Each row's RemoteViews is applied inside a FrameLayout parent, and that frame
            // becomes the row.
            frame.addView(factory.getViewAt(i).apply(app, frame));
            rows.add(frame);
        }
        // getView returns the built rows as they are, ignoring convertView; the resource id 0 is
        // never used because getView is overridden.
        list.setAdapter(new ArrayAdapter<View>(app, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        // A height of 8000 fits every row, so all of them become children of the list;
        // rows.get(0).getParent() then gives the list, and item clicks can reach any row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return rows;
    }

    private static int background(View row) {
        // getCreatedFromResId gives the drawable resource the image view's drawable came from; a
        // drawable from a downloaded file gives a value other than img_category_default.
        return shadowOf(((ImageView) row.findViewById(R.id.widget_bg)).getDrawable()).getCreatedFromResId();
    }
}
