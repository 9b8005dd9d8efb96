/*
 * Keeps one player-shaped NPC for this server version as a server player entity built from a game
 * profile and a location. respawn creates that entity and caches the tab-list add and remove,
 * spawn, head rotation, swing and destroy packets, which callers fetch and send themselves.
 * teleportEntity, sendAnimation and equip send their packets straight to online players in the
 * NPC's world, while setEquipment returns a queued equipment packet for one player. Profile
 * changes through setSkinData or cloneProfile are used only at the next respawn, and delete drops
 * the cached state and the hologram.
 */
package com.lorvelio.servernpc.nms.v1_20_R2.entities;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.enums.ItemSlot;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_20_R2.utility.PacketHelper;
import com.lorvelio.servernpc.utils.XSeries.XMaterial;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.SneakyThrows;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Player-shaped NPC for the v1_20_R2 server. Its packets are built once per respawn and handed to
 * callers, except metadata, rotation and equipment packets, which are built when requested. The
 * spawn and head rotation packets are built again on teleport.
 */
public class Person implements IPerson {
	
	private final NPCSettings npcSettings;
	/**
	 * Set to true only by delete and never reset.
	 */
	private boolean isDeleted;
	
	/**
	 * Zero means no id was requested yet; respawn overwrites it with the created entity's ah()
	 * value, and createEntity passes that value back to e() on the next respawn.
	 */
	private int entityID;
	/**
	 * Last location given to respawn or teleportEntity; both broadcast filtering and the rotation
	 * packets read it.
	 */
	private Location location;
	
	private MinecraftServer nmsServer;
	private WorldServer nmsWorld;
	private EntityPlayer npcEntity;
	
	/**
	 * Read only by createEntity, so replacing it changes nothing until respawn runs again.
	 */
	private GameProfile gameProfile;
	private PacketPlayOutSpawnEntity spawnPacket;
	private ClientboundPlayerInfoUpdatePacket addTablesPacket;
	private ClientboundPlayerInfoRemovePacket removeTablesPacket;
	private PacketPlayOutEntityDestroy destroyPacket;
	private PacketPlayOutAnimation swingArmPacket;
	private PacketPlayOutEntityHeadRotation rotationPacket;
	
	private SnakeHologram hologram;
	
	/**
	 * The hologram is spawned before respawn builds the entity and its packets; skinData is read
	 * once here, into the profile.
	 */
	public Person(NPCSettings npcSettings, SkinData skinData, int entityID) {
		this.npcSettings = npcSettings;
		this.gameProfile = this.getGameProfile(skinData);
		this.hologram = npcSettings.getHologram();
		this.entityID = entityID;
		
		if (this.hologram != null) this.hologram.spawn();
		
		// respawn requires the settings location to have a world, or Objects.requireNonNull
		// throws.
		this.respawn(this.npcSettings.getLocation().toLocation());
	}
	
	@Override
	public void respawn(Location location) {
		// The location is stored before createEntity runs, because createEntity positions the
		// entity from this field.
		this.location = location;
		this.nmsServer = ((CraftServer) Bukkit.getServer()).getServer();
		this.nmsWorld = ((CraftWorld) Objects.requireNonNull(location.getWorld())).getHandle();
		
		this.createEntity();
		
		// show all skin layers
		this.npcEntity.al().b(new DataWatcherObject<>(17, DataWatcherRegistry.a), (byte) 126);
		
		
		this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
		// Read back from the new entity, so every packet built below and the next respawn use the
		// same id.
		this.entityID = this.npcEntity.ah();
		
		// Built with an empty entry list, and that list is replaced through reflection just below.
		this.addTablesPacket = new ClientboundPlayerInfoUpdatePacket(
				EnumSet.of(ClientboundPlayerInfoUpdatePacket.a.a, ClientboundPlayerInfoUpdatePacket.a.d)
				, Lists.newArrayList()
		);
		
		List<ClientboundPlayerInfoUpdatePacket.b> updateEntries = PacketHelper.createPlayerInfoEntry(npcEntity);
		
		// put the entries into the packet's list field via reflection
		try {
			// The field is looked up by its List type; if none is found a NullPointerException is
			// thrown, and a failed set is wrapped in a RuntimeException, so respawn fails rather
			// than caching a packet with no entries.
			Field field = PacketHelper.getDeclaredFieldByClass(ClientboundPlayerInfoUpdatePacket.class, List.class);
			if (field == null) {
				throw new NullPointerException("Field is null");
			}
			
			field.setAccessible(true);
			field.set(this.addTablesPacket, updateEntries);
			
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		
		// Removal needs only the profile UUID taken from the new entity, so it matches the entry
		// added above.
		this.removeTablesPacket = new ClientboundPlayerInfoRemovePacket(
				Lists.newArrayList(new UUID[]{this.npcEntity.fQ().getId()})
		);
		// Yaw in degrees becomes a 256-step byte: yaw 90 gives 64, while yaw 270 gives 192, which
		// the byte cast turns into -64.
		this.rotationPacket = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((this.location.getYaw() * 256.0f) / 360.0f));
		this.swingArmPacket = new PacketPlayOutAnimation(npcEntity, 0);
		// Names only the single id of the entity built in this respawn.
		this.destroyPacket = new PacketPlayOutEntityDestroy(new int[]{this.npcEntity.ah()});
	}
	
	@Override
	public Object getSwingArmPacket() {
		return this.swingArmPacket;
	}
	
	/**
	 * Players in other worlds are skipped, so each packet reaches only players in the same world
	 * as the stored location.
	 */
	private void broadcastPacket(Packet<?> packet) {
		for (Player player : Bukkit.getOnlinePlayers()) {
			if (!this.getWorld().equals(player.getWorld())) continue;
			this.sendPacket(player, packet);
		}
	}
	
	private void createEntity() {
		this.npcEntity = new EntityPlayer(this.nmsServer, this.nmsWorld, this.gameProfile, ClientInformation.a());
		// Zero is skipped, so on the first respawn without a given id the entity keeps whatever id
		// it was built with.
		if (this.entityID != 0) this.npcEntity.e(this.entityID);
		this.npcEntity.b(this.location.getX(), this.location.getY(), this.location.getZ(), this.location.getYaw(), this.location.getPitch());
		this.npcEntity.i(this.npcSettings.getGlowingSettings().isGlowing());
	}
	
	private GameProfile getGameProfile(SkinData skinData) {
		// Profile names are cut to at most 16 characters: a 19-character display name keeps its
		// first 16, and a 10-character name is kept whole.
		UUID uuid = this.npcSettings.getUniqueId();
		String name = this.npcSettings.getDisplayName().substring(
				0, Math.min(this.npcSettings.getDisplayName().length(), 16)
		);
		
		GameProfile profile = new GameProfile(uuid, name);
		
		// Skin value and signature go under the textures property, and clients read the skin from
		// that property.
		profile.getProperties().put("textures", new Property("textures", skinData.getValue(), skinData.getSignature()));
		return profile;
	}
	
	@Override
	public Object getAddTablesPacket() {
		return this.addTablesPacket;
	}
	
	@Override
	public Object getSpawnPacket() {
		return this.spawnPacket;
	}
	
	@Override
	public Object getRemoveTablesPacket() {
		return this.removeTablesPacket;
	}
	
	@Override
	public Object getDestroyPacket() {
		return this.destroyPacket;
	}
	
	/**
	 * Built on each call from the entity's current state rather than cached, unlike the packets
	 * from respawn.
	 */
	@Override
	public Object getEntityMetadata() {
		return new PacketPlayOutEntityMetadata(this.npcEntity.ah(), this.npcEntity.al().c());
	}
	
	@Override
	public Object getRotationPacket() {
		return rotationPacket;
	}
	
	/**
	 * Each item from the inventory settings must be non-null, since its type is read; air is left
	 * out. With only a helmet and a main hand set, one packet carries two pairs; with all six
	 * empty the returned list is empty.
	 */
	@Override
	public List<SnakePacketQueue> setEquipment(Player player) {
		
		List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();
		
		ItemStack helmet = this.npcSettings.getInventorySettings().getHelmet();
		ItemStack chestPlate = this.npcSettings.getInventorySettings().getChest();
		ItemStack legs = this.npcSettings.getInventorySettings().getLegs();
		ItemStack boots = this.npcSettings.getInventorySettings().getBoots();
		ItemStack mainHand = this.npcSettings.getInventorySettings().getMainHand();
		ItemStack offHand = this.npcSettings.getInventorySettings().getSecondHand();
		
		List<SnakePacketQueue> packetQueues = Lists.newArrayList();
		
		if (!helmet.getType().equals(XMaterial.AIR.parseMaterial()))
			equipmentList.add(this.getPairedItems(ItemSlot.HELMET, helmet));
		if (!chestPlate.getType().equals(XMaterial.AIR.parseMaterial()))
			equipmentList.add(this.getPairedItems(ItemSlot.CHEST_PLATE, chestPlate));
		if (!legs.getType().equals(XMaterial.AIR.parseMaterial()))
			equipmentList.add(this.getPairedItems(ItemSlot.LEGGINGS, legs));
		if (!boots.getType().equals(XMaterial.AIR.parseMaterial()))
			equipmentList.add(this.getPairedItems(ItemSlot.BOOTS, boots));
		if (!mainHand.getType().equals(XMaterial.AIR.parseMaterial()))
			equipmentList.add(this.getPairedItems(ItemSlot.HAND, mainHand));
		if (!offHand.getType().equals(XMaterial.AIR.parseMaterial()))
			equipmentList.add(this.getPairedItems(ItemSlot.OFF_HAND, offHand));
		
		if (!equipmentList.isEmpty())
			packetQueues.add(
					new SnakePacketQueue(
							new PacketPlayOutEntityEquipment(this.npcEntity.ah(), equipmentList),
							player,
							false,
							0
					)
			);
		return packetQueues;
	}
	
	/**
	 * Builds a one-pair equipment packet for equip, without the air check used in setEquipment.
	 */
	private Packet<PacketListenerPlayOut> getEquip(ItemSlot slot, ItemStack item) {
		List<com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipmentList = Lists.newArrayList();
		equipmentList.add(this.getPairedItems(slot, item));
		return new PacketPlayOutEntityEquipment(this.npcEntity.ah(), equipmentList);
	}
	
	/**
	 * The slot's lowercase name is passed to EnumItemSlot.a, and the Bukkit item is turned into a
	 * server item with CraftItemStack.asNMSCopy.
	 */
	private com.mojang.datafixers.util.Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> getPairedItems(ItemSlot slot, ItemStack item) {
		return com.mojang.datafixers.util.Pair.of(
				EnumItemSlot.a(
						slot.getName().toLowerCase()
				),
				CraftItemStack.asNMSCopy(item)
		);
	}
	
	private World getWorld() {
		return this.location.getWorld();
	}
	
	/**
	 * Reflection gets the player's handle and profile, and SneakyThrows rethrows their checked
	 * exceptions without declaring them. The new profile takes the given UUID and name with all of
	 * the player's properties, skin textures included, and is used only at the next respawn.
	 */
	@SneakyThrows
	public void cloneProfile(Player player, UUID uuid, String name) {
		Method getHandleMethod = player.getClass().getMethod("getHandle");
		Object craftPlayerObject = getHandleMethod.invoke(player);
		Method getProfile = craftPlayerObject.getClass().getMethod("getProfile");
		GameProfile gameProfile = (GameProfile) getProfile.invoke(craftPlayerObject);
		GameProfile npcProfile = new GameProfile(uuid, name);
		
		npcProfile.getProperties().putAll(gameProfile.getProperties());
		
		this.gameProfile = npcProfile;
	}
	
	@Override
	public void rotateHead(Player player) {
		// Index 0 is the body look and index 1 the head rotation, and both go to this one player.
		List<Packet<?>> packets = this.getRotationPackets();
		this.sendPacket(player, packets.get(0));
		this.sendPacket(player, packets.get(1));
	}
	
	/**
	 * The look packet carries yaw and pitch with the same 256-step byte scaling, and the head
	 * rotation carries yaw only, both taken from the current location field.
	 */
	private List<Packet<?>> getRotationPackets() {
		Location clone = this.location.clone();
		
		PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(
				this.npcEntity.ah(), (byte) ((clone.getYaw() * 256.0F) / 360.0f),
				(byte) ((clone.getPitch() * 256.0F) / 360.0f), true
		);
		
		PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(npcEntity, (byte) ((this.location.getYaw() * 256.0f) / 360.0f));
		return Lists.newArrayList(look, rotation);
	}
	
	@Override
	public void teleportEntity(Location location) {
		// The field is updated first, so the rotation packets built next already use the new
		// facing.
		this.location = location;
		
		List<Packet<?>> rotationPackets = this.getRotationPackets();
		// The entity is moved before the spawn and teleport packets are built, because both read
		// its position.
		this.npcEntity.b(
				this.location.getX(),
				this.location.getY(),
				this.location.getZ(),
				this.location.getYaw(),
				this.location.getPitch()
		);
		// The cached spawn and head rotation packets follow, so players who render it later see it
		// at the new place and facing.
		this.spawnPacket = new PacketPlayOutSpawnEntity(this.npcEntity);
		this.rotationPacket = (PacketPlayOutEntityHeadRotation) rotationPackets.get(1);
		
		PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(npcEntity);
		
		// Players in the NPC's world get the body look, the head rotation, then the teleport.
		this.broadcastPacket(rotationPackets.get(0));
		this.broadcastPacket(rotationPackets.get(1));
		this.broadcastPacket(teleport);
	}
	
	@Override
	public void setGlowing(boolean check) {
		this.npcEntity.i(check);
	}
	
	@Override
	public void setSkinData(SkinData skinData) {
		this.gameProfile = this.getGameProfile(skinData);
	}
	
	@Override
	public int getEntityID() {
		// Read from the live entity, so it throws once delete has set the entity to null.
		return this.npcEntity.ah();
	}
	
	@Override
	public UUID getUUID() {
		return this.npcEntity.cv();
	}
	
	@Override
	public void sendAnimation(int type) {
		// Built for each call and not cached, unlike the swing packet from respawn, so any
		// animation type can be sent.
		this.broadcastPacket(new PacketPlayOutAnimation(this.npcEntity, type));
	}
	
	@Override
	public void equip(ItemSlot slot, ItemStack item) {
		this.broadcastPacket(this.getEquip(slot, item));
	}
	
	/**
	 * The packet must be a server Packet and the player a CraftPlayer, or the casts throw
	 * ClassCastException.
	 */
	private void sendPacket(Player player, Object packet) {
		CraftPlayer craftPlayer = (CraftPlayer) player;
		craftPlayer.getHandle().c.b((Packet<?>) packet);
	}
	
	@Override
	public boolean isDeleted() {
		return this.isDeleted;
	}
	
	@Override
	public void delete() {
		// The flag is set first. The cached entity, profile and packets are then set to null, so
		// getters that read them return null or throw afterwards.
		this.isDeleted = true;
		this.nmsWorld = null;
		this.nmsServer = null;
		this.npcEntity = null;
		this.gameProfile = null;
		this.spawnPacket = null;
		this.rotationPacket = null;
		this.addTablesPacket = null;
		this.removeTablesPacket = null;
		// The hologram is deleted only if settings gave one, then the field is cleared so it is
		// not deleted again.
		if (this.hologram != null) this.hologram.delete();
		this.hologram = null;		
	}
	
}
