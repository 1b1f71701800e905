/*
 * Starts GalroVikWidgetFetchService for each widget on update. When the service broadcasts
 * DATA_FETCHED, it binds that widget's list to GalroVikWidgetService and sets a click template
 * that opens MainActivity.
 */
package com.galrovik.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.galrovik.android.R;
import com.galrovik.android.activities.MainActivity;

public class GalroVikWidgetProvider extends AppWidgetProvider {
    public final String logTag = "RS.WidgetProvider";

    /**
     * Overridable so subclasses can add extras, as the single-item variant does with the fetch
     * limit.
     */
    protected Intent createFetchIntent(Context context, int appWidgetId)
    {
        Intent fetchIntent = new Intent(context, GalroVikWidgetFetchService.class);
        fetchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return fetchIntent;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for(int appWidgetId : appWidgetIds)
        {
            Log.d(logTag, "onUpdate -- appWidgetId: "+appWidgetId);
            // Starts one fetch per widget id, and each service run reports back with that same id.
            context.startService(createFetchIntent(context, appWidgetId));
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || intent.getAction() == null)
            return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        switch (intent.getAction())
        {
            case "com.galrovik.android.DATA_FETCHED":
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                Intent widgetAdapter = new Intent(context, GalroVikWidgetService.class);
                widgetAdapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Sets the intent's own URI form as its data, so adapter intents for different
                // widget ids are not treated as equal, because extras are ignored when intents are
                // compared.
                widgetAdapter.setData(Uri.parse(widgetAdapter.toUri(Intent.URI_INTENT_SCHEME)));
                RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                widgetViews.setRemoteAdapter(R.id.widget_list, widgetAdapter);
                widgetViews.setEmptyView(R.id.widget_list, R.id.widget_empty);
                Intent clickIntent = new Intent(context, MainActivity.class);
                // Template for row clicks; each row's fill-in intent adds the item position and
                // the permalink.
                PendingIntent clickPIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                widgetViews.setPendingIntentTemplate(R.id.widget_list, clickPIntent);
                appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
                break;
        }
        // Lets the base class dispatch the standard widget actions, such as the update that
        // reaches onUpdate.
        super.onReceive(context, intent);
    }
}
