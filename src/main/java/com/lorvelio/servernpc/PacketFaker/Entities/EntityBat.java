/*
 * Wraps an NMS bat created by reflection in a given world, caching its entity id, and offers
 * reflected setters for position and invisibility.
 */
package com.lorvelio.servernpc.PacketFaker.Entities;

import com.lorvelio.servernpc.PacketFaker.Server.SnakeWorld;
import com.lorvelio.servernpc.Utils.Statics;

import java.math.BigDecimal;

import lombok.SneakyThrows;
import org.bukkit.Location;

public class EntityBat {

    private final Class<?> mainClass;
    private final Object entity;
    private final int entityID;

    @SneakyThrows
    public EntityBat(SnakeWorld snakeWorld) {
        mainClass = Statics.getNMS("EntityBat");
        entity = mainClass.getConstructor(Statics.getNMS("World")).newInstance(snakeWorld.getWorld());
        // The id is read once after construction and not refreshed later in this class.
        entityID = (int) getEntityClass().getMethod("getId").invoke(getEntity());
    }

    @SneakyThrows
    public void setLocation(Location location) {
        // Lowers y by 0.5 before placing, e.g. 10.0 becomes 9.5; unlike the armor stand, the
        // location isn't kept in a field.
        BigDecimal y = BigDecimal.valueOf(location.clone().getY()).subtract(BigDecimal.valueOf(0.5));

        getEntityClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class).invoke(getEntity(), location.getX(), y.doubleValue(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @SneakyThrows
    public void setInvisible(boolean invisible) {
        getEntityClass().getMethod("setInvisible", boolean.class).invoke(getEntity(), invisible);
    }

    public Class<?> getEntityClass() {
        return entity.getClass();
    }

    public Class<?> getMainClass() {
        return mainClass;
    }

    public Object getEntity() {
        return entity;
    }

    public int getEntityID() {
        return entityID;
    }


}
