/*
 * Robolectric tests that drive the topic, collection, profile and settings activities through
 * their views, then check what the screens show and what the stub server's stored JSON holds
 * afterwards. Every test signs Mira in first. It builds the activity with Intent extras such as
 * "id", "preload" or "model", and calls idle() so queued server replies land before any assertion.
 * Small helpers read view text and visibility, check that texts appear in a given order, and drive
 * the settings screen's edit-then-save button pattern. Several tests recreate an activity before
 * its download ends, to check that the new instance loads the item again.
 */
package com.galrovik.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrovik.android.activities.CollectionActivity;
import com.galrovik.android.activities.MainActivity;
import com.galrovik.android.activities.SettingsActivity;
import com.galrovik.android.activities.TopicActivity;
import com.galrovik.android.activities.UserActivity;
import com.galrovik.android.activities.WebViewFallbackActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.TextCodec;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.TopicModel;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The topic, collection, profile and settings screens against the stub server. */
public class DetailScreensTest extends AppTest {
    /**
     * Builds the activity with a single extra and runs it through setup(), the full
     * create-to-resume lifecycle. idle() then delivers the server's reply before the caller looks
     * at it; the missing-item test depends on this to see isFinishing().
     */
    private static <T extends Activity> T start(Class<T> type, String key, Serializable value) {
        T activity = Robolectric.buildActivity(type, new Intent().putExtra(key, value)).setup().get();
        idle();
        return activity;
    }

    /** Clicks a view a second after the last click (the screens ignore quicker ones) and runs the replies. */
    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both give false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The id must name a TextView or one of its subclasses, such as Button or EditText, or the
     * cast throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Checks that the activity shows the texts in this order. */
    private static void inOrder(Activity activity, String... items) {
        List<String> texts = texts(activity);
        // at holds the absolute index of the last matched text, and each search starts just after
        // it. Items must therefore appear in this order, though other texts may sit between them.
        // Example: texts [a, x, b] and items (a, b): a is found at sublist index 0, so at = -1 + 1
        // + 0 = 0; b is then searched in [x, b], found at 1, so at = 0 + 1 + 1 = 2.
        for (int i = 0, at = -1; i < items.length; i++) {
            assertTrue(items[i] + " in " + texts, texts.subList(at + 1, texts.size()).contains(items[i]));
            // indexOf gives a position inside the sublist that starts at at + 1, so it is shifted
            // by at + 1 to become an index into the full list.
            at += 1 + texts.subList(at + 1, texts.size()).indexOf(items[i]);
        }
    }

    /**
     * Sets the text only. Nothing is sent until the caller clicks a button or fires an editor
     * action.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void topicShowsPreloadThenTheEntryAndTakesComments() {
        signInMira();
        TopicModel preload = new TopicModel();
        preload.title = "Preloaded";
        preload.sharedBy = new ArrayList<>();
        // Only create() runs here, so the preload's title can be read before the download can
        // replace it.
        ActivityController<TopicActivity> controller = Robolectric.buildActivity(TopicActivity.class,
                new Intent().putExtra("id", "101").putExtra("preload", preload)).create();
        TopicActivity topic = controller.get();
        assertEquals("Preloaded", text(topic, R.id.topic_detail_title));
        // The remaining lifecycle steps, followed by idle(), deliver entry 101 from the server;
        // its title replaces the preloaded one.
        controller.start().postCreate(null).resume().visible();
        idle();
        assertEquals("City opens its first night tram line", text(topic, R.id.topic_detail_title));
        assertTrue(shown(topic, R.id.topic_detail_description));
        // The two stored comments come first, then the "Related" heading, then a related entry.
        inOrder(topic, "I rode it last night, it was packed.", "Finally, no more taxis after concerts.", "Related",
                "The old cinema reopens with a silent film week");

        // An empty input sends nothing, and the button still works afterwards; the send action posts too.
        click(topic, R.id.topic_detail_comment_submit_btn);
        // Still the two stored comments, so the empty submit posted nothing.
        assertEquals(2, stored("entries", "101").getAsJsonArray("comments").size());
        type(topic, R.id.topic_detail_comment_input, "Tried it, very quiet.");
        click(topic, R.id.topic_detail_comment_submit_btn);
        EditText input = topic.findViewById(R.id.topic_detail_comment_input);
        input.setText("Second ride was late.");
        // The keyboard's send action posts the same way the submit button does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        JsonArray comments = stored("entries", "101").getAsJsonArray("comments");
        // Four comments means the two stored ones plus the two just posted. The server keeps the
        // newest first (index 0), while the screen lists them oldest first, ending with the
        // input's hint. Poster "1" is Mira's user id.
        assertEquals(4, comments.size());
        assertEquals("Second ride was late.", comments.get(0).getAsJsonObject().get("comment").getAsString());
        assertEquals("Tried it, very quiet.", comments.get(1).getAsJsonObject().get("comment").getAsString());
        assertEquals("1", comments.get(1).getAsJsonObject().get("poster").getAsString());
        // A successful post clears the input.
        assertEquals("", input.getText().toString());
        inOrder(topic, "Finally, no more taxis after concerts.", "Tried it, very quiet.", "Second ride was late.", "Write a comment");

        // Mira likes it already: unlike.
        click(topic, R.id.topic_detail_unlike_btn);
        // "1" is matched with its quotes, so only Mira's id counts and an id such as "10" would
        // not. The shown count drops to 1 and the like button returns.
        assertFalse(stored("entries", "101").getAsJsonArray("liked_by").toString().contains("\"1\""));
        assertEquals("1", text(topic, R.id.topic_detail_like_count));
        assertTrue(shown(topic, R.id.topic_detail_like_btn));

        click(topic, R.id.topic_detail_source_btn);
        Intent web = started(topic);
        // The source button opens the entry's link in WebViewFallbackActivity, passing it in the
        // "url" extra.
        assertEquals(WebViewFallbackActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://ledger.example/2025/03/night-tram", web.getStringExtra("url"));

        // More options: "open collection" restarts the app on the source's page.
        click(topic, R.id.topic_detail_options_btn);
        // Item 1 of the options dialog is "open collection". The intent it starts carries the
        // source's permalink.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://app.example/en/domain/daily-ledger-11", started(topic).getStringExtra("permalink"));

        // A YouTube entry plays in the player instead; recreated before its download ends, the screen downloads it again.
        TopicActivity derby = Robolectric.buildActivity(TopicActivity.class, new Intent().putExtra("id", "103")).create()
                .recreate().get();
        // The recreated instance starts its own download, and idle() delivers it.
        idle();
        click(derby, R.id.topic_detail_source_btn);
        YouTubePlayerFragment player = (YouTubePlayerFragment) derby.getFragmentManager()
                .findFragmentById(R.id.topic_detail_player_container);
        assertEquals("M7lc1UVf-VE", player.getVideoId());
        assertTrue(shown(derby, R.id.topic_detail_player_container));
        assertFalse(shown(derby, R.id.topic_detail_icon_container));
        // The video plays in place, so no activity is started.
        assertNull(started(derby));
    }

    @Test
    public void collectionListsItsTopics() {
        signInMira();
        // A preload without description or images: the loaded collection shows both.
        CollectionModel preload = new CollectionModel();
        // The preload has empty image and sharer lists and no description. Seeing the description
        // and images after idle() therefore proves the downloaded collection replaced it.
        preload.images = new ArrayList<>();
        preload.sharedBy = new ArrayList<>();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class,
                new Intent().putExtra("id", "201").putExtra("preload", preload)).setup().get();
        idle();
        assertEquals("Getting around the city", text(collection, R.id.collection_detail_title));
        assertTrue(shown(collection, R.id.collection_detail_description) && shown(collection, R.id.collection_detail_images));
        // The collection's topics appear in this order.
        inOrder(collection, "City opens its first night tram line", "The old cinema reopens with a silent film week",
                "A phone battery that charges in five minutes");

        // Recreated before its load ends, the screen loads the collection again.
        collection = Robolectric.buildActivity(CollectionActivity.class, new Intent().putExtra("id", "201")).create()
                .recreate().get();
        idle();
        assertEquals("Getting around the city", text(collection, R.id.collection_detail_title));
    }

    @Test
    public void detailScreensCloseWhenTheServerHasNoSuchItem() {
        signInMira();
        // The stub server has no item with id "999". Each detail screen finishes itself once the
        // failed reply arrives.
        assertTrue(start(TopicActivity.class, "id", "999").isFinishing());
        assertTrue(start(CollectionActivity.class, "id", "999").isFinishing());
        assertTrue(start(UserActivity.class, "id", "999").isFinishing());
    }

    @Test
    public void ownProfileListsItsTabsAndOpensSettings() {
        // Adds user "3" to Mira's stored following list before she signs in. The following tab
        // then has two rows, and the two taps below leave first ["3"] and then an empty list.
        stored("users", "1").getAsJsonArray("following").add("3");
        // The "model" extra is the user object signInMira returns, which makes this her own
        // profile; neither follow nor unfollow is offered.
        UserActivity profile = start(UserActivity.class, "model", signInMira());
        assertFalse(shown(profile, R.id.profile_follow_btn) || shown(profile, R.id.profile_unfollow_btn));
        assertTrue(texts(profile).toString(), texts(profile).contains("Ten novels for a long weekend"));
        click(profile, R.id.profile_followers_btn);
        assertTrue(texts(profile).contains("Lena Park"));
        click(profile, R.id.profile_following_btn);
        assertTrue(texts(profile).contains("Omar Saleh"));
        // One's own following list unfollows from its rows, each for the user it shows.
        android.widget.ListView list = (android.widget.ListView) profile.findViewById(R.id.user_list);
        // Row 0 is tapped twice. After the first removal, the remaining user moves up to position
        // 0.
        list.getChildAt(0).findViewById(R.id.user_follow_btn).performClick();
        idle();
        assertEquals("[\"3\"]", stored("users", "1").getAsJsonArray("following").toString());
        assertFalse(texts(profile).contains("Omar Saleh"));
        list.getChildAt(0).findViewById(R.id.user_follow_btn).performClick();
        idle();
        assertEquals(0, stored("users", "1").getAsJsonArray("following").size());
        assertFalse(texts(profile).contains("Lena Park"));

        click(profile, R.id.profile_settings_btn);
        // Settings is started for a result rather than with a plain startActivity.
        ShadowActivity.IntentForResult settings = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
    }

    @Test
    public void otherProfileFollowsAndUnfollows() {
        signInMira();
        // A tab tapped, then the screen recreated, before the profile has downloaded: it downloads and shows.
        ActivityController<UserActivity> loading = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("id", "2")).create();
        // performClick is called directly here, not through the click helper. The clock is moved
        // 1100 ms ahead, past the one-second gap the screens require between clicks, so this tap
        // is not ignored.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1100);
        loading.get().findViewById(R.id.profile_followers_btn).performClick();
        // The tab is tapped and the activity recreated before idle(), so the profile must still
        // download and show the followers tab afterwards.
        UserActivity profile = loading.recreate().get();
        idle();
        assertTrue(texts(profile).contains("Omar Saleh"));
        assertFalse(shown(profile, R.id.profile_settings_btn));
        // Mira already follows user "2", so only unfollow is offered, and the settings button is
        // hidden on another user's profile.
        assertTrue(shown(profile, R.id.profile_unfollow_btn) && !shown(profile, R.id.profile_follow_btn));
        click(profile, R.id.profile_unfollow_btn);
        // Each tap changes the stored list at once: empty after unfollow, ["2"] after follow, and
        // the two buttons swap each time.
        assertEquals(0, stored("users", "1").getAsJsonArray("following").size());
        assertTrue(shown(profile, R.id.profile_follow_btn) && !shown(profile, R.id.profile_unfollow_btn));
        click(profile, R.id.profile_follow_btn);
        assertEquals("[\"2\"]", stored("users", "1").getAsJsonArray("following").toString());
        assertTrue(shown(profile, R.id.profile_unfollow_btn) && !shown(profile, R.id.profile_follow_btn));
    }

    /** Opens a settings field with its edit button, types into the inputs (id, text pairs) and saves. */
    private static void edit(Activity settings, int button, Object... inputs) {
        // The first click opens the field for editing, and the second click on the same button
        // saves it. inputs must alternate an Integer view id and a String text.
        click(settings, button);
        for (int i = 0; i < inputs.length; i += 2) type(settings, (Integer) inputs[i], (String) inputs[i + 1]);
        click(settings, button);
    }

    /** Checks the settings screen saved and restarted the app. */
    private static void restarted(SettingsActivity settings) {
        Intent restart = started(settings);
        // Uses the texts of any dialog as the failure message, so an error dialog shown instead of
        // a restart appears in the report.
        assertNotNull(dialogTexts() + "", restart);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masks the flags so other flags may also be set, as long as FLAG_ACTIVITY_CLEAR_TOP is
        // one of them.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void settingsSendEachEdit() throws Exception {
        signInMira();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        JsonObject mira = stored("users", "1");

        edit(settings, R.id.settings_displayname_edit_btn, R.id.settings_displayname_input, "Mira H.");
        // Each successful save updates the stored user and restarts the app.
        assertEquals("Mira H.", mira.get("displayname").getAsString());
        restarted(settings);
        // The session takes the user as the server saved it, so a password change after an e-mail change works.
        edit(settings, R.id.settings_email_edit_btn, R.id.settings_email_input, "mira.h@example.com",
                R.id.settings_email_password_input, "mira-pass-1");
        assertEquals("mira.h@example.com", mira.get("email").getAsString());
        // The session keeps the e-mail Base64-encoded, so it is decoded before comparing.
        assertEquals("mira.h@example.com", TextCodec.decodeBase64(UserSession.getUser().email));
        assertEquals("mira.h@example.com", text(settings, R.id.settings_email_value));
        restarted(settings);
        edit(settings, R.id.settings_password_edit_btn, R.id.settings_old_password_input, "mira-pass-1",
                R.id.settings_new_password_input, "mira-pass-2", R.id.settings_confirm_password_input, "mira-pass-2");
        // The stored hash is the SHA-1 hex of the new e-mail joined to the new password. It
        // therefore depends on the e-mail saved in the step before.
        assertEquals(TextCodec.sha1Hex("mira.h@example.com" + "mira-pass-2"), mira.get("password_hash").getAsString());
        restarted(settings);

        click(settings, R.id.settings_activity_switch);
        click(settings, R.id.settings_digest_switch);
        click(settings, R.id.settings_follow_switch);
        // Each switch saves on its own. The three clicks lead to three restarts, which the loop
        // consumes one by one.
        assertEquals("{\"digest\":false,\"activity\":false,\"follow\":true}", mira.get("can_email").toString());
        for (int i = 0; i < 3; i++) restarted(settings);

        // The avatar: the picked image's file goes up, and the user's icon becomes its stored path.
        click(settings, R.id.settings_change_btn);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = File.createTempFile("avatar", ".png");
        image.deleteOnExit();
        FileWriter writer = new FileWriter(image);
        writer.write("not really a png");
        writer.close();
        // The RoboCursor answers the screen's query for this URI with a single DATA column holding
        // the temp file's path. That path is how the screen finds the file to upload.
        Uri uri = Uri.parse("content://com.galrovik.test.images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{image.getPath()}});
        shadowOf(settings.getContentResolver()).setCursor(uri, cursor);
        // Delivers the gallery pick back to the screen as a RESULT_OK with the content URI.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        String icon = mira.get("icon").getAsString();
        // The stored path contains user id 1, a number, and the temp file's name, which is
        // "avatar", possibly some digits, then ".png".
        assertTrue(icon, icon.matches("https://app\\.example/userimages/1-\\d+-avatar\\d*\\.png"));
        assertEquals(icon, UserSession.getUser().icon);
        Scanner upload = new Scanner(new URL(server.getAddress() + icon.substring(19)).openStream(), "UTF-8");
        assertEquals("not really a png", upload.nextLine());
        upload.close();
        restarted(settings);

        click(settings, R.id.settings_language_edit_btn);
        ((Spinner) settings.findViewById(R.id.settings_language_spinner)).setSelection(0);
        click(settings, R.id.settings_language_edit_btn);
        assertEquals("ar", UserSession.getLanguage());
        assertEquals("ar", GalroVikApplication.getPreferences().getString("language", null));
        restarted(settings);
        // Signing in with the new e-mail and password shows the server accepted both changes.
        assertNotNull(signIn("mira.h@example.com", "mira-pass-2"));

        // Log out removes the stored account and ends the session, and the app starts again.
        AccountManager accounts = AccountManager.get(settings);
        // Adds an account of the app's type so that its removal on logout can be seen.
        accounts.addAccountExplicitly(new Account("mira.h@example.com", "com.galrovik.android"), "hash", null);
        click(settings, R.id.settings_logout_btn);
        assertEquals(0, accounts.getAccountsByType("com.galrovik.android").length);
        assertNull(UserSession.getUser());
        restarted(settings);
    }

    @Test
    public void settingsSendNothingForEmptyOrUnchangedFieldsAndRefuseWrongPasswords() {
        signInMira();
        // Forces English, so the error texts checked below match.
        UserSession.setLanguage(GalroVikApplication.getAppContext(), "en");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Snapshot of the stored user; the last assert proves none of the edits below changed it.
        String before = stored("users", "1").toString();
        // Each edit here is empty, unchanged, missing its password, mismatched, repeats the old
        // password, or changes nothing. None may show a dialog or restart the app.
        edit(settings, R.id.settings_displayname_edit_btn, R.id.settings_displayname_input, "");
        edit(settings, R.id.settings_displayname_edit_btn, R.id.settings_displayname_input, "Mira Haddad");
        edit(settings, R.id.settings_email_edit_btn, R.id.settings_email_input, "mira@example.com",
                R.id.settings_email_password_input, "mira-pass-1");
        edit(settings, R.id.settings_email_edit_btn, R.id.settings_email_input, "mira.h@example.com",
                R.id.settings_email_password_input, "");
        edit(settings, R.id.settings_password_edit_btn, R.id.settings_old_password_input, "mira-pass-1",
                R.id.settings_new_password_input, "a-b", R.id.settings_confirm_password_input, "a-c");
        edit(settings, R.id.settings_password_edit_btn, R.id.settings_old_password_input, "mira-pass-1",
                R.id.settings_new_password_input, "mira-pass-1", R.id.settings_confirm_password_input, "mira-pass-1");
        edit(settings, R.id.settings_language_edit_btn);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(started(settings));

        // A wrong password changes neither the e-mail address nor the password.
        edit(settings, R.id.settings_email_edit_btn, R.id.settings_email_input, "mira.h@example.com",
                R.id.settings_email_password_input, "wrong");
        assertTrue(dialogTexts().contains("The password is wrong"));
        edit(settings, R.id.settings_password_edit_btn, R.id.settings_old_password_input, "wrong",
                R.id.settings_new_password_input, "mira-pass-2", R.id.settings_confirm_password_input, "mira-pass-2");
        // Both wrong passwords show an error dialog and start nothing.
        assertTrue(dialogTexts().contains("The old password is wrong"));
        assertNull(started(settings));
        assertEquals(before, stored("users", "1").toString());
    }
}
