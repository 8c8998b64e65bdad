/*
 * Lists the requests a view can make: an article lookup by request text, an access-token fetch,
 * and a tagged dislike report for one article.
 */
package com.mivarex.prescreen.controller;

import android.content.Context;

import com.mivarex.prescreen.model.BSArticleInfo;

public interface IBSArticleController {
    void loadArticleInfo(Context context, String requestTxt);
    void loadTokenInfo(Context context);
    void loadDislike(Context context, BSArticleInfo.DataBean articleInfo,String tag);
}
