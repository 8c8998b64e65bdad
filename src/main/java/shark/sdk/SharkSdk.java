package shark.sdk;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import shark.sdk.debug.SdkDebugSettings;
import shark.sdk.scenes.base.BaseScene;

/**
 * Entry of the ad SDK: holds the app id and the debug flag, and creates scenes.
 */
public final class SharkSdk {

    private static final SharkSdk sInstance = new SharkSdk();

    private String mAppId;
    private boolean mDebug;

    private SharkSdk() {
    }

    public static SharkSdk getInstance() {
        return sInstance;
    }

    public void setAppid(String appId) {
        mAppId = appId;
    }

    /**
     * Debug mode is passed to each scene's plugin and turns on the SDK's logging.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
        // The one flag also turns on info logging in both shared loggers. Errors are logged either
        // way.
        SdkDebugSettings.getInstance().enabled = debug;
        SdkDebugSettings.getInstance().eventLogger.enabled = debug;
    }

    public boolean isDebugMode() {
        return mDebug;
    }

    /**
     * Builds the scene named by the context's type argument through its
     * (String appId, Context, SceneContext) constructor.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseScene> T createScene(Context context, SceneContext<T> sceneContext) {
        // The scene class is read from the context's generic superclass. A raw SceneContext
        // subclass therefore fails here with IllegalArgumentException.
        Class<T> sceneClass = (Class<T>) sceneType(sceneContext.getClass());
        try {
            // mAppId is passed as it stands, so it is null if setAppid was never called.
            return sceneClass.getConstructor(String.class, Context.class, SceneContext.class)
                    .newInstance(mAppId, context, sceneContext);
        } catch (InvocationTargetException e) {
            // A runtime failure inside the scene's constructor is rethrown unwrapped, so callers
            // see its own type.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Reached when there is no public constructor of that signature, or when the class
            // cannot be instantiated.
            throw new IllegalStateException("cannot create " + sceneClass, e);
        }
    }

    private static Class<?> sceneType(Class<?> contextClass) {
        // Walks up the hierarchy. A subclass of NativeSceneContext, for example, still finds the
        // argument that was given to SceneContext.
        for (Class<?> c = contextClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == SceneContext.class) {
                // The argument must be a concrete class. A type variable here fails this cast with
                // ClassCastException.
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        throw new IllegalArgumentException(contextClass + " names no scene type");
    }
}
