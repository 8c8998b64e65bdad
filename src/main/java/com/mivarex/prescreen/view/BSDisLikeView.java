/*
 * Shows a popup that lets the user dislike one news item, choosing a reason built from that item's
 * filter words. The constructor splits the filter words into plain reasons and not-see entries,
 * and merges the not-see entries into one extra row that opens a second list. showDislikePopWindow
 * must run before any click, because it inflates the views and wires the listeners. A chosen row
 * closes the popup and posts a message to a main-looper Handler, which sends the row's filter-word
 * id through BSArticleController. This class receives the result, then either collapses and
 * removes the item or retries once.
 */
package com.mivarex.prescreen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.BSDisLikeAdapter;
import com.mivarex.prescreen.controller.BSArticleController;
import com.mivarex.prescreen.model.BSArticleInfo;
import com.mivarex.prescreen.model.BSDislikeResponseInfo;
import com.mivarex.prescreen.model.BaseResponse;
import com.mivarex.prescreen.services.ViewManager;
import com.mivarex.prescreen.util.Utils;
import com.mivarex.prescreen.view.imp.IDislikeListener;
import com.mivarex.prescreen.view.imp.OnCallBackListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BSDisLikeView implements IDislikeListener,Animation.AnimationListener{
    private static final String TAG = "VIEW";
    private Context mContext;
    private View mView;
    private View mContentView;
    private Animation mPopUpAnimation;
    private Animation mPopUpDismissAnimation;
    private int mViewType;
    private ListView disLikeListView;
    private PopupWindow mPopWindow;
    private BSDisLikeAdapter dontSeeAdapter;
    private Animation mDisLikeViewOut;
    private Animation mDisLikeViewIn;
    private Animation mDontSeeViewIn;
    private Animation mDontSeeViewOut;
    private ListView dontSeeListView;
    private RelativeLayout mDontSeeView;
    private TextView mTvBack;
    private OnCallBackListener callBackListener;
    private BSArticleController mController;
    /**
     * mContentList and mContentIds run in parallel for plain reasons, and dislikeList and
     * dislikeIds do the same for not-see entries. mContentList has one extra last row, with no id,
     * when there are not-see entries.
     */
    private List<String> mContentList;
    private List<String> dislikeList;
    private List<String> mContentIds;
    private List<String> dislikeIds;
    private boolean isShowUp;
    /**
     * Chooses which id list the handler reads, and is set on every row click before sending.
     */
    private boolean isDisLikeListViewClick = true;
    private static final int BS_DISLIKE_SEND_REQUEST = 10010;
    private static final int BS_DISLIKE_SEND_DELETED = 10011;
    /**
     * Row index saved by sendDisLikeMSG for the handler to read when the message runs, and again
     * on a retry.
     */
    private int dislikePosition;
    /**
     * Never reset, so this object retries at most once over its whole life.
     */
    private int tryOnce = 0;
    private List<BSArticleInfo.DataBean.FilterWordsBean> mDisLikeList;
    protected List<BSArticleInfo.DataBean> mDataList;
    /**
     * Index of the disliked article in mDataList, used both for the request and for the later
     * removal.
     */
    private int mPosition;
    private View mContentViewBg;
    /**
     * Both the request and the deletion run on the main thread, whatever thread posts the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case BS_DISLIKE_SEND_REQUEST:
                    // The article is read when the message is handled, so mDataList must still
                    // hold it at mPosition.
                    BSArticleInfo.DataBean articleInfo = mDataList.get(mPosition);
                    String filterWords;
                    // The second list shows the not-see entries. Each list row sends the id of the
                    // filter word it was made from, whatever their order in filter_words.
                    if (isDisLikeListViewClick){
                        filterWords = mContentIds.get(dislikePosition);
                    }else{
                        filterWords = dislikeIds.get(dislikePosition);
                    }
                    mController.loadDislike(mContext, articleInfo,filterWords);
                    break;
                case BS_DISLIKE_SEND_DELETED:
                    deleteListItem(mPosition);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * view is the list row that deleteListItem collapses, and data is the caller's list that this
     * class removes from. disLikeList must not be null, because getDislikeName iterates over it.
     */
    public BSDisLikeView(Context context,View view, List<BSArticleInfo.DataBean> data,
                         int position,List<BSArticleInfo.DataBean.FilterWordsBean> disLikeList) {
        this.mContext= context;
        this.mView = view;
        this.mDataList = data;
        this.mPosition = position;
        this.mDisLikeList = disLikeList;
        // The controller gets this object as its IDislikeListener, so results come back through
        // getResponse and onFailure.
        mController = new BSArticleController(this);
        getDislikeName();
    }
    public void setCallBackListener(OnCallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }

    /**
     * Example with not-see label L and names "A", "L:X" and "L:Y": mContentList becomes [A,
     * "L:X、Y"], mContentIds [idA], dislikeList [X, Y] and dislikeIds [idX, idY].
     */
    private void getDislikeName() {
        // mViewType is taken only when the list is not empty; otherwise mPosition would not index
        // anything.
        if (mDataList.size() > 0){
            mViewType = mDataList.get(mPosition).getCover_mode();
        }
        mContentList = new ArrayList<>();
        mContentIds = new ArrayList<>();
        String[] arrayValue = new String[2];
        dislikeList = new ArrayList<>();
        dislikeIds = new ArrayList<>();
        for (BSArticleInfo.DataBean.FilterWordsBean item: mDisLikeList) {
            String dislikeValue = item.getName();
            boolean isContain =item.getName().contains(":");
             // The split is on every colon, and only the part between the first and second colon
             // is kept for the second list.
             arrayValue = item.getName().split(":");
            if (isContain && arrayValue[0].equals(mContext.getResources().
                    getString(R.string.bs_news_dislike_item_not_see))){
                dislikeList.add(arrayValue[1]);
                dislikeIds.add(item.getId());
            }else{
                mContentList.add(dislikeValue);
                mContentIds.add(item.getId());
            }
        }
        // The merged row is added only when at least one not-see entry exists, so listToString
        // never gets an empty list. Because it is appended last, the plain rows keep indices that
        // match mContentIds.
        if (dislikeList != null && dislikeList.size() > 0){
            // The merged row starts with the not-see label, so a click on it opens the second list.
            String dislikeValue = new StringBuilder(mContext.getResources().getString(
                    R.string.bs_news_dislike_item_not_see)).append(":").
                    append(listToString(dislikeList)).toString();
            mContentList.add(dislikeValue);
        }
    }
    /**
     * Joins the items with "、" and then drops the final character to remove the trailing
     * separator: [X, Y] gives "X、Y、", which becomes "X、Y".
     */
    public String listToString(List list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            sb.append("、");
        }
        return sb.toString().substring(0, sb.toString().length()-1);
    }

    private void setClickListener() {
        disLikeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The merged row is recognised by its label prefix, and a tap on it switches
                // panels instead of sending a request.
                boolean isContain = mContentList.get(position).startsWith(
                        mContext.getResources().getString(R.string.bs_news_dislike_item_not_see));
                Log.d(TAG, "onItemClick: isContain=" + isContain);
                if (isContain) {
                    showDontSeeListView();
                }else{
                    isDisLikeListViewClick = true;
                    // Here position indexes mContentIds, which is valid because every plain row
                    // comes before the merged row.
                    sendDisLikeMSG(position);
                }
            }
        });
        dontSeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //取消对话框显示
                isDisLikeListViewClick = false;
                // Here position indexes dislikeIds, since the second list's adapter is built from
                // dislikeList in the same order.
                sendDisLikeMSG(position);
            }
        });
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDontSeeListView();
            }
        });
    }


    /**
     * The popup closes before the network check, so with no connection the user sees only a toast
     * and nothing is sent.
     */
    public void sendDisLikeMSG(int position) {
        dismiss();
        if (!Utils.isNetworkConnected(mContext)) {
            Utils.showToast(mContext, R.string.bs_news_no_net_work_tips,  Toast.LENGTH_SHORT);
        } else {
            dislikePosition = position;
            mHandler.obtainMessage(BS_DISLIKE_SEND_REQUEST).sendToTarget();
        }
    }

    /**
     * Visibility is not changed here. onAnimationEnd hides the first list and shows the second
     * panel when the matching animation finishes.
     */
    private void showDontSeeListView() {
        mDisLikeViewOut =  AnimationUtils.loadAnimation(mContext,R.anim.dislike_view_out);
        mDisLikeViewOut.setAnimationListener(this);
        disLikeListView.setAnimation(mDisLikeViewOut);
        disLikeListView.startAnimation(mDisLikeViewOut);

        mDontSeeViewIn = AnimationUtils.loadAnimation(mContext,R.anim.dont_see_view_in);
        mDontSeeViewIn.setAnimationListener(this);
        mDontSeeView.setAnimation(mDontSeeViewIn);
        mDontSeeView.startAnimation(mDontSeeViewIn);
    }

    /**
     * This reverses showDontSeeListView, and onAnimationEnd again sets the final visibility for
     * each view.
     */
    private void hideDontSeeListView() {
        mDisLikeViewIn = AnimationUtils.loadAnimation(mContext,R.anim.dislike_view_in);
        mDisLikeViewIn.setAnimationListener(this);
        disLikeListView.setAnimation(mDisLikeViewIn);
        disLikeListView.startAnimation(mDisLikeViewIn);

        mDontSeeViewOut = AnimationUtils.loadAnimation(mContext,R.anim.dont_see_view_out);
        mDontSeeViewOut.setAnimationListener(this);
        mDontSeeView.setAnimation(mDontSeeViewOut);
        mDontSeeView.startAnimation(mDontSeeViewOut);
    }

    /**
     * Each call inflates new views and replaces the fields that point to them. autoAdjustArrowPos
     * then positions the content and shows the window.
     */
    public void showDislikePopWindow(View v) {
        View contentView = LayoutInflater.from(v.getContext()).
                inflate(R.layout.bs_news_dislike_view, null);
        mContentView = contentView.findViewById(R.id.content);
        mContentViewBg = contentView.findViewById(R.id.rl_content_bg);
        // Measuring with unspecified size gives the inflated views measured sizes before the
        // window is shown.
        contentView.measure(0, 0);
        disLikeListView = contentView.findViewById(R.id.bs_dislike_list_view);
        BSDisLikeAdapter disLikeAdapter =  new BSDisLikeAdapter(mContext,mContentList);
        disLikeListView.setAdapter(disLikeAdapter);

        mDontSeeView = contentView.findViewById(R.id.dont_see_view);
        mTvBack = contentView.findViewById(R.id.tv_back);
        dontSeeListView = contentView.findViewById(R.id.dont_see_listview);

        // The window fills the screen, so the root view catches taps outside the content and the
        // arrow margins place the visible card.
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
        // 背景一定要设置, 在关隐藏PopupWindow的时候才能关闭。也就是点击空白区域后，才能关闭
        mPopWindow.setBackgroundDrawable(new ColorDrawable());
        // 设置点击外部是否可消失，这个必须设置正确 不然会消失命名的窗口
        mPopWindow.setOutsideTouchable(true);
        // 设置可以处理点击事件
        mPopWindow.setTouchable(true);
        // 设置可以获取焦点
        mPopWindow.setFocusable(true);

        mPopWindow.setOnDismissListener(new PopUpDismissListener());

        autoAdjustArrowPos(contentView, v);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit animation matches the side chosen in autoAdjustArrowPos, and
                // onAnimationEnd dismisses the window when it finishes. The dimmed background
                // fades out over the same 150 ms.
                if (isShowUp){
                    mPopUpDismissAnimation = AnimationUtils.loadAnimation(mContext,R.anim.dislike_pop_content_dismiss_anim_up);
                } else {
                    mPopUpDismissAnimation = AnimationUtils.loadAnimation(mContext,R.anim.dislike_pop_content_dismiss_anim_down);
                }
                mPopUpDismissAnimation.setAnimationListener(BSDisLikeView.this);
                mContentView.setAnimation(mPopUpDismissAnimation);
                mContentView.startAnimation(mPopUpDismissAnimation);

                mContentViewBg.animate().alpha(0).setDuration(150).setListener(null).start();
            }
        });

        // setOnClickListener makes the view clickable even with a null listener, so taps on the
        // second panel are consumed there and do not reach the root's dismiss handler.
        mDontSeeView.setOnClickListener(null);
        setClickListener();
    }

    /**
     * The arrow side depends on where the anchor sits relative to half the screen height. This
     * method is also the one that shows the window, and any exception it hits sends the user to
     * the home screen.
     */
    private void autoAdjustArrowPos(final View contentView, View v) {
        try {
            View upArrow = contentView.findViewById(R.id.up_arrow);
            View downArrow = contentView.findViewById(R.id.down_arrow);

            int[] location = new int[2];
            v.getLocationInWindow(location);

            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int screenHeight = dm.heightPixels;

            // anchor in the lower half: show the arrow at the bottom, pointing down
            if (location[1]>screenHeight/2){
                isShowUp = false;
                RelativeLayout.LayoutParams downArrowLP = (RelativeLayout.LayoutParams) downArrow.getLayoutParams();
                int virtualHeightPixel = ViewManager.getInstance().getVirtualKeyHeight();
                downArrowLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Example: with screen height 2000, anchor y 1400 and virtual key height 0, 1400
                // is more than 1000, so the bottom margin is 2000 - 1400 + 0 - 15 = 585.
                downArrowLP.bottomMargin = screenHeight - location[1] + virtualHeightPixel - 15;

                upArrow.setVisibility(View.GONE);
                downArrow.setVisibility(View.VISIBLE);
                mContentView.setBackgroundResource(R.drawable.bs_news_shape_dislike_down);
                mPopUpAnimation = AnimationUtils.loadAnimation(mContext,R.anim.dislike_pop_content_show_anim_down);
            }else{
                isShowUp = true;
                RelativeLayout.LayoutParams upArrowLP = (RelativeLayout.LayoutParams) upArrow.getLayoutParams();
                // Example: an anchor at y 300 puts the up arrow at a top margin of 350.
                upArrowLP.topMargin = location[1] + 50;

                upArrow.setVisibility(View.VISIBLE);
                downArrow.setVisibility(View.GONE);
                mContentView.setBackgroundResource(R.drawable.bs_news_shape_dislike_up);
                mPopUpAnimation = AnimationUtils.loadAnimation(mContext,R.anim.dislike_pop_content_show_anim_up);
            }

            // The window is placed at the origin because it is full screen, and the content's
            // position comes from the arrow margins set above.
            mPopWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);

            //放大动画效果
            if (mPopUpAnimation != null){
                mContentViewBg.setAlpha(0);
                mContentViewBg.animate().alpha(1.f).setDuration(150).setListener(null).start();
                mPopUpAnimation.setAnimationListener(this);
                mContentView.setAnimation(mPopUpAnimation);
                mContentView.startAnimation(mPopUpAnimation);
            }

        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(home);
        }catch (Exception e) {
            e.printStackTrace();
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(home);
        }
    }

    /**
     * Does nothing when the popup was never built or is already closed.
     */
    public void dismiss() {
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
    }

    public boolean isShowing(){
        if (mPopWindow != null){
            return mPopWindow.isShowing();
        }
        return false;
    }

    /**
     * 删除item
     */
    public void deleteListItem(final int position) {
        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The removal happens only after the collapse finishes, and position must still
                // index mDataList at that point.
                if (mDataList != null && mDataList.size() > 0){
                    mDataList.remove(position);  //position是item的位置
                    // The collapsed row view is reused for the next item, so it is restored, with
                    // its animation cleared so no last frame hides it again.
                    mView.clearAnimation();
                    mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mView.setVisibility(View.VISIBLE);
                    // callBackListener must already be set through setCallBackListener.
                    callBackListener.callback();
                    Utils.showToast(mContext, R.string.click_dislike_listitem_toast,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        animationAction(al);
    }

    /**
     * 添加动画
     */
    public void animationAction(Animation.AnimationListener al) {
        // The height is taken once, at the start. Example: a 300 px row is 150 px high at
        // interpolatedTime 0.5.
        final int originHeight = mView.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the last frame the item is set to GONE instead of height 0. The height param
                // stays at its last smaller value until deleteListItem restores the view.
                if (interpolatedTime == 1) {
                    mView.setVisibility(View.GONE);
                } else {
                    mView.getLayoutParams().height = originHeight - (int) (originHeight * interpolatedTime);
                    mView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (al != null) {
            animation.setAnimationListener(al);
        }
        // This 300 ms collapse is the delay before deleteListItem removes the item.
        animation.setDuration(300);
        mView.startAnimation(animation);
    }

    /**
     * post dislike response success
     * @param result  result from server
     */
    @Override
    public void getResponse(String result) {
        Log.d(TAG, "dislike, getResponse(), result = " + result);
        Gson gson = new Gson();
        BSDislikeResponseInfo dislikeResponseInfo = gson.fromJson(result,BSDislikeResponseInfo.class);
        if (dislikeResponseInfo != null){
            if (dislikeResponseInfo.getRet() == BaseResponse.SUCCESS){
                // The deletion is posted instead of called directly so that the collapse animation
                // starts on the main thread.
                mHandler.obtainMessage(BS_DISLIKE_SEND_DELETED).sendToTarget();
            }else{
                Log.e(TAG, "dislike, get response  result exception ,try again once");
                //没有成功的情况
                tryRequestException();
            }
      }
    }
    /**
     * http exception
     */
    @Override
    public void onFailure(Exception e) {
        Log.e(TAG, "dislike http exception ,onFailure ,try again once" );
        //没有成功的情况
        tryRequestException();
    }

    /**
     * A failed dislike is sent one more time, and then no more.
     */
    private void tryRequestException() {
        if (tryOnce == 0){
            tryOnce ++;
            // The retry reuses the saved dislikePosition and isDisLikeListViewClick, so it sends
            // the same filter-word id again.
            mHandler.obtainMessage(BS_DISLIKE_SEND_REQUEST).sendToTarget();
        }
    }



    /**
     * The second list's adapter is created lazily, on the first slide-in only.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (animation.equals(mDontSeeViewIn) && dontSeeAdapter == null){
            dontSeeAdapter = new BSDisLikeAdapter(mContext,dislikeList);
            dontSeeListView.setAdapter(dontSeeAdapter);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Animations are matched by identity against the stored fields. mPopUpAnimation matches
        // none of them, so its end triggers nothing.
        if (animation.equals(mDontSeeViewIn)){
            mDontSeeView.setVisibility(View.VISIBLE);
        }else if (animation.equals(mDisLikeViewOut)){
            disLikeListView.setVisibility(View.GONE);
        }else if (animation.equals(mDisLikeViewIn)){
            disLikeListView.setVisibility(View.VISIBLE);
        }else if (animation.equals(mDontSeeViewOut)){
            mDontSeeView.setVisibility(View.GONE);
        }else if (animation.equals(mPopUpDismissAnimation)){
            mPopWindow.dismiss();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Passed to setOnDismissListener, but its onDismiss does nothing.
     */
    class PopUpDismissListener implements PopupWindow.OnDismissListener{

        @Override
        public void onDismiss() {

        }
    }


}
