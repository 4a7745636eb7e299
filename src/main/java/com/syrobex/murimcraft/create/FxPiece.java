/*
 * Holds an Art's visual flare kind as a plain string, read through a strict codec that checks the
 * kind against a fixed set.
 */
package com.syrobex.murimcraft.create;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Set;
import java.util.function.Function;

/**
 * An Art's visual flare: one of trail, flower, lightning, ink, spark or mist.
 */
public record FxPiece(String kind) {
	/**
	 * Membership is an exact, case-sensitive match, so "Trail" or " mist" fails the check.
	 */
	public static final Set<String> KINDS = Set.of("trail", "flower", "lightning", "ink", "spark", "mist");

	/**
	 * The check yields null for a listed kind and an error message for any other.
	 */
	public static final Codec<FxPiece> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("kind").forGetter(FxPiece::kind)
	).apply(i, (Function<String, FxPiece>) FxPiece::new)),
			p -> KINDS.contains(p.kind) ? null
					: "fx piece kind must be trail, flower, lightning, ink, spark or mist");
}
