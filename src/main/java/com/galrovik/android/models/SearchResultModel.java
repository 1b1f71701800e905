/*
 * Holds one search hit as Gson maps it: the HTML-formatted title, snippet and URL, the plain link,
 * and a pagemap.
 */
package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Holds a single entry of a search result list.
 */
public class SearchResultModel extends AbstractSearchModel implements Serializable
{
    @SerializedName("htmlFormattedUrl")
    public String htmlFormattedUrl;

    @SerializedName("htmlSnippet")
    public String htmlSnippet;

    @SerializedName("htmlTitle")
    public String htmlTitle;

    @SerializedName("link")
    public String link;

    /**
     * Maps each pagemap type to a list of attribute maps; Gson fills the Object values with its
     * default types, so numbers come back as Double.
     */
    @SerializedName("pagemap")
    public Map<String, List<Map<String, Object>>> pagemap;
}
