/*
 * A contract for getting a plugin's info bytes from a file path.
 */
package shark.sdk.plugin.api;

public interface PluginInfoSource {
    byte[] loadInfo(String filePath);
}
