/*
 * Binds quick-start entries into the cells of one of the three grids. The shown grid (delete flag
 * true) always reports the manager's maximum cell count, leaving cells past the list's end blank,
 * and supports long-press dragging; the other grids report their list size. Taps move entries
 * through the activity: a shown entry goes back to the hidden or tools list and is saved as hidden
 * with order -1, and any other entry moves to the shown list only if the activity accepts it. A
 * long press starts a platform drag whose shadow is also drawn into a reused bitmap, which the
 * activity later uses, with the shadow's touch offset, for the drop animation.
 */
package com.mivarex.prescreen.quickstart;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.core.TaskManager;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.util.ResourceUtils;

import java.util.List;

public class QuickStartAdapter extends RecyclerView.Adapter<QuickStartAdapter.QuickStartViewHolder>
        implements View.OnLongClickListener, View.OnClickListener {

    /**
     * This is the same list object the activity holds, and both edit it in place.
     */
    List<QuickStart> mQuickStarts;
    QuickStartActivity mActivity;
    private static final String TAG = QuickStartAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;
    private Bitmap mTmpBitmap;// 阴影bitmap
    private Canvas mTmpCanvas;// 阴影canvas
    /**
     * Builder of the latest drag; getOffsetPoint reads its touch point.
     */
    private QuickStartAdapter.QuickStartDragShadowBuilder mShadowBuilder;
    private float[] mRecyclerViewTouchPosition;
    boolean mDelete;//是否开启delete按钮

    public QuickStartAdapter(QuickStartActivity activity, List<QuickStart> quickStarts, boolean delete) {
        mActivity = activity;
        mQuickStarts = quickStarts;
        mDelete = delete;
    }

    public void setRecyclerViewTouchPosition(float[] point) {
        this.mRecyclerViewTouchPosition = point;
    }

    @Override
    public QuickStartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.quick_start_list, parent, false);
        return new QuickStartViewHolder(view);
    }

    public Bitmap getTmpBitmap() {
        return mTmpBitmap;
    }

    /**
     * Returns null until the first long press has created a builder.
     */
    public Point getOffsetPoint() {
        return mShadowBuilder == null ? null : mShadowBuilder.getOffset();
    }
    @Override
    public void onBindViewHolder(QuickStartViewHolder holder, int position) {

        int count = mQuickStarts.size();
        // Positions at or past the list size can only occur in the shown grid; they are cleared
        // and lose their listeners, so empty cells can't be tapped or dragged.
        if (count > position) {
            QuickStart quickStart = mQuickStarts.get(position);
            //-----------------处理联系人相关
            if (QuickStartManager.QUICK_START_TYPE_CONTACTS.equals(quickStart.type)) {
                ContactManager.ContactInfo contactInfo = quickStart.contactInfo;
                // A contact entry uses its cached info first and falls back to a lookup through
                // the manager; if both are null, the icon and texts are not set.
                if (contactInfo == null) {
                    contactInfo = QuickStartManager.getDefault().getContactInfo(quickStart);
                }
                if (contactInfo != null) {
                    Drawable drawable = contactInfo.drawable;
                    if (drawable != null) {
                        holder.icon.setImageDrawable(drawable);
                    } else {
                        holder.icon.setImageDrawable(mActivity.getDrawable(R.drawable.new_contacts));
                    }
                    holder.textTitle.setText(contactInfo.displayName);
                    holder.textSubTitle.setText(mActivity.getText(ResourceUtils.getStringId(mActivity, quickStart.subTitle)));
                }
            } else {
                // The icon, title and subtitle fields hold resource names, which ResourceUtils
                // resolves to ids.
                holder.icon.setImageDrawable(mActivity.getDrawable(ResourceUtils.getDrawableId(mActivity, quickStart.icon)));
                holder.textTitle.setText(mActivity.getText(ResourceUtils.getStringId(mActivity, quickStart.title)));
                holder.textSubTitle.setText(mActivity.getText(ResourceUtils.getStringId(mActivity, quickStart.subTitle)));

            }
            holder.dot.setImageDrawable(mActivity.getDrawable(mDelete ?
                    R.drawable.bs_svg_decrease : R.drawable.bs_svg_add));
            if (mDelete) {//只有显示列表支持拖拽
                holder.rootView.setOnLongClickListener(this);
            }
            holder.rootView.setOnClickListener(this);
        } else {
            holder.icon.setImageResource(0);
            holder.dot.setImageResource(0);
            holder.textTitle.setText("");
            holder.textSubTitle.setText("");
            holder.rootView.setOnClickListener(null);
            holder.rootView.setOnLongClickListener(null);

        }
        // The position tag is read by onClick and by the activity's drag-start handling.
        holder.rootView.setTag(position);
        // Only in the shown grid, the cell at the current drag position stays invisible so that
        // only the shadow shows.
        holder.rootView.setVisibility(mDelete && position == mActivity.getDragPosition() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        int size = mQuickStarts.size();
        return mDelete ? QuickStartManager.QUICK_START_MAX_COUNT : size;
    }

    @Override
    public boolean onLongClick(View v) {
        // The clip data is empty. The dragged view is passed as local state so the activity can
        // read its position tag.
        ClipData data = ClipData.newPlainText("", "");
        // The bitmap is created once, at the size of the first long-pressed cell, and reused for
        // later drags.
        if (mTmpBitmap == null) {
            mTmpBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            mTmpCanvas = new Canvas(mTmpBitmap);
        }
        mShadowBuilder = new QuickStartDragShadowBuilder(v, mRecyclerViewTouchPosition, mTmpCanvas);
        v.startDragAndDrop(data, mShadowBuilder, v, 0);
        // The cell is hidden here because onBindViewHolder hides it only once it is rebound.
        v.setVisibility(View.INVISIBLE);
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        return true;
    }

    @Override
    public void onClick(View v) {
        int pos = (Integer) v.getTag();
        // Taps on blank cells past the list's end do nothing.
        if (pos >= mQuickStarts.size()) {
            return;
        }
        QuickStart quickStart = mQuickStarts.get(pos);
        if (mDelete) {
            //把隐藏的加入隐藏list
            if (QuickStartManager.QUICK_START_TYPE_QS.equals(quickStart.type)) {
                mActivity.updateHideQsDatas(quickStart);
            } else if (QuickStartManager.QUICK_START_TYPE_TOOLS.equals(quickStart.type)) {
                mActivity.updateToolQsDatas(quickStart);
            }
            mQuickStarts.remove(pos);
            mActivity.updateQuickStartTips();
            notifyDataSetChanged();
            // The entry is saved as hidden with order -1.
            quickStart.order = -1;
            quickStart.show = QuickStartManager.QUICK_START_HIDE;
            TaskManager.getDefault().diskIO().execute(new QuickStartActivity.QuickStartRunnable(quickStart));
        } else {
            // If the activity rejects the entry because the shown grid is full, it stays in this
            // list.
            boolean result = mActivity.updateShowQsDatas(quickStart);
            if (result) {
                mQuickStarts.remove(pos);
                notifyDataSetChanged();
            }
        }
    }
    public static class QuickStartViewHolder extends RecyclerView.ViewHolder {

        ImageView dot;
        TextView textTitle;
        TextView textSubTitle;

        ImageView icon;
        RelativeLayout rootView;

        public QuickStartViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            icon = itemView.findViewById(R.id.icon);
            dot = itemView.findViewById(R.id.dot);
            textTitle = itemView.findViewById(R.id.title);
            textSubTitle = itemView.findViewById(R.id.sub_title);
        }
    }

    /**
     * Draws the usual view shadow and also copies the view into the shared bitmap's canvas for the
     * drop animation.
     */
    public static class QuickStartDragShadowBuilder extends View.DragShadowBuilder {

        private float[] touchPosition;
        private Canvas tmpCanvas;
        private Point offset;

        public QuickStartDragShadowBuilder(View view, float[] touchPosition, Canvas tmpCanvas) {
            super(view);
            this.touchPosition = touchPosition;
            this.tmpCanvas = tmpCanvas;
        }

        public Point getOffset() {
            return offset;
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            View v = getView();
            if (v != null) {
                outShadowSize.set(v.getWidth(), v.getHeight());
                if (touchPosition != null) {
                    // The touch point is the stored touch position minus the view's left and top.
                    // For example, a touch at (250, 80) on a view with left 200 and top 0 gives
                    // (50, 80).
                    int x = (int) (touchPosition[0] - v.getLeft());
                    int y = (int) (touchPosition[1] - v.getTop());
                    outShadowTouchPoint.set(x, y);
                } else {
                    // Without a touch position, the shadow is held by its centre.
                    outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
                }
                // Stored so the drop animation can start at the pointer minus this offset, which
                // lines the overlay up with the shadow.
                offset = outShadowTouchPoint;
            }
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
            View v = getView();
            if (v != null) {
                // Clearing first stops the previous drag's image from showing through.
                tmpCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                v.draw(tmpCanvas);
            }
        }
    }
}
