/*
 * Shows a per-tab news list, fetching pages through BSArticleController and merging each reply
 * into a list stored for that tab. Replies come back through the IArticleView callbacks and are
 * posted to a main-looper Handler, so initNewsData runs on the UI thread. Switching tabs saves the
 * old tab's scroll state in three maps keyed by tab index and restores the new tab's state. When
 * consent is missing, or a load fails with nothing to show, a panel with agree, retry and exit
 * buttons replaces the list. The flags isRefresh, isClickToRefresh, isPullRefresh and isClearData
 * are set by the refresh entry points and cleared by initNewsData or showLoadFailMsg.
 * onFinishInflate must run, and setChannelIds must supply channels, before any fetch, because
 * getHttpData indexes mChannelIds by mPosition.
 */
package com.mivarex.prescreen.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.BSAdapter;
import com.mivarex.prescreen.controller.BSArticleController;
import com.mivarex.prescreen.model.BSAccessTokenInfo;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.model.BaseResponse;
import com.mivarex.prescreen.ui.IArticleView;
import com.mivarex.prescreen.ui.NewsListView;
import com.mivarex.prescreen.util.ErrorUtils;
import com.mivarex.prescreen.util.FileIOUtils;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.SpannStringUtils;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.drwrefresh.IPullDownRefreshResetHeaderCallBackListener;
import com.mivarex.prescreen.view.imp.INewsRefreshCallBackListener;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewsContainerView extends RelativeLayout implements IArticleView
        , View.OnClickListener {
    private final static String TAG = "HTTP";
    /**
     * Values stored as the agree button's tag; onClick records consent only for TAG_AGREE, while
     * TAG_REFRESH just retries the fetch.
     */
    private final static int TAG_REFRESH = 1;//刷新
    private final static int TAG_AGREE = 2;//同意协议
    /**
     * Codes for mHandler messages; they share no space with the button tags above, so the equal
     * value 1 does not clash.
     */
    private final static int WHAT_SHOW_ARTICLE = 1;
    private final static int BS_LISTVIEW_CLICKED = 11;
    private final static int BS_NEWS_TO_REFRESH = 10010;

    /**
     * Counts TOKEN_ERROR replies in a row. initNewsData asks for a new token while the
     * pre-incremented count is below 3: the first error gives 1 and retries, the second gives 2
     * and retries, the third gives 3 and is shown as a failure.
     */
    private int mTokenRetry;

    private BSArticleController bsArticleController;
    private Context mContext;
    private NewsListView mNewsListView;

    private TextView mRefreshStateTextView;

    private BSAdapter mNewsListAdapter;
    private BSAdapter mVideoListAdapter;
    private INewsRefreshCallBackListener refreshCallBackListener;
    private IPullDownRefreshResetHeaderCallBackListener pullDownRefreshResetHeaderCallBackListener;

    private Button mAgreeBtn;
    private Button mExitBtn;
    private View mProtoNotNetWorkView;
    private TextView mProtocolAndNoNetWorkTV;
    private IUpdateNewsHeightListener mIUpdateNewsHeightListener;
    private OnProtocolAgreeListener mOnProtocolAgreeListener;

    /**
     * Articles loaded per tab index; a missing entry and an empty list both count as nothing
     * loaded (see isCurrentListEmpty).
     */
    private Map<Integer, List<BSArticleInfo.DataBean>> mListMap = new HashMap<>();
    /**
     * Index of the current tab, used for mChannelIds and for every per-tab map.
     */
    private int mPosition = 0;
    /**
     * Together with the two maps below, this is the scroll state saved per tab: first visible
     * position, the pixel top of the first child, and last visible position. setChannelIds seeds
     * zeros and setCheckPosition writes and reads them.
     */
    private Map<Integer, Integer> mSelectPositionMap = new HashMap<>();
    private Map<Integer, Integer> mFirstVisibleItemTopMap = new HashMap<>();
    private Map<Integer, Integer> mLastVisibleItemPositionMap = new HashMap<>();
    /**
     * Bound to the main looper so that replies and delayed click rebinds touch views on the UI
     * thread, in the order they were posted.
     */
    private Handler mHandler;
    /**
     * Set by getNewsDataFromHttp; when the reply arrives, the current tab's stored list is emptied
     * so that the reply replaces it instead of being appended.
     */
    private boolean isTimerToRefresh;
    /**
     * Set by clickToRefresh; initNewsData then clears the tab's list before adding the reply and
     * closes the refresh header. Both the reply path and the failure path reset it.
     */
    private boolean isRefresh;
    /**
     * Set by setPullRefresh so that a failure with an empty list still shows a toast;
     * showLoadFailMsg clears it there.
     */
    private boolean isPullRefresh;
    /**
     * True only for clickToRefresh(true), which shows the in-view refresh header; on failure this
     * chooses the header tip over a toast.
     */
    private boolean isClickToRefresh;
    private String mChannel = "game";
    private String[] mChannelIds;

    /**
     * Set by setChannelIds so that the next successful reply drops every tab's stored list;
     * cleared at the end of initNewsData.
     */
    private boolean isClearData;
    private View mLoadingView;
    /**
     * Set when cached articles were placed in the adapter; it suppresses the loading spinner for
     * the next fetch, and hasNews counts it as having news.
     */
    private boolean isLoadCache;
    /**
     * Set when contentScrollToTop starts a smooth scroll; the idle scroll state at row 0 then
     * calls scrollViewToTop once and clears it.
     */
    private boolean hasRefresh;
    private View mTitleContainer;

    /**
     * Milliseconds used by the header, list and tip animations.
     */
    private static final int BS_NEWS_REFRESH_ANIMATION_DURATION = 200;

    private View mNewsRefreshLayout;
    /**
     * Pixel heights, read in initRefreshLayout, that are used as translation distances for the
     * header and for the tip.
     */
    private int mRefreshLayoutHeight;
    /**
     * mTipAnimatorSet is replaced on each tip; mRestoreAnimatorSet is kept so that a running
     * restore is not started twice.
     */
    private AnimatorSet mTipAnimatorSet;
    private AnimatorSet mRestoreAnimatorSet;
    private int mRefreshTipsHeight;

    /**
     * Reflective handle to the list's private fling runnable; it stays null when the lookup fails,
     * and stopScroll then does nothing.
     */
    private static Field mFlingEndField = null;
    static {
        try {
            mFlingEndField = AbsListView.class.getDeclaredField("mFlingRunnable");
            mFlingEndField.setAccessible(true);

        } catch (Exception e) {
            mFlingEndField = null;
        }
    }

    /**
     * Static initializers run in textual order, so the field lookup above has already finished
     * when this block reads it.
     */
    private static Method mFlingEndMethod = null;
    static {
        if (mFlingEndField != null) {
            try {
                mFlingEndMethod = mFlingEndField.getType().getDeclaredMethod("endFling");
                mFlingEndMethod.setAccessible(true);
            } catch (Exception e) {
                mFlingEndMethod = null;
            }
        }
    }

    /**
     * Scrolls the list back to row 0, or tells the listener to scroll the outer view when the list
     * is already at the top. An empty current list does nothing.
     */
    public void contentScrollToTop() {
        if (isCurrentListEmpty()) {
            return;
        }
        View firstView = mNewsListView.getChildAt(0);
        int firstVisiblePosition = mNewsListView.getFirstVisiblePosition();
        if (firstVisiblePosition == 0) {
            if (mIUpdateNewsHeightListener != null) {
                mIUpdateNewsHeightListener.scrollViewToTop();
            }
            return;
        }

        // Jumps close first so that the smooth scroll covers at most 15 rows; for example, with
        // first visible position 40, the list jumps to 15 and then animates to 0.
        if (firstVisiblePosition > 15) {
            mNewsListView.setSelection(15);
        }
        mNewsListView.smoothScrollToPosition(0);
        hasRefresh = true;
    }

    public NewsContainerView(Context context) {
        this(context, null);

    }

    public NewsContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NewsContainerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        // Dispatches article replies, delayed row rebinds after a click, and refresh requests.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_SHOW_ARTICLE:
                        Log.d(TAG, " show Article Data ");
                        BSArticleInfo bsArticleInfo = (BSArticleInfo) msg.obj;
                        if (bsArticleInfo != null) {
                            // If the current tab has no stored list, the new local list is
                            // discarded and the reply is merged as usual.
                            if (isTimerToRefresh) {
                                isTimerToRefresh = false;
                                if (mNewsListView != null) {
                                    List<BSArticleInfo.DataBean> articleList = mListMap.get(mPosition);
                                    if (articleList == null) {
                                        articleList = new ArrayList<>();
                                    }
                                    articleList.clear();

                                }
                            }

                            initNewsData(bsArticleInfo);
                        }
                        break;
                    // Runs one second after a click: the adapter rebinds the saved row view for
                    // that position, so the row is redrawn from its bean, whose clicked flag is
                    // already set.
                    case BS_LISTVIEW_CLICKED:

                        int position = msg.arg1;
                        List<BSArticleInfo.DataBean> articleList = mListMap.get(mPosition);
                        if (articleList == null) {
                            articleList = new ArrayList<>();
                        }
                        // The delayed click message can arrive after the list has shrunk, so a
                        // position that is no longer in the list is dropped.
                        if (position >= articleList.size()) return;

                        View clickedView = (View) msg.obj;

                        mNewsListAdapter.getView(position, clickedView, mNewsListView);
                        break;
                    // Handled as a refresh without the in-view header.
                    case BS_NEWS_TO_REFRESH:
                        clickToRefresh();
                        break;
                }


            }
        };
    }


    /**
     * All child views are looked up here, so every other method that touches views needs inflation
     * to have finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView cardTitle = findViewById(R.id.card_title);
        cardTitle.setText(R.string.news_title);
        mTitleContainer = findViewById(R.id.card_title_view);


        mNewsListView = findViewById(R.id.news_list_view);
        // The adapter starts empty; each data change replaces its list through setNewDatas.
        mNewsListAdapter = new BSAdapter(getContext(), new ArrayList<BSArticleInfo.DataBean>());
        mLoadingView = findViewById(R.id.bs_loading_tips_ly);
        mProtoNotNetWorkView = findViewById(R.id.bs_news_proto_network_tips_ly);
        mProtocolAndNoNetWorkTV = findViewById(R.id.bs_news_protocol_and_network_tips);

        mAgreeBtn = findViewById(R.id.bs_news_agree_btn);
        mAgreeBtn.setOnClickListener(this);
        mExitBtn = findViewById(R.id.exit_btn);
        mExitBtn.setOnClickListener(this);

        bsArticleController = new BSArticleController(this);

        mNewsListView.setAdapter(mNewsListAdapter);
        // A load-more request for the current tab; because that tab's list is not empty,
        // initNewsData appends the reply.
        mNewsListView.setInterface(new NewsListView.ILoadListener() {
            @Override
            public void onLoadMoreNews() {
                Log.d(TAG, "onLoadMoreNews :getHttpData");
                getHttpData();
                JunkLogUtil.clickLog("/game_news/more_news");
            }
        });
        mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions past the stored list are not backed by data, so they are ignored.
                List<BSArticleInfo.DataBean> newsList = mListMap.get(mPosition);
                if (newsList == null || position >= newsList.size()) {
                    return;
                }
                BSArticleInfo.DataBean clickedBean = mNewsListAdapter.getItem(position);
                String title = getContext().getString(R.string.news_browser_title);
                String url = clickedBean.getArticle_url();
                Utils.skipBrowser(mContext, title, url);
                // mChannelIds must have been set by setChannelIds before any item click, because it
                // is indexed by mPosition.
                JunkLogUtil.newsClick(mChannelIds[mPosition]);
                // Marks the bean as clicked and schedules the delayed redraw of its row.
                updateClickItemTextColor(position, clickedBean);
            }
        });

        // The list's own scroll-state callback: a touch scroll slides a list that a tip has pushed
        // down back into place.
        mNewsListView.setOnScrollChangeListener(new NewsListView.OnScrollChangeListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    restoreListViewAnimation();
                }
                // Finishes contentScrollToTop: once the list settles at row 0, the outer view is
                // scrolled too.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && hasRefresh) {
                    if (mNewsListView.getFirstVisiblePosition() == 0) {
                        if (mIUpdateNewsHeightListener != null) {
                            mIUpdateNewsHeightListener.scrollViewToTop();
                        }
                        hasRefresh = false;
                    }


                }
            }
        });
        // The unqualified name resolves to View.OnScrollChangeListener, a different overload from
        // the NewsListView listener above, so both stay installed.
        mNewsListView.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (mIUpdateNewsHeightListener != null) {
                    // The home button shows once row 6 is in view; for example, rows 0–5 visible
                    // gives false and row 6 visible gives true.
                    boolean isShow = mNewsListView.getLastVisiblePosition() >= 6;
                    mIUpdateNewsHeightListener.showHomeButton(isShow);
                }
            }
        });

        initRefreshLayout();
    }

    /**
     * Replaces the channel list and resets each tab's saved scroll state to zero, then selects tab
     * 0. Fetching starts only when asked and when consent and network are present.
     */
    public void setChannelIds(boolean isRefresh, String... channels) {
        mChannelIds = channels;
        for (int i = 0; i < channels.length; i++) {
            mSelectPositionMap.put(i, 0);
            mFirstVisibleItemTopMap.put(i, 0);
            mLastVisibleItemPositionMap.put(i, 0);
            // Same as taking channels[0]; with an empty array, mChannel keeps its earlier value.
            if (i == 0) {
                mChannel = mChannelIds[i];
            }
        }

        mPosition = 0;
        // Marks the next successful reply to wipe the lists stored for the old channels.
        isClearData = true;
        if (isRefresh && Utils.isAgreeProtocolAndPolicy(mContext)
                && Utils.isNetworkConnected(mContext)) {
            getHttpData();
        }
    }

    /**
     * Only visible rows are handled; rows outside the window are not marked and get no delayed
     * rebind.
     */
    private void updateClickItemTextColor(int position, BSArticleInfo.DataBean clickedBean) {
        int firstPos = mNewsListView.getFirstVisiblePosition();
        int lastPos = mNewsListView.getLastVisiblePosition();
        if (position < firstPos || position > lastPos) {
            return;
        }
        clickedBean.setClicked(true);
        // Child index is position minus the first visible position; for example, position 12 with
        // row 10 first gives child 2.
        View view = mNewsListView.getChildAt(position - firstPos);
        Message msg = Message.obtain();
        msg.what = BS_LISTVIEW_CLICKED;
        msg.obj = view;
        msg.arg1 = position;
        mHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Shows cached JSON in the adapter without storing it in mListMap, so the current tab still
     * counts as empty and the next getNewsDataFromHttp fetches, without a spinner.
     */
    public void loadCacheArticleList() {
        if (Utils.isAgreeProtocolAndPolicy(mContext)
                && Utils.isNetworkConnected(mContext)) {
            isLoadCache = true;
            String cacheInfo = FileIOUtils.readArticleListFile(mContext);
            if (!TextUtils.isEmpty(cacheInfo)) {
                Gson gson = new Gson();
                BSArticleInfo bsArticleInfo = gson.fromJson(cacheInfo, BSArticleInfo.class);
                mNewsListAdapter.setNewDatas(bsArticleInfo.getData());
                mNewsListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Decides what a load request does. Without consent, the consent panel shows. Offline, the
     * no-network panel shows if the tab is empty, or a toast if this is a timer refresh. Online,
     * it fetches when the tab is empty or this is a timer refresh; otherwise it does nothing.
     */
    public void getNewsDataFromHttp(boolean isTimerToRefresh) {
        this.isTimerToRefresh = isTimerToRefresh;
        Log.d(TAG, "getNewsDataFromHttp(),isTimerToRefresh = " + isTimerToRefresh);
        if (!Utils.isAgreeProtocolAndPolicy(mContext)) {
            mProtoNotNetWorkView.setVisibility(VISIBLE);
            mNewsListView.setVisibility(GONE);
            initProtocolNoNetWork();
        } else {
            boolean isConnected = Utils.isNetworkConnected(mContext);
            if (!isConnected) {
                if (isCurrentListEmpty()) {
                    mProtoNotNetWorkView.setVisibility(VISIBLE);
                    mNewsListView.setVisibility(GONE);
                    setNoNetWorkText();
                } else if (isTimerToRefresh) {
                    Utils.showToast(mContext, R.string.bs_news_no_net_work_tips, Toast.LENGTH_SHORT);
                }

            } else {
                mProtoNotNetWorkView.setVisibility(GONE);
                if (isCurrentListEmpty()) {
                    // The spinner is skipped when cached rows are already visible; the flag is
                    // then cleared, so later empty fetches show it.
                    if (!isLoadCache) {
                        mLoadingView.setVisibility(VISIBLE);
                    }
                    isLoadCache = false;
                    getHttpData();

                } else if (isTimerToRefresh) {
                    // Dereferenced without a null check, so setRefreshNewsDataListener must have
                    // been called before a timer refresh reaches this branch.
                    refreshCallBackListener.refreshNewsCallback();
                    getHttpData();
                }
            }
        }

    }

    /**
     * Fetches articles for the current channel while the token is still valid; otherwise it
     * fetches a token first, and showTokenData then requests the articles.
     */
    private void getHttpData() {
        Context context = getContext();
        Log.d(TAG, "getHttpData()");
        if (!Utils.isTokenDue(context)) {
            bsArticleController.loadArticleInfo(context, mChannelIds[mPosition]);
        } else {
            bsArticleController.loadTokenInfo(context);
        }
    }


    /**
     * Resource id 0 removes the card background when a navigation bar is present.
     */
    public void showNavigationBar(boolean isHasNavigationBar) {
        mNewsListView.setBackgroundResource(isHasNavigationBar ? 0 : R.drawable.shape_card_content_bg);
    }

    /**
     * Posts the reply rather than handling it directly, so initNewsData always runs on the main
     * thread.
     */
    @Override
    public void showArticleData(BSArticleInfo bsArticleInfo) {
        Message msg = Message.obtain();
        msg.what = WHAT_SHOW_ARTICLE;
        msg.obj = bsArticleInfo;
        mHandler.sendMessage(msg);

    }

    @Override
    public void showTokenData(BSAccessTokenInfo bsTokenInfo) {
        // After a token reply, the page of the tab that shows is requested.
        bsArticleController.loadArticleInfo(getContext(), mChannelIds[mPosition]);
    }

    /**
     * Merges one reply into the current tab. A success needs ret SUCCESS and non-null data. Any
     * other reply retries the token on TOKEN_ERROR or reports a failure.
     */
    private void initNewsData(BSArticleInfo bsArticleInfo) {
        if (bsArticleInfo != null && bsArticleInfo.getRet() == BaseResponse.SUCCESS
                && bsArticleInfo.getData() != null) {
            if (mLoadingView.isShown()) {
                mLoadingView.setVisibility(GONE);
            }

            Log.d(TAG, "initNewsData(),newsList.size = " + bsArticleInfo.getData().size() + " w:" + mNewsListView.getMeasuredWidth() + " h:" + mNewsListView.getMeasuredHeight() + "isClearData = " + isClearData);

            // Set by setChannelIds, this drops every channel's cached list once a new channel set
            // has been given and the first reply arrives.
            if (isClearData) {
                mListMap.clear();
            }

            // A new list is saved under mPosition further down, so the first reply for a tab
            // creates its entry.
            List<BSArticleInfo.DataBean> articleList = mListMap.get(mPosition);
            if (articleList == null) {
                articleList = new ArrayList<>();
            }
            // On refresh, old rows go, and so do pending click rebinds, whose positions point at
            // those rows.
            if (isRefresh) {
                articleList.clear();
                if (mHandler.hasMessages(BS_LISTVIEW_CLICKED)) {
                    mHandler.removeMessages(BS_LISTVIEW_CLICKED);
                }
            }

            // An empty list means this is the first page: it replaces the adapter data, closes the
            // refresh header with no tip, and jumps to the top.
            if (articleList.isEmpty()) {
                articleList.addAll(bsArticleInfo.getData());
                mNewsListAdapter.setNewDatas(articleList);
                mNewsListAdapter.notifyDataSetChanged();
                if(isRefresh){
                    isRefresh=false;
                    if (pullDownRefreshResetHeaderCallBackListener != null) {
                        pullDownRefreshResetHeaderCallBackListener.resetHeaderViewCallback();
                    }
                    showRefreshComplete(0);
                }
                mNewsListView.setSelection(0);
            } else {
                // Load-more path: the page is appended after the rows already stored.
                articleList.addAll(bsArticleInfo.getData());
                mNewsListAdapter.setNewDatas(articleList);
                mNewsListAdapter.notifyDataSetChanged();
            }

            // too few items to fill the list, load another page, while pages still bring items
            if (articleList.size() <= 6 && bsArticleInfo.getData().size() > 0) {
                // For example, a first page of 4 rows gives 4 ≤ 6 and fetches again; an empty page
                // stops the chain because its size is 0.
                getHttpData();
            }
            // Clears the list's load-more state so that another page can be requested.
            mNewsListView.loadComplete();
            mListMap.put(mPosition, articleList);
            if (!mNewsListView.isShown()) {
                mNewsListView.setVisibility(VISIBLE);
            }

            if (mProtoNotNetWorkView.isShown()) {
                mProtoNotNetWorkView.setVisibility(GONE);
            }
        } else {

            // Pre-increments before comparing, which allows two token refreshes; the early return
            // skips the resets below, so the count survives until the retry's reply.
            if (bsArticleInfo != null && bsArticleInfo.getRet() == BaseResponse.TOKEN_ERROR && (++mTokenRetry) < 3) {
                bsArticleController.loadTokenInfo(getContext());
                return;
            }
            if (mLoadingView.isShown()) {
                mLoadingView.setVisibility(GONE);
            }
            // The message "data is null" is what showLoadFailMsg matches to pick the no-data text.
            showLoadFailMsg(new Exception("data is null"));
            String errorKey = ErrorUtils.getErrorCode(getContext(), bsArticleInfo.getRet());
            Log.e(TAG, "errorValue : " + errorKey);
        }
        // Reached after a success and after a failure that is not retried, ending this request's
        // state.
        mTokenRetry = 0;
        isClickToRefresh = false;
        isClearData = false;
        if (mIUpdateNewsHeightListener != null) {
            mIUpdateNewsHeightListener.updateHeight();
        }

    }


    /**
     * Handles a failed load. It closes a refresh in progress and shows a header tip for click
     * refreshes. With an empty tab, it shows the panel with text chosen by network state and by
     * the no-data message. With rows showing, it ends load-more and shows a toast.
     */
    @Override
    public void showLoadFailMsg(Exception e) {
        Log.e(TAG, "show load failure message: " + e.getMessage());
        if (mLoadingView.isShown()) {
            mLoadingView.setVisibility(GONE);
        }

        // No-data is detected only by an exact match of the message text set in initNewsData.
        boolean isNoDatas = "data is null".equals(e.getMessage());
        boolean isNetWorkConnected = Utils.isNetworkConnected(mContext);

        if (isRefresh) {
            isRefresh = false;
            if (pullDownRefreshResetHeaderCallBackListener != null) {
                pullDownRefreshResetHeaderCallBackListener.resetHeaderViewCallback();
            }

            // A header tip is shown only when clickToRefresh(true) opened the header.
            if(isClickToRefresh){

                if (!isNetWorkConnected) {
                    showRefreshComplete(R.string.refresh_network_error_tips);
                }else{
                    showRefreshComplete(R.string.refresh_error_tips);
                }

            }

        }

        // With nothing to show, the panel takes the list's place; its button becomes a retry.
        if (isCurrentListEmpty()) {
            mProtoNotNetWorkView.setVisibility(VISIBLE);
            mNewsListView.setVisibility(GONE);
            if (!isNetWorkConnected) {
                setNoNetWorkText();
            } else {
                if (isNoDatas) {
                    setNoDataExceptionText();
                } else {
                    setNetWorkExceptionText();
                }
            }

            if(isPullRefresh){
                showErrorToast(isNoDatas, isNetWorkConnected);
                isPullRefresh = false;
            }

        } else {
            // A failed load-more must still end the footer's loading state so that scrolling can
            // request again.
            if (mNewsListView.footer != null) {
                mNewsListView.loadComplete();
            }
            showErrorToast(isNoDatas, isNetWorkConnected);

        }
        // isClickToRefresh is cleared only after showErrorToast has read it, so a header tip is
        // not doubled by a toast.
        mTokenRetry = 0;
        isClickToRefresh = false;
    }


    /**
     * Toast choice: no data gives the refresh-error text, and otherwise the text depends on the
     * network: network-exception when connected, no-network when offline. Nothing is shown during
     * a header refresh.
     */
    private void showErrorToast(boolean isNoDatas, boolean isNetWorkConnected) {
        if(!isClickToRefresh) {
            int rId;
            if (isNoDatas) {
                rId = R.string.refresh_error_tips;
            } else {
                rId = isNetWorkConnected ? R.string.bs_news_net_work_exception : R.string.bs_news_no_net_work_tips;
            }
            Utils.showToast(mContext, rId, Toast.LENGTH_SHORT);
        }
    }


    /**
     * The agree button's tag must have been set by initProtocolNoNetWork or one of the set*Text
     * methods, because it is unboxed here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bs_news_agree_btn:
                // Only the consent variant records agreement; both variants then retry when
                // online.
                if ((Integer) v.getTag() == TAG_AGREE) {//同意协议、政策
                    Utils.agreeProtocolAndPolicy(getContext());
                    if (mOnProtocolAgreeListener != null) {
                        mOnProtocolAgreeListener.agree();
                    }
                    JunkLogUtil.clickLog("/home/auth/yes");
                }
                boolean isNetworkConnected = Utils.isNetworkConnected(mContext);
                if (!isNetworkConnected) {   //无网络
                    setNoNetWorkText();
                } else {
                    Log.d(TAG, " mAgree news protocol 、policy and agree start");
                    mProtoNotNetWorkView.setVisibility(GONE);
                    mLoadingView.setVisibility(VISIBLE);
                    getHttpData();
                }

                break;
            // Exit tells the listener that consent was refused.
            case R.id.exit_btn:
                if (mOnProtocolAgreeListener != null) {
                    mOnProtocolAgreeListener.exit();
                }
                JunkLogUtil.clickLog("/home/auth/no");
        }

    }


    /**
     * Sets up the panel for consent: agree tag, visible exit button and a clickable policy text.
     */
    private void initProtocolNoNetWork() {
        mAgreeBtn.setText(mContext.getText(R.string.bs_news_protocol_policy_agree));
        mAgreeBtn.setTag(TAG_AGREE);
        mExitBtn.setVisibility(VISIBLE);
        mProtocolAndNoNetWorkTV.setText(SpannStringUtils.clickProtoPolicySpan(mContext, 1));
        // LinkMovementMethod makes the spans clickable; the transparent highlight hides their
        // pressed color.
        mProtocolAndNoNetWorkTV.setMovementMethod(LinkMovementMethod.getInstance());
        mProtocolAndNoNetWorkTV.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent, mContext.getTheme()));
        JunkLogUtil.clickLog("/home/auth");
    }

    /**
     * This and the next two methods differ only in the message; each sets the retry tag and hides
     * exit.
     */
    private void setNoNetWorkText() {
        mAgreeBtn.setText(mContext.getText(R.string.bs_news_network_agree));
        mAgreeBtn.setTag(TAG_REFRESH);
        mExitBtn.setVisibility(GONE);
        mProtocolAndNoNetWorkTV.setText(mContext.getString(R.string.bs_news_no_net_work_tips));
        mProtocolAndNoNetWorkTV.setTextColor(mContext.getColor(R.color.bs_prescreen_settings_text_list_item_sub));
    }

    private void setNetWorkExceptionText() {
        mAgreeBtn.setText(mContext.getText(R.string.bs_news_network_agree));
        mAgreeBtn.setTag(TAG_REFRESH);
        mExitBtn.setVisibility(GONE);
        mProtocolAndNoNetWorkTV.setText(mContext.getString(R.string.bs_news_net_work_exception));
        mProtocolAndNoNetWorkTV.setTextColor(mContext.getColor(R.color.bs_prescreen_settings_text_list_item_sub));
    }

    private void setNoDataExceptionText() {
        mAgreeBtn.setText(mContext.getText(R.string.bs_news_network_agree));
        mAgreeBtn.setTag(TAG_REFRESH);
        mExitBtn.setVisibility(GONE);
        mProtocolAndNoNetWorkTV.setText(mContext.getString(R.string.bs_news_no_data_exception));
        mProtocolAndNoNetWorkTV.setTextColor(mContext.getColor(R.color.bs_prescreen_settings_text_list_item_sub));
    }


    /**
     * Switches tabs: it saves the old tab's scroll state, loads the new tab's stored rows, and
     * refreshes when that tab is empty or stale.
     */
    public void setCheckPosition(int selectPos) {
        // Stops a fling first, so that the saved positions are final and the fling does not carry
        // on over the new tab's rows.
        stopScroll(mNewsListView);
        View v = mNewsListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // Saved under the old mPosition, before it changes below.
        mSelectPositionMap.put(mPosition, mNewsListView.getFirstVisiblePosition());
        mFirstVisibleItemTopMap.put(mPosition, top);
        mLastVisibleItemPositionMap.put(mPosition, mNewsListView.getLastVisiblePosition());
        // mPosition changes before the data is loaded, so any fetch started there targets the new
        // tab.
        mPosition = selectPos;
        //加载缓存数据
        if (mHandler.hasMessages(BS_LISTVIEW_CLICKED)) {
            mHandler.removeMessages(BS_LISTVIEW_CLICKED);
        }
        // The three position maps are unboxed here, so setChannelIds must have filled them for
        // selectPos; otherwise this throws a NullPointerException.
        loadSelectPositionDatas(mListMap.get(selectPos), mSelectPositionMap.get(selectPos),
                mLastVisibleItemPositionMap.get(selectPos), mFirstVisibleItemTopMap.get(selectPos));

        // The click log and the exit time follow the load, so isRefreshNewsByExitTime still sees
        // the previous exit time.
        mChannel = mChannelIds[mPosition];
        JunkLogUtil.clickLog("/home/" + mChannel);
        Utils.updateExitTime(mContext);
    }


    public String getChannel() {
        return mChannel;
    }

    /**
     * Shows a tab's stored rows. With no rows, it shows the spinner and refreshes. Stale rows by
     * exit time trigger a refresh with the header. Otherwise it restores the saved scroll
     * position.
     */
    private void loadSelectPositionDatas(List<BSArticleInfo.DataBean> datas, int selectPosition
            , int lastPosition, int firstItemTop) {
        if (datas == null) datas = new ArrayList<>();
        mNewsListAdapter.setNewDatas(datas);
        mNewsListAdapter.notifyDataSetChanged();
        Log.d(TAG, "loadSelectPositionDatas: datas=" + datas.size());
        if (datas != null && datas.size() == 0) {
            mNewsListView.setSelection(0);
            mLoadingView.setVisibility(VISIBLE);
            clickToRefresh();
        } else {
            if (Utils.isRefreshNewsByExitTime(mContext)) {
                mNewsListView.setSelection(0);
                clickToRefresh(true);
            } else {
                if (mNewsListView.getVisibility() == GONE) {
                    mNewsListView.setVisibility(VISIBLE);
                }
                if (mProtoNotNetWorkView.getVisibility() == VISIBLE) {
                    mProtoNotNetWorkView.setVisibility(GONE);
                }
                mNewsListView.setSelectionFromTop(selectPosition, firstItemTop);
                // A saved last position equal to the row count, for example 20 for 20 rows, means
                // the row after the data was in view, so the next page is requested.
                if (lastPosition == datas.size()) {
                    getHttpData();
                }

            }
        }
    }

    /**
     * Ends a running fling through the list's private runnable; any exception, such as invoking on
     * a runnable not yet created, is swallowed so that switching goes on.
     */
    private void stopScroll(ListView listView) {
        if (mFlingEndMethod != null) {
            try {
                // 获取listview内部的"fling(滑动)"变量
                Object runnable = mFlingEndField.get(listView);
                // 调用滑动的停止方法
                mFlingEndMethod.invoke(runnable);
            } catch (Exception e) {
            }
        }
    }

    public void clickToRefresh() {
        clickToRefresh(false);
    }

    /**
     * Starts a refresh of the current tab. isRefresh is set before the fetch, so the reply
     * replaces the rows. It does nothing before the list view is inflated.
     */
    public void clickToRefresh(boolean isShowRefreshLayout) {
        Log.d(TAG, " clickToRefresh() ");
        isClickToRefresh = isShowRefreshLayout;
        if (mNewsListView != null) {

            isRefresh = true;
            mNewsListView.setSelection(0);
            if (isShowRefreshLayout) {
                showStartRefresh();
            }

            // Pending rebinds refer to rows that the refresh is about to replace.
            if (mHandler.hasMessages(BS_LISTVIEW_CLICKED)) {
                mHandler.removeMessages(BS_LISTVIEW_CLICKED);
            }
            getHttpData();
        }
    }

    /**
     * Without consent, the pull header is reset so it does not stay open, and the consent panel
     * shows.
     */
    public void setPullRefresh() {
        if (!Utils.isAgreeProtocolAndPolicy(mContext)) {
            mProtoNotNetWorkView.setVisibility(VISIBLE);
            mNewsListView.setVisibility(GONE);
            initProtocolNoNetWork();
            if (pullDownRefreshResetHeaderCallBackListener != null) {
                pullDownRefreshResetHeaderCallBackListener.resetHeaderViewCallback();
            }
        } else {
            // The pulled header belongs to the caller, so the in-view header is not shown.
            isPullRefresh = true;
            clickToRefresh();
        }

    }

    public boolean isNewsShowing() {
        return getVisibility() == VISIBLE && mNewsListView != null && mNewsListView.getVisibility() == VISIBLE;
    }

    /**
     * True when any tab has stored rows, or when cached rows were placed in the adapter.
     */
    public boolean hasNews() {
        boolean isDataListNull = true;
        Collection<List<BSArticleInfo.DataBean>> values = mListMap.values();
        Iterator<List<BSArticleInfo.DataBean>> iterator = values.iterator();
        while (iterator.hasNext()) {
            List<BSArticleInfo.DataBean> dataBeans = iterator.next();
            if (!dataBeans.isEmpty()) {
                isDataListNull = false;
                break;
            }
        }
        return !isDataListNull || isLoadCache;
    }

    /**
     * True for a missing entry and for an empty list alike.
     */
    private boolean isCurrentListEmpty() {
        List<BSArticleInfo.DataBean> dataBeans = mListMap.get(mPosition);
        if (dataBeans != null && dataBeans.size() == 0) {
            return true;
        }
        return dataBeans == null;
    }


    public void setOnProtocolAgreeListener(OnProtocolAgreeListener agreeListener) {
        mOnProtocolAgreeListener = agreeListener;
    }

    /**
     * Called after consent is recorded, or when exit is pressed on the consent panel.
     */
    public interface OnProtocolAgreeListener {
        void agree();

        void exit();
    }


    public void setIUpdateNewsHeightListener(IUpdateNewsHeightListener listener) {
        this.mIUpdateNewsHeightListener = listener;
    }

    /**
     * updateHeight follows each reply, showHomeButton follows each scroll, and scrollViewToTop
     * follows a scroll-to-top that is already at row 0.
     */
    public interface IUpdateNewsHeightListener {
        void updateHeight();

        void showHomeButton(boolean isShow);

        void scrollViewToTop();
    }


    /**
     * Returns null before onFinishInflate has created the adapter.
     */
    public BSDisLikeView getDislikeView() {
        if (mNewsListAdapter != null) {
            return mNewsListAdapter.getDislikeView();
        }
        return null;
    }


    public void setRefreshNewsDataListener(INewsRefreshCallBackListener refreshNewsDataCallBackListener) {
        this.refreshCallBackListener = refreshNewsDataCallBackListener;
    }

    public void setPullDownRefreshResetHeaderCallBackListener(IPullDownRefreshResetHeaderCallBackListener pullDownRefreshResetHeaderCallBackListener) {
        this.pullDownRefreshResetHeaderCallBackListener = pullDownRefreshResetHeaderCallBackListener;
    }


    private void initRefreshLayout() {
         mNewsRefreshLayout = findViewById(R.id.news_refresh_layout);

         mRefreshStateTextView = findViewById(R.id.tv_status);
         mRefreshLayoutHeight = getResources().getDimensionPixelSize(R.dimen.news_refresh_layout_height);
         mRefreshTipsHeight = getResources().getDimensionPixelSize(R.dimen.news_refresh_tips_height);

    }


    /**
     * Slides the header down from one header height above while the list slides down by the same
     * height. It then hides any tip left over, over 120 ms (200 − 80).
     */
    private void showStartRefresh() {

        if (mNewsRefreshLayout.getVisibility() == GONE) {
            mNewsRefreshLayout.setVisibility(VISIBLE);
            mNewsRefreshLayout.setTranslationY(-mRefreshLayoutHeight);
        }

        // ViewPropertyAnimator keeps its listener between calls, so setting one here replaces the
        // listener from showRefreshComplete that would hide the header when this animation ends.
        mNewsRefreshLayout.animate().cancel();
        mNewsRefreshLayout.animate().translationY(0)
                .setDuration(BS_NEWS_REFRESH_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                }).start();

        mNewsListView.animate().cancel();
        mNewsListView.animate().translationY(mRefreshLayoutHeight)
                .setDuration(BS_NEWS_REFRESH_ANIMATION_DURATION)
                .start();

        showAndHideRefreshTipsView(BS_NEWS_REFRESH_ANIMATION_DURATION-80,0);

    }

    /**
     * Slides the header up and hides it at the end. With tipRes 0, the list returns to 0.
     * Otherwise the list rests at the tip height while the tip shows, and both go back after the
     * delay.
     */
    private void showRefreshComplete(@StringRes int tipRes) {
        if (mNewsRefreshLayout.getVisibility() == VISIBLE) {
            mNewsRefreshLayout.animate().cancel();
            mNewsRefreshLayout.animate().translationY(-mRefreshLayoutHeight)
                    .setDuration(BS_NEWS_REFRESH_ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mNewsRefreshLayout.setVisibility(GONE);

                        }
                    }).start();
        }


        mNewsListView.animate().cancel();
        if (tipRes != 0) {
            mRefreshStateTextView.setText(tipRes);
            mNewsListView.animate().translationY(mRefreshTipsHeight)
                    .setDuration(BS_NEWS_REFRESH_ANIMATION_DURATION)
                    .start();
            // 2000 ms delay: the tip fades in over 0–200 ms, then it and the list slide back over
            // 2000–2200 ms.
            showAndHideRefreshTipsView(BS_NEWS_REFRESH_ANIMATION_DURATION, 2000);
        }else{
            mNewsListView.animate().translationY(0)
                    .setDuration(BS_NEWS_REFRESH_ANIMATION_DURATION)
                    .start();
        }



    }

    /**
     * With delay 0, it only hides a visible tip over hideDuration. Otherwise it shows the tip over
     * 200 ms and, after the delay, hides it while the list slides from the tip height back to 0
     * over hideDuration.
     */
    private void showAndHideRefreshTipsView(long hideDuration, long delay) {
        if (mTipAnimatorSet != null && mTipAnimatorSet.isRunning()) {
            mTipAnimatorSet.cancel();
        }
        // A fresh set each time, so animators of earlier tips are not played again.
        mTipAnimatorSet = new AnimatorSet();

        PropertyValuesHolder showAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1);
        PropertyValuesHolder showTranY = PropertyValuesHolder.ofFloat(TRANSLATION_Y, -mRefreshTipsHeight, 0);


        PropertyValuesHolder hideAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0);
        PropertyValuesHolder hideTranY = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -mRefreshTipsHeight);

        ObjectAnimator showAnimator = ObjectAnimator.ofPropertyValuesHolder(mRefreshStateTextView, showAlpha, showTranY).setDuration(BS_NEWS_REFRESH_ANIMATION_DURATION);
        ObjectAnimator hideAnimator = ObjectAnimator.ofPropertyValuesHolder(mRefreshStateTextView, hideAlpha, hideTranY).setDuration(hideDuration);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRefreshStateTextView.setVisibility(GONE);

            }

        });
        // Each play call adds an animator that starts with the set, so the three run on their own
        // delays rather than in sequence.
        hideAnimator.setStartDelay(delay);
        if (delay == 0) {
            if (mRefreshStateTextView.getVisibility() != GONE) {
                mTipAnimatorSet.play(hideAnimator);
                mTipAnimatorSet.start();
            }
        } else {
            // The tip starts at alpha 0, so the first frame of the fade-in does not flash at full
            // opacity.
            if (mRefreshStateTextView.getVisibility() == GONE) {
                mRefreshStateTextView.setVisibility(VISIBLE);
                mRefreshStateTextView.setAlpha(0);
            }

            mTipAnimatorSet.play(showAnimator);
            mTipAnimatorSet.play(hideAnimator);


            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mNewsListView, TRANSLATION_Y, mRefreshTipsHeight, 0);
            objectAnimator.setDuration(hideDuration);
            objectAnimator.setStartDelay(delay);
            mTipAnimatorSet.play(objectAnimator);
            mTipAnimatorSet.start();
        }


    }


    /**
     * Brings a list pushed down by a tip back to 0 over 200 ms and hides the tip. It returns early
     * while a restore is already running.
     */
    public void restoreListViewAnimation() {

        if (mNewsListView.getTranslationY()>0) {
            if (mRestoreAnimatorSet != null && mRestoreAnimatorSet.isRunning()) {
                return;
            }
            mRestoreAnimatorSet = new AnimatorSet();
            // The tip set is cancelled so that its delayed hide and list slide do not run against
            // this restore.
            if (mTipAnimatorSet != null && mTipAnimatorSet.isRunning()) {
                mTipAnimatorSet.cancel();
            }
            long duration = BS_NEWS_REFRESH_ANIMATION_DURATION;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mNewsListView, TRANSLATION_Y, mRefreshTipsHeight, 0);
            objectAnimator.setDuration(duration);


            PropertyValuesHolder hideAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0);
            PropertyValuesHolder hideTranY = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -mRefreshTipsHeight);
            ObjectAnimator hideAnimator = ObjectAnimator.ofPropertyValuesHolder(mRefreshStateTextView, hideAlpha, hideTranY).setDuration(duration);

            mRestoreAnimatorSet.play(objectAnimator);
            mRestoreAnimatorSet.play(hideAnimator);
            mRestoreAnimatorSet.start();
        }

    }
}
