package com.mivarex.prescreen.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Looks up this package's resources by name.
 */
public class ResourceUtils {

    /**
     * The id of the string resource of that name, 0 when absent.
     */
    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    /**
     * The id of the drawable resource of that name, 0 when absent.
     */
    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    private static int getId(Context context, String name, String type) {
        // An empty or null name returns 0 before the lookup, the same value getIdentifier gives
        // for an absent resource.
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        // Only this package is searched, so framework or other apps' resources of that name give
        // 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
