package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * A forging material.
 *
 * <p>{@code items} names this metal's item tag and {@code count} how many it
 * takes. {@code flux} optionally names the item that guides it. {@code grades}
 * lists the grades reachable with this material. {@code band} is the
 * working-heat window; {@code folds} the ordinary number of folds and
 * {@code fold_cap} the most folds that still count — {@code fold_durability}
 * pays {@code amount} durability per fold past the ordinary number.
 * {@code ingot} is the item it yields; {@code tint} colours the tool;
 * {@code min_rank} is the rank needed to work it; {@code heart_metal} marks a
 * heart metal; {@code nugget} optionally names its nugget and
 * {@code any_pattern} whether any pattern accepts it.
 */
public record ForgeMaterial(TagKey<Item> items, int count, Optional<Identifier> flux,
        List<ForgeGrade.Grade> grades, Trait trait, int folds, int foldCap, Band band,
        Identifier ingot, int tint, int minRank, boolean heartMetal,
        Optional<Identifier> nugget, boolean anyPattern) {

    /** Defaults nugget to empty and anyPattern to true. */
    public ForgeMaterial(TagKey<Item> items, int count, Optional<Identifier> flux,
            List<ForgeGrade.Grade> grades, Trait trait, int folds, int foldCap, Band band,
            Identifier ingot, int tint, int minRank, boolean heartMetal) {
        // Codec defaults match: no nugget, and any pattern accepts the material.
        this(items, count, flux, grades, trait, folds, foldCap, band, ingot, tint, minRank, heartMetal, Optional.empty(), true);
    }

    /** A metal's trait. Here only {@code fold_durability} is read: each fold past the ordinary number pays {@code amount}
     * durability, up to the material's {@code fold_cap}. */
    public record Trait(String id, float amount) {
        public static final Trait NONE = new Trait("none", 0f);

        static final Codec<Trait> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.string(1, 32).fieldOf("id").forGetter(Trait::id),
                Codec.floatRange(-1f, 4f).optionalFieldOf("amount", 0f).forGetter(Trait::amount))
                .apply(i, Trait::new)));
    }

    /** The safe strike band, at least 4 wide. */
    public record Band(float lo, float hi) {
        static final Codec<Band> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(20f, 110f).fieldOf("lo").forGetter(Band::lo),
                Codec.floatRange(20f, 110f).fieldOf("hi").forGetter(Band::hi))
                .apply(i, Band::new)), band -> band.hi - band.lo < 4f ? "band narrower than 4" : null);

        /** Whether a strike this hot lands in the safe band. */
        public boolean holds(float heat) {
            // Both ends are inclusive, so a strike exactly at lo or hi still holds.
            return heat >= lo && heat <= hi;
        }

        /** The band's midpoint. */
        public float mid() {
            return (lo + hi) / 2f;
        }

        /** The band squeezed around its mid: each half shrinks by {@code by},
         * floored at 1.5 so it can still be struck. */
        public Band narrowed(float by) {
            float m = mid();
            // A band of 30 to 40 narrowed by 4 keeps mid 35 and half max(1.5, 5 - 4) = 1.5, giving
            // 33.5 to 36.5; the result is never under 3 wide.
            float half = Math.max(1.5f, (hi - lo) / 2f - by);
            return new Band(m - half, m + half);
        }
    }

    /** Rejects a {@code fold_cap} below {@code folds}. */
    public static final Codec<ForgeMaterial> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            TagKey.hashedCodec(Registries.ITEM).fieldOf("items").forGetter(ForgeMaterial::items),
            Codec.intRange(1, 16).optionalFieldOf("count", 3).forGetter(ForgeMaterial::count),
            Identifier.CODEC.optionalFieldOf("flux").forGetter(ForgeMaterial::flux),
            ForgeGrade.Grade.CODEC.listOf(1, 5).fieldOf("grades").forGetter(ForgeMaterial::grades),
            Trait.CODEC.optionalFieldOf("trait", Trait.NONE).forGetter(ForgeMaterial::trait),
            Codec.intRange(1, 12).optionalFieldOf("folds", 2).forGetter(ForgeMaterial::folds),
            Codec.intRange(1, 12).optionalFieldOf("fold_cap", 2).forGetter(ForgeMaterial::foldCap),
            Band.CODEC.fieldOf("band").forGetter(ForgeMaterial::band),
            Identifier.CODEC.fieldOf("ingot").forGetter(ForgeMaterial::ingot),
            DataCodecs.COLOR.optionalFieldOf("tint", 0xB8B8C0).forGetter(ForgeMaterial::tint),
            Codec.intRange(0, 5).optionalFieldOf("min_rank", 0).forGetter(ForgeMaterial::minRank),
            Codec.BOOL.optionalFieldOf("heart_metal", false).forGetter(ForgeMaterial::heartMetal),
            Identifier.CODEC.optionalFieldOf("nugget").forGetter(ForgeMaterial::nugget),
            Codec.BOOL.optionalFieldOf("any_pattern", true).forGetter(ForgeMaterial::anyPattern))
            .apply(i, ForgeMaterial::new)),
            material -> material.foldCap < material.folds ? "fold_cap below folds" : null);

    /** The best grade of this material at or under {@code cap}, or
     * {@code null} when none is. */
    public ForgeGrade.Grade bestGrade(ForgeGrade.Grade cap) {
        ForgeGrade.Grade best = null;
        for (ForgeGrade.Grade g : grades) {
            // Ordinal order is the grade ranking; with no listed grade at or under the cap the
            // result stays null, so callers must handle it.
            if (g.ordinal() <= cap.ordinal()
                    && (best == null || g.ordinal() > best.ordinal())) best = g;
        }
        return best;
    }

    /** Durability multiplier for a tool forged with {@code folds}: only a
     * {@code fold_durability} trait pays; folds past the material's ordinary
     * number pay {@code amount} each, capped at {@link #foldCap}; any other
     * metal — or folds at or under the ordinary number — returns a neutral {@code 1.0}. */
    public float foldDurability(int folds) {
        if (!"fold_durability".equals(trait.id())) return 1f;
        // With folds 2, cap 5 and amount 0.1, forging 7 folds counts min(7, 5) - 2 = 3 extras for
        // a multiplier of 1.3; fewer than 2 folds count zero.
        int extra = Math.max(0, Math.min(folds, foldCap) - this.folds);
        // Amount may be negative down to -1, so extra folds can lower durability and a large count
        // can drive the factor to zero or below.
        return 1f + trait.amount() * extra;
    }
}
