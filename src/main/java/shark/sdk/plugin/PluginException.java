package shark.sdk.plugin;

/**
 * Failure to find, read, check or load an ad plugin. Unchecked: PluginInfoLoader throws it from
 * PluginInfoSource.loadInfo, which declares nothing.
 */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, such as an IOException or a JSONException.
     */
    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
