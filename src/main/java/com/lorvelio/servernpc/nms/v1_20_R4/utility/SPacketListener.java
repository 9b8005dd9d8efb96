/*
 * Hooks each player's Netty connection so subclasses can inspect or replace packets. On join it
 * finds the player's Channel by reflection through PacketHelper and inserts a duplex handler,
 * named after the player, before packet_handler. Every inbound and outbound Packet then passes
 * through onPacketRead or onPacketWrite. On quit, the handler with that same name is removed on
 * the channel's event loop, so join and quit must build identical names.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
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
     * Returning null forwards the original packet unchanged and a non-null result replaces it, so
     * null cannot drop a packet.
     */
    public abstract Packet<?> onPacketRead(Player player, Packet<?> packet);

    public abstract Packet<?> onPacketWrite(Player player, Packet<?> packet);

    private void onConnect(Player player) {
        Channel channel = getChannel(player);

        if (channel == null) {
            return;
        }

        ChannelDuplexHandler channelDuplexHandler = new ChannelDuplexHandler() {
            @Override
            public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
                // Messages that are not packets pass through untouched.
                if (msg instanceof Packet<?>) {
                    Packet<?> packet = onPacketRead(player, (Packet<?>) msg);

                    if (packet != null) {
                        super.channelRead(context, packet);
                        return;
                    }
                }

                super.channelRead(context, msg);
            }

            @Override
            public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
                if (msg instanceof Packet<?>) {
                    Packet<?> packet = onPacketWrite(player, (Packet<?>) msg);

                    if (packet != null) {
                        super.write(context, packet, promise);
                        return;
                    }
                }

                super.write(context, msg, promise);
            }
        };

        try {
            // Netty throws IllegalArgumentException when the name is already in the pipeline, and
            // that starts one delayed retry.
            channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
        } catch (IllegalArgumentException e) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ServerNPC");

            // With no plugin named ServerNPC there is nothing to schedule on, so the handler is
            // left out.
            if (plugin == null) {
                return;
            }
            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            // The retry runs once, 100 ticks (20 × 5) later; if it fails again, the failure is
            // only logged.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
                } catch (IllegalArgumentException ee) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 20L * 5L);
        }
    }

    private void onDisconnect(Player player) {
        Channel channel = getChannel(player);

        if (channel == null) {
            return;
        }

        // Removal runs on the channel's own event loop. The returned Future is discarded, so a
        // failure there, such as no handler by that name, is not seen here.
        channel.eventLoop().submit(() -> {
            channel.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    private String getChannelName(Player player) {
        return "ServerNPC:" + player.getName();
    }

    private Channel getChannel(Player player) {
        // The CraftPlayer cast sits outside the try, so a Player that is not a CraftPlayer throws
        // ClassCastException.
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;


        try {
            // The lookup uses ServerCommonPacketListenerImpl, not PlayerConnection, because the
            // field search only sees fields declared on the given class.
            NetworkManager networkManager = PacketHelper.getFieldObjectByType(ServerCommonPacketListenerImpl.class, NetworkManager.class, playerConnection);

            if (networkManager == null) {
                return null;
            }

            return PacketHelper.getFieldObjectByType(NetworkManager.class, Channel.class, networkManager);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
