package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * <b>An arena duel</b> — the sect and title being contested, the opponent, the slot, and the
 * position the challenger left from. {@link #NONE} stands for no duel at all.
 */
public record ArenaDuel(
		Identifier sect,
		String title,
		UUID foe,
		String foeName,
		int foeRealm,
		int slot,
		ResourceKey<Level> from,
		double x, double y, double z,
		float yaw, float pitch
) {
	/**
	 * A record with an empty title, so active() is false; the other fields are placeholders that
	 * only need to decode.
	 */
	public static final ArenaDuel NONE = new ArenaDuel(Identifier.withDefaultNamespace("none"), "",
			new UUID(0L, 0L), "", 0, 0, Level.OVERWORLD, 0D, 0D, 0D, 0F, 0F);

	/**
	 * Fields with defaults may be missing in saved data; sect, title, foe, from and the
	 * coordinates are required.
	 */
	public static final MapCodec<ArenaDuel> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Identifier.CODEC.fieldOf("sect").forGetter(ArenaDuel::sect),
			Codec.STRING.fieldOf("title").forGetter(ArenaDuel::title),
			UUIDUtil.STRING_CODEC.fieldOf("foe").forGetter(ArenaDuel::foe),
			Codec.STRING.optionalFieldOf("foe_name", "").forGetter(ArenaDuel::foeName),
			Codec.INT.optionalFieldOf("foe_realm", 0).forGetter(ArenaDuel::foeRealm),
			Codec.INT.optionalFieldOf("slot", 0).forGetter(ArenaDuel::slot),
			ResourceKey.codec(Registries.DIMENSION).fieldOf("from").forGetter(ArenaDuel::from),
			Codec.DOUBLE.fieldOf("x").forGetter(ArenaDuel::x),
			Codec.DOUBLE.fieldOf("y").forGetter(ArenaDuel::y),
			Codec.DOUBLE.fieldOf("z").forGetter(ArenaDuel::z),
			Codec.FLOAT.optionalFieldOf("yaw", 0F).forGetter(ArenaDuel::yaw),
			Codec.FLOAT.optionalFieldOf("pitch", 0F).forGetter(ArenaDuel::pitch)
	).apply(i, ArenaDuel::new));

	/** Whether there is a title being fought over at all. */
	public boolean active() {
		// Only the title decides whether a duel is live; the other fields are not checked.
		return !title.isEmpty();
	}
}
