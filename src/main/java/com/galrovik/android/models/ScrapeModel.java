package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the relevant parts of a web page scrape.
 */
public class ScrapeModel implements Serializable
{
    /**
     * An inner, non-static class, so every instance belongs to an enclosing ScrapeModel and must
     * be created through one, as in self.new ScrapeData().
     */
    public class ScrapeData
    implements Serializable
    {
        @SerializedName("category")
        public String category;

        @SerializedName("description")
        public String description;

        @SerializedName("images")
        public List<String> images;

        @SerializedName("source")
        public SourceModel source;

        @SerializedName("title")
        public String title;

        @SerializedName("url")
        public String url;
    }

    /**
     * Creates a ScrapeModel whose only image is the given URL, with a fixed
     * source and not marked as stored on the server.
     */
    public static ScrapeModel createForUrl(String url)
    {
        ScrapeModel self = new ScrapeModel();
        SourceModel source = new SourceModel();

        // Every model built here carries this fixed source name and URL, whatever the image's real
        // origin.
        source.name = "ExampleApp";
        source.url = "https://app.example";

        List<String> list = new ArrayList<>();
        list.add(url);

        // Only the images and source are set; title, description, category and url stay null.
        self.data = self.new ScrapeData();
        self.data.images = list;
        // Marks the scrape as built locally rather than received from the server.
        self.onServer = false;

        self.data.source = source;

        return self;
    }

    @SerializedName("data")
    public ScrapeData data;

    @SerializedName("page")
    public String page;

    @SerializedName("onServer")
    private boolean onServer;

    /**
     * True whenever data is present, even if all of its fields are null.
     */
    public final boolean hasData()
    {
        return this.data != null;
    }
}
