/*
 * Hooks into each player's Netty pipeline on join and removes the hook on quit, passing every
 * incoming and outgoing packet to the subclass's onPacketRead and onPacketWrite. The channel is
 * reached by reflection through PacketHelper, from the player's connection to its NetworkManager
 * and then to its Channel. The handler is named after the player, and the same name is used to
 * find it again on quit.
 */
package com.lorvelio.servernpc.nms.v1_20_R2.utility;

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
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Intercepts incoming and outgoing packets of each player's channel
 */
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
        Channel channel = getChannel(player);

        // With no channel, for example when reflection found no field, this player's packets are
        // not intercepted.
        if (channel == null) {
            return;
        }

        final ChannelDuplexHandler channelDuplexHandler = new ChannelDuplexHandler() {

            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                if (msg instanceof Packet) {
                    Packet<?> packet = onPacketRead(player, (Packet<?>) msg);

                    // A non-null result replaces the message, while null lets the original packet
                    // through unchanged, so returning null does not drop a packet.
                    if (packet != null) {
                        super.channelRead(ctx, packet);
                        return;
                    }
                }

                super.channelRead(ctx, msg);
            }

            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                if (msg instanceof Packet) {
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
            // the pipeline, which leads to the delayed retry below.
            channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
        } catch (IllegalArgumentException exception) {
            // The retry needs a plugin to schedule with; if ServerNPC is not loaded, no retry
            // happens.
            final Plugin plugin = Bukkit.getPluginManager().getPlugin("ServerNPC");

            if (plugin == null) {
                return;
            }

            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");

            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    channel.pipeline().addBefore("packet_handler", getChannelName(player), channelDuplexHandler);
                } catch (IllegalArgumentException retryException) {
                    Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                }
            }, 100L);
        }
    }

    private void onDisconnect(Player player) {
        Channel channel = getChannel(player);

        if (channel == null) {
            return;
        }

        // Removal is queued on the channel's event loop, the thread that runs the handler, so it
        // takes place between packets rather than during one.
        channel.eventLoop().submit(() -> {
            channel.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    private String getChannelName(Player player) {
        // Join and quit must see the same player name, or removal will not find the handler.
        return "ServerNPC:" + player.getName();
    }

    private Channel getChannel(Player player) {
        final PlayerConnection connection = ((CraftPlayer) player).getHandle().c;

        try {
            // The NetworkManager field is looked up on ServerCommonPacketListenerImpl rather than
            // on the connection's own class, because only fields declared on the given class are
            // searched.
            final NetworkManager networkManager = PacketHelper.getFieldObjectByType(ServerCommonPacketListenerImpl.class, NetworkManager.class, connection);

            if (networkManager == null) {
                return null;
            }

            return PacketHelper.getFieldObjectByType(NetworkManager.class, Channel.class, networkManager);
        } catch (RuntimeException exception) {
            // Reflection failures are printed and turn into a null channel.
            exception.printStackTrace();
        }

        return null;
    }
}
