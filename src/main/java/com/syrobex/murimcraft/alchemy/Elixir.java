/*
 * Describes a brewed pill as loaded from data: qi and healing amounts, effects, cures, timed
 * buffs, toxicity by grade, and rarer properties grouped in Extra. Each nested record has its own
 * codec with range limits. Band, Remedy and Extra also have a check that returns an error message,
 * or null when the record passes. The top-level codec adds cross-field rules built on the helper
 * predicates at the bottom, such as grantsQi and calmsHeart. Callers then read the fields and
 * helpers like toxicityFor, treasure and Extra.blade to decide what a pill does at a given grade.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * A brewed pill as loaded from data. The codec refuses, at load time, combinations that
 * would allow pill spam (qi, restore, regen, heart-demon and damage pills need a
 * saturation window or a cooldown) or that mix faces which do not belong together.
 */
public record Elixir(
        float qiYears,
        float heal,
        List<MobEffectInstance> effects,
        HolderSet<MobEffect> cures,
        boolean endsDeviation,
        int saturationSeconds,
        float qiRestore,
        Regen regen,
        int cooldownSeconds,
        float heartDemon,
        float qiCost,
        List<Float> toxicity,
        float detox,
        int treasureGrade,
        DamageBoost damage,
        Extra extra
) {
    /**
     * Regen.NONE has mult 1, so boostsRegen() is false and no cooldown rule applies. Decoded regen
     * has mult 1 to 3 and seconds 1 to 3600.
     */
    public record Regen(float mult, int seconds) {
        public static final Regen NONE = new Regen(1f, 0);

        static final Codec<Regen> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(1f, 3f).fieldOf("mult").forGetter(Regen::mult),
                Codec.intRange(1, 3600).fieldOf("seconds").forGetter(Regen::seconds))
                .apply(i, Regen::new)));
    }

    /** Empowerment pill: boost outgoing damage. mult multiplies damage dealt while the buff holds (0 seconds = off). */
    public record DamageBoost(float mult, int seconds) {
        /**
         * DamageBoost.NONE has 0 seconds, which boostsDamage() reads as no boost. Any decoded
         * damage block has at least 1 second, so it always requires a cooldown.
         */
        public static final DamageBoost NONE = new DamageBoost(1f, 0);

        static final Codec<DamageBoost> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(1f, MAX_DAMAGE_MULT).fieldOf("mult").forGetter(DamageBoost::mult),
                Codec.intRange(1, 3600).fieldOf("seconds").forGetter(DamageBoost::seconds))
                .apply(i, DamageBoost::new)));
    }

    /** Less common pill properties, all optional. A {@link #coating} needs hits, and a
     *  {@link #venom} only goes on a pill without a coating. */
    public record Extra(List<Identifier> illnessCures, Optional<Band> breakthroughBand, boolean detoxAll,
                        float temper, float coreShare, boolean demonicOnly,
                        Optional<Coating> coating, Optional<Remedy> remedy, Optional<Coating> venom, float purify) {
        /**
         * Default for pills without an extra block: no cures, band, coating, remedy or venom, and
         * every number is zero.
         */
        public static final Extra NONE = new Extra(List.of(), Optional.empty(), false, 0f, 0f, false,
                Optional.empty(), Optional.empty(), Optional.empty(), 0f);

        /** The poison this pill might hand a blade, whichever way it was brewed. */
        public Optional<Coating> blade() {
            // Once the check below passes, a pill carries at most one of coating and venom, so
            // this returns the coating, else the venom, else empty.
            return coating.isPresent() ? coating : venom;
        }

        /**
         * Coating's own codec allows 0 hits, so this check narrows both coating and venom to at
         * least 1 hit; it also refuses a venom next to a coating.
         */
        static final Codec<Extra> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.listOf().optionalFieldOf("illness_cures", List.of()).forGetter(Extra::illnessCures),
                Band.CODEC.optionalFieldOf("breakthrough_band").forGetter(Extra::breakthroughBand),
                Codec.BOOL.optionalFieldOf("detox_all", false).forGetter(Extra::detoxAll),
                Codec.floatRange(0f, 20f).optionalFieldOf("temper", 0f).forGetter(Extra::temper),
                Codec.floatRange(0f, 1f).optionalFieldOf("core_share", 0f).forGetter(Extra::coreShare),
                Codec.BOOL.optionalFieldOf("demonic_only", false).forGetter(Extra::demonicOnly),
                Coating.CODEC.optionalFieldOf("coating").forGetter(Extra::coating),
                Remedy.CODEC.optionalFieldOf("remedy").forGetter(Extra::remedy),
                Coating.CODEC.optionalFieldOf("venom").forGetter(Extra::venom),
                DataCodecs.UNIT.optionalFieldOf("purify", 0f).forGetter(Extra::purify))
                .apply(i, Extra::new)),
                x -> x.coating.isPresent() && x.coating.get().hits() <= 0
                        ? "a poison's coating needs hits > 0 (blade strikes)"
                        : x.venom.isPresent() && (x.coating.isPresent() || x.venom.get().hits() <= 0)
                        ? "a venom face belongs on a pill that is not a poison, with hits > 0" : null);
    }

    /** The largest damage multiplier a pill may grant. */
    public static final float MAX_DAMAGE_MULT = 1.5f;
    public static final int LADDER_TOP = 7;
    public static final int MAX_TEMPERS = 2;

    /** A breakthrough grade band; a band whose ends cross is refused. */
    public record Band(int min, int max) {
        /**
         * Both ends run 1 to 9, and min equal to max is allowed as a one-grade band.
         */
        static final Codec<Band> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 9).fieldOf("min").forGetter(Band::min),
                Codec.intRange(1, 9).fieldOf("max").forGetter(Band::max))
                .apply(i, Band::new)), b -> b.min > b.max
                ? "breakthrough_band min above max" : null);
    }

    /** A remedy face on a poison, tied to a poison rung. It must do at least one thing. */
    public record Remedy(PoisonRungs.Rung rung, float heal, float qiYears, float detox,
                         List<MobEffectInstance> effects, int doseSeconds, float overdose) {

        /**
         * Matches the string against each Rung's path and skips NONE, so data cannot name it;
         * encoding writes the path back.
         */
        static final Codec<PoisonRungs.Rung> RUNG = Codec.STRING.comapFlatMap(s -> {
            for (PoisonRungs.Rung r : PoisonRungs.Rung.values()) {
                if (r != PoisonRungs.Rung.NONE && r.path.equals(s)) return DataResult.success(r);
            }
            return DataResult.error(() -> "unknown poison rung " + s
                    + " (hundred, thousand, ten_thousand, dissolution)");
        }, r -> r.path);

        /**
         * dose_seconds is required, from 1 to 3600, and every other field defaults to 0 or empty.
         */
        static final Codec<Remedy> CODEC = DataCodecs.strict(RecordCodecBuilder.<Remedy>mapCodec(i -> i.group(
                RUNG.fieldOf("rung").forGetter(Remedy::rung),
                Codec.floatRange(0f, 100f).optionalFieldOf("heal", 0f).forGetter(Remedy::heal),
                Codec.floatRange(0f, 100f).optionalFieldOf("qi_years", 0f).forGetter(Remedy::qiYears),
                Codec.floatRange(0f, 100f).optionalFieldOf("detox", 0f).forGetter(Remedy::detox),
                MobEffectInstance.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(Remedy::effects),
                Codec.intRange(1, 3600).fieldOf("dose_seconds").forGetter(Remedy::doseSeconds),
                Codec.floatRange(0f, 100f).optionalFieldOf("overdose", 0f).forGetter(Remedy::overdose))
                .apply(i, Remedy::new)),
                r -> r.heal <= 0f && r.qiYears <= 0f && r.detox <= 0f && r.effects.isEmpty()
                        ? "a remedy face needs heal, qi_years, detox or effects" : null);
    }

    /**
     * Sets per-field limits. toxicity, when present, must have exactly four entries, one per grade
     * 0 to 3 as toxicityFor reads them; treasure_grade defaults to -1.
     */
    public static final Codec<Elixir> CODEC = DataCodecs.strict(RecordCodecBuilder.<Elixir>mapCodec(i -> i.group(
            Codec.floatRange(0f, 1000f).optionalFieldOf("qi_years", 0f).forGetter(Elixir::qiYears),
            Codec.floatRange(0f, 1000f).optionalFieldOf("heal", 0f).forGetter(Elixir::heal),
            MobEffectInstance.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(Elixir::effects),
            RegistryCodecs.holderSet(Registries.MOB_EFFECT).optionalFieldOf("cures", HolderSet.empty()).forGetter(Elixir::cures),
            Codec.BOOL.optionalFieldOf("ends_deviation", false).forGetter(Elixir::endsDeviation),
            Codec.intRange(0, 7200).optionalFieldOf("saturation_seconds", 0).forGetter(Elixir::saturationSeconds),
            Codec.floatRange(0f, 1f).optionalFieldOf("qi_restore", 0f).forGetter(Elixir::qiRestore),
            Regen.CODEC.optionalFieldOf("regen", Regen.NONE).forGetter(Elixir::regen),
            Codec.intRange(0, 3600).optionalFieldOf("cooldown_seconds", 0).forGetter(Elixir::cooldownSeconds),
            Codec.floatRange(0f, 100f).optionalFieldOf("heart_demon", 0f).forGetter(Elixir::heartDemon),
            Codec.floatRange(0f, 1f).optionalFieldOf("qi_cost", 0f).forGetter(Elixir::qiCost),
            Codec.floatRange(0f, 100f).listOf(4, 4).optionalFieldOf("toxicity", List.of()).forGetter(Elixir::toxicity),
            Codec.floatRange(0f, 100f).optionalFieldOf("detox", 0f).forGetter(Elixir::detox),
            Codec.intRange(-1, 4).optionalFieldOf("treasure_grade", -1).forGetter(Elixir::treasureGrade),
            DamageBoost.CODEC.optionalFieldOf("damage", DamageBoost.NONE).forGetter(Elixir::damage),
            Extra.CODEC.optionalFieldOf("extra", Extra.NONE).forGetter(Elixir::extra)
    ).apply(i, Elixir::new)), e -> {
        // The rules run in order, and the first one broken gives the message.
        if (e.grantsQi() && e.saturationSeconds() == 0) {
            return "an elixir that grants qi needs saturation_seconds > 0 (pill spam)";
        }
        // A pill grants qi through qi_years or through core_share, never both.
        if (e.qiYears() > 0f && e.extra().coreShare() > 0f) {
            return "qi_years and core_share do not go together";
        }
        // For example, qi_restore 0.5 with cooldown_seconds 0 fails here.
        if ((e.restoresQi() || e.boostsRegen()) && e.cooldownSeconds() == 0) {
            return "a restore or regen pill needs cooldown_seconds > 0 (pill spam)";
        }
        if (e.extra().demonicOnly() && !e.calmsHeart()) {
            return "demonic_only belongs on a pill that calms a heart demon";
        }
        // Together with the next rule, this makes heart_demon and qi_cost a pair: a calming pill
        // must cost qi and have a cooldown, and a qi cost appears only on a calming pill.
        if (e.calmsHeart() && (e.cooldownSeconds() == 0 || e.qiCost() <= 0f)) {
            return "a pill that calms a heart demon needs cooldown_seconds > 0 and qi_cost > 0";
        }
        if (e.qiCost() > 0f && !e.calmsHeart()) {
            return "qi_cost belongs on a pill that calms a heart demon";
        }
        // toxicity and treasure_grade are allowed only on pills that grant qi.
        if (e.toxicity().size() > 0 && !e.grantsQi()) {
            return "toxicity belongs on a qi pill";
        }
        if (e.treasureGrade() >= 0 && !e.grantsQi()) {
            return "treasure_grade belongs on a qi pill";
        }
        // A remedy needs the brew's own effects and no qi grant.
        if (e.extra().remedy().isPresent() && (e.effects().isEmpty() || e.grantsQi())) {
            return "a remedy face belongs on a poison: a brew with venom effects and no qi of its own";
        }
        // boostsDamage reads seconds, which any decoded damage block sets to at least 1, so every
        // pill with a damage block reaches this rule.
        if (e.boostsDamage() && e.cooldownSeconds() == 0) {
            return "a damage pill needs cooldown_seconds > 0 (pill spam)";
        }
        return null;
    });

    /** Toxic load this pill brews at {@code grade} (0..3, lower values clamp to 0);
     *  grades 4 and above carry none. */
    public float toxicityFor(int grade) {
        // With no toxicity list, every grade gives 0.
        if (toxicity.isEmpty() || grade >= 4) return 0f;
        // With toxicity [10, 20, 30, 40], grade -2 clamps to index 0 and gives 10, grade 2 gives
        // 30, and grade 3 gives 40.
        return toxicity.get(Math.clamp(grade, 0, 3));
    }

    /** True at {@link #treasureGrade} and above. {@code -1} in the datapack means no grade does. */
    public boolean treasure(int grade) {
        // treasureGrade 2 makes grades 2 and above treasure but not grade 1; -1 fails the first
        // test at every grade.
        return treasureGrade >= 0 && grade >= treasureGrade;
    }

    public boolean restoresQi() {
        return qiRestore > 0f;
    }

    public boolean boostsRegen() {
        // A decoded regen with mult exactly 1 is still no boost, so it passes without a cooldown.
        return regen.mult > 1f;
    }

    public float regenMult() {
        return regen.mult;
    }

    public int regenSeconds() {
        return regen.seconds;
    }

    public boolean boostsDamage() {
        // The test is on seconds, not mult, so a damage block with mult 1 still counts as a boost.
        return damage.seconds > 0;
    }

    public float damageMult() {
        return damage.mult;
    }

    public int damageSeconds() {
        return damage.seconds;
    }

    /** Grants cultivation progress (qi years or a core share). */
    public boolean grantsQi() {
        // Either source counts; the codec refuses pills that have both.
        return qiYears > 0f || extra.coreShare > 0f;
    }

    /** Carries a coating for a blade. */
    public boolean poison() {
        // Only a coating counts here: a pill with only a venom is not a poison, though
        // Extra.blade() still returns that venom.
        return extra.coating().isPresent();
    }

    /** Calms a heart demon. */
    public boolean calmsHeart() {
        // The codec's calming rules, with their cooldown, qi cost and demonic_only checks, depend
        // on this test.
        return heartDemon > 0f;
    }
}
