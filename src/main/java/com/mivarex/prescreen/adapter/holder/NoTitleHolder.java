/*
 * Binds an article to the text-only row: title, source, relative time, an optional attribute
 * label, and a title colour that marks clicked articles. No images are shown, so both
 * loadImageTarget forms are empty and setData never calls them. HolderFactory uses this holder for
 * every row type that is not one of the three picture types.
 */
package com.mivarex.prescreen.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.util.Utils;

import java.util.List;

public class NoTitleHolder extends HolderBase{

    private TextView adReTV;
    private TextView titleTV;
    private TextView sourceTV;
    private TextView sourceTimeTV;
    private RelativeLayout dltRL;
    private boolean isVideo;
    private View mView;
    private boolean isTipOrlabel;
    private TextView mArticleAttrTV;

    /**
     * Looks up only text views and the delete area, because this layout has no image or duration
     * views.
     */
    public NoTitleHolder(View view){
        mView = view;
        titleTV = mView.findViewById(R.id.news_no_picture_title_tv);
        sourceTV = mView.findViewById(R.id.news_source_tv);
        sourceTimeTV = mView.findViewById(R.id.news_source_push_time_tv);
        dltRL = mView.findViewById(R.id.dlt_view);
        mArticleAttrTV = mView.findViewById(R.id.bs_tip_tv);
    }

    @Override
    public void setData(Context context, BSArticleInfo.DataBean articleBean) {
        titleTV.setText(articleBean.getTitle());
        sourceTV.setText(articleBean.getSource());
        sourceTimeTV.setText(Utils.getMinute(context,articleBean.getBehot_time()));
        // Empty or null attribute text hides the label; a later article with text shows it again.
        if (!"".equals(Utils.getArticleAttrInfo(context,articleBean)) && Utils.getArticleAttrInfo(context,articleBean) != null) {
            mArticleAttrTV.setText(Utils.getArticleAttrInfo(context, articleBean));
            mArticleAttrTV.setVisibility(View.VISIBLE);
        }else{
            mArticleAttrTV.setVisibility(View.GONE);
        }
        // Both colours are set on every bind, so a recycled row does not carry over the clicked
        // colour of the previous article.
        if (articleBean.isClicked()) {
            titleTV.setTextColor(context.getResources().getColor(R.color.bs_prescreen_listview_text_title_select_color));
        }else{
            titleTV.setTextColor(context.getResources().getColor(R.color.bs_prescreen_settings_text_title));
        }
    }

    @Override
    public View getConvertView() {

        return mView;
    }

    @Override
    public View  getDeletedView() {

        return dltRL;
    }

    /**
     * Left empty because this layout has no image view to load into.
     */
    @Override
    protected void loadImageTarget(Context context, ImageView imageView, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList) {

    }

    @Override
    protected void loadImageTarget(Context context, ImageView firstIv, ImageView secondIv, ImageView thirdIv, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList) {

    }
}
