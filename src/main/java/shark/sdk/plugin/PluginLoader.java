package shark.sdk.plugin;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * A loaded plugin: its class loader, and the registry of loaded plugins by name.
 */
public class PluginLoader extends Plugin implements PluginWrapper {

    /**
     * Null until initialize or createLoader runs, and guarded by the class lock. A plugin loaded
     * again under the same name replaces the earlier entry.
     */
    private static Map<String, PluginLoader> sLoaders;

    private final Context mContext;
    private final ClassLoader mClassLoader;

    /**
     * An instance of a plugin class; plugin is null when the class is no Plugin.
     */
    public static final class PluginHandle {
        /**
         * Null when the class is not a Plugin; the created instance is then not kept.
         */
        public Plugin plugin;
    }

    private PluginLoader(Context context, PluginInfo info, ClassLoader classLoader) {
        mContext = context;
        mClassLoader = classLoader;
        this.info = info;
    }

    /**
     * Safe to call more than once; createLoader calls it itself.
     */
    static synchronized void initialize() {
        if (sLoaders == null) {
            sLoaders = new HashMap<>();
        }
    }

    static synchronized PluginLoader get(String name) {
        // Returns null for a null name, for an unknown name, and before any loader is registered.
        return sLoaders == null || name == null ? null : sLoaders.get(name);
    }

    /**
     * A loader for a plugin of type "dex", whose parent is the given loader of its dependencies;
     * null for any other type.
     */
    static PluginLoader createLoader(Context context, PluginInfo info, ClassLoader parent) {
        // Only the exact, case-sensitive type "dex" is loaded; a null type also returns null.
        if (!"dex".equals(info.type)) {
            return null;
        }
        // getDir creates this private directory when it is missing.
        String optimizedDir = context.getDir("SharkAdDex", Context.MODE_PRIVATE).getPath();
        // No native library path is given. Lookups go to parent first, so a class also present in
        // the dependencies is taken from them.
        PluginLoader loader = new PluginLoader(context, info,
                new DexClassLoader(info.path, optimizedDir, null, parent));
        // Uses the same lock as the static synchronized initialize and get.
        synchronized (PluginLoader.class) {
            initialize();
            sLoaders.put(info.name, loader);
        }
        return loader;
    }

    /**
     * Creates an instance of the named plugin class.
     */
    PluginHandle loadPlugin(String className) throws PluginException {
        PluginHandle handle = new PluginHandle();
        try {
            // Needs a public no-argument constructor. An exception thrown by that constructor
            // propagates unwrapped rather than as a PluginException.
            Object instance = mClassLoader.loadClass(className).newInstance();
            handle.plugin = instance instanceof Plugin ? (Plugin) instance : null;
        } catch (ReflectiveOperationException e) {
            throw new PluginException("load " + className + " from " + info + " fail", e);
        }
        return handle;
    }

    @Override
    public PluginHandle getHandle(String className) throws PluginException {
        return loadPlugin(className);
    }

    @Override
    public ClassLoader getClassLoader2() {
        // Returns the DexClassLoader, not the loader of this class that Plugin would return.
        return mClassLoader;
    }

    /**
     * The host's context with the plugin's class loader, the base of the plugin's activities.
     */
    Context getPluginContext() {
        // Builds a new wrapper on each call. Only the class loader differs; resources and
        // everything else come from the host context.
        return new ContextWrapper(mContext) {
            @Override
            public ClassLoader getClassLoader() {
                return mClassLoader;
            }
        };
    }
}
