/*
 * Fetches the entries a home-screen widget lists, along with the category list and the images the
 * list items show, then broadcasts DATA_FETCHED for the widget id. onHandleIntent builds request
 * parameters from the session, may refill the static category list, and then asks for entries. The
 * entries callback parses them into the static content list, gathers image URLs, prunes the widget
 * cache directory and downloads any missing images. processedCount counts each URL once it is
 * cached, saved or failed, and checkAllLoaded sends the broadcast when that count reaches the URL
 * total. GalroVikWidgetService afterwards reads the static content, the categories and the cached
 * files.
 */
package com.galrovik.android.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.CommentModel;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.TopicModel;
import com.galrovik.android.models.UserModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalroVikWidgetFetchService extends IntentService
{
    private final String logTag = "RS.WidgetFetchService";
    /**
     * Absolute image URLs to have on disk for the current fetch, held without duplicates and
     * rebuilt in each entries callback.
     */
    List<String> imageUrls;
    /**
     * How many entries of imageUrls are finished, whether already cached, written or failed;
     * checkAllLoaded compares it with imageUrls.size().
     */
    int processedCount;
    /**
     * Stays 0 when the intent carries no widget id extra, and broadcastUpdate then sends that 0.
     */
    private int widgetId = 0;
    /**
     * Static so the lists outlive this service instance and GalroVikWidgetService can read them
     * through getCategories and getContent.
     */
    static List<CategoryModel> categories;
    static List<AbstractContentModel> content;
    private int fetchLimit;

    public GalroVikWidgetFetchService()
    {
        super("GalroVikWidgetFetchService");
    }

    public GalroVikWidgetFetchService(String name)
    {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
        {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Defaults to 6 items; GalroVikWidgetProviderSingle passes 2.
        fetchLimit = intent.getIntExtra("com.galrovik.android.FETCH_LIMIT", 6);
        HashMap<String, String> params = new HashMap<>();
        // Without a signed-in user who has an id, the request asks for the trending scope instead
        // of sending the user's token and id.
        if(UserSession.getUser() == null || UserSession.getUser().id == null)
        {
            params.put("scope", "trending");
        }
        else
        {
            params.put("access_token", UserSession.getUser().accessToken);
            params.put("userID", UserSession.getUser().id);
            params.put("widget", Boolean.toString(true));
        }
        params.put("locale", UserSession.getLanguage());
        params.put("limit", Integer.toString(fetchLimit));
        // Categories are requested only when neither the cached JSON nor the static list holds
        // any. This request is started without waiting for its result, so the entries request
        // below does not depend on it.
        if(AppUtils.isNullOrEmpty(GalroVikApplication.getCachedJson("categories")) && AppUtils.isEmptyList(categories))
        {
            Crashlytics.logException(new Exception("Widget is missing the category cache"));
            HashMap<String, String> catParams = new HashMap<>();
            catParams.put("locale", UserSession.getLanguage());
            new ApiTask("categories", catParams, new JsonResultListener() {
                @Override
                public void onResult(JsonObject json) {
                    // The list is reset before parsing, so a failed response leaves an empty list
                    // rather than the previous one.
                    categories = new ArrayList<>();
                    if(json != null && json.has("categories"))
                    {
                        Gson gson = new Gson();
                        JsonElement jsonTree = json.get("categories");
                        if(jsonTree instanceof JsonArray)
                        {
                            // The raw array is cached as JSON text; localizeCategoryName in the
                            // widget service prefers that text over the static list.
                            GalroVikApplication.cacheJson("categories", jsonTree.getAsJsonArray().toString());
                            for(JsonElement catElement : jsonTree.getAsJsonArray())
                            {
                                CategoryModel cat = gson.fromJson(catElement, CategoryModel.class);
                                if(cat != null)
                                    categories.add(cat);
                                else
                                    Crashlytics.logException(new Exception("Widget category model could not be parsed: "+catElement.toString()));
                            }
                        }
                        else
                            Crashlytics.logException(new Exception("Widget categories json not be parsed: "+jsonTree.toString()));
                    }
                    else
                        Crashlytics.logException(new Exception("Could not obtain categories for widget"));
                }
            }).execute();
        }
        // Everything after the entries are parsed happens inside this callback.
        new ApiTask("entries", params, new JsonResultListener() {
            @Override
            public void onResult(JsonObject json) {
                parseContent(json);
                // Both are reset for each response, so counts from an earlier fetch do not carry
                // over.
                imageUrls = new ArrayList<>();
                processedCount = 0;
                for(AbstractContentModel piece : content)
                {
                    String imgUrl = null;
                    // The item's own icon is collected exactly as given, without the host
                    // prefixing that is applied below to sharer and commenter images.
                    if(!AppUtils.isNullOrEmpty(piece.getIcon()) && !imageUrls.contains(piece.getIcon()))
                        imageUrls.add(piece.getIcon());
                    // Items with no bucket use the first sharer's icon, as do private, friend and
                    // preference items; conversations use the first comment's poster; any other
                    // bucket adds no second image.
                    if(AppUtils.isNullOrEmpty(piece.getBucket()))
                    {
                        List<UserModel> users = piece.getSharedBy();
                        if(!AppUtils.isEmptyList(users))
                        {
                            imgUrl = users.get(0).getIconUrl();
                        }
                    }
                    else
                    {
                        switch (piece.getBucket())
                        {
                            case "private":
                            case "friend":
                            case "preference":
                                List<UserModel> users = piece.getSharedBy();
                                if(!AppUtils.isEmptyList(users))
                                {
                                    imgUrl = users.get(0).getIconUrl();
                                }
                                break;
                            case "conversation":
                                // Assumes a conversation item was parsed as a TopicModel, which
                                // parseContent does for type entry.
                                TopicModel topic = (TopicModel)piece;
                                List<CommentModel> comments = topic.comments;
                                if(!AppUtils.isEmptyList(comments))
                                {
                                    imgUrl = comments.get(0).poster.getIconUrl();
                                }
                                break;
                        }
                    }
                    if(!AppUtils.isNullOrEmpty(imgUrl))
                    {
                        if(!imageUrls.contains(imgUrl))
                        {
                            if(imgUrl.startsWith("/contentimages/") || imgUrl.startsWith("/snapshots/")
                                    || imgUrl.startsWith("/userimages/"))
                            {
                                imgUrl = "https://media-hub.example" + imgUrl;
                            }
                            // reach the server by its address instead of its host name
                            if(GalroVikApplication.isUsingServerIp() && imgUrl.startsWith("https://media-hub.example"))
                            {
                                // Runs after the prefixing above, so relative paths are rewritten
                                // too; only the first match of the host name is replaced.
                                imgUrl = imgUrl.replaceFirst("media-hub\\.example", "203.0.113.76");
                            }
                            imageUrls.add(imgUrl);
                        }
                    }
                }
                // clean cache dir from old images
                List<String> filenames = new ArrayList<>();
                // With nothing to download, the widget is told to refresh straight away and the
                // cache directory is left untouched.
                if(imageUrls.isEmpty())
                {
                    broadcastUpdate();
                    return;
                }
                for (String url : imageUrls) {
                    filenames.add(Uri.parse(url).getLastPathSegment());
                }
                // Deletes each cached file whose name is not among this fetch's images, so the
                // directory keeps only what the current list can show.
                for(File cachedFile : getWidgetCacheDir(getCacheDir()).listFiles())
                {
                    if(!filenames.contains(cachedFile.getName()))
                    {
                        if(!cachedFile.delete())
                            Log.d(logTag, "Could not delete file "+cachedFile.getName());
                    }
                }
                // load images
                for(final String url : imageUrls)
                {
                    final File file = new File(getWidgetCacheDir(getCacheDir()),
                            Uri.parse(url).getLastPathSegment());
                    // A file that is already cached counts as processed at once; if every URL is
                    // cached, the last increment here triggers the broadcast.
                    if(file.exists()) // it is already cached
                    {
                        processedCount++;
                        checkAllLoaded();
                        continue;
                    }
                    // Glide's into() must be called on the main thread, so each download is posted
                    // to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                                Glide.with(getApplicationContext())
                                        .asBitmap()
                                        .load(url)
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                                // A bitmap with no bytes is treated as a failure.
                                                // Every branch increments processedCount, so a bad
                                                // image cannot hold back the broadcast.
                                                if (bitmap.getByteCount() > 0) {
                                                    Log.d(logTag, "loaded image: " + url);
                                                    try (FileOutputStream out = new FileOutputStream(file)) {
                                                        // The image is stored as JPEG at quality 25 under
                                                        // the cache file name, whatever its source format;
                                                        // the widget reads it back with BitmapFactory.
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);
                                                        out.flush();
                                                        processedCount++;
                                                    } catch (Exception e) {
                                                        // Removes a partly written file so the next fetch
                                                        // does not count it as cached.
                                                        file.delete();
                                                        Log.d(logTag, "Exception: " + e.getMessage());
                                                        Crashlytics.logException(e);
                                                        processedCount++;
                                                    }
                                                } else {
                                                    Log.d(logTag, "failed to load image: " + url);
                                                    Crashlytics.logException(new Exception("Widget couldn't load image: " + url));
                                                    processedCount++;
                                                }
                                                Log.d(logTag, "processed: " + processedCount + ", images total: " + imageUrls.size());
                                                checkAllLoaded();
                                            }

                                            @Override
                                            public void onLoadFailed(Drawable drawable) {
                                                Log.d(logTag, "failed to load image: " + url);
                                                Crashlytics.logException(new Exception("Widget failed to load image: " + url));
                                                // Failures also count as processed; with three URLs
                                                // where one fails, the broadcast still follows the
                                                // third outcome.
                                                processedCount++;
                                                checkAllLoaded();
                                                super.onLoadFailed(drawable);
                                            }
                                        });
                            }
                        });
                }
            }
        }
        ).execute();
    }

    /**
     * Called after each URL is processed; it broadcasts once processedCount reaches
     * imageUrls.size(), e.g. 3 of 3.
     */
    final void checkAllLoaded()
    {
        if(processedCount >= imageUrls.size())
        {
            broadcastUpdate();
        }
    }

    final void broadcastUpdate()
    {
        Log.d(logTag, "broadcast widget update");
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galrovik.android.DATA_FETCHED");
        // Restricted to this app's package, so only its own provider receives DATA_FETCHED
        // together with the widget id.
        resultIntent.setPackage(getPackageName());
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        sendBroadcast(resultIntent);
    }

    /**
     * Returns cacheDir/rsWidget and creates it when absent; if creation fails, the plain cache
     * directory is returned instead, so callers get a directory to build file names on.
     */
    static public File getWidgetCacheDir(File cacheDir)
    {
        File widgetCacheDir = new File(cacheDir, "rsWidget");
        if(!widgetCacheDir.exists())
            if(!widgetCacheDir.mkdir())
                return cacheDir;
        return widgetCacheDir;
    }

    public static List<CategoryModel> getCategories() {
        return categories;
    }

    public static List<AbstractContentModel> getContent() {
        return content;
    }

    /**
     * Replaces the static content list on each call, so an empty, error or malformed response
     * leaves an empty list, which GalroVikWidgetService does not copy.
     */
    private static void parseContent(JsonObject response)
    {
        content = new ArrayList<>();
        if(response != null)
        {
            Gson gson = new Gson();
            if(response.has("content"))
            {
                JsonElement jsonTree = response.get("content");
                if(jsonTree instanceof JsonArray)
                {
                    for (JsonElement modelElement : jsonTree.getAsJsonArray())
                    {
                        AbstractContentModel model = null;
                        // Each element must be an object with a string type field. Type entry
                        // becomes a TopicModel and type topic a CollectionModel; any other type is
                        // logged and skipped.
                        String type = modelElement.getAsJsonObject().get("type").getAsString();
                        switch (type)
                        {
                            case "entry":
                                model = gson.fromJson(modelElement, TopicModel.class);
                                break;
                            case "topic":
                                model = gson.fromJson(modelElement, CollectionModel.class);
                                break;
                        }
                        if(model != null)
                            content.add(model);
                        else
                            Crashlytics.logException(new Exception("Widget content model could not be parsed: " + modelElement.toString()));
                    }
                }
                else
                    Crashlytics.logException(new Exception("Widget content json not be parsed: " + jsonTree.toString()));
            }
            else if(response.has("error"))
            {
                JsonElement jsonTree = response.get("error");
                Crashlytics.logException(new Exception("Widget content json has error: " + jsonTree.getAsString()));
            }
        }
        else
        {
            Crashlytics.logException(new Exception("Widget content json is empty"));
        }
    }
}
