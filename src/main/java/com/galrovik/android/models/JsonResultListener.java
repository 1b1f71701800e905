package com.galrovik.android.models;

import com.google.gson.j;

/**
 * Receives a JSON result in calling methods.
 */
public interface JsonResultListener
{
    /**
     * Called with the parsed JSON result.
     */
    void onResult(j result);
}
