/*
 * Widget provider whose fetch intents carry a fetch limit of 2, so the fetch service requests two
 * entries instead of its default of six.
 */
package com.galrovik.android.widget;

import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class GalroVikWidgetProviderSingle extends GalroVikWidgetProvider {
    public final String singleLogTag = "RS.WidgetProviderSingle";

    @Override
    protected final Intent createFetchIntent(Context context, int appWidgetId) {
        Intent intent = super.createFetchIntent(context, appWidgetId);
        intent.putExtra("com.galrovik.android.FETCH_LIMIT", 2);
        return intent;
    }
}
