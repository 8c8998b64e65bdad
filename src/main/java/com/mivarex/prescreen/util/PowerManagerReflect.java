package com.mivarex.prescreen.util;

import android.os.PowerManager;

import java.lang.reflect.Method;

/**
 * Reaches the hidden PowerManager methods by reflection.
 */
public class PowerManagerReflect {

    private static final String TAG = PowerManagerReflect.class.getSimpleName();

    /**
     * Calls the hidden goToSleep(long time), which turns the screen off as the power key does. It
     * needs the DEVICE_POWER permission of a system app; a failure is only logged.
     */
    public static void goToSleep(PowerManager pm, long time) {
        try {
            // getMethod sees only public methods; a missing method, a refused permission wrapped
            // by invoke, or any other failure ends in the catch.
            Method method = PowerManager.class.getMethod("goToSleep", long.class);
            method.invoke(pm, time);
        } catch (Exception e) {
            LogUtils.w(TAG, "goToSleep failed: " + e);
        }
    }
}
