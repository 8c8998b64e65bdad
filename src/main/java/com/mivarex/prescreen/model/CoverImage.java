package com.mivarex.prescreen.model;

import com.google.gson.annotations.SerializedName;

/**
 * One cover picture of a feed item (Article.coverImageList).
 */
public class CoverImage {
    /**
     * The annotation ties the field to the JSON key, so the field itself can be renamed freely.
     */
    @SerializedName("url")
    public String url;
}
