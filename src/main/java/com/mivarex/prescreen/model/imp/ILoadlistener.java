package com.mivarex.prescreen.model.imp;

import com.mivarex.prescreen.model.BSAccessTokenInfo;
import com.mivarex.prescreen.model.BSArticleInfo;

/**
 * Results of the article model: the raw dislike reply, an article page, a token, or a failure.
 */
public interface ILoadlistener {
    /**
     * The overload is picked at compile time by argument type, and an implementer must handle all
     * three.
     */
    void onSuccess(String response);

    void onSuccess(BSArticleInfo articleInfo);

    void onSuccess(BSAccessTokenInfo tokenInfo);

    void onFailure(Exception e);
}
