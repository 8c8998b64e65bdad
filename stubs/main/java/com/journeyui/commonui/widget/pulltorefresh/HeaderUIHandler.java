// Stand-in for the vendor UI library (journeyui): the pull-to-refresh header, a title that tells
// the pull state.
package com.journeyui.commonui.widget.pulltorefresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.journeyui.commonui.R;

public class HeaderUIHandler extends RelativeLayout implements PullToRefreshLayout.OnHeaderUIListener {

    private final TextView mTitle;

    public HeaderUIHandler(Context context) {
        super(context);
        mTitle = new TextView(context);
        mTitle.setId(R.id.header_title);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setText(R.string.journeyui_pull_to_refresh);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPull(boolean overRefreshHeight) {
        mTitle.setText(overRefreshHeight ? R.string.journeyui_release_to_refresh
                : R.string.journeyui_pull_to_refresh);
    }

    @Override
    public void onRefreshBegin() {
        mTitle.setText(R.string.journeyui_refreshing);
    }

    @Override
    public void onRefreshComplete() {
        mTitle.setText(R.string.journeyui_pull_to_refresh);
    }
}
