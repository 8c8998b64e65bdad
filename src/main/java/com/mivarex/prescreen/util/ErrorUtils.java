/*
 * Maps a BaseResponse ret code to a localized message: success and token errors get their own
 * strings, and any other code is formatted into a general string that includes its number.
 */
package com.mivarex.prescreen.util;

import android.content.Context;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.model.BaseResponse;

/**
 * Text for the news API's ret codes, for the logs.
 */
public class ErrorUtils {

    public static String getErrorCode(Context context, int ret) {
        switch (ret) {
            case BaseResponse.SUCCESS:
                return context.getString(R.string.bs_news_error_success);
            case BaseResponse.TOKEN_ERROR:
                return context.getString(R.string.bs_news_error_token);
            default:
                return context.getString(R.string.bs_news_error_other, ret);
        }
    }
}
