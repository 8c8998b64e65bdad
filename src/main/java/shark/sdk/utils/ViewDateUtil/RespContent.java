package shark.sdk.utils.ViewDateUtil;

import java.util.List;

/**
 * The ad data of one load: its ads.
 */
public class RespContent {
    /**
     * Null, not empty, until setAds is called.
     */
    private List<ResAds> ads = null;

    public List<ResAds> getAds() {
        return ads;
    }

    public void setAds(List<ResAds> ads) {
        this.ads = ads;
    }
}
