/*
 * Maps a topic record from server JSON through Gson: a shared item with its url, the SourceModel
 * it came from, and its comments with their count. Its getters fill the AbstractContentModel
 * contract the same way CollectionModel's do. Each returns its field except getPermalink, which
 * builds a path when the server sends none. Unlike in CollectionModel, href is public here, so
 * callers can read it directly as well as through getHref.
 */
package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a topic document structure.
 */
public class TopicModel extends AbstractContentModel
implements Serializable
{
    @SerializedName("bucket")
    private String bucket;

    @SerializedName("categories")
    public List<String> categories;

    /**
     * Kept as the string the server sends; it is not derived from the comments list.
     */
    @SerializedName("comment_count")
    public String commentCount;

    /**
     * Each entry is a CommentModel with text, poster and timestamp; the list is null when the key
     * is absent.
     */
    @SerializedName("comments")
    public List<CommentModel> comments;

    @SerializedName("date_posted")
    public PHPDateTime datePosted;

    @SerializedName("description")
    public String description;

    @SerializedName("featured_expiration")
    private PHPDateTime featuredExpiration;

    @SerializedName("href")
    public String href;

    @SerializedName("icon")
    public String icon;

    @SerializedName("id")
    public String id;

    /**
     * False when the key is absent, since Gson leaves the primitive at its default.
     */
    @SerializedName("is_liked")
    private boolean isLiked;

    @SerializedName("last_updated")
    public PHPDateTime lastUpdated;

    @SerializedName("like_count")
    public String likeCount;

    @SerializedName("permalink")
    private String permalink;

    @SerializedName("shared_by")
    public List<UserModel> sharedBy;

    /**
     * Nested source object; its own getPermalink builds a /domain/ path when the server gives
     * none.
     */
    @SerializedName("source")
    public SourceModel source;

    @SerializedName("title")
    public String title;

    @SerializedName("type")
    public String type;

    /**
     * No getter returns this field, so callers read it directly; it plays no part in href or the
     * permalink.
     */
    @SerializedName("url")
    public String url;

    /**
     * Field getters for backing fields declared above.
     */

    @Override
    public final String getBucket()
    {
        return this.bucket;
    }

    @Override
    public final List<String> getCategories()
    {
        return this.categories;
    }

    @Override
    public final PHPDateTime getDatePosted()
    {
        return this.datePosted;
    }

    @Override
    public final String getDescription()
    {
        return this.description;
    }

    @Override
    public final PHPDateTime getFeaturedExpiration()
    {
        return this.featuredExpiration;
    }

    @Override
    public final String getHref()
    {
        return this.href;
    }

    @Override
    public final String getIcon()
    {
        return this.icon;
    }

    @Override
    public final String getId()
    {
        return this.id;
    }

    @Override
    public final boolean isLiked()
    {
        return this.isLiked;
    }

    @Override
    public final String getLikeCount()
    {
        return this.likeCount;
    }

    @Override
    public final String getPermalink()
    {
        // Same fallback as CollectionModel, and an empty permalink counts as missing. For example,
        // with language ar, no categories and id 9, the path is /ar/uncategorized/<slugified
        // title>-9.
        if (AppUtils.isNullOrEmpty(this.permalink))
        {
            // Without a permalink from the server, build one from the language,
            // the first category and the slugified title.
            return new StringBuilder()
                    .append("/")
                    .append(UserSession.getLanguage())
                    .append("/")
                    .append(AppUtils.isEmptyList(this.categories)
                            ? "uncategorized"
                            : this.categories.get(0))
                    .append("/")
                    .append(AppUtils.slugify(this.title))
                    .append("-")
                    .append(this.id)
                    .toString();
        }

        return this.permalink;
    }

    @Override
    public final List<UserModel> getSharedBy()
    {
        return this.sharedBy;
    }

    @Override
    public final String getTitle()
    {
        return this.title;
    }

    @Override
    public final String getType()
    {
        return this.type;
    }
}
