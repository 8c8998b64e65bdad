/*
 * Banner positions, each holding the integer code that BannerSceneContext sends as "type".
 */
package shark.sdk.scenes;

public enum BannerType {

	Top(2),

	Bottom(3),

	Float(4);

	private final int value;

	BannerType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}

}
