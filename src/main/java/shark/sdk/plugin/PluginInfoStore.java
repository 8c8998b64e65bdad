/*
 * Keeps each plugin's info as a JSON string in a private preferences file, keyed by the plugin's
 * name. init must run before load, save or update, since they all use the preferences it opens.
 */
package shark.sdk.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The installed plugins' info, kept by name in the SDK's own preferences file.
 */
public class PluginInfoStore {

    private static final String PREFS = "shark_plugins";

    private SharedPreferences mPrefs;

    public void init(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public PluginInfo load(String name) throws PluginException {
        String json = mPrefs.getString(name, null);
        if (json == null) {
            throw new PluginException("plugin " + name + " is not installed");
        }
        PluginInfo info = new PluginInfo();
        info.fromJson(json);
        return info;
    }

    public void save(PluginInfo info) {
        // commit writes synchronously, and a later save under the same name replaces the earlier
        // string.
        mPrefs.edit().putString(info.name, info.toJson()).commit();
    }

    public void update(PluginInfo info) {
        save(info);
    }
}
