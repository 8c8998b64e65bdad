/*
 * Defines what every news-row holder provides: binding an article with setData, returning its root
 * view and its delete view, and loading covers into either one image view or three. Subclasses
 * leave empty whichever loadImageTarget form their layout does not use.
 */
package com.mivarex.prescreen.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.mivarex.prescreen.model.BSArticleInfo;

import java.util.List;

/**
 * the view base ,define some common function
 */
public abstract class HolderBase {
    /**
     * Shared log tag used by subclasses when an image cannot be loaded.
     */
    static protected final String TAG = "VIEW";

    public abstract void setData(Context context, BSArticleInfo.DataBean articleBean);
    public abstract View  getConvertView();
    public abstract View  getDeletedView();
    protected abstract void loadImageTarget(final Context context, ImageView contentIv, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList);
    protected abstract void loadImageTarget(final Context context, ImageView firstIv, ImageView secondIv, ImageView thirdIv,List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList);
}
