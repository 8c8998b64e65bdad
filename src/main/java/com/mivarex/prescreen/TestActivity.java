/*
 * Test screen that configures the ad SDK in onCreate, then loads a native ad scene when the
 * gain_data button is pressed. The listener shows the scene as soon as it has loaded and logs the
 * other events. The adapter draws the first image of the first returned resource into the screen's
 * ImageView and sends taps on it back to the SDK. onCreate must run before a load, because the
 * render step uses the ImageView found there.
 */
package com.mivarex.prescreen;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import journeyui.support.v7.app.AppCompatActivity;

import shark.sdk.SharkSdk;
import shark.sdk.listener.SharkSdkListener;
import shark.sdk.scenes.NativeSceneContext;
import shark.sdk.scenes.NativeSdkScene;
import shark.sdk.scenes.NativeSdkSceneAdapter;

public class TestActivity extends AppCompatActivity {

    private static final String TAG = "TestActivity";
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        SharkSdk.getInstance().setAppid("YOUR_APP_ID");
        SharkSdk.getInstance().setDebug(true);

        mImageView = (ImageView)findViewById(R.id.image_view);
    }

    /**
     * A new scene, listener and adapter are built on every button press, so repeated presses start
     * separate loads.
     */
    private void getAdList() {
        final String slotId = "YOUR_SLOT_ID";
        NativeSceneContext sceneContext = new NativeSceneContext(slotId);
        sceneContext.setBrowser("com.android.browser","com.android.browser.BrowserActivity");
        sceneContext.addLabel("游戏");
        final NativeSdkScene sdkScene = SharkSdk.getInstance().createScene(this, sceneContext);
        sdkScene.setListener(new SharkSdkListener() {
            @Override
            public void onLoaded() {
                Log.v(TAG,"SharkSdkListener, onLoaded");
                // Shown from inside the load callback, so display waits until the scene reports
                // that its data is ready.
                sdkScene.show(TestActivity.this);
            }

            @Override
            public void onShowed() {
                Log.v(TAG,"SharkSdkListener, onShowed");
            }

            @Override
            public void onClicked() {
                Log.v(TAG,"SharkSdkListener, onClicked");
            }

            @Override
            public void onClosed() {
                Log.v(TAG,"SharkSdkListener, onClosed");
            }

            @Override
            public void onError(int code, String msg) {
                Log.v(TAG,"SharkSdkListener, onError,"+code+" error:"+msg);
            }
        });
        sdkScene.setAdapter(new NativeSdkSceneAdapter() {
            @Override
            public void onRender(final ViewData viewData) {
                Log.v(TAG,"NativeSdkSceneAdapter, onRender");
                final List<Res> resList = viewData.getResources();

                // Only the first resource and its first image are used; with a null or empty list
                // the view keeps whatever it showed before.
                if(resList != null && resList.isEmpty()==false) {
                    final Res res = resList.get(0);
                    int type = res.getType();
                    MaterialGroup materialGroup = res.getMaterialGroup();
                    String url = materialGroup.getImage(0);
                    Log.v(TAG,"type:"+type+" url:"+url);
                    if(TextUtils.isEmpty(url)==false) {
                        mImageView.setImageURI(Uri.parse(url));
                    }
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the same viewData and resource that were rendered, so the
                            // click is reported against the ad that is on screen.
                            click(viewData, res);
                        }
                    });
                }

            }

            @Override
            public void onStateChanged(ViewData viewData, Res res, String state) {
                Log.v(TAG,"NativeSdkSceneAdapter, onStateChanged, s:"+state);
            }
        });
        sdkScene.load();
    }

    /**
     * Has the public void (View) shape that a layout onClick attribute requires, and acts only for
     * the gain_data view.
     */
    public void onButtonClick(View view) {
        if(view.getId() == R.id.gain_data) {
            getAdList();
        }
    }
}
