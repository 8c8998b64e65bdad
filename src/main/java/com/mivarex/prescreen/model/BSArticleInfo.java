package com.mivarex.prescreen.model;

import java.util.List;

/**
 * Gson model of the article stream reply: ret is 0 on success (1 when the token is refused), msg
 * the server's message, data the articles. Field names are the JSON keys.
 */
public class BSArticleInfo {

    /**
     * Gson fills these private fields by reflection and matches names exactly.
     */
    private int ret;
    private String msg;
    /**
     * This is null when the reply has no data key. getData returns this list itself, and setData
     * replaces it.
     */
    private List<DataBean> data;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One article of the stream.
     */
    public static class DataBean {
        private long group_id;
        private long item_id;
        private String title;
        private String source;
        private String article_url;
        /**
         * 0 no picture, 1 one large picture, 2 three pictures, 3 one picture on the right.
         */
        private int cover_mode;
        /**
         * Seconds since the epoch at which the article went hot.
         */
        private long behot_time;
        private boolean has_video;
        /**
         * Video length in seconds.
         */
        private int video_duration;
        private boolean is_stick;
        /**
         * Attribute label the server gives the article (e.g. "hot"), may be empty.
         */
        private String label;
        /**
         * This and filter_words are null when their keys are missing.
         */
        private List<CoverImageListBean> cover_image_list;
        private List<FilterWordsBean> filter_words;
        /**
         * Client side only: set once the user opened the article, so its title is greyed.
         */
        private transient boolean clicked;

        public long getGroup_id() {
            return group_id;
        }

        public long getItem_id() {
            return item_id;
        }

        public String getTitle() {
            return title;
        }

        public String getSource() {
            return source;
        }

        public String getArticle_url() {
            return article_url;
        }

        public int getCover_mode() {
            return cover_mode;
        }

        /**
         * These are seconds, so multiply by 1000 before comparing with System.currentTimeMillis or
         * building a Date.
         */
        public long getBehot_time() {
            return behot_time;
        }

        public boolean isHas_video() {
            return has_video;
        }

        /**
         * These are seconds: 125 is shown as 2:05.
         */
        public int getVideo_duration() {
            return video_duration;
        }

        public boolean isIs_stick() {
            return is_stick;
        }

        public String getLabel() {
            return label;
        }

        public List<CoverImageListBean> getCover_image_list() {
            return cover_image_list;
        }

        public List<FilterWordsBean> getFilter_words() {
            return filter_words;
        }

        public boolean isClicked() {
            return clicked;
        }

        /**
         * Gson skips transient fields, so the mark never goes into JSON and is false again after
         * each parse.
         */
        public void setClicked(boolean clicked) {
            this.clicked = clicked;
        }

        public static class CoverImageListBean {
            private String url;

            public String getUrl() {
                return url;
            }
        }

        /**
         * One dislike reason; name may be "label:value" (e.g. a source to block).
         */
        public static class FilterWordsBean {
            private String id;
            private String name;
            private boolean is_selected;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
