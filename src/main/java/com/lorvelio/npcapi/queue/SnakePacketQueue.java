/*
 * Pairs a batch of packets with the one player who gets them, and a flag for sending them now or
 * after delayedTime ticks.
 */
package com.lorvelio.npcapi.queue;

import org.bukkit.entity.Player;

/**
 * Packets waiting to be sent to one player, now or after a delay in ticks.
 */
public class SnakePacketQueue {

    private final Object[] snakePackets;
    private final Player player;
    private final boolean delay;
    private final long delayedTime;

    public SnakePacketQueue(Object[] snakePackets, Player player, boolean delay, long delayedTime) {
        this.snakePackets = snakePackets;
        this.player = player;
        this.delay = delay;
        this.delayedTime = delayedTime;
    }

    public SnakePacketQueue(Object snakePacket, Player player, boolean delay, long delayedTime) {
        // Wraps the single packet in a one-element array, so both constructors store the same
        // shape.
        this(new Object[]{snakePacket}, player, delay, delayedTime);
    }

    /**
     * Returns the stored array itself, so any change to it also shows in the queue.
     */
    public Object[] getSnakePackets() {
        return snakePackets;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isDelay() {
        return delay;
    }

    public long getDelayedTime() {
        return delayedTime;
    }
}
