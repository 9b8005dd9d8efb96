// Stand-in for a player connected to a 1.20.6 server. Its handle has a play connection whose
// netty channel prints every packet that leaves it as "[NAME] <- packet"; messages the player
// gets are printed as "[NAME] message".
package org.bukkit.craftbukkit.v1_20_R4.entity;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.NetworkManager;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftInventory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Routes a connected player's actions through the server, printing packets, messages, sounds and
 * windows as text instead of sending them to a client.
 */
public class CraftPlayer extends CraftEntity implements Player {

    private final CraftServer server;
    private final NetworkManager networkManager;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile boolean online = true;
    private final CraftInventory inventory = new CraftInventory(null, 36, "Inventory");
    private ItemStack cursor;
    private InventoryView openView;

    public CraftPlayer(CraftServer server, String name, Location location) {
        super(new EntityPlayer(server.getServer(), ((CraftWorld) location.getWorld()).getHandle(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name),
                ClientInformation.a()), (CraftWorld) location.getWorld(), EntityType.PLAYER);
        this.server = server;
        this.networkManager = new NetworkManager(packet -> server.print("[" + name + "] <- " + packet));
        new PlayerConnection(networkManager, getHandle());
        setLocation(location);
    }

    @Override
    public EntityPlayer getHandle() {
        return (EntityPlayer) handle;
    }

    public GameProfile getProfile() {
        return getHandle().gb();
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    @Override
    public String getName() {
        return getProfile().getName();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions added through addPermission count here, while the real player also
        // applies permission defaults and operator status.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        // The text is printed with colour codes stripped instead of going to the client as a chat
        // packet.
        server.print("[" + getName() + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void chat(String message) {
        server.chat(this, message);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The sound is only printed, with no packet going through the connection.
        server.print("[" + getName() + "] <- Sound{" + sound + ", volume=" + volume + ", pitch=" + pitch + "}");
    }

    @Override
    public void sendPluginMessage(org.bukkit.plugin.Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send on the unregistered channel " + channel);
        }
        server.getPluginMessages().add(new Object[]{this, channel, message.clone()});
        server.print("[" + getName() + "] <- PluginMessage{channel=" + channel + ", data=" + new String(message, java.nio.charset.StandardCharsets.UTF_8).replaceAll("\\p{Cntrl}", ".") + "}");
    }

    @Override
    public void openMerchant(org.bukkit.inventory.Merchant merchant, boolean force) {
        if (openView != null) closeInventory();
        StringBuilder trades = new StringBuilder();
        for (org.bukkit.inventory.MerchantRecipe recipe : merchant.getRecipes()) {
            trades.append("\n[").append(getName()).append("]   ").append(recipe.getIngredients()).append(" -> ").append(recipe.getResult());
        }
        // The offers are only printed, and no trading window becomes the open view, so
        // getOpenInventory stays null afterwards.
        server.print("[" + getName() + "] opens trades \"" + merchant + "\"" + trades);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Opening a window closes the one open before, as a client does.
     */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        openView = new InventoryView(top, this, ((CraftInventory) top).getTitle());
        server.printInventory(this, openView);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        server.print("[" + getName() + "] closes \"" + view.getTitle() + "\"");
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType() == org.bukkit.Material.AIR ? null : item;
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + getName() + "}";
    }
}
