/*
 * Handles the report response only by passing it, with the menu's context, to ApiTask.handleError;
 * nothing else is done with the result.
 */
package com.galrovik.android.listeners;

import com.galrovik.android.core.ApiTask;
import com.galrovik.android.models.JsonResultListener;

final class ReportResponseCallback implements JsonResultListener {
    final MoreOptionsAction optionsAction;

    ReportResponseCallback(MoreOptionsAction optionsAction) {
        this.optionsAction = optionsAction;
    }

    @Override
    public void onResult(com.google.gson.JsonObject json) {
        // Only check the response for errors
        ApiTask.handleError(optionsAction.context, json);
    }
}
