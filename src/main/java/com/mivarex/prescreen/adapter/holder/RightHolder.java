/*
 * Binds an article to the row with one image on the right: title, source, relative time, an
 * optional attribute label, one cover image and, for video articles, a duration label. Unlike the
 * large-picture row there is no play overlay, only the duration text. setData fills the text, then
 * starts the image load, then sets the video and clicked state. Every shown/hidden pair is reset
 * on each call because holders are reused across articles.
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

import java.util.List;

public class RightHolder  extends HolderBase {

    private TextView adReTV;
    private TextView titleTV;
    private ImageView imageIV;
    private TextView sourceTV;
    private TextView sourceTimeTV;
    private RelativeLayout dltRL;
    private boolean isVideo;
    private TextView threeTipTV;
    private View mView;
    private boolean isTipOrlabel;
    private TextView mArticleAttrTV;
    private TextView mDuration;

    public RightHolder(View view){
        mView = view;
        titleTV = mView.findViewById(R.id.bs_right_title_tv);
        imageIV = mView.findViewById(R.id.news_picture_right_iv);
        sourceTV = mView.findViewById(R.id.news_source_tv);
        sourceTimeTV = mView.findViewById(R.id.news_source_push_time_tv);
        dltRL = mView.findViewById(R.id.dlt_view);
        mArticleAttrTV = mView.findViewById(R.id.bs_tip_tv);
        // Uses the same duration id as the large layout, so bs_news_picture_right must contain a
        // view with that id or mDuration stays null.
        mDuration = mView.findViewById(R.id.news_picture_large_video_duration);

    }

    @Override
    public void setData(Context context, BSArticleInfo.DataBean articleBean) {
        titleTV.setText(articleBean.getTitle() );
        sourceTV.setText(articleBean.getSource());
        sourceTimeTV.setText(Utils.getMinute(context,articleBean.getBehot_time()));
        // Null or empty attribute text hides the label. Because this runs on every bind, a
        // recycled row shows the label only when the new article has text for it.
        if (!"".equals(Utils.getArticleAttrInfo(context,articleBean)) && Utils.getArticleAttrInfo(context,articleBean) != null) {
            mArticleAttrTV.setText(Utils.getArticleAttrInfo(context, articleBean));
            mArticleAttrTV.setVisibility(View.VISIBLE);
        }else{
            mArticleAttrTV.setVisibility(View.GONE);
        }

        loadImageTarget (context,imageIV,articleBean.getCover_image_list());

        // Video rows show the duration formatted from getVideo_duration; other rows hide it.
        if (articleBean.isHas_video()){
            mDuration.setVisibility(View.VISIBLE);
            mDuration.setText(Utils.formatDuration(articleBean.getVideo_duration()));
        }else{
            mDuration.setVisibility(View.GONE);
        }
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
        // A null coverUrlList throws on size(). A null view or an empty list only logs an error
        // and leaves the view's previous image in place.
        if (imageview != null && coverUrlList.size() != 0){
            // Only the first cover is loaded into the view.
            for (BSArticleInfo.DataBean.CoverImageListBean urlBean : coverUrlList) {
                // Unlike LargerHolder, no empty-URL check is made here, so the first entry's URL
                // goes to Glide as it is.
                Glide.with(context).load(urlBean.getUrl()).apply(RequestOptions.placeholderOf(R.drawable.default_loading_image)).into(imageview);
                break;
            }
        }else{
            Log.e(TAG,"loading list item exception,Failure");
        }
    }

    /**
     * Left empty because this layout shows a single image.
     */
    @Override
    protected void loadImageTarget(Context context, ImageView firstIv, ImageView secondIv, ImageView thirdIv, List<BSArticleInfo.DataBean.CoverImageListBean> coverUrlList) {

    }
}
