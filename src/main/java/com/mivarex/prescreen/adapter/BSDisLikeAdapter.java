/*
 * Adapter for the list of dislike reasons, one text row per string. The background of each row is
 * chosen by its position so that the rounded corners of the list fall on the first and last rows.
 */
package com.mivarex.prescreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.prescreen.R;

import java.util.List;

public class BSDisLikeAdapter extends BaseAdapter {
    public List<ImageView> mList;
    private Context mContext;
    private List<String> mContentList;

    class SubTitleHolder {
        private TextView mContentTV, mSubContentTV;
    }

    public ImageView getImage(int position) {
        return mList.get(position);
    }

    public BSDisLikeAdapter(Context context, List<String> contentList) {
        mContext = context;
        mContentList = contentList;
    }
    @Override
    public int getCount() {
            return mContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mContentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SubTitleHolder holder;

        if (convertView == null) {
            // Inflated with no parent, so any layout params on the item's root element are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bs_news_dislike_item,null);
            holder = new SubTitleHolder();
            holder.mContentTV = (TextView) convertView.findViewById(R.id.bs_news_dislike_content_tv);
            convertView.setTag(holder);
        } else {
            holder = (SubTitleHolder) convertView.getTag();
        }
        holder.mContentTV.setText(mContentList.get(position));
        // The background is reset on every bind, because a recycled view may still carry the
        // background from another position. For three items, row 0 gets top corners, row 1 none
        // and row 2 bottom corners; a single item gets the no-corner background.
        if (mContentList.size() == 1) {
            convertView.setBackgroundResource(R.drawable.list_item_selector_bg_no_corners);
        } else if (position ==  0) {
            convertView.setBackgroundResource(R.drawable.list_item_selector_bg_top_corners);
        } else if (position == mContentList.size() - 1) {
            convertView.setBackgroundResource(R.drawable.list_item_selector_bg_bottom_corners);
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_selector_bg_no_corners);
        }
        return convertView;
    }
}
