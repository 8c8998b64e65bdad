/*
 * Holds open-screen options and adds them to the scene parameter map with type 1. The runnable
 * goes under "backrunnable", along with the cache flag, and the cache age as text under
 * "cache_age". The cache setters return this so they can be chained.
 */
package shark.sdk.scenes;

import java.util.Map;

import shark.sdk.SceneContext;

public class OpenScreenSceneContext extends SceneContext<OpenScreenSdkScene> {

  private Runnable jumpRunnable;
  private boolean needCache;
  private long    cacheAge;

  public OpenScreenSceneContext(String placeId) {
    super(placeId);
  }

  public void setRunnable(Runnable runnable) {
    this.jumpRunnable = runnable;

  }



  @Override
  public Map<String, Object> toMap(){
    Map<String, Object> map = super.toMap();
    map.put("backrunnable",jumpRunnable);
    map.put("type",1);
    map.put("needCache",needCache);
    // The age is sent as its decimal text; left unset it is "0".
    map.put("cache_age",cacheAge+"");
    return map;
  }
  
  public boolean isNeedCache() {
    return needCache;
  }

  public OpenScreenSceneContext setNeedCache(boolean needCache) {
    this.needCache = needCache;
    return this;
  }

  public long getCacheAge() {
    return cacheAge;
  }

  public OpenScreenSceneContext setCacheAge(long cacheAge) {
    this.cacheAge = cacheAge;
    return this;
  }
}
