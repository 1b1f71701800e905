/*
 * Supplies the rows of the widget list from the content that GalroVikWidgetFetchService parsed and
 * the images it cached. Each row shows a verb chosen by the item's bucket, the user the item is
 * attributed to, a text, a background and a user icon. Each row also carries a fill-in intent with
 * the item's position and a permalink, which for a signed-in user includes login query parameters.
 * Category ids become display names taken from the cached category JSON or, failing that, from the
 * fetch service's static list.
 */
package com.galrovik.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.TextCodec;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.CommentModel;
import com.galrovik.android.models.TopicModel;
import com.galrovik.android.models.UserModel;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class GalroVikWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each bound intent gets its own factory, which holds the widget id from that intent.
        return new ItemFactory(getApplicationContext(), intent);
    }

    private final class ItemFactory implements RemoteViewsFactory
    {
        private Context context;
        private int widgetId;
        /**
         * A snapshot of the fetch service's static content, so later changes there only show after
         * onDataSetChanged.
         */
        private List<AbstractContentModel> items;

        private ItemFactory(Context context, Intent intent)
        {
            this.context = context;
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public final void onCreate() {
            // Starts empty, so getCount is 0 and the empty view shows when nothing has been
            // fetched yet.
            items = new ArrayList<>();
            if(!AppUtils.isEmptyList(GalroVikWidgetFetchService.getContent()))
            {
                items.addAll(GalroVikWidgetFetchService.getContent());
            }
        }

        @Override
        public final void onDataSetChanged()
        {
            // An empty or null fetch result keeps the previous rows instead of clearing the list.
            if(!AppUtils.isEmptyList(GalroVikWidgetFetchService.getContent()))
            {
                items = new ArrayList<>(GalroVikWidgetFetchService.getContent());
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public final RemoteViews getViewAt(int position) {
            // Positions past the current snapshot get the loading row instead of an index error.
            if(position >= getCount())
                return getLoadingView();
            AbstractContentModel model = items.get(position);
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
            Integer verbBase = null;
            UserModel user = null;
            String text = null;
            // Verb, user and text depend on the bucket. No bucket gives the popular verb with the
            // item title. Private and preference show the first category's localized name or the
            // app name. Acquaintance and friend show the title as shared. Conversation shows the
            // first comment. Any other bucket leaves all three null.
            if(AppUtils.isNullOrEmpty(model.getBucket()))
            {
                verbBase = R.string.tile_verb_popular;
                // Assumes at least one sharer and shows the first one.
                user = model.getSharedBy().get(0);
                text = model.getTitle();
            }
            else
            {
                switch (model.getBucket())
                {
                    case "private":
                        verbBase = R.string.tile_verb_category;
                        user = model.getSharedBy().get(0);
                        if (model.getCategories().isEmpty())
                            text = getString(R.string.app_name);
                        else
                            text = localizeCategoryName(model.getCategories().get(0));
                        break;
                    case "acquaintance":
                    case "friend":
                        verbBase = R.string.tile_verb_shared;
                        user = model.getSharedBy().get(0);
                        text = model.getTitle();
                        break;
                    case "preference":
                        verbBase = R.string.tile_verb_category;
                        user = model.getSharedBy().get(0);
                        if (model.getCategories().isEmpty())
                            text = getString(R.string.app_name);
                        else
                            text = localizeCategoryName(model.getCategories().get(0));
                        break;
                    case "conversation":
                        verbBase = R.string.tile_verb_commented;
                        // Conversation items are expected to be TopicModel instances with at least
                        // one comment.
                        TopicModel topic = (TopicModel) model;
                        CommentModel latestComment = topic.comments.get(0);
                        user = latestComment.poster;
                        text = latestComment.comment;
                        break;
                }
            }
            // A missing verb only hides the verb view; the row is still built and clickable.
            if(verbBase == null)
            {
                remoteView.setViewVisibility(R.id.widget_user_verb, View.GONE);
                Crashlytics.logException(new Exception("Widget model has no verb - id: "+model.getId()));
            }
            else
                remoteView.setTextViewText(R.id.widget_user_verb, getString(verbBase));
            // Without both a text and a user, the whole user block is hidden and no images are
            // set, so the layout's own defaults show.
            if(text == null || user == null)
            {
                remoteView.setViewVisibility(R.id.widget_user_container, View.GONE);
                Crashlytics.logException(new Exception("Widget model has no valid user - id: "+model.getId()));
            }
            else
            {
                remoteView.setTextViewText(R.id.widget_user_name, user.displayname);
                remoteView.setViewVisibility(R.id.widget_user_description, View.GONE);
                remoteView.setTextViewText(R.id.widget_content_text, text);
                // Images come only from the fetch service's cache; a missing file falls back to
                // the given drawable.
                loadCachedImage(remoteView, R.id.widget_bg, model.getIcon(), R.drawable.img_category_default);
                loadCachedImage(remoteView, R.id.widget_icon, user.getIconUrl(), R.drawable.ic_default_user_01);
            }

            Intent fillInIntent = new Intent();
            Uri.Builder builder = new Uri.Builder();
            // Login parameters are added only when the session has both an email and an auth
            // token; the email is passed through TextCodec.decodeBase64 first.
            if(UserSession.getUser() != null && UserSession.getUser().email != null && UserSession.getUser().authToken != null)
            {
                builder.appendQueryParameter("email", TextCodec.decodeBase64(UserSession.getUser().email));
                builder.appendQueryParameter("token", UserSession.getUser().authToken);
                builder.appendQueryParameter("utm_source", "widget");
                builder.appendQueryParameter("utm_medium", "widget");
            }
            else
            {
                Crashlytics.logException(new Exception("Widget creation attempted with no logged in user"));
            }
            fillInIntent.putExtra("com.galrovik.android.EXTRA_ITEM", position);
            // With no parameters appended, the encoded query is null and the permalink is used
            // bare; otherwise the query follows the permalink after a question mark, all prefixed
            // with host_domain.
            String query = builder.build().getEncodedQuery();
            fillInIntent.putExtra("permalink", context.getString(R.string.host_domain) + (query == null ? model.getPermalink() : model.getPermalink() + "?" + query));
            // Merged with the template PendingIntent that the provider sets on widget_list, so
            // MainActivity receives EXTRA_ITEM and permalink.
            remoteView.setOnClickFillInIntent(R.id.widget_container, fillInIntent);
            return remoteView;
        }

        @Override
        public final RemoteViews getLoadingView()
        {
            return new RemoteViews(context.getPackageName(), R.layout.widget_loading_item);
        }

        @Override
        public final int getViewTypeCount() {
            // Every row, including the loading row, counts as one type here, and content rows use
            // widget_list_item.
            return 1;
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions and are declared unstable, since the whole list can be replaced at
            // once.
            return position;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final void onDestroy() {

        }

        /**
         * Returns the localeName of the category whose name matches, or the id itself when there
         * is no match or no data. For example, with no cached JSON and an empty static list it
         * logs and returns the id.
         */
        private String localizeCategoryName(String id)
        {
            String name = id;
            String categoryJsonStr = GalroVikApplication.getCachedJson("categories");
            if(!AppUtils.isNullOrEmpty(categoryJsonStr))
            {
                Gson gson = new Gson();
                JsonElement jsonTree = null;
                try {
                    jsonTree = JsonParser.parseString(categoryJsonStr);
                } catch (Exception e) {
                    // Unparseable cached JSON is removed, so later lookups fall through to the
                    // static list; this call keeps the id.
                    GalroVikApplication.clearCachedJson("categories");
                }
                if(jsonTree != null && jsonTree instanceof JsonArray)
                {
                    for(JsonElement catElement : jsonTree.getAsJsonArray())
                    {
                        // The cached elements are parsed again on every lookup, and the first one
                        // whose name equals the id wins.
                        CategoryModel cat = gson.fromJson(catElement, CategoryModel.class);
                        if(cat != null && cat.name.equals(id))
                        {
                            name = cat.localeName;
                            break;
                        }
                    }
                }
            }
            else
            {
                if(!AppUtils.isEmptyList(GalroVikWidgetFetchService.getCategories()))
                {
                    for(CategoryModel cat : GalroVikWidgetFetchService.getCategories())
                    {
                        if(cat != null && cat.name.equals(id))
                        {
                            name = cat.localeName;
                            break;
                        }
                    }
                }
                else
                    Crashlytics.logException(new Exception("Widget could not grab localized name for category: " + id));
            }
            return name;
        }

        private void loadCachedImage(RemoteViews remoteView, int viewId, String imageUrl, int defaultResId)
        {
            // Looks up the file named by the URL's last path segment in the widget cache
            // directory; an empty URL, a missing file or a read error all set the default
            // resource.
            if(!AppUtils.isNullOrEmpty(imageUrl))
            {
                File file = new File(GalroVikWidgetFetchService.getWidgetCacheDir(getCacheDir()),
                        Uri.parse(imageUrl).getLastPathSegment());
                if(file.exists())
                {
                    try (FileInputStream in = new FileInputStream(file)) {
                        remoteView.setImageViewBitmap(viewId, BitmapFactory.decodeStream(in));
                    } catch (Exception ex) {
                        remoteView.setImageViewResource(viewId, defaultResId);
                        Log.d("RS.WidgetService", ex.getMessage());
                        Crashlytics.logException(ex);
                    }
                }
                else
                {
                    remoteView.setImageViewResource(viewId, defaultResId);
                }
            }
            else
            {
                remoteView.setImageViewResource(viewId, defaultResId);
            }
        }
    }
}
