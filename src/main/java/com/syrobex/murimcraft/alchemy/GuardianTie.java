package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A guardian's tie to its home, with the bracket it guards and whether it leads. */
public record GuardianTie(long home, int bracket, boolean leader) {
    /**
     * A missing leader field decodes as false, so only leaders need to write it. Home and bracket
     * are always required.
     */
    public static final MapCodec<GuardianTie> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.fieldOf("home").forGetter(GuardianTie::home),
            Codec.INT.fieldOf("bracket").forGetter(GuardianTie::bracket),
            Codec.BOOL.optionalFieldOf("leader", false).forGetter(GuardianTie::leader)
    ).apply(i, GuardianTie::new));
}
