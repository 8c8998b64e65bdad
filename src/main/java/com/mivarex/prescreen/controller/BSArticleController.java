/*
 * Connects a view to an HTTP-backed article model. Each load call is passed to a new
 * BSHttpArticleMode, with this object as the ILoadlistener, and the model's callbacks are sent
 * back to the listener the constructor received. Article and token results go to the IArticleView,
 * the string reply to a dislike goes to the IDislikeListener, and a failure goes to whichever of
 * the two is non-null. Each constructor sets only one listener field, so the caller picks a
 * constructor by the callbacks it expects.
 */
package com.mivarex.prescreen.controller;

import android.content.Context;

import com.mivarex.prescreen.model.BSAccessTokenInfo;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.model.BSHttpArticleMode;
import com.mivarex.prescreen.model.imp.IArticleModel;
import com.mivarex.prescreen.model.imp.ILoadlistener;
import com.mivarex.prescreen.ui.IArticleView;
import com.mivarex.prescreen.view.imp.IDislikeListener;

public class BSArticleController implements IBSArticleController, ILoadlistener {

    private static final String TAG = BSArticleController.class.getSimpleName();

    /**
     * Set only by the view constructor and null when the dislike-listener constructor is used.
     */
    private IArticleView iArticleView;
    private IDislikeListener iDislikeListener;
    private IArticleModel iArticleModel;


    public BSArticleController(IArticleView iArticleView) {
        this.iArticleView = iArticleView;
        iArticleModel = new BSHttpArticleMode();
    }

    public BSArticleController(IDislikeListener iDislikeListener) {
        this.iDislikeListener =iDislikeListener;
        iArticleModel = new BSHttpArticleMode();
    }


    @Override
    public void loadArticleInfo(Context context,String requestTxt) {

        iArticleModel.loadArticle(context,requestTxt,this);
    }

    @Override
    public void loadTokenInfo(Context context) {
        iArticleModel.loadToken(context,this);
    }

    @Override
    public void loadDislike(Context context, BSArticleInfo.DataBean articleInfo,String tag) {
        iArticleModel.loadDisLike(context,articleInfo,tag,this);
    }


    @Override
    public void onSuccess(String response) {
        // Delivers the reply started by loadDislike, which requires the dislike-listener
        // constructor because the field is null otherwise.
        iDislikeListener.getResponse(response);
    }

    @Override
    public void onSuccess(BSArticleInfo articleInfo) {
        iArticleView.showArticleData(articleInfo);
    }

    @Override
    public void onSuccess(BSAccessTokenInfo tokenInfo) {
        iArticleView.showTokenData(tokenInfo);
    }

    @Override
    public void onFailure(Exception e) {
        if(null != iArticleView){
            iArticleView.showLoadFailMsg(e);
        }

        if(null != iDislikeListener){
            iDislikeListener.onFailure(e);
        }

    }
}
