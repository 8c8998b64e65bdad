/*
 * Lets the user pick a search engine from a list built from ConstantUtils.SEARCH_ENGINE_ARRAY.
 * Choosing a different row stores its id through Utils, redraws the list and posts a BSMessage on
 * the default EventBus so subscribers can react to the change.
 */
package com.mivarex.prescreen.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.BSSearchEngineAdapter;
import com.mivarex.prescreen.base.BaseActivity;
import com.mivarex.prescreen.model.BSMessage;
import com.mivarex.prescreen.util.ConstantUtils;
import com.mivarex.prescreen.util.Utils;

import journeyui.support.v7.widget.Toolbar;

import org.greenrobot.eventbus.EventBus;

public class BSSearchActivity extends BaseActivity {
    private static final String TAG = BSSearchActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private ListView mListView;
    private BSSearchEngineAdapter mSearchAdapter;
    private ConstantUtils.SearchEngine[] mSearchEngineContent;

    protected int attachLayoutRes() {
        return R.layout.bs_prescreen_settings_search;
    }

    protected void initViews() {
        mToolbar.setTitle(getString(R.string.bs_settings_sub_search_type));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFindViewById() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mListView = (ListView) findViewById(R.id.bs_settings_search_list_view);
        // The adapter and the click handler share this array, so a list position is also an index
        // into it.
        mSearchEngineContent = ConstantUtils.SEARCH_ENGINE_ARRAY;
        mSearchAdapter = new BSSearchEngineAdapter(BSSearchActivity.this, mSearchEngineContent);
        mListView.setAdapter(mSearchAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected does nothing: nothing is saved, redrawn
                // or posted.
                if (!mSearchAdapter.isSelectedPosition(position)) {
                    mSearchAdapter.setSelectedId(position);
                    Utils.saveSearchEngineSelected(BSSearchActivity.this, mSearchEngineContent[position].id);
                    // Invalidating makes the list rebuild its rows, so the selection mark moves to
                    // the new position.
                    mSearchAdapter.notifyDataSetInvalidated();
                    // The message carries no data; it only signals that the selection changed.
                    EventBus.getDefault().post(new BSMessage());
                }
            }
        });
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
