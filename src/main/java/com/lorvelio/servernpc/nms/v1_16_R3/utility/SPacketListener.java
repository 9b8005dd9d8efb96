/*
 * Hooks each player's network channel so that subclasses can see and replace packets in both
 * directions. On join, a duplex handler named after the player is inserted before the pipeline's
 * packet_handler, and its read and write paths pass every Packet through onPacketRead or
 * onPacketWrite. On quit, that handler is removed again. The join and quit handlers fire only once
 * this object is registered as a Bukkit event listener.
 */
package com.lorvelio.servernpc.nms.v1_16_R3.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.server.v1_16_R3.Packet;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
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
     * A null return leaves the packet unchanged rather than dropping it, and a non-null result is
     * passed on in its place. Objects that are not Packet instances never reach either hook.
     */
    public abstract Packet<?> onPacketRead(Player player, Packet<?> packet);

    public abstract Packet<?> onPacketWrite(Player player, Packet<?> packet);

    private void onConnect(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;

        ChannelDuplexHandler channelDuplexHandler = new ChannelDuplexHandler() {
            @Override
            public void channelRead(ChannelHandlerContext channelHandlerContext, Object o) throws Exception {

                if (o instanceof Packet) {
                    Packet<?> packet = onPacketRead(player, (Packet<?>) o);
                    if (packet != null) {
                        super.channelRead(channelHandlerContext, packet);
                        return;
                    }
                }

                super.channelRead(channelHandlerContext, o);

            }

            @Override
            public void write(ChannelHandlerContext channelHandlerContext, Object o, ChannelPromise channelPromise) throws Exception {

                if (o instanceof Packet) {
                    Packet<?> packet = onPacketWrite(player, (Packet<?>) o);
                    if (packet != null) {
                        super.write(channelHandlerContext, packet, channelPromise);
                        return;
                    }
                }

                super.write(channelHandlerContext, o, channelPromise);

            }
        };

        try {
            // Netty throws IllegalArgumentException here if a handler with this name already
            // exists or packet_handler is not yet in the pipeline. The retry below runs once,
            // after 100 ticks (the five seconds the message gives, at 20 ticks per second), and
            // only if a plugin named ServerNPC is loaded.
            channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
        } catch (IllegalArgumentException ignored) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ServerNPC");

            if (plugin == null) {
                return;
            }

            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
                } catch (IllegalArgumentException e) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 100L);
        }

    }

    private void onDisconnect(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;
        // The removal is queued on the channel's own event loop, the thread that drives its
        // pipeline, rather than done on the calling thread.
        channel.eventLoop().submit(() -> {
            channel.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    private String getChannelName(Player player) {
        // The name ties each handler to its player, which lets onDisconnect find and remove the
        // handler that onConnect added.
        return "ServerNPC:" + player.getName();
    }

}
