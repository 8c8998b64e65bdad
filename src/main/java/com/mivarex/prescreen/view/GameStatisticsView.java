/*
 * A collapsible statistics card that loads today's game usage on a background task and shows the
 * totals, with an expandable list of the top three games. refreshGameStatisticsData starts
 * GetGameStatisticsDataTask, and its onPostExecute passes the totals to setContentText, which
 * picks the empty or filled state. When all three totals are positive, setTop3Content then builds
 * the rows for the adapter. Tapping the arrow flips the list's visibility, turns the arrow and
 * reports the new height through the listener, using getTop3ViewHeight for the sums.
 * onFinishInflate binds the views and creates the list and adapter, so it must run before any
 * refresh.
 */
package com.mivarex.prescreen.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.GameDataInfo;
import com.mivarex.prescreen.model.GameStatisticsModel;
import com.mivarex.prescreen.util.GameDataManager;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameStatisticsView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "GameStatisticsView";
    /**
     * These pixel sizes are read once in the constructor from dimension resources; the last four
     * are summed by getTop3ViewHeight to size the content.
     */
    private int cardHeight;             // 小卡片
    private int reminderHeight;         // 提示语
    private int topTextHeight;          // top3文字
    private int listMargin;             // top3的item 边界
    private int listItemHeight;         // top3item

    private Context mContext;

    private LinearLayout mParentView;
    private LinearLayout mContentView;
    private RelativeLayout mCardView;
    private TextView mCardSubTitle;
    private ImageView mCardArrow;
    private LinearLayout mTopGameStatisticsView;
    private TextView mTotalTime;
    private TextView mTotalCount;
    private TextView mTotalDataFlow;
    private TextView mReminder;
    private RecyclerView mRecyclerView;

    /**
     * This one list instance is shared with the adapter; setTop3Content clears and refills it in
     * place, so the adapter sees the change.
     */
    private List<GameStatisticsModel> mGameStatisticsModelList;
    /**
     * Holds the last map returned by the task; onPostExecute clears the previous map before
     * replacing it.
     */
    private Map<String, Object> mGameDataMap;

    /**
     * The arrow toggle and the empty-state reset share this one animator, and its isRunning check
     * keeps two turns from overlapping.
     */
    private ObjectAnimator mRotationAnimator;
    /**
     * The latest load task; its isRunning flag stops refreshGameStatisticsData from starting a
     * second load while one is in flight.
     */
    private GetGameStatisticsDataTask mGetGameStatisticsDataTask;

    private PackageManager mPackageManager;
    private GameStatisticsRecyclerAdapter mGameStatisticsRecyclerAdapter;

    /**
     * May be null; every call to it below is guarded.
     */
    private GameStatisticsHeightChangeListener mGameStatisticsHeightChangeListener;

    // ############################# 回调 Start
    public interface GameStatisticsHeightChangeListener {
        /**
         * Called on an arrow tap with the height the content will have after the toggle.
         */
        void startAnimation(int addHeight);

        /**
         * Called with (false, 0) when there is no data, and with (true, height) after the
         * top-three rows are rebuilt.
         */
        void updateContextHeight(boolean isInit, int extraHeight);
    }

    public void setGameStatisticsHeightChangeListener(GameStatisticsHeightChangeListener gameStatisticsHeightChangeListener) {
        mGameStatisticsHeightChangeListener = gameStatisticsHeightChangeListener;
    }
    // ############################# 回调 End

    public GameStatisticsView(Context context) {
        this(context, null);
    }

    public GameStatisticsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameStatisticsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The shorter constructors chain here with null attributes and zero styles, so the dimension
     * lookups run for every construction path.
     */
    public GameStatisticsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;

        cardHeight = context.getResources().getDimensionPixelSize(R.dimen.card_title_height);

        reminderHeight = context.getResources().getDimensionPixelSize(R.dimen.game_statistics_reminder_height);
        topTextHeight = context.getResources().getDimensionPixelSize(R.dimen.game_statistics_top_text_height);
        listMargin = context.getResources().getDimensionPixelSize(R.dimen.game_statistics_recyclerview_margin);
        listItemHeight = context.getResources().getDimensionPixelSize(R.dimen.game_statistics_recyclerview_item_height);
    }

    @Override
    protected void onFinishInflate() {
        // The child ids below must exist in the inflated layout. The card starts in the no-data
        // state until a load finishes.
        super.onFinishInflate();

        ((TextView) findViewById(R.id.card_title)).setText(R.string.game_statistics);
        mCardSubTitle = findViewById(R.id.card_sub_title);
        mCardSubTitle.setText(R.string.game_statistics_no_game_statistics);
        mCardArrow = findViewById(R.id.card_edit_view);
        mCardArrow.setOnClickListener(this);
        mCardView = findViewById(R.id.card_title_view);
        mCardView.setBackgroundResource(R.drawable.shape_card_title_no_data_bg);

        mContentView = findViewById(R.id.content_view);
        mTopGameStatisticsView = findViewById(R.id.li_top_game_statistics);
        mTotalTime = findViewById(R.id.txt_total_time);
        mTotalCount = findViewById(R.id.txt_total_count);
        mTotalDataFlow = findViewById(R.id.txt_total_data_flow);

        mReminder = findViewById(R.id.txt_reminder);
        mRecyclerView = findViewById(R.id.top_recycler_view);
        mParentView = findViewById(R.id.parent_view);

        mPackageManager = mContext.getPackageManager();
        mGameStatisticsModelList = new ArrayList<>();
        // The adapter gets the same list object that setTop3Content later refills.
        mGameStatisticsRecyclerAdapter = new GameStatisticsRecyclerAdapter(mContext, mGameStatisticsModelList);
        // 设置recycleview 不滑动
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });

        mRecyclerView.setAdapter(mGameStatisticsRecyclerAdapter);
    }

    /**
     * 是否显示游戏统计卡片
     *
     * @return true:显示  false:不显示
     */
    public boolean showGameStatisticsView() {
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * Loads are skipped while the card is hidden. The window runs from the value
     * TimeUtils.getStartTimeOfDay gives for the current time up to now.
     */
    public void refreshGameStatisticsData() {
        if (!showGameStatisticsView()) {
            return;
        }

        long endTime = System.currentTimeMillis();
        long startTime = TimeUtils.getStartTimeOfDay(endTime);
        // An AsyncTask runs only once, so a new one is made per load. onPreExecute sets isRunning
        // on the calling thread inside executeOnExecutor, so a repeated call right after already
        // sees it as running.
        if (mGetGameStatisticsDataTask == null || !mGetGameStatisticsDataTask.isRunning) {
            mGetGameStatisticsDataTask = new GetGameStatisticsDataTask(mContext);
            mGetGameStatisticsDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startTime, endTime);
        }
    }

    /**
     * A zero in any of the three totals selects the empty state. Negative values fall to the
     * filled branch here, but onPostExecute only builds the top list when all three are positive.
     */
    private void setContentText(int totalCount, int totalTime, long totalDataFlow) {
        if (totalCount == 0 || totalTime == 0 || totalDataFlow == 0) {
            mCardSubTitle.setVisibility(VISIBLE);
            mCardArrow.setVisibility(GONE);

            // If the list was expanded, the arrow is turned back (a positive rotation goes to 0,
            // otherwise to 180), since the list is hidden below.
            if (mTopGameStatisticsView.getVisibility() == View.VISIBLE) {
                if (mRotationAnimator == null || !mRotationAnimator.isRunning()) {
                    mRotationAnimator = ObjectAnimator.ofFloat(mCardArrow, View.ROTATION, new float[]{mCardArrow.getRotation(), mCardArrow.getRotation() > 0.0F ? 0.0F : 180.0F});
                    mRotationAnimator.setDuration(200L);
                    mRotationAnimator.start();
                }
            }

            mContentView.setVisibility(GONE);
            mTopGameStatisticsView.setVisibility(GONE);
            mReminder.setVisibility(GONE);
            mCardView.setBackgroundResource(R.drawable.shape_card_title_no_data_bg);
            // In the empty state the listener is told there is no extra content height.
            if (mGameStatisticsHeightChangeListener != null) {
                mGameStatisticsHeightChangeListener.updateContextHeight(false, 0); // extraHeight 为0
            }
        } else {
            // The filled branch leaves mTopGameStatisticsView's visibility alone, so the list
            // keeps its expanded or collapsed state across refreshes.
            mContentView.setVisibility(VISIBLE);
            mCardSubTitle.setVisibility(GONE);
            mCardArrow.setVisibility(VISIBLE);
            mCardArrow.setImageResource(com.journeyui.commonui.R.drawable.zs_svg_arrow_down);
            mCardView.setBackgroundResource(R.drawable.shape_card_title_bg);

            mTotalTime.setText(String.valueOf(totalTime));
            mTotalCount.setText(String.valueOf(totalCount));
            mTotalDataFlow.setText(TimeUtils.getBytesString(totalDataFlow));

            // 超过5小时则显示
            mReminder.setVisibility(totalTime < 300 ? GONE : VISIBLE);
        }
    }

    /**
     * The first three entries become rows, in the order given, using TimeUtils.getFormatTime of
     * each entry's used time. With a fourth entry present, an "other" row takes the rest:
     * totalTime 120 with 50, 30, 20 gives topTime 100 and "other" 20. With three or fewer entries,
     * or when the top three reach totalTime, no "other" row is added.
     */
    private void setTop3Content(int totalTime, ArrayList<GameDataInfo> gameDataInfos) {
        if (gameDataInfos != null && mGameStatisticsModelList != null) {
            Log.d(TAG, "setTop3Content: gameDataInfos.size=" + gameDataInfos.size());

            mGameStatisticsModelList.clear();

            int useTime;
            int topTime = 0;
            GameStatisticsModel gameStatisticsModel;
            for (int i = 0; i < gameDataInfos.size(); i++) {
                if (i >= 3) {
                    // 超过3个游戏时，剩余时间归入“其他”
                    if (topTime < totalTime) {
                        gameStatisticsModel = new GameStatisticsModel();
                        // The "other" row carries a display title in the package-name field; the
                        // adapter tells it apart only by position and list size.
                        gameStatisticsModel.setPackageName(mContext.getString(R.string.game_statistics_other_title));
                        gameStatisticsModel.setTotalTime(totalTime);
                        useTime = totalTime - topTime;
                        gameStatisticsModel.setUseTime(useTime);
                        mGameStatisticsModelList.add(gameStatisticsModel);
                    }
                    break;
                }
                gameStatisticsModel = new GameStatisticsModel();
                gameStatisticsModel.setPackageName(gameDataInfos.get(i).getPackageName());
                gameStatisticsModel.setTotalTime(totalTime);
                useTime = TimeUtils.getFormatTime(gameDataInfos.get(i).getUsedTotalTime());
                topTime += useTime;
                gameStatisticsModel.setUseTime(useTime);
                mGameStatisticsModelList.add(gameStatisticsModel);
            }
        }

        if (mGameStatisticsRecyclerAdapter != null) {
            Log.d(TAG, "setTop3Content: mGameStatisticsModelList=" + mGameStatisticsModelList.size());
            mGameStatisticsRecyclerAdapter.setNewData(mGameStatisticsModelList);
        }

        // The argument is inverted: an expanded list reports reminder plus list height, and a
        // collapsed one reports only the reminder height.
        if (mGameStatisticsHeightChangeListener != null) {
            boolean isShow = mTopGameStatisticsView.getVisibility() == View.VISIBLE;
            mGameStatisticsHeightChangeListener.updateContextHeight(true, getTop3ViewHeight(!isShow)); // 反显
        }
    }

    @Override
    public void onClick(View view) {
        // Only the arrow's id is handled; other views do nothing.
        switch (view.getId()) {
            case R.id.card_edit_view:
                // The height is computed from the state before the flip below: a shown list yields
                // getTop3ViewHeight(true), which is only the reminder height. That makes it the
                // height after collapsing.
                boolean isShow = mTopGameStatisticsView.getVisibility() == View.VISIBLE;

                if (mGameStatisticsHeightChangeListener != null) {
                    mGameStatisticsHeightChangeListener.startAnimation(getTop3ViewHeight(isShow)); // 反显
                }

                // A turn still running is finished first, so every tap turns the arrow.
                if (mRotationAnimator != null && mRotationAnimator.isRunning()) {
                    mRotationAnimator.end();
                }
                mRotationAnimator = ObjectAnimator.ofFloat(view, View.ROTATION, new float[]{view.getRotation(), view.getRotation() > 0.0F ? 0.0F : 180.0F});
                mRotationAnimator.setDuration(200L); // 200ms
                mRotationAnimator.start();

                // The expand event is logged only when opening the list, not when closing it.
                if (!isShow) { // 展开时记录点击日志
                    JunkLogUtil.clickLog("/home/daily_statistics_expand");
                }
                // The flip comes after the height and animation steps, which read the old
                // visibility.
                mTopGameStatisticsView.setVisibility(isShow ? View.GONE : View.VISIBLE); // 反向

                break;
        }
    }

    /**
     * ViewHolder
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView appName;
        private TextView useTime;
        private ProgressView progressView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            appName = itemView.findViewById(R.id.app_name);
            useTime = itemView.findViewById(R.id.use_time);
            progressView = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * 游戏统计recycleView
     */
    private class GameStatisticsRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        private Context mContext;
        private List<GameStatisticsModel> gameStatisticsModelList;

        public GameStatisticsRecyclerAdapter(Context context, List<GameStatisticsModel> gameStatisticsModelList) {
            this.mContext = context;
            this.gameStatisticsModelList = gameStatisticsModelList;
        }

        public void setNewData(List<GameStatisticsModel> gameStatisticsModelList) {
            this.gameStatisticsModelList = gameStatisticsModelList;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.game_statistics_recycler_item, viewGroup, false);
            return new RecyclerViewHolder(view);
        }

        /**
         * When the list has more than three rows, the last row is the "other" entry. It shows its
         * title and a default icon without a PackageManager lookup, because its name is not a
         * package.
         */
        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            try {
                GameStatisticsModel gameStatisticsModel = gameStatisticsModelList.get(position);
                // 超过3项时，最后一项为“其他”
                if (position == gameStatisticsModelList.size() - 1 && gameStatisticsModelList.size() > 3) {
                    holder.appName.setText(gameStatisticsModel.getPackageName());
                    holder.iconView.setImageResource(R.drawable.ic_game_statistics_default);
                } else {
                    // Every other row's label and icon come from the installed package, and a
                    // missing package throws NameNotFoundException, handled in the catch below.
                    ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(gameStatisticsModel.getPackageName(), PackageManager.GET_META_DATA);
                    String appName = mPackageManager.getApplicationLabel(applicationInfo).toString();
                    holder.appName.setText(appName);
                    holder.iconView.setImageDrawable(mPackageManager.getApplicationIcon(gameStatisticsModel.getPackageName()));
                }
                holder.useTime.setText(gameStatisticsModel.getUseTime() + "min");
                // Progress is the share of the day's total, for example 30 of 120 minutes gives
                // 0.25. totalTime is above zero here because setTop3Content only runs when all
                // totals are positive.
                holder.progressView.setProgress(gameStatisticsModel.getUseTime() * 1.0f / gameStatisticsModel.getTotalTime());
                // 颜色下标最大为3
                holder.progressView.setProgressColor(ProgressView.COLORS[position <= 3 ? position : 3]);
                holder.itemView.setTag(position);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A game uninstalled since the query gets a blank row, not a recycled row's data.
                holder.appName.setText(null);
                holder.iconView.setImageDrawable(null);
                holder.useTime.setText(null);
                holder.progressView.setProgress(0);
            }
        }

        @Override
        public int getItemCount() {
            return gameStatisticsModelList.size();
        }
    }

    /**
     * 获取当天的游戏统计数据
     */
    private class GetGameStatisticsDataTask extends AsyncTask<Long, Map<String, Object>, Map<String, Object>> {
        private Context context;
        /**
         * Written only in onPreExecute and onPostExecute, and read by refreshGameStatisticsData to
         * decide whether to start a new task.
         */
        public boolean isRunning;

        public GetGameStatisticsDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRunning = true;
        }

        @Override
        protected Map<String, Object> doInBackground(Long... longs) {
            long startTime = longs[0];
            long endTime = longs[1];

            try {
                return GameDataManager.getInstance().getGameStatisticsList(context, startTime, endTime);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            super.onPostExecute(map);

            isRunning = false;

            if (mGameDataMap != null) {
                mGameDataMap.clear();
            }
            mGameDataMap = map;
            // A null result also drops the reference to the previous map, so mGameDataMap stays
            // null until a later load succeeds.
            if (mGameDataMap == null) {
                return;
            }

            // 结果显示
            int totalCount = (Integer) mGameDataMap.get(GameDataManager.KEY_TOTAL_COUNT);
            int totalTime = (Integer) mGameDataMap.get(GameDataManager.KEY_TOTAL_TIME);
            long totalDataFlow = (Long) mGameDataMap.get(GameDataManager.KEY_TOTAL_DATA_FLOW);      // B
            ArrayList<GameDataInfo> gameDataInfos = (ArrayList<GameDataInfo>) mGameDataMap.get(GameDataManager.KEY_GAME_DATA_LIST);

            setContentText(totalCount, totalTime, totalDataFlow);
            // With any total at zero the list is not rebuilt; its old rows remain but stay hidden
            // because setContentText collapsed the list.
            if (totalCount > 0 && totalTime > 0 && totalDataFlow > 0) {
                setTop3Content(totalTime, gameDataInfos);
            }
        }
    }

    /**
     * 更新Top3的view高度和动画高度
     *
     * @param isShow 显示或隐藏
     * @return 结果高度
     */
    private int getTop3ViewHeight(boolean isShow) {
        int addHeight = 0;
        // The reminder height counts in both states; collapsed with the reminder visible, the
        // result is reminderHeight alone, and with it hidden the result is 0.
        if (mReminder.getVisibility() == View.VISIBLE) {
            addHeight += reminderHeight;
        }
        if (!isShow) {
            // Expanded height is the top-three title, the list margin on both sides and one fixed
            // item height per model; e.g. four models (three games plus "other") add topTextHeight
            // + 2 * listMargin + 4 * listItemHeight.
            addHeight += topTextHeight + listMargin * 2 + mGameStatisticsModelList.size() * listItemHeight;
        }

        return addHeight;
    }
}
