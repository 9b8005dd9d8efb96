/*
 * Adds a Netty handler to each joining player's channel so that subclasses can inspect or replace
 * packets in both directions. The handler sits just before the server's packet_handler under a
 * per-player name, and quitting removes it by that same name. Whatever onPacketRead or
 * onPacketWrite returns is passed on instead of the original. A null return, or any object that is
 * not a Packet, lets the original through.
 */
package com.lorvelio.servernpc.nms.v1_17_R1.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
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


    private void onConnect(Player player) {
        Channel channel = (((CraftPlayer) player).getHandle()).b.a.k;
        ChannelDuplexHandler channelDuplexHandler = new ChannelDuplexHandler() {
            @Override
            public void channelRead(ChannelHandlerContext channelHandlerContext, Object packet) throws Exception {
                if (packet instanceof Packet) {
                    Packet<?> changedPacket = SPacketListener.this.onPacketRead(player, (Packet<?>) packet);
                    if (changedPacket != null) {
                        super.channelRead(channelHandlerContext, changedPacket);
                        return;
                    }
                }
                super.channelRead(channelHandlerContext, packet);
            }


            @Override
            public void write(ChannelHandlerContext channelHandlerContext, Object packet, ChannelPromise channelPromise) throws Exception {
                if (packet instanceof Packet) {
                    Packet<?> changedPacket = SPacketListener.this.onPacketWrite(player, (Packet<?>) packet);
                    if (changedPacket != null) {
                        super.write(channelHandlerContext, changedPacket, channelPromise);
                        return;
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise);
            }
        };
        try {
            // addBefore throws IllegalArgumentException when, for example, a handler of that name
            // is already registered; one retry follows after 100 ticks, about 5 seconds at 20
            // ticks per second, and a second failure is only logged.
            channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
        } catch (IllegalArgumentException exception) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ServerNPC");
            // With no plugin registered as ServerNPC there is no owner for the retry task, so no
            // retry is made.
            if (plugin == null) {
                return;
            }
            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
                } catch (IllegalArgumentException ex) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 100L);
        }
    }


    private void onDisconnect(Player player) {
        Channel channel = (((CraftPlayer) player).getHandle()).b.a.k;
        // The removal is submitted to the channel's own event loop, so the pipeline changes on the
        // thread that handles its packets.
        channel.eventLoop().submit(() -> {
            channel.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    private String getChannelName(Player player) {
        // Join and quit derive the same name from the player, which is how the removal finds the
        // handler.
        return "ServerNPC:" + player.getName();
    }
}
