/*
 * Netty packet interceptor for online players. On join it finds the player's Channel by reflection
 * and inserts a duplex handler named "ServerNPC:<name>" before "packet_handler". That handler
 * passes each inbound and outbound Packet to the abstract onPacketRead and onPacketWrite hooks. On
 * quit the same-named handler is removed on the channel's event loop. Join and quit rely on the
 * player name giving the same handler name both times.
 */
package com.lorvelio.servernpc.nms.v1_19_R3.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public abstract class SPacketListener implements PacketListener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        onConnect(event.getPlayer());
    }

    @EventHandler
    public void onPlayerLeft(PlayerQuitEvent event) {
        onDisconnect(event.getPlayer());
    }

    public abstract Packet<?> onPacketRead(Player player, Packet<?> packet);

    public abstract Packet<?> onPacketWrite(Player player, Packet<?> packet);

    /**
     * The handler is only added if reflection finds a channel; otherwise the player gets no
     * interception.
     */
    private void onConnect(Player player) {
          var channel = getChannel(player);
          if (channel == null) return;

        // The anonymous handler captures this player, so each connection has its own instance.
        ChannelDuplexHandler customChannelHandler = new ChannelDuplexHandler() {
            @Override
            public void channelRead(ChannelHandlerContext channelHandlerContext, Object packetObj) throws Exception {
                // Only objects that are Packet instances reach the hooks.
                if (packetObj instanceof Packet packet) {
                    Packet<?> returnedPacket = onPacketRead(player, packet);
                    // A non-null result replaces the packet
                    if (returnedPacket != null) {
                        super.channelRead(channelHandlerContext, returnedPacket);
                        return;
                    }
                }
                // Anything else, and packets the listener returned null for, pass through unchanged
                super.channelRead(channelHandlerContext, packetObj);
            }

            @Override
            public void write(ChannelHandlerContext channelHandlerContext, Object packetObj, ChannelPromise channelPromise) throws Exception {
                if (packetObj instanceof Packet packet) {
                    Packet<?> returnedPacket = onPacketWrite(player, packet);
                    // A non-null result replaces the packet
                    if (returnedPacket != null) {
                        super.write(channelHandlerContext, returnedPacket, channelPromise);
                        return;
                    }
                }
                // Anything else, and packets the listener returned null for, pass through unchanged
                super.write(channelHandlerContext, packetObj, channelPromise);
            }
        };

        try {
            // Netty throws IllegalArgumentException if a handler with this name already exists or
            // "packet_handler" is absent.
            channel.pipeline().addBefore("packet_handler", getChannelName(player), customChannelHandler);
        } catch (IllegalArgumentException e) {
            // The "ServerNPC" plugin is needed as the owner of the delayed task; if it is not
            // loaded, no retry happens.
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ServerNPC");
            if (plugin == null) return;
            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            // 100 ticks is 5 seconds at 20 ticks per second; one retry only, and a second failure
            // is just logged.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    channel.pipeline().addBefore("packet_handler", getChannelName(player), customChannelHandler);
                } catch (IllegalArgumentException ignored) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 100L);
        }
    }

    private void onDisconnect(Player player) {
        var channel = getChannel(player);

        if (channel == null) return;
        // run in channel's event loop
        channel.eventLoop().submit(() -> {
            channel.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    private String getChannelName(Player player) {
        return "ServerNPC:" + player.getName();
    }

    private Channel getChannel(Player player) {
        // The CraftPlayer handle's field b gives the PlayerConnection used to reach the
        // NetworkManager.
        PlayerConnection connection = ((CraftPlayer) player).getHandle().b;

        try {
            // Two type-based reflective reads: the NetworkManager field of PlayerConnection, then
            // the Channel field of NetworkManager.
            NetworkManager networkManager = PacketHelper.getFieldObjectByType(PlayerConnection.class, NetworkManager.class, connection);
            if (networkManager == null) return null;

            return PacketHelper.getFieldObjectByType(NetworkManager.class, Channel.class, networkManager);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
