package shark.sdk;

import java.util.HashMap;
import java.util.Map;

import shark.sdk.scenes.base.BaseScene;

/**
 * Parameters of one ad place. The type argument names the scene that SharkSdk.createScene builds
 * for it; toMap gives the parameters handed to the scene.
 */
public abstract class SceneContext<T extends BaseScene> {

    private final String mPlaceId;

    public SceneContext(String placeId) {
        mPlaceId = placeId;
    }

    /**
     * Subclasses add their own entries to this map; the place id is always under the key
     * "placeid".
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("placeid", mPlaceId);
        return map;
    }
}
