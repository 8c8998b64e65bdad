/*
 * Drives a settings panel inside a given view: a title list of switch rows whose toggles are saved
 * as settings, and a sub list with a search-type row and a version row. The constructor fills
 * string arrays from resources and finds the views, then builds adapters and click handlers. Later
 * calls write into those same arrays and notify the sub adapter instead of rebuilding it. The
 * version state set by checkAndUpdateVersionString decides whether the version row opens the
 * update screen or starts a new check. A BSMessage on EventBus refreshes the search-type row.
 */
package com.mivarex.prescreen.model;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.BSSettingsTitleAdapter;
import com.mivarex.prescreen.adapter.BSSettingsTitleSubAdapter;
import com.mivarex.prescreen.settings.BSCheckUpdateActivity;
import com.mivarex.prescreen.settings.BSSearchActivity;
import com.mivarex.prescreen.upgrade.OTAManager;
import com.mivarex.prescreen.util.SpannStringUtils;
import com.mivarex.prescreen.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BSPreScreenSettingsMode {

    private static final String TAG = "VIEW";
    private Context mContext;
    private View mView;

    private ListView mTitleListview;
    private ListView mSubTitleListview;
    private BSSettingsTitleAdapter mSettingsAdapter;
    private BSSettingsTitleSubAdapter mSettingsSubAdapter;

    private TextView mProtoPolicyTV;

    /**
     * Set only by checkAndUpdateVersionString; until that runs it stays false, so the version row
     * starts a check instead of opening the update screen.
     */
    private boolean mFoundNewVersion;

    private String[] mTitleContent = null;
    /**
     * The sub adapter is built over this array and mSubTitleItemContent; slot 0 is the search-type
     * row and slot 1 the version row.
     */
    private String[] mSubTitleContent = null;
    private String[] mSubTitleItemContent = null;


    /**
     * Leaves context and views null, so findViewID and initData cannot run on this instance;
     * updateSearchEngine and eventBus skip their work through their null checks.
     */
    public BSPreScreenSettingsMode(){

    }

    /**
     * Registered with EventBus while the view is in a window, so the bus lets go of this object
     * and its view once the overlay's window is removed.
     */
    public BSPreScreenSettingsMode(Context context, View view){
        mContext = context;
        mView = view;

        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                EventBus.getDefault().register(BSPreScreenSettingsMode.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(BSPreScreenSettingsMode.this);
            }
        });

        // findViewID must come first: initData sets adapters on the list views and reads the
        // arrays that findViewID fills.
        findViewID();

        initData();
    }

    public void findViewID(){

        // This order fixes the positions that saveContentManager maps to setting keys; reordering
        // the strings changes which key each switch writes.
        mTitleContent = new String[]{mContext.getResources().getString(R.string.bs_settings_quick),
                mContext.getResources().getString(R.string.new_game_express),
                mContext.getResources().getString(R.string.recent_games),
                mContext.getResources().getString(R.string.game_statistics)};

        mSubTitleContent = new String[]{mContext.getResources().getString(R.string.bs_settings_sub_search_type),
                mContext.getResources().getString(R.string.bs_settings_sub_check_update)};

        // Reads the current search type name, so mContext must already be set.
        mSubTitleItemContent = getSubTitleItemContent();

        mTitleListview = (ListView) mView.findViewById(R.id.bs_prescreen_settings_list_view);

        mSubTitleListview = (ListView) mView.findViewById(R.id.bs_prescreen_settings_sub_list_view);

        mProtoPolicyTV = (TextView) mView.findViewById(R.id.bs_settings_protocol_policy);
    }

    public void initData() {

        mSettingsAdapter = new BSSettingsTitleAdapter(mContext, mTitleContent);
        mTitleListview.setAdapter(mSettingsAdapter);

        mTitleListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Returns when the adapter's mSwitchList is empty, before getSwitch is asked for a
                // position.
                if(mSettingsAdapter.mSwitchList.size() == 0){
                    return;
                }

                CompoundButton sw = mSettingsAdapter.getSwitch(position);

                // Flips the row's switch and saves the new state, e.g. a click on a checked
                // position 2 unchecks it and stores false under bs_is_opened_recent_game.
                if(sw.isChecked()){

                    sw.setChecked(false);
                    saveContentManager(position, false);

                } else {

                    sw.setChecked(true);
                    saveContentManager(position, true);
                }
            }
        });

        mSettingsSubAdapter = new BSSettingsTitleSubAdapter(mContext, mSubTitleContent, mSubTitleItemContent);
        mSubTitleListview.setAdapter(mSettingsSubAdapter);

        mSubTitleListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position){
                    case 0:

                        Intent intent = new Intent(mContext, BSSearchActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent,
                                ActivityOptions.makeCustomAnimation(mContext, R.anim.open_side_move_in, R.anim.no_anim).toBundle());
                        break;

                    case 1:

                        // With a newer version already known the row opens the update screen;
                        // otherwise it needs a network connection and asks OTAManager for a fresh
                        // check.
                        if(mFoundNewVersion){

                            Intent it = new Intent(mContext, BSCheckUpdateActivity.class);
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(it,
                                    ActivityOptions.makeCustomAnimation(mContext, R.anim.open_side_move_in, R.anim.no_anim).toBundle());

                        } else {

                            if(!Utils.isNetworkConnected(mContext)) {

                                Utils.showToast(mContext, R.string.refresh_network_error_tips, Toast.LENGTH_SHORT);
                                return;
                            }

                            OTAManager.getInstance().checkAppVersion(mContext, true);

                        }

                        break;

                    default:
                        break;

                }

            }
        });

        // The clickable spans in this text respond to taps only because of the LinkMovementMethod
        // set below; the transparent highlight hides the tap background.
        mProtoPolicyTV.setText(SpannStringUtils.clickProtoPolicySpan(mContext, 0));
        mProtoPolicyTV.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent, mContext.getTheme()));
        mProtoPolicyTV.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Replaces the title adapter with a new one over the same titles rather than notifying the old
     * one; the click listener reads the mSettingsAdapter field at click time, so it uses the new
     * adapter.
     */
    public void refreshItem(){

        mSettingsAdapter = new BSSettingsTitleAdapter(mContext, mTitleContent);
        mTitleListview.setAdapter(mSettingsAdapter);

    }

    private String[] getSubTitleItemContent(){

        // Slot 0 is the search engine name; slot 1 is the version label followed by 2.1.0.
        return new String[]{Utils.getSearchTypeName(mContext),
                new StringBuilder(mContext.getString(R.string.bs_settings_version_app)).append("2.1.0").toString()};
    }

    /**
     * Compares the latest known version name with 2.1.0: empty or equal means no update; e.g.
     * 2.2.0 sets mFoundNewVersion, retitles row 1 with found_new_version and shows the label plus
     * 2.2.0. Only equality is tested, so any other non-empty name counts as new. Needs initData to
     * have built the sub adapter.
     */
    public  void checkAndUpdateVersionString(Context context){

        final String checkUpdateStr = OTAManager.getLatestVersionName(context);

        if (TextUtils.isEmpty(checkUpdateStr) || "2.1.0".equals(checkUpdateStr)) {
            mFoundNewVersion = false;
            mSubTitleContent[1] = context.getString(R.string.bs_settings_sub_check_update);
            mSubTitleItemContent[1] = context.getString(R.string.bs_settings_version_app) + "2.1.0";
        } else {
            mFoundNewVersion = true;
            mSubTitleContent[1] = context.getString(R.string.found_new_version);
            mSubTitleItemContent[1] = context.getString(R.string.bs_settings_version_app) + checkUpdateStr;
        }

        mSettingsSubAdapter.setFoundNewVersion(mFoundNewVersion);
        mSettingsSubAdapter.notifyDataSetChanged();

    }

    public void updateSearchEngine(){

        // Does nothing before initData has built the adapter; otherwise refreshes slot 0 and lets
        // the adapter redraw.
        if(mSettingsSubAdapter != null){

            mSubTitleItemContent[0] = Utils.getSearchTypeName(mContext);

            mSettingsSubAdapter.notifyDataSetChanged();
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the view can be changed directly; any
     * BSMessage triggers the refresh whatever it holds, and only while the view is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(BSMessage messageEvent) {
        Log.d(TAG, "callback() ");

        updateItemSingle();
    }

    private void saveContentManager(int position, boolean isOpened){
        // These strings are the stored setting keys; renaming one leaves values already saved
        // under the old name behind.
        String key = null;
        // Position 4 has a key, but the title list fills only positions 0 to 3; any other position
        // leaves key null.
        switch (position){
            case 0:
                key = "bs_is_opened_shortcut";
                break;
            case 1:
                key = "bs_is_opened_"+ "New Game Express";
                break;
            case 2:
                key = "bs_is_opened_recent_game";
                break;
            case 3:
                key = "bs_is_opened_game_statistics";
                break;
            case 4:
                key = "bs_is_opened_game_game_news";
                break;
        }

        Utils.saveSettingsContentManager(mContext, key, isOpened);
    }

    private void updateItemSingle(){

        // Unlike updateSearchEngine, this writes the visible row's TextView directly as well as
        // the backing array.
        if(mSubTitleListview != null){

            // Position 0 is the search type row; it has no child view until the list is laid out
            // or while it is off screen, and then shows the engine from its data when bound.
            mSubTitleItemContent[0] = Utils.getSearchTypeName(mContext);
            // getChildAt takes an index among visible children, so position 0 maps to 0 minus the
            // first visible position; e.g. first visible 0 gives child 0, first visible 1 gives
            // index -1 and a null view.
            View view = mSubTitleListview.getChildAt(0 - mSubTitleListview.getFirstVisiblePosition());
            if (view != null) {
                TextView changeTextView = (TextView) view.findViewById(R.id.bs_settings_sub_info_tv);
                changeTextView.setText(Utils.getSearchTypeName(mContext));
            }
        }
    }

}
