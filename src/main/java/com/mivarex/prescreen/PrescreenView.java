/*
 * Builds and drives a scrolling panel of game cards inside a ContainerLayout: banner, new game
 * express, recent games, game statistics, quick start and a tabbed news list. The constructor
 * reads pixel sizes and wires every child view and listener in initView, then creates a
 * main-thread Handler that later refreshes cards and quick-start lists. setWindowAttached seeds
 * the news channels from a cache or a built-in JSON default, and installs the listener that
 * receives updated channel lists. windowFocused registers the quick-start and version listeners
 * once, then posts a delayed refresh and starts a background scan of launcher packages. Scroll
 * position is compared with getNewsViewScrollY to fade the search bar and background and to toggle
 * the status bar. The per-card switches read from Utils decide which cards are visible, and
 * updateViewSwitch reapplies them after the settings menu closes.
 */
package com.mivarex.prescreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.model.BSPreScreenSettingsMode;
import com.mivarex.prescreen.model.BsChannelListInfo;
import com.mivarex.prescreen.net.ChannelListManager;
import com.mivarex.prescreen.quickstart.QuickStartManager;
import com.mivarex.prescreen.services.ViewManager;
import com.mivarex.prescreen.upgrade.OTAManager;
import com.mivarex.prescreen.upgrade.Version;
import com.mivarex.prescreen.util.ConstantUtils;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.BSSettingsView;
import com.mivarex.prescreen.view.BSVerticalScrollView;
import com.mivarex.prescreen.view.BannerContainerView;
import com.mivarex.prescreen.view.GameStatisticsView;
import com.mivarex.prescreen.view.NewGameExpressView;
import com.mivarex.prescreen.view.NewsContainerView;
import com.mivarex.prescreen.view.QuickStartContainerView;
import com.mivarex.prescreen.view.RecentGamesView;
import com.mivarex.prescreen.view.SearchContainerView;
import com.mivarex.prescreen.view.TabTitleNavigation;
import com.mivarex.prescreen.view.WindowDialog;
import com.mivarex.prescreen.view.drwrefresh.IPullDownRefreshResetHeaderCallBackListener;
import com.mivarex.prescreen.view.imp.INewsRefreshCallBackListener;
import com.mivarex.prescreen.view.imp.IPreScreenViewRemoveListener;
import com.google.gson.Gson;
import com.journeyui.commonui.widget.pulltorefresh.HeaderUIHandler;
import com.journeyui.commonui.widget.pulltorefresh.PullToRefreshLayout;

import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for several collaborators at once. ViewManager reports overlay dismissal
 * through it, and the news container reports refresh completion through it. The pull-to-refresh
 * children use it to reset the header, and the search container's tab strip reports channel
 * selection through it.
 */
public class PrescreenView implements IPreScreenViewRemoveListener, INewsRefreshCallBackListener,
        IPullDownRefreshResetHeaderCallBackListener, TabTitleNavigation.OnCheckChangedListener {
    private static final String TAG = "PrescreenView";
    /**
     * Delay before WHAT_WINDOW_FOCUSED is handled. Each windowFocused call removes any pending
     * message first, so focus events that arrive closer together than this produce a single
     * refresh.
     */
    private static final long WINDOW_FOCUSED_DURATION = 500L;
    /**
     * Shared duration for the layout transitions started by startLayoutAnimation and for the home
     * button fade.
     */
    public static final long SHOW_NAVIGATION_ANIMATION_DURATION = 200L;
    /**
     * Message code whose handler checks for an app update, refreshes the visible cards and logs
     * the home entry.
     */
    private static final int WHAT_WINDOW_FOCUSED = 1;
    /**
     * Message code carrying a List of QuickStart in msg.obj. It moves quick-start updates onto the
     * main looper before the view is touched.
     */
    private static final int WHAT_REFRESH_QUICK_START = 2;

    private Context mContext;
    private Handler mHandler;
    private ContainerLayout mRootView;
    private BSVerticalScrollView mScrollView;
    private WindowDialog mWindowDialog;
    private BSSettingsView mSettingsView;
    private BSPreScreenSettingsMode mSettingsMode;
    /**
     * Last value passed to mRootView.updateStatusBar from the scroll listener, so the status bar
     * is only updated when the state flips.
     */
    private boolean mShowNavigationBar;
    private View mBoundView;
    private PullToRefreshLayout mDwRefreshLayout;

    private BannerContainerView mBannerContainerView;
    private RecentGamesView mRecentGamesView;
    private QuickStartContainerView mQuickStartContainerView;
    private SearchContainerView mSearchContainerView;
    private NewGameExpressView mNewGameExpressView;
    private GameStatisticsView mGameStatisticsView;
    private NewsContainerView mNewsContainerView;
    private View mHomeButton;

    /**
     * Used only as the end colour in the scroll listener's getAlphaColor interpolation.
     * getColorWithAlpha works with the opaque colour instead.
     */
    private int mPrescreenBackgroundColor;
    private int mPrescreenOpaqueBackgroundColor;
    /**
     * Set when viewDismiss hides a home button that was showing. windowFocused uses it to make the
     * button visible again on the next focus.
     */
    private boolean isShownBeforeHome;

    /**
     * Stays null until the first windowFocused. That call creates it, and its non-null value then
     * stops the quick-start and OTA listeners from being registered again.
     */
    private QuickStartManager.UpdateListener mUpdateListener;
    /**
     * Pixel sizes fixed at construction from the real display size and dimension resources. They
     * are public so other code can read the layout metrics.
     */
    public final int widthPx;
    public final int heightPx;
    public final int statusBarHeight;
    public final int searchContainerHeight;
    public final int childViewMarginTop;
    public final int bannerViewHeight;
    public final int newGameExpressViewHeight;
    public final int quickStartItemHeight;
    public final int newsNavigationBarHeight;
    public final int cardTitleHeight;
    /**
     * Height of the quick-start card. updateQuickStartViewHeight changes it, and
     * getNewsViewScrollY uses it to find where the news card starts.
     */
    public int quickStartViewHeight;
    /**
     * Full news card height before the virtual key height is subtracted in updateNewsHeight.
     */
    public int newsViewHeight;

    /**
     * Height of one recent-games row. The height listeners also use it as the base height of the
     * game statistics card.
     */
    private int recentGamesItemHeight;

    private GainAppListThread mGainAppListThread;

    /**
     * When true, the first scroll change event is swallowed and turned into a scroll to top, so
     * the panel always opens at the top.
     */
    private boolean mFirstShow = true;
    private int mHeaderHeight;

    /**
     * Content switches cached from Utils. initView sets them first and updateViewSwitch sets them
     * again; the other methods read them to decide which cards to show or refresh.
     */
    private boolean mGameNewsSwitch;
    private boolean mQuickStartSwitch;
    private boolean mNewGameExpressSwitch;
    private boolean mRecentGamesSwitch;
    private boolean mGameStatisticsSwitch;
    private ChannelListManager.IGetChannelListListener mIGetChannelListListener;
    /**
     * Counts retries of a failed channel-list request. getChannelFail allows one retry, then
     * resets the count to zero.
     */
    private int getChannelListRetryCount = 0;

    /**
     * Whether the news should be refreshed because of the time since the overlay was last exited.
     * windowFocused sets it, refreshViews passes it to the news request, and refreshNewsCallback
     * clears it.
     */
    private boolean isTimerToRefresh;

    public PrescreenView(final Context context, final ContainerLayout rootView, Point realSize) {
        // Registers this instance as ViewManager's callback before any view exists, so viewDismiss
        // can be delivered from the start.
        ViewManager.getInstance().setCallBackListener(this);
        final Resources resources = context.getResources();

        widthPx = realSize.x;
        heightPx = realSize.y;
        statusBarHeight = resources.getDimensionPixelSize(R.dimen.status_bar_height);
        searchContainerHeight = resources.getDimensionPixelSize(R.dimen.search_container_height);
        childViewMarginTop = resources.getDimensionPixelSize(R.dimen.child_view_margin_top);
        bannerViewHeight = resources.getDimensionPixelSize(R.dimen.banner_view_height);
        newGameExpressViewHeight = resources.getDimensionPixelSize(R.dimen.new_game_express_view_height);
        quickStartItemHeight = resources.getDimensionPixelSize(R.dimen.quick_start_item_height);
        newsNavigationBarHeight = resources.getDimensionPixelSize(R.dimen.bs_prescreen_tab_indicator_height);
        cardTitleHeight = resources.getDimensionPixelSize(R.dimen.card_title_height);
        recentGamesItemHeight = resources.getDimensionPixelSize(R.dimen.recent_game_item_height);
        // The news card is sized to fill the screen below the status bar and search bar, plus one
        // card title. For example, 2400 - 80 - 160 + 120 = 2280 px; updateNewsHeight then
        // subtracts the virtual key height.
        newsViewHeight = heightPx - statusBarHeight - searchContainerHeight + cardTitleHeight;

        mContext = context;
        mPrescreenBackgroundColor = resources.getColor(R.color.prescreen_background, context.getTheme());
        mPrescreenOpaqueBackgroundColor = resources.getColor(R.color.prescreen_opaque_background, context.getTheme());
        mHeaderHeight = resources.getDimensionPixelSize(R.dimen.refresh_header_height);
        // Both ad SDK initialisers run before initView looks up the banner and new-game-express
        // views.
        BannerContainerView.sdkInit();
        NewGameExpressView.sdkInit();
        initView(rootView);
        // Starts the quick-start card at one row, as for five or fewer icons. This runs after
        // initView because it reads mQuickStartSwitch, which initView sets.
        updateQuickStartViewHeight(5);
        updateNewsHeight();
        // The Handler is bound to the main looper, so messages sent from QuickStartManager
        // callbacks on any thread are handled on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_WINDOW_FOCUSED:
                        // The overlay may have been hidden during the 500 ms delay, so the refresh
                        // and logging happen only if it is still visible when the message runs.
                        if (ViewManager.getInstance().isVisible()) {
                            if (Utils.isAgreeProtocolAndPolicy(mContext)) {
                                // The version check runs only after the user has accepted the
                                // protocol and policy.
                                OTAManager.getInstance().checkAppVersion(mContext);
                            }
                            refreshViews();
                            JunkLogUtil.homeEnter(mContext, QuickStartManager.getDefault().getShowList().size(), getChannel());
                        }
                        break;
                    case WHAT_REFRESH_QUICK_START:
                        // This cast is unchecked, and it relies on onUpdate in windowFocused being
                        // the only sender of WHAT_REFRESH_QUICK_START.
                        List<QuickStart> quickStarts = (List<QuickStart>) msg.obj;
                        // The card is resized for the new icon count before the list is handed
                        // over, so more than five icons get two rows.
                        updateQuickStartViewHeight(quickStarts.size());
                        mQuickStartContainerView.setQuickStartList(quickStarts);
                        break;
                }
            }
        };
    }

    /**
     * Looks up every card from the root layout and installs all listeners. It then reads the
     * content switches and applies the initial visibility of three cards: new game express, recent
     * games and game statistics.
     */
    private void initView(ContainerLayout rootView) {
        mRootView = rootView;
        mScrollView = mRootView.findViewById(R.id.scroll_view);
        mBannerContainerView = (BannerContainerView) mRootView.findViewById(R.id.banner_view);
        mNewGameExpressView = (NewGameExpressView) mRootView.findViewById(R.id.new_game_express_view);
        mNewGameExpressView.setIPullDownRefreshResetHeaderCallBackListener(this);
        mRecentGamesView = (RecentGamesView) mRootView.findViewById(R.id.recent_games_view);
        mGameStatisticsView = mRootView.findViewById(R.id.game_statistics_view);
        mNewsContainerView = mRootView.findViewById(R.id.news_view);
        mNewsContainerView.setRefreshNewsDataListener(this);
        mNewsContainerView.setPullDownRefreshResetHeaderCallBackListener(this);
        // The news container asks through this listener for its height to be recomputed, for the
        // floating home button to fade in or out, and for the outer scroll view to return to the
        // top.
        mNewsContainerView.setIUpdateNewsHeightListener(new NewsContainerView.IUpdateNewsHeightListener() {
            @Override
            public void updateHeight() {
                updateNewsHeight();
            }

            @Override
            public void showHomeButton(boolean isShow) {
                showHomeButtonAnimation(isShow);
            }

            @Override
            public void scrollViewToTop() {
                PrescreenView.this.scrollViewToTop();
            }
        });
        // Accepting the protocol triggers a channel-list download. Declining it closes the whole
        // overlay.
        mNewsContainerView.setOnProtocolAgreeListener(new NewsContainerView.OnProtocolAgreeListener() {
            @Override
            public void agree() {
                updateChannelList();
            }

            @Override
            public void exit() {
                ViewManager.getInstance().closeOverlay();
            }
        });
        mQuickStartContainerView = (QuickStartContainerView) mRootView.findViewById(R.id.quick_start_view);
        mSearchContainerView = (SearchContainerView) mRootView.findViewById(R.id.search_view);
        mSearchContainerView.setSearchEngineContainer(mRootView.findViewById(R.id.search_engine_container));
        mSearchContainerView.setOnCheckChangedListener(this);
        mBoundView = mRootView.findViewById(R.id.bound_view);
        mDwRefreshLayout = (PullToRefreshLayout) mRootView.findViewById(R.id.dwRefreshLayout);
//set refresh header view
        HeaderUIHandler headerUIHandler = new HeaderUIHandler(mContext);
        TextView titleView = (TextView) headerUIHandler.findViewById(com.journeyui.commonui.R.id.header_title);
        // The colour is ARGB, so this is white at half opacity.
        titleView.setTextColor(0x80FFFFFF);
        int dimensionPixelSize = mContext.getResources().getDimensionPixelSize(R.dimen.card_title_text_size);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
        headerUIHandler.setLayoutParams(layoutParams);
        mDwRefreshLayout.setRefreshHeight(mHeaderHeight);
        mDwRefreshLayout.setHeaderView(headerUIHandler);
        mDwRefreshLayout.setOnHeaderUIListener(headerUIHandler);
        mRecentGamesView.setRecentGamesHeightChangeListener(new RecentGamesView.RecentGamesHeightChangeListener() {
            // When the "more" view is showing, the card shrinks to one row; otherwise it grows to
            // two. For example, with a row of 200 and a title of 100, the heights are 300 and 500.
            @Override
            public void startAnimation(boolean isShowMoreView) {
                //1.开始布局过渡动画
                startLayoutAnimation();
                //2.更改mRecentGamesView控件的高度
                LinearLayout.LayoutParams recentGamesViewParams = (LinearLayout.LayoutParams) mRecentGamesView.getLayoutParams();
                if (isShowMoreView) {
                    recentGamesViewParams.height = recentGamesItemHeight + cardTitleHeight;
                } else {
                    recentGamesViewParams.height = (recentGamesItemHeight * 2) + cardTitleHeight;
                }
                mRecentGamesView.setLayoutParams(recentGamesViewParams);
            }

            // If the card is hidden, only its title remains (100 in the example above). If it is
            // shown, it gets one or two rows depending on isShowMore.
            @Override
            public void updateRecentGamesHeight(boolean isShow, boolean isShowMore) {
                //1.开始布局过渡动画
                startLayoutAnimation();
                //2.更改mRecentGamesView控件的高度
                LinearLayout.LayoutParams recentGamesViewParams = (LinearLayout.LayoutParams) mRecentGamesView.getLayoutParams();
                if (isShow) {
                    if (isShowMore) {
                        recentGamesViewParams.height = (recentGamesItemHeight * 2) + cardTitleHeight;
                    } else {
                        recentGamesViewParams.height = recentGamesItemHeight + cardTitleHeight;
                    }
                } else {
                    recentGamesViewParams.height = cardTitleHeight;
                }
                mRecentGamesView.setLayoutParams(recentGamesViewParams);
            }
        });

        //游戏统计的高度动态变化
        mGameStatisticsView.setGameStatisticsHeightChangeListener(new GameStatisticsView.GameStatisticsHeightChangeListener() {
            // Height is one recent-games row plus the title plus the extra item height passed in.
            // For example, 200 + 100 + 80 = 380.
            @Override
            public void startAnimation(int itemHeight) {
                startLayoutAnimation();
                LinearLayout.LayoutParams gameStatisticsViewParams = (LinearLayout.LayoutParams) mGameStatisticsView.getLayoutParams();
                gameStatisticsViewParams.height = recentGamesItemHeight + cardTitleHeight + itemHeight;
                mGameStatisticsView.setLayoutParams(gameStatisticsViewParams);
            }

            // A collapsed statistics card keeps only its title height. An expanded one uses the
            // same sum as startAnimation.
            @Override
            public void updateContextHeight(boolean isShow, int itemHeight) {
                startLayoutAnimation();
                LinearLayout.LayoutParams gameStatisticsViewParams = (LinearLayout.LayoutParams) mGameStatisticsView.getLayoutParams();
                if (isShow) {
                    gameStatisticsViewParams.height = recentGamesItemHeight + cardTitleHeight + itemHeight;
                } else {
                    gameStatisticsViewParams.height = cardTitleHeight;
                }
                mGameStatisticsView.setLayoutParams(gameStatisticsViewParams);
            }
        });


        // 设置下拉刷新的回调接口
        mDwRefreshLayout.setOnPullToRefreshListener(new PullToRefreshLayout.OnPullToRefreshListener() {
            // Only vertical pulls are accepted; horizontal drags are refused.
            @Override
            public boolean canPull() {
                return true;
            }

            @Override
            public boolean canUp() {
                return true;
            }

            @Override
            public boolean canLeftDrag() {
                return false;
            }

            @Override
            public boolean canRightDrag() {
                return false;
            }

            // Refreshes the new-game-express ad only when that card is showing, and the news only
            // when the news switch is on. The header is closed later through
            // resetHeaderViewCallback.
            @Override
            public void onRefresh() {

                JunkLogUtil.clickLog("/home/slide/refresh");
                if (mNewGameExpressView != null && mNewGameExpressView.showNewGameExpress()) {
                    mNewGameExpressView.refreshAd();
                }
                if (mGameNewsSwitch) {
                    mNewsContainerView.setPullRefresh();
                }
            }
        });
        // Tapping the home button scrolls both the news content and the outer view to the top, and
        // fades the button out.
        mHomeButton = mRootView.findViewById(R.id.home_button);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
                JunkLogUtil.clickLog("/game_news/back_home");
            }
        });

        initSettingsView();

        mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            // Every scroll step recomputes the news offset, because cards can appear, disappear or
            // change height.
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (mFirstShow) {
                    Log.v(TAG, "onScrollChange, mFirstShow");
                    mFirstShow = false;
                    scrollToTop();
                    return;
                }
                float newsViewScrollY = getNewsViewScrollY();
                // The navigation bar counts as shown once the scroll reaches the news card's top
                // edge, with a 1 px tolerance for rounding.
                boolean showNavigationBar = newsViewScrollY <= (scrollY + 1);
                // Ratio of the current scroll to the news offset. For example, 250 / 1000 = 0.25
                // gives the bound view an alpha of 63. The ratio can exceed 1 past the offset, and
                // getColorWithAlpha then clamps it to the opaque colour.
                float alphaF = ((float) scrollY) / ((float) newsViewScrollY);
                int backgroundColor = getColorWithAlpha(alphaF, mPrescreenOpaqueBackgroundColor);
                mBoundView.setBackgroundColor(backgroundColor);
                // The search bar fades out as the background fades in. Its second flag becomes
                // true once the news card is within one card title of the top.
                mSearchContainerView.setSearchContainerAlpha(1 - alphaF, (newsViewScrollY-scrollY) <= cardTitleHeight);
                // The XOR is true only when the state changed, so updateStatusBar is not called on
                // every scroll pixel.
                if (mShowNavigationBar ^ showNavigationBar) {
                    mShowNavigationBar = showNavigationBar;
                    mRootView.updateStatusBar(mShowNavigationBar);
                }


            }

            // Interpolates each ARGB channel linearly from the opaque colour (rate 0) to the
            // background colour (rate 1). For example, alphas of 255 and 0 at rate 0.5 give 255 -
            // 127.5, which truncates to 127.
            private int getAlphaColor(float rate) {
                if (rate <= 0) {
                    return mPrescreenOpaqueBackgroundColor;
                } else if (rate >= 1) {
                    return mPrescreenBackgroundColor;
                }
                int a = (int) (Color.alpha(mPrescreenOpaqueBackgroundColor)
                        - ((Color.alpha(mPrescreenOpaqueBackgroundColor)) - Color.alpha(mPrescreenBackgroundColor)) * rate);
                int r = (int) (Color.red(mPrescreenOpaqueBackgroundColor)
                        - ((Color.red(mPrescreenOpaqueBackgroundColor)) - Color.red(mPrescreenBackgroundColor)) * rate);
                int g = (int) (Color.green(mPrescreenOpaqueBackgroundColor)
                        - ((Color.green(mPrescreenOpaqueBackgroundColor)) - Color.green(mPrescreenBackgroundColor)) * rate);
                int b = (int) (Color.blue(mPrescreenOpaqueBackgroundColor)
                        - ((Color.blue(mPrescreenOpaqueBackgroundColor)) - Color.blue(mPrescreenBackgroundColor)) * rate);
                return Color.argb(a, r, g, b);
            }


        });
        mBannerContainerView.setOnBannerListener(new BannerContainerView.OnBannerListener() {
            @Override
            public void onShowingChanged(boolean showing) {
            }
        });
        mRootView.setOnChildListener(new ContainerLayout.OnChildListener() {
            @Override
            public boolean isChildHandle() {
                // The root layout treats a touch as handled by a child while the settings menu or
                // the search-engine picker is open.
                return ((mSettingsView != null && mSettingsView.isShow()) || (mSearchContainerView != null && mSearchContainerView.searchEngineViewsShowing()));
            }
        });
        mRootView.setOnBackPressListener(new ContainerLayout.OnBackPressListener() {
            @Override
            public boolean isShowing() {
                return ViewManager.getInstance().isVisible();
            }

            // Back closes the settings menu first. If the news navigation is showing with news
            // enabled, it scrolls to top instead. Otherwise it closes the overlay.
            @Override
            public void onBackPressed() {
                if (mSettingsView != null && mSettingsView.isShow()) {
                    mSettingsView.dismiss();
                } else if (mGameNewsSwitch && mSearchContainerView.navigationShowing()) {
                    scrollToTop();
                } else {
                    ViewManager.getInstance().closeOverlay();
                }
            }
        });
        // Switches are read here so the visibility lines below and updateQuickStartViewHeight in
        // the constructor see their stored values.
        mQuickStartSwitch = Utils.getContentManagerShortCut(mContext);
        mNewGameExpressSwitch = Utils.getContentManagerNewGameExpress(mContext);
        mRecentGamesSwitch = Utils.getContentManagerRecentGame(mContext);
        mGameStatisticsSwitch = Utils.getContentManagerGameStatistics(mContext);
        mGameNewsSwitch = Utils.getContentManagerNewsGame(mContext);
        mNewGameExpressView.setVisibility(mNewGameExpressSwitch ? View.VISIBLE : View.GONE);
        // Without protocol consent, the new-game-express switch is stored as false and the card is
        // hidden, so it stays off after restarts.
        if (!Utils.isAgreeProtocolAndPolicy(mContext) && mNewGameExpressView.getVisibility() == View.VISIBLE) {
            Utils.saveSettingsContentManager(mContext,
                    "bs_is_opened_New Game Express", false);
            mNewGameExpressView.setVisibility(View.GONE);
        }
        mRecentGamesView.setVisibility(mRecentGamesSwitch ? View.VISIBLE : View.GONE);
        mGameStatisticsView.setVisibility(mGameStatisticsSwitch ? View.VISIBLE : View.GONE);
    }

    /**
     * beginDelayedTransition must run before the layout params change, so the change is animated
     * over 200 ms instead of jumping.
     */
    private void startLayoutAnimation() {
        Transition transition = new AutoTransition().setOrdering(TransitionSet.ORDERING_TOGETHER);
        transition.setDuration(SHOW_NAVIGATION_ANIMATION_DURATION);
        TransitionManager.beginDelayedTransition(mRootView, transition);
    }

    /**
     * 刷新更新布局，最近游戏和统计页面
     */
    public void refreshGameData() {
        // Each card is refreshed only when its own show check passes, so hidden cards are skipped.
        if (mRecentGamesView.showRecentGameView()) {
            mRecentGamesView.refreshGameData();
        }
        if (mGameStatisticsView.showGameStatisticsView()) {
            mGameStatisticsView.refreshGameStatisticsData();
        }
    }

    /**
     * 设置缓存的频道，没有缓存时使用已知的固定频道
     */
    private void setChannelsDefaultData() {
        // Uses the cached channel JSON if it exists. Otherwise it falls back to the built-in
        // two-channel default and writes that default to the cache.
        String channelList = Utils.getCacheChannelList(mContext);
        Log.d(TAG, "setChannelsDefaultData: channels =" + channelList);
        if (TextUtils.isEmpty(channelList)) {
            channelList = "{\n" +
                    "  \"Code\": 0,\n" +
                    "  \"Message\": \"成功\",\n" +
                    "  \"Data\": {\n" +
                    "    \"Channel\": [\n" +
                    "      {\n" +
                    "        \"ChannelId\": \"__all__\",\n" +
                    "        \"Langs\": [\n" +
                    "          {\n" +
                    "            \"Country\": \"CN\",\n" +
                    "            \"Language\": \"ZH\",\n" +
                    "            \"Title\": \"推荐\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"US\",\n" +
                    "            \"Language\": \"EN\",\n" +
                    "            \"Title\": \"Recommended\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"HK\",\n" +
                    "            \"Language\": \"ZH\",\n" +
                    "            \"Title\": \"推薦\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"TW\",\n" +
                    "            \"Language\": \"ZH\",\n" +
                    "            \"Title\": \"推薦\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"default\",\n" +
                    "            \"Language\": \"default\",\n" +
                    "            \"Title\": \"推荐\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +

                    "      {\n" +
                    "        \"ChannelId\": \"news_game\",\n" +
                    "        \"Langs\": [\n" +
                    "          {\n" +
                    "            \"Country\": \"CN\",\n" +
                    "            \"Language\": \"ZH\",\n" +
                    "            \"Title\": \"游戏\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"US\",\n" +
                    "            \"Language\": \"EN\",\n" +
                    "            \"Title\": \"Game News\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"HK\",\n" +
                    "            \"Language\": \"ZH\",\n" +
                    "            \"Title\": \"遊戲\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"TW\",\n" +
                    "            \"Language\": \"ZH\",\n" +
                    "            \"Title\": \"遊戲\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"Country\": \"default\",\n" +
                    "            \"Language\": \"default\",\n" +
                    "            \"Title\": \"游戏\"\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      }\n" +
                    "    ]\n" +
                    "  }\n" +
                    "}";
            Utils.saveChannelList(mContext, channelList);
        }
        // The parsed default list is applied without a toast, because setChannelIds receives
        // needShowToast as false. An empty channel array leaves the tabs unchanged.
        Gson gson = new Gson();
        BsChannelListInfo bsChannelListInfo = gson.fromJson(channelList, BsChannelListInfo.class);
        if (bsChannelListInfo == null || bsChannelListInfo.getData().getChannel().size() == 0) {
            return;
        }
        getChannelsByBsChannelListInfo(bsChannelListInfo, false);
    }


    /**
     * Returns 0, which is fully transparent, for ratios at or below 0, and the opaque background
     * for ratios at or above 1, whatever baseColor is. In between, the base alpha is replaced by
     * ratio*255. For example, 0.5 gives 127, so the result is 0x7F000000 plus the base RGB.
     */
    public int getColorWithAlpha(float ratio, int baseColor) {
        if (ratio <= 0) {
            return 0;
        } else if (ratio >= 1) {
            return mPrescreenOpaqueBackgroundColor;
        }
        int newColor = 0;
        int alpha = Math.min(255, Math.max(0, (int) (ratio * 255.0f)));
        newColor = alpha << 24;
        int rgb = 0x00ffffff & baseColor;
        // Adding the RGB works like a bitwise OR here, because the masked RGB bits never overlap
        // the alpha byte.
        newColor = newColor + rgb;
        return newColor;
    }

    @Override
    public void resetHeaderViewCallback() {
        Log.d(TAG, "   resetHeaderViewCallback ");
        mDwRefreshLayout.refreshComplete();
        mBoundView.setEnabled(true);
    }

    private void showHomeButtonAnimation(final boolean show) {
        // Acts only on a real change: showing requires the button to be GONE, and hiding requires
        // it to be VISIBLE. A button that is INVISIBLE is left unchanged in both cases.
        if (mHomeButton.getVisibility() != (show ? View.GONE : View.VISIBLE)) {
            return;
        }
        // The button is made VISIBLE before the fade so a fade-in can be seen. After a fade-out,
        // the end listener sets it to GONE, so the check above sees GONE next time.
        mHomeButton.setVisibility(View.VISIBLE);
        mHomeButton.animate().alpha(show ? 1 : 0).setDuration(SHOW_NAVIGATION_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!show) {
                            mHomeButton.setVisibility(View.GONE);
                        }
                    }
                }).start();
    }

    /**
     * Resets the inner news list, then the outer scroll view, then hides the home button.
     */
    private void scrollToTop() {
        mNewsContainerView.contentScrollToTop();
        scrollViewToTop();
        showHomeButtonAnimation(false);
    }

    private void scrollViewToTop() {
        // Posted to the view's queue so the scroll runs after any pending layout, for example
        // after a card height change.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    private void initSettingsView() {
        // The inflated settings layout is shared: BSPreScreenSettingsMode fills it, and
        // BSSettingsView displays it as its menu.
        View menuViewLeft = LayoutInflater.from(mContext).inflate(R.layout.bs_settings, null);
        mSettingsMode = new BSPreScreenSettingsMode(mContext, menuViewLeft);
        mSettingsView = BSSettingsView.create(mContext);
        mSearchContainerView.setOnMenuClickListener(new SearchContainerView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                if (mSettingsView != null) {
                    if (!mSettingsView.isShow()) {
                        mSettingsMode.checkAndUpdateVersionString(mContext);
                        mSettingsMode.updateSearchEngine();
                        mSettingsView.show();
                    }
                } else {
                    Log.e(TAG, "PreScreen settings menu exception null  ");
                }
            }

            @Override
            public void onRefreshClick() {
                mNewsContainerView.clickToRefresh(true);
            }
        });
        mSettingsView.setMenuView(mContext, menuViewLeft, mRootView);
        // The menu takes seven ninths of the screen width. For example, 1080 px gives 840 px.
        int menuWidth = widthPx * 7 / 9;
        mSettingsView.setMenuWidth(menuWidth);
        // Closing the menu may have changed content switches, so card visibility is re-read on
        // every dismiss.
        mSettingsView.setOnDismissListener(new BSSettingsView.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateViewSwitch();
            }
        });
    }

    /**
     * Installs the channel-list listener, shows cached or default channels at once, and loads
     * cached articles before any network result arrives.
     */
    public void setWindowAttached() {
        mIGetChannelListListener = new GetChannelListListener();
        ChannelListManager.getInstance().setGetChannelListListener(mContext, mIGetChannelListListener);
        setChannelsDefaultData();
        mNewsContainerView.loadCacheArticleList();
    }

    public void windowFocused() {
        if (isShownBeforeHome) {
            isShownBeforeHome = false;
            mHomeButton.setVisibility(View.VISIBLE);
        }
        // The quick-start and OTA listeners are registered only on the first focus. Later calls
        // reuse them.
        if (mUpdateListener == null) {
            mUpdateListener = new QuickStartManager.UpdateListener() {
                @Override
                public void onUpdate(List<QuickStart> quickStarts) {
                    // QuickStartManager may call back off the main thread, so the list is handed
                    // to the main-thread handler.
                    Message msg = Message.obtain();
                    msg.what = WHAT_REFRESH_QUICK_START;
                    msg.obj = quickStarts;
                    mHandler.sendMessage(msg);
                }
            };
            QuickStartManager.getDefault().addListener(mUpdateListener);
            OTAManager.getInstance().setCheckVersionListener(new OTAManager.CheckVersionListener() {
                @Override
                public void onFoundNewVersion(Version version) {
                    if (version != null) {
                        // If the settings menu is open, the version line in it is refreshed before
                        // the upgrade dialog appears.
                        if (mSettingsView.isShow()) {
                            mSettingsMode.checkAndUpdateVersionString(mContext);
                        }
                        showUpgradeDialog(version);
                    }
                }

                @Override
                public void onVersionNotFound() {
                    Toast.makeText(mContext, R.string.is_latest_version, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Quick-start data is refreshed only when its card is enabled. The result comes back
        // through mUpdateListener.
        if (mQuickStartSwitch) {
            QuickStartManager.getDefault().refresh();
        }
        // Decided here, before the delayed message runs, so refreshViews passes it to the news
        // request.
        isTimerToRefresh = Utils.isRefreshNewsByExitTime(mContext);
        // Removing a pending message first means repeated focus restarts the 500 ms wait instead
        // of queueing several refreshes.
        if (mHandler.hasMessages(WHAT_WINDOW_FOCUSED)) {
            mHandler.removeMessages(WHAT_WINDOW_FOCUSED);
        }
        mHandler.sendEmptyMessageDelayed(WHAT_WINDOW_FOCUSED, WINDOW_FOCUSED_DURATION);
        updateHomeButtonMargin();
        updateNewsHeight();
        showNewVersionFeatureDialog();
        // Starts the launcher package scan, unless a scan thread is already running.
        checkAndGainApp(mContext);
    }

    private void showUpgradeDialog(final Version version) {
        // The dialog is built only while the overlay is visible. The message combines the version
        // name, formatted file size and description.
        if (ViewManager.getInstance().isVisible()) {
            String message = mContext.getString(R.string.ota_dialog_message, version.versionName, Utils.getSizeString(version.fileSize),
                    version.description);
            mWindowDialog = new WindowDialog(mContext)
                    .setTitle(R.string.found_new_version)
                    .setMessage(message)
                    .setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTAManager.getInstance().startDownload(mContext, version);
                        }
                    })
                    .setNegativeButton(R.string.upgrade_next_time, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            mWindowDialog.show();
        }
    }


    /**
     * Marks the feature dialog as handled even when the overlay is not visible. In that case the
     * dialog is never shown for this status.
     */
    private void showNewVersionFeatureDialog() {
        if (Utils.isShowNewVersionFeatureDialog(mContext)) {
            if (ViewManager.getInstance().isVisible()) {
                mWindowDialog = new WindowDialog(mContext)
                        .setTitle(R.string.new_version_feature_title)
                        .setMessage(R.string.new_version_feature_message)
                        .setPositiveButton(R.string.new_version_feature_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                mWindowDialog.show();
            }
            Utils.updateShowNewVersionFeatureDialogStatus(mContext);
        }
    }

    /**
     * Only the settings menu is dismissed here. The overlay itself is closed through ViewManager
     * elsewhere.
     */
    public void closeOverlay() {
        if (mSettingsView != null) {
            mSettingsView.dismiss();
        }
    }

    /**
     * The banner and new-game-express ads are refreshed whatever their switches say. Recent games,
     * statistics and news are refreshed only when their switches are on.
     */
    private void refreshViews() {
        if (mBannerContainerView != null) {
            mBannerContainerView.refreshAd();
        }
        if (mNewGameExpressView != null) {
            mNewGameExpressView.refreshAd();
        }
        if (mRecentGamesSwitch && mRecentGamesView != null) {
            mRecentGamesView.refreshGameData();
        }
        if (mGameStatisticsSwitch && mGameStatisticsView != null) {
            mGameStatisticsView.refreshGameStatisticsData();
        }
        if (mShowNavigationBar) {
            mRootView.updateStatusBar(true);
        }
        if (mGameNewsSwitch) {
            mNewsContainerView.getNewsDataFromHttp(isTimerToRefresh);
        }
    }

    /**
     * A switched-off card is hidden and keeps its previous height. More than five icons use two
     * rows. For example, 8 icons with a row of 150 and a title of 100 give 400, while 0 to 5 icons
     * give 250.
     */
    public void updateQuickStartViewHeight(int size) {
        //Quick start view 高度的计算，根据图标的数量
        if (!mQuickStartSwitch) {
            mQuickStartContainerView.setVisibility(View.GONE);
            return;
        }
        int lineCount;
        if (size > 5) {
            lineCount = 2;//quick app展示的行数
        } else {
            lineCount = 1;
        }

        mQuickStartContainerView.setVisibility(View.VISIBLE);
        quickStartViewHeight = quickStartItemHeight * lineCount + cardTitleHeight;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mQuickStartContainerView.getLayoutParams();
        layoutParams.height = quickStartViewHeight;
        mQuickStartContainerView.setLayoutParams(layoutParams);
    }

    /**
     * Sets the settings menu's bottom margin and the bound view's bottom padding to the virtual
     * key height, so neither sits under the navigation keys.
     */
    public void updateHomeButtonMargin() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSettingsView.getLayoutParams();
        int virtualKeyHeight = ViewManager.getInstance().getVirtualKeyHeight();
        layoutParams.setMargins(0, 0, 0, virtualKeyHeight);
        mSettingsView.setLayoutParams(layoutParams);
        mBoundView.setPadding(0, 0, 0, ViewManager.getInstance().getVirtualKeyHeight());
    }

    public void updateNewsHeight() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mNewsContainerView.getLayoutParams();
        // The virtual key height is subtracted on each call, because it can change between focus
        // events.
        layoutParams.height = newsViewHeight - ViewManager.getInstance().getVirtualKeyHeight();
        mNewsContainerView.setLayoutParams(layoutParams);
        mNewsContainerView.setVisibility(mGameNewsSwitch ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-reads all five switches. The XOR checks find cards whose visibility no longer matches
     * their switch, and only those cards are shown or hidden. A newly shown card is refreshed only
     * while the overlay is visible.
     */
    public void updateViewSwitch() {
        mQuickStartSwitch = Utils.getContentManagerShortCut(mContext);
        mNewGameExpressSwitch = Utils.getContentManagerNewGameExpress(mContext);
        mRecentGamesSwitch = Utils.getContentManagerRecentGame(mContext);
        mGameStatisticsSwitch = Utils.getContentManagerGameStatistics(mContext);
        mGameNewsSwitch = Utils.getContentManagerNewsGame(mContext);
        if (mQuickStartSwitch ^ (mQuickStartContainerView.getVisibility() == View.VISIBLE)) {
            if (mQuickStartSwitch) {
                mQuickStartContainerView.setVisibility(View.VISIBLE);
                if (ViewManager.getInstance().isVisible()) {
                    QuickStartManager.getDefault().refresh();
                }
            } else {
                mQuickStartContainerView.setVisibility(View.GONE);
            }
        }
        if (mNewGameExpressSwitch ^ (mNewGameExpressView.getVisibility() == View.VISIBLE)) {
            if (mNewGameExpressSwitch) {
                mNewGameExpressView.setVisibility(View.VISIBLE);
                if (ViewManager.getInstance().isVisible()) {
                    mNewGameExpressView.refreshAd();
                }
            } else {
                mNewGameExpressView.setVisibility(View.GONE);
            }
        }
        if (mRecentGamesSwitch ^ (mRecentGamesView.getVisibility() == View.VISIBLE)) {
            if (mRecentGamesSwitch) {
                mRecentGamesView.setVisibility(View.VISIBLE);
                if (ViewManager.getInstance().isVisible()) {
                    mRecentGamesView.refreshGameData();
                }
            } else {
                mRecentGamesView.setVisibility(View.GONE);
            }
        }
        if (mGameStatisticsSwitch ^ (mGameStatisticsView.getVisibility() == View.VISIBLE)) {
            if (mGameStatisticsSwitch) {
                mGameStatisticsView.setVisibility(View.VISIBLE);
                if (ViewManager.getInstance().isVisible()) {
                    mGameStatisticsView.refreshGameStatisticsData();
                }
            } else {
                mGameStatisticsView.setVisibility(View.GONE);
            }
        }
        // News visibility and height are applied through updateNewsHeight rather than a separate
        // branch.
        updateNewsHeight();
    }

    public int getNewsViewScrollY() {
        // Sums the heights above the news card, each visible card adding its margin. For example,
        // with title 100, margin 20, banner 300 and one quick-start row of 250: 120 + 320 + 270 =
        // 710.
        int newsViewScrollY = cardTitleHeight + childViewMarginTop;
        if (mBannerContainerView.showBannerContainer()) {
            newsViewScrollY += bannerViewHeight + childViewMarginTop;
        }
        if (mNewGameExpressView.showNewGameExpress()) {
            newsViewScrollY += (newGameExpressViewHeight + cardTitleHeight + childViewMarginTop);
        }
        if (mRecentGamesView.showRecentGameView()) {
            // Recent games and statistics use their measured heights, because their heights change
            // with the listeners in initView.
            newsViewScrollY += mRecentGamesView.getHeight() + childViewMarginTop;
        }
        if (mGameStatisticsView.showGameStatisticsView()) {
            newsViewScrollY += mGameStatisticsView.getHeight() + childViewMarginTop;
        }
        if (mQuickStartContainerView.showQuickStartContainer()) {
            newsViewScrollY += quickStartViewHeight + childViewMarginTop;
        }
        return newsViewScrollY;
    }

    @Override
    public void viewDismiss(boolean visible, boolean wasVisible) {
        // A visible home button is hidden on dismissal and remembered, so windowFocused can show
        // it again.
        if (mHomeButton != null && mHomeButton.isShown()) {
            mHomeButton.setVisibility(View.GONE);
            isShownBeforeHome = true;
        }
        // The exit time is stored only when a shown overlay is hidden.
        // isRefreshNewsByExitTime reads this value later.
        if (!visible && wasVisible) {
            Utils.updateExitTime(mContext);
        }
    }

    @Override
    public void refreshNewsCallback() {
        isTimerToRefresh = false;
    }

    @Override
    public void onCheckChanged(int channelIndex) {
        mNewsContainerView.setCheckPosition(channelIndex);
    }

    public String getChannel() {
        return mNewsContainerView.getChannel();
    }

    private void checkAndGainApp(Context context) {
        // A new scan thread is started only if none exists or the previous one has set stop. A
        // Thread cannot be restarted, so a fresh instance is needed.
        if (mGainAppListThread == null || !mGainAppListThread.isRunning()) {
            mGainAppListThread = new GainAppListThread(context);
            mGainAppListThread.start();
        }
    }

    public void updateChannelList() {
        ChannelListManager.getInstance().getChannelList();
    }

    /**
     * On success, an unchanged list is ignored, and the retry counter and refresh time are updated
     * either way. On failure, one immediate retry is made, and after a second failure the counter
     * is reset.
     */
    private class GetChannelListListener implements ChannelListManager.IGetChannelListListener {
        @Override
        public void getChannelSuccess(BsChannelListInfo bsChannelListInfo) {
            if (!bsChannelListInfo.isDataRepeat()) {

                getChannelsByBsChannelListInfo(bsChannelListInfo, true);
            }
            getChannelListRetryCount = 0;
            Utils.updateRefreshChannelTime(mContext);
        }

        @Override
        public void getChannelFail() {
            if (getChannelListRetryCount < 1) {
                getChannelListRetryCount++;
                ChannelListManager.getInstance().getChannelList();
            } else {
                getChannelListRetryCount = 0;
            }
        }
    }

    private void getChannelsByBsChannelListInfo(BsChannelListInfo bsChannelListInfo, boolean needShowToast) {
        // Builds two parallel arrays indexed by channel position: the tab titles and the channel
        // ids used for requests.
        List<BsChannelListInfo.DataBean.ChannelBean> channels = bsChannelListInfo.getData().getChannel();
        String[] channelNames = new String[channels.size()];
        String[] paramsChannel = new String[channels.size()];
        Locale locale = Locale.getDefault();
        // Locale codes are lowercased because the JSON uses upper-case codes such as "ZH" and
        // "CN".
        String language = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();
        for (int channelListIndex = 0; channelListIndex < channels.size(); channelListIndex++) {
            List<BsChannelListInfo.DataBean.ChannelBean.LangsBean> langs = channels.get(channelListIndex).getLangs();
            for (BsChannelListInfo.DataBean.ChannelBean.LangsBean langsBean : langs) {
                String channelLanguage = langsBean.getLanguage().toLowerCase();
                String channelCountry = langsBean.getCountry().toLowerCase();
                // An exact language-and-country match wins and stops the inner loop. A "default"
                // entry is kept while the loop goes on, so a later exact match can still replace
                // it. If nothing matches, the title stays null.
                if (language.equals(channelLanguage) && country.equals(channelCountry)) {
                    channelNames[channelListIndex] = langsBean.getTitle();
                    break;
                } else if ("default".equals(channelLanguage) && "default".equals(channelCountry)) {
                    channelNames[channelListIndex] = langsBean.getTitle();
                }
            }
            paramsChannel[channelListIndex] = channels.get(channelListIndex).getChannelId();
        }
        mSearchContainerView.setTabPagerIndicator(channelNames);
        mNewsContainerView.setChannelIds(needShowToast, paramsChannel);
    }

    /**
     * Collects the package names of non-system launcher activities into a quoted, comma-separated
     * list and stores it in Utils.RECENT_APPS. The stop flag turns true when run ends.
     */
    public static class GainAppListThread extends Thread {
        private Context context;
        private boolean stop;

        public GainAppListThread(Context context) {
            this.context = context;
        }

        public boolean isRunning() {
            return !stop;
        }

        @Override
        public void run() {
            super.run();

            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            StringBuilder sb = new StringBuilder();
            if (launcherApps != null) {
                // A package with several launcher activities appears once per activity in this
                // list, so it can be added more than once.
                List<LauncherActivityInfo> activityList = launcherApps.getActivityList(null, Process.myUserHandle());
                sb.append("[");
                for (LauncherActivityInfo activityInfo : activityList) {
                    String packageName = activityInfo.getComponentName().getPackageName();
                    // Packages in ConstantUtils.APP_FILTER and apps with FLAG_SYSTEM set are
                    // skipped.
                    if (!ConstantUtils.APP_FILTER.contains(packageName) && (activityInfo.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        sb.append("'").append(packageName).append("',");
                    }
                }
                // A length of 1 means only "[" was written. In that case RECENT_APPS keeps its
                // previous value. Otherwise the trailing comma is removed, so two apps give
                // ['a','b'].
                if (sb.length() > 1) {
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    Utils.RECENT_APPS = sb.toString();
                    Log.v(TAG, "recent_apps: " + Utils.RECENT_APPS);
                }
            }

            // Set last, so isRunning stays true for the whole scan, and checkAndGainApp does not
            // start a second thread meanwhile.
            stop = true;
        }
    }
}
