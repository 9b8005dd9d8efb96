/*
 * Sends queued packet batches to their players one batch per run and cancels itself once the queue
 * is empty. Each batch is sent right away or scheduled after its own delay. The batches are copied
 * from the given list when the task is built, so later changes to that list do not reach this
 * task.
 */
package com.lorvelio.servernpc.tasks;

import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Console;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class PacketSenderQueueTask extends BukkitRunnable {

    private final ServerNPC plugin;
    private final BlockingQueue<SnakePacketQueue> blockingQueue;

    public PacketSenderQueueTask(ServerNPC plugin, List<SnakePacketQueue> list) {
        this.plugin = plugin;
        this.blockingQueue = new LinkedBlockingQueue<>();
        blockingQueue.addAll(list);
    }

    @Override
    public void run() {
        // This check runs before take, so take finds an element at once and does not block the
        // server thread.
        if (blockingQueue.isEmpty()) {
            cancel();

            return;
        }

        try {
            SnakePacketQueue packetQueue = blockingQueue.take();

            // A batch with no player is still taken off the queue, so it is dropped without being
            // sent.
            if (packetQueue.getPlayer() == null) {
                return;
            }

            Object[] packets = packetQueue.getSnakePackets();

            if (packetQueue.isDelay()) {
                // The delay is in server ticks. The player is read again when the delayed task
                // runs.
                Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
                    for (Object packet : packets) {
                        if (packet != null) {
                            plugin.getEntityCreator().sendPacket(packetQueue.getPlayer(),packet);
                        }
                    }
                }, packetQueue.getDelayedTime());
            } else {
                for (Object packet : packets) {
                    if (packet != null) {
                        plugin.getEntityCreator().sendPacket(packetQueue.getPlayer(),packet);
                    }
                }
            }

        } catch (
                InterruptedException e) {
            e.printStackTrace();
            Console.debug("Error..");
        }
    }

}
