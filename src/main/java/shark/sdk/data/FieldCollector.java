/*
 * Collects the reflected fields of a class and of each of its superclasses, optionally narrowed by
 * a caller-supplied predicate. filter first builds the full list through collectAllFields and then
 * copies only the accepted fields, so a class's own fields come before its superclasses' fields.
 */
package shark.sdk.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FieldCollector {

    public interface FieldFilter {
        boolean accept(Field field);
    }

    /**
     * A null filter accepts every field, and each call returns a new list.
     */
    public static Iterable<Field> filter(Class<?> clazz, FieldFilter filter) {
        List<Field> result = new ArrayList<Field>();
        Iterable<Field> allFields = collectAllFields(clazz);
        Iterator<Field> iterator = allFields.iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            if (filter == null || filter.accept(field)) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * Walks getSuperclass until it returns null, so private fields of every ancestor are included,
     * and a field name declared in both a class and its parent appears once for each.
     */
    private static Iterable<Field> collectAllFields(Class<?> objectClass) {
        List<Field> result = new ArrayList<Field>();

        Class<?> clazz = objectClass;
        while (clazz != null) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                result.add(field);
            }
            clazz = clazz.getSuperclass();
        }

        return result;
    }

}
