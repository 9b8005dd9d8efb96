/*
 * Runs an NPC's configured click actions when a player interacts with it. The click handler first
 * drops players not logged in through AuthMe when that hook is on. Admins holding the NPC wand get
 * the edit menu. Everyone else passes a per-player, per-NPC cooldown kept in Statics.coolClick
 * before handleClick parses the action list and queues each action on one background thread, which
 * hands Bukkit work back to the main thread. The quit and kick handlers remove the leaving
 * player's cooldown entries.
 */
package com.lorvelio.servernpc.listeners.Player;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.menu.impl.basic.NPCMenu;
import com.lorvelio.servernpc.merchant.MerchantConfig;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.enums.ActionType;
import com.lorvelio.servernpc.utils.enums.SubChannel;
import com.lorvelio.servernpc.utils.hooks.AuthMeChecker;
import com.lorvelio.servernpc.utils.hooks.PAPI;
import com.lorvelio.servernpc.utils.labymod.LabyEmotes;
import com.lorvelio.servernpc.utils.labymod.LabyUtils;
import com.lorvelio.servernpc.utils.player.utilities.CDPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class InteractListener implements Listener {
    private ServerNPC plugin;

    public InteractListener(ServerNPC plugin) {
        this.plugin = plugin;


    }
    @SuppressWarnings("All")
    @EventHandler(priority = EventPriority.NORMAL)
    public void interactWithNPC(NPCInteractEvent e) {
        Player p = e.getWhoClicked();
        SnakeNPC snakeNPC = e.getSnakeNPC();
        String fileName = e.getSnakeNPC().getFileName();
        // When AUTH_ME is off, the login check is skipped entirely.
        if (Statics.AUTH_ME) {
            AuthMeChecker checker = new AuthMeChecker();
            if (isLoggedIn(checker, p)) {

            } else {
                return;
            }
        }
        if (p.hasPermission("npc.admin")) {
            // The held stack is compared to Statics.NPCWand() with equals. Admins holding anything
            // else fall through to the normal click path.
            if (Objects.equals(p.getInventory().getItem(p.getInventory().getHeldItemSlot()), Statics.NPCWand() )) {
                NPCMenu menu = new NPCMenu(snakeNPC);
                menu.open(p);
                return;
            }
        }

        // The key pairs the clicking player's UUID with the NPC's UUID, so a player has a separate
        // cooldown for each NPC. The quit and kick handlers build the same pairs to remove them.
        CDPlayer cdPlayer = new CDPlayer(e.getWhoClicked().getUniqueId(), snakeNPC.getUUID());
        // The timestamp is recorded here, before any action runs. A second click inside the window
        // is dropped even when the NPC has no actions.
        if (handleCooldown(e.getWhoClicked(), cdPlayer, snakeNPC.getSettings().getClickCD())) {
            return;
        }
        // This is a reference comparison: actions run only when the event's NPC is the very object
        // registered under its file name in the entity manager.
        if (snakeNPC == plugin.getEntityManager().getEntities().get(fileName)) {
            handleClick(snakeNPC, p);
        }
    }

    private boolean isLoggedIn(AuthMeChecker checker, Player player) {
        return checker.isLogged(player);
    }

    @EventHandler
    public void playerQuit(PlayerQuitEvent event) {
        for (SnakeNPC npc : plugin.getEntityManager().getRawEntities()) {
            // One key is removed for every NPC, because the map holds one entry per player and NPC
            // pair.
            Statics.coolClick.remove(new CDPlayer(event.getPlayer().getUniqueId(), npc.getUUID()));
        }
    }
    @EventHandler
    public void playerGotKicked(PlayerKickEvent event) {
        for (SnakeNPC npc : plugin.getEntityManager().getRawEntities()) {
            // A kick gets the same cleanup as a normal quit.
            Statics.coolClick.remove(new CDPlayer(event.getPlayer().getUniqueId(), npc.getUUID()));
        }
    }

    private void handleClick(SnakeNPC snakeNPC, Player player) {
        List<String> actions = snakeNPC.getSettings().getActions();
        // An empty list returns before any executor thread is created.
        if (actions.isEmpty()) {
            return;
        }
        // The single thread runs actions in list order, so a "wait" sleep delays the later actions
        // without blocking the main thread. Bukkit calls are passed back to the main thread
        // through runTask. The thread ends once the actions handed to it have run.
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        for (String s : actions) {
            // format: console|permission|type:content
            String[] action = s.split("\\|", 3);
            // The limit of 3 keeps any further | inside the last part. For example,
            // "true|none|cmd:say hi" gives console true, perm "none" and "cmd:say hi". A string
            // with fewer than two | has no action[2], and indexing it throws.
            boolean console = Statics.isBool(action[0]);
            String perm = action[1];
            // Only the first colon splits, so the content may contain colons of its own.
            String[] typeAndContent = action[2].split(":", 2);
            // A malformed entry stops the loop. Actions already queued still run, because shutdown
            // lets submitted tasks finish.
            if (typeAndContent.length < 2) {
                Console.error(snakeNPC.getFileName() + " command is not setted correctly. Follow the docs: "
                        + "https://docs.example/commands/actions");
                executor.shutdown();
                return;
            }
            String type = typeAndContent[0];
            String content = typeAndContent[1];
            // Each task captures its own type, content and permission, and runs later on the
            // executor thread in submission order.
            executor.execute(() -> {
                // A console command runs as the console sender with %player% replaced, and its
                // permission field is not checked.
                if (console && ActionType.findAction(type) == ActionType.SPIGOT_CMD) {
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            applyPlaceholders(player, snakeNPC, content.replaceAll("%player%", player.getName()))));
                } else {
                    if (perm.equalsIgnoreCase("none")) {
                        sendAction(player, snakeNPC, console, typeAndContent);
                    } else {
                        // A leading ! inverts the check: "!vip.rank" runs the action only for
                        // players lacking vip.rank. Players who have that permission are skipped
                        // with no message.
                        boolean negated = perm.startsWith("!");
                        String permission = perm.replaceFirst("!", "");

                        if (negated) {
                            if (!player.hasPermission(permission)) {
                                sendAction(player, snakeNPC, console, typeAndContent);
                            }
                        } else {
                            if (player.hasPermission(permission)) {
                                sendAction(player, snakeNPC, console, typeAndContent);
                            } else {
                                // The message shows the raw perm string as written in the action.
                                player.sendMessage(color(String.format(Lang.NEED_PERMISSION, perm)));
                            }
                        }
                    }
                }
            });
        }
        // shutdown does not wait. Queued actions keep running and the thread ends after them, so
        // the event handler returns at once.
        executor.shutdown();
    }

    /**
     * Runs one parsed action on the executor thread. Each Bukkit call is wrapped in runTask so it
     * executes on the main thread. WAIT is the exception: it sleeps the executor thread itself, so
     * later actions from the same click start later.
     */
    private void sendAction(Player p, SnakeNPC npc, Boolean console, String[] typeAndContent) {
        Console.debug(String.format("%s - Executing action: %s", npc.getFileName(), Arrays.toString(typeAndContent)));
        // Stored constant names (SPIGOT_CMD) and the legacy names (cmd) both resolve here.
        ActionType type = ActionType.findAction(typeAndContent[0]);
        String content = typeAndContent[1];
        if (type == ActionType.SPIGOT_CMD) {
            // The text goes through p.chat, so it is processed as though the player had typed it.
            Bukkit.getScheduler().runTask(plugin, () -> p.chat(applyPlaceholders(p, npc, content)));
        } else if (type == ActionType.BUNGEE_CMD) {
            // The console flag travels with the command text to the messaging system on the
            // COMMAND subchannel.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getMessagingSystem().sendMessage(p, console, SubChannel.COMMAND, applyPlaceholders(p, npc, content)));
        } else if (type == ActionType.BUNGEE_SEND) {
            // The server name is passed to connect as written, without placeholder replacement.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.connect(p, content));
        } else if (type == ActionType.WAIT) {
            // WAIT content is in milliseconds, so "wait:1500" pauses the following actions by 1.5
            // seconds. Non-numeric content throws here and ends this task, while the queued tasks
            // still run on a replacement thread.
            long time = Long.parseLong(content);

            try {
                TimeUnit.MILLISECONDS.sleep(time);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        } else if (type == ActionType.PLAYER_MSG) {
            Bukkit.getScheduler().runTask(plugin, () -> p.sendMessage(applyPlaceholders(p, npc, content)));
        } else if (type == ActionType.PLAYER_SOUND) {
            // valueOf needs the exact Sound constant name. An unknown name throws before anything
            // is scheduled.
            Sound sound = Sound.valueOf(content);
            Bukkit.getScheduler().runTask(plugin, () -> p.playSound(p.getLocation(), sound, 10.0F, 1.0F));
        } else if (type == ActionType.MERCHANT) {
            // The merchant lookup happens on the executor thread, and only opening the merchant is
            // moved to the main thread.
            MerchantConfig.Searcher merchant = plugin.getMerchants().search(content);
            if (merchant != null) {
                Bukkit.getScheduler().runTask(plugin, () -> merchant.open(p));
            } else {
                Console.error(npc.getFileName() + " names the merchant " + content + ", which does not exist.");
            }
        } else if (type == ActionType.LABY_EMOTE) {

            // A random emote is picked first and kept only when the content is "random". Any other
            // content is upper-cased and looked up by name, which can yield null.
            LabyEmotes emote = LabyEmotes.randomEmote();
            if (!content.equalsIgnoreCase("random")) {
                emote = LabyEmotes.findByName(content.toUpperCase());
            }

            // Without the LabyMod hook, the action only logs a notice and sends nothing.
            if (!Statics.labymodHook) {
                Console.log("To use Labymod you need this: https://www.spigotmc.org/resources/52423/");
            } else {
                if (emote != null) {
                    Console.debug("Sending emote(" + emote.name() + ") from " + "\"" + npc.getUUID() + "\"" + " to " + "\"" + p.getName() + "\"" + "  ");
                    new LabyUtils().sendEmote(emote, p, npc.getUUID());
                } else {
                    Console.debug("Your emote don't exist, please see https://haste.example/labyemotes");
                }
            }

        }
    }

    /**
     * Replaces %npc_name% and %player_name% first. The text then goes to PlaceholderAPI when that
     * plugin is enabled; otherwise & colour codes are translated here instead.
     */
    private String applyPlaceholders(Player player, SnakeNPC npc, String message) {
        String s = message.replaceAll("%npc_name%", npc.getDisplayName());
        s = s.replaceAll("%player_name%", player.getName());
        if (isPlaceholderAPIEnabled()) {
            return new PAPI().build(player, s);
        }
        return color(s);
    }

    private boolean isPlaceholderAPIEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /**
     * Returns true when the click falls inside the cooldown, measured in milliseconds. For
     * example, a stored 10000, now 10400 and a cooldown of 1000 gives 400 < 1000, so the click is
     * blocked and, with cdMessage on, the remaining 600 ms is shown as 0.6 seconds. Once the
     * window has passed, the old entry is removed.
     */
    private boolean handleCooldown(Player player, CDPlayer cdPlayer, int clickCooldown) {
        if (Statics.coolClick.containsKey(cdPlayer)) {
            long tiempo = Statics.coolClick.get(cdPlayer);
            long tiempoActual = System.currentTimeMillis();
            if ((tiempoActual - tiempo) < clickCooldown) {
                if (Statics.cdMessage) {
                    player.sendMessage(color(String.format(Lang.NPC_INTERACT_COOLDOWN, Statics.parseSec(((double) (clickCooldown - (tiempoActual - tiempo))) / 1000))));
                }
                return true;
            }
            Statics.coolClick.remove(cdPlayer);
        }
        // After the removal above, the key is always absent here, so every allowed click stores a
        // fresh timestamp and starts a new window.
        if (!Statics.coolClick.containsKey(cdPlayer)) {
            Statics.coolClick.put(cdPlayer, System.currentTimeMillis());
        }
        return false;
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
