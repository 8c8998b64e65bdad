// Stand-in for the ad service behind the ad plugin "bs": the provider class the plugin names,
// whose create(Map, Context) gives the scene object that shark.sdk's BaseScene calls with
// call(String, Object[]). Its ads come from stubs/host/data/ads-<placeid>.json, else ads.json;
// material urls relative to that directory become file urls, and no ads answers error 1201.
// Tests and tries hand the object to a scene with BaseScene.setScene(...) and then send it the
// scene's callback (call("setCallback", scene.getCallBack())), as BaseScene.createScene does.
package com.mivarex.stub;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AdService {

    public static Object create(Map<String, Object> params, Context context) {
        return new Scene(params);
    }

    public static final class Scene {

        /** The scene's parameters as the SDK sent them (placeid, appid, debug, type ...). */
        public final Map<String, Object> params;
        /** Ad ids the SDK reported as clicked and as exposed, in order. */
        public final List<String> clicks = new ArrayList<>();
        public final List<String> exposures = new ArrayList<>();

        private Object mCallback;
        private JSONObject mAds;

        Scene(Map<String, Object> params) {
            this.params = params;
        }

        public Object call(String verb, Object[] args) throws IOException {
            switch (verb) {
                case "setCallback":
                    mCallback = args[0];
                    return null;
                case "load":
                    load();
                    return null;
                case "hasData":
                    return mAds != null;
                case "show":
                    // A native scene renders the ads itself; the other scenes are shown here.
                    if (!isNative()) {
                        callBack("onShowed");
                    }
                    return null;
                case "click":
                    String clicked = (String) args[0];
                    clicks.add(clicked);
                    if (hasAd(clicked)) {
                        callBack("onClicked");
                    } else {
                        callBack("onError", 1202, "no ad " + clicked);
                    }
                    return null;
                case "exposure":
                    exposures.add((String) args[0]);
                    return null;
                case "close":
                    mAds = null;
                    callBack("onClosed");
                    return null;
                case "release":
                    mAds = null;
                    mCallback = null;
                    return null;
                default:
                    throw new IllegalArgumentException("unknown verb " + verb);
            }
        }

        /** Banner (type 2-4) and open screen (type 1) carry a type; native contexts carry labels. */
        private boolean isNative() {
            return !params.containsKey("type") && params.containsKey("labels");
        }

        private void load() throws IOException {
            try {
                // A place may have its own file, ads-<placeid>.json; the others share ads.json.
                String name = "ads-" + params.get("placeid") + ".json";
                JSONObject data = new JSONObject(StubServer.readData(
                        new File(StubServer.DATA, name).isFile() ? name : "ads.json"));
                JSONArray ads = data.getJSONArray("ads");
                if (ads.length() == 0) {
                    callBack("onError", 1201, "no ad for " + params.get("placeid"));
                    return;
                }
                for (int i = 0; i < ads.length(); i++) {
                    JSONArray materials = ads.getJSONObject(i).optJSONArray("adsInfoMaterial");
                    for (int j = 0; materials != null && j < materials.length(); j++) {
                        JSONObject material = materials.getJSONObject(j);
                        String url = material.optString("url", null);
                        if (url != null && !url.contains("://")) {
                            material.put("url", new File(StubServer.DATA, url).toURI().toString()
                                    .replaceFirst("^file:/(?!/)", "file:///"));
                        }
                    }
                }
                mAds = new JSONObject().put("ads", ads);
                if (isNative()) {
                    callBack("onNativeLoaded", data.getString("templateId"), mAds.toString(),
                            UUID.randomUUID().toString());
                } else {
                    callBack("onLoaded");
                }
            } catch (org.json.JSONException e) {
                throw new IOException("bad ads.json", e);
            }
        }

        private boolean hasAd(String id) {
            JSONArray ads = mAds == null ? new JSONArray() : mAds.optJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                if (ads.optJSONObject(i).optString("adsInfoId").equals(id)) {
                    return true;
                }
            }
            return false;
        }

        private void callBack(String name, Object... args) {
            if (mCallback == null) {
                return;
            }
            try {
                Method method = mCallback.getClass().getMethod("callBack", String.class, Object[].class);
                method.setAccessible(true);
                method.invoke(mCallback, name, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("callback " + name + " failed", e);
            }
        }
    }
}
