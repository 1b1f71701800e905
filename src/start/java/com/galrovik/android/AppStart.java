package com.galrovik.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovik.android.activities.MainActivity;
import com.galrovik.android.core.ApiTask;
import com.galrovik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the stub server on 127.0.0.1, the app's server setting pointed at it, then
 * MainActivity, following each activity a screen starts (handing results back, as Android does) and printing what
 * each screen shows. Robolectric is the host, so the class runs itself through JUnit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The exit code is 0 only when the run passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; getAddress reports the one taken.
        StubServer server = StubServer.start(0);
        ApiTask.setServerAddress(server.getAddress());
        List<Activity> screens = new ArrayList<>();
        screens.add(show(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // screens works as a stack. A new start is pushed; a finishing top is popped and its
        // result handed to the screen below; a top that does neither ends the run.
        while (!screens.isEmpty()) {
            Activity top = screens.get(screens.size() - 1);
            settle();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                // Only explicit intents can be followed, since the class comes from the intent's
                // component.
                Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                screens.add(show(Robolectric.buildActivity(type, next.intent).setup().get()));
            } else if (top.isFinishing()) {
                screens.remove(top);
                if (!screens.isEmpty()) {
                    ShadowActivity finished = shadowOf(top);
                    // The finished screen's own intent stands as the request, so the result goes
                    // to the start that opened it.
                    shadowOf(screens.get(screens.size() - 1)).receiveResult(top.getIntent(), finished.getResultCode(), finished.getResultIntent());
                }
            } else {
                // The top screen neither starts nor finishes anything, so the app has come to
                // rest.
                break;
            }
        }
        // Reached only when the loop ends without an exception.
        server.stop();
    }

    /** Runs the main looper until the server calls the screens made have come back. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give server threads about a second of real time to post their
        // replies.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static Activity show(Activity activity) throws InterruptedException {
        // Settled first, so texts loaded from the server are printed too.
        settle();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        return activity;
    }

    /** The visible texts of a view tree, with each empty field's hint. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // INVISIBLE and GONE views both drop their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView that is not an EditText adds nothing; an empty EditText adds its
            // hint, when it has one.
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first, parents before children, in child order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
