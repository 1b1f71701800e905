package com.galrovik.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.UserModel;
import com.galrovik.stubserver.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh stub server for each test with the app's server setting pointed at it, server calls run
 * as soon as they are started (their replies reach the main looper, which idle() runs), and nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    /**
     * Read when the test instance is made, so a test that changes the default locale is put back
     * in stopServer.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServer() throws Exception {
        // A new server on a free port for each test, so the data one test changes does not carry
        // into the next.
        server = StubServer.start(0);
        ApiTask.setServerAddress(server.getAddress());
        // Background work runs on the calling thread inside execute(); only what gets posted to
        // the main looper waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // UserSession is static, so the user of an earlier test is cleared.
        UserSession.setUser(null);
    }

    @After
    public void stopServer() {
        server.stop();
        Locale.setDefault(locale);
    }

    /** Runs what is waiting on the main looper. */
    protected static void idle() {
        // Runs only what is due now; it does not move the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the server's login call, as LoginActivity does, and returns the user. */
    protected UserModel signIn(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        // The email is sent as Base64, and the password as the SHA-1 hex of the email and password
        // joined together.
        params.put("email", com.galrovik.android.core.TextCodec.encodeBase64(email));
        params.put("password", com.galrovik.android.core.TextCodec.sha1Hex(email + password));
        new ApiTask("login", "POST", params, new JsonResultListener() {
            @Override
            public void onResult(JsonObject result) {
                UserSession.setUser(new Gson().fromJson(result, UserModel.class));
            }
        }).execute();
        // The reply reaches the main looper, so the user is set only after idle().
        idle();
        // null when the login reply set no user.
        return UserSession.getUser();
    }

    protected UserModel signInMira() {
        return signIn("mira@example.com", "mira-pass-1");
    }

    /** The visible texts of an activity's window or a view. */
    protected static List<String> texts(Activity activity) {
        return AppStart.texts(activity.getWindow().getDecorView());
    }

    protected static List<String> texts(View view) {
        return AppStart.texts(view);
    }

    /** The texts of the dialog shown last. */
    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : AppStart.texts(dialog.getWindow().getDecorView());
    }

    /** Clicks a view a second after the last click (the screens drop quicker taps) and runs the replies. */
    protected static void click(View view) {
        // idleFor moves the looper's clock on, so no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        idle();
    }

    /** The server's record of that kind ("entries", "users"...) and id, or null. */
    protected JsonObject stored(String kind, String id) {
        // kind must be a key of the server data holding an array.
        for (JsonElement item : server.getData().getAsJsonArray(kind)) {
            // Ids are compared as strings, and the first match wins.
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The next activity that the activity started, or null. */
    protected static Intent started(Activity activity) {
        // Each call takes one started activity off the record, so a second call returns the one
        // after it.
        return shadowOf(activity).getNextStartedActivity();
    }
}
