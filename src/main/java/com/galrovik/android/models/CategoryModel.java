/*
 * Holds a category record as Gson maps it from JSON: each field takes the key named in its
 * SerializedName.
 */
package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a category document structure.
 */
public class CategoryModel implements Serializable
{
    @SerializedName("description")
    public String description;

    @SerializedName("icon")
    public String icon;

    @SerializedName("locale")
    public String locale;

    @SerializedName("locale_name")
    public String localeName;

    /**
     * Filled from a nested JSON object using UserModel's own field mapping.
     */
    @SerializedName("manager")
    public UserModel manager;

    @SerializedName("name")
    public String name;

    @SerializedName("title")
    public String title;
}
