/*
 * Radio-button list of search engines. The choice is tracked by engine id rather than by row
 * position; it starts from the saved choice in Utils and is held only in this adapter's memory.
 */
package com.mivarex.prescreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.ConstantUtils;
import com.mivarex.prescreen.util.Utils;

public class BSSearchEngineAdapter extends BaseAdapter {
    private Context mContext;
    private ConstantUtils.SearchEngine[] mTitleContent;
    /**
     * An engine id, not a row index; it is compared with each entry's id when rows are bound.
     */
    private int selectedId;

    public BSSearchEngineAdapter(Context context, ConstantUtils.SearchEngine[] titleContent) {
        mContext = context;
        mTitleContent = titleContent;
        selectedId = Utils.getSearchEngineSelected(mContext);
    }
    @Override
    public int getCount() {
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

    /**
     * Converts a row position into that engine's id. For example, with ids {3, 7},
     * setSelectedId(1) stores 7 and row 1 becomes checked. The radios change only after the caller
     * notifies the adapter.
     */
    public void setSelectedId(int pos) {
        selectedId = mTitleContent[pos].id;
    }

    public boolean isSelectedPosition(int pos) {
        return mTitleContent[pos].id == selectedId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SubTitleHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bs_settings_search_item,null);
            holder = new SubTitleHolder();
            holder.mContentTV = (TextView) convertView.findViewById(R.id.bs_setting_search_engine_name_tv);
            holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.bs_setting_search_engine_name_iv);
            convertView.setTag(holder);
        } else {
            holder = (SubTitleHolder) convertView.getTag();
        }
        ConstantUtils.SearchEngine searchEngine = mTitleContent[position];
        holder.mContentTV.setText(searchEngine.name);
        // Set on every bind, so recycled rows do not keep a stale check mark.
        holder.mRadioButton.setChecked(selectedId==searchEngine.id);
        return convertView;
    }
    class SubTitleHolder {
        private TextView mContentTV, mSubContentTV;
        private RadioButton mRadioButton;
    }

}
