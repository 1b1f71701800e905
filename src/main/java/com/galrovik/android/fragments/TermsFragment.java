/*
 * Shows the bundled terms page in a WebView, with two buttons that switch the hosting
 * ContentActivity to other views. onCreate reports the screen to both analytics services, and
 * onCreateView sets up the WebView and attaches one shared click listener to both buttons. That
 * listener ignores any tap that comes within one second of the previous accepted tap, using
 * lastClickTime as its shared state.
 */
package com.galrovik.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.galrovik.android.R;
import com.galrovik.android.activities.ContentActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

public class TermsFragment extends Fragment {

    private final String logTag = "RS.TermsFragment";

    // Button double-click fix
    private long lastClickTime = 0;

    public static TermsFragment newInstance() {
        TermsFragment fragment = new TermsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "Terms of Service", null);
        // The path is built from the saved language, e.g. "en" gives "/en/terms".
        AppUtils.sendTrackingEvent("Terms of Service", "/" + UserSession.getLanguage() + "/terms",
                getString(R.string.app_name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.terms_web_view);

        Button aboutBtn = (Button) rootView.findViewById(R.id.terms_about_btn);
        Button privacyBtn = (Button) rootView.findViewById(R.id.terms_privacy_btn);

        WebSettings webSettings = webView.getSettings();

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // The terms page is read from the app's bundled assets, so it shows without a network
        // connection.
        webView.loadUrl("file:///android_asset/terms.html");
        webView.setPadding(0, 0, 0, 0);
        // Scale 1, together with overview mode and a wide view port, lets the page lay out wide
        // and open zoomed out to the view's width.
        webView.setInitialScale(1);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        aboutBtn.setOnClickListener(clickListener);
        privacyBtn.setOnClickListener(clickListener);

        return rootView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // elapsedRealtime is monotonic, so a change to the wall clock does not break the
            // one-second window; a tap 600 ms after an accepted one is dropped and the stored time
            // stays as it was.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            switch (v.getId()) {
                case R.id.terms_about_btn:
                    ((ContentActivity) getActivity()).showView(105);
                    break;
                case R.id.terms_privacy_btn:
                    ((ContentActivity) getActivity()).showView(107);
                    break;
            }
        }
    };

}
