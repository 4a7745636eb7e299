/*
 * Carries the campaign table to the client as one custom payload: a full flag, a revision, the
 * home cell, up to 64 tokens and up to 256 terrain samples. The write and read methods must keep
 * the same field order, and so must the encode and decode halves of TOKEN and SAMPLE. The showcase
 * overloads build a preview board by shifting tokens to the cell of a chunk pivot and trimming
 * samples to the list limit that read enforces.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The campaign table sent to the client: tokens and sampled terrain around a home cell.
 */
public record WarMapSync(boolean full, long revision, int homeX, int homeZ,
                         List<WarToken> tokens, List<WarAtlas.Sample> samples)
        implements CustomPacketPayload {

    public static final Type<WarMapSync> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "war_map"));

    /**
     * Every token text (sect, kind, order, ref) is bounded to 128 characters by this codec.
     */
    private static final StreamCodec<ByteBuf, String> TEXT =
            ByteBufCodecs.stringUtf8(128);
    private static final StreamCodec<ByteBuf, byte[]> BYTES =
            ByteBufCodecs.byteArray(512);
    /**
     * Encoder and decoder list the same twelve fields in the same order, so a new WarToken field
     * must be added to both lambdas at the same position.
     */
    public static final StreamCodec<ByteBuf, WarToken> TOKEN = StreamCodec.of((buf, token) -> {
                TEXT.encode(buf, token.sect());
                buf.writeBoolean(token.commander());
                ByteBufCodecs.VAR_INT.encode(buf, token.cellX());
                ByteBufCodecs.VAR_INT.encode(buf, token.cellZ());
                ByteBufCodecs.VAR_INT.encode(buf, token.troops());
                TEXT.encode(buf, token.kind());
                // Offsets travel as one byte and come back signed, so only values from -128 to 127
                // round-trip unchanged.
                buf.writeByte(token.offX());
                buf.writeByte(token.offZ());
                TEXT.encode(buf, token.order());
                ByteBufCodecs.VAR_INT.encode(buf, token.targetX());
                ByteBufCodecs.VAR_INT.encode(buf, token.targetZ());
                TEXT.encode(buf, token.ref());
            },
            buf -> new WarToken(TEXT.decode(buf), buf.readBoolean(),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), TEXT.decode(buf),
                    buf.readByte(), buf.readByte(), TEXT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    TEXT.decode(buf)));
    /**
     * Each sample's column bytes are bounded to 512 by BYTES.
     */
    private static final StreamCodec<ByteBuf, WarAtlas.Sample> SAMPLE =
            StreamCodec.of((buf, sample) -> {
                ByteBufCodecs.VAR_INT.encode(buf, sample.cx());
                ByteBufCodecs.VAR_INT.encode(buf, sample.cz());
                ByteBufCodecs.VAR_INT.encode(buf, sample.stride());
                BYTES.encode(buf, sample.columns());
            }, buf -> new WarAtlas.Sample(ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    BYTES.decode(buf)));
    public static final StreamCodec<ByteBuf, WarMapSync> STREAM_CODEC =
            StreamCodec.of(WarMapSync::write, WarMapSync::read);

    /**
     * Preview board at chunk pivot 0,0 with no terrain.
     */
    public static WarMapSync showcase(WarTableView view) {
        return showcase(view, 0, 0, List.of());
    }

    /** The preview board placed at a chunk pivot, with terrain sampled around it. */
    public static WarMapSync showcase(WarTableView view, int baseCx, int baseCz,
                                      List<WarAtlas.Sample> samples) {
        return showcase(WarToken.preview(view), baseCx, baseCz, samples);
    }

    public static WarMapSync showcase(List<WarToken> tokens, int baseCx, int baseCz,
                                      List<WarAtlas.Sample> samples) {
        // Keep within the sample limit the wire codec accepts.
        List<WarAtlas.Sample> capped = samples.size() <= 256
                ? samples
                : List.copyOf(samples.subList(0, 256));
        // Home is placed four cells past the pivot cell on each axis; a pivot cell of 10 gives
        // home 14, the middle of the nine cells 10 to 18 that WarMap.GRID spans.
        int bx = WarSurface.cellOfChunk(baseCx), bz = WarSurface.cellOfChunk(baseCz);
        List<WarToken> moved = tokens.stream().map(t -> t.shifted(bx, bz)).toList();
        // A showcase is always a full board with revision 1.
        return new WarMapSync(true, 1, bx + 4, bz + 4, moved, capped);
    }

    private static void write(ByteBuf buf, WarMapSync sync) {
        buf.writeBoolean(sync.full);
        ByteBufCodecs.VAR_LONG.encode(buf, sync.revision);
        ByteBufCodecs.VAR_INT.encode(buf, sync.homeX);
        ByteBufCodecs.VAR_INT.encode(buf, sync.homeZ);
        // The list limits here (64 tokens, 256 samples) are the same ones read applies, which is
        // why showcase trims samples to 256.
        TOKEN.apply(ByteBufCodecs.list(64)).encode(buf, sync.tokens);
        SAMPLE.apply(ByteBufCodecs.list(256)).encode(buf, sync.samples);
    }

    private static WarMapSync read(ByteBuf buf) {
        return new WarMapSync(buf.readBoolean(),
                ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf),
                TOKEN.apply(ByteBufCodecs.list(64)).decode(buf),
                SAMPLE.apply(ByteBufCodecs.list(256)).decode(buf));
    }

    /** A mutable copy of the samples. */
    public static List<WarAtlas.Sample> copy(List<WarAtlas.Sample> samples) {
        // Returned as an ArrayList so the caller can add or remove samples.
        return new ArrayList<>(samples);
    }

    @Override
    public Type<WarMapSync> type() {
        return TYPE;
    }
}
