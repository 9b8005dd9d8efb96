// Stand-in for the internals of a 1.20.6 server (Connection): a client's connection. Its netty
// channel is a real EmbeddedChannel whose pipeline ends in this "packet_handler"; what leaves the
// channel is handed to the sent callback (the console prints it), and send and receive run the
// pipeline's handlers as a real connection does.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class NetworkManager extends ChannelDuplexHandler {

    private final Channel channel;
    private final Consumer<Object> sent;

    public NetworkManager(Consumer<Object> sent) {
        this.sent = sent;
        EmbeddedChannel embedded = new EmbeddedChannel();
        embedded.pipeline().addLast("packet_handler", this);
        this.channel = embedded;
    }

    public Channel channel() {
        return channel;
    }

    public void send(Packet<?> packet) {
        // This sends at once on the calling thread, unlike the server's connection, which hands
        // writes from other threads to the netty event loop.
        synchronized (channel) {
            EmbeddedChannel embedded = (EmbeddedChannel) channel;
            embedded.writeAndFlush(packet);
            embedded.runPendingTasks();
            Object out;
            while ((out = embedded.readOutbound()) != null) sent.accept(out);
        }
    }

    /**
     * A packet from the client: it runs through the pipeline to this handler.
     */
    public void receive(Packet<?> packet) {
        synchronized (channel) {
            EmbeddedChannel embedded = (EmbeddedChannel) channel;
            embedded.writeInbound(packet);
            embedded.runPendingTasks();
        }
    }

    public void runPendingTasks() {
        synchronized (channel) {
            ((EmbeddedChannel) channel).runPendingTasks();
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object message) {
        // The server handles the client's packets here; a click on a fake entity changes nothing.
    }
}
