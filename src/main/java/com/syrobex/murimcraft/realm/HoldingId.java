/*
 * Identifies a holding slot by dimension and chunk coordinates, with a codec for saving it and a
 * flat string key.
 */
package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * Identity of one chunk-sized holding slot within a dimension.
 */
public record HoldingId(Identifier dimension, int chunkX, int chunkZ) {
	public static final Codec<HoldingId> CODEC = RecordCodecBuilder.create(i -> i.group(
			Identifier.CODEC.fieldOf("dimension").forGetter(HoldingId::dimension),
			Codec.INT.fieldOf("chunk_x").forGetter(HoldingId::chunkX),
			Codec.INT.fieldOf("chunk_z").forGetter(HoldingId::chunkZ)
	).apply(i, HoldingId::new));

	/**
	 * Block coordinates become chunk coordinates by a floor shift, so x = -1 gives chunk -1 and x
	 * = 17 gives chunk 1.
	 */
	public static HoldingId overworld(int x, int z) {
		return new HoldingId(Level.OVERWORLD.identifier(), x >> 4, z >> 4);
	}

	/** Flat string form of this id. */
	public String key() {
		// Example: overworld chunk (2, -1) gives "minecraft:overworld@2,-1".
		return dimension + "@" + chunkX + "," + chunkZ;
	}

	@Override
	public String toString() {
		return key();
	}
}
