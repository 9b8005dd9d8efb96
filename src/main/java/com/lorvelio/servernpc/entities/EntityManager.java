/*
 * Keeps the plugin's NPCs in memory in step with their YAML files. register reads each NPC file's
 * "NPC" section as NPCSettings and either builds the NPC or parks the settings under its world
 * name until loadWorld. unloadWorld reverses this by deleting that world's NPCs and parking their
 * settings again. Three concurrent maps hold the state: built NPCs by file name, loaded NPCs by
 * world name, and pending settings by world name. Create, save, reload, rename and remove methods
 * update the files and maps together.
 */
package com.lorvelio.servernpc.entities;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.entities.entities.NPCHuman;
import com.lorvelio.servernpc.entities.entities.NPCMob;
import com.lorvelio.servernpc.holograms.impl.snake.SnakeHologramImpl;
import com.lorvelio.servernpc.tasks.HologramsTask;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.SkinUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public class EntityManager {

	private final ServerNPC plugin;
	/**
	 * Keyed by NPC file name; holds only NPCs that were actually built.
	 */
	private final Map<String, SnakeNPC> entities;
	/**
	 * World name to its loaded NPCs, filled through addWorldEntity.
	 */
	private final Map<String, Set<SnakeNPC>> worldEntities;
	/**
	 * World name to settings of NPCs whose world was not loaded, kept for loadWorld.
	 */
	private final Map<String, Set<NPCSettings>> npcSettings;

	/**
	 * Method to register all the NPCs from config
	 */
	public void register() {
		Console.log("REGISTER: Loading files...");

		final File[] files = plugin.getConfigManager().getNPCFiles();
		if (files.length == 0) {
			Console.log("SKIPPED: No NPCs to load.");
			return;
		}

		for (File file : files) {
			// Runs before parsing so old Location type tags deserialize as LocationSetting.
			fixFile(file);
			try {
				YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
				// Any failure inside this body is logged for that file alone and the loop moves on
				// to the next file.
				NPCSettings settings = (NPCSettings) configuration.get("NPC");
				if (settings == null) {
					Console.error("Failed to load NPC from file " + file.getName() + " (NPCSettings is null)");
					continue;
				}
				if (!settings.canLoad()) {
					Console.debug("NPC " + settings.getFileName() + " can't be loaded (World is not loaded)");
					// Grouping by world name lets loadWorld build these once that world loads.
					npcSettings.computeIfAbsent(settings.getLocation().getWorld(), k -> Sets.newConcurrentHashSet()).add(settings);
					continue;
				}
				this.loadEntityFromSettings(settings);
			} catch (Exception e) {
				Console.error("Failed to load NPC from file " + file.getName());
				e.printStackTrace();
			}
		}
	}

	public void loadWorld(String world) {
		// remove hands the pending set over once, so a second call for the same world returns at
		// once.
		Set<NPCSettings> settings = this.npcSettings.remove(world);
		if (settings == null) {
			return;
		}
		Console.debug("Loading NPCs(" + settings.size() + ") for world " + world);
		for (NPCSettings setting : settings) {
			this.loadEntityFromSettings(setting);
		}
	}

	public void unloadWorld(String world) {
		Set<SnakeNPC> npcs = this.worldEntities.remove(world);
		if (npcs == null) {
			return;
		}
		Console.debug("Unloading NPCs(" + npcs.size() + ") for world " + world);
		for (SnakeNPC npc : npcs) {
			this.entities.remove(npc.getFileName());
			// Each NPC's settings are parked again under its world so a later loadWorld rebuilds
			// it; removing it from entities first frees the name for that rebuild.
			this.npcSettings.computeIfAbsent(world, k -> Sets.newConcurrentHashSet()).add(npc.getSettings());
			npc.delete();
		}
	}

	public void unregister() {
		Console.log("UNREGISTER: Removing all entities...");

		if (this.entities.isEmpty()) {
			Console.log("SKIPPED: No entities to remove.");
			return;
		}

		// Every NPC is deleted before both maps are cleared; npcSettings is left as it is, so
		// parked settings survive.
		for (SnakeNPC value : this.entities.values()) {
			value.delete();
		}

		this.entities.clear();
		this.worldEntities.clear();
	}

	public void loadEntityFromSettings(NPCSettings settings) {
		String fileName = settings.getFileName();
		String world = settings.getLocation().getWorld();

		// The file name is the unique key, so a second NPC with the same name is logged and
		// refused rather than replacing the first.
		if (entities.containsKey(fileName)) {
			Console.error("NPC with name " + fileName + " already exists in world " + world);
			return;
		}
		if (settings.isMob()) {
			try {
				// For a mob the skin field holds an entity type name, upper-cased first, so
				// "zombie" becomes ZOMBIE; an unknown name throws and is logged.
				final NPCMob npcMob = new NPCMob(this.plugin, settings, EntityType.valueOf(settings.getSkin().toUpperCase()));
				this.entities.put(fileName, npcMob);
			} catch (Exception ex) {
				Console.error("Failed to create NPC(mob) from settings " + fileName);
				ex.printStackTrace();
			}
		} else if (!settings.holder()) {
			// The human NPC is built only after SkinUtils delivers the skin, inside a task run on
			// the server's main thread, so it can enter the map after this method has returned.
			SkinUtils.getSkin(plugin, settings.getSkin(), (skinData) -> {
				Bukkit.getScheduler().runTask(plugin, () -> {
					try {
						this.entities.put(fileName, new NPCHuman(plugin, settings, skinData));
					} catch (Exception ex) {
						Console.error("Failed to create NPC(not holder) from settings " + fileName);
						ex.printStackTrace();
					}
				});
			});
		} else {
			try {
				// A holder keeps just the skin name in a fresh SkinData, with no skin lookup, and
				// is built at once.
				final SkinData skinData = new SkinData();
				skinData.setName(settings.getSkin());
				this.entities.put(fileName, new NPCHuman(plugin, settings, skinData));
			} catch (Exception ex) {
				Console.error("Failed to create NPC(holder) from settings " + fileName);
				ex.printStackTrace();
			}
		}
	}

	public void unloadEntity(String name) {
		SnakeNPC snakeNPC = this.entities.remove(name);
		if (snakeNPC == null) {
			return;
		}
		// The NPC leaves both maps before delete is called on it.
		this.worldEntities.get(snakeNPC.getLocation().getWorld().getName()).remove(snakeNPC);
		snakeNPC.delete();
	}

	public boolean saveNPC(final SnakeNPC snakeNPC) {
		return this.saveNPC(snakeNPC.getFileName(), snakeNPC.getSettings());
	}

	public boolean saveNPC(final String name, final NPCSettings settings) {
		File file = plugin.getConfigManager().getNPCFile(name);
		// Loading any existing file first means set replaces only the "NPC" key and other keys are
		// kept.
		FileConfiguration configuration = YamlConfiguration.loadConfiguration(file);
		configuration.set("NPC", settings);
		try {
			configuration.save(file);
			return true;
		} catch (IOException ex) {
			Console.error("Failed to save NPC file " + name);
			ex.printStackTrace();
			return false;
		}
	}

	public boolean reloadNPC(String name) {
		if (!plugin.getConfigManager().existNPCFile(name)) {
			return false;
		}

		File file = plugin.getConfigManager().getNPCFile(name);
		FileConfiguration configuration = YamlConfiguration.loadConfiguration(file);
		// Settings come from disk, so edits to the file take effect; a missing file, a missing
		// section or an unloaded NPC all return false.
		NPCSettings npcSettings = (NPCSettings) configuration.get("NPC");

		if (npcSettings == null) {
			return false;
		}

		SnakeNPC snakeNPC = this.entities.get(name);
		// An NPC that is not loaded, as one of an unloaded world, is not reloaded.
		if (snakeNPC == null) {
			return false;
		}

		// The hologram is cloned before unloading, which deletes the old NPC.
		SnakeHologram holo = snakeNPC.getHologram() != null ? snakeNPC.getHologram().clone() : null;
		if (holo != null) {
			holo.setLocation(snakeNPC.getLocation());
			// A hologram with a SharkHolo is swapped in HologramsTask.SNAKE_HOLOGRAMS, old one out
			// and clone in; any other hologram is reloaded instead.
			if (snakeNPC.getHologram() instanceof SnakeHologramImpl && ((SnakeHologramImpl) snakeNPC.getHologram()).getSharkHolo() != null) {
				SnakeHologramImpl snakeHolo = (SnakeHologramImpl) snakeNPC.getHologram();
				HologramsTask.SNAKE_HOLOGRAMS.remove(snakeHolo);
				HologramsTask.SNAKE_HOLOGRAMS.add((SnakeHologramImpl) holo);
			} else {
				snakeNPC.getHologram().reload();
			}
		}

		// Unloading first frees the file name, which loadEntityFromSettings would otherwise refuse
		// as a duplicate.
		this.unloadEntity(name);
		try {
			this.loadEntityFromSettings(npcSettings);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean removeNPC(String name) {
		this.unloadEntity(name);
		// The result comes only from deleting the file, so a name known only on disk can still
		// return true.
		return this.removeFile(name);
	}

	@SneakyThrows
	public boolean createNPCFile(String name, String skin, boolean holder, Location location) {
		if (plugin.getConfigManager().existNPCFile(name)) {
			return false;
		}

		File file = plugin.getConfigManager().getNPCFile(name);
		FileConfiguration configuration = YamlConfiguration.loadConfiguration(file);
		// Only the high 64 bits are random; the low half is always zero.
		UUID uuid = new UUID(new SecureRandom().nextLong(), 0);
		// The second argument is the name cut to at most 16 characters, so a 20-character name
		// keeps its first 16.
		NPCSettings settings = new NPCSettings(name, name.substring(0, Math.min(name.length(), 16)), uuid, skin, location);
		settings.holder(holder);
		configuration.set("NPC", settings);
		configuration.save(file);

		// The file is saved before the NPC is built, so it exists on disk even if building fails.
		this.loadEntityFromSettings(settings.holder(holder));
		return true;
	}

	public boolean removeFile(String name) {
		return plugin.getConfigManager().deleteNPCFile(name);
	}

	public void addWorldEntity(SnakeNPC snakeNPC) {
		final String name = snakeNPC.getLocation().getWorld().getName();
		worldEntities.computeIfAbsent(name, (k) -> Sets.newConcurrentHashSet()).add(snakeNPC);
	}

	public void removeWorldEntity(SnakeNPC snakeNPC) {
		final String name = snakeNPC.getLocation().getWorld().getName();
		worldEntities.computeIfPresent(name, (k, v) -> {
			v.remove(snakeNPC);
			return v;
		});
	}

	public Set<SnakeNPC> getEntitiesInWorld(String world) {
		// An unknown world gets an empty set created and stored, not null.
		return this.worldEntities.computeIfAbsent(world, (k) -> Sets.newConcurrentHashSet());
	}

	public Collection<SnakeNPC> getRawEntities() {
		return this.entities.values();
	}

	public boolean checkExistence(final String name) {
		// A name counts as taken if it is loaded or has a file, so pending NPCs of unloaded worlds
		// still reserve theirs.
		return this.entities.containsKey(name) || plugin.getConfigManager().existNPCFile(name);
	}

	public boolean renameFile(SnakeNPC snakeNPC, String oldName) {
		// If the old file cannot be deleted, the maps are left untouched and false is returned;
		// otherwise the NPC moves under its new file name and is saved to a new file.
		if (!plugin.getConfigManager().deleteNPCFile(oldName)) {
			return false;
		}
		SnakeNPC removed = this.entities.remove(oldName);
		this.worldEntities.get(removed.getLocation().getWorld().getName()).remove(removed);
		this.entities.put(snakeNPC.getFileName(), snakeNPC);
		this.worldEntities.computeIfAbsent(snakeNPC.getLocation().getWorld().getName(), (k) -> Sets.newConcurrentHashSet()).add(snakeNPC);
		return this.saveNPC(snakeNPC);
	}

	public void reloadAll() {
		// Every NPC is deleted and then rebuilt from the files on disk.
		this.unregister();
		this.register();
	}

	private void fixFile(File file) {
		try {
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// Only files still holding the Bukkit Location tag are rewritten; read or write errors
			// are just printed.
			if (!content.contains("==: org.bukkit.Location")) {
				return;
			}
			String newContent = content.replace("==: org.bukkit.Location", "==: com.lorvelio.npcapi.settings.sub.LocationSetting");
			Files.write(file.toPath(), newContent.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public ServerNPC getPlugin() {
		return this.plugin;
	}

	public Map<String, SnakeNPC> getEntities() {
		return this.entities;
	}

	public Map<String, Set<SnakeNPC>> getWorldEntities() {
		return this.worldEntities;
	}

	public Map<String, Set<NPCSettings>> getNpcSettings() {
		return this.npcSettings;
	}

	public EntityManager(ServerNPC plugin) {
		this.entities = Maps.newConcurrentMap();
		this.worldEntities = Maps.newConcurrentMap();
		this.npcSettings = Maps.newConcurrentMap();
		this.plugin = plugin;
	}

}
