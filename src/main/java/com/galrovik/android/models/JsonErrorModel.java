package com.galrovik.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents an error structure in a JSON response.
 */
public class JsonErrorModel implements Serializable
{
    /**
     * The numeric error code from the response; it stays 0 when the key is absent.
     */
    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;
}
