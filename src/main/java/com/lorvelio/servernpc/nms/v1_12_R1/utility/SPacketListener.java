/*
 * Bukkit listener base that puts a Netty duplex handler into each joining player's connection
 * pipeline, just before the server's "packet_handler", so every inbound and outbound packet passes
 * through the subclass hooks. A hook may return a replacement packet, and a null return lets the
 * original message through unchanged. On quit, the handler is found again by its per-player name
 * and removed.
 */
package com.lorvelio.servernpc.nms.v1_12_R1.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.server.v1_12_R1.Packet;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public abstract class SPacketListener implements PacketListener {
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        onConnect(e.getPlayer());
    }

    @EventHandler
    public void onPlayerLeft(PlayerQuitEvent e) {
        onDisconnect(e.getPlayer());
    }

    /**
     * Runs on the channel's Netty thread for each inbound packet, not on the server's main thread.
     */
    public abstract Packet<?> onPacketRead(Player player, Packet<?> packet);

    public abstract Packet<?> onPacketWrite(Player player, Packet<?> packet);

    private void onConnect(final Player player) {
        // The Netty channel is reached through the CraftPlayer handle's connection and network
        // manager.
        Channel ch = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;
        final ChannelDuplexHandler linkInterceptor = new ChannelDuplexHandler() {

            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                // Messages that are not packets skip the hook entirely.
                if (msg instanceof Packet<?>) {
                    Packet<?> packet = onPacketRead(player, (Packet<?>) msg);
                    if (packet != null) {
                        super.channelRead(ctx, packet);
                        return;
                    }
                }
                super.channelRead(ctx, msg);
            }

            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                if (msg instanceof Packet<?>) {
                    Packet<?> packet = onPacketWrite(player, (Packet<?>) msg);
                    if (packet != null) {
                        super.write(ctx, packet, promise);
                        return;
                    }
                }
                super.write(ctx, msg, promise);
            }
        };
        try {
            // Netty throws IllegalArgumentException when a handler with this name is already in
            // the pipeline.
            ch.pipeline().addBefore("packet_handler", getChannelName(player), linkInterceptor);
        } catch (IllegalArgumentException illegalArgumentException) {
            Plugin serverNPCPlugin = Bukkit.getPluginManager().getPlugin("ServerNPC");
            // Without the plugin there is no owner to schedule the retry with, so the handler is
            // simply not added.
            if (serverNPCPlugin == null) return;
            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            // Exactly one retry, after 20*5 = 100 ticks, which is 5 seconds at 20 ticks per
            // second; a second failure is only logged.
            Bukkit.getScheduler().runTaskLater(serverNPCPlugin, () -> {
                try {
                    ch.pipeline().addBefore("packet_handler", getChannelName(player), linkInterceptor);
                } catch (IllegalArgumentException retryException) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 20*5);
        }
    }

    private void onDisconnect(final Player player) {
        Channel ch = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;

        // The removal is handed to the channel's event loop so it runs on the channel's own
        // thread; the returned future is not awaited.
        ch.eventLoop().submit(() -> {
            ch.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    /**
     * The name must come out the same at join and quit, so both add and remove build it from the
     * player's name.
     */
    private String getChannelName(final Player player) {
        return "ServerNPC:" + player.getName();
    }
}
