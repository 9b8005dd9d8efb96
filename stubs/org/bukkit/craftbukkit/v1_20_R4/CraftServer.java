// Stand-in for a 1.20.6 Minecraft server (CraftBukkit package v1_20_R4). It loads the plug-ins,
// ticks the scheduler 20 times a second on its main thread, and carries out console lines there
// (see org.bukkit.craftbukkit.Main for the lines). Everything a player's client would be shown is
// printed, and kept in getOutput() for tests.
package org.bukkit.craftbukkit.v1_20_R4;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftInventory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

import web.SkinApiServer;

public class CraftServer implements Server {

    /**
     * The other plug-ins' stand-ins, by the name the server loads them under.
     */
    private static final Map<String, String> STAND_IN_PLUGINS = Map.of(
            "PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin",
            "DecentHolograms", "eu.decentsoftware.holograms.plugin.DecentHolograms",
            "CMI", "com.Zrips.CMI.CMI",
            "AuthMe", "fr.xephi.authme.AuthMe",
            "LabyModAPI", "net.labymod.serverapi.bukkit.LabyModPlugin");

    private final File directory;
    private final PrintStream out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("Minecraft");
    private final MinecraftServer minecraftServer = new MinecraftServer();
    private final org.bukkit.plugin.messaging.Messenger messenger = new org.bukkit.plugin.messaging.Messenger();
    private final List<Object[]> pluginMessages = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private SkinApiServer skinApi;
    private Thread mainThread;
    private volatile boolean running;
    private volatile long ticks;

    public CraftServer(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = "[" + record.getLevel() + "] " + ChatColor.stripColor(record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    message += "\n" + trace;
                }
                print(message);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        worlds.put("world", new CraftWorld(this, "world"));
        // Only an online player's exact name and a Bukkit Material name are taken here; the
        // vanilla give command also takes selectors and namespaced item ids with components.
        commands.put("give", new Command("give") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                Player player = args.length >= 2 ? getPlayerExact(args[0]) : null;
                org.bukkit.Material material = args.length >= 2 ? org.bukkit.Material.getMaterial(args[1].toUpperCase()) : null;
                if (player == null || material == null) {
                    sender.sendMessage("Usage: give <player> <item> [amount]");
                    return false;
                }
                player.getInventory().addItem(new ItemStack(material, args.length > 2 ? Integer.parseInt(args[2]) : 1));
                sender.sendMessage("Gave " + material + " to " + player.getName());
                return true;
            }
        });
    }

    /**
     * Loads the plug-in whose plugin.yml is on the class path, then the stand-in plug-ins named,
     * enables them all and starts the main thread.
     */
    public void start(String... standInPlugins) throws Exception {
        Bukkit.setServer(this);
        File profiles = new File(System.getProperty("standin.web", "stubs/web"), "profiles.yml");
        if (profiles.isFile()) {
            try {
                skinApi = new SkinApiServer(profiles, this::print);
                skinApi.start();
            } catch (Exception e) {
                logger.warning("The stand-in of the skin web APIs could not start: " + e);
                skinApi = null;
            }
        }
        File pluginsFolder = new File(directory, "plugins");
        pluginsFolder.mkdirs();
        List<Plugin> loaded = new ArrayList<>();
        for (String name : standInPlugins) {
            loaded.add(loadStandIn(name, pluginsFolder));
        }
        try (InputStream yml = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            loaded.add(JavaPluginLoader.loadPlugin(this, yml, pluginsFolder));
        }
        for (Plugin plugin : loaded) {
            pluginManager.addPlugin(plugin);
            plugin.onLoad();
        }
        for (Plugin plugin : loaded) {
            logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            pluginManager.enablePlugin(plugin);
        }
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        logger.info("Done! The stand-in 1.20.6 server is running.");
    }

    private Plugin loadStandIn(String name, File pluginsFolder) throws ReflectiveOperationException {
        String main = STAND_IN_PLUGINS.get(name);
        if (main == null) throw new IllegalArgumentException("No stand-in plug-in " + name + "; there are " + STAND_IN_PLUGINS.keySet());
        return JavaPluginLoader.loadPlugin(this, new org.bukkit.plugin.PluginDescriptionFile(name, "stand-in", main), pluginsFolder);
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            Runnable runnable;
            while ((runnable = pending.poll()) != null) runnable.run();
            scheduler.mainThreadHeartbeat();
            ticks++;
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Carries out one console line on the main thread and waits until it is done.
     */
    public void execute(String line) {
        sync(() -> handle(line.trim()));
    }

    /**
     * Runs the task on the main thread and waits until it is done.
     */
    public void sync(Runnable task) {
        if (!running) return;
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending.add(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(java.util.logging.Level.SEVERE, "Error on the main thread", t);
            }
            done.complete(null);
        });
        done.join();
    }

    /**
     * Waits for the given number of ticks to pass on the main thread.
     */
    public void awaitTicks(int count) {
        long target = ticks + count;
        while (ticks < target && running) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void handle(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split(" ");
        if (line.equals("stop")) {
            shutdown();
        } else if (words[0].equals("plugins") && words.length == 2) {
            for (String name : words[1].split(",")) {
                try {
                    Plugin plugin = loadStandIn(name, new File(directory, "plugins"));
                    pluginManager.addPlugin(plugin);
                    plugin.onLoad();
                    pluginManager.enablePlugin(plugin);
                    print("Enabled " + name);
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    print(e.getMessage());
                }
            }
        } else if (words[0].equals("join") && words.length >= 2) {
            join(words[1], Arrays.asList(words).subList(2, words.length));
        } else if (words[0].equals("quit") && words.length == 2) {
            CraftPlayer player = (CraftPlayer) getPlayerExact(words[1]);
            if (player != null) quit(player);
            else print("No player " + words[1]);
        } else if (words[0].equals("world") && words.length == 3 && words[1].equals("load")) {
            if (worlds.containsKey(words[2])) {
                print("World " + words[2] + " is already loaded");
                return;
            }
            CraftWorld world = new CraftWorld(this, words[2]);
            worlds.put(words[2], world);
            print("Loaded world " + words[2]);
            pluginManager.callEvent(new WorldLoadEvent(world));
        } else if (words[0].equals("world") && words.length == 3 && words[1].equals("unload")) {
            World world = worlds.get(words[2]);
            if (world == null || world.getName().equals("world") || !world.getPlayers().isEmpty()) {
                print("World " + words[2] + " cannot be unloaded");
                return;
            }
            // Whether a handler cancels the unload event is not checked here; Bukkit's unloadWorld
            // returns false and keeps the world when WorldUnloadEvent is cancelled.
            pluginManager.callEvent(new WorldUnloadEvent(world));
            worlds.remove(words[2]);
            print("Unloaded world " + words[2]);
        } else if (words.length >= 5 && words[1].equals("tp") && getPlayerExact(words[0]) != null) {
            CraftPlayer player = (CraftPlayer) getPlayerExact(words[0]);
            World world = words.length == 6 || words.length == 8 ? worlds.get(words[words.length - 1]) : player.getWorld();
            if (world == null) {
                print("No world " + words[words.length - 1]);
                return;
            }
            float yaw = words.length >= 7 ? Float.parseFloat(words[5]) : player.getLocation().getYaw();
            float pitch = words.length >= 7 ? Float.parseFloat(words[6]) : player.getLocation().getPitch();
            player.setLocation(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), yaw, pitch));
        } else if (words.length >= 3 && words[1].equals("click") && getPlayerExact(words[0]) != null) {
            click((CraftPlayer) getPlayerExact(words[0]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
        } else if (words.length == 2 && words[1].equals("close") && getPlayerExact(words[0]) != null) {
            getPlayerExact(words[0]).closeInventory();
        } else if (words.length >= 3 && words[1].equals("interact") && getPlayerExact(words[0]) != null) {
            PacketPlayInUseEntity.b action = words.length > 3 && words[3].equals("attack") ? PacketPlayInUseEntity.b.ATTACK : PacketPlayInUseEntity.b.INTERACT;
            ((CraftPlayer) getPlayerExact(words[0])).getNetworkManager().receive(new PacketPlayInUseEntity(Integer.parseInt(words[2]), action, false));
        } else if (words[0].endsWith(":") && getPlayerExact(words[0].substring(0, words[0].length() - 1)) != null) {
            getPlayerExact(words[0].substring(0, words[0].length() - 1)).chat(line.substring(words[0].length()).trim());
        } else {
            dispatchCommand(console, line);
        }
    }

    /**
     * A click on a raw slot of the player's open window: the top inventory first, then the
     * player's own. Unless a handler cancels it, the item there and the cursor's swap places.
     */
    private void click(CraftPlayer player, int rawSlot, String how) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("[" + player.getName() + "] has no inventory open");
            return;
        }
        // Every click type swaps the slot's item with the cursor's here; on a real server a right
        // click takes half a stack and a shift-click moves the stack to the other inventory.
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "middle" -> ClickType.MIDDLE;
            default -> ClickType.LEFT;
        };
        String before = describe(view.getTopInventory());
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && event.getClickedInventory() != null) {
            ItemStack current = event.getCurrentItem();
            event.getClickedInventory().setItem(event.getSlot(), player.getItemOnCursor());
            player.setItemOnCursor(current);
        }
        if (player.getOpenInventory() == view && !describe(view.getTopInventory()).equals(before)) {
            printInventory(player, view);
        }
    }

    /**
     * Prints what the player's client shows of an open window: its title, then each slot's item
     * with its name and lore.
     */
    public void printInventory(CraftPlayer player, InventoryView view) {
        print("[" + player.getName() + "] opens \"" + ChatColor.stripColor(view.getTitle()) + "\" (" + view.getTopInventory().getSize() + " slots)");
        print(describe(view.getTopInventory()).replaceAll("(?m)^", "[" + player.getName() + "]   "));
    }

    private static String describe(Inventory inventory) {
        StringBuilder out = new StringBuilder();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            out.append(out.length() == 0 ? "" : "\n").append(slot).append(": ").append(item.getType());
            if (item.getAmount() != 1) out.append(" x").append(item.getAmount());
            if (meta != null && meta.hasDisplayName()) out.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append("\"");
            if (meta != null && meta.getLore() != null && !meta.getLore().isEmpty()) {
                out.append(" | ").append(ChatColor.stripColor(String.join(" / ", meta.getLore())));
            }
        }
        return out.length() == 0 ? "(empty)" : out.toString();
    }

    private void join(String name, List<String> options) {
        if (getPlayerExact(name) != null) {
            print(name + " is already online");
            return;
        }
        CraftPlayer player = new CraftPlayer(this, name, worlds.get("world").getSpawnLocation());
        if (options.contains("admin")) player.addPermission("npc.admin");
        players.put(player.getUniqueId(), player);
        // The join line is printed before the event and is fixed, so a handler's setJoinMessage
        // has no effect; no login or pre-login event is called either.
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(CraftPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.getNetworkManager().runPendingTasks();
        player.setOnline(false);
        // The quit line is fixed and ignores the event's quit message.
        print(player.getName() + " left the game");
    }

    public void chat(CraftPlayer player, String message) {
        if (message.startsWith("/")) {
            player.performCommand(message.substring(1));
            return;
        }
        // The chat event is called on the main thread with its async flag false, and the printed
        // line ignores the event's format and recipients; a real client's chat fires it off the
        // main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        print("<" + player.getName() + "> " + event.getMessage());
    }

    /**
     * Disables the plug-ins and stops the main thread.
     */
    public void shutdown() {
        if (!running) return;
        for (CraftPlayer player : new ArrayList<>(players.values())) quit(player);
        List<Plugin> plugins = Arrays.asList(pluginManager.getPlugins());
        java.util.Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            logger.info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            pluginManager.disablePlugin(plugin);
        }
        running = false;
        scheduler.shutdown();
        if (skinApi != null) skinApi.stop();
        logger.info("Stopped.");
    }

    public boolean isRunning() {
        return running;
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
        output.addAll(Arrays.asList(line.split("\n")));
    }

    public List<String> getOutput() {
        return output;
    }

    public SkinApiServer getSkinApi() {
        return skinApi;
    }

    public File getDirectory() {
        return directory;
    }

    public Map<String, Command> getCommands() {
        return commands;
    }

    public org.bukkit.command.CommandMap getCommandMap() {
        // Each registration overwrites any command already under the name, the prefixed name or an
        // alias, and reports true; Bukkit's command map keeps the earlier holder of a plain label
        // and returns false.
        return (prefix, command) -> {
            commands.put(command.getName().toLowerCase(), command);
            commands.put(prefix + ":" + command.getName().toLowerCase(), command);
            for (String alias : command.getAliases()) commands.put(alias.toLowerCase(), command);
            return true;
        };
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public MinecraftServer getServer() {
        return minecraftServer;
    }

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.20.6)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.6-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot that can be changed and does not follow later joins or quits; CraftBukkit
        // returns a live, unmodifiable view.
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int getViewDistance() {
        // Fixed at 10 here; a real server reads it from server.properties, where 10 is the
        // default.
        return 10;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        // Lookup is case-sensitive here; CraftBukkit lowercases the name first.
        return worlds.get(name);
    }

    @Override
    public org.bukkit.plugin.messaging.Messenger getMessenger() {
        return messenger;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Only the first online player is sent the message here, while Bukkit sends it through
        // each online player.
        players.values().stream().findFirst().ifPresent(player -> player.sendPluginMessage(source, channel, message));
    }

    /**
     * Every plug-in message sent: the player it went through, its channel and its bytes.
     */
    public List<Object[]> getPluginMessages() {
        return pluginMessages;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new CraftInventory(owner, size, title);
    }
}
