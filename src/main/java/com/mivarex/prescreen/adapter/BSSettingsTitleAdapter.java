/*
 * Adapter that shows setting titles, each with a switch. The starting state of each switch comes
 * from the Utils preference that getState matches to its position. Every switch that gets inflated
 * is also collected in mSwitchList for callers to reach through getSwitch.
 */
package com.mivarex.prescreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BSSettingsTitleAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mTitleContent;
    /**
     * Filled in the order rows are inflated, so index n is the switch of the nth view created;
     * recycling adds no entries.
     */
    public List<CompoundButton> mSwitchList;

    public BSSettingsTitleAdapter(Context context, String[] titleContent) {
        mContext = context;
        mTitleContent = titleContent;
        mSwitchList = new ArrayList<>();
    }

    public CompoundButton getSwitch(int position) {
        return mSwitchList.get(position);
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

    class TitleHolder {
        private TextView mContentTV;
        private CompoundButton aSwitch;
    }

    /**
     * Positions 0 to 3 each read their own preference, and every other position reads the
     * news-game preference. For example, a fifth title at position 4 shows that setting.
     */
    private boolean getState(int position) {
        boolean isCheck = false;
        switch (position) {
            case 0:
                isCheck = Utils.getContentManagerShortCut(mContext);
                break;
            case 1:
                isCheck = Utils.getContentManagerNewGameExpress(mContext);
                break;
            case 2:
                isCheck = Utils.getContentManagerRecentGame(mContext);
                break;
            case 3:
                isCheck = Utils.getContentManagerGameStatistics(mContext);
                break;
            default:
                isCheck = Utils.getContentManagerNewsGame(mContext);
                break;
        }
        return isCheck;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        TitleHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bs_settings_title_content_item,null);
            holder = new TitleHolder();
            holder.mContentTV = (TextView) convertView.findViewById(R.id.bs_setting_content_tv);
            holder.aSwitch = (CompoundButton) convertView.findViewById(R.id.bs_setting_sw);
            // The switch state is read only when a view is first inflated; a recycled view keeps
            // its current switch state, and only its title is reset below.
            boolean isSwitch = getState(position);
            if (isSwitch) {
                holder.aSwitch.setChecked(true);
            } else {
                holder.aSwitch.setChecked(false);
            }
            mSwitchList.add(holder.aSwitch);
            convertView.setTag(holder);
        } else {
             holder = (TitleHolder) convertView.getTag();
        }
        holder.mContentTV.setText(mTitleContent[position]);
        return convertView;
    }
}
