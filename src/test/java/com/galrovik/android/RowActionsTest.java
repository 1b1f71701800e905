/*
 * Robolectric tests for the controls on rows of the main screen's trending list: like and unlike,
 * the share buttons, the source link, the report dialog, the "more" menu, sharing with chosen
 * friends, and the prompt and ad rows between entries. openTrending signs Mira in, shows the
 * stream in ContentActivity and idles. row() then builds rows straight from the list's adapter,
 * and each test acts on the row it got. Results are checked in started intents, the clipboard and
 * toasts, and in the stub server's data, including the "reports" and "shares" arrays where it
 * records calls.
 */
package com.galrovik.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrovik.android.activities.ContentActivity;
import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.activities.WebViewFallbackActivity;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.CatContentFragment;
import com.galrovik.android.fragments.CategoryListFragment;
import com.galrovik.android.fragments.HubContentFragment;
import com.galrovik.android.listeners.LikeAction;
import com.galrovik.android.models.TopicModel;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions on the rows of the main screen's lists, on the trending stream signed in as Mira. */
public class RowActionsTest extends AppTest {
    /**
     * Title of entry 103 and the permalink its row shares.
     */
    private static final String DERBY = "Last-minute winner in the derby";
    private static final String DERBY_LINK = "https://app.example/en/sports/last-minute-winner-in-the-derby-103";

    private ContentActivity activity;

    /** Signs in as Mira and shows the trending stream on the main screen. */
    private void openTrending() {
        signInMira();
        activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        activity.showView(101);
        idle();
    }

    private Fragment shown() {
        // The fragment currently shown in the main viewport; it changes when a row opens a hub, a
        // category list or a category.
        return activity.getFragmentManager().findFragmentById(R.id.main_viewport);
    }

    /** The first row of the shown list, as its adapter builds it, that shows the text. */
    private View row(String text) {
        ListView list = shown().getView().findViewById(R.id.content_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row on each call. A test must
            // therefore keep the view it got, as calling row() again returns a different one.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks the row's "more" button and the menu's item. */
    private void moreOption(View row, int item) {
        row.findViewById(R.id.topic_options_btn).performClick();
        // The tests use these menu positions: 0 report, 1 open the source's hub, 2 share with
        // friends, 3 share.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** The intent a chooser started by the activity offers. */
    private Intent chosen() {
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private JsonObject item(String id) {
        // Looks in entries first, then collections, so "201" resolves to a collection.
        return stored("entries", id) != null ? stored("entries", id) : stored("collections", id);
    }

    private boolean likedByMira(String id) {
        // Matches "1" with its quotes, so only Mira's id counts.
        return item(id).getAsJsonArray("liked_by").toString().contains("\"1\"");
    }

    private JsonArray recorded(String what) {
        return server.getData().getAsJsonArray(what);
    }

    @Test
    public void likeAndUnlikeToggleOnTheServer() {
        openTrending();
        View row = row(DERBY);
        View like = row.findViewById(R.id.topic_like_btn), unlike = row.findViewById(R.id.topic_unlike_btn);
        // Mira already likes entry 103, so the count is 3 and only unlike is shown.
        assertEquals("3", text(row, R.id.topic_like_count));
        assertEquals(View.GONE, like.getVisibility());

        unlike.performClick();
        idle();
        assertEquals("2", text(row, R.id.topic_like_count));
        assertEquals(View.VISIBLE, like.getVisibility());
        assertEquals(View.GONE, unlike.getVisibility());
        assertFalse(likedByMira("103"));

        like.performClick();
        idle();
        assertEquals("3", text(row, R.id.topic_like_count));
        assertEquals(View.VISIBLE, unlike.getVisibility());
        assertTrue(likedByMira("103"));

        View collection = row("Getting around the city");
        collection.findViewById(R.id.collection_like_btn).performClick();
        idle();
        // Collection 201 was not liked by Mira; liking it raises its count to 2.
        assertEquals("2", text(collection, R.id.collection_like_count));
        assertEquals(View.VISIBLE, collection.findViewById(R.id.collection_unlike_btn).getVisibility());
        assertTrue(likedByMira("201"));
    }

    @Test
    public void sharesAndMediaCarryTheLink() {
        openTrending();
        View row = row(DERBY);

        row.findViewById(R.id.topic_share_email_btn).performClick();
        Intent email = chosen();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals(DERBY, email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(DERBY_LINK, email.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.topic_share_fb_btn).performClick();
        Intent facebook = started(activity);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // The link goes URL-encoded in the u parameter of Facebook's sharer address.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u="
                + "https%3A%2F%2Fapp.example%2Fen%2Fsports%2Flast-minute-winner-in-the-derby-103", facebook.getDataString());

        row.findViewById(R.id.topic_share_link_btn).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(DERBY_LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied to the clipboard", ShadowToast.getTextOfLatestToast());

        // The row has no player: its YouTube link opens in the web fallback.
        row.findViewById(R.id.topic_source_btn).performClick();
        Intent media = started(activity);
        assertEquals(WebViewFallbackActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", media.getStringExtra("url"));
        assertEquals(DERBY, media.getStringExtra("title"));
    }

    @Test
    public void reportSendsTheChosenOrWrittenReason() {
        openTrending();
        View row = row(DERBY);
        moreOption(row, 0);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        Spinner reasons = report.findViewById(R.id.report_reason_spinner);
        EditText input = report.findViewById(R.id.report_reason_input);
        // Reason 1 is "Offensive or abusive", as the first recorded report shows. It needs no
        // text, so the input stays hidden.
        reasons.setSelection(1);
        idle();
        assertEquals(View.GONE, input.getVisibility());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(report.isShowing());

        // The last reason takes free text, sent here by the keyboard's send action.
        moreOption(row, 0);
        report = ShadowAlertDialog.getLatestAlertDialog();
        reasons = report.findViewById(R.id.report_reason_spinner);
        input = report.findViewById(R.id.report_reason_input);
        // Position 4 is the last reason, which reveals the free-text input.
        reasons.setSelection(4);
        idle();
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Wrong source");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertFalse(report.isShowing());

        JsonArray reports = recorded("reports");
        // One report per submit, both for entry 103 and user "1".
        assertEquals(2, reports.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("103", reports.get(i).getAsJsonObject().get("id").getAsString());
            assertEquals("1", reports.get(i).getAsJsonObject().get("userID").getAsString());
        }
        assertEquals("Offensive or abusive", reports.get(0).getAsJsonObject().get("reason").getAsString());
        assertEquals("Wrong source", reports.get(1).getAsJsonObject().get("reason").getAsString());
    }

    @Test
    public void moreOptionsOpenTheHubAndShare() {
        openTrending();
        View row = row(DERBY);
        moreOption(row, 3);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share subject adds " | GalroVik". The text ends with tracking parameters and
        // referred_by set to Mira's id.
        assertEquals(DERBY + " | GalroVik", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "/en/sports/last-minute-winner-in-the-derby-103?utm_source=android&utm_medium=social&referred_by=1"));

        moreOption(row, 1);
        // Opening the hub shows the source with id "12", whose page lists the YouTube address.
        assertEquals("12", ((HubContentFragment) shown()).sourceId);
        assertTrue(texts(activity).contains("https://www.youtube.com"));
    }

    @Test
    public void shareWithFriendsSendsToThoseSelected() {
        openTrending();
        moreOption(row(DERBY), 2);
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("SuggestedUsers");
        ListView users = dialog.getView().findViewById(R.id.suggest_users_list);
        assertEquals("[Omar Saleh, Lena Park]", texts(users).toString());

        // Nothing selected: no call (the server would answer with an error dialog).
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Button send = dialog.getView().findViewById(R.id.suggest_users_send_btn);
        send.performClick();
        idle();
        // The latest alert dialog is still the options menu, so no error dialog appeared.
        assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog());

        // Selects the second suggested user, Lena Park, whose id "3" is sent below.
        users.getChildAt(1).performClick();
        EditText email = dialog.getView().findViewById(R.id.suggest_users_email_input);
        email.setText("sam@example.com");
        dialog.getView().findViewById(R.id.suggest_users_add_btn).performClick();
        idle();
        // An added address joins the list as its own row.
        assertEquals("[Omar Saleh, Lena Park, sam@example.com]", texts(users).toString());
        send.performClick();
        idle();

        JsonArray shares = recorded("shares");
        assertEquals(1, shares.size());
        JsonObject shared = shares.get(0).getAsJsonObject();
        assertEquals("103", shared.get("id").getAsString());
        assertEquals("1", shared.get("from").getAsString());
        assertEquals("[\"3\"]", shared.get("users").toString());
        assertEquals("[\"sam@example.com\"]", shared.get("emails").toString());
        // Sending dismisses the dialog fragment.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void promptsAndAdsBetweenRows() {
        // Enough entries that the second page brings the invite prompt.
        JsonArray entries = server.getData().getAsJsonArray("entries");
        // Thirteen copies of entry 104, with ids 300 to 312, make the list long enough to need a
        // second page.
        for (int i = 0; i < 13; i++) {
            JsonObject copy = item("104").deepCopy();
            copy.addProperty("id", String.valueOf(300 + i));
            entries.add(copy);
        }
        openTrending();

        ListView list = shown().getView().findViewById(R.id.content_list);
        // Position 3 holds an ad row. Its NativeExpressAdView has no children in this test.
        View ad = list.getAdapter().getView(3, null, list);
        NativeExpressAdView adView = (NativeExpressAdView) ((ViewGroup) ad).getChildAt(0);
        assertEquals(0, adView.getChildCount());

        row("Share something").findViewById(R.id.add_content_btn).performClick();
        assertEquals(ContributeActivity.class.getName(), started(activity).getComponent().getClassName());

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        int count = list.getAdapter().getCount();
        // Reports the whole list as visible and then an idle scroll state, which makes the
        // fragment load the next page.
        scroll.onScroll(list, 0, count, count);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        row("Invite a friend").findViewById(R.id.add_content_btn).performClick();
        Intent invite = chosen();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("Join me on GalroVik", invite.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("https://app.example"));

        row("Browse categories").findViewById(R.id.add_content_btn).performClick();
        idle();
        ListView categories = shown().getView().findViewById(R.id.category_list);
        assertTrue(shown() instanceof CategoryListFragment);
        View sports = null;
        // Starts at position 1 and keeps the last row that shows "Sports".
        for (int i = 1; i < categories.getAdapter().getCount(); i++) {
            View category = categories.getAdapter().getView(i, null, categories);
            if (texts(category).contains("Sports")) {
                sports = category;
            }
        }
        sports.findViewById(R.id.category_view_btn).performClick();
        idle();
        // The category's button opens a CatContentFragment for "sports".
        assertEquals("sports", ((CatContentFragment) shown()).categoryName);
    }

    @Test
    public void likeCountFollowsTheServerAndNeverDropsBelowZero() {
        openTrending();
        // A stale row: Mira liked the entry since the list loaded, so the server's toggle unlikes it.
        View stale = row("The old cinema reopens with a silent film week");
        item("104").getAsJsonArray("liked_by").add("1");
        stale.findViewById(R.id.topic_like_btn).performClick();
        idle();
        // The row shows the count from the server's toggle, 0, rather than its own guess, and
        // offers like again.
        assertEquals("0", text(stale, R.id.topic_like_count));
        assertEquals(View.VISIBLE, stale.findViewById(R.id.topic_like_btn).getVisibility());
        assertFalse(likedByMira("104"));

        // A failed call rolls back, with an error dialog.
        View gone = row("Why your router needs an update");
        // With its id changed to "999", the stub cannot find the entry, so the like call fails.
        item("105").addProperty("id", "999");
        gone.findViewById(R.id.topic_like_btn).performClick();
        idle();
        // After the failure, the count and buttons return to their state before the tap.
        assertEquals("1", text(gone, R.id.topic_like_count));
        assertEquals(View.VISIBLE, gone.findViewById(R.id.topic_like_btn).getVisibility());
        assertNotNull(dialogTexts());

        // Without an href the path comes from the type; the shown count, not the model's, is counted on.
        TextView count = new TextView(activity);
        Button like = new Button(activity), unlike = new Button(activity);
        count.setText("0");
        // The model claims two likes, but the shown 0 is decremented. It stays at 0, and the
        // server unlikes entry 101.
        new LikeAction(activity, model("{type: 'entry', id: '101', is_liked: true, like_count: '2'}"), count, like, unlike).onClick(unlike);
        idle();
        assertEquals("0", count.getText().toString());
        assertEquals(View.VISIBLE, like.getVisibility());
        assertFalse(likedByMira("101"));

        // A type with no path sends nothing and rolls back.
        count.setText("5");
        // The tap is undone: the count stays 5 and only like is shown.
        new LikeAction(activity, model("{type: 'source', id: '11'}"), count, like, unlike).onClick(like);
        idle();
        assertEquals("5", count.getText().toString());
        assertEquals(View.VISIBLE, like.getVisibility());
        assertEquals(View.GONE, unlike.getVisibility());

        // Signed out, the server refuses and the tap rolls back.
        UserSession.setUser(null);
        new LikeAction(activity, model("{type: 'entry', id: '102'}"), count, like, unlike).onClick(like);
        idle();
        assertEquals("5", count.getText().toString());
        assertEquals(View.VISIBLE, like.getVisibility());
    }

    private static TopicModel model(String json) {
        // Gson reads these single-quoted, unquoted-name literals because its fromJson parses
        // leniently.
        return new Gson().fromJson(json, TopicModel.class);
    }
}
