/*
 * Holds the few user fields needed for suggestions, built either from a name and e-mail alone or
 * from all five values. Equality and hashing use the identity fields only.
 */
package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Trimmed down user data model for user suggestions.
 */
public class SuggestedUserModel implements Serializable
{
    @SerializedName("displayname")
    public String displayname;

    @SerializedName("email")
    public String email;

    @SerializedName("fbid")
    private String fbid;

    @SerializedName("icon")
    public String icon;

    @SerializedName("id")
    public String id;

    /**
     * Leaves fbid, icon and id null, so such an entry equals another only when the e-mails match
     * and the other's fbid and id are null too.
     */
    public SuggestedUserModel(String displayname, String email)
    {
        this.displayname = displayname;
        this.email = email;
        this.fbid = null;
        this.icon = null;
        this.id = null;
    }

    public SuggestedUserModel(String displayname, String email,
                              String fbid, String icon, String id)
    {
        this.displayname = displayname;
        this.email = email;
        this.fbid = fbid;
        this.icon = icon;
        this.id = id;
    }

    /**
     * Requires the exact same class, so an instance of a subclass is never equal to this one.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SuggestedUserModel that = (SuggestedUserModel) o;

        // Compares email, fbid and id, where null matches only null, and ignores displayname and
        // icon. Two entries with the same e-mail and null ids but different names are therefore
        // equal.
        if (this.email != null ? !this.email.equals(that.email) : that.email != null)
            return false;
        if (this.fbid != null ? !this.fbid.equals(that.fbid) : that.fbid != null)
            return false;
        return this.id != null ? this.id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode()
    {
        // Combines the same three fields that equals compares, with 0 for null, so equal entries
        // always hash alike.
        int result = this.email != null ? this.email.hashCode() : 0;
        result = 31 * result + (this.fbid != null ? this.fbid.hashCode() : 0);
        result = 31 * result + (this.id != null ? this.id.hashCode() : 0);
        return result;
    }
}
