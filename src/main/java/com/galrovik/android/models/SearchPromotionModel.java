package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Holds a promotion entry of a search result list.
 */
public class SearchPromotionModel extends AbstractSearchModel implements Serializable
{
    /**
     * Field names match the keys of the search response exactly, including camel case.
     */
    @SerializedName("displayLink")
    public String displayLink;

    /**
     * The title keeps its HTML markup and has to be rendered as HTML, not plain text.
     */
    @SerializedName("htmlTitle")
    public String htmlTitle;

    @SerializedName("link")
    public String link;
}
