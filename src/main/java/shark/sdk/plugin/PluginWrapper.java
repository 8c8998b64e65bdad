package shark.sdk.plugin;

/**
 * A loaded plugin that creates instances of its classes by name.
 */
public interface PluginWrapper {

    /**
     * In PluginLoader, each call creates a new instance; handle.plugin is null when the class is
     * not a Plugin.
     */
    PluginLoader.PluginHandle getHandle(String className) throws PluginException;
}
