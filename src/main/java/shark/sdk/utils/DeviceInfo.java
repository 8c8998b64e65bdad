/*
 * A lazily created singleton that keeps a context for reading device identifiers: the subscriber
 * ID from TelephonyManager and the Android ID from the settings provider. Both getters absorb
 * failures: getImsi returns null, and getId returns an empty string.
 */
package shark.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * Only the first caller's context is kept; later calls ignore their argument and get the same
     * instance.
     */
    public static DeviceInfo getInstance(Context context) {
        if (null == instance) {
            // Double-checked creation; instance is volatile, so another thread sees a fully built
            // object.
            synchronized (DeviceInfo.class) {
                if (null == instance) {
                    instance = new DeviceInfo(context);
                }
            }
        }
        return instance;
    }

    public Context appContext;


    @SuppressLint("MissingPermission")
    public final String getImsi() {
        String subscriberId = null;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, including a missing permission, is printed and leaves subscriberId
            // null.
            subscriberId = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriberId;
    }

    public final String getId() {
        String androidId;
        try {
            androidId = Settings.System.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = "";
        }
        return androidId;
    }


    private static volatile DeviceInfo instance;

    private DeviceInfo(Context context) {
        this.appContext = context;
    }
}
