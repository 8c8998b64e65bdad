/*
 * Gson envelope for server replies; OTAManager accepts the data only when code is 0.
 */
package com.mivarex.prescreen.upgrade;

import com.google.gson.annotations.SerializedName;

public class BaseModel<T> {

    @SerializedName("Code")
    public int code;
    @SerializedName("Message")
    public String message;
    @SerializedName("Data")
    public T data;

}
