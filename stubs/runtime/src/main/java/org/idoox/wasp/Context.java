// Stand-in for the SOAP runtime's registry: one shared instance for each class name asked for.
package org.idoox.wasp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Context {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private Context() {
    }

    public static Object getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, className -> {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No instance for " + className, e);
            }
        });
    }
}
