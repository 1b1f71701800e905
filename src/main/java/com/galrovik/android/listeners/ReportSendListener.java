/*
 * Runs when the report dialog's send button is pressed. It reads the reason, works out the
 * content's API path, posts the report, closes the dialog and logs analytics, in that order. The
 * steps match the keyboard path in ReportEditorActionListener, so a change to one usually belongs
 * in both.
 */
package com.galrovik.android.listeners;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.galrovik.android.activities.CollectionActivity;
import com.galrovik.android.activities.TopicActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

final class ReportSendListener implements DialogInterface.OnClickListener {
    final MoreOptionsAction optionsAction;

    ReportSendListener(MoreOptionsAction optionsAction) {
        this.optionsAction = optionsAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set parameters
        String reportReason = ((optionsAction.reasonInput.getVisibility() == View.VISIBLE) ? optionsAction.reasonInput.getText() : optionsAction.reasonSpinner.getSelectedItem()).toString();
        // The reason has just been taken from the text field if it is visible, else from the
        // spinner. An empty href falls back to "topics/<id>" or "entries/<id>" by type.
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
        // Both values must be non-empty for the POST to "<path>/report" to be sent, carrying the
        // shared token, user id and reason.
        if(!AppUtils.isNullOrEmpty(reportReason) && !AppUtils.isNullOrEmpty(path)) {
            optionsAction.requestParams.put("reason", reportReason);
            new ApiTask(path + "/report", "POST", optionsAction.requestParams,
                    new ReportResponseCallback(optionsAction)).execute();
        }

        // Close dialog immediately
        optionsAction.reportDialog.dismiss();

        // Analytics event
        GalroVikApplication.getAnalytics().logEvent("report_sent", optionsAction.analyticsBundle);

        // GA event
        if(analyticsName != null) {
            // Categories logged from teaser views get "-Teaser" appended, so "Collection" becomes
            // "Collection-Teaser" outside TopicActivity and CollectionActivity.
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
}
