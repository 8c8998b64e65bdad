/*
 * A data record for one ad: its id, name, target type, strategy id, download link, package size
 * and name, tag, and list of material entries. Every field can be set through a fluent method that
 * returns this, for chaining, or through a plain setter. equals, hashCode and toString all cover
 * the same nine fields, so records compare by value.
 */
package shark.sdk.utils.ViewDateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ResAds {
    /**
     * Every field starts null, and nothing here requires any of them to be set.
     */
    private String adsInfoId = null;

    private String name = null;

    /**
     * Boxed Integer, so null can mean unset, unlike an int that would default to 0.
     */
    private Integer targetType = null;

    private String adsStrategyId = null;

    private String downloadUrl = null;

    private Integer packageSize = null;

    private String packageName = null;

    private String adsTag = null;

    private List<ResAdsMaterial> adsInfoMaterial = null;

    /**
     * The fluent setters return this, so a record can be built in one expression, such as new
     * ResAds().adsInfoId("a").name("b").
     */
    public ResAds adsInfoId(String adsInfoId) {

        this.adsInfoId = adsInfoId;
        return this;
    }

    /**
     * 广告id
     *
     * @return adsInfoId
     **/

    public String getAdsInfoId() {
        return adsInfoId;
    }

    public void setAdsInfoId(String adsInfoId) {
        this.adsInfoId = adsInfoId;
    }

    public ResAds name(String name) {

        this.name = name;
        return this;
    }

    /**
     * 广告名称
     *
     * @return name
     **/

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResAds targetType(Integer targetType) {

        this.targetType = targetType;
        return this;
    }

    /**
     * 投放目标
     *
     * @return targetType
     **/


    public Integer getTargetType() {
        return targetType;
    }

    public void setTargetType(Integer targetType) {
        this.targetType = targetType;
    }

    public ResAds adsStrategyId(String adsStrategyId) {

        this.adsStrategyId = adsStrategyId;
        return this;
    }

    /**
     * 广告物料策略id
     *
     * @return adsStrategyId
     **/

    public String getAdsStrategyId() {
        return adsStrategyId;
    }

    public void setAdsStrategyId(String adsStrategyId) {
        this.adsStrategyId = adsStrategyId;
    }

    public ResAds downloadUrl(String downloadUrl) {

        this.downloadUrl = downloadUrl;
        return this;
    }

    /**
     * 下载广告下载链接
     *
     * @return downloadUrl
     **/

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public ResAds packageSize(Integer packageSize) {

        this.packageSize = packageSize;
        return this;
    }

    /**
     * 下载广告包大小
     *
     * @return packageSize
     **/

    public Integer getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(Integer packageSize) {
        this.packageSize = packageSize;
    }

    public ResAds packageName(String packageName) {

        this.packageName = packageName;
        return this;
    }

    /**
     * 下载广告包名称
     *
     * @return packageName
     **/

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ResAds adsTag(String adsTag) {

        this.adsTag = adsTag;
        return this;
    }

    /**
     * 广告标签
     *
     * @return adsTag
     **/

    public String getAdsTag() {
        return adsTag;
    }

    public void setAdsTag(String adsTag) {
        this.adsTag = adsTag;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * up in this record.
     */
    public ResAds adsInfoMaterial(List<ResAdsMaterial> adsInfoMaterial) {

        this.adsInfoMaterial = adsInfoMaterial;
        return this;
    }

    /**
     * Creates an ArrayList on the first add, so items can be appended even when no list was set.
     * For example, two calls on a fresh record leave a list of size 2.
     */
    public ResAds addAdsInfoMaterialItem(ResAdsMaterial adsInfoMaterialItem) {
        if (this.adsInfoMaterial == null) {
            this.adsInfoMaterial = new ArrayList<ResAdsMaterial>();
        }
        this.adsInfoMaterial.add(adsInfoMaterialItem);
        return this;
    }

    /**
     * 广告物料信息
     *
     * @return adsInfoMaterial
     **/

    public List<ResAdsMaterial> getAdsInfoMaterial() {
        // Returns the stored list itself, or null when none was set or added to.
        return adsInfoMaterial;
    }

    public void setAdsInfoMaterial(List<ResAdsMaterial> adsInfoMaterial) {
        this.adsInfoMaterial = adsInfoMaterial;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResAds resAds = (ResAds) o;
        return Objects.equals(this.adsInfoId, resAds.adsInfoId) &&
                Objects.equals(this.name, resAds.name) &&
                Objects.equals(this.targetType, resAds.targetType) &&
                Objects.equals(this.adsStrategyId, resAds.adsStrategyId) &&
                Objects.equals(this.downloadUrl, resAds.downloadUrl) &&
                Objects.equals(this.packageSize, resAds.packageSize) &&
                Objects.equals(this.packageName, resAds.packageName) &&
                Objects.equals(this.adsTag, resAds.adsTag) &&
                Objects.equals(this.adsInfoMaterial, resAds.adsInfoMaterial);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal records give equal hash
        // codes.
        return Objects.hash(adsInfoId, name, targetType, adsStrategyId, downloadUrl, packageSize, packageName, adsTag, adsInfoMaterial);
    }


    @Override
    public String toString() {
        // Writes one line per field, in declaration order, between "class ResAds {" and "}".
        StringBuilder sb = new StringBuilder();
        sb.append("class ResAds {\n");

        sb.append("    adsInfoId: ").append(toIndentedString(adsInfoId)).append("\n");
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
        sb.append("    targetType: ").append(toIndentedString(targetType)).append("\n");
        sb.append("    adsStrategyId: ").append(toIndentedString(adsStrategyId)).append("\n");
        sb.append("    downloadUrl: ").append(toIndentedString(downloadUrl)).append("\n");
        sb.append("    packageSize: ").append(toIndentedString(packageSize)).append("\n");
        sb.append("    packageName: ").append(toIndentedString(packageName)).append("\n");
        sb.append("    adsTag: ").append(toIndentedString(adsTag)).append("\n");
        sb.append("    adsInfoMaterial: ").append(toIndentedString(adsInfoMaterial)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // Null fields print as the word "null" rather than being left out.
        if (o == null) {
            return "null";
        }
        // Pushes every following line of a nested value 4 spaces right, so "a\nb" becomes "a\n
        // b" and multi-line materials stay aligned under their field name.
        return o.toString().replace("\n", "\n    ");
    }

}
