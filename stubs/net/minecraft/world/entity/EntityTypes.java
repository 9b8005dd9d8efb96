// Stand-in for the internals of a 1.20.6 server: entity types by name.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityTypes<T> {

    private static final Map<String, EntityTypes<?>> TYPES = new ConcurrentHashMap<>();

    public static final EntityTypes<?> PLAYER = byName("player");
    public static final EntityTypes<?> ARMOR_STAND = byName("armor_stand");
    public static final EntityTypes<?> by = PLAYER;

    private final String name;

    private EntityTypes(String name) {
        this.name = name;
    }

    public static EntityTypes<?> byName(String name) {
        // Any name creates a new type here; the server knows only its registered types.
        return TYPES.computeIfAbsent(name, EntityTypes::new);
    }

    public String getName() {
        return name;
    }
}
