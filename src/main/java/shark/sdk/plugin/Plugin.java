package shark.sdk.plugin;

import android.app.Activity;

/**
 * A loaded plugin: its info and the class loader of its classes. The plugin's own activities
 * extend it too, which is how InstrumentationHook tells them from the host's activities.
 */
public class Plugin extends Activity {

    public PluginInfo info;

    public ClassLoader getClassLoader2() {
        // The loader of this class itself. PluginLoader overrides this to return the plugin's own
        // loader.
        return getClass().getClassLoader();
    }
}
