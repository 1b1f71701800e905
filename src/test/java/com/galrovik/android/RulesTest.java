/*
 * Tests four app rules under Robolectric, each on its own: ApiTask.handleError deciding whether a
 * JSON reply is an error and showing a dialog for it, LanguageRegistry's codes, names and index
 * lookups, the equality and hash of SuggestedUserModel, and UserModel.getIconUrl turning stored
 * icon paths into addresses. The json helper builds reply objects, and dialogTexts, inherited from
 * AppTest, reads the texts of the latest dialog.
 */
package com.galrovik.android;

import android.app.Activity;

import com.galrovik.android.core.ApiTask;
import com.galrovik.android.models.LanguageRegistry;
import com.galrovik.android.models.SuggestedUserModel;
import com.galrovik.android.models.UserModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under the jobs: error replies, the languages offered, suggestion equality and user icon addresses. */
public class RulesTest extends AppTest {

    /**
     * Throws rather than returning null when the text is not a JSON object, since getAsJsonObject
     * rejects any other element.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void handleErrorShowsADialogForNullAndErrorReplies() {
        // setup() runs the activity through its lifecycle so it can host the error dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String general = activity.getString(R.string.api_error_general);

        // A null reply counts as an error, and the dialog shows the title, the general message and
        // a close button, in that order.
        assertTrue(ApiTask.handleError(activity, null));
        assertEquals(Arrays.asList("Something went wrong", general, "Close"), dialogTexts());

        // A reply with an "error" key is an error, and its "message" text appears in the dialog.
        assertTrue(ApiTask.handleError(activity, json("{\"error\": \"Wrong e-mail or password\", \"code\": 401, \"message\": \"Wrong e-mail or password\"}")));
        assertTrue(dialogTexts().contains("Wrong e-mail or password"));
        // An error without a message gets the general one
        assertTrue(ApiTask.handleError(activity, json("{\"error\": \"x\"}")));
        assertTrue(dialogTexts().contains(general));

        // Clears the recorded dialogs so that the assertNull below proves no new dialog came;
        // without it the dialog from the previous reply would still be the latest.
        ShadowDialog.reset();
        // A "message" key alone does not make an error: without "error", handleError returns false
        // and shows nothing.
        assertFalse(ApiTask.handleError(activity, json("{\"id\": \"1\", \"message\": \"not an error\"}")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void languageRegistryOffersArabicThenEnglish() {
        LanguageRegistry registry = new LanguageRegistry();
        // The order is fixed, so Arabic sits at index 0 and English at index 1.
        assertEquals(Arrays.asList("ar", "en"), registry.getCodes());
        assertEquals(Arrays.asList("Arabic", "English"), registry.getNames(Robolectric.buildActivity(Activity.class).get()));
        assertEquals(R.string.english, registry.getNameResId(registry.indexOfCode("en")));
        assertEquals(0, registry.indexOfCode("ar"));
        // Lookup is exact: a code in the wrong case, an unknown code, an empty one and null all
        // give -1 instead of throwing.
        for (String unknown : new String[] {"EN", "fr", "", null}) {
            assertEquals(-1, registry.indexOfCode(unknown));
        }
        // Index 2 is one past the two languages, so getNameResId must throw; fail() runs only if
        // it returns.
        try {
            registry.getNameResId(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void suggestionsAreEqualByEmailFbidAndId() {
        SuggestedUserModel mira = new SuggestedUserModel("Mira", "mira@example.com", "fb1", "a.png", "1");
        // Differs from mira only in display name and image, which equality and the hash both
        // ignore.
        SuggestedUserModel renamed = new SuggestedUserModel("Mira H.", "mira@example.com", "fb1", "b.png", "1");
        assertEquals(mira, renamed);
        assertEquals(mira.hashCode(), renamed.hashCode());
        // Changing any single one of e-mail, fbid or id breaks equality, and a null fbid does not
        // match "fb1".
        assertNotEquals(mira, new SuggestedUserModel("Mira", "lena@example.com", "fb1", "a.png", "1"));
        assertNotEquals(mira, new SuggestedUserModel("Mira", "mira@example.com", "fb2", "a.png", "1"));
        assertNotEquals(mira, new SuggestedUserModel("Mira", "mira@example.com", "fb1", "a.png", "2"));
        assertNotEquals(mira, new SuggestedUserModel("Mira", "mira@example.com", null, "a.png", "1"));
        // An invitee known only by e-mail, as the share dialog adds one, equals the same invitee
        assertEquals(new SuggestedUserModel("x@example.com", "x@example.com"), new SuggestedUserModel("X", "x@example.com"));
        assertEquals(new SuggestedUserModel("x@example.com", "x@example.com").hashCode(), new SuggestedUserModel("X", "x@example.com").hashCode());
        // Two suggestions with null e-mails are equal, so equals copes with a null e-mail instead
        // of throwing.
        assertEquals(new SuggestedUserModel("A", null), new SuggestedUserModel("B", null));
        // Calls mira.equals(null), which must return false.
        assertNotEquals(mira, null);
    }

    @Test
    public void iconUrlsBecomeAbsolute() {
        // Pairs of stored icon and expected address: a protocol-relative address gains "https:", a
        // /userimages/ path gains the site address, an absolute address is kept, other root paths
        // such as /contentimages/ stay as they are, and empty and null pass through.
        String[][] cases = {
                {"//cdn.example/u/1.png", "https://cdn.example/u/1.png"},
                {"/userimages/1-1000-me.png", "https://app.example/userimages/1-1000-me.png"},
                {"https://media.example/u/2.png", "https://media.example/u/2.png"},
                {"/contentimages/3.png", "/contentimages/3.png"},
                {"", ""},
                {null, null},
        };
        for (String[] c : cases) {
            UserModel user = new UserModel();
            user.icon = c[0];
            // The input serves as the failure message, and the second call must give the same
            // address as the first.
            assertEquals(c[0], c[1], user.getIconUrl());
            assertEquals(c[0], c[1], user.getIconUrl());
        }
    }
}
