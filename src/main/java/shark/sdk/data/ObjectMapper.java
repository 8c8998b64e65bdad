/*
 * Turns decoded data into instances of plain Java classes; the data arrives as MapValue and
 * ListValue views whose entries may be wrapped in ValueWrapper. BeanDecoder asks PropertyIndex for
 * the target class's properties, creates the instance through instanceFactory, and fills each
 * writable property from the map entry under that property's name. Arrays, lists and maps are
 * built item by item through convert, which calls back into decodeObject for non-simple types, so
 * nested objects decode depth first. unwrap strips one ValueWrapper layer wherever a value is
 * read.
 */
package shark.sdk.data;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ObjectMapper {

    /**
     * Public and replaceable. When creation yields null, every later setValue throws and is
     * skipped, so decodeObject returns null.
     */
    public InstanceFactory instanceFactory = new NewInstanceFactory() {
    };

    private Placeholder placeholder = new Placeholder() {
    };

    public abstract Object decodeObject(MapValue mapValue, Class<?> targetClass);

    public static final class BeanDecoder extends ObjectMapper {

        /**
         * A property that has no setter is skipped. Any exception while building one property's
         * value drops only that property, which keeps the value it got at construction. A missing
         * key still writes null, so a primitive-typed property throws and is skipped, while an
         * object-typed one is set to null.
         */
        @Override
        public final Object decodeObject(MapValue mapValue, Class<?> targetClass) {
            final PropertyIndex idx = PropertyIndex.forClass(targetClass);
            final Object instance = instanceFactory.create(targetClass);
            // Iteration follows the HashMap order of the index, so properties are written in no
            // fixed order.
            for (final PropertyIndex.Property property : idx.properties.values()) {
                if (property.isWritable() == false) {
                    continue;
                }
                try {

                    final String propertyName = property.getName();
                    Class<?> propertyClass = property.type;
                    Object value = null;
                    if (propertyClass.isArray()) {
                        // The entry must unwrap to a ListValue; any other type raises
                        // ClassCastException here, and the outer catch then skips the property.
                        ListValue array = unwrap(mapValue.get(propertyName));
                        if (array != null) {
                            Class<?> componentType = propertyClass.getComponentType();
                            // Null items are skipped, as for a List, so the array holds only the
                            // others.
                            value = Array.newInstance(componentType, array.size() - Collections.frequency(array, null));

                            // For example, the list [1, null, 2] gives an array of length 2,
                            // filled at indexes 0 and 1.
                            int index = 0;
                            for (Object item : array) {
                                if (item == null) {
                                    continue;
                                }
                                // Array.set unboxes into primitive component arrays and throws
                                // IllegalArgumentException when the converted value cannot be
                                // stored.
                                Array.set(value, index++, super.convert(componentType, item));
                            }
                        }
                    } else if (PropertyIndex.isAssignable(propertyClass, List.class)) {
                        ListValue array = unwrap(mapValue.get(propertyName));
                        if (array != null) {
                            // Index 0 is the element type declared in List<E>; with a raw List
                            // this lookup throws, and the property is skipped.
                            Class<?> componentType = property.getTypeArgs()[0];
                            // This is always an ArrayList, whatever List type the property
                            // declares.
                            List<Object> typedList = new ArrayList<Object>();
                            for (Object item : array) {
                                if (item == null) {
                                    continue;
                                }
                                typedList.add(super.convert(componentType, item));
                            }
                            value = typedList;
                        }
                    } else if (PropertyIndex.isAssignable(property.type, Map.class)) {
                        MapValue unwrappedMap = unwrap(mapValue.get(propertyName));
                        if (unwrappedMap != null) {
                            // Index 1 is the value type V of Map<K, V>; keys stay the source map's
                            // String keys.
                            Class<?> componentType = property.getTypeArgs()[1];
                            value = convertMap(unwrappedMap, propertyName, componentType);
                        }
                    } else {
                        // Anything that is not a primitive, a boxed primitive, String or Date is
                        // treated as a nested object and must arrive as a MapValue.
                        if (!PropertyIndex.isSimpleType(propertyClass)) {
                            MapValue unwrappedMap = unwrap(mapValue.get(propertyName));
                            if (unwrappedMap != null) {
                                value = decodeObject(unwrappedMap, propertyClass);
                            }
                        } else {
                            // String.valueOf turns a number or boolean read from the data into
                            // text; for example, 42 becomes "42".
                            if (propertyClass.equals(String.class)) {
                                value = unwrap(mapValue.get(propertyName));
                                if (value != null) {
                                    value = String.valueOf(value);
                                }
                            } else {
                                // Other simple types take the value as it is. The second check
                                // strips a doubly wrapped value, because unwrap removes only one
                                // layer.
                                value = unwrap(mapValue.get(propertyName));
                                if (value instanceof ValueWrapper) {
                                    value = ((ValueWrapper) value).getValue();
                                }
                            }

                        }
                    }
                    // Access and invocation failures are printed and the loop goes on. Other
                    // exceptions, such as a type mismatch, reach the outer catch instead.
                    try {
                        property.setValue(instance, value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    continue;
                }
            }
            return instance;
        }

    }

    /**
     * Chooses by target type first. A String target takes the unwrapped value's toString, so
     * callers must drop null items, and each caller here does. A ValueWrapper is then returned
     * with up to two layers stripped, even for a non-simple type, without decoding. Any other
     * non-simple type recurses into decodeObject, which must receive a MapValue. Everything else
     * comes back unwrapped.
     */
    final <T> Object convert(Class<T> propertyType, Object target) {
        if (propertyType.equals(String.class)) {
            return unwrap(target).toString();
        }

        if (target instanceof ValueWrapper) {
            return unwrap(((ValueWrapper) target).getValue());
        }

        if (PropertyIndex.isSimpleType(propertyType) == false) {
            return decodeObject((MapValue) unwrap(target), propertyType);
        }

        return unwrap(target);

    }

    /**
     * key only decides whether the argument goes through unwrap; BeanDecoder passes the property
     * name, so the map is used as given. Null entries are skipped, so {a:1, b:null} gives {a=1}.
     */
    protected final <T> Map<String, T> convertMap(MapValue mapValue, String key, Class<?> componentType) {
        final Map<String, T> result = new HashMap<String, T>();
        final MapValue value = key == null ? unwrap(mapValue) : mapValue;
        for (String member : value.keySet()) {
            final Object memberValue = value.get(member);
            if (memberValue == null) {
                continue;
            }
            result.put(member, (T) convert(componentType, memberValue));
        }
        return result;
    }

    /**
     * The generic cast is unchecked, so a wrong type throws ClassCastException at the caller's
     * assignment rather than here.
     */
    static <T> T unwrap(Object value) {
        if (value instanceof ValueWrapper) {
            return (T) ((ValueWrapper) value).getValue();
        }

        return (T) value;
    }

    /**
     * A holder that the mapper looks through; getValue supplies the value used for mapping.
     */
    public static abstract class ValueWrapper implements RawValueSource {

        public abstract Object getValue();
    }

    public interface RawValueSource {

        public Object getRawValue();
    }

    /**
     * A String-keyed map view of decoded data; the mapper reads it only through get and keySet.
     */
    public static abstract class MapValue extends AbstractMap<String, Object> implements RawValueSource {
    }

    /**
     * A list view of decoded data; the mapper reads it only through iteration and size.
     */
    public static abstract class ListValue extends AbstractList<Object> implements RawValueSource {
    }

    public static abstract class Placeholder {
    }

    public interface InstanceFactory {

        public Object create(Class<?> targetClass);
    }

    /**
     * create needs an accessible no-argument constructor on the target; on any failure it prints
     * the exception and returns null.
     */
    public static abstract class NewInstanceFactory implements InstanceFactory {

        @Override
        public final Object create(Class<?> targetClass) {
            try {
                return targetClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
