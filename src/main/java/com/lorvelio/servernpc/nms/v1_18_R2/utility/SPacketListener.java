/*
 * Hooks a Netty handler into each joining player's channel pipeline, placed before the handler
 * named packet_handler, so subclasses can inspect or replace packets the player sends or receives
 * through onPacketRead and onPacketWrite. Join adds that handler and quit removes it, both under a
 * name built from the player's name. The join and quit methods take effect only when an instance
 * is registered as a Bukkit listener.
 */
package com.lorvelio.servernpc.nms.v1_18_R2.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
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
     * Called from the channel's handler for each inbound packet; returning null lets the original
     * pass on unchanged, while any other return value is forwarded in its place.
     */
    public abstract Packet<?> onPacketRead(Player player, Packet<?> packet);

    public abstract Packet<?> onPacketWrite(Player player, Packet<?> packet);

    private void onConnect(Player player) {
        Channel channel = (((CraftPlayer) player).getHandle()).b.a.m;
        ChannelDuplexHandler channelDuplexHandler = new ChannelDuplexHandler() {
            public void channelRead(ChannelHandlerContext context, Object info) throws Exception {
                if (info instanceof Packet) {
                    Packet packet = SPacketListener.this.onPacketRead(player, (Packet) info);
                    if (packet != null) {
                        super.channelRead(context, packet);
                        return;
                    }
                }
                super.channelRead(context, info);
            }

            // Outgoing packets follow the same rule: null passes the original on, and a
            // replacement is written with the original promise.
            public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) throws Exception {
                if (message instanceof Packet) {
                    Packet packet = SPacketListener.this.onPacketWrite(player, (Packet) message);
                    if (packet != null) {
                        super.write(context, packet, promise);
                        return;
                    }
                }
                super.write(context, message, promise);
            }
        };
        try {
            channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
        } catch (IllegalArgumentException e) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ServerNPC");
            if (plugin == null) return;
            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
                } catch (IllegalArgumentException ee) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 100);
        }
    }

    private void onDisconnect(Player player) {
        Channel ch = (((CraftPlayer) player).getHandle()).b.a.m;
        // Removal is submitted to the channel's event loop so it runs on the thread that owns the
        // pipeline.
        ch.eventLoop().submit(() -> {
            ch.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    /**
     * Join and quit derive the same name from the player's name, which is how removal finds the
     * handler that join added.
     */
    private String getChannelName(Player player) {
        return "ServerNPC:" + player.getName();
    }
}
