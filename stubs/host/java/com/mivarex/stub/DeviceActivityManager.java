// Stand-in for the device's activity manager service as the app reaches it (ActivityManager's
// hidden getService()): Robolectric's own answers null for getRecentTasks, where a device answers
// with the tasks it lists. This Robolectric shadow answers getRecentTasks with that list, here an
// empty one (no task of another app is listed), and hands every other call on to Robolectric's
// service. Registered for every run in src/test/resources/robolectric.properties.
package com.mivarex.stub;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.pm.ParceledListSlice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {

    @Implementation
    protected static IActivityManager getService() {
        final IActivityManager robolectric = ShadowActivityManager.getService();
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[]{IActivityManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("getRecentTasks")) {
                            return ParceledListSlice.emptyList();
                        }
                        try {
                            return method.invoke(robolectric, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
