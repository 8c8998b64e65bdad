package com.mivarex.prescreen.util;

import android.content.Context;

import com.mivarex.prescreen.R;

import java.util.Arrays;
import java.util.List;

/**
 * Constants shared by the search bar, the settings and the app list scan.
 */
public class ConstantUtils {

    /**
     * The search engines in list order; ids are SearchContainerView's SEARCH_SOUGOU (0),
     * SEARCH_SHENMA (1) and SEARCH_BAIDU (2), names are
     * filled from string resources by initSearchEngine.
     */
    public static final SearchEngine[] SEARCH_ENGINE_ARRAY = new SearchEngine[]{
            new SearchEngine(0, R.string.search_engine_sogou),
            new SearchEngine(1, R.string.search_engine_shenma),
            new SearchEngine(2, R.string.search_engine_baidu)
    };

    /**
     * Packages the app list scan leaves out: this app and the vendor's own apps.
     */
    public static final List<String> APP_FILTER = Arrays.asList(
            "com.mivarex.prescreen",
            "com.mivarex.gamelauncher",
            "com.mivarex.performancemaster",
            "com.mivarex.phonemanager");

    /**
     * Fills the engine names in the current language; called again on each view creation so a
     * language change is picked up.
     */
    public static void initSearchEngine(Context context) {
        // Writes into the shared static array, so every holder of SEARCH_ENGINE_ARRAY sees the new
        // names.
        for (SearchEngine engine : SEARCH_ENGINE_ARRAY) {
            engine.name = context.getString(engine.nameRes);
        }
    }

    public static class SearchEngine {
        public final int id;
        /**
         * Null until initSearchEngine has run.
         */
        public String name;
        /**
         * Package-private, so only code in this package reads the resource id.
         */
        final int nameRes;

        SearchEngine(int id, int nameRes) {
            this.id = id;
            this.nameRes = nameRes;
        }
    }
}
