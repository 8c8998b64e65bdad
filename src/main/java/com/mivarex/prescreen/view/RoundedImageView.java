package com.mivarex.prescreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mivarex.prescreen.R;

/**
 * ImageView that clips its drawing to rounded corners of the card radius; with bottom radius set
 * only the two bottom corners are rounded, for an image that sits under a card title.
 */
public class RoundedImageView extends ImageView {

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private int mRadius;
    private boolean mBottomRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default radius in pixels from card_corners; setRadius replaces it, also in pixels.
        mRadius = context.getResources().getDimensionPixelSize(R.dimen.card_corners);
    }

    public void setRadius(int radius) {
        mRadius = radius;
        invalidate();
    }

    public void setBottomRadius(boolean bottomRadius) {
        mBottomRadius = bottomRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = mBottomRadius ? 0 : mRadius;
        // Radii come in x,y pairs for top-left, top-right, bottom-right, bottom-left; the first
        // four set the top corners, so bottom radius makes them square.
        float[] radii = {top, top, top, top, mRadius, mRadius, mRadius, mRadius};
        // Rebuilt from the current size on every draw, so a resize needs no extra handling.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radii, Path.Direction.CW);
        // save and restore keep the clip from reaching anything drawn after this view's content.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
