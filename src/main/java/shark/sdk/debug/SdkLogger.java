package shark.sdk.debug;

import android.util.Log;

/**
 * The SDK's log. Errors are always logged; info only while enabled (SharkSdk.setDebug).
 */
public class SdkLogger {

    private static final String TAG = "SharkSdk";

    public boolean enabled;

    public void error(String message) {
        Log.e(TAG, message);
    }

    public void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public void logThrowable(Throwable throwable) {
        // A throwable without a message is logged as "null". The stack trace goes with it,
        // whatever enabled is.
        Log.w(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
