/*
 * Exercises ObjectMapper.BeanDecoder on JSON held in JsonWrapper objects. Each test decodes into
 * one of the small beans defined here, whose getters, setters and PropertyName and Exclude
 * annotations decide which keys are read. The tests cover nested beans, generic and wildcard
 * lists, String arrays, maps, renamed keys, an excluded setter and null array items. The last test
 * checks that JsonObjectWrapper.put stores a wrapped array as JSON.
 */
package shark.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import shark.sdk.data.json.JsonWrapper;

/**
 * The decoder's rules: nested beans, lists, arrays and maps, named and excluded properties.
 */
public class ObjectMapperTest {

    /**
     * A bean with one String and one int property, used both nested and in lists.
     */
    public static class Item {
        private String name;
        private int count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    public static class Box {
        private Item item;
        private List<Item> items;
        private String[] tags;
        private Map<String, Integer> scores;
        private String title;
        /**
         * Starts as "kept", so a test can see that the excluded setter was never given the JSON
         * value.
         */
        private String secret = "kept";

        public Item getItem() {
            return item;
        }

        public void setItem(Item item) {
            this.item = item;
        }

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public String[] getTags() {
            return tags;
        }

        public void setTags(String[] tags) {
            this.tags = tags;
        }

        public Map<String, Integer> getScores() {
            return scores;
        }

        public void setScores(Map<String, Integer> scores) {
            this.scores = scores;
        }

        /**
         * Naming the getter makes "box_title" the key for title, and a plain "title" key is then
         * ignored.
         */
        @PropertyIndex.PropertyName("box_title")
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSecret() {
            return secret;
        }

        /**
         * The exclusion sits on the setter, yet it keeps the property from being decoded.
         */
        @PropertyIndex.Exclude
        public void setSecret(String secret) {
            this.secret = secret;
        }
    }

    /** Renames an inherited property on its overriding getter; holds a wildcard list. */
    public static class Shelf extends Item {
        private List<? extends Item> items;

        /**
         * The annotation on the override renames the name property inherited from Item to "label".
         */
        @Override
        @PropertyIndex.PropertyName("label")
        public String getName() {
            return super.getName();
        }

        public List<? extends Item> getItems() {
            return items;
        }

        public void setItems(List<? extends Item> items) {
            this.items = items;
        }
    }

    /**
     * Wraps JSON text so that tests can pass plain JSON strings.
     */
    private static Object decode(String json, Class<?> type) throws Exception {
        return new ObjectMapper.BeanDecoder().decodeObject(
                new JsonWrapper.JsonObjectWrapper(new JSONObject(json)), type);
    }

    @Test
    public void decodesNestedBeansListsArraysAndMaps() throws Exception {
        // The second item has no count, and the tags mix a string with a number, so both gaps and
        // type conversion are exercised.
        Box box = (Box) decode("{\"item\":{\"name\":\"a\",\"count\":2},"
                + "\"items\":[{\"name\":\"b\",\"count\":3},{\"name\":\"c\"}],"
                + "\"tags\":[\"x\",7],\"scores\":{\"s\":5}}", Box.class);

        assertEquals("a", box.getItem().getName());
        assertEquals(2, box.getItem().getCount());
        assertEquals(2, box.getItems().size());
        assertEquals("b", box.getItems().get(0).getName());
        assertEquals(3, box.getItems().get(0).getCount());
        // A missing int is skipped and keeps its default.
        assertEquals("c", box.getItems().get(1).getName());
        assertEquals(0, box.getItems().get(1).getCount());
        // Items of a String array become their text.
        assertArrayEquals(new String[]{"x", "7"}, box.getTags());
        // The map's values arrive as Integer, so the map equals singletonMap("s", 5).
        assertEquals(Collections.singletonMap("s", 5), box.getScores());
    }

    @Test
    public void namedPropertyReadsItsNameAndExcludedPropertyIsLeft() throws Exception {
        // Both "box_title" and "title" are present, and only the named key may land in title.
        Box box = (Box) decode("{\"box_title\":\"T\",\"title\":\"other\",\"secret\":\"leak\"}", Box.class);

        assertEquals("T", box.getTitle());
        assertEquals("kept", box.getSecret());
    }

    @Test
    public void subclassGetterKeepsItsNameAndWildcardListDecodes() throws Exception {
        // The name arrives under "label", and the list's declared type is a wildcard over Item.
        Shelf shelf = (Shelf) decode("{\"label\":\"L\",\"items\":[{\"name\":\"i\"}]}", Shelf.class);

        assertEquals("L", shelf.getName());
        assertEquals("i", shelf.getItems().get(0).getName());
    }

    @Test
    public void arrayLeavesOutNullItems() {
        // Built through add rather than parsed, so that a Java null can be put in as an item.
        JsonWrapper.JsonArrayWrapper tags = new JsonWrapper.JsonArrayWrapper();
        tags.add("x");
        tags.add(null);
        tags.add("y");
        JsonWrapper.JsonObjectWrapper data = new JsonWrapper.JsonObjectWrapper();
        data.put("tags", tags);

        Box box = (Box) new ObjectMapper.BeanDecoder().decodeObject(data, Box.class);

        // Three items in, two out: the null is dropped rather than kept as an empty slot.
        assertArrayEquals(new String[]{"x", "y"}, box.getTags());
    }

    @Test
    public void wrapperPutStoresRawJsonOfWrappedValues() throws Exception {
        JsonWrapper.JsonObjectWrapper wrapper = new JsonWrapper.JsonObjectWrapper();
        wrapper.put("list", new JsonWrapper.JsonArrayWrapper(new JSONArray("[1]")));
        wrapper.put("name", "n");

        // The expected string comes from org.json, so its formatting matches, and "list" appears
        // as [1] rather than as a wrapper object.
        assertEquals(new JSONObject("{\"list\":[1],\"name\":\"n\"}").toString(), wrapper.toString());
    }
}
