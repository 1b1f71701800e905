/*
 * Declares the accessors content models implement, so the share listeners can build a link from
 * any content's title and permalink; being Serializable lets an implementation be put into an
 * Intent extra.
 */
package com.galrovik.android.models;

import java.io.Serializable;
import java.util.List;

/**
 * Base of the content documents (topics and collections) shown in the lists.
 */
public abstract class AbstractContentModel implements Serializable
{
    public abstract String getBucket();

    public abstract List<String> getCategories();

    public abstract PHPDateTime getDatePosted();

    public abstract String getDescription();

    public abstract PHPDateTime getFeaturedExpiration();

    public abstract String getHref();

    public abstract String getIcon();

    public abstract String getId();

    public abstract boolean isLiked();

    public abstract String getLikeCount();

    /**
     * The share listeners prefix this with the host_domain string to form the shared link.
     */
    public abstract String getPermalink();

    public abstract List<UserModel> getSharedBy();

    public abstract String getTitle();

    public abstract String getType();
}
