/*
 * Shows the About screen with two buttons that hand navigation to the hosting ContentActivity. One
 * click listener, built in the constructor, serves both buttons. It drops taps that come within
 * one second of the last accepted tap, then switches on the view id to pick the code it passes to
 * showView. onCreate reports the screen to analytics and sends a page-view event for the current
 * language before the view is inflated.
 */
package com.galrovik.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrovik.android.R;
import com.galrovik.android.activities.ContentActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

public class AboutFragment extends Fragment {

    private final String logTag = "RS.AboutFragment";

    private View.OnClickListener clickListener;
    /**
     * Uptime in milliseconds of the last accepted tap. It starts at zero, so any tap more than one
     * second after device boot passes the check.
     */
    private long lastClickTime = 0;

    public AboutFragment() {

        // section onclick listener
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000 ) {
                    return;
                }
                // Only accepted taps reset the timer. If a tap at 5000 ms was accepted, a tap at
                // 5800 ms is dropped (800 < 1000) and one at 6100 ms goes through.
                lastClickTime = SystemClock.elapsedRealtime();

                switch (v.getId()) {
                    case R.id.about_terms_btn:
                        ((ContentActivity)getActivity()).showView(106);
                        return;
                    case R.id.about_privacy_btn:
                        ((ContentActivity)getActivity()).showView(107);
                        return;
                    default:
                        break;
                }
            }
        };
    }

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // track screen on Google Analytics
        GalroVikApplication.getAnalytics().setCurrentScreen(getActivity(), "About", null);

        // trigger page view for analytics
        AppUtils.sendTrackingEvent("Collection", "/" + UserSession.getLanguage() + "/about", getString(R.string.app_name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        Button termsBtn = (Button) view.findViewById(R.id.about_terms_btn);
        Button privacyBtn = (Button) view.findViewById(R.id.about_privacy_btn);

        termsBtn.setOnClickListener(clickListener);
        privacyBtn.setOnClickListener(clickListener);

        return view;
    }
}
