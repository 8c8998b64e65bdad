package shark.sdk;

/**
 * Error codes the scenes report to their SharkSdkListener.onError.
 */
public enum Code {

    /** show was called without loaded data, or the loaded data was already shown. */
    NoLoaded(1001, "no ad loaded"),

    /** The ad plugin could not be loaded, so the scene has nothing to call. */
    LoadPluginError(1002, "load plugin error"),

    /** The ad data from the plugin could not be decoded. */
    PrepareDataError(1003, "prepare data error");

    private final int mCode;
    private final String mMessage;

    /**
     * Each constant fixes its number and message once; the number is what listeners receive with
     * onError.
     */
    Code(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
