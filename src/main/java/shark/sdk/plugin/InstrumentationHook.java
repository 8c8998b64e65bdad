/*
 * Replaces the main thread's Instrumentation with a subclass so that activity launches can be
 * redirected to plugin code. hookInstrumentation reads the current ActivityThread and its
 * mInstrumentation field by reflection, wraps the existing object and writes the wrapper back.
 * Afterwards, any intent carrying a non-empty PluginName extra gets its activity from
 * PluginManager instead of the normal class lookup. Plugin activities receiving a new intent get
 * their mBase swapped for the plugin's context.
 */
package shark.sdk.plugin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import shark.sdk.utils.ReflectUtils;

/**
 * 安装Instrumentation的拦截器
 */
final class InstrumentationHook {

    /**
     * Remembers the wrapper this class installed, so a second call can tell whether the thread
     * still holds it and skip re-wrapping.
     */
    static private Instrumentation hookedInstrumentation = null;

    public static void hookInstrumentation(final Context context) {
        try {
            //获取主线程对象
            ReflectUtils.MethodWrapper currentActivityThread = new ReflectUtils.MethodWrapper(Class.forName("android.app.ActivityThread").
                    getDeclaredMethod("currentActivityThread"));
            Object activityThread = currentActivityThread.method.invoke(null);
            //获取mInstrumentation字段
            Object instrumentation = ReflectUtils.getField(activityThread, "mInstrumentation");
            // Reference equality with the live field value; if something else has replaced
            // mInstrumentation since, a fresh wrapper is built around that new object.
            if (hookedInstrumentation != null && hookedInstrumentation == instrumentation) {
                return; //has been hooked
            }
            hookedInstrumentation = new PluginInstrumentation((Instrumentation) instrumentation) {

                @Override
                public final Activity newActivity(ClassLoader cl, String className, Intent intent)
                        throws ClassNotFoundException,
                        IllegalAccessException,
                        InstantiationException {
                    String pluginName = intent.getStringExtra("PluginName");
                    // A missing or empty PluginName means a normal host activity, so only plugin
                    // intents read the ClassName extra, which replaces the requested class name.
                    if(pluginName != null && pluginName.length() > 0) {
                        className = intent.getStringExtra("ClassName");
                        try {
                            PluginManager pluginManager = PluginManager.getInstance(context);
                            PluginWrapper pluginWrapper = pluginManager.getPlugin(pluginName);
                            PluginLoader.PluginHandle handle = pluginWrapper.getHandle(className);
                            return handle.plugin;
                        } catch (PluginException e) {
                            // Plugin lookup failures are reported as the ClassNotFoundException
                            // that newActivity is declared to throw, keeping the original class
                            // name as the message.
                            throw new ClassNotFoundException(className, e);
                        }
                    }
                    return super.newActivity(cl, className, intent);
                }

                @Override
                public final void callActivityOnNewIntent(Activity activity, Intent intent) {
                    // Only Plugin instances are touched; if no loader is registered under the
                    // intent's PluginName, mBase is left as it was.
                    if (activity instanceof Plugin) {
                        PluginLoader pluginLoader = PluginLoader.get(intent.getStringExtra("PluginName"));
                        if (pluginLoader != null) {
                            ReflectUtils.setField(activity, "mBase", pluginLoader.getPluginContext());
                        }
                    }
                    super.callActivityOnNewIntent(activity, intent);
                }

                @Override
                public final void callActivityOnCreate(final Activity activity, Bundle bundle) {
                    // Passes straight through; no plugin-specific work is done on create.
                    super.callActivityOnCreate(activity, bundle);
                }
            };
            ReflectUtils.setField(activityThread, "mInstrumentation", hookedInstrumentation);
        } catch (Exception e) {
            // Any reflection failure, including a missing field or method, becomes a
            // PluginException for the caller.
            throw new PluginException("hook instrumentation fail", e);
        }
    }
}
