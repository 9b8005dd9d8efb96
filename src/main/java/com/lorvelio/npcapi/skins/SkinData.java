/*
 * A skin's texture value and signature, with an owner UUID, an optional name and an auto-update
 * flag, written to and read from configuration maps. The UUID is stored as text, and a null UUID
 * stays null both ways.
 */
package com.lorvelio.npcapi.skins;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.jetbrains.annotations.NotNull;

/**
 * A signed skin texture. An empty one (no value) stands for a lookup that found nothing.
 */
@Data
@NoArgsConstructor
public class SkinData implements ConfigurationSerializable {

    private String value, signature;
    private UUID uuid;
    private String name;
    private boolean autoUpdate;

    /**
     * The name stays null and autoUpdate false until they are set.
     */
    public SkinData(String value, String signature, UUID uuid) {
        this.value = value;
        this.signature = signature;
        this.uuid = uuid;
    }

    public static SkinData deserialize(Map<String, Object> section) {
        // A missing "UUID" key gives a null uuid rather than a parse error.
        SkinData skinData = new SkinData(
                (String) section.get("Value"),
                (String) section.get("Signature"),
                section.get("UUID") == null ? null : UUID.fromString((String) section.get("UUID")));
        skinData.setName((String) section.get("Name"));
        // Auto Update is false when the key is absent.
        skinData.setAutoUpdate((boolean) section.getOrDefault("Auto Update", false));
        return skinData;
    }

    @Override
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("Value", this.getValue());
        map.put("Signature", this.getSignature());
        map.put("UUID", this.getUuid() == null ? null : this.getUuid().toString());
        map.put("Name", this.getName());
        map.put("Auto Update", this.isAutoUpdate());
        return map;
    }
}
