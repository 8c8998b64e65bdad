/*
 * Binds one article to the large-picture row: title, source, relative time, an optional attribute
 * label, one cover image, and a play overlay with a duration for video articles. The constructor
 * looks up every child once. setData can run many times on the same holder as rows are recycled,
 * so each branch sets both the shown and the hidden state. The cover goes through the single-view
 * loadImageTarget, which hands the request to Glide.
 */
package com.mivarex.prescreen.adapter.holder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class LargerHolder extends HolderBase{
    private TextView adReTV;
    private TextView titleTV;
    private ImageView imageIV;
    private TextView sourceTV;
    private TextView sourceTimeTV;
    private RelativeLayout dltRL;
    private boolean isVideo;
    private LayoutInflater mInflater;
    private View mView;
    private boolean isTipOrlabel;
    private TextView mArticleAttrTV;
    private TextView mDuration;
    private View mPlayerView;

    /**
     * Expects the view inflated from bs_news_picture_larger. All lookups happen here, so setData
     * does no view-tree searches.
     */
    public LargerHolder(View view){
        mView = view;
        titleTV = mView.findViewById(R.id.news_picture_large_title_tv);
        imageIV = mView.findViewById(R.id.news_picture_large_iv);
        sourceTV = mView.findViewById(R.id.news_source_tv);
        sourceTimeTV = mView.findViewById(R.id.news_source_push_time_tv);
        dltRL = mView.findViewById(R.id.dlt_view);
        mArticleAttrTV = mView.findViewById(R.id.bs_tip_tv);
        mPlayerView = mView.findViewById(R.id.bs_larger_play_ly);
        mDuration = mView.findViewById(R.id.news_picture_large_video_duration);

    }
    @Override
    public void setData(Context context, BSArticleInfo.DataBean articleBean) {
        titleTV.setText(articleBean.getTitle());
        sourceTV.setText(articleBean.getSource());
        sourceTimeTV.setText(Utils.getMinute(context,articleBean.getBehot_time()));
        // The attribute text is fetched up to three times; an empty or null result hides the
        // label, and a text shows it again on a recycled row.
        if (!"".equals(Utils.getArticleAttrInfo(context,articleBean)) && Utils.getArticleAttrInfo(context,articleBean) != null) {
            mArticleAttrTV.setText(Utils.getArticleAttrInfo(context, articleBean));
            mArticleAttrTV.setVisibility(View.VISIBLE);
        }else{
            mArticleAttrTV.setVisibility(View.GONE);
        }
        loadImageTarget (context,imageIV,articleBean.getCover_image_list());
        // Video rows show both the play overlay and the formatted duration. Other rows hide both,
        // which clears what an earlier video article left on a recycled row.
        if (articleBean.isHas_video()){
            mPlayerView.setVisibility(View.VISIBLE);
            mDuration.setVisibility(View.VISIBLE);
            mDuration.setText(Utils.formatDuration(articleBean.getVideo_duration()));
        }else{
            mPlayerView.setVisibility(View.GONE);
            mDuration.setVisibility(View.GONE);
        }
        // Clicked articles get the selected title colour. The else branch resets the colour so a
        // recycled row does not keep it.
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
    public View getDeletedView() {
        return dltRL;
    }


    @Override
    protected void loadImageTarget(Context context, ImageView imageview, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList) {

        // coverUrlList must be non-null, since size() is called on it. A null view or an empty
        // list only logs an error, and the view keeps whatever image it showed before.
        if (imageview != null && coverUrlList.size() != 0){
            for (BSArticleInfo.DataBean.CoverImageListBean urlBean : coverUrlList) {
                // Entries with a null or empty URL are skipped, and the loop stops after the first
                // usable one; for example, covers ["", a, b] load a.
                if (!TextUtils.isEmpty(urlBean.getUrl())) {
                    // The placeholder drawable shows while Glide fetches the image.
                    Glide.with(context).load(urlBean.getUrl()).apply(RequestOptions.placeholderOf(R.drawable.default_loading_image)).into(imageview);
                    break;
                }
            }
        }else{
            Log.e(TAG,"loading list item exception,Failure");
        }
    }

    /**
     * Left empty because this layout has a single image view.
     */
    @Override
    protected void loadImageTarget(Context context, ImageView firstIv, ImageView secondIv, ImageView thirdIv, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList) {

    }
}
