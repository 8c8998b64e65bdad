/*
 * Creates the open-screen scene with its own callback. When the scene reports closed, the callback
 * queues the runnable given to setJumpCallback on the main thread, then runs the base onClosed.
 */
package shark.sdk.scenes;

import android.content.Context;
import android.os.Handler;

import shark.sdk.SceneContext;
import shark.sdk.scenes.base.BaseScene;

public class OpenScreenSdkScene extends BaseScene {
  private OpenScreenCallBack callBack;
  private Runnable jumpRunnable;

  public OpenScreenSdkScene(String appId, Context context,
      SceneContext sceneContext) {
    super(appId, context, sceneContext);
    setParameters(sceneContext.toMap());
    setContext(context);
    callBack = new OpenScreenCallBack();
    createScene(sceneContext.toMap());
  }

  @Override
  public BaseScene.SceneCallback getCallBack() {
    return callBack;
  }

  public void setJumpCallback(Runnable jumpCallback){
    jumpRunnable = jumpCallback;
  }

  public class OpenScreenCallBack extends BaseScene.SceneCallback {

    @Override
    public void onClosed() {
      // post only queues the runnable, so it runs on the main thread after this method, including
      // super.onClosed, has returned.
      new Handler(mContext.getMainLooper()).post(jumpRunnable);
      super.onClosed();
    }
  }

}
