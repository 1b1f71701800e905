package com.galrovik.android.models;

import java.io.Serializable;

/**
 * Base type of the entries in a list of search results.
 */
public abstract class AbstractSearchModel implements Serializable
{
}
