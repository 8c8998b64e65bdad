/*
 * Home card that loads one native ad-scene item through SharkSdk and shows it as an image with a
 * title and subtitle, or shows a default image when nothing usable arrives. refreshAd creates the
 * scene once and asks it to load, and onLoaded shows it. The inner adapter's onRender checks the
 * first resource, stores it and calls loadImages. Errors and unusable data go through
 * requestRetry, which reloads at most once per cycle before falling back to loadImages. loadImages
 * draws whatever content is stored, resets the retry count and tells the pull-down header to
 * reset. Taps on the content card go back to the adapter, while taps on the default image open the
 * INTENT_GAME_CENTER URI.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.drwrefresh.IPullDownRefreshResetHeaderCallBackListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import shark.sdk.SharkSdk;
import shark.sdk.listener.SharkSdkListener;
import shark.sdk.scenes.NativeSceneContext;
import shark.sdk.scenes.NativeSdkScene;
import shark.sdk.scenes.NativeSdkSceneAdapter;

/**
 * New game express for home.
 */
public class NewGameExpressView extends LinearLayout implements SharkSdkListener, View.OnClickListener {
    private static final String TAG = "NewGameExpressView";
    private static final boolean DEBUG = true;

    private static final String AD_PLACE_ID = "YOUR_AD_PLACE_ID";
    private static final String AD_APP_ID = "YOUR_AD_APP_ID";

    /**
     * Error code from onError that leads to a retry through requestRetry instead of an immediate
     * fallback.
     */
    private static final int CODE_NO_DATA = 1201;

    /**
     * Created by the first refreshAd and reused by every later refresh; the adapter also receives
     * the content card's click.
     */
    private ImageNativeSdkSceneAdapter mNativeSdkSceneAdapter;
    private NativeSdkScene mNativeSdkScene;

    /**
     * URI opened when the default image is tapped.
     */
    private static final String INTENT_GAME_CENTER = "migamecenter://newgames?title=新游&splash=false&channel=bsprescreen";

    private RoundedImageView mDefaultView;
    private RelativeLayout mRLNewGameExpress;
    private RoundedImageView mGameImage;
    private TextView mTvTitle;
    private TextView mTvSubTitle;
    private IPullDownRefreshResetHeaderCallBackListener mIPullDownRefreshResetHeaderCallBackListener;

    /**
     * Last accepted render: mViewData and mRes are handed back to the adapter on click, and mUrl,
     * mTitle and mSubTitle feed loadImages. A failed later load does not overwrite them, so the
     * card can keep showing the previous content.
     */
    private NativeSdkSceneAdapter.Res mRes;
    private NativeSdkSceneAdapter.ViewData mViewData;
    private String mUrl;
    private String mTitle;
    private String mSubTitle;

    /**
     * Retries made in the current refresh cycle; loadImages resets it to 0.
     */
    private int mRetryCount = 0;
    /**
     * True when the last accepted image URL equals the one before it, which lets loadImages skip
     * reloading the image.
     */
    private boolean isImageSame;

    /**
     * The listener is called at the end of every loadImages, that is, once a refresh cycle has
     * ended with content, with the default image, or after its retry.
     */
    public void setIPullDownRefreshResetHeaderCallBackListener(IPullDownRefreshResetHeaderCallBackListener listener) {
        this.mIPullDownRefreshResetHeaderCallBackListener = listener;
    }

    public NewGameExpressView(@NonNull Context context) {
        this(context, null);
    }

    public NewGameExpressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewGameExpressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NewGameExpressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reports only this view's own visibility flag, not whether any content has loaded.
     */
    public boolean showNewGameExpress() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Binds the child views, so it must run before any method that touches mDefaultView or the
     * text views. The default image and the content card share this view as their click listener,
     * and onClick tells them apart by id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDefaultView = (RoundedImageView) findViewById(R.id.img_game_express_default);
        mDefaultView.setBottomRadius(true);
        mDefaultView.setOnClickListener(this);

        mRLNewGameExpress = (RelativeLayout) findViewById(R.id.rl_new_game_express);
        mRLNewGameExpress.setOnClickListener(this);
        mGameImage = (RoundedImageView) findViewById(R.id.img_game_express);
        mTvTitle = (TextView) findViewById(R.id.new_game_express_title);
        mTvSubTitle = (TextView) findViewById(R.id.new_game_express_sub_title);

        TextView title = findViewById(R.id.card_title);
        title.setText(R.string.new_game_express);
    }

    /**
     * Sets the app id and debug flag on the shared SDK instance; it uses no view state, so it is
     * static.
     */
    public static void sdkInit() {
        SharkSdk.getInstance().setAppid(AD_APP_ID);
        SharkSdk.getInstance().setDebug(DEBUG);
    }

    /**
     * Does nothing until the user has agreed to the protocol and policy. The first call creates
     * the scene with this view as listener and an ImageNativeSdkSceneAdapter as renderer. Each
     * later call only asks the same scene to load again.
     */
    public void refreshAd() {
        if (Utils.isAgreeProtocolAndPolicy(getContext())) {
            if (mNativeSdkScene == null) {
                mNativeSdkScene = SharkSdk.getInstance().createScene(getContext(), new NativeSceneContext(AD_PLACE_ID));
                mNativeSdkScene.setListener(this);
                mNativeSdkSceneAdapter = new ImageNativeSdkSceneAdapter();
                mNativeSdkScene.setAdapter(mNativeSdkSceneAdapter);
            }
            mNativeSdkScene.load();
        }
    }

    /**
     * SharkSdkListener methods
     */
    @Override
    public void onLoaded() {
        Log.v(TAG, "SharkSdkListener, onLoaded");
        // The scene is shown only when it reports data; otherwise this load ends here.
        if (mNativeSdkScene != null && mNativeSdkScene.hasData()) {
            mNativeSdkScene.show(getContext());
        }
    }

    @Override
    public void onShowed() {
        Log.v(TAG, "SharkSdkListener, onShowed");
    }

    @Override
    public void onClicked() {
        Log.v(TAG, "SharkSdkListener, onClicked");
    }

    @Override
    public void onClosed() {
        Log.v(TAG, "SharkSdkListener, onClosed");
    }

    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "SharkSdkListener, onError," + code + " error:" + msg);
        // Only the no-data code is retried; other errors are final, and loadImages resets the
        // header.
        if (CODE_NO_DATA == code) {
            requestRetry();
        } else {
            loadImages();
        }
    }

    /**
     * Allows one retry per cycle. On the first failure mRetryCount goes from 0 to 1 and refreshAd
     * runs again. On the second failure the count is already 1, so loadImages shows the stored or
     * default content and sets the count back to 0.
     */
    private void requestRetry() {
        if (mRetryCount < 1) { // Max retry 1 time
            mRetryCount++;
            // If the protocol check in refreshAd fails, no load starts and mRetryCount stays at 1
            // until the next loadImages.
            refreshAd();
        } else {
            loadImages();
        }
    }

    /**
     * Renderer given to the scene; it turns the first returned resource into a URL, a title and a
     * subtitle, then draws them through loadImages.
     */
    class ImageNativeSdkSceneAdapter extends NativeSdkSceneAdapter {

        @Override
        public void onRender(ViewData data) {
            Log.v(TAG, "NativeSdkSceneAdapter, onRender");
            List<Res> resList = data.getResources();
            if (resList != null && !resList.isEmpty()) {
                // Only the first resource is used; any further entries are ignored.
                Res res = resList.get(0);
                int type = res.getType();
                MaterialGroup materialGroup = res.getMaterialGroup();
                String url = materialGroup.getImage(0);
                // This title is only logged; the title that is shown comes from the text list.
                String title = materialGroup.getText(0);
                List<String> titles = materialGroup.getTextList();

                if (DEBUG) {
                    for (int i=0; i < titles.size(); i++) {
                        Log.v(TAG, "text=" + titles.get(i));
                    }
                    Log.v(TAG, "type:" + type + " url:" + url + "----" + "text=" + title);
                }

                // A usable entry needs an image URL and at least two texts, title then subtitle.
                // Anything less is treated like a no-data error and goes through requestRetry.
                if (TextUtils.isEmpty(url) || titles.size() < 2) {
                    requestRetry();
                    return;
                }

                // The comparison runs before mUrl is overwritten, so it tests against the
                // previously accepted URL.
                if (url.equals(mUrl)) { // image is same
                    isImageSame = true;
                } else {
                    isImageSame = false;
                }

                mViewData = data;
                mRes = res;
                mUrl = url;
                mTitle = titles.get(0);
                mSubTitle = titles.get(1);

                // render view
                loadImages();

                // 曝光
                exposure(data, res);
            } else {
                requestRetry();
            }

        }

        @Override
        public void onStateChanged(ViewData data, Res res, String state) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_game_express_default:
                Intent intent = new Intent();
                intent.setData(Uri.parse(INTENT_GAME_CENTER));
                // Needed because the activity is started from the application context rather than
                // from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getApplication().startActivity(intent);
                JunkLogUtil.clickLog("/home/game_express");
                break;
            // Passes the tap to the adapter, together with the view data and resource stored by
            // the last accepted render.
            case R.id.rl_new_game_express:
                // 点击计费
                mNativeSdkSceneAdapter.click(mViewData, mRes);
                JunkLogUtil.clickLog("/home/game_express");
                break;
            default:
                break;
        }
    }

    private void loadImages() {
        // Resetting here ends the retry cycle, so the next refreshAd may retry once again.
        mRetryCount = 0;
        // set views
        if (hasImageData()) {
            // Complete stored content exists, so the content card replaces the default image.
            mDefaultView.setVisibility(GONE);
            mRLNewGameExpress.setVisibility(VISIBLE);
            // Glide is skipped when the URL matches the previous one, because mGameImage already
            // holds that image; the texts are still set every time.
            if (!isImageSame) {
                Glide.with(getContext()).load(mUrl).
                        apply(RequestOptions.placeholderOf(R.drawable.default_loading_with_corners)).
                        into(mGameImage);
            }
            mTvTitle.setText(mTitle);
            mTvSubTitle.setText(mSubTitle);
        } else {
            // No complete content, so the card falls back to the default image, which opens
            // INTENT_GAME_CENTER when tapped.
            mDefaultView.setVisibility(VISIBLE);
            mRLNewGameExpress.setVisibility(GONE);
            mDefaultView.setImageResource(R.drawable.ic_game_express_default);
        }

        // This is reached on every path through loadImages, so the pull-down header is reset
        // whether the load succeeded, failed, or stopped retrying.
        if (mIPullDownRefreshResetHeaderCallBackListener != null) {
            mIPullDownRefreshResetHeaderCallBackListener.resetHeaderViewCallback();
        }
    }

    /**
     * mUrl is only checked for null, because onRender already rejects an empty URL before storing
     * it.
     */
    private boolean hasImageData() {
        return mViewData != null && mRes != null
                && mUrl != null && !TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mSubTitle);
    }
}
