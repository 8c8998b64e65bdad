/*
 * Runs the header above the home content, which shows either a search bar (settings menu, search
 * icon, search hint) or a navigation bar (channel tabs and a refresh button), one at a time once
 * any fade ends. The host switches between them step by step through setSearchContainerAlpha as
 * content scrolls, or with a timed cross-fade through showNavigationBar. Tapping the search icon
 * opens a search engine picker that lives in a separate container, which the host must hand over
 * with setSearchEngineContainer before any click reaches it. The chosen engine id is saved through
 * Utils and read back when the picker opens and when a search is launched. Settings and refresh
 * taps are forwarded to an OnMenuClickListener.
 */
package com.mivarex.prescreen.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivarex.prescreen.PrescreenView;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.util.ConstantUtils;
import com.mivarex.prescreen.util.JunkLogUtil;
import com.mivarex.prescreen.util.Utils;

public class SearchContainerView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "VIEW";
    /**
     * Receives settings and refresh taps; may be null.
     */
    private OnMenuClickListener mOnMenuClickListener;
    private View mSearchContainer;
    private View mNavigationContainer;
    private ImageView mSettingMenu;
    private ImageView mSearchIcon;
    private TextView mHintView;
    private BaseAdapter mSearchEngineAdapter;
    private ListView mSearchEngineView;
    /**
     * Picker overlay owned by the host. It is null until setSearchEngineContainer, and the show,
     * hide and query methods use it without a check.
     */
    private View mSearchEngineContainer;
    /**
     * Length in milliseconds of the picker's fade and scale, both ways.
     */
    public static final long POPUP_SHOW_DURATION = 120;
    private TabTitleNavigation mTitleNavi;
    private String[] titles;
    private ImageView mRefreshIV;
    /**
     * Id of the selected engine as compared with SearchEngine.id. It is reloaded from saved
     * settings when the picker opens and when a search starts, and set directly on a pick.
     */
    private int mSearchEngine;
    public static final int SEARCH_SOUGOU = 0;
    public static final int SEARCH_SHENMA = 1;
    public static final int SEARCH_BAIDU = 2;
    private Context mContext;

    public SearchContainerView(Context context) {
        this(context, null);
    }

    public SearchContainerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchContainerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SearchContainerView(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        // Runs before any adapter is built, as the picker reads ConstantUtils.SEARCH_ENGINE_ARRAY
        // for its rows.
        ConstantUtils.initSearchEngine(context);
    }

    public void setSearchEngineContainer(View searchEngineContainer) {
        this.mSearchEngineContainer = searchEngineContainer;
        mSearchEngineView = (ListView) mSearchEngineContainer.findViewById(R.id.search_engine_list_view);
        mSearchEngineAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ConstantUtils.SEARCH_ENGINE_ARRAY.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, and each bind resets the name, the radio state and the
                // background, so nothing from the previous row stays.
                if (convertView == null) {
                    convertView = View.inflate(mContext, R.layout.bs_settings_search_item, null);
                }
                TextView nameTV = (TextView) convertView.findViewById(R.id.bs_setting_search_engine_name_tv);
                RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.bs_setting_search_engine_name_iv);
                ConstantUtils.SearchEngine searchEngine = ConstantUtils.SEARCH_ENGINE_ARRAY[position];
                nameTV.setText(searchEngine.name);
                // The row whose id matches mSearchEngine is checked, which is why a new pick calls
                // notifyDataSetChanged.
                radioButton.setChecked(mSearchEngine == searchEngine.id);
                // Rounds the outer corners of the list: with three engines, row 0 gets top
                // corners, row 2 bottom corners and row 1 none. A lone row takes the top-corner
                // branch.
                if (position == 0) {
                    convertView.setBackgroundResource(R.drawable.list_item_selector_bg_top_corners_6dp);
                } else if (position == ConstantUtils.SEARCH_ENGINE_ARRAY.length - 1) {
                    convertView.setBackgroundResource(R.drawable.list_item_selector_bg_bottom_corners_6dp);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_item_selector_bg_no_corners);
                }
                return convertView;
            }
        };
        mSearchEngineView.setAdapter(mSearchEngineAdapter);
        mSearchEngineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConstantUtils.SearchEngine item = ConstantUtils.SEARCH_ENGINE_ARRAY[position];
                // Tapping the engine already selected does nothing and leaves the picker open. A
                // different one is saved, the radio buttons are redrawn and the picker closes.
                if (mSearchEngine != item.id) {
                    mSearchEngine = item.id;
                    Utils.saveSearchEngineSelected(getContext(), mSearchEngine);
                    mSearchEngineAdapter.notifyDataSetChanged();
                    hideSearchEngineView();
                }
            }
        });
        // A tap on the overlay outside the list reaches onClick, which closes the picker when the
        // container's id is search_engine_container.
        mSearchEngineContainer.setOnClickListener(this);
        // Scaling is anchored at the list's top-left corner, so the list grows out of and shrinks
        // into that corner.
        mSearchEngineView.setPivotX(0);
        mSearchEngineView.setPivotY(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSearchContainer = findViewById(R.id.search_container);
        mSettingMenu = (ImageView) findViewById(R.id.setting_menu);
        mSearchIcon = (ImageView) findViewById(R.id.search_icon);
        mHintView = (TextView) findViewById(R.id.search_hint);
        mHintView.setOnClickListener(this);
        mSettingMenu.setOnClickListener(this);
        mSearchIcon.setOnClickListener(this);
        mNavigationContainer = findViewById(R.id.navigation_container);
        // The navigation bar starts hidden and fully transparent, so the search bar shows first.
        mNavigationContainer.setAlpha(0);
        mNavigationContainer.setVisibility(View.GONE);
        mTitleNavi = (TabTitleNavigation) findViewById(R.id.bs_tab_title_ly);
        mRefreshIV = (ImageView) findViewById(R.id.bs_refresh_iv);
        mRefreshIV.setOnClickListener(this);
    }

    private void setTabPagerIndicator() {
        mTitleNavi.setTitles(0, titles);
    }

    public void setTabPagerIndicator(String... channelNames) {
        mTitleNavi.setTitles(0, channelNames);
    }

    public void setOnCheckChangedListener(TabTitleNavigation.OnCheckChangedListener listener) {
        mTitleNavi.setOnCheckChangedListener(listener);
    }

    public void setSearchContainerAlpha(float alpha, boolean fromNews) {
        if (fromNews) {
            if (mSearchContainer.getVisibility() == View.VISIBLE) {
                mSearchContainer.setVisibility(View.GONE);
            }
            // Navigation opacity falls eight times as fast as alpha grows. Alpha 0.05 gives 0.6,
            // and alpha 0.002 gives 0.984, which the next line snaps to 1 so a near-complete fade
            // counts as complete.
            float navAlpha = 1 - (alpha * 8);
            navAlpha = navAlpha > 0.98F ? 1.0F : navAlpha;
                // Refresh only accepts taps while the navigation bar is fully opaque.
                if (navAlpha < 1.0F) {
                    mRefreshIV.setEnabled(false);
                } else {
                    mRefreshIV.setEnabled(true);
                }
            mNavigationContainer.setAlpha(navAlpha);
            if (mNavigationContainer.getVisibility() == View.GONE) {
                mNavigationContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside the news case only the search bar is shown, at the given alpha, and
            // navigation is hidden outright.
            mSearchContainer.setAlpha(alpha);
            if (mSearchContainer.getVisibility() == View.GONE) {
                mSearchContainer.setVisibility(View.VISIBLE);
            }
            if (mNavigationContainer.getVisibility() == View.VISIBLE) {
                mNavigationContainer.setVisibility(View.GONE);
            }
        }
    }

    public void showNavigationBar(final boolean show) {
        // Any fade still running is stopped before the visibility checks, so the new fade starts
        // from the current alpha. Each view stays visible during its fade, and only the one being
        // hidden turns GONE at the end.
        mSearchContainer.animate().cancel();
        if (mSearchContainer.getVisibility() == View.GONE) {
            mSearchContainer.setVisibility(View.VISIBLE);
        }
        mSearchContainer.animate().alpha(show ? 0 : 1).setDuration(PrescreenView.SHOW_NAVIGATION_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mSearchContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                }).start();
        mNavigationContainer.animate().cancel();
        if (mNavigationContainer.getVisibility() == View.GONE) {
            mNavigationContainer.setVisibility(View.VISIBLE);
        }
        mNavigationContainer.animate().alpha(show ? 1 : 0).setDuration(PrescreenView.SHOW_NAVIGATION_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mNavigationContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                }).start();
    }

    public boolean navigationShowing() {
        // Stays true for the whole fade-out in showNavigationBar(false), as the bar only turns
        // GONE when that fade ends.
        return mNavigationContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_menu:
                if (mOnMenuClickListener != null) {
                    mOnMenuClickListener.onMenuClick();
                }
                JunkLogUtil.clickLog("/home/setting");
                break;
            // Tap on the picker overlay outside its list.
            case R.id.search_engine_container:
                hideSearchEngineView();
                break;
            case R.id.search_icon:
                showSearchEngineView();
                JunkLogUtil.clickLog("/home/search/button");
                break;
            case R.id.search_hint:
                // Search opens by action only if some activity resolves it. The selected engine id
                // travels along as an extra, and the tap is logged either way.
                Intent search = new Intent("com.mivarex.bssearch.main");
                Context context = getContext();
                if (Utils.isIntentExisted(context, search)) {
                    mSearchEngine = Utils.getSearchEngineSelected(getContext());
                    search.putExtra("search_engine_type", mSearchEngine);
                    search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(search, ActivityOptions.makeCustomAnimation(context,
                            R.anim.task_open_enter, R.anim.no_anim).toBundle());
                }
                JunkLogUtil.clickLog("/home/search/input");
                break;
            case R.id.bs_refresh_iv:
                if (mOnMenuClickListener != null) {
                    mOnMenuClickListener.onRefreshClick();
                }
                JunkLogUtil.clickLog("/game_news/refresh");
                break;
        }
    }

    private void showSearchEngineView() {
        mSearchEngine = Utils.getSearchEngineSelected(getContext());
        // Does nothing if the picker is already visible, including while it is still fading out,
        // since it only turns GONE at the end of the hide.
        if (mSearchEngineContainer.getVisibility() != View.VISIBLE) {
            mSearchEngineContainer.setVisibility(View.VISIBLE);
            mSearchEngineContainer.setAlpha(0);
            mSearchEngineAdapter.notifyDataSetChanged();
            mSearchEngineContainer.animate().alpha(1).setDuration(POPUP_SHOW_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).start();
            // Scales the list up from its corner while the overlay fades in.
            mSearchEngineView.animate().scaleX(1).scaleY(1).setDuration(POPUP_SHOW_DURATION).start();
        }
    }

    private void hideSearchEngineView() {
        // Does nothing when already hidden; otherwise the container stays VISIBLE for the fade and
        // only then turns GONE.
        if (mSearchEngineContainer.getVisibility() == View.VISIBLE) {
            mSearchEngineContainer.animate().alpha(0).setDuration(POPUP_SHOW_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mSearchEngineContainer.setVisibility(View.GONE);
                        }
                    }).start();
            mSearchEngineView.animate().scaleX(0).scaleY(0).setDuration(POPUP_SHOW_DURATION).start();
        }
    }

    public boolean searchEngineViewsShowing() {
        // True also while the picker fades out, until its hide animation ends.
        return mSearchEngineContainer.getVisibility() == View.VISIBLE;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.mOnMenuClickListener = listener;
    }

    /**
     * Implemented by the host: onMenuClick for the settings icon and onRefreshClick for the
     * refresh button in the navigation bar. Both taps are logged whether or not a listener is set.
     */
    public interface OnMenuClickListener {
        public void onMenuClick();

        public void onRefreshClick();
    }
}
