/*
 * Defines the data record for one player-made divine weapon and its persistent and network codecs.
 * `choose` returns a copy with the naming fields replaced, and `named` reports whether those
 * fields are filled in.
 */
package com.syrobex.murimcraft.forge.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record CustomDivine(
        String name,
        String path,
        DivineArtifact.Alignment alignment,
        String skin,
        String property,
        List<String> unlocked,
        String maker,
        int tint) {

    /**
     * Only `path` is required and it must be 1–32 characters; a missing alignment becomes NEUTRAL,
     * a missing tint becomes -1, and the other strings become empty.
     */
    public static final Codec<CustomDivine> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.string(0, 64).optionalFieldOf("name", "").forGetter(CustomDivine::name),
            Codec.string(1, 32).fieldOf("path").forGetter(CustomDivine::path),
            DivineArtifact.Alignment.CODEC.optionalFieldOf("alignment", DivineArtifact.Alignment.NEUTRAL)
                    .forGetter(CustomDivine::alignment),
            Codec.string(0, 32).optionalFieldOf("skin", "").forGetter(CustomDivine::skin),
            Codec.string(0, 32).optionalFieldOf("property", "").forGetter(CustomDivine::property),
            Codec.string(1, 32).listOf().optionalFieldOf("unlocked", List.of()).forGetter(CustomDivine::unlocked),
            Codec.string(0, 64).optionalFieldOf("maker", "").forGetter(CustomDivine::maker),
            Codec.INT.optionalFieldOf("tint", -1).forGetter(CustomDivine::tint)
    ).apply(i, CustomDivine::new));

    /**
     * The network codec wraps the persistent codec, so packets enforce the same length limits and
     * defaults.
     */
    public static final StreamCodec<ByteBuf, CustomDivine> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

    public CustomDivine {
        // `List.copyOf` makes the stored list unmodifiable and throws on null elements, so later
        // changes to the caller's list do not reach the record.
        unlocked = List.copyOf(unlocked);
    }

    public boolean named() {
        // Both a name and a property must be non-empty; a weapon with only a name still counts as
        // unnamed.
        return !name.isEmpty() && !property.isEmpty();
    }

    public CustomDivine choose(String name, String skin, String property) {
        // Only name, skin and property change; path, alignment, unlocked entries, maker and tint
        // are carried over.
        return new CustomDivine(name, path, alignment, skin, property, unlocked, maker, tint);
    }
}
