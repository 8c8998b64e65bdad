/*
 * Base class an app extends to draw native ads itself. attach links it to a NativeSdkScene. The
 * scene then calls onRender with a ViewData, and onStateChanged as a resource's state changes.
 * click and exposure send a resource's id back to the scene. ViewData turns each ad into a Res,
 * and Res sorts the ad's materials into MaterialGroup lists of text, image and icon entries. A
 * download-type ad also gets an extra text entry showing its package size.
 */
package shark.sdk.scenes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import shark.sdk.utils.ViewDateUtil.ResAds;
import shark.sdk.utils.ViewDateUtil.ResAdsMaterial;
import shark.sdk.utils.ViewDateUtil.RespContent;

/**
 * 自渲染广告能力适配类，所有具备自渲染的场景，通过实现这个类完成逻辑。
 * ViewData持有数据与来源，Res 为ViewData下的具体数据类。
 */
public abstract class NativeSdkSceneAdapter {
	private NativeSdkScene mSdkScene;

	/**
	 * Sdk使用使用方式，实例化自渲染场景，将adapter绑定至Scene中
	 */
	public void attach(NativeSdkScene scene) {
		mSdkScene = scene;
	}

	/**
	 * 数据绑定回调方法，可以将viewData中含有的所有数据通过解析方式进行页面填充
	 * 资源说明：viewData包含数据源，数据源所包含的ads为单条广告数据，包含的数据均在Res可查阅
	 */
	public abstract void onRender(ViewData viewData);

	/**
	 * 状态改变回调监听，对于viewData中所包含的广告数据Res，会经过状态改变，这里会根据状态进行不同view的填充。
	 */
	public abstract void onStateChanged(ViewData viewData, Res res, String state);


	public void click(ViewData viewData, Res res) {
		// Needs attach to have run first (setAdapter does it); otherwise there is no scene to
		// call.
		mSdkScene.call("click", res.getId());
	}

	public void exposure(ViewData viewData, Res res) {
		mSdkScene.call("exposure", res.getId());
	}

	public static class Res {
		private String id;
		private int type;
		private MaterialGroup mMaterial;
		/**
		 * Target type that marks an ad as an app download, which triggers the size tip below.
		 */
		private final int TYPE_DOWNLOAD_APP = 20;

		public Res(ResAds ad) {
			id = ad.getAdsInfoId();
			type = ad.getTargetType();
			if (type == TYPE_DOWNLOAD_APP) {
				int size = ad.getPackageSize();
				String tip = "";
				// The package size is in K and switches to M at 1000, not 1024. For example, 800
				// gives "800 K", 1000 gives 0.977 formatted as "1.0 M", and 1536 gives "1.5 M".
				// The decimal separator follows the default locale.
				if (size < 1000) {//单位为K
					tip = size + " K";
				} else {//大于1M
					DecimalFormat df = new DecimalFormat("0.0");
					tip = df.format(size / 1024.0f) + " M";
				}
				ResAdsMaterial material = new ResAdsMaterial();
				material.type(MaterialGroup.TEXT_TYPE).title(tip);
				// Appends the tip to the ad's own material list before MaterialGroup reads it.
				// Each Res built from the same ad adds one more tip.
				ad.addAdsInfoMaterialItem(material);
			}
			mMaterial = new MaterialGroup(ad.getAdsInfoMaterial());
		}

		public String getId() {
			return id;
		}

		public MaterialGroup getMaterialGroup() {
			return mMaterial;
		}

		public int getType() {
			return type;
		}
	}

	public static class ViewData {

		private List<Res> resources = new ArrayList<>();
		private String adsTag;
		private String templateId;

		public ViewData(String templateId, RespContent content, String adsTag) {
			this.adsTag = adsTag;
			this.templateId = templateId;
			for (ResAds ads : content.getAds()) {
				resources.add(new Res(ads));
			}
		}

		public String getAdsTag() {
			return adsTag;
		}

		public List<Res> getResources() {
			return resources;
		}

		/**
		 * Linear scan returning the first resource whose id matches, or null when none does.
		 */
		public Res find(String resId) {
			for (Res res : resources) {
				if (res.getId().equals(resId)) {
					return res;
				}
			}
			return null;
		}

		public String getTemplateId() {
			return templateId;
		}

	}

	public static class MaterialGroup {

		public static final int TEXT_TYPE = 1;
		public static final int IMAGE_TYPE = 2;
		public static final int ICON_TYPE = 3;
		private List<String> textList = new ArrayList<>();
		private List<String> imageList = new ArrayList<>();
		private List<String> iconList = new ArrayList<>();

		/**
		 * Keeps material order within each list. Types other than text, image and icon are
		 * dropped, and each material lands in at most one list.
		 */
		public MaterialGroup(List<ResAdsMaterial> materials) {
			for (ResAdsMaterial material : materials) {
				if (material.getType() == TEXT_TYPE) {
					textList.add(material.getTitle());
				} else if (material.getType() == IMAGE_TYPE) {
					imageList.add(material.getUrl());
				}
				if (material.getType() == ICON_TYPE) {
					iconList.add(material.getUrl());
				}
			}
		}

		public List<String> getTextList() {
			return textList;
		}

		public List<String> getImageList() {
			return imageList;
		}

		public List<String> getIconList() {
			return iconList;
		}

		/**
		 * Like the image and icon getters, this throws IndexOutOfBoundsException when the index is
		 * past the end of its list.
		 */
		public String getText(int index) {
			return textList.get(index);
		}

		public String getImage(int index) {
			return imageList.get(index);
		}

		public String getIcon(int index) {
			return iconList.get(index);
		}

	}
}
