/*
 * Gson model for one feed item. Each public field reads the JSON key in its SerializedName, so a
 * field can be renamed in Java but not its annotation. Keys absent from the JSON leave Java
 * defaults: null strings and lists, zero numbers, false flags.
 */
package com.mivarex.prescreen.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Article {
    /**
     * The JSON key abstract is a Java keyword, so the field is named desc.
     */
    @SerializedName("abstract")
    public String desc;
    @SerializedName("tip")
    public long tip;
    @SerializedName("source")
    public String source;
    @SerializedName("publish_time")
    public long publishTime;
    /**
     * show_url and click_url both parse into lists of ImageUrl objects, not plain strings.
     */
    @SerializedName("show_url")
    public ArrayList<ImageUrl> showUrls;
    @SerializedName("title")
    public String title;
    @SerializedName("article_url")
    public String articleUrl;
    @SerializedName("item_id")
    public long itemId;
    @SerializedName("cover_mode")
    public long coverMode;
    @SerializedName("is_stick")
    public boolean isStick;
    @SerializedName("has_video")
    public boolean hasVideo;
    @SerializedName("group_id")
    public long groupId;
    @SerializedName("behot_time")
    public long behotTime;
    /**
     * Filter words come as objects with id, name and selection state.
     */
    @SerializedName("filter_words")
    public ArrayList<FilterWord> filterWordsList;
    @SerializedName("click_url")
    public ArrayList<ImageUrl> clickUrl;
    @SerializedName("comment_count")
    public long commentCount;
    @SerializedName("download_url")
    public String downloadUrl;
    @SerializedName("ad_id")
    public long adId;
    @SerializedName("log_extra")
    public String logExtra;
    @SerializedName("tag")
    public String tag;
    @SerializedName("label")
    public String label;
    @SerializedName("cover_image_list")
    public ArrayList<CoverImage> coverImageList;
    @SerializedName("digg_count")
    public long diggCount;
    @SerializedName("share_url")
    public String shareUrl;
    @SerializedName("bury_count")
    public long buryCount;
    @SerializedName("video_watch_count")
    public long videoWatchCount;
    @SerializedName("video_duration")
    public long videoDuration;
    @SerializedName("video_id")
    public String videoId;
}
