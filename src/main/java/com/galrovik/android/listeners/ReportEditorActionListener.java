/*
 * Sends a report when the keyboard's send action fires in the reason field. It follows the same
 * steps as ReportSendListener: read the reason, work out the API path, post the report, close the
 * dialog, then log events. Any other editor action returns false, leaving the field's default
 * handling in place.
 */
package com.galrovik.android.listeners;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.galrovik.android.activities.CollectionActivity;
import com.galrovik.android.activities.TopicActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

final class ReportEditorActionListener implements TextView.OnEditorActionListener {
    final MoreOptionsAction optionsAction;

    ReportEditorActionListener(MoreOptionsAction optionsAction) {
        this.optionsAction = optionsAction;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // Only IME_ACTION_SEND submits. The reason comes from the text field while it is visible
        // and otherwise from the selected spinner item.
        if(actionId == EditorInfo.IME_ACTION_SEND) {
            // Set parameters
            String reportReason = ((optionsAction.reasonInput.getVisibility() == View.VISIBLE) ? optionsAction.reasonInput.getText() : optionsAction.reasonSpinner.getSelectedItem()).toString();
            // An empty href falls back to "topics/" or "entries/" plus the content id, depending
            // on the type. For any other type the href is used as it is and no tracker category is
            // set.
            String path = optionsAction.content.getHref();

            // Send report
            String analyticsName = null;
            switch(optionsAction.content.getType()) {
                case "topic":
                    if(AppUtils.isNullOrEmpty(path)) {
                        path = "topics/" + optionsAction.content.getId();
                    }
                    analyticsName = "Collection";
                    break;
                case "entry":
                    if(AppUtils.isNullOrEmpty(path)) {
                        path = "entries/" + optionsAction.content.getId();
                    }
                    analyticsName = "Thread";
                    break;
            }
            // The request goes out only when both the reason and the path are non-empty; for
            // example, path "entries/42" posts to "entries/42/report". An empty typed reason skips
            // the request.
            if(!AppUtils.isNullOrEmpty(reportReason) && !AppUtils.isNullOrEmpty(path)) {
                optionsAction.requestParams.put("reason", reportReason);
                new ApiTask(path + "/report", "POST", optionsAction.requestParams,
                        new ReportResponseCallback(optionsAction)).execute();
            }

            // Close dialog immediately
            handled = true;
            // The dialog closes and "report_sent" is logged even when the request above was
            // skipped.
            optionsAction.reportDialog.dismiss();

            // Analytics event
            GalroVikApplication.getAnalytics().logEvent("report_sent", optionsAction.analyticsBundle);

            // GA event
            if(analyticsName != null) {
                // Outside TopicActivity and CollectionActivity the category gets a suffix, so
                // "Thread" becomes "Thread-Teaser".
                if(!(optionsAction.context instanceof TopicActivity) && !(optionsAction.context instanceof CollectionActivity)) {
                    analyticsName += "-Teaser";
                }
                GalroVikApplication.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(analyticsName)
                                .setAction("Report")
                                .setLabel(optionsAction.content.getId())
                                .setCustomDimension(1, UserSession.getUser().id)
                                .setCustomDimension(2, optionsAction.content.getTitle())
                                .setCustomDimension(3, optionsAction.content.getDescription())
                                .build()
                );
            }
        }
        // True only for the send action, telling the framework the action was consumed.
        return handled;
    }
}
