/*
 * Posts a request for the channel list through OkHttp. On OkHttp's worker thread it checks the
 * reply and compares it with the cached copy, then reports to one stored listener on the main
 * thread. setGetChannelListListener must run before getChannelList, because its context is both
 * the call guard and the cache handle. A valid list is marked as a repeat when its re-serialised
 * JSON equals that of the cache; otherwise the raw body becomes the new cache. Rejected replies,
 * parse errors and network failures all end in getChannelFail.
 */
package com.mivarex.prescreen.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.mivarex.prescreen.model.BsChannelListInfo;
import com.mivarex.prescreen.net.okhttp.OkHttpCallBackUtil;
import com.mivarex.prescreen.net.okhttp.OkhttpUtil;
import com.mivarex.prescreen.util.Utils;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the news channel list from the vendor config server (the server OTAManager asks for
 * updates) and hands it to the registered listener on the main thread. A list equal to the cached
 * one is marked as a repeat; a new one is cached.
 */
public class ChannelListManager {
    private static final String TAG = "ChannelListManager";
    private static final String CHANNEL_LIST_URL = "http://appcfg.vendor.example:8088/api/channellist/YOUR_APP_ID";

    /**
     * Context and listener live on the shared instance, so a later setGetChannelListListener
     * replaces the listener for every caller.
     */
    private static ChannelListManager sInstance;
    private Context mContext;
    private IGetChannelListListener mIGetChannelListListener;

    private ChannelListManager() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized ChannelListManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelListManager();
        }
        return sInstance;
    }

    /**
     * The context is the one the cache is read and written with.
     */
    public void setGetChannelListListener(Context context, IGetChannelListListener listener) {
        // Keeps the application context where there is one, so the long-lived singleton does not
        // pin an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mIGetChannelListListener = listener;
    }

    public void getChannelList() {
        // mContext is null until the first registration. In that case the request is skipped and
        // no callback fires.
        if (mContext == null) {
            Log.w(TAG, "getChannelList: no listener registered");
            return;
        }
        // Captured here, so the worker-thread parse uses this call's context even if mContext
        // changes meanwhile.
        final Context context = mContext;
        HashMap<String, String> head = new HashMap<>();
        head.put("AppID", "YOUR_APP_ID");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("keywords", "channel_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkhttpUtil.okHttpPost(CHANNEL_LIST_URL, jsonObject.toString(), head,
                new OkHttpCallBackUtil<BsChannelListInfo>() {
                    @Override
                    public BsChannelListInfo onParseResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body and can be called only once per response.
                        String body = response.body().string();
                        Gson gson = new Gson();
                        BsChannelListInfo info = gson.fromJson(body, BsChannelListInfo.class);
                        // A non-zero Code or a missing or empty channel list returns null, which
                        // onResponse turns into getChannelFail, and the cache is left as it was.
                        if (info == null || info.getCode() != 0 || info.getData() == null
                                || info.getData().getChannel() == null
                                || info.getData().getChannel().isEmpty()) {
                            return null;
                        }
                        String cache = Utils.getCacheChannelList(context);
                        BsChannelListInfo cached = TextUtils.isEmpty(cache) ? null
                                : gson.fromJson(cache, BsChannelListInfo.class);
                        // Both sides pass through toJson, so differences only in spacing or key
                        // order of the raw text still count as a repeat. The transient dataRepeat
                        // flag is left out of the JSON, so it cannot affect the result.
                        boolean repeat = cached != null && gson.toJson(cached).equals(gson.toJson(info));
                        info.setDataRepeat(repeat);
                        if (!repeat) {
                            // The raw reply text is stored, so the next comparison parses and
                            // re-serialises it again.
                            Utils.saveChannelList(context, body);
                        }
                        return info;
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        Log.w(TAG, "channel list failed: " + e);
                        if (mIGetChannelListListener != null) {
                            mIGetChannelListListener.getChannelFail();
                        }
                    }

                    @Override
                    public void onResponse(BsChannelListInfo info) {
                        // The listener is read when the reply arrives, so one registered after the
                        // request started still gets the result.
                        if (mIGetChannelListListener == null) {
                            return;
                        }
                        if (info == null) {
                            mIGetChannelListListener.getChannelFail();
                        } else {
                            mIGetChannelListListener.getChannelSuccess(info);
                        }
                    }
                });
    }

    /**
     * Both methods run on the main thread, after the reply has been checked and cached.
     */
    public interface IGetChannelListListener {
        void getChannelSuccess(BsChannelListInfo bsChannelListInfo);

        void getChannelFail();
    }
}
