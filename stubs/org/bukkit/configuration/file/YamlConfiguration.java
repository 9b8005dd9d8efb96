// Stand-in for the Bukkit API of a 1.20.6 server: YAML files read and written with snakeyaml.
// Values that implement ConfigurationSerializable are written as maps with a "==" key naming
// their class, and such maps are turned back into objects when a file is read.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (Exception e) {
            if (file.exists()) Bukkit.getLogger().severe("Cannot load " + file + ": " + e);
        }
        return configuration;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        Map<String, Object> values = getValues(false);
        String body = values.isEmpty() ? "" : new Yaml(new SerializingRepresenter(options), options).dump(values);
        StringBuilder header = new StringBuilder();
        if (options().header() != null) {
            for (String line : options().header().split("\n")) header.append("# ").append(line).append('\n');
            header.append('\n');
        }
        return header + body;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new DeserializingConstructor()).load(contents);
        } catch (Exception e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        map.clear();
        // A top level that is not a map, such as a bare list or scalar, leaves the configuration
        // empty here, while Bukkit throws InvalidConfigurationException for it.
        if (loaded instanceof Map) {
            ((Map<?, ?>) loaded).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    private static class SerializingRepresenter extends Representer {
        SerializingRepresenter(DumperOptions options) {
            super(options);
            Represent asMap = data -> {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(data.getClass()));
                values.putAll(((ConfigurationSerializable) data).serialize());
                return representMapping(Tag.MAP, values, DumperOptions.FlowStyle.BLOCK);
            };
            this.multiRepresenters.put(ConfigurationSerializable.class, asMap);
            this.multiRepresenters.put(ConfigurationSection.class,
                    data -> representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), DumperOptions.FlowStyle.BLOCK));
        }
    }

    private static class DeserializingConstructor extends SafeConstructor {
        DeserializingConstructor() {
            super(new LoaderOptions());
            org.yaml.snakeyaml.constructor.Construct plainMap = this.yamlConstructors.get(Tag.MAP);
            this.yamlConstructors.put(Tag.MAP, new org.yaml.snakeyaml.constructor.AbstractConstruct() {
                @Override
                public Object construct(Node node) {
                    Map<?, ?> raw = (Map<?, ?>) plainMap.construct(node);
                    if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) return raw;
                    Map<String, Object> typed = new LinkedHashMap<>();
                    raw.forEach((key, value) -> typed.put(String.valueOf(key), value));
                    return ConfigurationSerialization.deserializeObject(typed);
                }
            });
        }
    }
}
