/*
 * An image view that paints a filled, anti-aliased circle in the player icon background colour
 * behind its normal image.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.mivarex.prescreen.R;

public class BSNewsPlayerView extends AppCompatImageView {
    private Context mContext;
    public BSNewsPlayerView(Context context) {
        this(context, null);
    }

    /**
     * Every constructor ends here, so mContext is set for onDraw whichever one built the view.
     */
    public BSNewsPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public BSNewsPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The circle is drawn before super.onDraw, so the image appears on top of it. Context.getColor
     * needs API level 23 or later.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mContext.getColor(R.color.bs_prescreen_news_player_icon_bg));
        paint.setStyle(Paint.Style.FILL);
        // The circle is centred using integer halves of the view size and has a fixed 63 px
        // radius, whatever the view's size; a new Paint is created on every draw.
        canvas.drawCircle(getWidth()/2,getHeight()/2,63,paint);
        super.onDraw(canvas);
    }
}
