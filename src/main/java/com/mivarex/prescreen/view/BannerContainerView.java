/*
 * Loads one native ad through the Shark SDK and shows the first image of its first resource in a
 * rounded ImageView that fills this FrameLayout. sdkInit sets the app id and debug flag on the SDK
 * singleton. refreshAd does nothing until Utils reports the user's agreement; after that it
 * creates the scene and its render adapter once, then calls load every time. When the SDK reports
 * loaded data, onLoaded asks the scene to show. onRender either shows the image and wires exposure
 * and click, or hides the view. The OnBannerListener hears each show or hide decision, and that
 * decision also sets this view's visibility.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import shark.sdk.SharkSdk;
import shark.sdk.listener.SharkSdkListener;
import shark.sdk.scenes.NativeSceneContext;
import shark.sdk.scenes.NativeSdkScene;
import shark.sdk.scenes.NativeSdkSceneAdapter;

public class BannerContainerView extends FrameLayout implements SharkSdkListener {

    private static final String TAG = "BannerView";
    private static final boolean DEBUG = false;
    private static final String AD_APP_ID = "YOUR_AD_APP_ID";
    private static final String AD_PLACE_ID = "YOUR_AD_PLACE_ID";
    /**
     * This is the only error code that hides the banner; all other codes are just logged.
     */
    private static final int CODE_NO_DATA = 1201;
    private static final String BROWSER_PACKAGE = "com.xp.browser";
    private static final String BROWSER_CLASS = "com.xp.browser.BrowserActivity";

    /**
     * Read during construction, and applied to the image view when initImageView first creates it.
     */
    private int mCornerRadius = getResources().getDimensionPixelSize(R.dimen.card_corners);

    /**
     * Created on the first refreshAd that passes the agreement check and reused afterwards, so its
     * listener and adapter are set only once.
     */
    private NativeSdkScene mNativeSdkScene;
    private RoundedImageView mImageView;

    public BannerContainerView(@NonNull Context context) {
        this(context, null, 0, 0);
    }

    public BannerContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public BannerContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }


    public BannerContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reports only the current visibility, not whether an ad has loaded.
     */
    public boolean showBannerContainer() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Static, so it configures the shared SDK instance that refreshAd later gets scenes from.
     */
    public static void sdkInit() {
        SharkSdk.getInstance().setAppid(AD_APP_ID);
        SharkSdk.getInstance().setDebug(DEBUG);
    }

    public void refreshAd() {
        // Without agreement nothing is created or loaded, and the visibility stays as it is.
        if (Utils.isAgreeProtocolAndPolicy(getContext())) {
            if (mNativeSdkScene == null) {
                NativeSceneContext sceneContext = new NativeSceneContext(AD_PLACE_ID);
                Context context = getContext();
                mNativeSdkScene = SharkSdk.getInstance().createScene(context, sceneContext);
                mNativeSdkScene.setListener(this);
                mNativeSdkScene.setAdapter(new NativeSdkSceneAdapter() {
                    @Override
                    public void onStateChanged(ViewData viewData, Res res, String state) {
                    }

                    @Override
                    public void onRender(ViewData viewData) {
                        // Only the first resource and its first image are used; a null or empty
                        // list, or an empty url, falls through to the hide branch.
                        List<Res> resources = viewData.getResources();
                        if (resources != null && !resources.isEmpty()) {
                            final Res res = resources.get(0);
                            MaterialGroup materialGroup = res.getMaterialGroup();
                            final String url = materialGroup.getImage(0);
                            if (!TextUtils.isEmpty(url)) {
                                // The listener is told before the visibility change and image
                                // load.
                                if (null != mOnBannerListener) {
                                    mOnBannerListener.onShowingChanged(true);
                                }
                                setVisibility(VISIBLE);
                                // Creates the image view only on the first successful render;
                                // later renders reuse it.
                                initImageView();
                                Glide.with(getContext()).load(url)
                                        .apply(RequestOptions.placeholderOf(R.drawable.default_loading_with_corners))
                                        .into(mImageView);
                                // exposure is called for the rendered res right after the image
                                // load starts, and click gets the same viewData and res on each
                                // tap; the click listener is replaced on every render.
                                exposure(viewData, res);
                                mImageView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        click(viewData, res);
                                    }
                                });
                                // Returning here skips the hide branch below.
                                return;
                            }
                        }
                        // Hiding happens only when a listener is registered; without one the view
                        // keeps its current visibility.
                        if (null != mOnBannerListener) {
                            mOnBannerListener.onShowingChanged(false);
                            setVisibility(GONE);
                        }
                    }
                });
            }
            // Runs on every call, so each refreshAd after the first asks the existing scene for a
            // new ad.
            mNativeSdkScene.load();
        }
    }

    public void initImageView() {
        // The image view fills the container, and CENTER_CROP scales the image to cover it while
        // cropping any overflow.
        if (null == mImageView) {
            mImageView = new RoundedImageView(getContext());
            mImageView.setRadius(mCornerRadius);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onLoaded() {
        // show is requested only when the scene reports data.
        if (null != mNativeSdkScene && mNativeSdkScene.hasData()) {
            mNativeSdkScene.show(getContext());
        }
    }

    @Override
    public void onShowed() {
    }

    @Override
    public void onClicked() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "SharkSdkListener, onError," + code + " error:" + msg);
        // Like onRender, hiding here needs a registered listener.
        if ((CODE_NO_DATA == code) && (null != mOnBannerListener)) {
            mOnBannerListener.onShowingChanged(false);
            setVisibility(GONE);
        }
    }

    private OnBannerListener mOnBannerListener;
    public void setOnBannerListener(OnBannerListener listener) {
        mOnBannerListener = listener;
    }
    public interface OnBannerListener {
        void onShowingChanged(boolean showing);
    }
}
