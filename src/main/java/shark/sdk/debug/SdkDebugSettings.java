package shark.sdk.debug;

/**
 * The SDK's shared logger, with a second logger for events and failures of the scenes.
 */
public class SdkDebugSettings extends SdkLogger {

    private static final SdkDebugSettings sInstance = new SdkDebugSettings();

    /**
     * Switched separately from the settings' own enabled flag; SharkSdk.setDebug sets both.
     */
    public SdkLogger eventLogger = new SdkLogger();

    public static SdkDebugSettings getInstance() {
        return sInstance;
    }
}
