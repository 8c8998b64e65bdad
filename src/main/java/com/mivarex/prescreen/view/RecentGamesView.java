/*
 * Shows a card of games played in the past week, as a four-column grid of up to eight icons that
 * expands from one row to two. refreshGameData starts a background task that asks GameDataManager
 * for the list. The result comes back on the main thread to setRecentGameData, which stores it in
 * the list the adapter reads and switches the card between its empty and filled looks. An arrow
 * click flips isShow and turns the arrow. The actual height change is left to the host through
 * RecentGamesHeightChangeListener, which hears about both new data and each toggle.
 * onFinishInflate must run before data arrives, since the views it finds are used without checks
 * afterwards.
 */
package com.mivarex.prescreen.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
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
import com.mivarex.prescreen.util.GameDataManager;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentGamesView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "RecentGamesView";
    private TextView mCardSubTitle;
    private RelativeLayout mCardView;
    private ImageView mCardArrow;
    /**
     * Shared by the card and the adapter: setRecentGameData replaces it and the adapter reads it
     * by position. Starting empty keeps the grid at zero cells before the first result.
     */
    private List<GameDataInfo> mGameDataInfos = new ArrayList<>();
    private PackageManager mPackageManager;
    private RecyclerView mRecyclerView;
    private RecentGameRecyclerAdapter mRecentGameRecyclerAdapter;
    private Context mContext;
    /**
     * Last task started, kept so refreshGameData can tell whether one is still running.
     */
    private GetRecentGameDataTask mGetRecentGameDataTask;
    /**
     * True while the card is expanded to show all cells. Flipped by each arrow click and forced
     * back to false when the data becomes empty.
     */
    private boolean isShow;
    private ObjectAnimator mRotationAnimator;
    /**
     * Cap on cells in the grid, two rows of four.
     */
    private static int RECENT_GAME_MAX_COUNT = 8;
    /**
     * Host that resizes the card; may be null, and every call checks for that.
     */
    private RecentGamesHeightChangeListener mRecentGamesHeightChangeListener;

    public void setRecentGamesHeightChangeListener(RecentGamesHeightChangeListener recentGamesHeightChangeListener) {
        mRecentGamesHeightChangeListener = recentGamesHeightChangeListener;
    }

    public RecentGamesView(Context context) {
        this(context, null);
    }

    public RecentGamesView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentGamesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RecentGamesView(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((TextView) findViewById(R.id.card_title)).setText(R.string.recent_games);

        mCardSubTitle = (TextView) findViewById(R.id.card_sub_title);
        mCardSubTitle.setText(R.string.no_recent_game);

        mCardArrow = (ImageView) findViewById(R.id.card_edit_view);
        mCardArrow.setOnClickListener(this);
        mCardView = (RelativeLayout) findViewById(R.id.card_title_view);
        // Starts with the no-data look; setRecentGameData switches it once a result arrives.
        mCardView.setBackgroundResource(R.drawable.shape_card_title_no_data_bg);

        mRecyclerView = (RecyclerView) findViewById(R.id.recent_games_recyclerview);
        mPackageManager = mContext.getPackageManager();
        mRecentGameRecyclerAdapter = new RecentGameRecyclerAdapter(mContext);
        mRecentGameRecyclerAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mRecentGameRecyclerAdapter);
        ((DefaultItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Four columns with scrolling turned off both ways, so the grid is laid out at its full
        // height and the host decides how much of it shows.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
    }

    /**
     * 是否显示最近玩过的游戏
     */
    public boolean showRecentGameView() {
        // Only VISIBLE counts; INVISIBLE and GONE both return false, which makes refreshGameData
        // do nothing.
        if (this.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 刷新最近游戏
     */
    public void refreshGameData() {
        if (!showRecentGameView()) return;
        mPackageManager = mContext.getPackageManager();
        long endTime = System.currentTimeMillis();
        // The query window is the week ending now; both bounds go to the task as start then end.
        long startTime = TimeUtils.getOneWeekAgoTimestamp(endTime);
        // At most one query runs at a time. isRunning is set in onPreExecute, which
        // executeOnExecutor runs before returning, so a second call right after sees it set and is
        // dropped rather than queued.
        if (mGetRecentGameDataTask == null || !mGetRecentGameDataTask.isRunning) {
            mGetRecentGameDataTask = new GetRecentGameDataTask(mContext);
            mGetRecentGameDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startTime, endTime);
        }
    }

    /**
     * 更新最近游戏显示界面
     */
    private void setRecentGameData(List<GameDataInfo> gameDataInfos) {
        mGameDataInfos = gameDataInfos;
        // A null list, as returned when the query throws, is treated the same as an empty one.
        if (mGameDataInfos == null || mGameDataInfos.isEmpty()) {
            mCardArrow.setVisibility(View.GONE);
            // If the card was expanded, the arrow is turned back and isShow cleared, so the next
            // data starts collapsed. An arrow turn already running is left to finish.
            if (isShow) {
                if (mRotationAnimator == null || !mRotationAnimator.isRunning()) {
                    mRotationAnimator = ObjectAnimator.ofFloat(mCardArrow, View.ROTATION,
                            mCardArrow.getRotation(), mCardArrow.getRotation() > 0 ? 0 : 180);
                    mRotationAnimator.setDuration(200);
                    mRotationAnimator.start();
                }
                isShow = !isShow;
            }
            mCardSubTitle.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mCardView.setBackgroundResource(R.drawable.shape_card_title_no_data_bg);
            if (mRecentGamesHeightChangeListener != null) {
                // Reports no data and not expanded, so the host can shrink the card to its title.
                mRecentGamesHeightChangeListener.updateRecentGamesHeight(false, false);
            }
        } else {
            mCardSubTitle.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mCardView.setBackgroundResource(R.drawable.shape_card_title_bg);
            Log.d(TAG, "setRecentGameData: mGameDataInfos.size()=" + mGameDataInfos.size());
            // The arrow only matters past one row: with 5 games a second row exists and the arrow
            // shows; with 4 everything fits and it is hidden.
            if (mGameDataInfos.size() > 4) {
                mCardArrow.setVisibility(View.VISIBLE);
                mCardArrow.setImageResource(com.journeyui.commonui.R.drawable.zs_svg_arrow_down);
            } else {
                mCardArrow.setVisibility(View.GONE);
            }
            if (mRecentGameRecyclerAdapter != null) {
                mRecentGameRecyclerAdapter.notifyDataSetChanged();
            }
            if (mRecentGamesHeightChangeListener != null) {
                // Passes the current expand state so the host sizes the card to one or two rows.
                mRecentGamesHeightChangeListener.updateRecentGamesHeight(true, isShow);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_edit_view:
                if (mRecentGamesHeightChangeListener != null) {
                    // Receives isShow as it was before this click, so true here means the card is
                    // about to collapse.
                    mRecentGamesHeightChangeListener.startAnimation(isShow);
                }
                // The arrow turns to 180 when at rest at 0, and back to 0 otherwise; a click
                // during a running turn finishes that turn first, then turns again.
                if (mRotationAnimator != null && mRotationAnimator.isRunning()) {
                    mRotationAnimator.end();
                }
                mRotationAnimator = ObjectAnimator.ofFloat(v, View.ROTATION,
                        v.getRotation(), v.getRotation() > 0 ? 0 : 180);
                mRotationAnimator.setDuration(200);
                mRotationAnimator.start();
                isShow = !isShow;
                // Only expanding is logged.
                if (isShow) {
                    JunkLogUtil.clickLog("/home/recent_games_expand");
                }
                break;
        }
    }

    private class RecentGameRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder>
            implements View.OnClickListener {
        private Context mContext;

        public RecentGameRecyclerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // One listener, the adapter itself, serves every cell; the cell's tag tells it which
            // game was tapped.
            View view = LayoutInflater.from(mContext).inflate(R.layout.recent_game_recycler_item, parent, false);
            view.setOnClickListener(this);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            // The position stored here is what the click handler reads back to find the game; it is
            // set even when the game turns out to be uninstalled.
            holder.itemView.setTag(Integer.valueOf(position));
            // A game uninstalled after the query throws NameNotFoundException; the cell is then
            // blanked rather than keep whatever it showed before.
            try {
                ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(
                        mGameDataInfos.get(position).getPackageName(), PackageManager.GET_META_DATA);
                String title = mPackageManager.getApplicationLabel(applicationInfo).toString();
                holder.titleView.setText(title);

                String packageName = mGameDataInfos.get(position).getPackageName();
                String shownPackageName = (String) holder.iconView.getTag();
                // The icon tag remembers which package a recycled cell already shows, so the icon
                // is only loaded again when the package differs.
                if (!packageName.equals(shownPackageName)) {
                    holder.iconView.setImageDrawable(mPackageManager
                            .getApplicationIcon(packageName));
                    holder.iconView.setTag(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                holder.titleView.setText(null);
                holder.iconView.setImageDrawable(null);
                holder.iconView.setTag(null);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // With 11 recent games this gives 8 cells; with 3 it gives 3.
            return Math.min(RECENT_GAME_MAX_COUNT, mGameDataInfos.size());
        }

        @Override
        public void onClick(View v) {
            // Relies on the tag set in onBindViewHolder, also when the bind found the game
            // uninstalled; its launch intent is then null.
            int position = (int) v.getTag();

            String packageName = mGameDataInfos.get(position).getPackageName();
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // the game may have been uninstalled or have no launcher activity
            if (intent == null) {
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

            JunkLogUtil.startRecentGame(packageName);
        }
    }

    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Takes the start and end times in milliseconds and returns the recent game list, or null when
     * the query throws.
     */
    private class GetRecentGameDataTask extends AsyncTask<Long, List<GameDataInfo>,
            List<GameDataInfo>> {
        private Context context;
        /**
         * Read by refreshGameData on the main thread; true from onPreExecute until onPostExecute.
         */
        public boolean isRunning;

        public GetRecentGameDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRunning = true;
        }

        @Override
        protected List<GameDataInfo> doInBackground(Long... longs) {
            long startTime = longs[0];
            long endTime = longs[1];
            List<GameDataInfo> gameDataInfos = null;
            try {
                gameDataInfos = GameDataManager.getInstance()
                        .getRecentPackageInfoList(context, startTime, endTime);
            } catch (IllegalAccessException e) {
                // The failure is only logged; the null result then reaches setRecentGameData as
                // the empty case.
                e.printStackTrace();
            }
            return gameDataInfos;
        }

        @Override
        protected void onPostExecute(List<GameDataInfo> gameDataInfoList) {
            super.onPostExecute(gameDataInfoList);
            // Cleared before the UI update, so a refresh triggered from a listener during that
            // update can start a new task.
            isRunning = false;
            setRecentGameData(gameDataInfoList);
        }

    }

    /**
     * Implemented by the host that owns the card's height. updateRecentGamesHeight is called after
     * each data load, and startAnimation on each arrow click with the state before the toggle.
     */
    public interface RecentGamesHeightChangeListener {
        void updateRecentGamesHeight(boolean hasData, boolean showAllItem);

        void startAnimation(boolean isShow);
    }
}
