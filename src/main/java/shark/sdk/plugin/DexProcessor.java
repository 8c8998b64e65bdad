/*
 * Turns a plugin's class name into a file plus a handle. DexUri.parse splits off the scheme. A
 * name without a scheme is copied from the assets into the cache directory under tmpName, a "file"
 * uri points at its own path, and any other scheme fails with PluginException. The returned handle
 * gives back the parsed uri and that file.
 */
package shark.sdk.plugin;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import shark.sdk.utils.FileUtils;

/**
 * Finds a plugin's file: a plugin name is copied out of the assets to a temporary file, a
 * "file://" uri is the file itself.
 */
final class DexProcessor implements PluginLoader2.PluginFactory {

    private final Context mContext;

    DexProcessor(Context context) {
        mContext = context;
    }

    @Override
    public PluginLoader2.PluginHandle create(String className, String tmpName) throws PluginException {
        final DexUri uri = DexUri.parse(className);
        final File file;
        if (uri.scheme == null) {
            file = new File(mContext.getCacheDir(), tmpName);
            try {
                FileUtils.FileOps.createFile(file);
                FileUtils.FileOps.copyStream(mContext.getAssets().open(className), file);
            } catch (IOException e) {
                // Removes the partly written copy, so a failed open or copy leaves nothing under
                // tmpName.
                file.delete();
                throw new PluginException("open " + className + " in assets failed", e);
            }
        } else if ("file".equals(uri.scheme)) {
            file = new File(uri.getPath());
        } else {
            throw new PluginException("not support scheme " + uri.scheme);
        }
        return new PluginLoader2.PluginHandle() {
            @Override
            public DexUri getDexUri() {
                return uri;
            }

            @Override
            public File getFile() {
                return file;
            }
        };
    }
}
