package shark.sdk.plugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A plugin's info: the JSON held in its jar (name, version, type, depend, extras and whatever the
 * plugin names, such as its provider class), plus where it was found.
 */
public class PluginInfo {

    public String name;
    public int version;
    public String type;
    public String path;
    public DexUri config;
    public Map<String, String> extras = new HashMap<>();

    /**
     * Holds every key of the last parsed JSON, so toJson keeps fields this class has no member
     * for.
     */
    private JSONObject mJson = new JSONObject();

    public void fromJson(String json) throws PluginException {
        try {
            // On bad JSON, the fields and mJson keep their earlier values.
            mJson = new JSONObject(json);
        } catch (JSONException e) {
            throw new PluginException("bad plugin info " + json, e);
        }
        // Missing strings stay null rather than empty. A missing or non-numeric version becomes 0.
        name = mJson.optString("name", null);
        version = mJson.optInt("version");
        type = mJson.optString("type", null);
        path = mJson.optString("path", null);
        JSONObject extraJson = mJson.optJSONObject("extras");
        if (extraJson != null) {
            // Extras are merged into the map and never cleared, so parsing twice keeps both sets.
            // Non-string values are stored as their string form.
            for (Iterator<String> keys = extraJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, extraJson.optString(key));
            }
        }
    }

    /**
     * The info with the path and extras, as PluginInfoStore keeps it.
     */
    String toJson() {
        try {
            // Works on a copy, so mJson itself is unchanged. The members override the parsed keys,
            // and a null name, type or path removes that key.
            JSONObject json = new JSONObject(mJson.toString());
            json.put("name", name).put("version", version).put("type", type).put("path", path)
                    .put("extras", new JSONObject(extras));
            return json.toString();
        } catch (JSONException e) {
            throw new PluginException("bad plugin info " + name, e);
        }
    }

    public String getString(String key) {
        return mJson.optString(key, null);
    }

    public String getDepend() {
        return getString("depend");
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * The extra as a number, 0 when it is missing or no number.
     */
    public int getIntExtra(String key) {
        try {
            // A missing key passes null to parseInt, which also throws NumberFormatException. So
            // "-5" gives -5, while "5.0" or a missing key gives 0.
            return Integer.parseInt(extras.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return name + ":" + version;
    }

    /**
     * A plugin this one needs, written "name" or "name:version"; version -1 takes any.
     */
    public class DependPlugin {
        public String name;
        public int version = -1;

        /**
         * For example, " core : 3 " gives name "core" and version 3; "core" alone keeps -1. A
         * non-numeric version throws NumberFormatException.
         */
        public DependPlugin(String depend) {
            int index = depend.indexOf(':');
            name = index < 0 ? depend.trim() : depend.substring(0, index).trim();
            if (index >= 0) {
                version = Integer.parseInt(depend.substring(index + 1).trim());
            }
        }

        @Override
        public String toString() {
            return name + ":" + version;
        }
    }
}
