/*
 * Builds one lazily created OkHttp client and sends asynchronous POST requests through it, turning
 * each outcome into a callback on the main thread. Both public helpers build a request body and
 * hand it to post, which adds the headers and enqueues the call. OkHttp's worker thread then
 * either parses the response through the callback's onParseResponse or routes the error through
 * deliverFailure. The client and the main-thread Handler are static, created on first use under
 * the class lock. Every call made with the client passes through ServerInterceptor.
 */
package com.mivarex.prescreen.net.okhttp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's one OkHttp client and its POST helpers. When the system property prescreen.server
 * (e.g. http://127.0.0.1:8090) is set, every request's scheme, host and port are replaced by it,
 * so runs and tests talk to the local stand-in server instead of the hosts the code names.
 */
public class OkhttpUtil {
    private static final String TAG = "HTTP";
    /**
     * Read again on each request by ServerInterceptor, so setting or clearing it takes effect on
     * the next call without rebuilding the client.
     */
    public static final String SERVER_PROPERTY = "prescreen.server";
    /**
     * The utf-8 charset makes RequestBody.create encode the JSON string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built by getClient and guarded by the class lock, since getClient is static synchronized.
     */
    private static OkHttpClient sClient;
    private static Handler sMainHandler;

    /**
     * The shared client; other parts (e.g. the update download) use it so the server setting
     * applies to them too.
     */
    public static synchronized OkHttpClient getClient() {
        // The null check runs under the class lock, so concurrent first callers all get the same
        // instance.
        if (sClient == null) {
            // Connect times out after 15 s and each read after 30 s; as an application
            // interceptor, ServerInterceptor sees the request before any connection is made.
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new ServerInterceptor())
                    .build();
        }
        return sClient;
    }

    /**
     * Posts params as a form (null values are left out).
     */
    public static void okHttpPost(String url, Map<String, String> params, Map<String, String> headers,
                                  OkHttpCallBackUtil callBack) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key are skipped as well as those with a null value; FormBody
                // url-encodes the rest.
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        post(url, form.build(), headers, callBack);
    }

    /**
     * Posts a JSON string as the body.
     */
    public static void okHttpPost(String url, String json, Map<String, String> headers,
                                  OkHttpCallBackUtil callBack) {
        // A null json is sent as a zero-length body, so the request is still a POST.
        post(url, RequestBody.create(JSON, json == null ? "" : json), headers, callBack);
    }

    private static void post(String url, RequestBody body, Map<String, String> headers,
                             final OkHttpCallBackUtil callBack) {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any earlier value of the same name instead of adding a second
                // one.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // enqueue returns at once; both methods below run on OkHttp's dispatcher thread, not on
        // the caller's.
        getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancelled calls all arrive here.
                deliverFailure(callBack, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status such as 404 becomes IOException("HTTP 404") for onFailure,
                    // and onParseResponse is not called.
                    if (!response.isSuccessful()) {
                        deliverFailure(callBack, call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    // Parsing runs on the worker thread while the body is still open; an exception
                    // thrown here falls to the catch below and is reported as a failure instead.
                    final Object result = callBack == null ? null : callBack.onParseResponse(call, response);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.onResponse(result);
                            }
                        }
                    });
                } catch (Exception e) {
                    deliverFailure(callBack, call, e);
                } finally {
                    // The body is closed here, before onResponse runs on the main thread, so
                    // onParseResponse must read everything it needs before returning.
                    response.close();
                }
            }
        });
    }

    private static void deliverFailure(final OkHttpCallBackUtil callBack, final Call call, final Exception e) {
        // Logged on the worker thread, before the hop to the main thread.
        Log.w(TAG, "request failed: " + call.request().url() + " " + e);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailure(call, e);
                }
            }
        });
    }

    /**
     * Synchronized so only one Handler is created; because it is bound to the main looper, posted
     * runnables run on the UI thread whatever thread calls this.
     */
    private static synchronized void runOnMain(Runnable runnable) {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.post(runnable);
    }

    /**
     * Rewrites scheme, host and port to prescreen.server when that property is set.
     */
    static class ServerInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String server = System.getProperty(SERVER_PROPERTY);
            // An empty or unparseable property gives null, and the request then goes out
            // unchanged.
            HttpUrl serverUrl = TextUtils.isEmpty(server) ? null : HttpUrl.parse(server);
            if (serverUrl != null) {
                HttpUrl url = request.url().newBuilder()
                        .scheme(serverUrl.scheme())
                        .host(serverUrl.host())
                        .port(serverUrl.port())
                        .build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }
    }
}
