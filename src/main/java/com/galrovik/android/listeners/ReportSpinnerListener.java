/*
 * Shows the free-text reason field only while the last spinner entry is selected, hiding it
 * otherwise. The send listeners use that visibility to decide where the reason comes from.
 */
package com.galrovik.android.listeners;

import android.view.View;
import android.widget.AdapterView;

final class ReportSpinnerListener implements AdapterView.OnItemSelectedListener {
    final MoreOptionsAction optionsAction;

    ReportSpinnerListener(MoreOptionsAction optionsAction) {
        this.optionsAction = optionsAction;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With five reasons the count minus one is 4, so only position 4 shows the field.
        optionsAction.reasonInput.setVisibility(
                (position == optionsAction.reasonSpinner.getAdapter().getCount() - 1) ?
                        View.VISIBLE :
                        View.GONE
        );
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // no-op
    }
}
