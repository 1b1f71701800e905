package com.galrovik.android.core;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.LanguageRegistry;
import com.galrovik.android.models.TopicModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers shared by the screens: text checks and formats, images,
 * analytics and the app's own links.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * A string of only spaces counts as not empty here.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * A null list counts as empty, the same as a list with no elements.
     */
    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Loads an image URL into the view; the default drawable shows while it
     * loads, on error and for a null URL.
     */
    public static void loadImage(Context context, ImageView view, String url, int defaultResId) {
        // Placeholder, error and fallback share one drawable, so a failed or missing image looks
        // the same as one still loading.
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.placeholderOf(defaultResId).error(defaultResId).fallback(defaultResId))
                .into(view);
    }

    /**
     * Sends a screen's view to the tracker.
     *
     * @param screenName name of the screen
     * @param path site path of the screen, may be null
     * @param title title of the page
     */
    public static void sendTrackingEvent(String screenName, String path, String title) {
        // Custom dimensions are addressed by index, so changing 2 moves the title into another
        // dimension of the tracker's reports.
        GalroVikApplication.getTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory(screenName)
                        .setAction("View")
                        .setLabel(path)
                        .setCustomDimension(2, title)
                        .build());
    }

    /**
     * Logs the opening of a full topic or collection.
     */
    public static void trackContentView(Context context, AbstractContentModel content) {
        GalroVikApplication.getAnalytics().logEvent("view_item", buildAnalyticsBundle(content));
        // Content must not be null here, since its permalink and title are read. Any content that
        // is not a TopicModel is tracked as "Collection".
        sendTrackingEvent(content instanceof TopicModel ? "Topic" : "Collection", content.getPermalink(),
                content.getTitle() + " | " + context.getString(R.string.app_name));
    }

    /**
     * @return the content's type and id for analytics events, or null for no content
     */
    public static Bundle buildAnalyticsBundle(AbstractContentModel content) {
        if (content == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content.getType());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, content.getId());
        return bundle;
    }

    public static Spanned fromHtmlCompat(String html) {
        // The one-argument fromHtml is deprecated from N on. The legacy mode keeps its layout, so
        // both branches give the same text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * @return the text with backslashes turned into forward slashes
     */
    public static String normalizeSeparators(String url) {
        // The url must not be null. For example "a\b\c" gives "a/b/c".
        return url.replace('\\', '/');
    }

    /**
     * Link form of a title: lower case, each run of other characters than
     * letters and digits a hyphen, e.g. "Example Site!" gives "example-site".
     */
    public static String slugify(String text) {
        // Locale.ROOT keeps the lower-casing independent of the device language. The character
        // classes keep letters and digits of any script. The last step trims hyphens left by
        // punctuation at either end, so text of only punctuation gives "".
        return text.toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", "-")
                .replaceAll("^-+|-+$", "");
    }

    /**
     * @return the count in the text, 0 when it holds none
     */
    public static int parseCount(String count) {
        // Surrounding spaces are allowed, so " 12 " gives 12. Null, "1,200" and values beyond int
        // range all give 0. Negative numbers parse.
        try {
            return Integer.parseInt(count.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String formatCount(int count) {
        return Integer.toString(count);
    }

    /**
     * @return the plural string for the count in the text, given the count as its argument
     */
    public static String getPluralCountString(Resources resources, int pluralsId, String count) {
        int number = parseCount(count);
        // The number is passed twice: once to pick the plural form and once as the format
        // argument.
        return resources.getQuantityString(pluralsId, number, number);
    }

    /**
     * As {@link #getPluralCountString}, but the zero string for a count of 0
     */
    public static String getCountString(Resources resources, int pluralsId, String count, int zeroId) {
        // Unparseable text also gets the zero string, since parseCount gives 0 for it too.
        if (parseCount(count) == 0) {
            return resources.getString(zeroId);
        }
        return getPluralCountString(resources, pluralsId, count);
    }

    /**
     * @return how many pages of the given size the items fill, the last one maybe partly
     */
    public static int pageCount(int itemCount, int pageSize) {
        // This rounds up. For example 45 items at 20 per page give (45 + 19) / 20 = 3 pages, and 0
        // items give 0 pages. A pageSize of 0 throws ArithmeticException.
        return (itemCount + pageSize - 1) / pageSize;
    }

    public static boolean isYoutubeUrl(String url) {
        return url != null && url.matches("(?i)^(https?://)?(www\\.|m\\.)?(youtube\\.com|youtu\\.be)/.*");
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was shown. The view only supplies the window token.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads a link of the app's site, absolute or a path, with or without the
     * language prefix, into the page it shows: "page" plus "id" or "name".
     * <ul>
     * <li>/about, /categories, /contribute, /privacy, /settings, /terms, /trending</li>
     * <li>/{category}: category, name</li>
     * <li>/profiles/{id}: profile, id</li>
     * <li>/domain/{slug}-{id}: hub, id</li>
     * <li>/{category}/{slug}-{id}: content, id</li>
     * </ul>
     *
     * @return the page, or null for a link of another form
     */
    public static HashMap<String, String> parseContentUrl(String url) {
        // The segments are copied so the language prefix can be removed. Host, query and fragment
        // are ignored, so a link of any host parses.
        List<String> segments = new ArrayList<String>(Uri.parse(url).getPathSegments());
        // Only the first segment is checked. A path of just a language code, e.g. "/en", leaves no
        // segments and gives null.
        if (!segments.isEmpty() && new LanguageRegistry().getCodes().contains(segments.get(0))) {
            segments.remove(0);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        if (segments.size() == 1) {
            String page = segments.get(0);
            switch (page) {
                case "about":
                case "categories":
                case "contribute":
                case "privacy":
                case "settings":
                case "terms":
                case "trending":
                    params.put("page", page);
                    break;
                default:
                    params.put("page", "category");
                    params.put("name", page);
                    break;
            }
        } else if (segments.size() == 2) {
            // A slug without a hyphen is its own id, since lastIndexOf gives -1. For example
            // "example-site-42" gives "42".
            String slug = segments.get(1);
            // The id follows the slug's last hyphen
            String id = slug.substring(slug.lastIndexOf('-') + 1);
            switch (segments.get(0)) {
                case "profiles":
                    params.put("page", "profile");
                    // Profiles take the whole segment as the id, not the part after the last
                    // hyphen.
                    params.put("id", slug);
                    break;
                case "domain":
                    params.put("page", "hub");
                    params.put("id", id);
                    break;
                default:
                    params.put("page", "content");
                    params.put("id", id);
                    break;
            }
        } else {
            // An empty path, or one of three or more segments, is not a page.
            return null;
        }
        return params;
    }
}
