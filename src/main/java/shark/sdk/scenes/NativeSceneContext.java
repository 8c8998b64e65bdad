package shark.sdk.scenes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shark.sdk.SceneContext;

/**
 * Context of a native (self-rendered) ad place: the browser that opens the ads' pages and the
 * labels that pick the ads.
 */
public class NativeSceneContext extends SceneContext<NativeSdkScene> {

    private String mBrowserPackage;
    private String mBrowserActivity;
    /**
     * Keeps labels in the order added, including duplicates.
     */
    private final List<String> mLabels = new ArrayList<>();

    public NativeSceneContext(String placeId) {
        super(placeId);
    }

    public void setBrowser(String packageName, String activityName) {
        mBrowserPackage = packageName;
        mBrowserActivity = activityName;
    }

    public void addLabel(String label) {
        mLabels.add(label);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        // Both keys are put even when setBrowser was never called; their values are then null.
        map.put("browserPackage", mBrowserPackage);
        map.put("browserActivity", mBrowserActivity);
        // A copy, so labels added after toMap do not reach a map already handed out.
        map.put("labels", new ArrayList<>(mLabels));
        return map;
    }
}
