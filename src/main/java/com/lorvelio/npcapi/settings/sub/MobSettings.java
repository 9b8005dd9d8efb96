/*
 * Collects mob options for an NPC (villager profession and type, dye colour, baby and angry flags,
 * and slime size) and maps them to and from configuration keys, using the same keys in both
 * directions. The no-arg constructor and empty() give FARMER, "PLAINS", GREEN, not baby, not angry
 * and size 5.
 */
package com.lorvelio.npcapi.settings.sub;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bukkit.DyeColor;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Villager;
import org.jetbrains.annotations.NotNull;

@Data
@AllArgsConstructor
public class MobSettings implements ConfigurationSerializable {

    public MobSettings() {
        this(Villager.Profession.FARMER, "PLAINS", DyeColor.GREEN, false, false, 5);
    }

    public static MobSettings empty() {
        return new MobSettings();
    }

    public static MobSettings deserialize(Map<String, Object> section) {

        // Profession and dye colour are stored by enum name and parsed with valueOf, which throws
        // on an unknown name. The villager type stays a plain string and is not checked here.
        Villager.Profession profession = Villager.Profession.valueOf(((String) section.getOrDefault("Villager Profession", Villager.Profession.FARMER.name())));
        String type = ((String) section.getOrDefault("Villager Type", "PLAINS"));
        DyeColor color = DyeColor.valueOf(((String) section.getOrDefault("dyeColor", DyeColor.GREEN.name())));
        boolean baby = ((boolean) section.getOrDefault("is_baby", false));
        boolean angry = ((boolean) section.getOrDefault("is_angry", false));
        // The cast requires an Integer, so a size written as 5.0 fails.
        int size = ((int) section.getOrDefault("slimeSize", 5));

        return new MobSettings(profession, type, color, baby, angry, size);
    }

    private Villager.Profession profession;
    private String villagerType;
    private DyeColor dyeColor;
    private boolean baby, angry;
    private int slimeSize;

    @Override
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("Villager Profession", this.getProfession().name());
        map.put("Villager Type", this.getVillagerType());
        map.put("dyeColor", this.getDyeColor().name());
        map.put("is_baby", this.isBaby());
        map.put("is_angry", this.isAngry());
        map.put("slimeSize", this.getSlimeSize());
        return map;
    }
}
