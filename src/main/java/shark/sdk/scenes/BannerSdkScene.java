/*
 * Creates the banner scene at construction, passing the scene context's parameter map straight to
 * createScene.
 */
package shark.sdk.scenes;

import android.content.Context;

import shark.sdk.SceneContext;
import shark.sdk.scenes.base.BaseScene;

public class BannerSdkScene extends BaseScene {
	public BannerSdkScene(String appId, Context context, SceneContext sceneContext) {
		super(appId, context, sceneContext);
		createScene(sceneContext.toMap());
	}
}
