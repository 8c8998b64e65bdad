/*
 * Adapter that shows each DualAppModel as a row with its title and icon. It reads the public list
 * on every call, so changes show once the caller notifies the adapter.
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
import com.mivarex.prescreen.model.DualAppModel;

import java.util.List;

public class BSDualAppChooseAdapter extends BaseAdapter {

    private Context mContext;
    public List<DualAppModel> mDualAppModels;

    public BSDualAppChooseAdapter(Context context, List<DualAppModel> dualAppModelList) {
        mDualAppModels = dualAppModelList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDualAppModels.size();
    }

    @Override
    public Object getItem(int i) {
        return mDualAppModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        DualAppHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bs_dual_app_choose_item,null);
            holder = new DualAppHolder();
            holder.mTitle = (TextView) convertView.findViewById(R.id.bs_dual_app_choose_title);
            holder.mIcon = (ImageView) convertView.findViewById(R.id.bs_dual_app_choose_icon);
            convertView.setTag(holder);
        }
        // The holder is read back from the tag on both paths, so new and recycled rows are bound
        // by the same code.
        holder = (DualAppHolder) convertView.getTag();
        holder.mTitle.setText(mDualAppModels.get(position).getTitle());

        // The icon is set on every bind, so a recycled row never keeps the icon of an earlier
        // item.
        holder.mIcon.setImageDrawable(mDualAppModels.get(position).getIcon());
        return convertView;
    }
    class DualAppHolder {
        private TextView mTitle;
        private ImageView mIcon;
    }
}
