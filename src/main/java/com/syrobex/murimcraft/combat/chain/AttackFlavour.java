package com.syrobex.murimcraft.combat.chain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * How a fighting style voices its attack chains: the chain a path plays under this style, and the
 * factors it lays on each swing's blow (the finisher with its own).
 *
 * @param keys path → the chain key played instead; a path not listed plays its own chain
 * @param paths the paths the factors apply to; empty = every path
 * @param damage factor on every swing's damage
 * @param knockback factor on every swing's knockback
 * @param finisher extra factor on the last swing's damage
 */
public record AttackFlavour(Map<Identifier, Identifier> keys, List<Identifier> paths, float damage,
                            float knockback, float finisher) {

    public static final AttackFlavour NONE = new AttackFlavour(Map.of(), List.of(), 1f, 1f, 1f);

    /**
     * From data, damage and finisher stay between 0.1 and 3, while knockback may go to 0 to strip
     * it.
     */
    public static final Codec<AttackFlavour> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC).optionalFieldOf("keys", Map.of())
                    .forGetter(AttackFlavour::keys),
            Identifier.CODEC.listOf().optionalFieldOf("paths", List.of()).forGetter(AttackFlavour::paths),
            Codec.floatRange(0.1f, 3f).optionalFieldOf("damage", 1f).forGetter(AttackFlavour::damage),
            Codec.floatRange(0f, 3f).optionalFieldOf("knockback", 1f).forGetter(AttackFlavour::knockback),
            Codec.floatRange(0.1f, 3f).optionalFieldOf("finisher", 1f).forGetter(AttackFlavour::finisher)
    ).apply(i, AttackFlavour::new));

    /** The chain key this flavour plays for {@code path}. */
    public Identifier key(Identifier path) {
        // A path with no entry in keys plays its own chain.
        return keys.getOrDefault(path, path);
    }

    /** The swing as this flavour plays it on {@code path}; {@code last} marks the finisher. */
    public AttackStyle.Swing apply(Identifier path, AttackStyle.Swing s, boolean last) {
        // A non-empty paths list limits the factors to those paths; a swing on any other path is
        // returned unchanged.
        if (!paths.isEmpty() && !paths.contains(path)) return s;
        // The finisher factor multiplies onto the damage factor: damage 1.2 with finisher 1.5
        // gives the last swing 1.8, and other swings 1.2.
        float d = damage * (last ? finisher : 1f);
        // When both factors come to exactly 1 the given swing is returned as is, so NONE never
        // builds a copy.
        if (d == 1f && knockback == 1f) return s;
        return new AttackStyle.Swing(s.id(), s.swing(), s.duration(), s.damage() * d, s.knockback() * knockback,
                s.step(), s.cooldown(), s.move(), s.share(), s.sound(), s.shape(), s.twist(), s.accent());
    }
}
