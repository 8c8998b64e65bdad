/*
 * Maps a row type constant from BSAdapter to an inflated layout wrapped in the matching HolderBase
 * subclass, so callers deal only with the base type. Three picture types get their own layout and
 * holder; any other value falls to the text-only layout with NoTitleHolder.
 */
package com.mivarex.prescreen.adapter;

import android.view.LayoutInflater;
import android.view.View;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.adapter.holder.HolderBase;
import com.mivarex.prescreen.adapter.holder.LargerHolder;
import com.mivarex.prescreen.adapter.holder.NoTitleHolder;
import com.mivarex.prescreen.adapter.holder.RightHolder;
import com.mivarex.prescreen.adapter.holder.ThreeHolder;

public class HolderFactory {

    /**
     * Inflates with a null parent, so the layout root's params are not resolved against a list.
     * The result is never null, because the default branch assigns a holder for every unmatched
     * type.
     */
    static HolderBase getItemHolder(LayoutInflater inflater,int type) {

        HolderBase itemHolder  = null;
        switch (type) {
            case BSAdapter.TYPE_NEWS_PICTURE_LARGER:
                View viewLarger = inflater.inflate(R.layout.bs_news_picture_larger,null);
                itemHolder = new LargerHolder(viewLarger);
                break;
            case BSAdapter.TYPE_NEWS_PICTURE_THREE:
                View viewThree = inflater.inflate(R.layout.bs_news_picture_three,null);
                itemHolder = new ThreeHolder(viewThree);
                break;
            case BSAdapter.TYPE_NEWS_PICTURE_RIGHT:
                View viewRight = inflater.inflate(R.layout.bs_news_picture_right,null);
                itemHolder = new RightHolder(viewRight);
                break;
            default:
                View viewTitle = inflater.inflate(R.layout.bs_news_picture_non,null);
                itemHolder = new NoTitleHolder(viewTitle);
                break;
        }
        return itemHolder;
    }

}
