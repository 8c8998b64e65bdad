/*
 * Builds and caches, for each class, a map from property name to a Property that reports its type
 * and generic type arguments and can write a value into an instance. forClass builds the map from
 * public getter and setter methods found on the class and its superclasses. Accessors are merged
 * by their prefix-stripped name, and their annotations are copied onto the property. Exclude drops
 * a method or field, while PropertyName renames the property. The cache is a lazily created static
 * HashMap keyed by class name.
 */
package shark.sdk.data;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PropertyIndex {

    /**
     * Created on first use by getCache, and each indexed class's entry stays in it afterward.
     */
    private static Map<String, PropertyIndex> instanceCache;

    /**
     * Together with primitiveToBox, this lets isSimpleType recognise the eight primitive types and
     * their boxed classes.
     */
    private static Map<Class<?>, Class<?>> boxToPrimitive = new HashMap<Class<?>, Class<?>>() {

        {
            put(Integer.class, int.class);
            put(Byte.class, byte.class);
            put(Short.class, short.class);
            put(Long.class, long.class);
            put(Boolean.class, boolean.class);
            put(Character.class, char.class);
            put(Float.class, float.class);
            put(Double.class, double.class);
        }

    };

    private static Map<Class<?>, Class<?>> primitiveToBox = new HashMap<Class<?>, Class<?>>() {

        {
            put(int.class, Integer.class);
            put(byte.class, Byte.class);
            put(short.class, Short.class);
            put(long.class, Long.class);
            put(boolean.class, Boolean.class);
            put(char.class, Character.class);
            put(float.class, Float.class);
            put(double.class, Double.class);
        }

    };

    /**
     * getClass is a public no-argument method on every object; without this entry, every index
     * would gain a read-only "class" property.
     */
    private static final Set<String> ignoredMethodNames = new HashSet<String>() {{
        add("getClass");
    }};

    /**
     * Simple types are written directly, and everything else is decoded as a nested bean. Only
     * Date itself counts, not its subclasses, because the check uses equals.
     */
    public static boolean isSimpleType(Class<?> clazz) {
        return boxToPrimitive.containsKey(clazz)
                || primitiveToBox.containsKey(clazz)
                || String.class.equals(clazz)
                || Date.class.equals(clazz);
    }

    /**
     * The argument order is reversed from Class.isAssignableFrom: the result is true when class1
     * can be assigned to class2, so isAssignable(ArrayList.class, List.class) is true.
     */
    public static boolean isAssignable(Class<?> class1, Class<?> class2) {
        return class2.isAssignableFrom(class1);
    }

    /**
     * Later calls for the same class name return the same instance, which is already built.
     */
    public static PropertyIndex forClass(Class<?> clazz) {
        final String key = clazz.getName();
        if (getCache().containsKey(key)) {
            return getCache().get(key);
        }
        PropertyIndex result = new PropertyIndex(clazz, "Method");
        getCache().put(key, result);
        return result;
    }

    /**
     * name holds the prefix-stripped Java name, and alias overrides it in getName when present;
     * type is what decodeObject dispatches on.
     */
    public abstract static class Property {
        PropertyName alias;
        Class<?> type;
        private String name;
        /**
         * Keyed by annotation type, so a later annotation of the same type, such as a setter's
         * arriving after a getter's, replaces the earlier one.
         */
        private Map<Class<?>, Annotation> annotations;

        public abstract Class<?>[] getTypeArgs();

        public abstract void setValue(Object instance, Object value) throws IllegalAccessException, InvocationTargetException;

        public abstract boolean isWritable();

        public Property(String name, Class<?> type) {
            this.type = type;
            this.name = name;
            annotations = new HashMap<>();
        }

        final void addAnnotation(Annotation annotation) {
            annotations.put(annotation.annotationType(),
                    annotation);
        }

        public final String getName() {
            if (alias != null) {
                return alias.value();
            }
            return name;
        }

        @Override
        public String toString() {
            return "property:" + getName();
        }

    }

    /**
     * Any method string other than "Field" selects the getter and setter scan.
     */
    private PropertyIndex(Class<?> clazz, String method) {

        if (method.equals("Field")) {
            properties = collectFields(clazz);
        } else {
            properties = collectMethods(clazz);
        }
    }

    /**
     * In the method path, the key is the name after any alias; BeanDecoder reads only the values.
     */
    Map<String, Property> properties;

    /**
     * Leaves out static fields, the synthetic this$ fields of inner classes, transient fields and
     * fields marked Exclude. The key is the Java field name, not the alias. Because superclass
     * fields are listed after the class's own fields, a name declared in both ends up holding the
     * superclass field.
     */
    private static Map<String, Property> collectFields(final Class<?> clazz) {
        final Map<String, Property> result = new HashMap<String, Property>();
        final Iterable<Field> fields = FieldCollector.filter(clazz, new FieldCollector.FieldFilter() {

            @Override
            public boolean accept(Field field) {
                int fieldModifiers = field.getModifiers();
                return (Modifier.isStatic(fieldModifiers) == false)
                        && field.getName().startsWith("this$") == false
                        && field.getAnnotation(PropertyIndex.Exclude.class) == null
                        && Modifier.isTransient(fieldModifiers) == false;
            }

        });
        for (Field field : fields) {
            final String name = field.getName();
            final FieldProperty property = new FieldProperty(name, field
                    .getType());
            property.field = field;
            for (Annotation annotation : field.getAnnotations()) {
                property.addAnnotation(annotation);
            }

            property.alias = field.getAnnotation(PropertyName.class);
            result.put(name, property);
        }

        return result;
    }

    /**
     * Zero-argument methods are offered as getters and one-argument methods as setters; all others
     * are ignored. Getters and setters meet in one map keyed by stripped name, so getAge and
     * setAge both land on "age".
     */
    private static Map<String, Property> collectMethods(final Class<?> clazz) {
        final Map<String, Property> map = new HashMap<String, Property>();
        Iterable<Method> methods = getAllMethods(clazz);
        for (final Method method : methods) {

            if (method.getAnnotation(PropertyIndex.Exclude.class) != null) {
                continue;
            }
            final Class<?>[] args = method.getParameterTypes();
            if (args.length == 0) {
                addGetter(map, method);
            } else if (args.length == 1) {
                addSetter(map, method);
            }
        }

        // Re-key the properties by their (possibly aliased) names.
        Map<String, Property> result = new HashMap<String, PropertyIndex.Property>();
        // If two properties end with the same name, only the one met last in HashMap order is
        // kept.
        for (Map.Entry<String, Property> entry : map.entrySet()) {
            result.put(entry.getValue().getName(), entry.getValue());
        }
        return result;
    }

    /**
     * getMethods already returns inherited public methods, so with the superclass walk a method
     * can appear more than once. Later entries overwrite the getter or setter slot, and invoking
     * an overridden method still runs the instance's override.
     */
    private static Iterable<Method> getAllMethods(Class<?> clazz) {
        List<Method> result = new ArrayList<Method>();
        while (clazz != null) {
            final Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                method.setAccessible(true);
                result.add(method);
            }
            clazz = clazz.getSuperclass();
        }

        return result;
    }

    /**
     * The cast holds because this map only receives MethodProperty entries. The property's type
     * comes from the accessor seen first: a setter that creates the property uses its parameter
     * type, while a setter joining an existing getter keeps the getter's return type.
     */
    private static void addSetter(Map<String, Property> map, Method method) {
        final String name = getPropertyName(method, "set");
        if (name == null || "".equals(name)) {
            return;
        }
        MethodProperty property = null;
        PropertyName alias = method.getAnnotation(PropertyName.class);
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1) {
            return;
        }

        if (map.containsKey(name)) {
            property = (MethodProperty) map.get(name);
            property.setter = method;
        } else {
            property = new MethodProperty(name, params[0]);
            property.setter = method;
            map.put(name, property);
        }

        // The setter only replaces the alias when it has its own annotation.
        if (alias != null) {
            property.alias = alias;
        }

        for (Annotation annotation : method.getAnnotations()) {
            property.addAnnotation(annotation);
        }
    }

    /**
     * The "is" prefix is tried before "get", and the same name merging applies as for setters.
     */
    private static void addGetter(Map<String, Property> map, Method method) {
        final String name = getPropertyName(method, "is", "get");
        final PropertyName alias = method.getAnnotation(PropertyName.class);
        if (name == null || "".equals(name)) {
            return;
        }
        MethodProperty property = null;
        final Class<?> returnType = method.getReturnType();
        if (returnType == null) {
            return;
        }
        if (map.containsKey(name)) {
            property = (MethodProperty) map.get(name);
            property.getter = method;
        } else {
            property = new MethodProperty(name, returnType);
            property.getter = method;
            map.put(name, property);
        }
        // The getter too only replaces the alias when it has its own annotation, so a superclass
        // getter met later keeps an overriding getter's name.
        if (alias != null) {
            property.alias = alias;
        }

        for (Annotation annotation : method.getAnnotations()) {
            property.addAnnotation(annotation);
        }
    }

    // Strips the first matching prefix and lower-cases the following letter.
    private static String getPropertyName(Method method, String... prefixes) {
        final String name = method.getName();
        if (ignoredMethodNames.contains(name)) {
            return null;
        }
        // For getUserName with prefix get, propertyChars has length 8; slot 0 gets 'u' and
        // "serName" is copied after it, giving userName. A name equal to the prefix alone returns
        // null.
        for (String prefix : prefixes) {
            if (name.startsWith(prefix) && !name.equals(prefix)) {
                char[] propertyChars = new char[name.length() - prefix.length()];
                char[] nameChars = name.toCharArray();
                final String firstLetter = name.substring(prefix.length(), prefix
                        .length() + 1);
                propertyChars[0] = Character.toLowerCase(firstLetter.charAt(0));
                System.arraycopy(nameChars, prefix.length() + 1, propertyChars, 1, propertyChars.length - 1);
                return new String(propertyChars);
            }
        }
        return null;
    }

    /**
     * Runtime retention lets the index see this annotation through reflection. On a method it
     * removes only that accessor, so the other accessor of the same name can still form the
     * property.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.METHOD, ElementType.FIELD})
    public @interface Exclude {

    }

    /**
     * Its value replaces the Java name as the key under which BeanDecoder reads the source map.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.METHOD, ElementType.TYPE, ElementType.FIELD})
    public @interface PropertyName {

        public String value() default "";
    }

    /**
     * Writable whenever a field is attached; setValue forces accessibility first, so private
     * fields can be written.
     */
    private final static class FieldProperty extends Property {

        Field field;

        @Override
        public final boolean isWritable() {
            return field != null;
        }

        private Class<?>[] typeArgs;

        public FieldProperty(String name, Class<?> type) {

            super(name, type);
        }

        /**
         * Wildcard, type-variable and nested generic arguments give their class as toClass finds
         * it. A non-generic field returns an empty array that is not cached.
         */
        @Override
        public final Class<?>[] getTypeArgs() {
            if (typeArgs != null) {
                return typeArgs;
            }
            if (field.getGenericType() instanceof ParameterizedType) {
                Type[] types = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
                Class<?>[] result = new Class<?>[types.length];
                for (int i = 0; i < types.length; i += 1) {
                    result[i] = toClass(types[i]);
                }
                typeArgs = result;
                return result;
            }
            return new Class<?>[0];
        }

        @Override
        public final void setValue(Object instance, Object value) throws IllegalAccessException {
            field.setAccessible(true);
            field.set(instance, value);
        }

    }

    private final static class MethodProperty extends Property {

        private Method setter;
        private Method getter;

        private Class<?>[] genericArgs;

        @Override
        public final Class<?>[] getTypeArgs() {
            if (genericArgs != null) {
                return genericArgs;
            }
            // The setter's declared parameter type is preferred over the getter's return type. A
            // setter whose parameter is not generic yields null here, while the getter and field
            // paths yield an empty array.
            if (setter != null) {
                if (setter.getGenericParameterTypes()[0] instanceof ParameterizedType) {
                    Type[] actualTypeArguments = ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments();
                    Class<?>[] result = new Class<?>[actualTypeArguments.length];
                    for (int i = 0; i < actualTypeArguments.length; i += 1) {
                        result[i] = toClass(actualTypeArguments[i]);
                    }
                    genericArgs = result;
                    return result;
                }
                return null;
            } else if (getter != null) {
                if (getter.getGenericReturnType() instanceof ParameterizedType) {
                    Type[] actualTypeArguments = ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments();
                    Class<?>[] result = new Class<?>[actualTypeArguments.length];
                    for (int i = 0; i < actualTypeArguments.length; i += 1) {
                        result[i] = toClass(actualTypeArguments[i]);
                    }
                    genericArgs = result;
                    return result;
                } else {
                    return new Class<?>[0];
                }
            }

            return new Class<?>[0];
        }

        public MethodProperty(String name, Class<?> type) {

            super(name, type);
        }

        @Override
        public final boolean isWritable() {
            return setter != null;
        }

        @Override
        public final void setValue(Object instance, Object value) throws IllegalAccessException, InvocationTargetException {
            // Method.invoke wraps any exception thrown by the setter in InvocationTargetException,
            // and BeanDecoder prints it.
            setter.invoke(instance, value);
        }

    }

    // The class of a type argument: a nested generic gives its raw type, a wildcard or type
    // variable its first upper bound.
    private static Class<?> toClass(Type type) {
        // For List<? extends Number>, the upper bound Number is returned; for Map<String,
        // List<Integer>>, the second argument becomes List.
        if (type instanceof ParameterizedType) {
            return toClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof WildcardType) {
            return toClass(((WildcardType) type).getUpperBounds()[0]);
        } else if (type instanceof TypeVariable) {
            return toClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return (Class<?>) type;
    }

    /**
     * Creates the shared map on the first call.
     */
    private static Map<String, PropertyIndex> getCache() {
        if (instanceCache == null) {
            instanceCache = new HashMap<String, PropertyIndex>();
        }
        return instanceCache;
    }
}
