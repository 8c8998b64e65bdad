/*
 * Sets up an interstitial scene: the context's parameter map is stored with setParameters, then
 * the scene is created from a second toMap call.
 */
package shark.sdk.scenes;

import android.content.Context;

import shark.sdk.SceneContext;
import shark.sdk.scenes.base.BaseScene;

/**
 * 插屏广告
 */
public class InterstitialSdkScene extends BaseScene{

	public InterstitialSdkScene(String appId,Context context,SceneContext sceneContext) {
		super(appId,context, sceneContext);
		//将场景默认参数进行透传
		setParameters(sceneContext.toMap());

		createScene(sceneContext.toMap());
	}

}
