package com.galrovik.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galrovik.android.activities.LoginActivity;
import com.galrovik.android.activities.MainActivity;
import com.galrovik.android.activities.WidgetTutorialActivity;
import com.galrovik.android.core.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /** Follows the request MainActivity makes to LoginActivity and hands the result back. */
    private LoginActivity login(MainActivity main) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(100, request.requestCode);
        return Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
    }

    private void handBack(MainActivity main, Activity done) {
        ShadowActivity shadow = shadowOf(done);
        assertTrue(done.isFinishing());
        shadowOf(main).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void freshInstallShowsTheFormAndSignsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity auto = login(main);
        assertEquals(301, shadowOf(auto).getResultCode());
        handBack(main, auto);

        LoginActivity form = login(main);
        assertTrue(texts(form).contains("Sign in"));
        ((EditText) form.findViewById(R.id.login_email_input)).setText("mira@example.com");
        ((EditText) form.findViewById(R.id.login_password_input)).setText("wrong");
        form.findViewById(R.id.login_submit_btn).performClick();
        idle();
        assertTrue(dialogTexts().toString(), dialogTexts().size() > 0);
        assertTrue(!form.isFinishing());
        assertNull(UserSession.getUser());

        ((EditText) form.findViewById(R.id.login_password_input)).setText("mira-pass-1");
        form.findViewById(R.id.login_submit_btn).performClick();
        idle();
        assertEquals(300, shadowOf(form).getResultCode());
        assertEquals("1", UserSession.getUser().id);
        handBack(main, form);
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(WidgetTutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        // The next start signs in by itself with the stored account.
        UserSession.setUser(null);
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.galrovik.android");
        assertEquals(1, accounts.length);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity second = login(again);
        idle();
        assertEquals(300, shadowOf(second).getResultCode());
        assertNotNull(UserSession.getUser());
    }
}
