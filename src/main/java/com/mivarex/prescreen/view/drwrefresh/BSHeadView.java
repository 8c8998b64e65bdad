/*
 * A pull-to-refresh header: it inflates a layout holding a status TextView into a frame 60dp tall.
 * It swaps the status text as the refresh controller reports the pull, the ready point and the
 * finger release. onStart and onStop do nothing, and headViewHeight returns the same 60dp in
 * pixels that the layout params use.
 */
package com.mivarex.prescreen.view.drwrefresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;

public class BSHeadView extends FrameLayout implements IBSRefreshHead {
    private Context mContext;
    /**
     * Field initializers run after the super constructor, so getContext() is already set here.
     */
    private FrameLayout.LayoutParams mLayoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) dipToPx(getContext(), 60));

    private TextView mTvStatus;


    public BSHeadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext=context;
        initView();
    }

    public BSHeadView(@NonNull Context context) {
        this(context, null);
    }

    public BSHeadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        // Inflated without a parent, so the layout's own root params are dropped and mLayoutParams
        // supplies the size.
        View headView = LayoutInflater.from(getContext()).inflate(R.layout.bs_default_headview, null);
        mTvStatus = headView.findViewById(R.id.tv_status);
        addView(headView, mLayoutParams);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPullDown(int currentPullDistance) {
        // Sets the same hint on every pull callback, whatever the distance.
        mTvStatus.setText(mContext.getString(R.string.bs_news_header_hint_normal));

    }

    @Override
    public void onBound() {
        mTvStatus.setText(mContext.getString(R.string.bs_news_header_hint_ready));

    }

    @Override
    public void onFingerUp(int currentPullDistance) {
        mTvStatus.setText(mContext.getString(R.string.bs_news_header_hint_loading));

    }

    @Override
    public void onStop() {

    }

    @Override
    public int headViewHeight() {
        // Truncates to int, e.g. 60dp at density 1.5 gives 90, and at density 2.625 gives 157.5,
        // so 157.
        return (int) dipToPx(getContext(), 60);
    }

    public float dipToPx(Context context, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public float spToPx(Context context, int sp) {
        // Unlike dipToPx, SP units also reflect the user's font size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

}
