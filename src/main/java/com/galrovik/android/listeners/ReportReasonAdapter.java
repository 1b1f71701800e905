/*
 * Spinner adapter for the report reasons that lets drop-down rows wrap onto several lines instead
 * of being cut to one.
 */
package com.galrovik.android.listeners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrovik.android.R;

final class ReportReasonAdapter extends ArrayAdapter<String> {
    final MoreOptionsAction optionsAction;

    ReportReasonAdapter(MoreOptionsAction optionsAction, Context context, String[] reportReasons) {
        super(context, R.layout.spinner_multiline_item, reportReasons);
        this.optionsAction = optionsAction;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // After the base adapter builds the row, a posted Runnable turns off single-line mode on
        // its android.R.id.text1 view so long reasons wrap. The row layout must therefore hold a
        // TextView with that id.
        final View dropDownView = super.getDropDownView(position, convertView, parent);
        dropDownView.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) dropDownView.findViewById(android.R.id.text1)).setSingleLine(false);
            }
        });
        return dropDownView;
    }
}
