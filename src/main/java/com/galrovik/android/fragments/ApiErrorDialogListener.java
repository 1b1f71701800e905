/*
 * Handles the close button of the scrape error dialogs shown by ContributeTopicFragment. It
 * dismisses the dialog, then calls finishContribute(true) on the fragment's host, which must be a
 * ContributeActivity.
 */
package com.galrovik.android.fragments;

import android.content.DialogInterface;

import com.galrovik.android.activities.ContributeActivity;

final class ApiErrorDialogListener implements DialogInterface.OnClickListener {
    final ContributeTopicFragment fragment;

    ApiErrorDialogListener(ContributeTopicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ContributeActivity activity = (ContributeActivity)this.fragment.getActivity();
        activity.finishContribute(true);
    }
}
