/*
 * Loads a YAML messages file into the public static strings below and writes missing keys back to
 * it. init binds the file, loads it, sets the header and default-copying, stamps the version, then
 * calls readConfig. readConfig reflectively runs each private no-argument void static method of
 * Lang; among the shown methods only loadConfig matches, since set and the getters take
 * parameters. Each getter registers the field's built-in text as a default before reading, so the
 * final save fills in any key the file lacks.
 */
package com.lorvelio.servernpc.utils;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

@SuppressWarnings("ALL")
public class Lang {

    /**
     * Set by init and reused by readConfig's save, so init must run before readConfig.
     */
    private static File CONFIG_FILE;
    /**
     * Written at the top of the saved file through options().header in init.
     */
    private static final String HEADER = "# # # # # # # # # # # # # # # # # # #\n" +
            "                                    #\n" +
            "     Thanks for use ServerNPC       #\n" +
            "                                    #\n" +
            "# # # # # # # # # # # # # # # # # # #";
    public static YamlConfiguration config;
    /**
     * Holds LANG-VERSION as read from the file, before the file copy is overwritten with 1.00.
     */
    static double version;
    static Map<String, Command> commands;

    public static void init(File file) {
        CONFIG_FILE = file;
        config = new YamlConfiguration();
        // An IOException, such as a missing file, is ignored and leaves the config empty, so every
        // key falls back to its default and the save creates the file.
        try {
            config.load(CONFIG_FILE);
        } catch (IOException ignored) {
        } catch (InvalidConfigurationException ex) {
            // A YAML syntax error is logged and rethrown unchecked, so init stops before any
            // message is loaded or the file is saved.
            Bukkit.getLogger().log(Level.SEVERE, "Could not load spigot.yml, please correct your syntax errors", ex);
            throw Throwables.propagate(ex);
        }
        config.options().header(HEADER);
        // With copyDefaults on, save writes each default registered by the getters whose key is
        // absent from the file.
        config.options().copyDefaults(true);
        commands = new HashMap<>();
        // Reads the stored version, defaulting to 1.00; the next line then sets the key to 1.00,
        // so the saved file always carries 1.00.
        version = getDouble("LANG-VERSION", 1.00);
        set("LANG-VERSION", 1.00);
        // The instance is null because the loaders are static; the class itself is scanned.
        readConfig(Lang.class, null);
    }

    // Invokes every private no-arg void method (the loaders) and saves the file afterwards
    static void readConfig(Class<?> clazz, Object instance) {
        // getDeclaredMethods returns only Lang's own methods, in no guaranteed order, so loaders
        // must not depend on each other.
        for (Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isPrivate(method.getModifiers())) {
                // Only zero-parameter void methods count as loaders, which leaves out set and
                // every getX helper.
                if (method.getParameterTypes().length == 0 && method.getReturnType() == Void.TYPE) {
                    try {
                        method.setAccessible(true);
                        // A null target works only for static methods; an instance method would
                        // raise NullPointerException, which the generic catch below logs.
                        method.invoke(instance);
                    } catch (InvocationTargetException ex) {
                        // A failure inside a loader is unwrapped and rethrown, skipping any
                        // remaining loaders and the save.
                        throw Throwables.propagate(ex.getCause());
                    } catch (Exception ex) {
                        Bukkit.getLogger().log(Level.SEVERE, "Error invoking " + method, ex);
                    }
                }
            }
        }
        try {
            // Saving after the loaders persists the defaults they registered.
            config.save(CONFIG_FILE);
        } catch (IOException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Could not save " + CONFIG_FILE, ex);
        }
    }

    private static void set(String path, Object val) {
        config.set(path, val);
    }

    private static boolean getBoolean(String path, boolean def) {
        config.addDefault(path, def);
        // The inner getBoolean falls back to the default registered on the previous line, so the
        // result is the file's value or def.
        return config.getBoolean(path, config.getBoolean(path));
    }

    private static int getInt(String path, int def) {
        config.addDefault(path, def);
        return config.getInt(path, config.getInt(path));
    }

    /**
     * The default may be any list-like value; config.getList returns null when the stored value is
     * not a list.
     */
    private static <T> List getList(String path, T def) {
        config.addDefault(path, def);
        return config.getList(path, config.getList(path));
    }

    private static String getString(String path, String def) {
        config.addDefault(path, def);
        // Same pattern as getBoolean: e.g. with no NPC_DELETED key in the file, this returns the
        // built-in text, and the save later writes it under that key.
        return config.getString(path, config.getString(path));
    }

    private static double getDouble(String path, double def) {
        config.addDefault(path, def);
        return config.getDouble(path, config.getDouble(path));
    }

    /**
     * The prefix is concatenated into the other initializers when the class loads, so changing
     * PREFIX_INGAME in the file does not change the prefix inside the other messages; each has its
     * own full key.
     */
    public static String PREFIX_INGAME = "&6&l\u25cf &fServerNPC &b\u279f &f";
    public static String NEED_UPDATE = PREFIX_INGAME + "A new version is available. You have %s and the new version is %s";
    public static String NEED_PERMISSION = PREFIX_INGAME + "You don't have permissions to execute this. &c(%s)";
    public static String SCOREBOARD_PREFIX = "&8[NPC] ";
    public static String SCOREBOARD_SUFFIX = "";
    public static String YOU_CANT_DO_THIS = PREFIX_INGAME + "You can't do this.";
    public static String NPC_DONT_EXIST = PREFIX_INGAME + "The NPC &c%s&f does not exist. &c&l\u2716";
    public static String NPC_DELETED = PREFIX_INGAME + "The NPC &c%s&f was successfully deleted. &a&l\u2714";
    public static String NPC_SKIN_CHANGE_TRY = PREFIX_INGAME + "Trying to change skin of &c%s&f...";
    public static String NPC_SKIN_CHANGE_SUCCESS = PREFIX_INGAME + "The skin of the NPC &c%s&f was successfuly changed. &ePlease move to see the NPC&f. &a&l\u2714";
    public static String NPC_SKIN_CHANGE_ERROR = PREFIX_INGAME + "Error trying to change skin of &c%s&f. &c&l\u2716";
    public static String ACTIONS_TITLE = "&6\u25cf &fACTIONS FROM &e%s";
    public static String ACTIONS_EMPTY = "  &e\u27a5 &cEMPTY";
    public static String ACTIONS_LISTED = "  &e\u27a5 &bID: %s &6\u279f&f %s";
    public static String ACTIONS_ACTION = "&fCONSOLE=%s &e\u258c&f PERM=%s &e\u258c&f ACTION=%s";
    public static String ACTION_ADDED = PREFIX_INGAME + "Successfully added new Action. &a&l\u2714";
    public static String ACTION_REMOVED = PREFIX_INGAME + "Successfully removed Action. &a&l\u2714";
    public static String ACTION_ERROR_ID = PREFIX_INGAME + "The ID of the action does not exist. &c&l\u2716";
    public static String ACTION_ERROR_SAVING = PREFIX_INGAME + "Error saving Actions. &c&l\u2716";
    public static String ACTION_ERROR_TYPE = PREFIX_INGAME + "Please specify a valid type.";
    public static String ACTION_CD_CHANGED = PREFIX_INGAME + "You have successfully changed %s cooldown. Now it's %s";
    public static String CANCELLED = PREFIX_INGAME + "Action Cancelled.";
    public static String HOLOGRAM_ADDED = PREFIX_INGAME + "&a&l\u2714&f Successfully added Hologram Line: %s";
    public static String HOLOGRAM_CHANGED_LINE = PREFIX_INGAME + "&a&l\u2714&f Successfully changed the line &b%s&f to %s";
    public static String NPC_CREATED = PREFIX_INGAME + "Successfully created the NPC &e%s&f. &a&l\u2714";
    public static String NPC_ALREADY_EXIST = PREFIX_INGAME + "The NPC &e%s&f already exists. &c&l\u2716";
    /**
     * Unlike most messages this one has two %s placeholders, filled in order with the name and its
     * length.
     */
    public static String NPC_DONT_16 = PREFIX_INGAME + "The NPC &e%s&f name is more longer than 16 chars. &7(Have %s) &c&l\u2716";
    public static String NPC_LIST_TITLE = "&6\u25cf &fNPCs Available";
    public static String NPC_LIST_EMPTY = "  &e\u27a5 &cEMPTY";
    public static String NPC_LIST_LISTED = "  &e\u27a5 &b%s &6\u279f&f Skin: &e%s &b\u258c &fLocation: &e%s";
    public static String NPC_SEATED = PREFIX_INGAME + "%s is now seated.";
    public static String NPC_NO_SEATED = PREFIX_INGAME + "%s is no longer seated.";
    public static String NPC_NAMETAG = PREFIX_INGAME + "The nametag of the NPC %s is now invisible.";
    public static String NPC_NO_NAMETAG = PREFIX_INGAME + "The nametag of the NPC %s is now visible.";
    public static String NPC_LOOK_RANGE_INVALID = PREFIX_INGAME + "\"%s\" Is not is a valid range. Please set a valid one.";
    public static String NPC_LOOK_RANGE_CHANGED = PREFIX_INGAME + "The range of vision for \"%s\" was successfully changed. Now it's %s";
    public static String NPC_INTERACT_COOLDOWN = PREFIX_INGAME + "Please wait %s(s) to click again.";
    public static String CONFIG_RELOADED_SUCCESS = PREFIX_INGAME + "The configuration was successfully reloaded. &a&l\u2714";
    public static String NPC_RELOAD_SUCCESS = PREFIX_INGAME + "The NPC &e%s&f was successfully reloaded. &a&l\u2714";
    public static String NPC_RELOAD_ERROR = PREFIX_INGAME + "Error trying to reload the NPC &c%s&f. &c&l\u2716";

    /**
     * Reached only through readConfig. Each line passes the field's current value as the default,
     * so on first run the file receives the built-in text, and a later init keeps any values
     * already in the file.
     */
    private static void loadConfig() {
        // Read first, but reassigning it here does not change the prefixed defaults already built
        // into the fields below.
        PREFIX_INGAME = getString("PREFIX_INGAME", PREFIX_INGAME);
        NEED_UPDATE = getString("NEED_UPDATE", NEED_UPDATE);
        NEED_PERMISSION = getString("NEED_PERMISSION", NEED_PERMISSION);
        SCOREBOARD_PREFIX = getString("SCOREBOARD_PREFIX", SCOREBOARD_PREFIX);
        SCOREBOARD_SUFFIX = getString("SCOREBOARD_SUFFIX", SCOREBOARD_SUFFIX);
        YOU_CANT_DO_THIS = getString("YOU_CANT_DO_THIS", YOU_CANT_DO_THIS);
        NPC_DONT_EXIST = getString("NPC_DONT_EXIST", NPC_DONT_EXIST);
        NPC_DELETED = getString("NPC_DELETED", NPC_DELETED);
        NPC_SKIN_CHANGE_TRY = getString("NPC_SKIN_CHANGE_TRY", NPC_SKIN_CHANGE_TRY);
        NPC_SKIN_CHANGE_SUCCESS = getString("NPC_SKIN_CHANGE_SUCCESS", NPC_SKIN_CHANGE_SUCCESS);
        NPC_SKIN_CHANGE_ERROR = getString("NPC_SKIN_CHANGE_ERROR", NPC_SKIN_CHANGE_ERROR);
        ACTIONS_TITLE = getString("ACTIONS_TITLE", ACTIONS_TITLE);
        ACTIONS_EMPTY = getString("ACTIONS_EMPTY", ACTIONS_EMPTY);
        ACTIONS_LISTED = getString("ACTIONS_LISTED", ACTIONS_LISTED);
        ACTIONS_ACTION = getString("ACTIONS_ACTION", ACTIONS_ACTION);
        ACTION_ADDED = getString("ACTION_ADDED", ACTION_ADDED);
        ACTION_REMOVED = getString("ACTION_REMOVED", ACTION_REMOVED);
        ACTION_ERROR_ID = getString("ACTION_ERROR_ID", ACTION_ERROR_ID);
        ACTION_ERROR_SAVING = getString("ACTION_ERROR_SAVING", ACTION_ERROR_SAVING);
        ACTION_CD_CHANGED = getString("ACTION_CD_CHANGED", ACTION_CD_CHANGED);
        CANCELLED = getString("CANCELLED", CANCELLED);
        HOLOGRAM_ADDED = getString("HOLOGRAM_ADDED", HOLOGRAM_ADDED);
        HOLOGRAM_CHANGED_LINE = getString("HOLOGRAM_CHANGED_LINE", HOLOGRAM_CHANGED_LINE);
        NPC_CREATED = getString("NPC_CREATED", NPC_CREATED);
        NPC_ALREADY_EXIST = getString("NPC_ALREADY_EXIST", NPC_ALREADY_EXIST);
        NPC_DONT_16 = getString("NPC_DONT_16", NPC_DONT_16);
        NPC_LIST_TITLE = getString("NPC_LIST_TITLE", NPC_LIST_TITLE);
        NPC_LIST_EMPTY = getString("NPC_LIST_EMPTY", NPC_LIST_EMPTY);
        NPC_LIST_LISTED = getString("NPC_LIST_LISTED", NPC_LIST_LISTED);
        NPC_SEATED = getString("NPC_SEATED", NPC_SEATED);
        NPC_NO_SEATED = getString("NPC_NO_SEATED", NPC_NO_SEATED);
        NPC_NAMETAG = getString("NPC_NAMETAG", NPC_NAMETAG);
        NPC_NO_NAMETAG = getString("NPC_NO_NAMETAG", NPC_NO_NAMETAG);
        NPC_LOOK_RANGE_INVALID = getString("NPC_LOOK_RANGE_INVALID", NPC_LOOK_RANGE_INVALID);
        NPC_LOOK_RANGE_CHANGED = getString("NPC_LOOK_RANGE_CHANGED", NPC_LOOK_RANGE_CHANGED);
        NPC_INTERACT_COOLDOWN = getString("NPC_INTERACT_COOLDOWN", NPC_INTERACT_COOLDOWN);
        CONFIG_RELOADED_SUCCESS = getString("CONFIG_RELOADED_SUCCESS", CONFIG_RELOADED_SUCCESS);
        NPC_RELOAD_SUCCESS = getString("NPC_RELOAD_SUCCESS", NPC_RELOAD_SUCCESS);
        NPC_RELOAD_ERROR = getString("NPC_RELOAD_ERROR", NPC_RELOAD_ERROR);
    }
}
