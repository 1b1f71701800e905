package com.galrovik.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;

import com.galrovik.android.activities.LoginActivity;
import com.galrovik.android.activities.MainActivity;
import com.galrovik.android.activities.WebViewFallbackActivity;
import com.galrovik.android.activities.WidgetTutorialActivity;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.services.AuthenticatorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /** Follows the request MainActivity makes to LoginActivity and hands the result back. */
    private LoginActivity login(MainActivity main) {
        // MainActivity asks for sign-in with request code 100. Any other code here means it asked
        // for something else.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(100, request.requestCode);
        // Builds the form from the intent MainActivity sent, so any extras it added reach
        // LoginActivity.
        return Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
    }

    private void handBack(MainActivity main, Activity done) {
        ShadowActivity shadow = shadowOf(done);
        // A result is only final once the activity finishes, so an unfinished one is refused.
        assertTrue(done.isFinishing());
        // Stands in for the system delivering onActivityResult to MainActivity.
        shadowOf(main).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Checks that MainActivity went on to the web fallback for url, and that the fallback shows it. */
    private void assertWebFallback(MainActivity main, String url) {
        Intent intent = started(main);
        assertEquals(WebViewFallbackActivity.class.getName(), intent.getComponent().getClassName());
        WebViewFallbackActivity web = Robolectric.buildActivity(WebViewFallbackActivity.class, intent).setup().get();
        // The fallback shows the URL both as its title and as the page loaded in its WebView.
        assertEquals(url, web.getTitle().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view_fallback)).getLastLoadedUrl());
        // Back from the fallback closes the app rather than leaving an empty screen.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void freshInstallShowsTheFormAndSignsIn() {
        // A stale account of the app's type, as left by an e-mail change, is refused and replaced.
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // A stored account whose password no longer signs in.
        accountManager.addAccountExplicitly(new Account("omar@example.com", "com.galrovik.android"), "stale", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity auto = login(main);
        // 301 is the answer to a refused automatic sign-in. MainActivity then asks again, and this
        // time the form is shown.
        assertEquals(301, shadowOf(auto).getResultCode());
        handBack(main, auto);

        LoginActivity form = login(main);
        assertTrue(texts(form).contains("Sign in"));
        ((EditText) form.findViewById(R.id.login_email_input)).setText("mira@example.com");
        ((EditText) form.findViewById(R.id.login_password_input)).setText("wrong");
        form.findViewById(R.id.login_submit_btn).performClick();
        idle();
        // A wrong password shows an error dialog, keeps the form open and signs no one in.
        assertTrue(dialogTexts().toString(), dialogTexts().size() > 0);
        assertTrue(!form.isFinishing());
        assertNull(UserSession.getUser());

        ((EditText) form.findViewById(R.id.login_password_input)).setText("mira-pass-1");
        form.findViewById(R.id.login_submit_btn).performClick();
        idle();
        // 300 is the result of a good sign-in.
        assertEquals(300, shadowOf(form).getResultCode());
        assertEquals("1", UserSession.getUser().id);
        handBack(main, form);
        // After the first sign-in the widget tutorial follows, and leaving it closes the app.
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(WidgetTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        shadowOf(main).receiveResult(tutorial, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        // The next start signs in by itself with the stored account.
        UserSession.setUser(null);
        Account[] accounts = accountManager.getAccountsByType("com.galrovik.android");
        // Still one account: the stale one was replaced, not kept alongside the new one.
        assertEquals(1, accounts.length);
        assertEquals("mira@example.com", accounts[0].name);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity second = login(again);
        // Lets the automatic sign-in finish without anyone filling in the form.
        idle();
        assertEquals(300, shadowOf(second).getResultCode());
        assertEquals("1", UserSession.getUser().id);
    }

    /** "Not now" goes on signed out, to the host's trending page in the web fallback. */
    @Test
    public void notNowOpensTrending() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        handBack(main, login(main));
        LoginActivity form = login(main);
        form.findViewById(R.id.login_skip_btn).performClick();
        // 400 is the result of "Not now".
        assertEquals(400, shadowOf(form).getResultCode());
        handBack(main, form);
        assertNull(UserSession.getUser());
        assertWebFallback(main, "https://app.example/trending");
    }

    /** An app link, as extra "permalink" or as the data of a VIEW intent, opens in the web fallback; other links don't. */
    @Test
    public void appLinksOpenInTheWebFallback() {
        signInMira();
        String link = "https://app.example/en/news/city-opens-its-first-night-tram-line-101";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("permalink", link);
        assertWebFallback(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), link);
        // The www host counts as the app's host too.
        link = "https://www.app.example/trending";
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertWebFallback(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), link);
        // Neither a host that only starts with the app's host nor a non-https scheme is an app
        // link. These start as usual and go on to the tutorial.
        for (String other : new String[] {"https://app.example.other.example/trending", "ftp://app.example/trending"}) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(other));
            Intent next = started(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
            assertEquals(other, WidgetTutorialActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** The tutorial pages through its five steps. */
    @Test
    public void widgetTutorialHasFivePages() {
        WidgetTutorialActivity tutorial = Robolectric.buildActivity(WidgetTutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Each page is shown without animation and the loop idles, so that page's text is in the
        // view tree before it is read.
        int[] steps = {R.string.tutorial_step0, R.string.tutorial_step1, R.string.tutorial_step2, R.string.tutorial_step3, R.string.tutorial_step4};
        for (int i = 0; i < steps.length; i++) {
            pager.setCurrentItem(i, false);
            idle();
            assertTrue(texts(tutorial).contains(tutorial.getString(steps[i])));
        }
    }

    /**
     * The manifest's authenticator is for the app's account type; its service binds, and adding an account through the
     * binder, as the system does, answers with the sign-in form, which answers the request: the account on a good
     * sign-in, cancelled when left. Confirming credentials is refused as unsupported.
     */
    @Test
    public void authenticatorAddsAccountsThroughTheForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(service.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
        // Moves to the first start tag, the authenticator element, so its attributes can be read.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // accountType is a string resource reference, so the text is read through the resource ID.
        assertEquals("com.galrovik.android", app.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));

        // The authenticator's binder refuses callers that lack this permission.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
        // Replies in the order they arrive: result Bundles, and error codes as Integers.
        final List<Object> replies = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                replies.add(result);
            }

            // Not recorded, so the reply indexes below count only results and errors.
            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                replies.add(code);
            }
        };
        authenticator.addAccount(response, "com.galrovik.android", null, null, new Bundle());
        // The first reply carries the form intent rather than an account.
        Intent form = ((Bundle) replies.get(0)).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), form.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, form).setup().get();
        ((EditText) login.findViewById(R.id.login_email_input)).setText("mira@example.com");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("mira-pass-1");
        login.findViewById(R.id.login_submit_btn).performClick();
        idle();
        // A good sign-in answers the same request with the new account's name and type.
        Bundle added = (Bundle) replies.get(1);
        assertEquals("mira@example.com", added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.galrovik.android", added.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // A second form from the same intent, left with "Not now", answers with a cancel error.
        Robolectric.buildActivity(LoginActivity.class, form).setup().get().findViewById(R.id.login_skip_btn).performClick();
        assertEquals(AccountManager.ERROR_CODE_CANCELED, replies.get(2));

        // Refused outright, without showing the form.
        authenticator.confirmCredentials(response, new Account("mira@example.com", "com.galrovik.android"), null);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, replies.get(3));
    }
}
