/*
 * List adapter for the article feed that picks one of four row layouts from each item's
 * cover_mode. Each view stores its holder as a tag keyed by its layout id. On every bind, getView
 * gives the row's delete view a click handler that opens a BSDisLikeView popup. The adapter
 * registers itself as that popup's OnCallBackListener, so callback() refreshes the list.
 */
package com.mivarex.prescreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.holder.HolderBase;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.view.BSDisLikeView;
import com.mivarex.prescreen.view.imp.OnCallBackListener;

import java.util.List;

public class BSAdapter<T> extends BaseAdapter implements OnCallBackListener {
    private Context mContext;
    private List<BSArticleInfo.DataBean> mDatas;
    private static final String TAG = "VIEW";
    public static final int TYPE_NEWS_PICTURE_NON = 0;
    public static final int TYPE_NEWS_PICTURE_LARGER = 1;
    public static final int TYPE_NEWS_PICTURE_THREE = 2;
    public static final int TYPE_NEWS_PICTURE_RIGHT = 3;
    /**
     * Shared field, not per row: the holder bound last. The delete click handler keeps its own
     * row's holder.
     */
    HolderBase viewHolder = null;
    /**
     * Always this adapter; it is handed to each popup created in getView.
     */
    private OnCallBackListener callBackListener;
    private LayoutInflater mInflater;
    /**
     * The popup opened most recently, or null before the first delete click.
     */
    private BSDisLikeView bsDisLikeView;
    public BSAdapter(Context context, List<BSArticleInfo.DataBean> datas) {
        mContext = context;
        mDatas = datas;
        callBackListener = this;
        mInflater = LayoutInflater.from(context);
    }
    public BSDisLikeView getDislikeView() {
        return bsDisLikeView;
    }
    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public BSArticleInfo.DataBean getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Values 0 to 3 map to the type of the same number, and any other value falls back to 0, the
     * no-picture layout. For example, a cover_mode of 5 is shown as type 0. Every result must stay
     * below getViewTypeCount, which is 4.
     */
    @Override
    public int getItemViewType(int position) {
        int type = mDatas.get(position).getCover_mode();
        int ret = 0;
        switch (type) {
            case 0:
                ret = TYPE_NEWS_PICTURE_NON;
                break;
            case 1:
                ret = TYPE_NEWS_PICTURE_LARGER;
                break;
            case 2:
                ret = TYPE_NEWS_PICTURE_THREE;
                break;
            case 3:
                ret = TYPE_NEWS_PICTURE_RIGHT;
                break;
        }
        return ret;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    public HolderBase onCreateViewHolder(LayoutInflater inflater, int type) {
        return HolderFactory.getItemHolder(inflater, type);
    }

    /**
     * ListView offers a recycled view of the same type, but the holder is still looked up under
     * that type's layout key; if none is stored there, a fresh holder and view replace the
     * recycled one.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView;
        final BSArticleInfo.DataBean data = getItem(position);
        int type = getItemViewType(position);
        if (convertView == null) {
            viewHolder = onCreateViewHolder(mInflater, type);
            itemView = viewHolder.getConvertView();
            setViewTag(itemView, viewHolder, type);
        } else {
            itemView = convertView;
            viewHolder = getViewTag(itemView, type);
            if (viewHolder == null) {
                viewHolder = onCreateViewHolder(mInflater, type);
                itemView = viewHolder.getConvertView();
                setViewTag(itemView, viewHolder, type);
            }
        }
        viewHolder.setData(mContext, data);
        final HolderBase rowHolder = viewHolder;
        viewHolder.getDeletedView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the popup from this row's holder, not viewHolder, which belongs to the row
                // bound last.
                bsDisLikeView = new BSDisLikeView(mContext, rowHolder.getConvertView(), mDatas, position, getItem(position).getFilter_words());
                bsDisLikeView.setCallBackListener(callBackListener);
                bsDisLikeView.showDislikePopWindow(v);
            }
        });
        return itemView;
    }

    /**
     * The key is the layout resource id for the type, so a lookup under the wrong type returns
     * null rather than a holder of another layout.
     */
    private HolderBase getViewTag(View convertView, int type) {
        Object object = null;

        switch (type) {
            case TYPE_NEWS_PICTURE_NON:
                object = convertView.getTag(R.layout.bs_news_picture_non);
                break;
            case TYPE_NEWS_PICTURE_LARGER:
                object = convertView.getTag(R.layout.bs_news_picture_larger);
                break;
            case TYPE_NEWS_PICTURE_THREE:
                object = convertView.getTag(R.layout.bs_news_picture_three);
                break;
            case TYPE_NEWS_PICTURE_RIGHT:
                object = convertView.getTag(R.layout.bs_news_picture_right);
                break;
            default:
                object = null;
                break;
        }
        return (HolderBase) object;
    }

    private void setViewTag(View convertView, HolderBase viewHolder, int type) {

        switch (type) {
            case TYPE_NEWS_PICTURE_NON:
                convertView.setTag(R.layout.bs_news_picture_non, viewHolder);
                break;
            case TYPE_NEWS_PICTURE_LARGER:
                convertView.setTag(R.layout.bs_news_picture_larger, viewHolder);
                break;
            case TYPE_NEWS_PICTURE_THREE:
                convertView.setTag(R.layout.bs_news_picture_three, viewHolder);
                break;
            case TYPE_NEWS_PICTURE_RIGHT:
                convertView.setTag(R.layout.bs_news_picture_right, viewHolder);
                break;
        }
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so the caller must trigger the
     * refresh.
     */
    public void setNewDatas(List<BSArticleInfo.DataBean> datas) {
        this.mDatas = datas;
    }
    @Override
    public void callback() {
        notifyDataSetChanged();
    }
}
