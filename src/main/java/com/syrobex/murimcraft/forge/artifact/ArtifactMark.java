package com.syrobex.murimcraft.forge.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The mark stamped onto an artifact item: its weapon, its copy number, its ledger
 * serial and whether it has been appraised.
 */
public record ArtifactMark(Identifier id, int copy, long serial, boolean appraised) {
    public static final Codec<ArtifactMark> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(ArtifactMark::id),
            Codec.intRange(1, 1000).optionalFieldOf("copy", 1).forGetter(ArtifactMark::copy),
            Codec.LONG.optionalFieldOf("serial", 0L).forGetter(ArtifactMark::serial),
            Codec.BOOL.optionalFieldOf("appraised", false).forGetter(ArtifactMark::appraised)
    ).apply(i, ArtifactMark::new));

    /**
     * The fields go in the order id, copy, serial, appraised, and both sides must read and write
     * them in that same order. Unlike CODEC, this codec does not check that copy stays within 1 to
     * 1000.
     */
    public static final StreamCodec<ByteBuf, ArtifactMark> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, ArtifactMark::id,
            ByteBufCodecs.VAR_INT, ArtifactMark::copy,
            ByteBufCodecs.VAR_LONG, ArtifactMark::serial,
            ByteBufCodecs.BOOL, ArtifactMark::appraised,
            ArtifactMark::new);

    /** The same mark with the given appraisal flag. */
    public ArtifactMark withAppraised(boolean appraised) {
        return new ArtifactMark(id, copy, serial, appraised);
    }
}
