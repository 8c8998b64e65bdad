/*
 * Holds one PluginManager per application context. getInstance prefers the application context and
 * builds a new instance, with a new DefaultPluginLoader, whenever the stored context is a
 * different object. getPlugin hands the name to that loader's loadPluginHost.
 */
package shark.sdk.plugin;

import android.content.Context;

/**
 * Loads the installed ad plugins by name, once per process.
 */
public final class PluginManager {

    private static PluginManager sInstance;

    private final Context mContext;
    private final PluginLoader2 mLoader;

    private PluginManager(Context context) {
        mContext = context;
        mLoader = new PluginLoader2.DefaultPluginLoader(context);
    }

    public static synchronized PluginManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PluginManager(app);
        }
        return sInstance;
    }

    public PluginLoader getPlugin(String name) throws PluginException {
        return mLoader.loadPluginHost(name);
    }
}
