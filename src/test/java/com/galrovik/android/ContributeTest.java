/*
 * Drives the contribute flow with Mira signed in and checks what the stub server stores. Each test
 * opens the activity with an intent, types into fields and clicks by view id, and answers image
 * pickers with content from a registered content URI. It reads the newest stored entry or
 * collection, then checks the activity finishes with RESULT_OK. A refused post is produced by
 * putting "stale" in place of the session's access token, then restoring it before the submit that
 * must succeed. The link test builds the page to scrape by uploading an HTML file to the stub
 * server, so scraping reads it back from there.
 */
package com.galrovik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.core.MultipartUploadTask;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.ContributeFragment;
import com.galrovik.android.fragments.ContributeTopicFragment;
import com.galrovik.android.listeners.ContributeClickListener;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.JsonResultListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContributeTest extends AppTest {
    private ContributeActivity activity;

    @Before
    public void signInFirst() {
        signInMira();
    }

    /**
     * An empty Intent opens the plain flow; the intent a collection's prompt started (see the
     * collection test) opens the flow for that collection.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ContributeActivity.class, intent).setup().get();
        idle();
    }

    /** Clicks a view of the flow a second after the last click (the forms drop quicker clicks). */
    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The stub server's live data for one kind; comparing its size before and after a submit tells
     * whether a post was stored.
     */
    private JsonArray stored(String kind) {
        return server.getData().getAsJsonArray(kind);
    }

    /**
     * The newest stored item of a kind is the last one; an empty array would fail here with index
     * -1.
     */
    private JsonObject last(String kind) {
        return stored(kind).get(stored(kind).size() - 1).getAsJsonObject();
    }

    /** Answers the image picker that the click opened with a picked image. */
    private void pick(int button, int requestCode) {
        // The click must start an ACTION_GET_CONTENT request for a result with this request code.
        // The answer registers a small byte stream at a content URI named after the code and
        // returns it as RESULT_OK, and idle() lets the upload that follows finish.
        click(button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        Uri uri = Uri.parse("content://com.example.files/picked/" + requestCode);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A page on the stub server (uploaded as a file) to scrape: its address. */
    private String page(String html) throws IOException {
        // The page goes through the same upload task the app uses. The one-slot array lets the
        // anonymous listener hand back the path, and the idle() runs the upload so the path is set
        // before it is read. The address plus that path points the scraper back at the stub
        // server.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(html.getBytes("UTF-8"));
        }
        final String[] path = new String[1];
        new MultipartUploadTask(new JsonResultListener() {
            @Override
            public void onResult(JsonObject result) {
                path[0] = result.get("uploadFile").getAsString();
            }
        }).execute(file);
        idle();
        return server.getAddress() + path[0];
    }

    private void assertFinished() {
        // Both must hold: the flow finished, and it reported RESULT_OK to whoever started it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void linkBecomesEntry() throws IOException {
        // The scraped title and description fill the form; the &amp; entity in the description
        // comes back decoded as "Stalls & lights".
        String url = page("<html><head><title>Night markets</title><meta name=\"description\" content=\"Stalls &amp; lights\">"
                + "</head><body><img src=\"/userimages/none.png\"></body></html>");
        int entries = stored("entries").size();
        open(new Intent());
        type(R.id.contribute_share_link_input, url);
        click(R.id.contribute_share_link_btn);

        ContributeTopicFragment form = activity.topicFragment;
        assertEquals(303, activity.currentScreen);
        assertEquals(form, activity.getFragmentManager().findFragmentById(R.id.contribute_viewport));
        assertEquals("Night markets", form.titleInput.getText().toString());
        assertEquals("Stalls & lights", form.descriptionInput.getText().toString());
        View fields = activity.findViewById(R.id.contribute_topic_form);
        assertEquals(View.VISIBLE, fields.getVisibility());

        // An empty title sends nothing and shows the form again.
        type(R.id.contribute_topic_title_input, "");
        click(R.id.contribute_topic_submit_btn);
        assertEquals(entries, stored("entries").size());
        assertNull(dialogTexts());
        assertEquals(View.VISIBLE, fields.getVisibility());
        assertFalse(activity.isFinishing());

        // A refused post shows the error and the form again.
        type(R.id.contribute_topic_title_input, "Where to eat tonight");
        // Spinner position 1 is the category stored below as ["technology"].
        form.categorySpinner.setSelection(1);
        String token = UserSession.getUser().accessToken;
        // The stub server refuses the stale token with "Invalid access token"; the real token is
        // put back before the submit that must succeed.
        UserSession.getUser().accessToken = "stale";
        click(R.id.contribute_topic_submit_btn);
        assertEquals(entries, stored("entries").size());
        assertTrue(String.valueOf(dialogTexts()), dialogTexts().contains("Invalid access token"));
        assertEquals(View.VISIBLE, fields.getVisibility());
        assertFalse(activity.isFinishing());

        // An image picked on the form replaces the scraped one.
        UserSession.getUser().accessToken = token;
        pick(R.id.contribute_topic_image_btn, 701);
        click(R.id.contribute_topic_submit_btn);
        assertEquals(entries + 1, stored("entries").size());
        JsonObject entry = last("entries");
        assertEquals(url, entry.get("url").getAsString());
        assertEquals("Where to eat tonight", entry.get("title").getAsString());
        assertEquals("[\"technology\"]", entry.get("categories").toString());
        // The icon is the path of the picked upload, not the scraped /userimages/none.png; "1"
        // after /userimages/ matches Mira's id, which also appears in shared_by in the collection
        // test.
        assertTrue(entry.get("icon").getAsString(), entry.get("icon").getAsString().startsWith("/userimages/1-"));
        // The description is stored as the entry's first comment, not as a field of the entry.
        assertEquals("Stalls & lights", entry.getAsJsonArray("comments").get(0).getAsJsonObject().get("comment").getAsString());
        assertFinished();
    }

    @Test
    public void uploadedImageBecomesEntryOfTheParentCollection() {
        // The "add content" prompt of collection 201 opens the flow for that collection.
        CollectionModel parent = new CollectionModel();
        parent.id = "201";
        parent.title = "Getting around the city";
        Activity collection = Robolectric.buildActivity(Activity.class).setup().get();
        new ContributeClickListener(collection, parent).onClick(null);
        open(shadowOf(collection).getNextStartedActivityForResult().intent);
        // For a collection the first screen shows the to-collection header and hides the
        // create-collection button.
        assertTrue(texts(activity).toString(), texts(activity).contains(activity.getString(R.string.contribute_topic_to_collection_header)));
        assertEquals(View.GONE, activity.findViewById(R.id.contribute_create_collection_btn).getVisibility());

        // Picking an image on the first screen uploads it and moves straight to the entry form,
        // with the upload's path as the entry's link.
        pick(R.id.contribute_upload_image_btn, 703);
        String path = activity.topicFragment.url;
        assertTrue(path, path.startsWith("/userimages/1-"));
        assertEquals(303, activity.currentScreen);
        type(R.id.contribute_topic_title_input, "Tram stop at dawn");
        type(R.id.contribute_topic_description_input, "The first tram leaves at five.");
        click(R.id.contribute_topic_submit_btn);

        JsonObject entry = last("entries");
        assertEquals("Tram stop at dawn", entry.get("title").getAsString());
        assertEquals(path, entry.get("icon").getAsString());
        assertEquals(path, entry.get("url").getAsString());
        // The first stored collection is 201; the new entry's id must have been appended to its
        // entries.
        JsonArray parentEntries = stored("collections").get(0).getAsJsonObject().getAsJsonArray("entries");
        assertEquals(entry.get("id"), parentEntries.get(parentEntries.size() - 1));
        assertFinished();
    }

    @Test
    public void collectionWithIconAndBackAlongTheScreens() {
        int collections = stored("collections").size();
        open(new Intent());
        click(R.id.contribute_create_collection_btn);
        assertEquals(302, activity.currentScreen);
        type(R.id.contribute_collection_title_input, "Rooftops");

        // Back returns to the first screen; the form comes back with what was typed.
        activity.onBackPressed();
        idle();
        assertEquals(301, activity.currentScreen);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contribute_viewport) instanceof ContributeFragment);
        click(R.id.contribute_create_collection_btn);
        assertEquals(302, activity.currentScreen);
        assertEquals("Rooftops", activity.collectionFragment.titleInput.getText().toString());

        // No description sends nothing.
        pick(R.id.contribute_collection_image_btn, 702);
        String icon = activity.collectionFragment.iconUrl;
        assertTrue(icon, icon.startsWith("/userimages/1-"));
        click(R.id.contribute_collection_submit_btn);
        assertEquals(collections, stored("collections").size());
        assertNull(dialogTexts());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contribute_collection_form).getVisibility());

        // A refused post shows the error and the form again.
        type(R.id.contribute_collection_description_input, "The city seen from above.");
        String token = UserSession.getUser().accessToken;
        UserSession.getUser().accessToken = "stale";
        click(R.id.contribute_collection_submit_btn);
        assertEquals(collections, stored("collections").size());
        assertTrue(String.valueOf(dialogTexts()), dialogTexts().contains("Invalid access token"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contribute_collection_form).getVisibility());

        UserSession.getUser().accessToken = token;
        click(R.id.contribute_collection_submit_btn);
        assertEquals(collections + 1, stored("collections").size());
        JsonObject made = last("collections");
        assertEquals("Rooftops", made.get("title").getAsString());
        assertEquals(icon, made.get("icon").getAsString());
        // The signed-in user, id "1", is recorded as the one who shared the collection.
        assertEquals("[\"1\"]", made.get("shared_by").toString());
        assertFinished();
    }

    @Test
    public void linkThatIsNotAPageEndsTheFlow() {
        open(new Intent());
        // Text that is not a link sends nothing, so the first screen stays.
        type(R.id.contribute_share_link_input, "not a link");
        click(R.id.contribute_share_link_btn);
        assertEquals(301, activity.currentScreen);

        // A page missing on the server hides the entry form and shows the not-created error; the
        // dialog's neutral button ends the flow with RESULT_OK.
        type(R.id.contribute_share_link_input, server.getAddress() + "/userimages/missing.html");
        click(R.id.contribute_share_link_btn);
        assertEquals(View.GONE, activity.findViewById(R.id.contribute_topic_form).getVisibility());
        assertTrue(dialogTexts().contains(activity.getString(R.string.api_error_content_not_created)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFinished();
    }
}
