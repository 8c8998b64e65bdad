/*
 * A horizontal row of tab titles: setTitles fills it with centered TextViews and marks one as
 * selected. It reuses the existing children, adding or removing views so their number matches the
 * titles. Each child carries its index as a tag, which onClick reads to move the selection and
 * notify the OnCheckChangedListener. dispatchDraw paints a full-width line along the bottom edge
 * after the children, using the size and color read in the constructor.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;

public class TabTitleNavigation extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "Navigation";
    /**
     * Index of the selected tab; it starts at 0 and is changed only by setTitles or by a click on
     * a different child.
     */
    private int mSelection;
    private OnCheckChangedListener mOnCheckChangedListener;
    private int mBottomLineHeight;
    private int mBottomLineColor;
    private Paint mPaint;
    private int mTextViewHorizontalPadding;
    private int mTextViewHorizontalMargin;
    private Typeface mTypeface;
    /**
     * Title text size in pixels, applied with COMPLEX_UNIT_PX in addChild so it is not scaled a
     * second time.
     */
    private int mTitleSize;

    public TabTitleNavigation(Context context) {
        this(context, null, 0, 0);
    }

    public TabTitleNavigation(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public TabTitleNavigation(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TabTitleNavigation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        final Resources res = context.getResources();
        mTextViewHorizontalPadding = res.getDimensionPixelSize(R.dimen.navigation_text_horizontal_padding);
        mTextViewHorizontalMargin = res.getDimensionPixelSize(R.dimen.navigation_text_horizontal_margin);
        mBottomLineHeight = res.getDimensionPixelSize(R.dimen.navigation_bottom_line_height);
        mBottomLineColor = res.getColor(R.color.navigation_bottom_line_color, context.getTheme());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTypeface = Typeface.create("zs-noto-medium", Typeface.NORMAL);
        mTitleSize = res.getDimensionPixelSize(R.dimen.bs_prescreen_tab_title_font_size);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after super.dispatchDraw so the line sits above the children; it fills the last
        // mBottomLineHeight pixels, e.g. a height of 48 and a line of 2 give a rect from y 46 to
        // 48.
        final int bottom = getMeasuredHeight();
        mPaint.setColor(mBottomLineColor);
        canvas.drawRect(0, bottom - mBottomLineHeight, getMeasuredWidth(), bottom, mPaint);
    }

    public void setTitles(int nowSelection, String... titles) {
        // A null array or a negative selection leaves both the children and the selection
        // untouched.
        if (titles == null || nowSelection < 0) {
            return;
        }

        int childCount = getChildCount();
        int titleCount = titles.length;

        // An index past the last title keeps the previous mSelection, e.g. a selection of 1 with
        // nowSelection 5 and three titles stays 1.
        if (nowSelection < titleCount) {
            mSelection = nowSelection;
        }
        // view复用，不在目标childCount范围内，移除view
        if (childCount > titleCount) {
            // Removes from the end, e.g. 5 children and 3 titles remove index 4 then index 3,
            // which leaves childCount at 3 for the reuse loop.
            do {
                removeViewAt(--childCount);
            } while (childCount > titleCount);
        }

        // view复用，调用setText修改view文本内容
        for (int i = 0; i < childCount; i++) {
            // Assumes every child is a TextView; the tag is rewritten so that onClick sees the new
            // index.
            TextView textView = (TextView) getChildAt(i);
            textView.setSelected((i == mSelection));
            textView.setText(titles[i]);
            textView.setTag(i);
        }

        // 如果所需的childCount大于复用的数，新添加view设置文本
        if (titleCount > childCount) {
            // Only reached when titles outnumber children; the new views continue the indexing
            // from childCount.
            for (int i = childCount; i < titleCount; i++) {
                TextView textView = addChild(titles[i]);
                textView.setSelected(i == mSelection);
                textView.setTag(i);
            }
        }
    }

    private TextView addChild(String title) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        // A color state list, so the text color can follow the selected flag set by setTitles and
        // onClick.
        textView.setTextColor(getResources().getColorStateList(R.color.navigation_selector_color, getContext().getTheme()));
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleSize);
        textView.setTypeface(mTypeface);
        textView.setPadding(mTextViewHorizontalPadding, 0, mTextViewHorizontalPadding, 0);
        textView.setBackgroundResource(R.drawable.navigation_text_background);

        // Width wraps the text plus its padding while height fills the row; the start and end
        // margins space the tabs apart.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMarginStart(mTextViewHorizontalMargin);
        layoutParams.setMarginEnd(mTextViewHorizontalMargin);
        textView.setOnClickListener(this);
        addView(textView, layoutParams);
        return textView;
    }

    public int getSelectionIndex() {
        return mSelection;
    }

    @Override
    public void onClick(View v) {
        // Reads the Integer index stored by setTitles.
        int index = (int) v.getTag();
        // Clicking the tab that is already selected does nothing, so the listener only hears about
        // real changes.
        if (mSelection != index) {
            mSelection = index;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                getChildAt(i).setSelected(index == i);
            }

            // The listener is optional; the selection still updates without one.
            if (mOnCheckChangedListener != null) {
                mOnCheckChangedListener.onCheckChanged(index);
            }
        }
    }

    public void setOnCheckChangedListener(OnCheckChangedListener l) {
        mOnCheckChangedListener = l;
    }

    public interface OnCheckChangedListener {
        void onCheckChanged(int index);
    }
}
