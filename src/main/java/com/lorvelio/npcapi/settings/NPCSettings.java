/*
 * Holds one NPC's saved settings and turns them to and from the map that Bukkit's configuration
 * writes. serialize stores the sub-settings as plain maps and the location as the registered
 * LocationSetting. deserialize gives each key a default, so a file that lacks keys still loads.
 * The mob flag follows the skin: the short constructor and setSkin set it from whether the skin
 * names an entity type other than a player.
 */
package com.lorvelio.npcapi.settings;

import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.settings.sub.GlowingSettings;
import com.lorvelio.npcapi.settings.sub.HologramSettings;
import com.lorvelio.npcapi.settings.sub.InventorySettings;
import com.lorvelio.npcapi.settings.sub.LocationSetting;
import com.lorvelio.npcapi.settings.sub.LookSettings;
import com.lorvelio.npcapi.settings.sub.MobSettings;
import com.lorvelio.npcapi.settings.sub.RenderSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.NotNull;

/**
 * Everything one NPC file holds under its "NPC" key. The sub-settings are stored as plain
 * sections, each read back through its own deserialize, so missing keys take their defaults.
 */
@Data
@AllArgsConstructor
public class NPCSettings implements ConfigurationSerializable {

    private String fileName, displayName;
    private UUID uniqueId;
    private String skin;
    /**
     * Lombok makes no accessors for holder; the fluent holder() and holder(boolean) below take
     * their place, and the setter returns this for chaining.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean holder;
    private LocationSetting location;
    private boolean mob, seated;
    private int clickCD;
    private List<String> actions;
    private GlowingSettings glowingSettings;
    private HologramSettings hologramSettings;
    private InventorySettings inventorySettings;
    private LookSettings lookSettings;
    private MobSettings mobSettings;
    private RenderSettings renderSettings;
    /**
     * The hologram built from the hologram settings while the NPC is loaded; it is not saved.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private transient SnakeHologram hologram;

    /**
     * A new NPC with the default sub-settings; it is a mob when its skin names an entity type.
     */
    public NPCSettings(String fileName, String displayName, UUID uniqueId, String skin, Location location) {
        // Defaults: not a holder, not seated, a click cooldown of 1000, no actions, empty
        // sub-settings and no hologram. mob is true only when the skin names an entity type other
        // than a player.
        this(fileName, displayName, uniqueId, skin, false, new LocationSetting(location), isEntityType(skin), false, 1000,
                new ArrayList<>(), GlowingSettings.empty(), HologramSettings.empty(), InventorySettings.empty(),
                LookSettings.empty(), MobSettings.empty(), RenderSettings.empty(), null);
    }

    public static NPCSettings deserialize(Map<String, Object> section) {
        // The skin is read first because the default for "Mob" depends on it.
        String skin = (String) section.get("Skin");
        // The "Location" entry is cast straight to LocationSetting because that class is
        // registered with Bukkit's serialization, so it arrives already built. The actions are
        // copied into a new ArrayList so the list can be changed afterwards.
        return new NPCSettings(
                (String) section.get("File Name"),
                (String) section.get("Display Name"),
                UUID.fromString((String) section.get("UUID")),
                skin,
                (boolean) section.getOrDefault("Holder", false),
                (LocationSetting) section.get("Location"),
                (boolean) section.getOrDefault("Mob", isEntityType(skin)),
                (boolean) section.getOrDefault("Seated", false),
                (int) section.getOrDefault("Click Cooldown", 1000),
                new ArrayList<>((List<String>) section.getOrDefault("Actions", new ArrayList<>())),
                GlowingSettings.deserialize(section(section, "Glowing")),
                HologramSettings.deserialize(section(section, "Hologram")),
                InventorySettings.deserialize(section(section, "Inventory")),
                LookSettings.deserialize(section(section, "Look")),
                MobSettings.deserialize(section(section, "Mob Settings")),
                RenderSettings.deserialize(section(section, "Render")),
                null);
    }

    /**
     * A missing sub-section becomes an empty map, so that sub-setting's deserialize finds no keys
     * and uses its defaults.
     */
    private static Map<String, Object> section(Map<String, Object> section, String key) {
        return (Map<String, Object>) section.getOrDefault(key, new LinkedHashMap<>());
    }

    /**
     * Whether a skin names an entity type other than a player, e.g. "zombie".
     */
    private static boolean isEntityType(String skin) {
        // "zombie" becomes ZOMBIE, which is not PLAYER, so the result is true. "player" gives
        // false. A skin name such as "Builder" is no constant, so valueOf throws and the result is
        // false.
        try {
            return EntityType.valueOf(skin.toUpperCase()) != EntityType.PLAYER;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * A new skin that names an entity type makes the NPC a mob of that type.
     */
    public void setSkin(String skin) {
        // Overrides Lombok's setter so mob always follows the skin; setting a player skin name
        // turns a mob NPC back into a player NPC.
        this.skin = skin;
        this.mob = isEntityType(skin);
    }

    public boolean holder() {
        return this.holder;
    }

    public NPCSettings holder(boolean holder) {
        this.holder = holder;
        return this;
    }

    /**
     * An NPC loads only while its world is loaded.
     */
    public boolean canLoad() {
        // The world is kept by name, and Bukkit returns null for a world that is not loaded.
        return Bukkit.getWorld(this.location.getWorld()) != null;
    }

    @Override
    public @NotNull Map<String, Object> serialize() {
        // A LinkedHashMap keeps keys in insertion order, so files list them in this order; the
        // transient hologram is not written.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("File Name", this.getFileName());
        map.put("Display Name", this.getDisplayName());
        map.put("UUID", this.getUniqueId().toString());
        map.put("Skin", this.getSkin());
        map.put("Holder", this.holder());
        // Stored as the LocationSetting object, not as a map, so Bukkit writes its type marker and
        // deserialize can cast it back.
        map.put("Location", this.getLocation());
        map.put("Mob", this.isMob());
        map.put("Seated", this.isSeated());
        map.put("Click Cooldown", this.getClickCD());
        map.put("Actions", this.getActions());
        // The sub-settings are written as plain maps; deserialize reads each one back through that
        // class's own deserialize.
        map.put("Glowing", this.getGlowingSettings().serialize());
        map.put("Hologram", this.getHologramSettings().serialize());
        map.put("Inventory", this.getInventorySettings().serialize());
        map.put("Look", this.getLookSettings().serialize());
        map.put("Mob Settings", this.getMobSettings().serialize());
        map.put("Render", this.getRenderSettings().serialize());
        return map;
    }
}
