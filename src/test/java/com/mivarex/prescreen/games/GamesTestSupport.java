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
import android.util.JunkLog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarex.prescreen.R;

import com.mivarex.stub.AppUsageProvider;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

/** Installs apps, records their use and inflates the cards into the overlay's kind of parent. */
final class GamesTestSupport {

    /**
     * Milliseconds. It is long so that products with int counts, such as 8 * 24 * 60 * MINUTE, are
     * computed in long.
     */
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
        // The category alone marks an app as a game here; the uid is what traffic is recorded
        // under.
        app.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(context().getPackageManager()).installPackage(info);
        // Gives each uid a distinct opaque icon: the top byte is forced to 0xFF, so uid 10401
        // gives 10401 * 7919 = 0x04E8CC4F and the colour 0xFFE8CC4F.
        shadowOf(context().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF000000 | uid * 7919));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A main launcher activity gives the package a launch intent; the click tests check what
        // gets started from it.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The system's usage stats of a package: foreground time, last used at lastUsed. */
    static void usageStats(String pkg, long foreground, long lastUsed) {
        UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = shadowOf(usm);
        // The first timestamp is lastUsed minus the foreground time, so the stats span the time
        // they report.
        shadow.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName(pkg).setFirstTimeStamp(lastUsed - foreground)
                .setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed)
                .setTotalTimeInForeground(foreground).build());
    }

    /** One row of the app usage provider. */
    static void session(String pkg, long start, long stop) {
        // These are the column names the provider stores; a stop of 0 marks a session with no
        // stop.
        ContentValues values = new ContentValues();
        values.put("pkg", pkg);
        values.put("start", start);
        values.put("stop", stop);
        context().getContentResolver().insert(AppUsageProvider.APP_USAGE_URI, values);
    }

    /** The card inflated into a vertical LinearLayout, as frame_container includes it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T inflateCard(int layout) {
        // Inflated without attaching and then added, so the card gets LinearLayout params; the
        // tests read its height through them, and the cards change it.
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
        // Created for the position's own view type, so each row gets the holder its type needs.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** An installed game played today in sessions of the given minutes, just after midnight. */
    static void playToday(long midnight, String pkg, String label, int uid, int... minutes) {
        install(pkg, label, true, uid);
        for (int i = 0; i < minutes.length; i++) {
            // Each session starts i ms later, all after midnight: minutes {100, 100} give two
            // 100-minute sessions starting at midnight + 1 and midnight + 2.
            session(pkg, midnight + 1 + i, midnight + 1 + i + minutes[i] * MINUTE);
        }
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The statistics card's top games list as "name time". */
    static String rows(View card) {
        RecyclerView list = card.findViewById(R.id.top_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = bindRow(list, i);
            // Name and time as shown, for example "Alpha 40min".
            rows.add(text(row, R.id.app_name) + " " + text(row, R.id.use_time));
        }
        return rows.toString();
    }

    /** The logged events as "id value", the value of the first of the keys present. */
    static String events(String... keys) throws Exception {
        List<String> out = new ArrayList<>();
        // Locked on the list itself, as the setup that clears it is.
        synchronized (JunkLog.EVENTS) {
            for (String[] event : JunkLog.EVENTS) {
                // event[1] is the event id and event[2] its JSON. An event with none of the keys
                // is left out; one with several gives only the first key's value.
                JSONObject json = new JSONObject(event[2]);
                for (String key : keys) {
                    if (json.has(key)) {
                        out.add(event[1] + " " + json.getString(key));
                        break;
                    }
                }
            }
        }
        return out.toString();
    }

    static void idle() {
        // Runs what is queued on the main looper, where the cards' results arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
