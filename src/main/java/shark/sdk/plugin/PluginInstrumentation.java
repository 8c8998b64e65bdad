/*
 * Wraps another Instrumentation and passes three calls straight to it with the same arguments:
 * creating an activity, delivering a new intent and calling onCreate. Every other Instrumentation
 * method is inherited from the Instrumentation class itself rather than forwarded to the wrapped
 * one.
 */
package shark.sdk.plugin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

/**
 * An Instrumentation that hands the calls InstrumentationHook makes on to the one it wraps.
 */
class PluginInstrumentation extends Instrumentation {

    private final Instrumentation mBase;

    PluginInstrumentation(Instrumentation base) {
        mBase = base;
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return mBase.newActivity(cl, className, intent);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        mBase.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        mBase.callActivityOnCreate(activity, icicle);
    }
}
