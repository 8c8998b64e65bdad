/*
 * Holds banner options and adds them to the scene parameter map: the position goes in as its
 * integer code under "type", and the close-button flag under "setShowCloseButton".
 */
package shark.sdk.scenes;

import java.util.Map;

import shark.sdk.SceneContext;

public class BannerSceneContext extends SceneContext<BannerSdkScene> {

	/**
	 * Defaults apply when no setter is called: the banner sits at Top and shows its close button.
	 */
	private BannerType bannerType = BannerType.Top;

	private boolean showCloseButton = true;

	public BannerSceneContext(String placeId) {
		super(placeId);
		setBannerType(bannerType);
	}

	public void setBannerType(BannerType type) {
		this.bannerType = type;
	}

	public void setShowCloseButton(boolean flag) {
		this.showCloseButton = flag;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("type", bannerType.getValue());
		map.put("setShowCloseButton",showCloseButton);
		return map;
	}
}
