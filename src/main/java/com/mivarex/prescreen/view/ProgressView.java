/*
 * Horizontal bar that draws a full-width rounded track and then lays one or more progress segments
 * over it from left to right, each taking its fraction of the width. The setProgress overloads
 * store the fractions, and optionally one color per segment, and ask for a redraw only while the
 * view is shown; onDraw reads the stored values on every pass. A color set with setProgressColor
 * comes first, then the colors passed with the fractions, then COLORS.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

import com.mivarex.prescreen.R;

public class ProgressView extends View {

    private Paint mPaint;
    /**
     * Half the view height, recomputed on each onDraw, so that every rounded end is a semicircle.
     */
    public float radius;

    /**
     * Fractions of the width, one per segment, drawn in order; zero or negative entries are
     * skipped.
     */
    private float[] mProgress;
    private int[] mColors;
    /**
     * Single override color. A value of 0 means none is set, so 0 itself cannot serve as an
     * override.
     */
    private int mColor;
    public static final int[] COLORS = new int[]{
            0xFFFFC700,
            0xFFE86F00, 0xFFE83800,
            0xFF959392
    };

    private Context mContext;

    public ProgressView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        this.radius = (float) height / 2;

        mPaint.setColor(mContext.getColor(R.color.game_statistics_progress_total_time_color));
        canvas.drawRoundRect(0, 0, getWidth(), height, radius, radius, mPaint);

        int width = getWidth();

        if(width <= 0 || mProgress == null || mProgress.length <= 0){
            return;
        }

        // COLORS is used when no per-segment colors were set, and then indexes above 3 reuse its
        // last color.
        int[] colors = mColors != null ? mColors : COLORS;

        float left, right;
        left = 0;
        int len = mProgress.length;
        for(int i = 0; i < len; i ++){
            if (mProgress[i] <= 0) {
                continue;
            }

            if (mColor != 0) {
                mPaint.setColor(mColor);
            } else {
                mPaint.setColor(mColors != null ? colors[i] : colors[i < 3 ? i:3]);
            }
            // Example: a width of 200 and progress {0.25, 0.5} give a first segment from 0 to 50
            // and a last segment from 50 to 150.
            right = left + width * mProgress[i];

            // Only the outer ends stay rounded. When more segments follow, the first squares off
            // its right half with drawRect, and the last squares off its left half, so
            // neighbouring segments meet with straight edges.
            if (i == 0) {
                canvas.drawRoundRect(left, 0, right, height, radius, radius, mPaint);
                if (len > 1) {
                    float divide = left + (right - left) / 2;
                    canvas.drawRect(divide, 0, right, height, mPaint);
                }
            } else if(i == len -1) {
                canvas.drawRoundRect(left, 0, right, height, radius, radius, mPaint);
                float divide = left + (right - left) / 2;
                canvas.drawRect(left, 0, divide, height, mPaint);
            } else {
                canvas.drawRect(left, 0, right, height, mPaint);
            }
            left = right;
        }
    }

    public void setProgress(float progress){
        setProgress(new float[]{progress});
    }

    public void setProgress(float[] progress){
        mProgress = progress;
        // While the view is not shown, onDraw picks up the new values the next time it draws;
        // postInvalidate may be called from any thread.
        if(isShown()){
            postInvalidate();
        }
    }

    public void setProgress(float[] progress, int[] colors){
        // Null or mismatched arrays are ignored, and the previous progress and colors are kept.
        if(progress == null || colors == null || progress.length != colors.length){
            return;
        }
        mProgress = progress;
        mColors = colors;

        if(isShown()){
            postInvalidate();
        }
    }

    /**
     * Takes effect on the next draw; it does not request one itself.
     */
    public void setProgressColor(@ColorInt int color) {
        mColor = color;
    }
}
