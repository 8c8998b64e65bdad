package com.mivarex.prescreen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for contact photos.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Decodes the image behind a content or file uri; null when it can't be opened or decoded.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and decodeStream returns null for data it cannot
            // decode. The image is decoded at full size.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            LogUtils.w(TAG, "getBitmapFromUri " + uri + " failed: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    // A failure to close is ignored because the bitmap has already been decoded.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Null for a null bitmap, so callers fall back to their default icon.
     */
    public static Drawable bitmap2Drawable(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
