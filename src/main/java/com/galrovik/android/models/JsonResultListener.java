package com.galrovik.android.models;

import com.google.gson.JsonObject;

/**
 * Receives a JSON result in calling methods.
 */
public interface JsonResultListener
{
    /**
     * Called with the parsed JSON result.
     */
    void onResult(JsonObject result);
}
