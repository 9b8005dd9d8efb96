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
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class CraftPlayer extends CraftEntity implements Player {

    private final CraftServer server;
    private final NetworkManager networkManager;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile boolean online = true;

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
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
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
    public String toString() {
        return "CraftPlayer{name=" + getName() + "}";
    }
}
