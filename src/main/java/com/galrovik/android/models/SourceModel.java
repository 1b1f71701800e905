/*
 * Maps a content source from JSON and gives it a permalink. It uses the server's value or, when
 * that is null or empty, a path built from the session language, the slugified name and the id.
 */
package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;

import java.io.Serializable;

/**
 * Represents a source document structure.
 */
public class SourceModel implements Serializable
{
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("url")
    public String url;

    /**
     * Backing fields for properties below.
     */

    @SerializedName("permalink")
    private String permalink;

    /**
     * Field getters for backing fields declared above.
     */

    public final String getPermalink()
    {
        // For example, with language en and id 7 the path is /en/domain/<slugified name>-7. The
        // language is read on each call, so the path tracks the current session.
        if (AppUtils.isNullOrEmpty(this.permalink))
        {
            return new StringBuilder()
                    .append("/")
                    .append(UserSession.getLanguage())
                    .append("/domain/")
                    .append(AppUtils.slugify(this.name))
                    .append("-")
                    .append(this.id)
                    .toString();
        }

        return this.permalink;
    }
}
