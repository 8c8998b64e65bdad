/*
 * Home card that lists quick start entries in a five-column grid, or shows an empty view with an
 * add icon when there are none, and otherwise an edit icon. setQuickStartList copies the entries
 * into mQuickStarts, which the inner adapter reads both when binding items and when handling taps,
 * so the two stay in step only through notifyDataSetChanged. The adapter shows at most
 * QuickStartManager.QUICK_START_MAX_COUNT entries and starts a tapped one through
 * QuickStartManager, while the edit icon opens QuickStartActivity. onFinishInflate must run before
 * setQuickStartList, because the latter uses the views it binds.
 */
package com.mivarex.prescreen.view;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.quickstart.ContactManager;
import com.mivarex.prescreen.quickstart.QuickStartActivity;
import com.mivarex.prescreen.quickstart.QuickStartManager;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A container view, contains a recycler view, a edit icon and a title.
 */
public class QuickStartContainerView extends LinearLayout implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private QuickStartRecyclerAdapter mAdapter;
    private ImageView mCardEditView;

    /**
     * Shared with the adapter and refilled in place rather than reassigned, so the adapter always
     * reads this same list object.
     */
    private ArrayList<QuickStart> mQuickStarts = new ArrayList<>();

    public QuickStartContainerView(@NonNull Context context) {
        this(context, null);
    }

    public QuickStartContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickStartContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public QuickStartContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Copies the entries, so later changes to the caller's list only reach the grid through
     * another call. A null list counts as empty.
     */
    public void setQuickStartList(List<QuickStart> quickStartList) {
        mQuickStarts.clear();
        if (quickStartList != null) {
            mQuickStarts.addAll(quickStartList);
        }

        if (mQuickStarts.isEmpty()) {
            mEmptyView.setVisibility(VISIBLE);
            mRecyclerView.setVisibility(GONE);
            mCardEditView.setImageResource(com.journeyui.commonui.R.drawable.zs_svg_add);
        } else {
            // Views and icon are swapped only when the grid was hidden, but the adapter is
            // notified on every non-empty update.
            if (mRecyclerView.getVisibility() != VISIBLE) {
                mEmptyView.setVisibility(GONE);
                mRecyclerView.setVisibility(VISIBLE);
                mCardEditView.setImageResource(com.journeyui.commonui.R.drawable.zs_svg_edit);
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public boolean showQuickStartContainer() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRecyclerView = findViewById(R.id.quick_start_recycler_view);
        mEmptyView = findViewById(R.id.quick_start_empty_container);

        TextView title = findViewById(R.id.card_title);
        title.setText(R.string.quick_start_title);

        mCardEditView = findViewById(R.id.card_edit_view);
        mCardEditView.setOnClickListener(this);
        mCardEditView.setVisibility(VISIBLE);

        // Set layout manager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(gridLayoutManager);

        mAdapter = new QuickStartRecyclerAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Opens the editor as a new task, with open_side_move_in for the incoming screen and
        // no_anim for the outgoing one.
        if (v.getId() == R.id.card_edit_view) {
            Intent intent = new Intent();
            intent.setClass(getContext(), QuickStartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent, ActivityOptions.makeCustomAnimation(
                    getContext(), R.anim.open_side_move_in, R.anim.no_anim).toBundle());

            JunkLogUtil.clickLog("/home/shortcuts/editor");
        }
    }

    private class QuickStartRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> implements View.OnClickListener {
        private Context mContext;

        public QuickStartRecyclerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, with the adapter itself as the click listener of every
            // item view; onClick finds the entry through the view's tag.
            View view = View.inflate(mContext, R.layout.quick_start_recycler_item, null);
            view.setOnClickListener(this);

            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            QuickStart quickStart = mQuickStarts.get(position);

            // custom quick start item is contacts
            if (QuickStartManager.QUICK_START_TYPE_CONTACTS.equals(quickStart.type)) {
                ContactManager.ContactInfo contactInfo = quickStart.contactInfo;
                if (contactInfo == null) {
                    contactInfo = QuickStartManager.getDefault().getContactInfo(quickStart);
                }

                if (contactInfo != null) {
                    if (contactInfo.drawable != null) {
                        holder.iconView.setImageDrawable(contactInfo.drawable);
                    } else {
                        // Contacts without their own picture get the new_contacts drawable.
                        holder.iconView.setImageDrawable(mContext.getDrawable(R.drawable.new_contacts));
                    }
                    holder.titleView.setText(contactInfo.displayName);
                    holder.subTitleView.setText(ResourceUtils.getStringId(mContext, quickStart.subTitle));
                }
            } else {
                // Any other entry has its icon, title and subtitle turned into resource ids
                // through ResourceUtils.
                holder.iconView.setImageResource(ResourceUtils.getDrawableId(mContext, quickStart.icon));
                holder.titleView.setText(ResourceUtils.getStringId(mContext, quickStart.title));
                holder.subTitleView.setText(ResourceUtils.getStringId(mContext, quickStart.subTitle));
            }

            // The tag is rewritten on every bind, so a recycled view always carries its current
            // position for onClick.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            // Caps the grid at QUICK_START_MAX_COUNT; entries beyond that stay in the list but are
            // never shown.
            return Math.min(QuickStartManager.QUICK_START_MAX_COUNT, mQuickStarts.size());
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in onBindViewHolder.
            int position = (int) v.getTag();
            QuickStart quickStart = mQuickStarts.get(position);
            QuickStartManager.getDefault().start(quickStart);
            JunkLogUtil.shortcutClick(quickStart.packageName);
        }
    }

    /**
     * Holds the icon, title and subtitle views, looked up once for each inflated item.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView subTitleView;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            subTitleView = itemView.findViewById(R.id.sub_title);
        }
    }
}
