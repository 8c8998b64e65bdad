/*
 * Wraps three HTTP POST requests for a content feed: registering the device to get an access
 * token, fetching an article list for a category, and sending a dislike action. The static entry
 * points forward to one lazily created shared instance. Its methods build parameters through
 * Utils, post through OkhttpUtil, and decode replies with Gson inside the callback. Token and
 * article replies that fail in specific ways are requested again, counted by two instance fields
 * that every caller shares, before the result or an error reaches the caller's interface. A
 * successful token is stored, and a successful article list is filtered and written to a file
 * before it is delivered.
 */
package com.mivarex.prescreen.net.okhttp;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.mivarex.prescreen.model.BSAccessTokenInfo;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.model.BaseResponse;
import com.mivarex.prescreen.util.FileIOUtils;
import com.mivarex.prescreen.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理okhttp的管理类，在这里进行okhttp url、param、result的具体逻辑封装
 */

public class OKHttpManager {

    /**
     * Created on the first getInstance call; the second null check inside the lock stops two
     * threads that both saw null from each building an instance.
     */
    private static OKHttpManager instance;
    private static final Object lockObj = new Object();

    public static final String TAG = "HTTP";
    /**
     * Counts token re-requests made after a TOKEN_ERROR reply; it goes up to 3 and is reset to 0
     * on success or when the failure is reported.
     */
    private int mTokenRetry;
    /**
     * Counts consecutive empty-article retries; reset to 0 when a reply or the final failure is
     * handed to the caller.
     */
    private int mArticleRetry;
    private OKHttpManager() {}

    public static OKHttpManager getInstance() {
        if (instance == null) {
            synchronized (lockObj) {
                if (instance == null) {
                    instance = new OKHttpManager();
                }
            }
        }
        return instance;
    }

    public static void getArticleResultCallBack(Context context, String category, ResultCallBack callBack) {
        getInstance().getArticleList(context, category, callBack);
    }

    public static void getTokenResultCallBack(Context context, TokenResultCallBack callBack) {
        getInstance().getAccessToken(context, callBack);
    }

    public static void getDisLikeResultCallBack(Context context, BSArticleInfo.DataBean dataBean, String filteringWords, DisLikeResultCallBack callBack) {
        getInstance().sendDisLikeRequest(context, dataBean, filteringWords, callBack);
    }

    /**
     * Posts form-encoded device parameters plus common parameters; a reply with ret SUCCESS and a
     * token is saved and then delivered. A TOKEN_ERROR reply that carries data is re-requested
     * while the counter is below 3, so at most 4 requests run: with the counter at 3, the fourth
     * TOKEN_ERROR goes to onFailure with the server message.
     */
    public void getAccessToken(final Context context, TokenResultCallBack resultCallBack) {
        final HashMap<String, String> params = Utils.getAccessTokenParams(context);
        // Common parameters are built from the udid, openudid and os values already in the token
        // map, so getAccessTokenParams must fill that map first.
        params.putAll(Utils.getCommonParams(params.get("udid"), params.get("openudid"), params.get("os")));
        HashMap<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/x-www-form-urlencoded");
        OkhttpUtil.okHttpPost("https://open.snssdk.com/access_token/register/device/v4/", params, headMap, new OkHttpCallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.e(TAG, "Token http exception, onFailure ,e : " + e.toString());
                if (resultCallBack != null)
                    resultCallBack.onFailure(e);
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "token response received");
                if (resultCallBack != null) {
                    try {
                        BSAccessTokenInfo tokenInfo = getAccessTokenInfo(context, response);
                        // The data and access_token checks protect saveTokenInfo, which reads
                        // tokenInfo.data without checking it.
                        if (tokenInfo.getRet() == BaseResponse.SUCCESS && tokenInfo.data != null && tokenInfo.data.getAccess_token() != null) {
                            saveTokenInfo(context, tokenInfo);
                            resultCallBack.getTokenInfo(tokenInfo);
                            mTokenRetry = 0;
                        } else {
                            if (tokenInfo.data != null && tokenInfo.getRet() == BaseResponse.TOKEN_ERROR && mTokenRetry < 3){
                                mTokenRetry++;
                                // Re-enters through the static entry point, which reaches this
                                // same instance, so the counter keeps rising across attempts.
                                OKHttpManager.getTokenResultCallBack(context, resultCallBack);
                            } else {
                                Log.d(TAG, "getAccessToken Exception params = " + params.toString());
                                mTokenRetry = 0;
                                resultCallBack.onFailure(new Exception(tokenInfo.getMsg()));
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "getAccessToken Exception params = " + params.toString());
                        resultCallBack.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Posts form-encoded article parameters for the category. An empty list with ret SUCCESS is
     * re-requested up to 3 times before it fails with "data is null". Any other reply resets the
     * counter and is delivered, passing through checkArticleDataInfo only when ret is SUCCESS.
     */
    public void getArticleList(final Context context, final String category, final ResultCallBack resultCallBack) {
        final HashMap<String, String> params = Utils.getArticleListParams(context, category);
        params.putAll(Utils.getCommonParams());
        HashMap<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/x-www-form-urlencoded");
        OkhttpUtil.okHttpPost("https://open.snssdk.com/data/stream/v3/", params, headMap,
                new OkHttpCallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.e(TAG, "Article http exception, onFailure ,e : " + e.toString());
                if (resultCallBack != null)
                    resultCallBack.onFailure(e);
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Article response : " + response);
                if (resultCallBack != null) {
                    try {
                        // throws JSONException if the response is not valid JSON
                        new JSONObject(response);
                        // Because the reply was first parsed as a JSONObject, a reply that is not
                        // JSON at all goes to the JSONException branch instead of reaching Gson.
                        BSArticleInfo articleInfo = getArticleInfo(response);
                        // The debug setting is usually absent, which reads as 0.
                        int isDebug = Settings.System.getInt(context.getContentResolver(), "prescreen_get_article_is_null", 0);
                        Log.d(TAG, "getArticleList onResponse: isDebug=" +isDebug);
                        // A value of 1 empties every list, which forces the empty-list retry path
                        // below.
                        if (isDebug == 1 && articleInfo.getData() != null) {
                            articleInfo.getData().clear();
                        }
                        // Empty data is retried only when ret is 0; a reply with a non-zero ret goes
                        // to the caller as it came, without filtering or caching.
                        if ((articleInfo.getData() == null || articleInfo.getData().size() == 0) && articleInfo.getRet() == BaseResponse.SUCCESS){
                            // Counter values 0, 1 and 2 each re-request; at 3 the fourth empty
                            // reply fails, so one run of empty replies makes at most 4 requests.
                            if (mArticleRetry < 3){
                                Log.d(TAG, "getArticleList onResponse: mArticleRetry=" +mArticleRetry);
                                mArticleRetry++;
                                // The counter lives on the shared instance, so requests for
                                // different categories running at the same time count against the
                                // same limit.
                                getArticleList(context, category,resultCallBack);
                            }
                            else {
                                Log.d(TAG, "getArticleList not data params = " + params.toString());
                                Exception exception = new Exception("data is null");
                                mArticleRetry = 0;
                                resultCallBack.onFailure(exception);
                            }
                        } else {
                            mArticleRetry = 0;
                            resultCallBack.getArticleInfo(articleInfo.getRet() == BaseResponse.SUCCESS ? checkArticleDataInfo(context, articleInfo) : articleInfo);
                        }

                    } catch (JsonSyntaxException e) {
                        // A Gson mapping failure is reported with the same "data is null" error as
                        // exhausted retries.
                        Log.d(TAG, "getArticleList JsonSyntaxException params = " + params.toString());
                        e.printStackTrace();
                        Exception exception = new Exception("data is null");
                        resultCallBack.onFailure(exception);
                    } catch (JSONException e) {
                        Log.d(TAG, "getArticleList JSONException params = " + params.toString());
                        e.printStackTrace();
                        resultCallBack.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Puts the stored token into the URL's common parameters and posts a JSON body built from the
     * article and the filter words, with no extra headers. The raw reply string is passed on
     * unparsed, and an exception thrown by getResponse goes to the same callback's onFailure.
     */
    public void sendDisLikeRequest(Context context, BSArticleInfo.DataBean dataBean, String filterWords, final DisLikeResultCallBack resultCallBack) {
        String token = Utils.getToken(context);
        String url = Utils.getUrlByCommonParams("https://open.snssdk.com/user/action/batch/v1/", token);
        String json = Utils.getDisLikeParams(context, dataBean, filterWords);
        OkhttpUtil.okHttpPost(url, json, null,
                new OkHttpCallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.e(TAG, "dislike http exception ,onFailure ,e : " + e.toString());
                if (resultCallBack != null)
                    resultCallBack.onFailure(e);
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse: send dislike succuss");
                if (resultCallBack != null) {
                    try {
                        resultCallBack.getResponse(response);
                    } catch (Exception e) {
                        resultCallBack.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Stores the token with its due time in milliseconds (now plus the server's expires_in
     * seconds); tokenInfo.data must be non-null.
     */
    public void saveTokenInfo(Context context, BSAccessTokenInfo tokenInfo) {
        Utils.saveTokenKey(context, tokenInfo.data.getAccess_token());
        // For example, an expires_in of 7200 gives a due time 7,200,000 ms after now.
        Utils.saveTokenDueTimeStamp(context, System.currentTimeMillis() + tokenInfo.data.getExpires_in() * 1000);
    }

    public BSAccessTokenInfo getAccessTokenInfo(Context context, String resValue) {
        Gson gson = new Gson();
        return gson.fromJson(resValue, BSAccessTokenInfo.class);
    }

    /**
     * Gson throws JsonSyntaxException on JSON that does not fit BSArticleInfo; getArticleList
     * catches it.
     */
    public BSArticleInfo getArticleInfo(String resValue) {
        Gson gson = new Gson();
        return gson.fromJson(resValue, BSArticleInfo.class);
    }

    /**
     * Keeps only entries whose cover_mode is not 0; for example, modes 0, 1 and 3 leave two
     * entries. It replaces the list on the given object, writes the whole object as JSON to a
     * file, and returns that same object. It is called only with ret SUCCESS and a non-empty list.
     */
    private BSArticleInfo checkArticleDataInfo(Context context, BSArticleInfo articleInfo) {
        List<BSArticleInfo.DataBean> lists = new ArrayList<>();
        for (int i=0; i<articleInfo.getData().size(); i++) {
            BSArticleInfo.DataBean dataBean = articleInfo.getData().get(i);
            if (dataBean.getCover_mode() != 0)
                lists.add(dataBean);
        }
        articleInfo.setData(lists);
        String json = new Gson().toJson(articleInfo);
        FileIOUtils.writeArticleListToFile(context, json);
        return articleInfo;
    }

    /**
     * Receives the raw dislike reply, or the network error or the exception thrown from
     * getResponse.
     */
    public interface DisLikeResultCallBack {
        void getResponse(String response);

        void onFailure(Exception e);
    }

    /**
     * Receives a token that saveTokenInfo has already stored, or an error holding the server
     * message or the exception.
     */
    public interface TokenResultCallBack {
        void getTokenInfo(BSAccessTokenInfo bsAccessTokenInfo);

        void onFailure(Exception e);
    }

    /**
     * Receives a filtered list when ret is SUCCESS, the reply unchanged for any other ret, or an
     * error.
     */
    public interface ResultCallBack {
        void getArticleInfo(BSArticleInfo articleInfo);

        void onFailure(Exception e);
    }
}
