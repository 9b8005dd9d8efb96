/*
 * Builds an NMS armor stand by reflection at the world's location, changes its flags and name
 * through reflected setters, and records changed metadata for an update packet. After each setter,
 * updateMeta reads the NMS watcher's dirty flag and, when exactly one changed item is listed,
 * stores it under a label in the local DataWatcher; getMetadataPacket sends all stored items with
 * the entity id. Version-specific member names come from the HoloPacketData constant whose name
 * appears in the version string. Spawn and destroy packets wrap the entity and its id.
 */
package com.lorvelio.servernpc.PacketFaker.Entities;

import com.lorvelio.servernpc.Holograms.Utils.HoloPacketData;
import com.lorvelio.servernpc.PacketFaker.Data.DataWatcher;
import com.lorvelio.servernpc.PacketFaker.Server.SnakeWorld;
import com.lorvelio.servernpc.Packets.Data.UpdateMetadataPacket;
import com.lorvelio.servernpc.Packets.Entity.EntityLivingDestroyPacket;
import com.lorvelio.servernpc.Packets.Entity.EntityLivingSpawnPacket;
import com.lorvelio.servernpc.Packets.SnakePacket;
import com.lorvelio.servernpc.Utils.Console;
import com.lorvelio.servernpc.Utils.PacketHelper;
import com.lorvelio.servernpc.Utils.Statics;

import java.math.BigDecimal;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang.Validate;
import org.bukkit.Location;

public class EntityArmorStand {

    private final Class<?> mainClass;
    private final Object entity;
    private final Object entityDataWatcher;
    private final int entityID;
    /**
     * Latest changed metadata item per label, such as Invisible or NameChange; this is what
     * getMetadataPacket sends.
     */
    private final DataWatcher dataWatcher;
    private HoloPacketData holoPacketData;
    private Location location;
    private String originalName;
    /**
     * Holds the NMS watcher's update flag as read by the most recent updateMeta call.
     */
    private boolean ready;

    @SneakyThrows
    public EntityArmorStand(SnakeWorld snakeWorld) {
        this.location = snakeWorld.getLocation();
        mainClass = Statics.getNMS("EntityArmorStand");
        originalName = "Snake Armor Stand";
        dataWatcher = new DataWatcher();

        // Takes the first enum constant whose name is contained in the version string; if none
        // matches, the field stays null and Validate.notNull below throws
        // IllegalArgumentException.
        for (HoloPacketData data : HoloPacketData.values()) {
            if (Statics.version.contains(data.name())) {
                holoPacketData = data;
                break;
            }
        }

        Validate.notNull(holoPacketData, "Your Minecraft version isn't supported. If you may think this is an error, please report it using https://discord.example/");

        // Versions listed in oldArmorStand use the World-only constructor; newer ones also need
        // the ARMOR_STAND entity type, read from a static field, hence get(null).
        if (Statics.oldArmorStand.contains(Statics.version)) {
            entity = mainClass.getConstructor(Statics.getNMS("World")).newInstance(snakeWorld.getWorld());
        } else {
            Class<?> entityTypes = Statics.getNMS("EntityTypes");
            Object armorStand = entityTypes.getField("ARMOR_STAND").get(null);
            entity = mainClass.getConstructor(entityTypes, Statics.getNMS("World")).newInstance(armorStand, snakeWorld.getWorld());
        }

        // Cached once here because every updateMeta call reads this watcher's dirty flag and
        // changed list.
        entityDataWatcher = mainClass.getMethod("getDataWatcher").invoke(entity);

        entityID = (int) entity.getClass().getMethod("getId").invoke(entity);

        // Both calls need entity and entityDataWatcher set first; setCustomName also runs
        // updateMeta, so the default name may be stored under NameChange.
        setLocation(location);

        setCustomName();
    }

    public int getID() {
        return entityID;
    }

    @SneakyThrows
    public void setLocation(Location location) {
        this.location = location;

        // The entity is placed 0.5 lower than requested, e.g. y 64.3 becomes 63.8; x, z, yaw and
        // pitch pass through, and the stored location keeps the original y.
        BigDecimal y = BigDecimal.valueOf(location.clone().getY()).subtract(BigDecimal.valueOf(0.5));

        getEntityClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class).invoke(getEntity(), location.getX(), y.doubleValue(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @SneakyThrows
    public void setInvisible(boolean invisible) {
        getEntityClass().getMethod("setInvisible", boolean.class).invoke(getEntity(), invisible);
        updateMeta("Invisible");
    }

    /**
     * Writes the noclip field directly through PacketHelper rather than calling a setter method.
     */
    public void setNoClip(boolean invisible) {
        PacketHelper.setValue(entity, "noclip", invisible);
        updateMeta("NoClip");
    }

    @SneakyThrows
    public void setSmall(boolean invisible) {
        getEntityClass().getMethod("setSmall", boolean.class).invoke(getEntity(), invisible);
        updateMeta("Small");
    }

    @SneakyThrows
    public void setGravity(boolean invisible) {
        getEntityClass().getMethod("setGravity", boolean.class).invoke(getEntity(), invisible);
        updateMeta("Gravity");
    }

    @SneakyThrows
    public void setBasePlate(boolean invisible) {
        getEntityClass().getMethod("setBasePlate", boolean.class).invoke(getEntity(), invisible);
        updateMeta("BasePlate");
    }

    /**
     * The marker method name varies by version, so it is taken from holoPacketData.
     */
    @SneakyThrows
    public void setMarker(boolean invisible) {
        getEntityClass().getMethod(holoPacketData.getMarkerName(), boolean.class).invoke(getEntity(), invisible);
        updateMeta("Marker");
    }

    @SneakyThrows
    public void setCustomNameVisible(boolean visible) {
        getEntityClass().getMethod("setCustomNameVisible", boolean.class).invoke(getEntity(), visible);
        updateMeta("VisibleName");
    }

    @SneakyThrows
    public void setArms(boolean invisible) {
        getEntityClass().getMethod("setArms", boolean.class).invoke(getEntity(), invisible);
        updateMeta("Arms");
    }

    /**
     * Reapplies originalName; setOriginalName alone changes only the field, not the entity.
     */
    public void setCustomName() {
        setCustomName(getOriginalName());
    }

    @SneakyThrows
    public void setCustomName(String customName) {
        // Versions in legacyVersions take a plain String; others wrap the text in a
        // ChatComponentText and look the setter up with the IChatBaseComponent parameter type so
        // the signature matches.
        if (Statics.legacyVersions.contains(Statics.version)) {
            getEntityClass().getMethod("setCustomName", String.class).invoke(getEntity(), customName);
        } else {
            Class<?> chatComponent = Statics.getNMS("IChatBaseComponent");
            Class<?> chatComponentText = Statics.getNMS("ChatComponentText");

            Object object = chatComponentText.getConstructor(String.class).newInstance(customName);
            getEntityClass().getMethod("setCustomName", chatComponent).invoke(getEntity(), object);
        }
        updateMeta("NameChange");
    }

    /**
     * Includes every item stored so far, not just the last change, in a list rebuilt on each call.
     */
    public SnakePacket getMetadataPacket() {
        return new UpdateMetadataPacket(getID(), dataWatcher.build());
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public Class<?> getEntityClass() {
        return entity.getClass();
    }

    public SnakePacket getSpawn() {
        return new EntityLivingSpawnPacket(entity);
    }

    public SnakePacket getDestroy() {
        return new EntityLivingDestroyPacket(getID());
    }

    /**
     * Only the first label is used and it must exist whenever an item is stored. If the changed
     * list holds zero or several items, nothing is stored and any older item under that label is
     * kept.
     */
    @SneakyThrows
    private void updateMeta(String... key) {
        // The dirty-flag field name differs by version and comes from holoPacketData.
        ready = PacketHelper.getValue(entityDataWatcher, holoPacketData.getWatchUpdate(), Boolean.class);

        if (ready) {
            Console.debug(originalName, "Updated MetaData");

            List list = (List) entityDataWatcher.getClass()
                    .getMethod(holoPacketData.getWatchList()).invoke(entityDataWatcher);


            if (list.size() == 1) {
                getDataWatcher().add(key[0], list.get(0));
            }
        }
    }

    public Class<?> getMainClass() {
        return mainClass;
    }

    public Object getEntity() {
        return entity;
    }

    public Object getEntityDataWatcher() {
        return entityDataWatcher;
    }

    public int getEntityID() {
        return entityID;
    }

    public DataWatcher getDataWatcher() {
        return dataWatcher;
    }

    public HoloPacketData getHoloPacketData() {
        return holoPacketData;
    }

    public Location getLocation() {
        return location;
    }

    public String getOriginalName() {
        return originalName;
    }

    public boolean isReady() {
        return ready;
    }


}
