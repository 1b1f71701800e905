/*
 * Holds one comment as Gson maps it: its text, the posting user as a nested UserModel, and a
 * timestamp in PHPDateTime form.
 */
package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a comment document structure.
 */
public class CommentModel implements Serializable
{
    @SerializedName("comment")
    public String comment;

    @SerializedName("poster")
    public UserModel poster;

    @SerializedName("timestamp")
    public PHPDateTime timestamp;
}
