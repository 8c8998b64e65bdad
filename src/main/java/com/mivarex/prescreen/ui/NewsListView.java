/*
 * Loads more rows on demand. onScroll records how far the visible rows reach and how many rows
 * there are. When scrolling stops, onScrollStateChanged uses those values to tell whether the last
 * row is on screen and, if so, adds the footer and asks for the next page. isLoading blocks
 * further requests until the owner calls loadComplete, so one stop at the bottom triggers one
 * request.
 */
package com.mivarex.prescreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.mivarex.prescreen.R;

/**
 * The news list: when a scroll comes to rest on the last row it shows the footer and asks its
 * ILoadListener for more; loadComplete() takes the footer away again. Scroll states are handed on
 * to its OnScrollChangeListener.
 */
public class NewsListView extends MyListView implements AbsListView.OnScrollListener {
    private static final String TAG = "NewsListView";

    /**
     * Added and removed by this class as a non-selectable footer row.
     */
    public TextView footer;
    private ILoadListener mILoadListener;
    private OnScrollChangeListener mOnScrollChangeListener;
    private boolean isLoading;
    /**
     * One past the index of the last visible row, so it equals mTotalItemCount when the bottom is
     * on screen.
     */
    private int mLastVisibleItem;
    private int mTotalItemCount;

    public NewsListView(Context context) {
        this(context, null);
    }

    public NewsListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public NewsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        footer = new TextView(context);
        footer.setText(R.string.bs_news_loading_more);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(context.getColor(R.color.bs_prescreen_settings_text_list_item_sub));
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.news_list_footer_height)));
        // The list registers itself as its own scroll listener; other code receives scroll states
        // through setOnScrollChangeListener instead.
        super.setOnScrollListener(this);
    }

    public void setInterface(ILoadListener listener) {
        mILoadListener = listener;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mOnScrollChangeListener = listener;
    }

    /**
     * The page asked for has arrived or failed.
     */
    public void loadComplete() {
        isLoading = false;
        removeFooterView(footer);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // E.g. first visible 17, visible 3, total 20 gives 20 == 20, which triggers a load; the
        // count check keeps an empty list from loading.
        if (scrollState == SCROLL_STATE_IDLE && !isLoading && mTotalItemCount > 0
                && mLastVisibleItem == mTotalItemCount) {
            isLoading = true;
            // The footer is passed as not selectable, so it cannot be clicked like a news row.
            addFooterView(footer, null, false);
            if (mILoadListener != null) {
                mILoadListener.onLoadMoreNews();
            }
        }
        // Forwarded for every state, including the stop that just started a load.
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes header and footer rows, so an added footer counts toward the
        // total.
        mLastVisibleItem = firstVisibleItem + visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    public interface ILoadListener {
        void onLoadMoreNews();
    }

    public interface OnScrollChangeListener {
        void onScrollStateChanged(AbsListView view, int scrollState);
    }
}
