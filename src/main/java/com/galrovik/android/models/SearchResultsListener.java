package com.galrovik.android.models;

import java.util.List;

/**
 * Receives the entries of a search in calling methods.
 */
public interface SearchResultsListener
{
    /**
     * Entries can be any AbstractSearchModel subtype, so receivers must check each entry's type.
     */
    void onResults(List<AbstractSearchModel> deserializedObjects);
}
