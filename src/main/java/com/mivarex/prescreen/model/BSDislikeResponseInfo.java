package com.mivarex.prescreen.model;

/**
 * Gson model of the dislike reply; ret 0 means the server took the choice.
 */
public class BSDislikeResponseInfo {

    /**
     * Any ret other than 0 means the server did not take the choice.
     */
    private int ret;
    private String msg;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}
