/*
 * Hooks each player's Netty channel so subclasses can inspect or replace every packet read from or
 * written to that player. On join, the channel is reached by reflection through PlayerConnection
 * and NetworkManager. A duplex handler named after the player is then inserted before
 * "packet_handler". If insertion throws, one retry is scheduled five seconds later. On quit, the
 * named handler is removed on the channel's event loop. The two abstract hooks run on the network
 * thread for every packet.
 */
package com.lorvelio.servernpc.nms.v1_20_R1.utility;

import com.lorvelio.npcapi.nms.packet.PacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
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
     * Returning a packet substitutes it for the incoming one; returning null lets the original
     * continue unchanged.
     */
    public abstract Packet<?> onPacketRead(Player player, Packet<?> in);

    /**
     * Same contract as onPacketRead: null passes the original outbound packet through.
     */
    public abstract Packet<?> onPacketWrite(Player player, Packet<?> out);

    private void onConnect(Player player) {
        final Channel channel = getChannel(player);
        if (channel == null)
            return;
        final ChannelDuplexHandler handler = new ChannelDuplexHandler() {

            @Override
            public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) throws Exception {
                // Non-packet messages, and packets for which the hook returned null, fall through
                // to the plain super call below.
                if (object instanceof Packet) {
                    Packet<?> packet = onPacketRead(player, (Packet<?>) object);
                    if (packet != null) {
                        super.channelRead(channelHandlerContext, packet);
                        return;
                    }
                }
                super.channelRead(channelHandlerContext, object);
            }

            @Override
            public void write(ChannelHandlerContext channelHandlerContext, Object object, ChannelPromise promise) throws Exception {
                if (object instanceof Packet) {
                    Packet<?> packet = onPacketWrite(player, (Packet<?>) object);
                    if (packet != null) {
                        super.write(channelHandlerContext, packet, promise);
                        return;
                    }
                }
                super.write(channelHandlerContext, object, promise);
            }
        };
        try {
            // Sitting before "packet_handler" lets the handler see inbound packets before the
            // server processes them.
            channel.pipeline().addBefore("packet_handler", getChannelName(player), handler);
        } catch (IllegalArgumentException e) {
            final Plugin plugin = Bukkit.getPluginManager().getPlugin("ServerNPC");
            if (plugin == null) return;
            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler, trying again in 5 seconds.");
            // 100 ticks is five seconds at 20 ticks per second; the retry is attempted only once.
            Bukkit.getScheduler().runTaskLater(
                    plugin,
                    () -> {
                        try {
                            channel.pipeline().addBefore("packet_handler", getChannelName(player), handler);
                        } catch (IllegalArgumentException ignore) {
                            Bukkit.getLogger().info("§c[ServerNPC] §fError while adding channel handler.");
                        }
                    },
                    100L);
        }
    }

    private void onDisconnect(Player player) {
        final Channel channel = getChannel(player);
        if (channel == null)
            return;
        // Removal runs on the channel's own event loop. If no handler of that name exists, the
        // exception lands in the returned future and is not thrown here.
        channel.eventLoop().submit(() -> {
            channel.pipeline().remove(getChannelName(player));
            return null;
        });
    }

    private String getChannelName(Player player) {
        // Names are unique per player name, so the join and quit paths locate the same handler.
        return "ServerNPC:" + player.getName();
    }

    private Channel getChannel(Player player) {
        final PlayerConnection connection = ((CraftPlayer) player).getHandle().c;
        try {
            // Finds the NetworkManager field on the connection by type, then the Channel field
            // inside it; a lookup miss or reflection error yields null.
            NetworkManager networkManager = PacketHelper.getFieldObjectByType(PlayerConnection.class, NetworkManager.class, connection);
            if (networkManager == null) return null;

            return PacketHelper.getFieldObjectByType(NetworkManager.class, Channel.class, networkManager);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
