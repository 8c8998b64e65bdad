package shark.sdk.plugin;

/**
 * Where a plugin's file comes from: a plain name is an asset, "file://path" a file.
 */
final class DexUri {

    /** null for an asset name. */
    final String scheme;
    private final String mPath;
    private final String mUri;

    private DexUri(String scheme, String path, String uri) {
        this.scheme = scheme;
        mPath = path;
        mUri = uri;
    }

    static DexUri parse(String uri) {
        int index = uri.indexOf("://");
        if (index < 0) {
            // Without a separator, the path and the uri are both the whole string.
            return new DexUri(null, uri, uri);
        }
        return new DexUri(uri.substring(0, index), uri.substring(index + 3), uri);
    }

    String getPath() {
        return mPath;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
