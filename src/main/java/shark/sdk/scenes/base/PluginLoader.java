/*
 * Holds the one plugin, named "bs" and obtained from PluginManager, from which scene classes are
 * loaded. loadClass creates the plugin on first use if nobody has yet, then loads the requested
 * class through the plugin's own class loader.
 */
package shark.sdk.scenes.base;

import android.content.Context;

import shark.sdk.plugin.Plugin;
import shark.sdk.plugin.PluginException;
import shark.sdk.plugin.PluginManager;

final class PluginLoader {
    static PluginLoader instance = null;

    Plugin plugin;

    final synchronized Class loadClass(Context context, String className) throws ClassNotFoundException, PluginException {
        if (this.plugin == null) {
            this.plugin = createPlugin(context);
        }

        return plugin.getClassLoader2().loadClass(className);
    }

    static Plugin createPlugin(Context context) throws PluginException {
        PluginManager pluginManager = PluginManager.getInstance(context);

        String name = "bs";

        return pluginManager.getPlugin(name);
    }
}
