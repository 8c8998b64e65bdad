/*
 * Supplies the rows of a settings list. Each row pairs a title from one string array with the
 * subtitle at the same index in a second array, and inflated rows are recycled through a view
 * holder stored in the row's tag. The row count comes from the title array alone, so the subtitle
 * array needs at least as many entries. setFoundNewVersion picks the subtitle colour of the row at
 * position 1, and getImage indexes the public mList by position.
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

public class BSSettingsTitleSubAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mTitleContent;
    private String[] mTitleItemContent;
    public List<ImageView> mList;
    /**
     * Read only when the row at position 1 is bound in getView, so a change shows up the next time
     * that row is drawn.
     */
    private boolean mFoundNewVersion;

    public BSSettingsTitleSubAdapter(Context context,  String[] titleContent, String[] titleItemContent) {
        mContext = context;
        mTitleContent = titleContent;
        mTitleItemContent = titleItemContent;
    }

    public ImageView getImage(int position) {
        return mList.get(position);
    }

    public void setFoundNewVersion(boolean found) {
        mFoundNewVersion = found;
    }

    @Override
    public int getCount() {
        // Titles alone decide the count. mTitleItemContent is indexed with the same positions in
        // getView, so a shorter subtitle array throws ArrayIndexOutOfBoundsException there.
        return mTitleContent.length;
    }

    @Override
    public Object getItem(int i) {
        return mTitleContent[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SubTitleHolder subTitleHolder;
        // A holder is built only on a fresh inflate. A recycled convertView already carries its
        // holder in the tag, which is read back right after this block.
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bs_settings_sub_title_content_item, null);
            subTitleHolder = new SubTitleHolder();
            subTitleHolder.mContentTV = convertView.findViewById(R.id.bs_setting_sub_content_tv);
            subTitleHolder.mSubContentTV = convertView.findViewById(R.id.bs_settings_sub_info_tv);
            subTitleHolder.mSubIV = convertView.findViewById(R.id.bs_sub_title_content_iv);
            convertView.setTag(subTitleHolder);
        }
        subTitleHolder = (SubTitleHolder) convertView.getTag();
        subTitleHolder.mContentTV.setText(mTitleContent[position]);
        subTitleHolder.mSubContentTV.setText(mTitleItemContent[position]);
        // Position 1 is the only row whose subtitle colour is set here: the confirm colour when a
        // new version was found, and the list sub-text colour otherwise.
        if (position == 1) {
            subTitleHolder.mSubContentTV.setTextColor( mFoundNewVersion ?
                    mContext.getColor(R.color.bs_prescreen_search_confirm):
                    mContext.getColor(R.color.bs_prescreen_settings_text_list_item_sub));
        }
        return convertView;
    }
    /**
     * Caches the child views of one row in the row's tag, so findViewById runs once per inflated
     * view rather than on every bind.
     */
    class SubTitleHolder{
        private TextView mContentTV;
        private TextView mSubContentTV;
        private ImageView mSubIV;
    }
}
