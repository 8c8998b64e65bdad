/*
 * Wraps a scene object that lives inside a separately loaded plugin and forwards each lifecycle
 * operation to it by reflection. createScene gets the shared PluginLoader and loads the provider
 * class named in the plugin info. It invokes that class's static create with the parameters plus
 * appid and debug flag, then stores the result. Every later operation goes through call, which
 * invokes the scene's own call(String, Object[]) method. Events travel back through SceneCallback,
 * which the scene receives right after creation and which relays each named event to the
 * SharkSdkListener. Until createScene succeeds, operations only report LoadPluginError to a
 * listener, if one is set, and return null.
 */
package shark.sdk.scenes.base;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Map;

import shark.sdk.Code;
import shark.sdk.SceneContext;
import shark.sdk.SharkSdk;
import shark.sdk.debug.SdkDebugSettings;
import shark.sdk.listener.SharkSdkListener;

public abstract class BaseScene {


    /**
     * The plugin-side scene object; it stays null until createScene succeeds, and call checks for
     * that before each use.
     */
    private Object scene;
    private String appId;
    protected Map<String, Object> parameters;
    public SharkSdkListener mSharkSdkListener;
    /**
     * createScene hands this callback to the scene once, so replacing it with setCallBack only
     * reaches scenes created afterwards.
     */
    public SceneCallback mCallBack = new SceneCallback();
    public Context mContext;


    public void load() {
        call("load");
    }

    public void setCallBack(SceneCallback cb) {
        this.mCallBack = cb;
    }

    public void show(Context context) {
        // Checking hasData first means showing before anything is loaded reports NoLoaded through
        // the listener instead of reaching the plugin.
        if (!hasData()) {
            mSharkSdkListener.onError(Code.NoLoaded.getCode(), Code.NoLoaded.getMessage());
            return;
        }
        call("show", context);
    }

    public void close() {
        call("close");
    }

    public void release() {
        call("release");
    }

    public boolean hasData() {
        // Only a Boolean TRUE result counts: the null returned for a missing scene or a failed
        // reflective call, or any other type, reads as false.
        return Boolean.TRUE.equals(call("hasData"));
    }

    public void setListener(SharkSdkListener sharkSdkListener) {
        this.mSharkSdkListener = sharkSdkListener;
    }

    public void createScene(Map<String, Object> sceneParameters){
        try {
            // The loader and its plugin are kept in static fields, so every scene reuses the same
            // plugin once it has been created.
            if (PluginLoader.instance == null) {
                PluginLoader.instance = new PluginLoader();
            }
            PluginLoader pluginLoader = PluginLoader.instance;
            Context context = mContext;

            // The plugin is created here so that its info can be read for the provider class name
            // before loadClass runs.
            if (pluginLoader.plugin == null) {
                pluginLoader.plugin = PluginLoader.createPlugin(context);
            }
            // The provider class name is read from the "provider" key of the plugin info and
            // loaded through the plugin's class loader.
            Class providerClass = pluginLoader.loadClass(context, pluginLoader.plugin.info.getString("provider"));
            // The provider must expose a public create(Map, Context); it is invoked with a null
            // receiver, so it must be static.
            Method createMethod = providerClass.getMethod("create", Map.class, Context.class);
            // These puts change the caller's map, and they overwrite any "appid" or "debug"
            // entries already in it.
            sceneParameters.put("appid", this.appId);
            sceneParameters.put("debug",SharkSdk.getInstance().isDebugMode());
            Object ad = createMethod.invoke(null, sceneParameters, this.mContext);
            setScene(ad);
            // hand the callback to the newly created scene
            call("setCallback", getCallBack());
        } catch (Exception e) {
            // A failure before setScene, such as a missing plugin, class or method, or an
            // exception thrown by create, is only logged and leaves the scene as it was.
            SdkDebugSettings.getInstance().eventLogger.logThrowable(e);
        }
    }


    /**
     * The SceneContext is flattened into a map here and kept as the parameters.
     */
    public BaseScene(String appId, Context mContext, SceneContext sceneContext) {
        this.appId = appId;
        this.mContext = mContext;
        setParameters(sceneContext.toMap());
    }


    /**
     * The name and arguments go to the plugin's single entry point, which dispatches by name. For
     * example, hasData becomes scene.call("hasData", new Object[0]). It returns the plugin's
     * result, or null when there is no scene or when any exception is caught and logged.
     */
    public Object call(String method, Object... objects) {
        try {

            if (scene == null) {
                if (mSharkSdkListener != null) {
                    mSharkSdkListener.onError(Code.LoadPluginError.getCode(), Code.LoadPluginError.getMessage());
                }
                return null;
            }

            // The method is looked up by the exact signature (String, Object[]), because the
            // scene's class is only known at run time.
            Method call = scene.getClass().getMethod("call", String.class, Object[].class);
            return  call.invoke(scene, method, objects);

        } catch (Exception e) {
            SdkDebugSettings.getInstance().eventLogger.logThrowable(e);
        }
        return null;
    }


    public SceneCallback getCallBack() {
        return mCallBack;
    }

    public void setScene(Object scene) {
        this.scene = scene;
    }


    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public class SceneCallback {
        /**
         * Dispatches plugin events by name. Unknown names are ignored, and the result is always
         * null. For "onError", objects[0] must be an Integer, which the int cast unboxes, and
         * objects[1] a String.
         */
        public Object callBack(String method, Object... objects) {
            if (method.equals("onLoaded")) {
                onLoaded();
                return null;
            }

            if (method.equals("onShowed")) {
                onShow();
                return null;
            }

            if (method.equals("onClicked")) {
                onClicked();
                return null;
            }
            if (method.equals("onClosed")) {

                onClosed();
                return null;
            }
            if (method.equals("onError")) {
                onError((int) objects[0], (String) objects[1]);
                return null;
            }
            return null;
        }

        /**
         * Each handler reads mSharkSdkListener at the moment the event arrives, so a listener set
         * after creation still receives events.
         */
        public void onLoaded() {
            mSharkSdkListener.onLoaded();
        }

        public void onShow() {
            mSharkSdkListener.onShowed();
        }

        public void onClosed() {
            mSharkSdkListener.onClosed();
        }

        public void onClicked() {
            mSharkSdkListener.onClicked();
        }

        public void onError(int code, String error) {
            mSharkSdkListener.onError(code, error);
        }

    }


}
