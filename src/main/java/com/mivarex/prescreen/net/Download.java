package com.mivarex.prescreen.net;

import android.util.Log;

import com.mivarex.prescreen.net.okhttp.OkhttpUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking requests for DataManager (call them off the main thread): the same token and article
 * endpoints OKHttpManager uses, posted as forms through the app's client. Each returns the reply
 * text, or null when the request fails.
 */
public class Download {
    private static final String TAG = "Download";
    private static final String ACCESS_TOKEN_URL = "https://open.snssdk.com/access_token/register/device/v4/";
    private static final String ARTICLE_LIST_URL = "https://open.snssdk.com/data/stream/v3/";

    public static String requestAccessToken(Map<String, String> params) {
        return post(ACCESS_TOKEN_URL, params);
    }

    public static String getArticleList(Map<String, String> params) {
        return post(ARTICLE_LIST_URL, params);
    }

    /**
     * params must not be null; unlike OkhttpUtil.okHttpPost, this loop does not check for a null
     * map.
     */
    private static String post(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // FormBody.Builder.add rejects null names and values, so entries with either null are
            // left out of the form.
            if (entry.getKey() != null && entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // try-with-resources closes the response on every return path, which hands the connection
        // back to the client's pool.
        try (Response response = OkhttpUtil.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, url + " answered " + response.code());
                // A non-2xx status returns null just like an I/O failure, so callers cannot tell
                // the two apart.
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Log.w(TAG, url + " failed: " + e);
            return null;
        }
    }
}
