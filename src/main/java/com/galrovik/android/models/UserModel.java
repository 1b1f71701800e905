/*
 * Maps a user account record from JSON: tokens, profile text, counts kept as strings, and nested
 * e-mail notification flags. getIconUrl turns the stored icon path into an absolute https URL and
 * rewrites the field itself, so later reads of icon see the new value.
 */
package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;
import com.galrovik.android.applications.GalroVikApplication;

import java.io.Serializable;

/**
 * Represents a user document structure.
 */
public class UserModel implements Serializable
{
    /**
     * E-mail notification flags of the user.
     */
    public class EmailFlags implements Serializable
    {
        @SerializedName("digest")
        public boolean digest;

        @SerializedName("activity")
        public boolean activity;

        @SerializedName("follow")
        public boolean follow;

        /**
         * Writes the three flags as a JSON object in fixed key order, e.g.
         * {"digest":true,"activity":false,"follow":true}.
         */
        public String toString()
        {
            return "{\"digest\":" +
                    Boolean.toString(this.digest) + "," +
                    "\"activity\":" +
                    Boolean.toString(this.activity) + ",\"follow\":" +
                    Boolean.toString(this.follow) + "}";
        }
    }

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("auth_token")
    public String authToken;

    @SerializedName("can_email")
    public EmailFlags canEmail;

    @SerializedName("displayname")
    public String displayname;

    @SerializedName("description")
    public String description;

    @SerializedName("email")
    public String email;

    @SerializedName("fbid")
    public String fbid;

    @SerializedName("firstname")
    public String firstname;

    /**
     * Stays false when the key is missing, since Gson creates the object through the no-argument
     * constructor, which runs this initializer.
     */
    @SerializedName("followed")
    public boolean followed = false;

    @SerializedName("follower_count")
    public String followerCount;

    @SerializedName("following_count")
    public String followingCount;

    @SerializedName("icon")
    public String icon;

    @SerializedName("id")
    public String id;

    @SerializedName("share_count")
    public String shareCount;

    /**
     * Turns a relative icon URL into an absolute https one and, when the
     * application asks for it, swaps the site's host for its IP address.
     */
    public final String getIconUrl()
    {
        if (this.icon != null && this.icon.length() > 0)
        {
            // A value like //cdn.host/a.png gains https:, and one starting with /userimages/ gets
            // the site host prefixed. Any other value, including a full URL, is kept as it is.
            if (this.icon.indexOf("//") == 0)
                this.icon = ("https:" + this.icon);
            else if (this.icon.indexOf("/userimages/") == 0)
                this.icon = ("https://app.example" + this.icon);

            // Runs after the prefixing so that /userimages/ paths are swapped too. replaceFirst
            // takes a regex, hence the escaped dot.
            if (GalroVikApplication.isUsingServerIp() && this.icon.startsWith(
                    "https://app.example"))
            {
                this.icon = this.icon.replaceFirst(
                        "app\\.example", "203.0.113.76");
            }
        }

        // Null or empty icons come back unchanged.
        return this.icon;
    }
}
