/*
 * Closes the report dialog when its negative button is pressed, without sending a request or
 * logging any event.
 */
package com.galrovik.android.listeners;

import android.content.DialogInterface;

final class ReportCancelListener implements DialogInterface.OnClickListener {
    final MoreOptionsAction optionsAction;

    ReportCancelListener(MoreOptionsAction optionsAction) {
        this.optionsAction = optionsAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
