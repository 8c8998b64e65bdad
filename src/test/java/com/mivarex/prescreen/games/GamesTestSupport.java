package com.mivarex.prescreen.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivarex.stub.AppUsageProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Installs apps, records their use and inflates the cards into the overlay's kind of parent. */
final class GamesTestSupport {

    static final long MINUTE = 60 * 1000L;

    private GamesTestSupport() {
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** An installed app with an icon and a launcher activity. */
    static void install(String pkg, String label, boolean game, int uid) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.uid = uid;
        app.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF000000 | uid * 7919));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The system's usage stats of a package: foreground time, last used at lastUsed. */
    static void usageStats(String pkg, long foreground, long lastUsed) {
        UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = shadowOf(usm);
        shadow.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName(pkg).setFirstTimeStamp(lastUsed - foreground)
                .setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed)
                .setTotalTimeInForeground(foreground).build());
    }

    /** One row of the app usage provider. */
    static void session(String pkg, long start, long stop) {
        ContentValues values = new ContentValues();
        values.put("pkg", pkg);
        values.put("start", start);
        values.put("stop", stop);
        context().getContentResolver().insert(AppUsageProvider.APP_USAGE_URI, values);
    }

    /** The card inflated into a vertical LinearLayout, as frame_container includes it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T inflateCard(int layout) {
        LinearLayout parent = new LinearLayout(context());
        parent.setOrientation(LinearLayout.VERTICAL);
        View card = LayoutInflater.from(context()).inflate(layout, parent, false);
        parent.addView(card);
        return (T) card;
    }

    /** Binds row position of the recycler's adapter to a fresh holder and returns its view. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View bindRow(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
