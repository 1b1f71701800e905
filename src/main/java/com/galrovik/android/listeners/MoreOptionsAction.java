/*
 * Shows a "more options" menu for a content item and carries the report flow that can follow from
 * it. A click builds an AlertDialog whose item list depends on whether the content type is "topic"
 * or "entry"; any other type gets an error message instead of items. Choosing Report inflates a
 * report dialog and stores the dialog, spinner and text field in package-visible fields. The
 * separate Report* listeners read those fields along with context, content, requestParams and
 * analyticsBundle, so showReportDialog must run before any of them fires. Every report sent from
 * one instance writes its reason into the same shared parameter map.
 */
package com.galrovik.android.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.galrovik.android.R;
import com.galrovik.android.activities.ContentActivity;
import com.galrovik.android.activities.TopicActivity;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.fragments.SuggestUserDialog;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.TopicModel;

import java.util.HashMap;

/**
 * Click listener that shows a context dependent pop-up for more options on a
 * content item
 */
public final class MoreOptionsAction extends ThrottledClickListener {

    /** Context reference for UI interactions */
    Context context;

    /** Associated content model */
    AbstractContentModel content;

    /** Report dialog */
    AlertDialog reportDialog;

    /** Reason selection */
    Spinner reasonSpinner;

    /** Reason input */
    EditText reasonInput;

    /** Web request parameters */
    HashMap<String, String> requestParams;

    /** Analytics tag */
    Bundle analyticsBundle;

    /**
     * Main constructor
     * @param content model reference
     */
    public MoreOptionsAction(Context context, AbstractContentModel content) {
        // The context is used here to build dialogs and start activities, and the report listeners
        // use it for error handling and the "-Teaser" analytics check.
        this.context = context;
        this.content = content;
        // The map is created once and reused by every report request from this instance, so each
        // new "reason" replaces the previous one.
        requestParams = new HashMap<String, String>();
        // The session user is read when the listener is built, so the token and id sent later are
        // the ones current at construction.
        requestParams.put("access_token", UserSession.getUser().accessToken);
        requestParams.put("userID", UserSession.getUser().id);

        // Built once and passed to every analytics event logged by this menu and its report
        // dialog.
        analyticsBundle = AppUtils.buildAnalyticsBundle(content);
    }

    /** @see ThrottledClickListener#onThrottledClick() */
    @Override
    public final void onThrottledClick() {
        // Build options menu
        AlertDialog.Builder poBuilder = new AlertDialog.Builder(context);
        poBuilder.setTitle(R.string.more_options);
        // Stays false only when the type matches neither case below, which makes the dialog show a
        // message instead of options.
        boolean handled = false;

        // Different options depending on item type
        switch(content.getType()) {
        case "topic":
            // "Collection actions:"
            handled = true;
            // The indexes follow the order of the collection_options array: 0 reports, 1 opens the
            // friend suggestion dialog, and any other index shares. Reordering that array changes
            // which action runs.
            poBuilder.setItems(R.array.collection_options, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case 0: // Report
                            GalroVikApplication.getAnalytics().logEvent("report_clicked", analyticsBundle);
                            showReportDialog();
                            break;
                        case 1: // Share with friends
                            GalroVikApplication.getAnalytics().logEvent("share_friends", analyticsBundle);
                            // Casting to Activity means the menu's context must be an Activity for
                            // the suggestion dialog to open.
                            SuggestUserDialog.newInstance(content).show(((Activity) context).getFragmentManager().beginTransaction(), "SuggestedUsers");
                            break;
                        default: // Share
                            // Builds a plain-text ACTION_SEND intent and lets the user pick the
                            // receiving app through a chooser titled with share_this.
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle() + " | " + context.getString(R.string.app_name));
                            // The shared text is host_domain, then the content permalink, then
                            // tracking parameters whose referred_by value is the current user's
                            // id.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.host_domain) + content.getPermalink() + "?utm_source=android&utm_medium=social&referred_by="
                                    + UserSession.getUser().id);
                            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(
                                    R.string.share_this)));
                            GalroVikApplication.getAnalytics().logEvent("share_intent_clicked", analyticsBundle);
                            break;
                    }

                    // Automatically dismiss the menu
                    dialog.dismiss();
                }
            });
            break;
        case "entry":
            // "Thread actions:"
            handled = true;
            // The entry menu has one more item than the topic menu: 0 reports, 1 opens the source
            // collection, 2 opens friend suggestions, and any other index shares.
            poBuilder.setItems(R.array.topic_options, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case 0: // Report
                            GalroVikApplication.getAnalytics().logEvent("report_clicked", analyticsBundle);
                            showReportDialog();
                            break;
                        case 1: // Open collection
                            // What "open collection" does depends on the host. Inside
                            // ContentActivity it opens the hub in place using the source id.
                            // Inside TopicActivity it relaunches the app's launch activity with
                            // FLAG_ACTIVITY_CLEAR_TOP and a permalink extra. From any other
                            // context this option does nothing.
                            if(context instanceof ContentActivity) {
                                ((ContentActivity) context).openHub(((TopicModel) content).source.id);
                            } else if(context instanceof TopicActivity) {
                                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The permalink is the host domain followed by the source's page.
                                // Casting assumes an "entry" content is a TopicModel.
                                intent.putExtra("permalink", context.getString(R.string.host_domain)
                                        + ((TopicModel) content).source.getPermalink());
                                context.startActivity(intent);
                            }
                            break;
                        case 2: // Share with friends
                            GalroVikApplication.getAnalytics().logEvent("share_friends", analyticsBundle);
                            SuggestUserDialog.newInstance(content).show(((Activity) context).getFragmentManager().beginTransaction(), "SuggestedUsers");
                            break;
                        default: // Share
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle() + " | " + context.getString(R.string.app_name));
                            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.host_domain) + content.getPermalink() + "?utm_source=android&utm_medium=social&referred_by="
                                    + UserSession.getUser().id);
                            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(
                                    R.string.share_this)));
                            GalroVikApplication.getAnalytics().logEvent("share_intent_clicked", analyticsBundle);
                            break;
                    }

                    // Automatically dismiss the menu
                    dialog.dismiss();
                }
            });
            break;
        }

        // Unknown type
        if(!handled) {
            // An unknown type still gets a titled dialog, showing the content-not-found message
            // with no selectable items.
            poBuilder.setMessage(R.string.api_error_content_not_found);
        }

        // Show menu
        poBuilder.show();

        // Re-enables the throttled listener as soon as the menu is shown; the chosen option runs
        // later in the dialog's click callback.
        enabled = true;

        // Analytics event
        GalroVikApplication.getAnalytics().logEvent("options_clicked", analyticsBundle);
    }

    /**
     * Shows "Report this"-type menu and handles submission
     */
    private void showReportDialog() {

        // Load layout
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The layout must contain report_reason_spinner and report_reason_input. Each call
        // replaces the stored views, so the listeners always read the dialog shown most recently.
        View dialogLayout = View.inflate(context, R.layout.dialog_report, null);
        reasonSpinner = (Spinner) dialogLayout.findViewById(R.id.report_reason_spinner);
        reasonInput = (EditText) dialogLayout.findViewById(R.id.report_reason_input);

        // Set controls
        ReportReasonAdapter adapter = new ReportReasonAdapter(this, context, context.getResources().getStringArray(
                R.array.dialog_report_reasons));
        // Drop-down rows use the same multiline item layout as the closed spinner.
        adapter.setDropDownViewResource(R.layout.spinner_multiline_item);
        reasonSpinner.setAdapter(adapter);
        // The spinner listener shows the text field only for the last reason. The editor listener
        // lets the keyboard's send action submit the report without pressing the positive button.
        reasonSpinner.setOnItemSelectedListener(new ReportSpinnerListener(this));
        reasonInput.setOnEditorActionListener(new ReportEditorActionListener(this));

        // Set up dialog
        builder.setTitle(R.string.dialog_report_title).setView(dialogLayout).setPositiveButton(R.string.send,
                new ReportSendListener(this)).setNegativeButton(R.string.cancel, new ReportCancelListener(this));

        // Show dialog
        reportDialog = builder.create();
        // The dialog is stored before it is shown because both send paths close it through
        // reportDialog rather than through a passed-in dialog.
        reportDialog.show();
    }
}
