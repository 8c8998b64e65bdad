/*
 * Gson-mapped holder for an access token string and its expires_in number.
 */
package com.mivarex.prescreen.model;

import com.google.gson.annotations.SerializedName;

public class AccessToken {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("expires_in")
    public long expires;
}
