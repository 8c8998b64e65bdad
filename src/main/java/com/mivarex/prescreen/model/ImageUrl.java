/*
 * Gson model wrapping a single string read from the url key.
 */
package com.mivarex.prescreen.model;

import com.google.gson.annotations.SerializedName;

public class ImageUrl {
    @SerializedName("url")
    public String url;
}
