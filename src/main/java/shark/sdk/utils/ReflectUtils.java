/*
 * Reads and writes fields by name through reflection, including private fields declared on
 * superclasses. findField walks from the instance's runtime class up the hierarchy, wrapField
 * wraps the match, and makeAccessible lifts access checks before getField or setField touches the
 * value. Every error, a missing field included, is printed; getField then returns null and
 * setField leaves the object unchanged.
 */
package shark.sdk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectUtils {


    /**
     * 反射获取某个类中的字段并包装。
     *
     * @param fieldOwnerClass 从该类开始查找字段
     * @param fieldName       字段名
     */
    private static FieldWrapper wrapField(Class<?> fieldOwnerClass, String fieldName) throws NoSuchFieldException {
        return new FieldWrapper(findField(fieldOwnerClass, fieldName));
    }


    /**
     * 在类及其父类中反射查找一字段。
     *
     * @param fieldOwnerClass 从该类开始查找字段
     * @param fieldName       字段名
     * @return 找到的字段；找不到时抛出 NoSuchFieldException。
     */
    private static Field findField(Class<?> fieldOwnerClass, String fieldName) throws NoSuchFieldException {

        // The search starts at the runtime class, and the nearest declaring class wins when a
        // subclass and its superclass both declare the same name.
        Class<?> iter = fieldOwnerClass;
        while (iter != null) {
            try {
                // Each class that lacks the field throws, and the loop moves on to its superclass
                // until none is left.
                return iter.getDeclaredField(fieldName);// 注意：这里必须是获取 Declared 字段。否则获取不到私有非 public 字段
            } catch (Exception e) {
                iter = iter.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    public static <T> T getField(Object instance, String fieldName) {
        try {
            // The cast to T is unchecked here, so a wrong type only fails at the caller's
            // assignment; a null instance throws inside the try and yields null.
            return (T) wrapField(instance.getClass(), fieldName).makeAccessible().field.get(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setField(Object instance, String fieldName, Object value) {
        try {
            wrapField(instance.getClass(), fieldName).makeAccessible().field.set(instance, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static final class FieldWrapper {
        Field field;

        public FieldWrapper(Field field) {
            this.field = field;
        }

        public final FieldWrapper makeAccessible() {
            field.setAccessible(true);
            return this;
        }
    }

    /**
     * The wrapped method is made accessible as soon as it is wrapped.
     */
    public static final class MethodWrapper {
        public Method method;

        public MethodWrapper(Method method) {
            this.method = method;
            this.method.setAccessible(true);
        }
    }


}
