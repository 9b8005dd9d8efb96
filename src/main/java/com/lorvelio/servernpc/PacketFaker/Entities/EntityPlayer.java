/*
 * Creates an NMS player entity by reflection from wrapped server, world, interact manager and game
 * profile objects, optionally forcing its entity id. Position and glowing are changed through
 * reflected setters; the glowing method name comes from the supplied PersonPacketData, and that
 * call only happens on versions listed in glowingEffect.
 */
package com.lorvelio.servernpc.PacketFaker.Entities;

import com.lorvelio.servernpc.NPC.Utilities.PersonPacketData;
import com.lorvelio.servernpc.PacketFaker.Server.SnakeInteractManager;
import com.lorvelio.servernpc.PacketFaker.Server.SnakeServer;
import com.lorvelio.servernpc.PacketFaker.Server.SnakeWorld;
import com.lorvelio.servernpc.Utils.Statics;
import com.mojang.authlib.GameProfile;

import lombok.SneakyThrows;
import org.bukkit.Location;

public class EntityPlayer {

    private Class<?> mainClass;
    private Object entity;
    private int entityID;
    private PersonPacketData personPacketData;

    /**
     * Passing 0 as the id keeps the id the server assigned.
     */
    public EntityPlayer(SnakeServer minecraftServer, SnakeWorld world, SnakeInteractManager interactManager, PersonPacketData packetData, GameProfile gameProfile) {
        this(minecraftServer, world, interactManager, packetData, gameProfile, 0);
    }

    @SneakyThrows
    public EntityPlayer(SnakeServer minecraftServer, SnakeWorld world, SnakeInteractManager interactManager, PersonPacketData packetData, GameProfile gameProfile, int ID) {
        mainClass = Statics.getNMS("EntityPlayer");
        this.personPacketData = packetData;

        entity = mainClass.getConstructor(Statics.getNMS("MinecraftServer"), Statics.getNMS("WorldServer"), GameProfile.class, Statics.getNMS("PlayerInteractManager"))
                .newInstance(minecraftServer.getServer(), world.getWorld(), gameProfile, interactManager.getInteractManager());

        // A nonzero ID overwrites the entity's id field so the cached entityID matches it; 0 reads
        // the assigned id through getId instead.
        if (ID != 0) {
            Statics.setValue(entity, "id", ID);
            entityID = ID;
        } else {
            entityID = (int) getEntityClass().getMethod("getId").invoke(getEntity());
        }

    }

    @SneakyThrows
    public void setLocation(Location location) {
        // Unlike the armor stand and bat, y is passed unchanged.
        getEntityClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class).invoke(getEntity(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    @SneakyThrows
    public void setGlowing(boolean glow) {
        // On versions not listed, the call is skipped silently and the glowing state stays as it
        // was.
        if (Statics.glowingEffect.contains(Statics.version)) {
            getEntityClass().getMethod(personPacketData.getGlowing(), boolean.class).invoke(getEntity(), glow);
        }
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

    public PersonPacketData getPersonPacketData() {
        return personPacketData;
    }
}
