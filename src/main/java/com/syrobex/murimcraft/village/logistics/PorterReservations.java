/*
 * Records what one porter carries toward one barrel; the codec rejects negative counts.
 */
package com.syrobex.murimcraft.village.logistics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.BlockPos;

/** Items a porter is carrying toward a destination barrel, keyed by item id. */
public record PorterReservations(BlockPos destination, Map<String, Integer> manifest) {
    public static final Codec<PorterReservations> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("destination").forGetter(PorterReservations::destination),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE)).fieldOf("manifest").forGetter(PorterReservations::manifest)
    ).apply(i, PorterReservations::new)) ;

    /**
     * Map.copyOf keeps an unmodifiable copy and throws on null keys or values.
     */
    public PorterReservations { manifest = Map.copyOf(manifest); }
}
