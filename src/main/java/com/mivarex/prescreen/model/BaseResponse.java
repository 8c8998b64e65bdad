/*
 * Generic Gson envelope: ret carries a status code, with SUCCESS and TOKEN_ERROR naming two of its
 * values, and data holds the typed payload.
 */
package com.mivarex.prescreen.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {

    public static final int SUCCESS = 0;
    public static final int TOKEN_ERROR = 1;

    @SerializedName("msg")
    public String msg;
    @SerializedName("req_id")
    public String req_id;
    @SerializedName("ret")
    public int ret;

    @SerializedName("data")
    public T data;
}
