package com.mivarex.prescreen.model;

import java.util.List;

/**
 * Gson model of the channel list the vendor config server gives: Code 0 on success, Data.Channel
 * the news channels, each with its id and its title per language and country. Field names are the
 * JSON keys.
 */
public class BsChannelListInfo {

    /**
     * Gson matches keys case-sensitively. These capitalised names only work while they equal the
     * JSON keys exactly.
     */
    private int Code;
    private String Message;
    private DataBean Data;
    /**
     * Client side only: set when the fetched list equals the cached one.
     */
    private transient boolean dataRepeat;

    public int getCode() {
        return Code;
    }

    public String getMessage() {
        return Message;
    }

    public DataBean getData() {
        return Data;
    }

    public boolean isDataRepeat() {
        return dataRepeat;
    }

    /**
     * Gson skips transient fields. The flag never enters the toJson text that ChannelListManager
     * compares, and a parsed copy always has it false.
     */
    public void setDataRepeat(boolean dataRepeat) {
        this.dataRepeat = dataRepeat;
    }

    public static class DataBean {
        /**
         * This is null when the key is missing. ChannelListManager treats a null or empty list as
         * a failed fetch.
         */
        private List<ChannelBean> Channel;

        public List<ChannelBean> getChannel() {
            return Channel;
        }

        public static class ChannelBean {
            private String ChannelId;
            private List<LangsBean> Langs;

            public String getChannelId() {
                return ChannelId;
            }

            public List<LangsBean> getLangs() {
                return Langs;
            }

            public static class LangsBean {
                private String Country;
                private String Language;
                private String Title;

                public String getCountry() {
                    return Country;
                }

                public String getLanguage() {
                    return Language;
                }

                public String getTitle() {
                    return Title;
                }
            }
        }
    }
}
