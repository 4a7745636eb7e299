// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** A connection; no socket: packets sent are counted and kept (the last few) instead. */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private final List<Packet<?>> sent = new ArrayList<>();
    private int sentCount;
    private int receivedCount;
    private boolean connected = true;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** Takes the channel this handler is put in (an embedded channel for mock players). */
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.channel = ctx.channel();
    }

    public Channel channel() {
        return channel;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving.getOpposite();
    }

    public void send(Packet<?> packet) {
        sentCount++;
        sent.add(packet);
        if (sent.size() > 64) sent.remove(0);
        if (channel != null && channel.isOpen()) channel.writeAndFlush(packet);
    }

    public void received(Packet<?> packet) {
        receivedCount++;
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMemoryConnection() {
        // Always true here; the game answers by the channel's type.
        return true;
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
        connected = false;
    }

    public float getAverageSentPackets() {
        // A running total here, not the game's average.
        return sentCount;
    }

    public float getAverageReceivedPackets() {
        return receivedCount;
    }
}
