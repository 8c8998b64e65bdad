package com.mivarex.prescreen.net.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of an OkhttpUtil request: onParseResponse runs on OkHttp's worker thread and turns the
 * reply into T; onResponse and onFailure are then called on the main thread.
 */
public abstract class OkHttpCallBackUtil<T> {

    /**
     * Worker thread. A reply whose HTTP status is not 2xx never gets here (onFailure instead).
     */
    public abstract T onParseResponse(Call call, Response response) throws IOException;

    /**
     * Main thread: the request failed, the status was not 2xx or the parse threw.
     */
    public abstract void onFailure(Call call, Exception e);

    /**
     * Main thread: what onParseResponse returned.
     */
    public abstract void onResponse(T response);

    /**
     * Hands on the body text as it came.
     */
    public static abstract class CallBackString extends OkHttpCallBackUtil<String> {
        @Override
        public String onParseResponse(Call call, Response response) throws IOException {
            // string() reads the whole body into memory and can be read only once. OkhttpUtil
            // closes the response when this returns, so nothing can be read from the body later.
            return response.body().string();
        }
    }
}
