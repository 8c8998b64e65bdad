/*
 * Binds an article to the three-picture row: title, source, relative time, an optional attribute
 * label, and up to three cover images. setData passes all three image views to the three-view
 * loadImageTarget, which fills them from the first three cover entries by index. The single-view
 * loadImageTarget is empty because this layout has no single image.
 */
package com.mivarex.prescreen.adapter.holder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ThreeHolder extends HolderBase {

    private TextView adReTV;
    private TextView titleTV;
    private ImageView imageFirstIV;
    private ImageView imageSecondIV;
    private ImageView imageThirdIV;
    private TextView sourceTV;
    private TextView sourceTimeTV;
    private RelativeLayout dltRL;
    private boolean isVideo;
    private View mView;
    private boolean isTipOrlabel;
    private TextView mArticleAttrTV;

    /**
     * Each of the three image views has its own id. Looking them up once here keeps repeated binds
     * free of tree searches.
     */
    public ThreeHolder(View view){
        mView = view;
        titleTV = mView.findViewById(R.id.news_picture_three_title_tv);
        imageFirstIV = mView.findViewById(R.id.news_picture_first_iv);
        imageSecondIV = mView.findViewById(R.id.news_picture_second_iv);
        imageThirdIV = mView.findViewById(R.id.news_picture_third_iv);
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
        // Null or empty attribute text hides the label; any other text is shown, so a recycled row
        // reflects the current article.
        if (!"".equals(Utils.getArticleAttrInfo(context,articleBean)) && Utils.getArticleAttrInfo(context,articleBean) != null) {
            mArticleAttrTV.setText(Utils.getArticleAttrInfo(context, articleBean));
            mArticleAttrTV.setVisibility(View.VISIBLE);
        }else{
            mArticleAttrTV.setVisibility(View.GONE);
        }
        // All three views are passed even when the article has fewer covers; the loader decides
        // how many of them to fill.
        loadImageTarget (context,imageFirstIV,imageSecondIV,imageThirdIV,articleBean.getCover_image_list());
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


    @Override
    protected void loadImageTarget(Context context, ImageView imageview, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList) {

    }

    @Override
    protected void loadImageTarget(Context context, ImageView firstIv, ImageView secondIv, ImageView thirdIv, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList) {

        // Needs all three views non-null and a non-empty list, and anything else only logs an
        // error. coverUrlList itself must be non-null, since size() is called on it.
        if (firstIv != null && secondIv != null && thirdIv != null && coverUrlList.size() != 0){
            List<ImageView> imagelist = new ArrayList<>();
            // The first cover always goes to firstIv, with no check on whether its URL is empty.
            Glide.with(context).load(coverUrlList.get(0).getUrl()).apply(RequestOptions.placeholderOf(R.drawable.default_loading_image)).into(firstIv);
            // The second and third views load only when there are at least three covers. With one
            // or two covers, only firstIv is loaded, and the other two views keep whatever they
            // showed before.
            if (coverUrlList.size() >= 3) {
                Glide.with(context).load(coverUrlList.get(1).getUrl()).apply(RequestOptions.placeholderOf(R.drawable.default_loading_image)).into(secondIv);
                Glide.with(context).load(coverUrlList.get(2).getUrl()).apply(RequestOptions.placeholderOf(R.drawable.default_loading_image)).into(thirdIv);
            }
        }else {
            Log.e(TAG,"loading list item exception,Failure");
        }
    }
}
