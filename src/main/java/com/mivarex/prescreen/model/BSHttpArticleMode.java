/*
 * Adapts OKHttpManager's callback types to a single ILoadlistener. Each load method builds an
 * anonymous callback that forwards the result to onSuccess and any exception to onFailure, then
 * passes it with the context to the matching static OKHttpManager call. The class holds no fields,
 * so nothing is shared between requests.
 */
package com.mivarex.prescreen.model;

import android.content.Context;

import com.mivarex.prescreen.model.imp.IArticleModel;
import com.mivarex.prescreen.model.imp.ILoadlistener;
import com.mivarex.prescreen.net.okhttp.OKHttpManager;

public class BSHttpArticleMode implements IArticleModel {



    @Override
    public void loadArticle(Context context, String type, final ILoadlistener loadlistener) {

        OKHttpManager.ResultCallBack resultCallBack = new OKHttpManager.ResultCallBack(){
            @Override
            public void getArticleInfo(BSArticleInfo bsArticleInfo) {
                // onSuccess receives the parsed BSArticleInfo.
                loadlistener.onSuccess(bsArticleInfo);
            }

            @Override
            public void onFailure(Exception exception) {
                loadlistener.onFailure(exception);
            }
        };

        OKHttpManager.getArticleResultCallBack( context, type, resultCallBack);
    }


    @Override
    public void loadToken(Context context, final ILoadlistener listener) {

        OKHttpManager.TokenResultCallBack tokenResultCallBack = new OKHttpManager.TokenResultCallBack(){
            @Override
            public void getTokenInfo(BSAccessTokenInfo bsAccessTokenInfo) {
                listener.onSuccess(bsAccessTokenInfo);
            }

            @Override
            public void onFailure(Exception exception) {
                listener.onFailure(exception);
            }
        };

        OKHttpManager.getTokenResultCallBack(context, tokenResultCallBack);
    }

    @Override
    public void loadDisLike(Context context, BSArticleInfo.DataBean articleInfo, String filterWords, final ILoadlistener loadListener) {

        OKHttpManager.DisLikeResultCallBack disLikeResultCallBack = new OKHttpManager.DisLikeResultCallBack(){
            @Override
            public void getResponse(String response) {
                loadListener.onSuccess(response);
            }

            @Override
            public void onFailure(Exception exception) {
                loadListener.onFailure(exception);
            }
        };

        OKHttpManager.getDisLikeResultCallBack( context, articleInfo, filterWords, disLikeResultCallBack);
    }
}
