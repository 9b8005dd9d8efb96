/*
 * Intercepts each player's network traffic by placing a Netty duplex handler in their channel on
 * join and removing it on quit. The handler runs every inbound and outbound Packet through the
 * subclass hooks onPacketRead and onPacketWrite; a non-null result replaces the packet, and null
 * lets the original through. The channel is reached by reflection through PacketHelper's field
 * cache. The handler is named after the player, so the same name finds it again at removal. The
 * join and quit handlers only fire once an instance is registered with Bukkit's plugin manager.
 */
package com.lorvelio.servernpc.nms.v1_20_R3.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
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

    /**
     * Called on the channel's Netty event loop thread, not the main server thread; return a
     * replacement packet, or null to keep the received one.
     */
    public abstract Packet<?> onPacketRead(Player player, Packet<?> packet);

    /**
     * Same contract as onPacketRead for outgoing packets; the original write's promise is passed
     * along with the replacement.
     */
    public abstract Packet<?> onPacketWrite(Player player, Packet<?> packet);

    private void onConnect(Player player) {
        Channel channel = getChannel(player);
        if (channel == null) return;

        ChannelDuplexHandler channelDuplexHandler = new ChannelDuplexHandler() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
                // Objects that are not Packets skip the hook and go straight down the pipeline.
                if (packet instanceof Packet) {
                    Packet<?> finalPacket = SPacketListener.this.onPacketRead(player, (Packet<?>) packet);
                    if (finalPacket != null) {
                        super.channelRead(ctx, finalPacket);
                        return;
                    }
                }
                super.channelRead(ctx, packet);
            }

            @Override
            public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
                if (packet instanceof Packet) {
                    Packet<?> finalPacket = SPacketListener.this.onPacketWrite(player, (Packet<?>) packet);
                    if (finalPacket != null) {
                        super.write(ctx, finalPacket, promise);
                        return;
                    }
                }
                super.write(ctx, packet, promise);
            }
        };

        try {
            // Placed before packet_handler, so inbound packets reach it before the game's handler
            // does. Netty throws IllegalArgumentException here, for example when a handler with
            // the same name is already present.
            channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
        } catch (IllegalArgumentException exception) {
            // With no plugin named ServerNPC loaded there is nothing to schedule on, so the
            // handler is simply not added.
            Plugin snakeNPCPlugin = Bukkit.getPluginManager().getPlugin("ServerNPC");
            if (snakeNPCPlugin == null) return;
            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            // 100 ticks is 5 seconds at the normal 20 ticks per second; the retry runs once, and a
            // second failure is only logged.
            Bukkit.getScheduler().runTaskLater(snakeNPCPlugin, () -> {
                try {
                    channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
                } catch (IllegalArgumentException exceptionAgain) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 100L);
        }
    }

    private void onDisconnect(Player player) {
        Channel channel = getChannel(player);
        if (channel == null) return;

        // Removal runs on the channel's own event loop, so it is ordered with the handler's
        // in-flight reads and writes; if no handler with that name exists, the remove fails inside
        // the returned future, which is not checked.
        channel.eventLoop().submit(() -> {
            channel.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    private String getChannelName(Player player) {
        // Example: a player named Alex gets the handler name ServerNPC:Alex.
        return "ServerNPC:" + player.getName();
    }

    private Channel getChannel(Player player) {
        EntityPlayer mcPlayer = ((CraftPlayer) player).getHandle();

        PlayerConnection playerConnection = mcPlayer.c;
        try {
            // These reflection calls use the cached fields
            NetworkManager networkManager = PacketHelper.getFieldObjectByType(ServerCommonPacketListenerImpl.class, NetworkManager.class, playerConnection);
            // Reads the first NetworkManager-typed field declared on
            // ServerCommonPacketListenerImpl from the connection, then the first Channel field
            // declared on NetworkManager. Any missing link returns null, and onConnect or
            // onDisconnect then does nothing.
            if (networkManager == null) return null;
            return PacketHelper.getFieldObjectByType(NetworkManager.class, Channel.class, networkManager);
        } catch (RuntimeException exception) {
            // A reflection failure is printed and treated like a missing channel.
            exception.printStackTrace();
        }
        return null;
    }
}
