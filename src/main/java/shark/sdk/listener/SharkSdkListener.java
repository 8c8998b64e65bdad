/*
 * Defines the five callbacks a scene reports an ad's life through: loaded, shown, clicked, closed,
 * and an error with a numeric code and message.
 */
package shark.sdk.listener;

public interface SharkSdkListener {

	/**
	 * 资源加载完成，这里的资源加载完成可以是本地加载判定，也可以是插件加载完成判定，具体由场景决定
	 */
	void onLoaded();

	/**
	 * 广告展示成功
	 */
	void onShowed();

	/**
	 * 广告点击事件
	 */
	void onClicked();

	/**
	 * 广告关闭事件
	 */
	void onClosed();

	/**
	 * 错误码回调
	 */
	void onError(int code, String msg);

}
