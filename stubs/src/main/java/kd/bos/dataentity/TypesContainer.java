// Stand-in for the host platform: creates plugin and service instances by class name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public final class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    /** A new instance of the named class (no-argument constructor); failures are thrown unchecked. */
    public static Object createInstance(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> type = Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader());
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create an instance of " + className, e);
        }
    }

    /** One shared instance per class name, created on first use. */
    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            instance = createInstance(className);
            SINGLETONS.put(className, instance);
        }
        return instance;
    }
}
