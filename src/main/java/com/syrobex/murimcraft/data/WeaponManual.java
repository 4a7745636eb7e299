package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * What reading an item teaches: the weapon path, the treatise grade, and
 * optionally a school.
 */
public record WeaponManual(Identifier path, WeaponPath.Grade grade, Optional<Identifier> school) {
    /**
     * Strict, so fields other than path, grade and school are rejected; grade must name one of the
     * Grade constants.
     */
    public static final Codec<WeaponManual> CODEC = DataCodecs.strict(RecordCodecBuilder.<WeaponManual>mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("path").forGetter(WeaponManual::path),
            WeaponPath.Grade.CODEC.fieldOf("grade").forGetter(WeaponManual::grade),
            Identifier.CODEC.optionalFieldOf("school").forGetter(WeaponManual::school)
    ).apply(i, WeaponManual::new)));
}
