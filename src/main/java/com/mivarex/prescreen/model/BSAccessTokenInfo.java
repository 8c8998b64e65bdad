package com.mivarex.prescreen.model;

/**
 * Gson model of the device token reply: ret 0 with data holding the token and its lifetime in
 * seconds. Field names are the JSON keys.
 */
public class BSAccessTokenInfo {

    /**
     * Gson fills the private fields by reflection, so they need no setters.
     */
    private int ret;
    private String msg;
    /**
     * This is null when the reply has no data object, so check it before reading the token.
     */
    public DataBean data;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public static class DataBean {
        private String access_token;
        /**
         * Seconds the token stays valid, counted from the reply.
         */
        private long expires_in;

        public String getAccess_token() {
            return access_token;
        }

        public long getExpires_in() {
            return expires_in;
        }
    }
}
