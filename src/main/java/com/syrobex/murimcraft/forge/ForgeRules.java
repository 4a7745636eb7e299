/*
 * Holds the forge tuning a data pack supplies, decoded through Mojang codecs in which each nested
 * record carries its own strict codec with value ranges and, for the optional sections, a DEFAULT
 * fallback. The top-level codec requires the grades, quality, strain and npc sections and fills
 * commissions, smithy, refining, knowledge and cultivation from defaults when they are absent. It
 * then rejects any rule set that lacks a row for some grade. Once loaded, the instance methods
 * look up a grade's row and combine it with the quality step to give damage, device scale,
 * durability, strain wear and shattering.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.forge.ForgeGrade.Grade;
import com.syrobex.murimcraft.forge.ForgeGrade.Quality;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Data-driven forge rules, pack-tunable. A result's damage is its
 * {@code grade base + quality step * quality.damage}.
 */
public record ForgeRules(
        Map<ForgeGrade.Grade, GradeRow> grades,
        QualityStep quality,
        Strain strain,
        NpcGear npc,
        List<Commission> commissions,
        Smithy smithy,
        Refining refining,
        Knowledge knowledge,
        Cultivated cultivation
) {

    /** Cultivation-gated weapons: per grade, the realm needed to carry it,
     *  its qi cost and its body cost, plus the training kind for the body. */
    public record Cultivated(
            Map<ForgeGrade.Grade, Integer> realm,
            Map<ForgeGrade.Grade, Float> qi,
            Map<ForgeGrade.Grade, Float> body,
            String bodyKind
    ) {
        /**
         * Grades absent from the qi map, COMMON and FINE here, cost no qi because qi(Grade) falls
         * back to 0; COMMON and FINE also need realm 0.
         */
        public static final Cultivated DEFAULT = new Cultivated(
                Map.of(Grade.COMMON, 0, Grade.FINE, 0, Grade.TREASURE, 1, Grade.FAMOUS, 3, Grade.DIVINE, 5),
                Map.of(Grade.TREASURE, 1f, Grade.FAMOUS, 3f, Grade.DIVINE, 10f),
                Map.of(Grade.COMMON, 0.2f, Grade.FINE, 0.4f, Grade.TREASURE, 1f, Grade.FAMOUS, 2f, Grade.DIVINE, 4f),
                "smith_work");

        /**
         * Each map field falls back to the whole DEFAULT map, so a pack that gives only part of a
         * map replaces the default outright, and the grades it leaves out read 0 through the
         * lookups below.
         */
        static final Codec<Cultivated> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.unboundedMap(ForgeGrade.Grade.CODEC, Codec.intRange(0, 9))
                        .optionalFieldOf("realm", DEFAULT.realm).forGetter(Cultivated::realm),
                Codec.unboundedMap(ForgeGrade.Grade.CODEC, Codec.floatRange(0, 1000))
                        .optionalFieldOf("qi", DEFAULT.qi).forGetter(Cultivated::qi),
                Codec.unboundedMap(ForgeGrade.Grade.CODEC, Codec.floatRange(0, 100))
                        .optionalFieldOf("body", DEFAULT.body).forGetter(Cultivated::body),
                Codec.STRING.optionalFieldOf("body_kind", DEFAULT.bodyKind)
                        .forGetter(Cultivated::bodyKind)).apply(i, Cultivated::new)));

        /**
         * A grade missing from the realm map needs realm 0, so it is never out of reach.
         */
        public int realm(Grade g) { return realm.getOrDefault(g, 0); }
        public float qi(Grade g) { return qi.getOrDefault(g, 0f); }
        public float body(Grade g) { return body.getOrDefault(g, 0f); }

        /** The highest grade a wielder's realm can carry. */
        public Grade realmCap(int realm) {
            // Starting at COMMON means the result is at least COMMON even when COMMON itself needs
            // more realm than given.
            Grade best = Grade.COMMON;
            for (Grade g : Grade.values()) {
                // Any grade whose requirement is met can win if its ordinal is higher, even when a
                // lower-ordinal grade needs more realm. With the default realms, realm 3 meets
                // COMMON, FINE, TREASURE (1) and FAMOUS (3) but not DIVINE (5), so the result is
                // the highest-ordinal grade among those four.
                if (realm(g) <= realm && g.ordinal() > best.ordinal()) {
                    best = g;
                }
            }
            return best;
        }
    }

    /** Whether grades are locked behind knowledge; off means everything is known. */
    public record Knowledge(boolean locked) {
        /**
         * By default grades are locked behind knowledge.
         */
        public static final Knowledge DEFAULT = new Knowledge(true);

        static final Codec<Knowledge> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("locked", DEFAULT.locked)
                        .forGetter(Knowledge::locked)).apply(i, Knowledge::new)));
    }

    /** Smithy qi refining tuning. */
    public record Refining(int pours, float qiPerPour, float famousQi,
                           int minRealm, int famousCore, ForgeGrade.Quality famousQuality,
                           float affinity, int spiritRange, int spiritTicks,
                           float reforgeShare
    ) {
        /**
         * In order: 12 pours, 2 qi per pour, famous multiplier 2, min realm 5, famous core 3,
         * famous quality MID, affinity 0.1, spirit range 4, spirit ticks 1800, reforge share 0.5;
         * so pourCost gives 2 for an ordinary piece and 2 × 2 = 4 for a famous one.
         */
        public static final Refining DEFAULT = new Refining(12, 2f, 2f, 5, 3, Quality.MID, 0.1f, 4, 1800, 0.5f);

        /** Qi per pour; famous pieces cost {@code famousQi} times as much. */
        public float pourCost(boolean famous) { return famous ? qiPerPour * famousQi : qiPerPour; }

        /**
         * famous_qi is at least 1, so with qi_per_pour non-negative a famous pour never costs less
         * than an ordinary one; pours is at least 1.
         */
        static final Codec<Refining> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 100).optionalFieldOf("pours", DEFAULT.pours)
                        .forGetter(Refining::pours),
                Codec.floatRange(0, 100).optionalFieldOf("qi_per_pour", DEFAULT.qiPerPour)
                        .forGetter(Refining::qiPerPour),
                Codec.floatRange(1, 10).optionalFieldOf("famous_qi", DEFAULT.famousQi)
                        .forGetter(Refining::famousQi),
                Codec.intRange(0, 9).optionalFieldOf("min_realm", DEFAULT.minRealm)
                        .forGetter(Refining::minRealm),
                Codec.intRange(0, 9).optionalFieldOf("famous_core", DEFAULT.famousCore)
                        .forGetter(Refining::famousCore),
                ForgeGrade.Quality.CODEC.optionalFieldOf("famous_quality", DEFAULT.famousQuality)
                        .forGetter(Refining::famousQuality),
                Codec.floatRange(0, 1).optionalFieldOf("affinity", DEFAULT.affinity)
                        .forGetter(Refining::affinity),
                Codec.intRange(1, 8).optionalFieldOf("spirit_range", DEFAULT.spiritRange)
                        .forGetter(Refining::spiritRange),
                Codec.intRange(20, 72000).optionalFieldOf("spirit_ticks", DEFAULT.spiritTicks)
                        .forGetter(Refining::spiritTicks),
                Codec.floatRange(0, 1).optionalFieldOf("reforge_share", DEFAULT.reforgeShare)
                        .forGetter(Refining::reforgeShare)).apply(i, Refining::new)));
    }

    /** One cooling fill: its effect on damage and durability. */
    public record Fill(float damage, float durability) {
        /**
         * Both fields are optional, so an empty fill object decodes as damage 0 and durability 1.
         */
        static final Codec<Fill> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(-4, 4).optionalFieldOf("damage", 0f).forGetter(Fill::damage),
                Codec.floatRange(0.1f, 4).optionalFieldOf("durability", 1f).forGetter(Fill::durability)
        ).apply(i, Fill::new)));
    }

    /** The smithy tuning. */
    public record Smithy(int beatTicks, int beatWindow, int strikesPerFold, int polishStrokes,
                         float cooling, float hearthHeat, float burnOver,
                         List<Integer> rankPoints, Map<String, Fill> fills,
                         float foldsPerIngot) {
        /** Fewest folds ever asked. */
        public static final int MIN_FOLDS = 2;
        /**
         * In order: 16-tick beat, window 3, 4 strikes per fold, 3 polish strokes, cooling 0.0012,
         * hearth heat 50, burn-over 8, five rank thresholds, water and oil fills, and 0.75 folds
         * per ingot.
         */
        public static final Smithy DEFAULT = new Smithy(16, 3, 4, 3, 0.0012f,
                50f, 8f, List.of(20, 60, 150, 300, 500),
                Map.of("water", new Fill(0.5f, 0.9f), "oil", new Fill(0.0f, 1.1f)),
                0.75f);

        /** Folds asked of a piece built from {@code materialCount} ingots,
         *  floored at {@link #MIN_FOLDS} after rounding. */
        public int foldsFor(int materialCount) {
            // Math.round on a float yields an int before the floor. At 0.75 per ingot, 3 ingots
            // give 2.25, which rounds to 2; 5 ingots give 3.75, which rounds to 4; zero or
            // negative counts, or a folds_per_ingot of 0, give 2.
            return Math.max(MIN_FOLDS, Math.round(foldsPerIngot * materialCount));
        }

        /** Is this game-tick on the beat? The window is symmetric around each
         *  beat boundary. */
        public boolean onBeat(long now, long origin) {
            // floorMod keeps t in 0..beatTicks-1 even when now is before origin. With 16 ticks and
            // window 3, t of 0 to 3 and 13 to 15 are on beat, so 7 of every 16 ticks count.
            long t = Math.floorMod(now - origin, beatTicks);
            // When beatWindow is at least half of beatTicks, the two tests cover every t and every
            // tick is on beat, for example with 6 ticks and window 3.
            return t <= beatWindow || (beatTicks - t) <= beatWindow;
        }

        /** Position in the beat cycle, 0..1. */
        public float beatPhase(long now, long origin) {
            // The cast makes this float division, and t never reaches beatTicks, so the phase
            // stays below 1; 20 ticks past origin with a 16-tick beat gives 4 / 16 = 0.25.
            return (float) Math.floorMod(now - origin, beatTicks) / beatTicks;
        }

        /**
         * beat_ticks is at least 6, so the floorMod in onBeat and beatPhase never divides by zero.
         * rank_points must hold 3 to 5 entries, and a pack's fills map replaces the default water
         * and oil fills rather than adding to them.
         */
        static final Codec<Smithy> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(6, 60).optionalFieldOf("beat_ticks", DEFAULT.beatTicks)
                        .forGetter(Smithy::beatTicks),
                Codec.intRange(0, 10).optionalFieldOf("beat_window", DEFAULT.beatWindow)
                        .forGetter(Smithy::beatWindow),
                Codec.intRange(1, 16).optionalFieldOf("strikes_per_fold", DEFAULT.strikesPerFold)
                        .forGetter(Smithy::strikesPerFold),
                Codec.intRange(1, 16).optionalFieldOf("polish_strokes", DEFAULT.polishStrokes)
                        .forGetter(Smithy::polishStrokes),
                Codec.floatRange(0, 0.1f).optionalFieldOf("cooling", DEFAULT.cooling)
                        .forGetter(Smithy::cooling),
                Codec.floatRange(0, 100).optionalFieldOf("hearth_heat", DEFAULT.hearthHeat)
                        .forGetter(Smithy::hearthHeat),
                Codec.floatRange(0, 50).optionalFieldOf("burn_over", DEFAULT.burnOver)
                        .forGetter(Smithy::burnOver),
                Codec.intRange(0, 100000).listOf(3, 5).optionalFieldOf("rank_points", DEFAULT.rankPoints)
                        .forGetter(Smithy::rankPoints),
                Codec.unboundedMap(Codec.STRING, Fill.CODEC)
                        .optionalFieldOf("fills", DEFAULT.fills).forGetter(Smithy::fills),
                Codec.floatRange(0, 4).optionalFieldOf("folds_per_ingot", DEFAULT.foldsPerIngot)
                        .forGetter(Smithy::foldsPerIngot)
        ).apply(i, Smithy::new)));
    }

    /** One row of the grade ledger, as a pack writes it. */
    public record GradeRow(float damage, int capacity, float durability, boolean binding, boolean spirit,
                           int slots,
                           float armour, float weight, float mining, float device
    ) {
        /** Row with neutral armour, weight, mining and device. */
        public GradeRow(float damage, int capacity, float durability, boolean binding, boolean spirit,
                        int slots) {
            // These neutral values are the same ones the codec uses when armour, weight, mining or
            // device are omitted.
            this(damage, capacity, durability, binding, spirit, slots, 1f, 1f, 0f, 1f);
        }

        /** Row with a neutral device scale. */
        public GradeRow(float damage, int capacity, float durability, boolean binding, boolean spirit,
                        int slots, float armour, float weight, float mining) {
            // Same as the full constructor with device 1.
            this(damage, capacity, durability, binding, spirit, slots, armour, weight, mining, 1f);
        }

        /**
         * damage, capacity and durability must be present in every row; the rest fall back to the
         * neutral values. Row damage is held to 0.5..2 and capacity to 0..5.
         */
        static final Codec<GradeRow> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.5f, 2.0f).fieldOf("damage").forGetter(GradeRow::damage),
                Codec.intRange(0, 5).fieldOf("capacity").forGetter(GradeRow::capacity),
                DataCodecs.NON_NEGATIVE.fieldOf("durability").forGetter(GradeRow::durability),
                Codec.BOOL.optionalFieldOf("binding", false).forGetter(GradeRow::binding),
                Codec.BOOL.optionalFieldOf("spirit", false).forGetter(GradeRow::spirit),
                Codec.intRange(0, 8).optionalFieldOf("slots", 0).forGetter(GradeRow::slots),
                Codec.floatRange(0.1f, 4f).optionalFieldOf("armour", 1f).forGetter(GradeRow::armour),
                Codec.floatRange(0f, 4f).optionalFieldOf("weight", 1f).forGetter(GradeRow::weight),
                Codec.floatRange(0f, 16f).optionalFieldOf("mining", 0f).forGetter(GradeRow::mining),
                Codec.floatRange(0.5f, 4f).optionalFieldOf("device", 1f).forGetter(GradeRow::device)
        ).apply(i, GradeRow::new)));
    }

    /** Per quality step: the damage and durability bumps. */
    public record QualityStep(float damage, float durability) {
        /**
         * Both bumps are required; there is no default quality step.
         */
        static final Codec<QualityStep> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("damage").forGetter(QualityStep::damage),
                DataCodecs.UNIT.fieldOf("durability").forGetter(QualityStep::durability)).apply(i, QualityStep::new)));
    }

    /** Strain wear curve: {@code overOne} for one stage over capacity,
     *  {@code overMore} beyond, none from the free stage on; grades below
     *  {@code shatter_below} shatter. */
    public record Strain(int overOne, int overMore, int freeStage, ForgeGrade.Grade shatterBelow) {
        /**
         * Every strain field is required; free_stage is 1..6 and capacity tops out at 5 in
         * GradeRow, so a free stage can sit above every capacity.
         */
        static final Codec<Strain> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 10000).fieldOf("over_one").forGetter(Strain::overOne),
                Codec.intRange(0, 10000).fieldOf("over_more").forGetter(Strain::overMore),
                Codec.intRange(1, 6).fieldOf("free_stage").forGetter(Strain::freeStage),
                ForgeGrade.Grade.CODEC.fieldOf("shatter_below").forGetter(Strain::shatterBelow)).apply(i, Strain::new)));
    }

    /** Grade of weapons NPCs carry, by tier. */
    public record NpcGear(Grade miscellaneous, Grade elite, Grade named, Grade sectMaster, float dropDurability) {
        /**
         * All four NPC tiers and the drop durability must be given.
         */
        static final Codec<NpcGear> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                ForgeGrade.Grade.CODEC.fieldOf("miscellaneous").forGetter(NpcGear::miscellaneous),
                ForgeGrade.Grade.CODEC.fieldOf("elite").forGetter(NpcGear::elite),
                ForgeGrade.Grade.CODEC.fieldOf("named").forGetter(NpcGear::named),
                ForgeGrade.Grade.CODEC.fieldOf("sect_master").forGetter(NpcGear::sectMaster),
                DataCodecs.UNIT.fieldOf("drop_durability").forGetter(NpcGear::dropDurability)).apply(i, NpcGear::new)));
    }

    /** Smith tiers a commission may name. */
    public enum Smith {
        /**
         * Tiers are listed in the smiths field of a commission.
         */
        VILLAGE, SECT, CITY, MASTER;

        public static final Codec<Smith> CODEC = DataCodecs.enumCodec(Smith.class);
    }

    /** One contract: the grade and quality promised, its price in taels, the
     *  material and count, the days taken, the smiths that may take it, the
     *  items it covers, its uses and an optional collected item. */
    public record Commission(Grade grade, Quality quality, int taels,
                             Identifier material, int count, int days,
                             List<Smith> smiths, List<Identifier> items, int uses,
                             Optional<Identifier> collect) {

        /**
         * quality defaults to MID and uses to 2, and an absent collect decodes as
         * Optional.empty(). A commission must name 1 to 4 smiths and 1 to 16 items.
         */
        static final Codec<Commission> CODEC = DataCodecs.strict(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Grade.CODEC.fieldOf("grade").forGetter(Commission::grade),
                        Quality.CODEC.optionalFieldOf("quality", Quality.MID)
                                .forGetter(Commission::quality),
                        Codec.intRange(1, 64).fieldOf("taels").forGetter(Commission::taels),
                        Identifier.CODEC.fieldOf("material").forGetter(Commission::material),
                        Codec.intRange(1, 64).fieldOf("count").forGetter(Commission::count),
                        Codec.intRange(0, 30).fieldOf("days").forGetter(Commission::days),
                        Smith.CODEC.listOf(1, 4).fieldOf("smiths")
                                .forGetter(Commission::smiths),
                        Identifier.CODEC.listOf(1, 16).fieldOf("items")
                                .forGetter(Commission::items),
                        Codec.intRange(1, 64).optionalFieldOf("uses", 2)
                                .forGetter(Commission::uses),
                        Identifier.CODEC.optionalFieldOf("collect")
                                .forGetter(Commission::collect)
                ).apply(i, Commission::new)));
    }

    /**
     * Sections other than grades, quality, strain and npc fall back to their DEFAULT or to an
     * empty commission list, so a pack need only give the four required ones.
     */
    public static final Codec<ForgeRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(ForgeGrade.Grade.CODEC, GradeRow.CODEC)
                    .fieldOf("grades").forGetter(ForgeRules::grades),
            QualityStep.CODEC.fieldOf("quality").forGetter(ForgeRules::quality),
            Strain.CODEC.fieldOf("strain").forGetter(ForgeRules::strain),
            NpcGear.CODEC.fieldOf("npc").forGetter(ForgeRules::npc),
            Commission.CODEC.listOf().optionalFieldOf("commissions", List.of())
                    .forGetter(ForgeRules::commissions),
            Smithy.CODEC.optionalFieldOf("smithy", Smithy.DEFAULT)
                    .forGetter(ForgeRules::smithy),
            Refining.CODEC.optionalFieldOf("refining", Refining.DEFAULT)
                    .forGetter(ForgeRules::refining),
            Knowledge.CODEC.optionalFieldOf("knowledge", Knowledge.DEFAULT)
                    .forGetter(ForgeRules::knowledge),
            Cultivated.CODEC.optionalFieldOf("cultivation", Cultivated.DEFAULT)
                    .forGetter(ForgeRules::cultivation)
    ).apply(i, ForgeRules::new)), r -> {
        // Every grade needs a row; a missing one is reported at load, naming the grade.
        EnumSet<Grade> missing = EnumSet.allOf(Grade.class);
        // Removing every grade that has a row leaves only the uncovered ones; EnumSet prints them
        // in ordinal order, such as "forge_rules: missing grades [DIVINE]", and null is returned
        // when none are missing.
        missing.removeAll(r.grades().keySet());
        return missing.isEmpty() ? null : "forge_rules: missing grades " + missing;
    });

    // Compatibility constructors for rules without knowledge or cultivation.
    public ForgeRules(Map<ForgeGrade.Grade, GradeRow> grades, QualityStep quality,
                      Strain strain, NpcGear npc, List<Commission> commissions,
                      Smithy smithy, Refining refining) {
        // Fills in default knowledge and cultivation.
        this(grades, quality, strain, npc, commissions, smithy, refining, Knowledge.DEFAULT, Cultivated.DEFAULT);
    }

    public ForgeRules(Map<ForgeGrade.Grade, GradeRow> grades, QualityStep quality,
                      Strain strain, NpcGear npc, List<Commission> commissions,
                      Smithy smithy, Refining refining, Knowledge knowledge) {
        // Fills in default cultivation only.
        this(grades, quality, strain, npc, commissions, smithy, refining, knowledge, Cultivated.DEFAULT);
    }

    /** Socket slots of a grade. */
    public int slots(ForgeGrade.Grade grade) {
        // Dereferences the row directly, so it depends on the grade having a row.
        return row(grade).slots();
    }

    /** The grade's row; a missing row is a load error. */
    public GradeRow row(ForgeGrade.Grade grade) {
        // Map.get returns null for a grade without a row; slots, capacity, damage and durability
        // dereference the result directly, while device alone checks for null.
        return grades.get(grade);
    }

    /** Stages a grade carries before strain wear starts. */
    public int capacity(ForgeGrade.Grade grade) {
        // Strain wear in strainWear is measured against this capacity.
        return row(grade).capacity();
    }

    /**
     * Quality shifts the row damage linearly: row damage 1.2, quality damage step 0.1 and quality
     * step 2 give 1.2 + 2 × 0.1 = 1.4.
     */
    public float damage(ForgeGrade g) {
        return row(g.grade()).damage() + g.quality().step() * quality.damage();
    }

    /** Device scale: the row's device plus the quality step, at least 0.5;
     *  1 when the grade has no row. */
    public float device(ForgeGrade g) {
        // The quality bump uses the damage step, since QualityStep has no device field.
        GradeRow row = row(g.grade());
        // The 0.5 floor only matters when the quality term is negative; row device 1.0 with step 2
        // and damage step 0.1 gives 1.2.
        return row == null ? 1f : Math.max(0.5f, row.device()
                + g.quality().step() * quality.damage());
    }

    public float durability(ForgeGrade g) {
        // A row durability of zero or less returns 0 whatever the quality, while any positive base
        // is scaled.
        float base = row(g.grade()).durability();
        // Quality scales durability by a factor rather than adding to it: base 500, step 2 and
        // durability step 0.1 give 500 × 1.2 = 600.
        return base <= 0
                ? 0
                : base * (1.0f + g.quality().step() * quality.durability());
    }

    /** Strain wear for one swing at this grade and stage. One stage over the
     *  grade's capacity wears {@code overOne}, more wears {@code overMore}.
     *  At or past the free stage, no wear. */
    public int strainWear(ForgeGrade.Grade grade, int stage) {
        // The free-stage test runs first, so a stage at or past freeStage wears nothing however
        // far it is over capacity.
        if (stage >= strain.freeStage()) {
            return 0;
        }

        // With capacity 1 and free stage 4: stage 1 gives over 0 and no wear, stage 2 gives
        // overOne, stage 3 gives overMore, and stage 4 and up give 0.
        int over = stage - capacity(grade);
        return over <= 0 ? 0 : (over == 1 ? strain.overOne() : strain.overMore());
    }

    /** Does a strained grade shatter instead of softening? Grades below
     *  {@code shatterBelow} do. */
    public boolean shatters(ForgeGrade.Grade grade) {
        // The shatterBelow grade itself does not shatter; only grades with a strictly lower
        // ordinal do.
        return grade.ordinal() < strain.shatterBelow().ordinal();
    }
}
