/*
 * Adapts org.json objects and arrays to ObjectMapper's map and list value types, so a decoder can
 * walk JSON as ordinary maps and lists. JsonObjectWrapper exposes a JSONObject through a cached
 * entry set whose entries read and write the live object. JsonArrayWrapper does the same for a
 * JSONArray as a list. Reading a nested JSONObject or JSONArray returns a new wrapper around it.
 * Writing a RawValueSource stores its raw value instead, so the JSON never holds wrapper objects.
 * Neither wrapper copies its JSON: every change lands in the object passed to the constructor.
 */
package shark.sdk.data.json;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import shark.sdk.data.ObjectMapper;

public final class JsonWrapper {


    public static final class JsonObjectWrapper extends ObjectMapper.MapValue {
        /**
         * The wrapped object itself; getRawValue, putJson and every entry of the entry set all
         * read or change this same instance.
         */
        JSONObject json;

        /**
         * Keeps the caller's JSONObject by reference, so puts through this wrapper are visible to
         * anyone else holding it.
         */
        public JsonObjectWrapper(JSONObject json) {
            this.json = json;
        }
        public JsonObjectWrapper() {
            this.json = new JSONObject();
        }

        @Override
        public final Object getRawValue() {
            return json;
        }

        /**
         * Values that are RawValueSource are unwrapped so the JSONObject stores plain org.json
         * values. A value that put rejects, such as a non-finite number, throws
         * IllegalArgumentException. The return is always null, never the previous value.
         */
        public final Object putJson(String key, Object value) {
            try {
                if (value instanceof ObjectMapper.RawValueSource) {
                    json.put(key, ((ObjectMapper.RawValueSource) value).getRawValue());
                } else {
                    json.put(key, value);
                }
            } catch (Exception e) {
                // JSONObject.put declares the checked JSONException, which Map.put cannot throw,
                // so it is rethrown unchecked with the cause attached.
                throw new IllegalArgumentException(e);
            }

            return null;
        }

        @Override
        public final Object put(String key, Object value) {
            // Map-style writes go through putJson so wrapper values are unwrapped the same way as
            // direct calls.
            return putJson(key, value);
        }

        @Override
        public final Set<Map.Entry<String, Object>> entrySet() {
            // The set is a view built once and cached. Its iterator asks json.keys() afresh on
            // each call, so keys added later still show up.
            if (entrySetCache == null) {
                entrySetCache = new AbstractSet<Map.Entry<String, Object>>() {
                    @Override
                    public Iterator<Map.Entry<String, Object>> iterator() {
                        final Iterator<String> iterator = json.keys();

                        return new Iterator<Map.Entry<String, Object>>() {
                            @Override
                            public boolean hasNext() {
                                return iterator.hasNext();
                            }

                            @Override
                            public void remove() {
                                // Removal is passed straight to the JSONObject's key iterator.
                                iterator.remove();
                            }

                            @Override
                            public Map.Entry<String, Object> next() {
                                final String key = iterator.next();

                                return new Map.Entry<String, Object>() {
                                    @Override
                                    public String getKey() {
                                        return key;
                                    }

                                    @Override
                                    public Object getValue() {
                                        // Looks the value up on every call rather than at
                                        // iteration time, so a later put is seen. A nested
                                        // container yields a new wrapper each time, so two calls
                                        // give distinct wrappers over the same JSON.
                                        Object res = json.opt(String.valueOf(key));

                                        if (res instanceof JSONArray) {
                                            return new JsonArrayWrapper((JSONArray)res);
                                        } else if (res instanceof JSONObject) {
                                            return new JsonObjectWrapper((JSONObject)res);
                                        } else {
                                            return res;
                                        }
                                    }

                                    @Override
                                    public Object setValue(Object object) {
                                        // Writes through putJson, so it returns null rather than
                                        // the old value.
                                        return putJson(key, object);
                                    }
                                };
                            }
                        };
                    }

                    @Override
                    public int size() {
                        return json.length();
                    }
                };
            }

            return entrySetCache;
        }

        @Override
        public final String toString() {
            // json is null only when the wrapper was built with a null object; then the text is an
            // empty JSON object.
            if (json != null) {
                return json.toString();
            }

            return "{}";
        }

        /**
         * Lazily filled by entrySet; it is not guarded, so two threads calling entrySet at once
         * may each build one.
         */
        private Set<Map.Entry<String, Object>> entrySetCache;
    }



    /**
     * List view over a JSONArray, built the same way as JsonObjectWrapper: nested containers are
     * wrapped on read and wrappers are unwrapped on add.
     */
    public static final class JsonArrayWrapper extends ObjectMapper.ListValue {
        public JSONArray array;

        public JsonArrayWrapper() {
            this.array = new JSONArray();
        }

        public JsonArrayWrapper(JSONArray array) {
            this.array = array;
        }

        @Override
        public final Object getRawValue() {
            return array;
        }

        @Override
        public final boolean add(Object object) {
            // Always appends at the end and returns true, as List.add requires.
            if (object instanceof ObjectMapper.RawValueSource) {
                array.put(((ObjectMapper.RawValueSource) object).getRawValue());
            } else {
                array.put(object);
            }

            return true;
        }

        @Override
        public final int size() {
            return array.length();
        }

        @Override
        public final Object get(int i) {
            // opt returns null for an index outside the array, which would look like a stored
            // null. The explicit check makes get(3) on a three-element array throw instead.
            if (i < 0 || i >= array.length()) {
                throw new IndexOutOfBoundsException();
            }

            // Nested containers get a new wrapper on each get; other values come back as org.json
            // stored them.
            Object res = array.opt(i);

            if (res instanceof JSONObject) {
                return new JsonObjectWrapper((JSONObject)res);
            } else if (res instanceof JSONArray) {
                return new JsonArrayWrapper((JSONArray)res);
            } else {
                return res;
            }
        }

        @Override
        public final String toString() {
            // array is null only when the wrapper was built with a null array.
            if (array != null) {
                return array.toString();
            }

            return "[]";
        }
    }

}
