package com.mivarex.prescreen.model.imp;

import android.content.Context;

import com.mivarex.prescreen.model.BSArticleInfo;

/**
 * The news requests the controller makes: one channel's articles, a device token, a dislike.
 */
public interface IArticleModel {
    /**
     * type names the channel. Results return through the listener's onSuccess overloads or
     * onFailure.
     */
    void loadArticle(Context context, String type, ILoadlistener loadlistener);

    void loadToken(Context context, ILoadlistener listener);

    void loadDisLike(Context context, BSArticleInfo.DataBean articleInfo, String filterWords,
                     ILoadlistener loadListener);
}
