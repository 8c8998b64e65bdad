/*
 * Runs a native ad scene that the app draws itself through a NativeSdkSceneAdapter. The scene's
 * callback receives onNativeLoaded with a template id, JSON ad data and a track id. It decodes
 * these into RespContent and ViewData, then reports either onLoaded or a PrepareDataError. show
 * checks that unshown data is present and sends one "AdDowBeg" event per ad, tagged with the
 * current network type. It then hands the ViewData to the adapter's onRender and reports onShowed.
 * setAdapter must come before show or any onResStateChanged, since both call the adapter directly.
 */
package shark.sdk.scenes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import shark.sdk.Code;
import shark.sdk.SceneContext;
import shark.sdk.data.ObjectMapper;
import shark.sdk.data.json.JsonWrapper;
import shark.sdk.event.EventBuilder;
import shark.sdk.event.EventLogFactory;
import shark.sdk.scenes.base.BaseScene;
import shark.sdk.utils.ViewDateUtil.ResAds;
import shark.sdk.utils.ViewDateUtil.RespContent;

public class NativeSdkScene extends BaseScene {

	private NativeCallBack callBack;
	/**
	 * Set true by a show and by a failed parse; cleared only by a successful parse. It is what
	 * makes hasData allow one show per load.
	 */
	private boolean showed = false;
	private NativeSdkSceneAdapter adapter;
	private NativeSdkSceneAdapter.ViewData viewData;
	/**
	 * content and viewData are replaced together on each successful setViewData.
	 */
	private RespContent content;
	/**
	 * @param appId        当前应用
	 */
	public NativeSdkScene(String appId, Context context, SceneContext sceneContext) {
		super(appId, context, sceneContext);
		setParameters(sceneContext.toMap());
		callBack = new NativeCallBack();
		createScene(sceneContext.toMap());
	}

	public void setAdapter(NativeSdkSceneAdapter adapter) {
		// The back-link lets the adapter's click and exposure call into this scene.
		this.adapter = adapter;
		adapter.attach(this);
	}


	@Override
	public boolean hasData() {
		// Data counts as usable for one show only. A new onNativeLoaded that parses clears the
		// showed flag; one that fails sets it.
		return super.hasData() && !showed;//该回调接口只回调一次，前端业务上需要做控制
	}


	/**
	 * new JSONObject(data) throws JSONException for text that is not a JSON object, before content
	 * or viewData change. The decoder builds RespContent from the wrapped object, and ViewData
	 * turns each of its ads into a Res.
	 */
	public void setViewData(String templateId, String data, String trackId) throws JSONException {
		ObjectMapper.BeanDecoder decoder = new ObjectMapper.BeanDecoder();
		decoder.instanceFactory = new ObjectMapper.NewInstanceFactory(){
		};
		content = (RespContent) decoder.decodeObject(new JsonWrapper.JsonObjectWrapper(new JSONObject(data)), RespContent.class);
		viewData = new NativeSdkSceneAdapter.ViewData(templateId, content, trackId);
	}


	@Override
	public void show(Context context) {
		// The base show runs first, even when there turns out to be nothing to show.
		super.show(context);
		//广告展示做完整性校验
		if (!hasData()) {
			mSharkSdkListener.onError(Code.NoLoaded.getCode(), Code.NoLoaded.getMessage());
			return;
		}

		//广告发送通知确保完整
		for (ResAds ads : content.getAds()) {
			EventBuilder builder = EventLogFactory.create(mContext);
			builder.params.put("logId", "AdDowBeg");
			//网络类型：0 无网络，1 WiFi，2 2G，4 3G，8 4G，16 其他移动网络
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			int networkType;
			if (connectivityManager != null) {
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
					// Connecting also counts as connected.
					NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo.State wifiState;
					if (wifiInfo != null && (wifiState = wifiInfo.getState()) != null
							&& (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING)) {
						networkType = 1;
					} else {
						NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobileInfo != null) {
							NetworkInfo.State mobileState = mobileInfo.getState();
							String subtypeName = mobileInfo.getSubtypeName();
							if (mobileState != null
									&& (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING)) {
								// LTE maps to 8, the 4G code.
								switch (activeNetworkInfo.getSubtype()) {
									case TelephonyManager.NETWORK_TYPE_GPRS:
									case TelephonyManager.NETWORK_TYPE_EDGE:
									case TelephonyManager.NETWORK_TYPE_CDMA:
									case TelephonyManager.NETWORK_TYPE_1xRTT:
									case TelephonyManager.NETWORK_TYPE_IDEN:
										networkType = 2;
										break;
									case TelephonyManager.NETWORK_TYPE_UMTS:
									case TelephonyManager.NETWORK_TYPE_EVDO_0:
									case TelephonyManager.NETWORK_TYPE_EVDO_A:
									case TelephonyManager.NETWORK_TYPE_HSDPA:
									case TelephonyManager.NETWORK_TYPE_HSUPA:
									case TelephonyManager.NETWORK_TYPE_HSPA:
									case TelephonyManager.NETWORK_TYPE_EVDO_B:
									case TelephonyManager.NETWORK_TYPE_EHRPD:
									case TelephonyManager.NETWORK_TYPE_HSPAP:
										networkType = 4;
										break;
									case TelephonyManager.NETWORK_TYPE_LTE:
										networkType = 8;
										break;
									default:
										// An unlisted subtype still counts as 3G (4) when the
										// mobile subtype name is TD-SCDMA, WCDMA or CDMA2000 in
										// any case; any other name gives 16.
										if (!subtypeName.equalsIgnoreCase("TD-SCDMA")
												&& !subtypeName.equalsIgnoreCase("WCDMA")
												&& !subtypeName.equalsIgnoreCase("CDMA2000")) {
											networkType = 16;
											break;
										}
										networkType = 4;
										break;
								}
							} else {
								networkType = 0;
							}
						} else {
							networkType = 0;
						}
					}
				} else {
					networkType = 0;
				}
			} else {
				networkType = 0;
			}
			builder.params.put("networkType", networkType);
			// The place id is read from the parameters stored by setParameters in the constructor,
			// under "placeid", and reported as appChannel.
			String placeId = (String) parameters.get("placeid");
			builder.params.put("appChannel", placeId);
			builder.params.put("busiId", ads.getAdsInfoId());
			// Field 1 carries the template id and field 2 the ad's strategy id; the reporter then
			// sends the collected params.
			EventBuilder event = builder.addField(1, viewData.getTemplateId())
					.addField(2, ads.getAdsStrategyId());
			event.reporter.report(event.params);
		}
		adapter.onRender(viewData);
		mSharkSdkListener.onShowed();
		// Marked after onShowed, so hasData stays false until the next successful onNativeLoaded.
		showed = true;
	}

	@Override
	public BaseScene.SceneCallback getCallBack() {
		return callBack;
	}

	public class NativeCallBack extends BaseScene.SceneCallback {
		@Override
		public Object callBack(String action, Object... args) {
			// onNativeLoaded expects template id, JSON data and track id as its first three string
			// arguments. It returns without reaching the base callback.
			if (action.equals("onNativeLoaded")) {
				setData((String) args[0], (String) args[1], (String) args[2]);
				return null;
			} else if (action.equals("onResStateChanged")) {
				// A state change before any successful load is ignored. find returns null for an
				// unknown resource id, and the adapter then gets a null Res. The action then also
				// goes on to the base callback.
				if (viewData != null) {
					adapter.onStateChanged(viewData, viewData.find((String) args[0]), (String) args[1]);
				}
			}
			return super.callBack(action, args);
		}

		public void setData(String templateId, String jsonData, String trackId) {
			try {
				NativeSdkScene.this.setViewData(templateId, jsonData, trackId);
				// A fresh successful parse makes the new data showable again, even after an
				// earlier show.
				showed = false;
			} catch (Exception e) {
				// Data that fails to parse is no data: no onLoaded, and a later show reports NoLoaded.
				showed = true;
				getCallBack().onError(Code.PrepareDataError.getCode(), Code.PrepareDataError.getMessage());
				return;
			}
			// onLoaded fires only after decoding succeeded.
			getCallBack().onLoaded();
		}
	}

}
