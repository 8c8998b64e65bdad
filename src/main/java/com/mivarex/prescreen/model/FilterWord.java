/*
 * Gson model for one filter word: its id, name and whether it is selected.
 */
package com.mivarex.prescreen.model;

import com.google.gson.annotations.SerializedName;

public class FilterWord {
    @SerializedName("is_selected")
    public boolean isSelected;
    @SerializedName("name")
    public String name;
    @SerializedName("id")
    public String id;
}
