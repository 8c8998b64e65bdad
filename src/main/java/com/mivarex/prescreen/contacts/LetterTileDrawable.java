package com.mivarex.prescreen.contacts;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The icon of a contact without a photo: the ContactsLetter figure of the name's first letter
 * (the person figure for anything else) in a colour picked from the contact's lookup key.
 */
public class LetterTileDrawable extends Drawable {

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ContactsLetter.BaseContactsLetter mLetter;
    private int mColorIndex;
    /**
     * Size of the letter figure as a share of the tile; the rest of the tile is its backdrop.
     */
    private float mScale = 1.0f;

    /**
     * The tile is drawn from paths only, so it takes nothing from the resources.
     */
    public LetterTileDrawable(Resources res) {
        setLetterAndColorFromContactDetails(null, null);
    }

    /**
     * The key picks one of ContactsLetter's colour rows; a null key falls back to the name, and
     * both null to the first row. The same contact thus always gets the same tile.
     */
    public void setLetterAndColorFromContactDetails(String displayName, String identifier) {
        String key = identifier != null ? identifier : displayName;
        // hashCode may be negative and so may the remainder, hence abs. Any key lands in 0 to
        // COLOR_COUNTS - 1: with 5 rows, a hash of -7 gives -2, so row 2.
        mColorIndex = key == null ? 0
                : Math.abs(key.hashCode() % ContactsLetter.BaseContactsLetter.COLOR_COUNTS);
        mLetter = createLetter(displayName);
        mLetter.init(this, mColorIndex);
        invalidateSelf();
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidateSelf();
    }

    /**
     * ContactsLetter names its letter classes A to Z; a name starting with anything else gets
     * DEFAULT.
     */
    private static ContactsLetter.BaseContactsLetter createLetter(String displayName) {
        if (displayName != null && !displayName.isEmpty()) {
            // Only the first character counts. Letters that are still outside A to Z after
            // upper-casing, such as accented ones, get DEFAULT.
            char first = Character.toUpperCase(displayName.charAt(0));
            if (first >= 'A' && first <= 'Z') {
                try {
                    // The class is found by its name as a string, so renaming a nested letter
                    // class sends those names to DEFAULT without any error.
                    Class<?> clazz = Class.forName(ContactsLetter.class.getName() + "$" + first);
                    return (ContactsLetter.BaseContactsLetter) clazz.newInstance();
                } catch (ReflectiveOperationException e) {
                    // falls through to the person figure
                }
            }
        }
        return new ContactsLetter.DEFAULT();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The gradient's ends are in absolute coordinates, so it is rebuilt for each new bounds.
        int[] color = ContactsLetter.BaseContactsLetter.COMMON_COLORS[mColorIndex];
        mBackgroundPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                color[0], color[1], Shader.TileMode.CLAMP));
    }

    /**
     * The letter is laid out on a ContactsLetter.SIZE square: it is scaled to mScale of the
     * bounds' shorter side and centred on the backdrop, clipped to its square.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        canvas.drawRect(bounds, mBackgroundPaint);

        // For 120x80 bounds at mScale 0.5, side is 40 and the square sits 40 from the left and 20
        // from the top.
        float side = Math.min(bounds.width(), bounds.height()) * mScale;
        float factor = side / ContactsLetter.SIZE;
        // save and restore keep the translate, clip and scale from leaking into later drawing on
        // this canvas.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - side / 2, bounds.exactCenterY() - side / 2);
        // Clipped before scaling, so the clip is in tile pixels, not ContactsLetter units.
        canvas.clipRect(0, 0, side, side);
        canvas.scale(factor, factor);
        mLetter.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints take the alpha and filter, so the backdrop and the letter change together.
        mBackgroundPaint.setAlpha(alpha);
        mLetter.mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBackgroundPaint.setColorFilter(colorFilter);
        mLetter.mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
