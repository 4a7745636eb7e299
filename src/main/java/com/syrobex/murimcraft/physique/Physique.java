/*
 * Defines a data-driven physique as a tree of immutable records decoded and encoded by Mojang
 * codecs. A physique holds traits, a source describing how it is granted, an optional cure id and
 * an optional body aptitude. Each nested record carries its own CODEC, and the top-level CODEC
 * composes them, so decoding one physique also runs every trait, source and body-rung check. Each
 * check passed to DataCodecs.strict returns a message for a rejected value and null otherwise.
 * Omitted optional fields take the defaults given in optionalFieldOf.
 */
package com.syrobex.murimcraft.physique;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.QiFamily;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/// A character's constitution: its traits, the roads that grant it, an
/// optional cure and an optional body aptitude.
public record Physique(List<Physique.Trait> traits, Physique.Source source, Optional<Identifier> cure,
        Optional<Physique.Aptitude> body) {
    /// Body aptitude: `external`, `internal`, `settle` multipliers, per-kind
    /// multipliers and the `light` flag. [#NONE] is the neutral 1.0 baseline.
    public record Aptitude(float external, float internal, float settle, Map<String, Float> kinds, boolean light) {

        /**
         * Matches exactly what CODEC decodes from an empty object, because every default there is
         * 1.0, an empty map or false.
         */
        public static final Aptitude NONE = new Aptitude(1.0f, 1.0f, 1.0f, Map.of(), false);

        /**
         * external and internal accept 0 to 5, while settle has a floor of 0.1 so it can never be
         * zero. Kinds values range from 0 to 10, and kinds keys are any strings, with nothing
         * checking them against Kind names.
         */
        public static final Codec<Aptitude> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0, 5).optionalFieldOf("external", 1.0f).forGetter(Aptitude::external),
                Codec.floatRange(0, 5).optionalFieldOf("internal", 1.0f).forGetter(Aptitude::internal),
                Codec.floatRange(0.1f, 5).optionalFieldOf("settle", 1.0f).forGetter(Aptitude::settle),
                Codec.unboundedMap(Codec.STRING, Codec.floatRange(0, 10)).optionalFieldOf("kinds", Map.of())
                        .forGetter(Aptitude::kinds),
                Codec.BOOL.optionalFieldOf("light", false).forGetter(Aptitude::light))
                .apply(i, Aptitude::new)));
    }

    /**
     * Substitutes NONE when no body is given, so callers never handle an empty Optional and a
     * bodiless physique behaves as all multipliers 1.0.
     */
    public Aptitude aptitude() { return body.orElse(Aptitude.NONE); }

    public enum Side { STRENGTH, DRAWBACK;
        public static final Codec<Side> CODEC = DataCodecs.enumCodec(Side.class); }

    /**
     * Only the element kinds, the variant kinds and REALM_CAP get extra checks in Trait. Every
     * other kind passes with any finite amount, and a stray element or variant on it is not
     * rejected.
     */
    public enum Kind {
        ELEMENT_OUT, ELEMENT_IN, VARIANT_OUT, VARIANT_IN, FREEZE_DEALT,
        MAX_HEALTH, REGEN, SPEED, JUMP, QINGGONG, DASH,
        PHYSICAL_IN, KNOCKBACK_IMMUNE, POISON_IMMUNE, COLD_IMMUNE, LIGHTNING_IMMUNE, LIGHTNING_ROD,
        HEALING_PILLS, NO_HEALING, LIFESTEAL, KILL_HEAL,
        QI_MAX, INSIGHT, DEMONIC_OUT, DEMONIC_VS, REALM_CAP, POISON_LEVEL,
        POISON_SPREAD, TOUCH_POISON, ALLY_POISON,
        NO_STAGGER, NO_DASH_IFRAMES, ARMOR_STANDING, BLOODLUST,
        COLD_FIT, OVERHEAT, VILLAGERS_WARY, ORTHODOX_HUNT, ASSASSINS,
        SWORD_OUT, OTHER_WEAPON, SWORD_STAGE;
        public static final Codec<Kind> CODEC = DataCodecs.enumCodec(Kind.class); }

    /// Element kinds need an element, variant kinds a variant; for
    /// REALM_CAP the amount is a realm 1-8.
    public record Trait(Side side, Kind kind, float amount, Optional<ElementTable.Element> element,
            Optional<ElementTable.Variant> variant) {
        /**
         * amount defaults to 1.0 when omitted and has no range here, because its limits depend on
         * kind and are enforced in problem.
         */
        public static final Codec<Trait> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Side.CODEC.fieldOf("side").forGetter(Trait::side),
                Kind.CODEC.fieldOf("kind").forGetter(Trait::kind),
                Codec.FLOAT.optionalFieldOf("amount", 1.0f).forGetter(Trait::amount),
                ElementTable.Element.CODEC.optionalFieldOf("element").forGetter(Trait::element),
                ElementTable.Variant.CODEC.optionalFieldOf("variant").forGetter(Trait::variant)).apply(i, Trait::new)),
                Trait::problem);

        private static String problem(Trait t) {
            // NaN fails every comparison, so it would otherwise slip past the
            // range check below.
            if (!Float.isFinite(t.amount)) return "trait amount must be finite";
            // Rejection messages use the enum name. For example, kind ELEMENT_OUT with no element
            // yields "ELEMENT_OUT needs element".
            return switch (t.kind) {
                case ELEMENT_OUT, ELEMENT_IN -> t.element.isEmpty() ? t.kind + " needs element" : null;
                case VARIANT_OUT, VARIANT_IN -> t.variant.isEmpty() ? t.kind + " needs variant" : null;
                // amount is a float, so 8.5 is rejected but 3.5 passes, because fractions are not
                // checked.
                case REALM_CAP -> t.amount < 1 || t.amount > 8 ? "realm_cap is a realm 1-8" : null;
                default -> null;
            };
        }
    }

    /// Roads that grant the physique; at least one must be set.
    public record Source(int birthPermille, Optional<String> methodElement,
            Optional<String> methodVariant, Optional<CultivationMethod.Alignment> methodAlignment,
            Optional<Identifier> method, int minRealm, List<Identifier> giftSects, int findPermille, boolean event,
            int swordStage, Optional<BodyRung> bodyRung) {
        /**
         * birth_permille, find_permille and min_realm each range from 0 to 9, and sword_stage
         * ranges from 0 to 5. gift_sects defaults to an empty list.
         */
        public static final Codec<Source> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 9).optionalFieldOf("birth_permille", 0).forGetter(Source::birthPermille),
                Codec.STRING.optionalFieldOf("method_element").forGetter(Source::methodElement),
                Codec.STRING.optionalFieldOf("method_variant").forGetter(Source::methodVariant),
                CultivationMethod.Alignment.CODEC.optionalFieldOf("method_alignment").forGetter(Source::methodAlignment),
                Identifier.CODEC.optionalFieldOf("method").forGetter(Source::method),
                Codec.intRange(0, 9).optionalFieldOf("min_realm", 0).forGetter(Source::minRealm),
                Identifier.CODEC.listOf().optionalFieldOf("gift_sects", List.of()).forGetter(Source::giftSects),
                Codec.intRange(0, 9).optionalFieldOf("find_permille", 0).forGetter(Source::findPermille),
                Codec.BOOL.optionalFieldOf("event", false).forGetter(Source::event),
                Codec.intRange(0, 5).optionalFieldOf("sword_stage", 0).forGetter(Source::swordStage),
                BodyRung.CODEC.optionalFieldOf("body_rung").forGetter(Source::bodyRung))
                .apply(i, Source::new)),
                Source::problem);

        private static String problem(Source s) {
            // min_realm alone does not count as a road. A source needs at least one real route,
            // such as a positive permille, a method field, a gift sect, the event flag, a sword
            // stage or a body rung.
            boolean road = s.birthPermille > 0 || s.methodElement.isPresent() || s.methodVariant.isPresent()
                    || s.methodAlignment.isPresent() || s.method.isPresent() || !s.giftSects.isEmpty()
                    || s.findPermille > 0 || s.event || s.swordStage > 0 || s.bodyRung.isPresent();
            // For example, a source with only "method" set leaves min_realm at its default of 0
            // and is rejected by the next check, while adding min_realm 2 lets it pass.
            if (!road) return "a physique needs a road: birth, method, gift, find, event, sword stage or body rung";
            // a method road names the realm it opens at
            if ((s.methodElement.isPresent() || s.methodVariant.isPresent()
                    || s.methodAlignment.isPresent() || s.method.isPresent()) && s.minRealm <= 0)
                return "a method road names the realm it opens at";
            return null;
        }

        /**
         * Tests the same four fields as the method-road condition in problem, so both must change
         * together for the check and this query to agree.
         */
        public boolean methodRoad() {
            return methodElement.isPresent() || methodVariant.isPresent()
                    || methodAlignment.isPresent() || method.isPresent();
        }
    }

    /// Body road: external or internal track, rung 1-7, and a manual or a family.
    public record BodyRung(boolean external, int rung, Optional<Identifier> manual,
            Optional<QiFamily> family) {
        /**
         * The track is stored as the string "external" or "internal", turned into a boolean on
         * decode and written back from that flag on encode. rung is required and ranges from 1 to
         * 7. The check requires a manual or a family, and naming both is allowed.
         */
        public static final Codec<BodyRung> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.validate(t -> t.equals("external") || t.equals("internal")
                        ? DataResult.success(t) : DataResult.error(() -> "track is external or internal"))
                        .fieldOf("track").forGetter(r -> r.external ? "external" : "internal"),
                Codec.intRange(1, 7).fieldOf("rung").forGetter(BodyRung::rung),
                Identifier.CODEC.optionalFieldOf("manual").forGetter(BodyRung::manual),
                QiFamily.CODEC.optionalFieldOf("family").forGetter(BodyRung::family))
                .apply(i, (t, n, m, f) -> new BodyRung(t.equals("external"), n, m, f))),
                r -> r.manual.isEmpty() && r.family.isEmpty()
                        ? "a body road names a manual or a family" : null);
    }

    /**
     * traits and source are required, and an empty traits list is rejected even though the list
     * codec accepts it. cure and body may be left out.
     */
    public static final Codec<Physique> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Trait.CODEC.listOf().fieldOf("traits").forGetter(Physique::traits),
            Source.CODEC.fieldOf("source").forGetter(Physique::source),
            Identifier.CODEC.optionalFieldOf("cure").forGetter(Physique::cure),
            Aptitude.CODEC.optionalFieldOf("body").forGetter(Physique::body))
            .apply(i, Physique::new)),
            p -> p.traits.isEmpty() ? "a physique needs a trait" : null);
}
