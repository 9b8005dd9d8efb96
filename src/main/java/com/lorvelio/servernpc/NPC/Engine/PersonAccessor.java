/*
 * Wraps one player-shaped NPC that exists only as packets sent to clients, and keeps its fake
 * server objects, profile and ready-built packets together. The Java constructor builds the game
 * profile, picks the PersonPacketData entry that matches the running server version, schedules the
 * hologram spawn, then calls constructor(location), which creates the entity and the packets that
 * wrap it. The other methods build or reuse those packets and either broadcast them to every
 * online player in the NPC's world or send them to one player. Calling delete() drops most of
 * these references and sets isDeleted, so later calls that reach npcEntity or the cached packets
 * fail.
 */
package com.lorvelio.servernpc.NPC.Engine;

import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.NPC.FixedTeams.ScorePacket;
import com.lorvelio.servernpc.NPC.Utilities.ItemSlot;
import com.lorvelio.servernpc.NPC.Utilities.NPCSettings;
import com.lorvelio.servernpc.NPC.Utilities.PersonPacketData;
import com.lorvelio.servernpc.PacketFaker.Data.NPCDataWatcher;
import com.lorvelio.servernpc.PacketFaker.Entities.EntityBat;
import com.lorvelio.servernpc.PacketFaker.Entities.EntityPlayer;
import com.lorvelio.servernpc.PacketFaker.Server.SnakeInteractManager;
import com.lorvelio.servernpc.PacketFaker.Server.SnakeServer;
import com.lorvelio.servernpc.PacketFaker.Server.SnakeWorld;
import com.lorvelio.servernpc.Packets.Animations.EntityAnimationPacket;
import com.lorvelio.servernpc.Packets.Entity.AttachEntityPacket;
import com.lorvelio.servernpc.Packets.Entity.EntityDestroyPacket;
import com.lorvelio.servernpc.Packets.Entity.EntityEquipmentPacket;
import com.lorvelio.servernpc.Packets.Entity.EntityInfoPacket;
import com.lorvelio.servernpc.Packets.Entity.EntityLivingSpawnPacket;
import com.lorvelio.servernpc.Packets.Entity.EntityMetadataPacket;
import com.lorvelio.servernpc.Packets.Entity.EntitySpawnPacket;
import com.lorvelio.servernpc.Packets.Queue.SnakePacketQueue;
import com.lorvelio.servernpc.Packets.SnakePacket;
import com.lorvelio.servernpc.Packets.Teleport.EntityLookPacket;
import com.lorvelio.servernpc.Packets.Teleport.EntityTeleportPacket;
import com.lorvelio.servernpc.Packets.Teleport.HeadRotationPacket;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Skins.SkinData;
import com.lorvelio.servernpc.Utils.Lang;
import com.lorvelio.servernpc.Utils.PacketHelper;
import com.lorvelio.servernpc.Utils.Statics;
import com.lorvelio.servernpc.Utils.XSeries.XMaterial;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.Lombok;
import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@Data
public abstract class PersonAccessor {
    /**
     * This is the name passed in at construction. updateGameProfile and cloneProfile build a new
     * profile but do not change this field, so it can differ from gameProfile's name.
     */
    private String profileName;
    private UUID uuid;
    private boolean isDeleted;
    /**
     * This starts as the cached id from the caller, where 0 means none. constructor() then
     * overwrites it with the id the built entity reports.
     */
    private int entityID;
    /**
     * This is the NPC's home position. It is the world used by broadcastPacket and the pose that
     * resetEntityLook goes back to. teleportEntity moves only the entity, not this field.
     */
    private Location location;
    private NPCSettings npcSettings;
    /**
     * This is chosen once in the Java constructor by matching enum constant names against the
     * server version string. It must be set before constructor() runs, because the interact
     * manager, entity and watcher all take it.
     */
    private PersonPacketData personPacketData;
    
    private SnakeServer nmsServer;
    private SnakeWorld nmsWorld;
    private SnakeInteractManager playerInteractManager;
    private EntityPlayer npcEntity;
    /**
     * This is used only by setSeated(false), which reads its entity id to destroy it. Nothing in
     * this class creates it, so it must be supplied through setEntityBat before unseating.
     */
    private EntityBat entityBat;
    private NPCDataWatcher npcWatcher;
    private GameProfile gameProfile;
    
    /**
     * These are built once per constructor() call from the current npcEntity and reused for every
     * send. After the entity is replaced or changed, they must be rebuilt, and setGlowing does
     * this for metadata.
     */
    private EntitySpawnPacket spawnPacket;
    private EntityMetadataPacket entityMetadata;
    private EntityInfoPacket addTablistPacket;
    private EntityInfoPacket removeTablistPacket;
    private EntityDestroyPacket despawnPacket;
    private EntityAnimationPacket swingArmPacket;
    /**
     * seatedSpawnPacket, seatedAttachPacket and seatedRotation are never filled by constructor().
     * They hold values only when set through their setters, and setSeated(true) sends them as they
     * are.
     */
    private EntityLivingSpawnPacket seatedSpawnPacket;
    private AttachEntityPacket seatedAttachPacket;
    private HeadRotationPacket rotationPacket;
    private HeadRotationPacket seatedRotation;
    
    /**
     * This may be null. The Java constructor spawns it on the main thread, and delete() deletes it
     * and clears the field.
     */
    private SnakeHologram hologram;
    
    /**
     * location must not be null, while skinData and snakeHologram may be. If cachedEntityID is 0,
     * the entity gets a fresh id. If it is nonzero, that id is passed to the entity so the NPC
     * keeps the same client-side id.
     */
    public PersonAccessor(ServerNPC base, String name, UUID uuid, @Nullable final SkinData skinData, @NonNull Location location, final NPCSettings npcSettings, @Nullable SnakeHologram snakeHologram, int cachedEntityID) {
        this.profileName = name;
        this.uuid = uuid;
        // The profile has to exist before constructor() runs, because createEntity hands
        // this.gameProfile to the new EntityPlayer.
        this.gameProfile = this.getGameProfile(this.profileName, this.uuid, skinData);
        this.npcSettings = npcSettings;
        this.hologram = snakeHologram;
        this.entityID = cachedEntityID;
        
        // This takes the first enum constant, in declaration order, whose name appears anywhere in
        // Statics.version. If two names could both match, the earlier one wins. If none matches,
        // personPacketData stays null and that null reaches every object built in constructor().
        for (PersonPacketData packetData : PersonPacketData.values()) {
            if (Statics.version.contains(packetData.name())) {
                this.personPacketData = packetData;
                break;
            }
        }
        
        // The hologram spawn is put on the Bukkit scheduler, so it runs on the main server thread
        // on a later tick, not inside this constructor. The lambda reads the hologram field when
        // it runs, so if delete() has cleared the field by then, nothing spawns.
        Bukkit.getScheduler().runTask(base, () -> {
            if (hologram != null) {
                hologram.spawn();
            }
        });
        
        // This must be the last step, because constructor() depends on personPacketData,
        // gameProfile, npcSettings and entityID, which are all set above.
        this.constructor(location);
    }
    
    /**
     * This can be called again to rebuild the NPC at a new location. Each call replaces the fake
     * server, world, interact manager, entity, watcher and most cached packets. The order matters:
     * the entity must exist before the watcher and packets that take it, and the id must be read
     * back from the entity before despawnPacket is built.
     */
    public void constructor(Location location) {
        this.location = location;
        this.nmsServer = new SnakeServer();
        this.nmsWorld = new SnakeWorld(location);
        this.playerInteractManager = new SnakeInteractManager(this.personPacketData, this.nmsWorld);
        // createEntity reads this.location, which is assigned above, and this.entityID, which
        // decides whether a cached id is reused.
        this.createEntity();
        this.npcWatcher = new NPCDataWatcher(this.npcEntity, this.personPacketData);
        this.spawnPacket = new EntitySpawnPacket(this.npcEntity);
        // This replaces whatever id was cached with the id the entity actually carries. Later
        // rebuilds then pass this nonzero value back in and keep the same id.
        this.entityID = this.npcEntity.getEntityID();
        this.entityMetadata = new EntityMetadataPacket(this.npcEntity, this.npcWatcher);
        this.addTablistPacket = new EntityInfoPacket(EntityInfoPacket.EntityInfoAction.ADD_PLAYER, this.npcEntity);
        this.removeTablistPacket = new EntityInfoPacket(EntityInfoPacket.EntityInfoAction.REMOVE_PLAYER, this.npcEntity);
        // The head rotation packet is built from the location given here, so it keeps that yaw
        // even after rotateHead or teleportEntity send other poses.
        this.rotationPacket = new HeadRotationPacket(this.npcEntity.getEntity(), location);
        // Animation 0 is fixed into this cached packet. sendAnimation builds a new packet for any
        // other value.
        this.swingArmPacket = new EntityAnimationPacket(this.npcEntity, 0);
        // The destroy packet holds an array with only the NPC's id. The seat entity is destroyed
        // separately in setSeated(false).
        this.despawnPacket = new EntityDestroyPacket(new int[]{npcEntity.getEntityID()});
    }
    
    // Sends the packet to every online player in the NPC's world
    protected void broadcastPacket(SnakePacket packet) {
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            Player player = onlinePlayer;
            // This compares the NPC's stored location world with each player's world using equals.
            // Players in other worlds are skipped, and if location or its world is null, this line
            // throws before anything is sent.
            if (!(this.getWorld()).equals(player.getWorld())) {
                continue;
            }
            PacketHelper.sendPacket(player, packet);
        }
    }
    
    public void createEntity() {
        // The value 0 is the sentinel for "no cached id", so the entity is built without an
        // explicit id. Any other value, including a negative one, is passed through as the id to
        // reuse.
        if (this.entityID != 0) {
            this.npcEntity = new EntityPlayer(this.nmsServer, this.nmsWorld, this.playerInteractManager, this.personPacketData, this.gameProfile, this.entityID);
        } else {
            this.npcEntity = new EntityPlayer(this.nmsServer, this.nmsWorld, this.playerInteractManager, this.personPacketData, this.gameProfile);
        }
        // The entity's position and glow flag are set right away, so the spawn and metadata
        // packets built next in constructor() already carry them.
        this.npcEntity.setLocation(this.location);
        this.npcEntity.setGlowing(this.npcSettings.isGlowing());
    }
    
    /**
     * When seated, this sends the seat spawn, then its rotation, then the attach packet, so the
     * client has the seat entity before the attach refers to it. When unseated, it destroys the
     * entity whose id entityBat reports and sends a teleport built from npcEntity's current
     * position, so the NPC's own position is resent after it leaves the seat.
     */
    public void setSeated(boolean seated) {
        if (!seated) {
            this.broadcastPacket(new EntityDestroyPacket(new int[]{this.entityBat.getEntityID()}));
            this.broadcastPacket(new EntityTeleportPacket(this.npcEntity));
            return;
        }
        this.broadcastPacket(this.seatedSpawnPacket);
        this.broadcastPacket(this.seatedRotation);
        this.broadcastPacket(this.seatedAttachPacket);
    }
    
    /**
     * This swaps only the stored profile. The existing npcEntity and the packets built from it are
     * left as they are. To make clients see the new name or skin, constructor(location) has to run
     * again so the entity is rebuilt with this profile.
     */
    public void updateGameProfile(String name, UUID uuid, @Nullable final SkinData skinData) {
        this.setGameProfile(this.getGameProfile(name, uuid, skinData));
    }
    
    /**
     * Builds a profile with the given UUID and name that carries a "textures" property.
     */
    private GameProfile getGameProfile(String name, UUID uuid, @Nullable final SkinData skinData) {
        // When skin data is given, its value and signature go into the "textures" property
        // unchanged. No check is made here that they are non-null or that they match each other.
        if (skinData != null) {
            GameProfile profile = new GameProfile(uuid, name);
            profile.getProperties().put("textures", new Property("textures", skinData.getValue(), skinData.getSignature()));
            return profile;
        }
        // Without skin data, the profile uses the given UUID and name with this fixed texture.
        GameProfile profile = new GameProfile(uuid, name);
        profile.getProperties().put("textures", new Property("textures", "eyJ0aW1lc3RhbXAiOjE1MTUzMzczNTExMjksInByb2ZpbGVJZCI6Ijg2NjdiYTcxYjg1YTQwMDRhZjU0NDU3YTk3MzRlZWQ3IiwicHJvZmlsZU5hbWUiOiJTdGV2ZSIsInNpZ25hdHVyZVJlcXVpcmVkIjp0cnVlLCJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDU2ZWVjMWMyMTY5YzhjNjBhN2FlNDM2YWJjZDJkYzU0MTdkNTZmOGFkZWY4NGYxMTM0M2RjMTE4OGZlMTM4In0sIkNBUEUiOnsidXJsIjoiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS9iNzY3ZDQ4MzI1ZWE1MzI0NTYxNDA2YjhjODJhYmJkNGUyNzU1ZjExMTUzY2Q4NWFiMDU0NWNjMiJ9fX0", "oQHxJ9U7oi/JOeC5C9wtLcoqQ/Uj5j8mfSLaPo/zMQ1GP/IjB+pFmfy5JOOaX94Ia98QmLLd+AYacnja60DhO9ljrTtL/tM7TbXdWMWW7A2hJkEKNH/wnBkSIm0EH8WhH+m9+82pkTB3h+iDGHyc+Qb9tFXWLiE8wvdSrgDHPHuQAOgGw6BfuhdSZmv2PGWXUG02Uvk6iQ7ncOIMRWFlWCsprpOw32yzWLSD8UeUUio6SlUyuBIO+nJKmTRWHnHJgTLqgmEqBRg0B3GdML0BncMlMHq/qe9x6gTlDCJATLTFJg4kDEF+kUa4+P0BDdPFrgApFUeK4Bz1w7Qxls4zKQQJNJw58nhvKk/2yQnFOOUqfRx/DeIDLCGSTEJr4VjKIVThnvkocUDsH8DLk4/Xt9qKWh3ZxXtxoKPDvFP5iyxIOfZdkZu/H0qlgRTqF8RP8AnXf2lgnarfty8G7q7/4KQwWC1CIn9MmaMwv3MdFDlwdAjHhvpyBYYTnL11YDBSUg3b6+QmrWWm1DXcHrwkcS0HI82VHYdg8uixzN57B3DGRSlh2qBWHJTb0zF8uryveCZppHl/ULa/2vAt6XRXURniWU4cTQKQAGqjByhWSbUM0XHFgcuKjGFVlJ4HEzBiXgY3PtRF6NzfsUZ2gQI9o12x332USZiluYrf+OLhCa8="));
        return profile;
    }
    
    /**
     * This builds one queued equipment packet for the given player for each slot whose item is not
     * AIR, in the order helmet, chest, legs, boots, main hand, then second hand. For example, with
     * only a helmet and a main-hand item set, the list holds two entries, HELMET then HAND. The
     * settings must return non-null ItemStacks for every slot, because getType() is called on each
     * one, so empty slots should hold AIR.
     */
    protected java.util.List<SnakePacketQueue> setEquipment(Player player) {
        ItemStack helmet = this.getNpcSettings().getHelmet();
        ItemStack chestplate = this.getNpcSettings().getChest();
        ItemStack leggings = this.getNpcSettings().getLeggs();
        ItemStack boots = this.getNpcSettings().getBoots();
        ItemStack hand = this.getNpcSettings().getMainHand();
        // This returns a new mutable list on every call, so callers can add to it or reorder it.
        java.util.List<SnakePacketQueue> snakePacketQueues = com.google.common.collect.Lists.newArrayList();
        
        // The check compares the Material from XMaterial.AIR with the item's type. Only an item
        // whose type is that exact Material is skipped.
        if (!helmet.getType().equals(XMaterial.AIR.parseMaterial())) {
            snakePacketQueues.add(new SnakePacketQueue(this.getEquip(ItemSlot.HELMET, helmet), player, false, 0));
        }
        if (!chestplate.getType().equals(XMaterial.AIR.parseMaterial())) {
            snakePacketQueues.add(new SnakePacketQueue(this.getEquip(ItemSlot.CHESTPLATE, chestplate), player, false, 0));
        }
        if (!leggings.getType().equals(XMaterial.AIR.parseMaterial())) {
            snakePacketQueues.add(new SnakePacketQueue(this.getEquip(ItemSlot.LEGGINGS, leggings), player, false, 0));
        }
        if (!boots.getType().equals(XMaterial.AIR.parseMaterial())) {
            snakePacketQueues.add(new SnakePacketQueue(this.getEquip(ItemSlot.BOOTS, boots), player, false, 0));
        }
        if (!hand.getType().equals(XMaterial.AIR.parseMaterial())) {
            snakePacketQueues.add(new SnakePacketQueue(this.getEquip(ItemSlot.HAND, hand), player, false, 0));
        }
        // The second-hand slot is only added when the running version string is not in
        // Statics.oneHandVersions. On versions in that set, the second-hand setting is never read.
        if (!Statics.oneHandVersions.contains(Statics.version)) {
            ItemStack mainhand = this.getNpcSettings().getSecondHand();
            if (!mainhand.getType().equals(XMaterial.AIR.parseMaterial())) {
                // This copies the item with Bukkit's ItemStack copy constructor before wrapping it
                // in the HAND2 packet, so the packet does not hold the settings' own instance.
                ItemStack itemStack = new ItemStack(mainhand);
                snakePacketQueues.add(new SnakePacketQueue(this.getEquip(ItemSlot.HAND2, itemStack), player, false, 0));
            }
        }
        return snakePacketQueues;
    }
    
    /**
     * This returns a packet for the current npcEntity without sending it. setEquipment uses it to
     * queue per-player packets.
     */
    public SnakePacket getEquip(ItemSlot slot, ItemStack item) {
        return new EntityEquipmentPacket(this.npcEntity, slot, item);
    }
    
    /**
     * This is the broadcast form of getEquip. It goes only to players who are in the NPC's world
     * at this moment.
     */
    public void equip(ItemSlot slot, ItemStack item) {
        this.broadcastPacket(new EntityEquipmentPacket(this.npcEntity, slot, item));
    }
    
    /**
     * This comes from the stored location, not from the entity. After teleportEntity it still
     * names the original world.
     */
    public World getWorld() {
        return this.location.getWorld();
    }
    
    /**
     * This reads the Bukkit player's server-side handle and its profile through reflection, then
     * copies every profile property, such as textures, into a new profile that uses the given uuid
     * and name. Only this.gameProfile changes, so the entity must be rebuilt before clients see
     * the cloned skin. Any reflection failure, including a missing method, is rethrown unwrapped
     * and unchecked through sneakyThrow.
     */
    public void cloneProfile(Player player, UUID uuid, String clientName) {
        try {
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            GameProfile profile = (GameProfile)handle.getClass().getMethod("getProfile").invoke(handle);
            GameProfile oldProfile = new GameProfile(uuid, clientName);
            // putAll copies the property entries into the new profile's own map. Later changes to
            // the player's profile map therefore do not show up here.
            oldProfile.getProperties().putAll(profile.getProperties());
            this.gameProfile = oldProfile;
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }
    
    /**
     * Index 0 is the body look packet and index 1 is the head rotation packet, as fixed by
     * getLookClosePackets. Both are sent to every player in the NPC's world.
     */
    public void rotateHead(float pitch, float yaw) {
        java.util.List<SnakePacket> packets = this.getLookClosePackets(pitch, yaw);
        this.broadcastPacket(packets.get(0));
        this.broadcastPacket(packets.get(1));
    }
    
    /**
     * This is the same as the broadcast form, but sent only to the given player. Other viewers
     * keep seeing the NPC's previous pose.
     */
    public void rotateHead(Player player, float pitch, float yaw) {
        java.util.List<SnakePacket> packets = this.getLookClosePackets(pitch, yaw);
        PacketHelper.sendPacket(player, packets.get(0));
        PacketHelper.sendPacket(player, packets.get(1));
    }
    
    /**
     * This clones the stored location so that setting pitch and yaw never changes this.location.
     * The stored pose stays the one resetEntityLook returns to. It always returns exactly two
     * packets, look first and head rotation second.
     */
    private java.util.List<SnakePacket> getLookClosePackets(float pitch, float yaw) {
        Location location = this.location.clone();
        location.setPitch(pitch);
        location.setYaw(yaw);
        
        EntityLookPacket entityLookPacket = new EntityLookPacket(this.npcEntity, location);
        HeadRotationPacket headRotationPacket = new HeadRotationPacket(this.npcEntity.getEntity(), location);
        return com.google.common.collect.Lists.newArrayList(entityLookPacket, headRotationPacket);
    }
    
    /**
     * The look and head packets are built from the target location before the entity is moved, and
     * the teleport packet is built after setLocation because it reads the entity's position.
     * this.location is not changed, so broadcastPacket still filters by the original world and
     * resetEntityLook still returns to the original pose.
     */
    public void teleportEntity(Location location) {
        EntityLookPacket entityLookPacket = new EntityLookPacket(this.npcEntity, location);
        HeadRotationPacket headRotationPacket = new HeadRotationPacket(this.npcEntity.getEntity(), location);
        this.npcEntity.setLocation(location);
        EntityTeleportPacket teleportPacket = new EntityTeleportPacket(this.npcEntity);
        this.broadcastPacket(entityLookPacket);
        this.broadcastPacket(headRotationPacket);
        this.broadcastPacket(teleportPacket);
    }
    
    /**
     * This sends the pose stored in this.location, which undoes rotateHead for every viewer in the
     * NPC's world. It does not undo a teleportEntity move, because the position itself is not
     * resent.
     */
    public void resetEntityLook() {
        EntityLookPacket entityLookPacket = new EntityLookPacket(this.npcEntity, this.location);
        HeadRotationPacket headRotationPacket = new HeadRotationPacket(this.npcEntity.getEntity(), this.location);
        this.broadcastPacket(entityLookPacket);
        this.broadcastPacket(headRotationPacket);
    }
    
    /**
     * This sets the flag on the entity first, then sends the scoreboard entry that carries the
     * glow colour, then sends metadata from a new watcher. A new watcher is needed so the packet
     * reads the changed flag. The cached entityMetadata packet is not replaced.
     */
    public void setGlowing(Boolean glowing) {
        this.getNpcEntity().setGlowing(glowing);
        this.updateScore();
        this.broadcastPacket(new EntityMetadataPacket(this.getNpcEntity(), new NPCDataWatcher(this.getNpcEntity(), this.getPersonPacketData())));
    }
    
    /**
     * The scoreboard entry name is the first min(length, 5) characters of the profile name
     * followed by five characters from Statics.randomString. For example, "Bob" gives "Bob" plus 5
     * characters, 8 in total, and "Alexander" gives "Alexa" plus 5 characters, 10 in total. The
     * full profile name is the only entry added. A profile with a null name throws on length().
     */
    public void updateScore() {
        java.util.Collection<String> entries = com.google.common.collect.Lists.newArrayList();
        entries.add(this.getGameProfile().getName());
        int charsAllowed = Math.min(this.getGameProfile().getName().length(), 5);
        new ScorePacket(this.getGameProfile().getName().substring(0, charsAllowed) + Statics.randomString(5, true, true), Statics.c(Lang.SCOREBOARD_PREFIX), Statics.c(Lang.SCOREBOARD_SUFFIX), this.getNpcSettings().getGlowingColor(), 0, this.getNpcSettings().isNameTag(), entries).send();
    }
    
    /**
     * The animation id is passed through unchanged in a new packet, so callers can play any
     * animation, not only the arm swing held in swingArmPacket.
     */
    public void sendAnimation(int animation) {
        this.broadcastPacket(new EntityAnimationPacket(this.npcEntity, animation));
    }
    
    /**
     * This only removes the NPC from the given player's tab list. The entity stays spawned for
     * that player.
     */
    public void hideName(Player player) {
        PacketHelper.sendPacket(player, this.getRemoveTablistPacket());
    }
    
    /**
     * This drops the entity, profile, fake server objects, watcher and most cached packets. It
     * keeps location, npcSettings, entityBat, despawnPacket, swingArmPacket and the seated
     * packets. Callers must check isDeleted before other calls, because methods that use npcEntity
     * or gameProfile will throw once these are null.
     */
    public void delete() {
        this.personPacketData = null;
        this.nmsServer = null;
        this.nmsWorld = null;
        this.playerInteractManager = null;
        this.npcEntity = null;
        this.npcWatcher = null;
        this.gameProfile = null;
        this.spawnPacket = null;
        this.entityMetadata = null;
        this.addTablistPacket = null;
        this.removeTablistPacket = null;
        this.rotationPacket = null;
        this.isDeleted = true;
        // The hologram is deleted before the field is cleared, so its own cleanup runs at most
        // once here. A null hologram is skipped.
        if (this.hologram != null) {
            this.getHologram().delete();
        }
        this.hologram = null;
    }
    
    public void setProfileName(final String profileName) {
        this.profileName = profileName;
    }
    
    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }
    
    public void setDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    /**
     * This only stores the value. It takes effect when constructor() or createEntity() next builds
     * the entity, and constructor() then overwrites it with the entity's id.
     */
    public void setEntityID(final int entityID) {
        this.entityID = entityID;
    }
    
    /**
     * This changes the home position and the world used for broadcasts. It does not move the
     * entity or rebuild any packet, so clients see no change until something is resent.
     */
    public void setLocation(final Location location) {
        this.location = location;
    }
    
    public void setNpcSettings(final NPCSettings npcSettings) {
        this.npcSettings = npcSettings;
    }
    
    public void setPersonPacketData(final PersonPacketData personPacketData) {
        this.personPacketData = personPacketData;
    }
    
    public void setNmsServer(final SnakeServer nmsServer) {
        this.nmsServer = nmsServer;
    }
    
    public void setNmsWorld(final SnakeWorld nmsWorld) {
        this.nmsWorld = nmsWorld;
    }
    
    public void setPlayerInteractManager(final SnakeInteractManager playerInteractManager) {
        this.playerInteractManager = playerInteractManager;
    }
    
    /**
     * Swapping the entity here leaves every cached packet still built from the previous entity
     * until constructor() runs again.
     */
    public void setNpcEntity(final EntityPlayer npcEntity) {
        this.npcEntity = npcEntity;
    }
    
    public void setEntityBat(final EntityBat entityBat) {
        this.entityBat = entityBat;
    }
    
    public void setNpcWatcher(final NPCDataWatcher npcWatcher) {
        this.npcWatcher = npcWatcher;
    }
    
    /**
     * This is the plain setter that updateGameProfile goes through. Like that method, it does not
     * touch the entity already built.
     */
    public void setGameProfile(final GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }
    
    public void setSpawnPacket(final EntitySpawnPacket spawnPacket) {
        this.spawnPacket = spawnPacket;
    }
    
    public void setEntityMetadata(final EntityMetadataPacket entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
    
    public void setAddTablistPacket(final EntityInfoPacket addTablistPacket) {
        this.addTablistPacket = addTablistPacket;
    }
    
    public void setRemoveTablistPacket(final EntityInfoPacket removeTablistPacket) {
        this.removeTablistPacket = removeTablistPacket;
    }
    
    public void setDespawnPacket(final EntityDestroyPacket despawnPacket) {
        this.despawnPacket = despawnPacket;
    }
    
    public void setSwingArmPacket(final EntityAnimationPacket swingArmPacket) {
        this.swingArmPacket = swingArmPacket;
    }
    
    public void setSeatedSpawnPacket(final EntityLivingSpawnPacket seatedSpawnPacket) {
        this.seatedSpawnPacket = seatedSpawnPacket;
    }
    
    public void setSeatedAttachPacket(final AttachEntityPacket seatedAttachPacket) {
        this.seatedAttachPacket = seatedAttachPacket;
    }
    
    public void setRotationPacket(final HeadRotationPacket rotationPacket) {
        this.rotationPacket = rotationPacket;
    }
    
    public void setSeatedRotation(final HeadRotationPacket seatedRotation) {
        this.seatedRotation = seatedRotation;
    }
    
    public void setHologram(final SnakeHologram hologram) {
        this.hologram = hologram;
    }
    
    /**
     * Two accessors are equal only when all 25 fields match, including entities, profiles and
     * packets, each compared with its own equals. Each labelled block breaks to the next check
     * when both values are null or equal. Falling out of a block returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PersonAccessor)) {
            return false;
        }
        final PersonAccessor other = (PersonAccessor)o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass overrides
        // canEqual to reject plain PersonAccessor instances.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$profileName = this.getProfileName();
        final Object other$profileName = other.getProfileName();
        profileNameCheck: {
            if (this$profileName == null) {
                if (other$profileName == null) {
                    break profileNameCheck;
                }
            }
            else if (this$profileName.equals(other$profileName)) {
                break profileNameCheck;
            }
            return false;
        }
        final Object this$uuid = this.getUuid();
        final Object other$uuid = other.getUuid();
        uuidCheck: {
            if (this$uuid == null) {
                if (other$uuid == null) {
                    break uuidCheck;
                }
            }
            else if (this$uuid.equals(other$uuid)) {
                break uuidCheck;
            }
            return false;
        }
        // The boolean and the int id are compared directly. Every other field goes through the
        // null-safe block pattern.
        if (this.isDeleted() != other.isDeleted()) {
            return false;
        }
        if (this.getEntityID() != other.getEntityID()) {
            return false;
        }
        final Object this$location = this.getLocation();
        final Object other$location = other.getLocation();
        locationCheck: {
            if (this$location == null) {
                if (other$location == null) {
                    break locationCheck;
                }
            }
            else if (this$location.equals(other$location)) {
                break locationCheck;
            }
            return false;
        }
        final Object this$npcSettings = this.getNpcSettings();
        final Object other$npcSettings = other.getNpcSettings();
        npcSettingsCheck: {
            if (this$npcSettings == null) {
                if (other$npcSettings == null) {
                    break npcSettingsCheck;
                }
            }
            else if (this$npcSettings.equals(other$npcSettings)) {
                break npcSettingsCheck;
            }
            return false;
        }
        final Object this$personPacketData = this.getPersonPacketData();
        final Object other$personPacketData = other.getPersonPacketData();
        personPacketDataCheck: {
            if (this$personPacketData == null) {
                if (other$personPacketData == null) {
                    break personPacketDataCheck;
                }
            }
            else if (this$personPacketData.equals(other$personPacketData)) {
                break personPacketDataCheck;
            }
            return false;
        }
        final Object this$nmsServer = this.getNmsServer();
        final Object other$nmsServer = other.getNmsServer();
        nmsServerCheck: {
            if (this$nmsServer == null) {
                if (other$nmsServer == null) {
                    break nmsServerCheck;
                }
            }
            else if (this$nmsServer.equals(other$nmsServer)) {
                break nmsServerCheck;
            }
            return false;
        }
        final Object this$nmsWorld = this.getNmsWorld();
        final Object other$nmsWorld = other.getNmsWorld();
        nmsWorldCheck: {
            if (this$nmsWorld == null) {
                if (other$nmsWorld == null) {
                    break nmsWorldCheck;
                }
            }
            else if (this$nmsWorld.equals(other$nmsWorld)) {
                break nmsWorldCheck;
            }
            return false;
        }
        final Object this$playerInteractManager = this.getPlayerInteractManager();
        final Object other$playerInteractManager = other.getPlayerInteractManager();
        playerInteractManagerCheck: {
            if (this$playerInteractManager == null) {
                if (other$playerInteractManager == null) {
                    break playerInteractManagerCheck;
                }
            }
            else if (this$playerInteractManager.equals(other$playerInteractManager)) {
                break playerInteractManagerCheck;
            }
            return false;
        }
        final Object this$npcEntity = this.getNpcEntity();
        final Object other$npcEntity = other.getNpcEntity();
        npcEntityCheck: {
            if (this$npcEntity == null) {
                if (other$npcEntity == null) {
                    break npcEntityCheck;
                }
            }
            else if (this$npcEntity.equals(other$npcEntity)) {
                break npcEntityCheck;
            }
            return false;
        }
        final Object this$entityBat = this.getEntityBat();
        final Object other$entityBat = other.getEntityBat();
        entityBatCheck: {
            if (this$entityBat == null) {
                if (other$entityBat == null) {
                    break entityBatCheck;
                }
            }
            else if (this$entityBat.equals(other$entityBat)) {
                break entityBatCheck;
            }
            return false;
        }
        final Object this$npcWatcher = this.getNpcWatcher();
        final Object other$npcWatcher = other.getNpcWatcher();
        npcWatcherCheck: {
            if (this$npcWatcher == null) {
                if (other$npcWatcher == null) {
                    break npcWatcherCheck;
                }
            }
            else if (this$npcWatcher.equals(other$npcWatcher)) {
                break npcWatcherCheck;
            }
            return false;
        }
        final Object this$gameProfile = this.getGameProfile();
        final Object other$gameProfile = other.getGameProfile();
        gameProfileCheck: {
            if (this$gameProfile == null) {
                if (other$gameProfile == null) {
                    break gameProfileCheck;
                }
            }
            else if (this$gameProfile.equals(other$gameProfile)) {
                break gameProfileCheck;
            }
            return false;
        }
        final Object this$spawnPacket = this.getSpawnPacket();
        final Object other$spawnPacket = other.getSpawnPacket();
        spawnPacketCheck: {
            if (this$spawnPacket == null) {
                if (other$spawnPacket == null) {
                    break spawnPacketCheck;
                }
            }
            else if (this$spawnPacket.equals(other$spawnPacket)) {
                break spawnPacketCheck;
            }
            return false;
        }
        final Object this$entityMetadata = this.getEntityMetadata();
        final Object other$entityMetadata = other.getEntityMetadata();
        entityMetadataCheck: {
            if (this$entityMetadata == null) {
                if (other$entityMetadata == null) {
                    break entityMetadataCheck;
                }
            }
            else if (this$entityMetadata.equals(other$entityMetadata)) {
                break entityMetadataCheck;
            }
            return false;
        }
        final Object this$addTablistPacket = this.getAddTablistPacket();
        final Object other$addTablistPacket = other.getAddTablistPacket();
        addTablistPacketCheck: {
            if (this$addTablistPacket == null) {
                if (other$addTablistPacket == null) {
                    break addTablistPacketCheck;
                }
            }
            else if (this$addTablistPacket.equals(other$addTablistPacket)) {
                break addTablistPacketCheck;
            }
            return false;
        }
        final Object this$removeTablistPacket = this.getRemoveTablistPacket();
        final Object other$removeTablistPacket = other.getRemoveTablistPacket();
        removeTablistPacketCheck: {
            if (this$removeTablistPacket == null) {
                if (other$removeTablistPacket == null) {
                    break removeTablistPacketCheck;
                }
            }
            else if (this$removeTablistPacket.equals(other$removeTablistPacket)) {
                break removeTablistPacketCheck;
            }
            return false;
        }
        final Object this$despawnPacket = this.getDespawnPacket();
        final Object other$despawnPacket = other.getDespawnPacket();
        despawnPacketCheck: {
            if (this$despawnPacket == null) {
                if (other$despawnPacket == null) {
                    break despawnPacketCheck;
                }
            }
            else if (this$despawnPacket.equals(other$despawnPacket)) {
                break despawnPacketCheck;
            }
            return false;
        }
        final Object this$swingArmPacket = this.getSwingArmPacket();
        final Object other$swingArmPacket = other.getSwingArmPacket();
        swingArmPacketCheck: {
            if (this$swingArmPacket == null) {
                if (other$swingArmPacket == null) {
                    break swingArmPacketCheck;
                }
            }
            else if (this$swingArmPacket.equals(other$swingArmPacket)) {
                break swingArmPacketCheck;
            }
            return false;
        }
        final Object this$seatedSpawnPacket = this.getSeatedSpawnPacket();
        final Object other$seatedSpawnPacket = other.getSeatedSpawnPacket();
        seatedSpawnPacketCheck: {
            if (this$seatedSpawnPacket == null) {
                if (other$seatedSpawnPacket == null) {
                    break seatedSpawnPacketCheck;
                }
            }
            else if (this$seatedSpawnPacket.equals(other$seatedSpawnPacket)) {
                break seatedSpawnPacketCheck;
            }
            return false;
        }
        final Object this$seatedAttachPacket = this.getSeatedAttachPacket();
        final Object other$seatedAttachPacket = other.getSeatedAttachPacket();
        seatedAttachPacketCheck: {
            if (this$seatedAttachPacket == null) {
                if (other$seatedAttachPacket == null) {
                    break seatedAttachPacketCheck;
                }
            }
            else if (this$seatedAttachPacket.equals(other$seatedAttachPacket)) {
                break seatedAttachPacketCheck;
            }
            return false;
        }
        final Object this$rotationPacket = this.getRotationPacket();
        final Object other$rotationPacket = other.getRotationPacket();
        rotationPacketCheck: {
            if (this$rotationPacket == null) {
                if (other$rotationPacket == null) {
                    break rotationPacketCheck;
                }
            }
            else if (this$rotationPacket.equals(other$rotationPacket)) {
                break rotationPacketCheck;
            }
            return false;
        }
        final Object this$seatedRotation = this.getSeatedRotation();
        final Object other$seatedRotation = other.getSeatedRotation();
        seatedRotationCheck: {
            if (this$seatedRotation == null) {
                if (other$seatedRotation == null) {
                    break seatedRotationCheck;
                }
            }
            else if (this$seatedRotation.equals(other$seatedRotation)) {
                break seatedRotationCheck;
            }
            return false;
        }
        // The last field returns the result directly, because nothing is left to check after it.
        final Object this$hologram = this.getHologram();
        final Object other$hologram = other.getHologram();
        if (this$hologram == null) {
            if (other$hologram == null) {
                return true;
            }
        }
        else if (this$hologram.equals(other$hologram)) {
            return true;
        }
        return false;
    }
    
    /**
     * Subclasses that add state can override this to return false for objects that are not their
     * own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PersonAccessor;
    }
    
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $profileName = this.getProfileName();
        result = result * 59 + (($profileName == null) ? 43 : $profileName.hashCode());
        final Object $uuid = this.getUuid();
        result = result * 59 + (($uuid == null) ? 43 : $uuid.hashCode());
        result = result * 59 + (this.isDeleted() ? 79 : 97);
        result = result * 59 + this.getEntityID();
        final Object $location = this.getLocation();
        result = result * 59 + (($location == null) ? 43 : $location.hashCode());
        final Object $npcSettings = this.getNpcSettings();
        result = result * 59 + (($npcSettings == null) ? 43 : $npcSettings.hashCode());
        final Object $personPacketData = this.getPersonPacketData();
        result = result * 59 + (($personPacketData == null) ? 43 : $personPacketData.hashCode());
        final Object $nmsServer = this.getNmsServer();
        result = result * 59 + (($nmsServer == null) ? 43 : $nmsServer.hashCode());
        final Object $nmsWorld = this.getNmsWorld();
        result = result * 59 + (($nmsWorld == null) ? 43 : $nmsWorld.hashCode());
        final Object $playerInteractManager = this.getPlayerInteractManager();
        result = result * 59 + (($playerInteractManager == null) ? 43 : $playerInteractManager.hashCode());
        final Object $npcEntity = this.getNpcEntity();
        result = result * 59 + (($npcEntity == null) ? 43 : $npcEntity.hashCode());
        final Object $entityBat = this.getEntityBat();
        result = result * 59 + (($entityBat == null) ? 43 : $entityBat.hashCode());
        final Object $npcWatcher = this.getNpcWatcher();
        result = result * 59 + (($npcWatcher == null) ? 43 : $npcWatcher.hashCode());
        final Object $gameProfile = this.getGameProfile();
        result = result * 59 + (($gameProfile == null) ? 43 : $gameProfile.hashCode());
        final Object $spawnPacket = this.getSpawnPacket();
        result = result * 59 + (($spawnPacket == null) ? 43 : $spawnPacket.hashCode());
        final Object $entityMetadata = this.getEntityMetadata();
        result = result * 59 + (($entityMetadata == null) ? 43 : $entityMetadata.hashCode());
        final Object $addTablistPacket = this.getAddTablistPacket();
        result = result * 59 + (($addTablistPacket == null) ? 43 : $addTablistPacket.hashCode());
        final Object $removeTablistPacket = this.getRemoveTablistPacket();
        result = result * 59 + (($removeTablistPacket == null) ? 43 : $removeTablistPacket.hashCode());
        final Object $despawnPacket = this.getDespawnPacket();
        result = result * 59 + (($despawnPacket == null) ? 43 : $despawnPacket.hashCode());
        final Object $swingArmPacket = this.getSwingArmPacket();
        result = result * 59 + (($swingArmPacket == null) ? 43 : $swingArmPacket.hashCode());
        final Object $seatedSpawnPacket = this.getSeatedSpawnPacket();
        result = result * 59 + (($seatedSpawnPacket == null) ? 43 : $seatedSpawnPacket.hashCode());
        final Object $seatedAttachPacket = this.getSeatedAttachPacket();
        result = result * 59 + (($seatedAttachPacket == null) ? 43 : $seatedAttachPacket.hashCode());
        final Object $rotationPacket = this.getRotationPacket();
        result = result * 59 + (($rotationPacket == null) ? 43 : $rotationPacket.hashCode());
        final Object $seatedRotation = this.getSeatedRotation();
        result = result * 59 + (($seatedRotation == null) ? 43 : $seatedRotation.hashCode());
        final Object $hologram = this.getHologram();
        result = result * 59 + (($hologram == null) ? 43 : $hologram.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        // This calls toString on every field, including packets and entities, in declaration
        // order. The text can be long, and after delete() most parts read null.
        return "PersonAccessor(profileName=" + this.getProfileName() + ", uuid=" + this.getUuid() + ", isDeleted=" + this.isDeleted() + ", entityID=" + this.getEntityID() + ", location=" + this.getLocation() + ", npcSettings=" + this.getNpcSettings() + ", personPacketData=" + this.getPersonPacketData() + ", nmsServer=" + this.getNmsServer() + ", nmsWorld=" + this.getNmsWorld() + ", playerInteractManager=" + this.getPlayerInteractManager() + ", npcEntity=" + this.getNpcEntity() + ", entityBat=" + this.getEntityBat() + ", npcWatcher=" + this.getNpcWatcher() + ", gameProfile=" + this.getGameProfile() + ", spawnPacket=" + this.getSpawnPacket() + ", entityMetadata=" + this.getEntityMetadata() + ", addTablistPacket=" + this.getAddTablistPacket() + ", removeTablistPacket=" + this.getRemoveTablistPacket() + ", despawnPacket=" + this.getDespawnPacket() + ", swingArmPacket=" + this.getSwingArmPacket() + ", seatedSpawnPacket=" + this.getSeatedSpawnPacket() + ", seatedAttachPacket=" + this.getSeatedAttachPacket() + ", rotationPacket=" + this.getRotationPacket() + ", seatedRotation=" + this.getSeatedRotation() + ", hologram=" + this.getHologram() + ")";
    }
}
