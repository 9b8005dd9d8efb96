// Stand-in for the Bukkit API of a 1.20.6 server: turns a serialized map back into its object
// through the class's static deserialize(Map) or valueOf(Map), or its Map constructor. The class
// is found by a registered alias or by its class name.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new ConcurrentHashMap<>();

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        aliases.put(getAlias(clazz), clazz);
    }

    public static String getAlias(Class<?> clazz) {
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        String alias = String.valueOf(args.get(SERIALIZED_TYPE_KEY));
        Class<?> clazz = aliases.get(alias);
        try {
            if (clazz == null) clazz = Class.forName(alias);
            if (!ConfigurationSerializable.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException(alias + " is not ConfigurationSerializable");
            }
            for (String name : new String[]{"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    return (ConfigurationSerializable) method.invoke(null, args);
                } catch (NoSuchMethodException ignored) {
                }
            }
            return (ConfigurationSerializable) clazz.getConstructor(Map.class).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + alias, e);
        }
    }
}
