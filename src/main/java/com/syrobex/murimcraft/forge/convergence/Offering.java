/*
 * An offering pairs a kind with the one or two trial conditions it stands in for. Each kind fixes
 * how many conditions it may cover and which ones. The codec accepts only one or two covered
 * entries, the compact constructor turns the list into an unmodifiable copy, and valid applies the
 * kind's own count and membership limits.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 奉物：一种供品及其覆盖的条件。
 */
public record Offering(Kind kind, List<ConvergenceCondition> covers) {

    /** 供品的种类：至多覆盖几条、能覆盖哪些条件。 */
    public enum Kind {
        TWO_HEARTS(1, EnumSet.of(ConvergenceCondition.STREAM,
                ConvergenceCondition.STARS, ConvergenceCondition.HEAVEN,
                ConvergenceCondition.FORMATION)),
        /**
         * EnumSet.range takes every condition declared from MOUNTAIN through BODY, inclusive, in
         * the enum's declaration order.
         */
        MO_YE_LEAP(2, EnumSet.range(ConvergenceCondition.MOUNTAIN, ConvergenceCondition.BODY)),
        COMPANION(1, EnumSet.of(
                ConvergenceCondition.FIRE, ConvergenceCondition.BODY));

        public static final Codec<Kind> CODEC = DataCodecs.enumCodec(Kind.class);
        /** 至多覆盖几条。 */
        public final int max;
        /** 能覆盖的条件。 */
        public final Set<ConvergenceCondition> may;

        Kind(int max, Set<ConvergenceCondition> may) {
            this.max = max;
            this.may = may;
        }

        /** 小写短名（如 {@code two_hearts}）。 */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** 名字的 lang key。 */
        public String nameKey() {
            return "murimcraft.convergence.offering." + id();
        }
    }

    public static final Codec<ConvergenceCondition> CONDITION_CODEC =
            DataCodecs.enumCodec(ConvergenceCondition.class);

    public static final Codec<Offering> CODEC = RecordCodecBuilder.create(i -> i.group(
            Kind.CODEC.fieldOf("kind").forGetter(Offering::kind),
            CONDITION_CODEC.listOf(1, 2).fieldOf("covers").forGetter(Offering::covers)
    ).apply(i, Offering::new));

    public Offering {
        covers = List.copyOf(covers);
    }

    public static Offering of(Kind kind, ConvergenceCondition... covers) {
        return new Offering(kind, List.of(covers));
    }

    /** 条数合规 + 不重复 + 每条都落在本类能覆盖的集合内。 */
    public boolean valid() {
        // Because max is at most 2, comparing the two entries is enough to catch a duplicate. For
        // example, TWO_HEARTS with [STREAM, STARS] fails the count check, and MO_YE_LEAP with
        // [FIRE, FIRE] fails the duplicate check.
        if (covers.isEmpty() || covers.size() > kind.max) return false;
        if (covers.size() == 2 && covers.get(0) == covers.get(1)) return false;
        // Each entry must fall in the kind's allowed set; for example, COMPANION covering STREAM
        // fails.
        for (ConvergenceCondition c : covers) if (!kind.may.contains(c)) return false;
        return true;
    }
}
