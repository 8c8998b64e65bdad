package com.mivarex.prescreen.net;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mivarex.prescreen.model.BaseResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * One API request off the main thread: getResponseInBackground fetches the reply text, which is
 * parsed as a BaseResponse whose data has getResponseType(); a reply with ret SUCCESS and data
 * reaches onSuccess on the main thread, anything else onFailure.
 */
public abstract class APIRequestTask<T> extends AsyncTask<Void, Void, BaseResponse<T>> {
    private static final String TAG = "APIRequestTask";

    public abstract String getResponseInBackground();

    public abstract Type getResponseType();

    protected Type getObjectType(Class<?> cls) {
        return cls;
    }

    protected Type getArrayType(Class<?> cls) {
        return TypeToken.getParameterized(ArrayList.class, cls).getType();
    }

    @Override
    protected BaseResponse<T> doInBackground(Void... voids) {
        String response = getResponseInBackground();
        // Having no reply text, for example after a network error, ends in onFailure with -1.
        if (response == null) {
            return null;
        }
        // With getArrayType(Foo.class) as the response type, this parses
        // BaseResponse<ArrayList<Foo>>.
        Type type = TypeToken.getParameterized(BaseResponse.class, getResponseType()).getType();
        try {
            // An empty reply makes fromJson return null, which also reaches onFailure as -1. A
            // syntax error throws a subclass of JsonParseException.
            return new Gson().fromJson(response, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "bad reply: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(BaseResponse<T> response) {
        // A reply with SUCCESS but no data still counts as a failure.
        if (response != null && response.ret == BaseResponse.SUCCESS && response.data != null) {
            onSuccess(response.data);
        } else {
            onFailure(response == null ? -1 : response.ret, response == null ? null : response.msg);
        }
    }

    /**
     * By default these only log, so subclasses override them to act on the result.
     */
    public void onSuccess(T result) {
        Log.d(TAG, "onSuccess: " + new Gson().toJson(result));
    }

    /**
     * ret is the server's code (BaseResponse.TOKEN_ERROR for a refused token), -1 when there was
     * no parsable reply.
     */
    public void onFailure(int ret, String msg) {
        Log.w(TAG, "onFailure: ret=" + ret + " msg=" + msg);
    }
}
