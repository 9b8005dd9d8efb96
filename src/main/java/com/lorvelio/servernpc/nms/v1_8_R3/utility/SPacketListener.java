/*
 * Hooks each joining player's Netty channel with a duplex handler placed before "packet_handler".
 * Every inbound and outbound Packet is passed to the abstract onPacketRead/onPacketWrite before
 * the server sees it or it is sent. The handler is added on join and removed on quit under the
 * same per-player name. The event methods only fire once a subclass instance is registered as a
 * Bukkit listener.
 */
package com.lorvelio.servernpc.nms.v1_8_R3.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.server.v1_8_R3.Packet;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public abstract class SPacketListener implements PacketListener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        this.onConnect(event.getPlayer());
    }

    @EventHandler
    public void onPlayerLeft(PlayerQuitEvent event) {
        this.onDisconnect(event.getPlayer());
    }

    /**
     * Return a replacement packet to substitute it. Returning null forwards the original
     * unchanged; it does not drop the packet.
     */
    public abstract Packet<?> onPacketRead(Player player, Packet<?> packet);

    public abstract Packet<?> onPacketWrite(Player player, Packet<?> packet);

    private void onConnect(Player plr) {
        Channel ch = ((CraftPlayer) plr).getHandle().playerConnection.networkManager.channel;

        ChannelDuplexHandler cdh = new ChannelDuplexHandler() {

            @Override
            public void channelRead(ChannelHandlerContext channelHandlerContext, Object obj) throws Exception {
                if (obj instanceof Packet) {
                    // Runs on the channel's Netty thread, not the server's main thread, so
                    // implementations must not touch Bukkit state that needs the main thread.
                    Packet packet = SPacketListener.this.onPacketRead(plr, (Packet<?>) obj);

                    if (packet != null) {
                        super.channelRead(channelHandlerContext, packet);
                        return;
                    }

                }
                super.channelRead(channelHandlerContext, obj);
            }

            @Override
            public void write(ChannelHandlerContext channelHandlerContext, Object packet, ChannelPromise channelPromise) throws Exception {
                if (packet instanceof Packet) {
                    Packet pack = SPacketListener.this.onPacketWrite(plr, (Packet<?>) packet);
                    if (pack != null) {
                        super.write(channelHandlerContext, pack, channelPromise);
                        return;
                    }
                }
                super.write(channelHandlerContext, packet, channelPromise);
            }

        };

        try {
            // Netty throws IllegalArgumentException when a handler with this name is already in
            // the pipeline. In that case a single retry is scheduled.
            ch.pipeline().addBefore("packet_handler", this.getChannelName(plr), cdh);
        } catch (IllegalArgumentException e) {
            Plugin plu = Bukkit.getPluginManager().getPlugin("ServerNPC");

            // The retry needs a plugin to own the scheduled task; without one the handler is
            // simply not installed.
            if (plu == null) {
                return;
            }

            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");

            // 100 ticks is the 5 seconds in the message at the normal 20 ticks per second. Only
            // one retry is made.
            Bukkit.getScheduler().runTaskLater(plu, () -> {
                try {
                    ch.pipeline().addBefore("packet_handler", SPacketListener.this.getChannelName(plr), cdh);
                } catch (IllegalArgumentException retryException) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }

            }
                    , 100L);
        }

    }

    private void onDisconnect(Player plr) {
        final Channel ch = ((CraftPlayer) plr).getHandle().playerConnection.networkManager.channel;

        // Pipeline removal is submitted to the channel's own event loop, so it runs in order with
        // the packet work already queued on that thread.
        ch.eventLoop().submit(() -> {
            ch.pipeline().remove(getChannelName(plr));

            return null;
        });


    }

    private String getChannelName(Player plr) {
        // The same name must come out on add and on remove. It depends only on the player name,
        // e.g. "ServerNPC:Steve".
        return "ServerNPC:" + plr.getName();
    }

}
