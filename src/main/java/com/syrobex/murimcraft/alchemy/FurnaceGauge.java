/*
 * This record holds a snapshot of one furnace for a client: heat and band edges, phase progress,
 * phase bands and timed marks, wear, fuel, and a set of small counters and bit flags. forViewer
 * copies it for each viewer, changing only the preview bit and the adjunct slot count.
 * STREAM_CODEC writes every field in a fixed order and packs list entries tightly: band edges
 * become whole bytes, while durations and mark times become shorts in tenths of a second. The
 * decoder must read in exactly that order.
 */
package com.syrobex.murimcraft.alchemy;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Furnace state sent from the server to a client viewing the furnace.
 */
public record FurnaceGauge(
        BlockPos pos,
        float heat, float lo, float hi, float lift, int phase, float phaseElapsed,
        List<Band> phases, List<Mark> marks,
        float overheat, boolean scorched,
        int durability, int maxDurability, int fuelSeconds,
        int sets, int maxSets,
        int flags, int fire, int element, int adjuncts, int adjunctSlots,
        int divine
) implements CustomPacketPayload {

    /** Bits of {@link #flags}. */
    public static final int HARMONY  = 1, YIN = 2, ROTE = 4, STEADY = 8, PREVIEW = 16,
            DIVINE = 32, TURNING = 64;

    /** Mark kind following the brew event kinds. */
    public static final int ADJUNCT_MARK = BrewEvents.Kind.values().length;

    /**
     * Band carries the same lo, hi and seconds triple as a brew phase.
     */
    public record Band(float lo, float hi, float seconds) {}
    /**
     * kind is either a BrewEvents.Kind ordinal or ADJUNCT_MARK, which is one past the last
     * ordinal.
     */
    public record Mark(int kind, int phase, float at, float window, int state) {}

    /** Copy for one viewer, with its own preview flag and adjunct slot count. */
    public FurnaceGauge forViewer(boolean viewerSees, int viewerAdjunctSlots) {
        // The copy passes the same phase and mark list objects along. Only the PREVIEW bit is set
        // or cleared, and adjunctSlots is replaced.
        return new FurnaceGauge(pos, heat, lo, hi, lift, phase, phaseElapsed, phases, marks,
                overheat, scorched,
                durability, maxDurability, fuelSeconds,
                sets, maxSets,
                viewerSees ? flags | PREVIEW : flags & ~PREVIEW,
                fire, element,
                adjuncts, viewerAdjunctSlots,
                divine);
    }

    /** Three 4-bit counters packed into {@link #divine}. */
    public int bolts()     { return (divine >> 8) & 0xF; }
    public int landed()    { return (divine >> 4) & 0xF; }
    /**
     * For example, divine = 0x123 gives bolts 1, landed 2 and patterns 3.
     */
    public int patterns()  { return divine & 0xF; }

    public boolean flag(int bit) { return (flags & bit) != 0; }

    /** Seconds left in the current phase. */
    public float phaseLeft() {
        // An empty band list gives 0 instead of failing on get.
        if (phases.isEmpty()) return 0;
        // A phase index past the end falls back to the last band, and elapsed time beyond the
        // band's length gives 0, for example 12 seconds with 12.5 elapsed.
        return Math.max(0,
                phases.get(Math.min(phase, phases.size() - 1)).seconds() - phaseElapsed);
    }

    @Override public Type<FurnaceGauge> type() { return TYPE; }

    public static final Type<FurnaceGauge> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "furnace_gauge"));

    public static final StreamCodec<ByteBuf, FurnaceGauge> STREAM_CODEC =
            StreamCodec.of(
                    (b, g) -> {
                        b.writeLong(g.pos.asLong());
                        b.writeFloat(g.heat); b.writeFloat(g.lo); b.writeFloat(g.hi);
                        b.writeFloat(g.lift);
                        // The phase index and the list counts are each one byte on the wire.
                        b.writeByte(g.phase); b.writeFloat(g.phaseElapsed);
                        b.writeByte(g.phases.size());
                        for (Band p : g.phases) {
                            // Band edges lose their fractions. Seconds are kept in tenths, so 7.25
                            // becomes 73 and reads back as 7.3.
                            b.writeByte(Math.round(p.lo)); b.writeByte(Math.round(p.hi));
                            b.writeShort(Math.round(p.seconds * 10));
                        }
                        b.writeByte(g.marks.size());
                        for (Mark m : g.marks) {
                            b.writeByte(m.kind); b.writeByte(m.phase);
                            // Mark time and window use the same tenths encoding as band seconds.
                            b.writeShort(Math.round(m.at * 10));
                            b.writeShort(Math.round(m.window * 10));
                            b.writeByte(m.state);
                        }
                        b.writeFloat(g.overheat);
                        b.writeBoolean(g.scorched);
                        b.writeShort(g.durability);
                        b.writeShort(g.maxDurability);
                        b.writeShort(g.fuelSeconds);
                        b.writeByte(g.sets); b.writeByte(g.maxSets);
                        b.writeByte(g.flags); b.writeByte(g.fire); b.writeByte(g.element);
                        b.writeByte(g.adjuncts); b.writeByte(g.adjunctSlots);
                        // divine goes out as a short and is read back unsigned, so its three 4-bit
                        // counters come through intact.
                        b.writeShort(g.divine);
                    },
                    b -> {
                        BlockPos pos = BlockPos.of(b.readLong());
                        float heat = b.readFloat(), lo = b.readFloat(), hi = b.readFloat(),
                                lift = b.readFloat();
                        int phase = b.readByte(); float elapsed = b.readFloat();
                        int n = b.readByte();
                        List<Band> ph = new ArrayList<>(n);
                        for (int i = 0; i < n; i++)
                            ph.add(new Band(b.readUnsignedByte(), b.readUnsignedByte(),
                                    b.readShort() / 10f));
                        int m = b.readByte();
                        List<Mark> mk = new ArrayList<>(m);
                        for (int i = 0; i < m; i++)
                            mk.add(new Mark(b.readByte(), b.readByte(),
                                    b.readShort() / 10f, b.readShort() / 10f, b.readByte()));
                        // The remaining constructor arguments are read inline. Java evaluates
                        // arguments left to right, so the reads follow the write order from
                        // overheat through divine.
                        return new FurnaceGauge(pos, heat, lo, hi, lift, phase, elapsed, ph, mk,
                                b.readFloat(), b.readBoolean(),
                                b.readShort(), b.readShort(), b.readShort(),
                                b.readByte(), b.readByte(),
                                b.readByte(), b.readByte(), b.readByte(),
                                b.readByte(), b.readByte(),
                                b.readUnsignedShort());
                    });

    static void register(IEventBus modBus) {
        // The payload is registered for the play phase in the server-to-client direction only.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("2").playToClient(TYPE, STREAM_CODEC));
    }
}
