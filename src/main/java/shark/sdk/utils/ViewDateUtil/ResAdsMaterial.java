package shark.sdk.utils.ViewDateUtil;

/**
 * One material of an ad: a text (title) or an image or icon (url), told apart by type.
 */
public class ResAdsMaterial {
    /**
     * Boxed, so an unset type is null rather than 0.
     */
    private Integer type = null;

    private String title = null;

    private String url = null;

    /**
     * Returns this for chaining, e.g. new ResAdsMaterial().type(t).title(s).
     */
    public ResAdsMaterial type(Integer type) {
        this.type = type;
        return this;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public ResAdsMaterial title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
