// Stand-in for the Bukkit API of a 1.20.6 server: a section of keys and values addressed by
// dotted paths ("a.b.c"), with defaults from the root's default section.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (defaults != null && copyDefaults()) {
            flatten(result, "", defaults, deep);
        }
        flatten(result, "", this, deep);
        return result;
    }

    private static void flatten(Map<String, Object> result, String prefix, ConfigurationSection section, boolean deep) {
        section.map.forEach((key, value) -> {
            // Bukkit's deep listing also keeps each section's own key next to its children's keys;
            // this stub lists only leaf paths.
            if (deep && value instanceof ConfigurationSection) {
                flatten(result, prefix + key + ".", (ConfigurationSection) value, true);
            } else {
                result.put(prefix + key, value);
            }
        });
    }

    protected boolean copyDefaults() {
        return false;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        // The separator is fixed at '.' here, and an empty path yields the default rather than
        // this section as in Bukkit.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map ? createSection((Map<?, ?>) value) : value);
            return;
        }
        String key = path.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            // Sections made here get no defaults, so their getters never fall back to the root's
            // defaults, unlike Bukkit's sections.
            child = new ConfigurationSection();
            map.put(key, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    static ConfigurationSection createSection(Map<?, ?> values) {
        ConfigurationSection section = new ConfigurationSection();
        values.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    private Object getDefault(String path) {
        return defaults == null ? null : defaults.get(path, null);
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean && (Boolean) def);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List ? (List<?>) value : def;
    }

    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new java.util.ArrayList<>();
        // Bukkit keeps only strings and primitive wrappers; this stub turns every element, null
        // and nested lists included, into text.
        if (list != null) list.forEach(value -> result.add(String.valueOf(value)));
        return result;
    }
}
