/*
 * Holds the five-element table: the generating and controlling cycles as ordered lists, the damage
 * factors, which elements each variant may pair with, and each sect's affinity. Every relation is
 * derived from next, which steps one place along a cycle and wraps at the end. Decoding checks
 * that both cycles list each element once and that controlling skips one step of generating, so
 * relation and damageFactor can count on a complete table. A sect whose variant is not allowed for
 * its element must carry a named exception, and an allowed one must not.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public record ElementTable(List<Element> generating, List<Element> controlling,
                           float controlFactor, float generateFactor,
                           Map<Variant, List<Element>> variants,
                           Map<Identifier, Affinity> sects) {

    public enum Element {
        WOOD, FIRE, EARTH, METAL, WATER;

        public static final Codec<Element> CODEC = DataCodecs.enumCodec(Element.class);
    }

    public enum Variant {
        WIND, LIGHTNING, ICE, POISON;

        public static final Codec<Variant> CODEC = DataCodecs.enumCodec(Variant.class);
    }

    /**
     * A sect's element and optional variant. A variant the element does not allow needs
     * {@code exception} to name the reason; an allowed one must not have it.
     */
    public record Affinity(Element element, Optional<Variant> variant, Optional<String> exception) {
        /**
         * exception must be 1 to 200 characters; this check only rejects an exception without a
         * variant, since whether the variant is allowed needs the table's variants map and is
         * checked in the table's problem.
         */
        static final Codec<Affinity> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Element.CODEC.fieldOf("element").forGetter(Affinity::element),
                Variant.CODEC.optionalFieldOf("variant").forGetter(Affinity::variant),
                Codec.string(1, 200).optionalFieldOf("exception").forGetter(Affinity::exception)
        ).apply(i, Affinity::new)), a -> a.exception.isPresent() && a.variant.isEmpty()
                ? "exception without a variant" : null);
    }

    /** Both cycles are written out in the file and checked against each other. */
    public static final Codec<ElementTable> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Element.CODEC.listOf().fieldOf("generating").forGetter(ElementTable::generating),
            Element.CODEC.listOf().fieldOf("controlling").forGetter(ElementTable::controlling),
            Codec.floatRange(1, 3).fieldOf("control_factor").forGetter(ElementTable::controlFactor),
            Codec.floatRange(0.5F, 1).optionalFieldOf("generate_factor", 0.9F).forGetter(ElementTable::generateFactor),
            Codec.unboundedMap(Variant.CODEC, Element.CODEC.listOf(1, 5)).fieldOf("variants")
                    .forGetter(ElementTable::variants),
            Codec.unboundedMap(Identifier.CODEC, Affinity.CODEC).fieldOf("sects")
                    .forGetter(ElementTable::sects)
    ).apply(i, ElementTable::new)), ElementTable::problem);

    /**
     * Wraps at the end: in WOOD, FIRE, EARTH, METAL, WATER the index after WATER is 5 % 5 = 0,
     * giving WOOD. It relies on e being in the list, which problem ensures.
     */
    private static Element next(List<Element> cycle, Element e) {
        return cycle.get((cycle.indexOf(e) + 1) % cycle.size());
    }

    private String problem() {
        // The size check together with set equality rejects a list that repeats one element and
        // leaves another out, since its set has only four members.
        EnumSet<Element> all = EnumSet.allOf(Element.class);
        if (generating.size() != 5 || !all.equals(EnumSet.copyOf(generating)))
            return "generating must list each element once";
        if (controlling.size() != 5 || !all.equals(EnumSet.copyOf(controlling)))
            return "controlling must list each element once";
        // Controlling must be two steps along generating; with WOOD, FIRE, EARTH in generating
        // order, WOOD must control EARTH.
        for (Element e : Element.values())
            if (next(controlling, e) != next(generating, next(generating, e)))
                return "controlling cycle is not the Wu Xing one at " + e;
        // Every variant must have a list, so allows never looks up a missing entry.
        if (!variants.keySet().equals(EnumSet.allOf(Variant.class)))
            return "variants must list every variant";
        for (var entry : sects.entrySet()) {
            var a = entry.getValue();
            // An affinity with no variant is always allowed, so it must not carry an exception.
            boolean allowed = allows(a.element, a.variant);
            if (!allowed && a.exception.isEmpty())
                return "Sect " + entry.getKey() + ": variant needs a named exception";
            if (allowed && a.exception.isPresent())
                return "Sect " + entry.getKey() + ": exception given but not needed";
        }
        return null;
    }

    public Element generates(Element e) {
        return next(generating, e);
    }

    /**
     * True only when the defender directly follows the attacker in the controlling cycle; the
     * reverse direction returns false.
     */
    public boolean controls(Element attacker, Element defender) {
        return next(controlling, attacker) == defender;
    }

    /**
     * Gives controlFactor only when the attacker controls; unlike damageFactor, it has no reduced
     * value for the reverse case.
     */
    public float clashFactor(Element attacker, Element defender) {
        return controls(attacker, defender) ? controlFactor : 1;
    }

    /** How an attacker's element stands to a defender's. */
    public enum Relation {
        SAME, CONTROLS, CONTROLLED_BY, GENERATES, GENERATED_BY
    }

    /**
     * With a valid table each element generates one other, is generated by one, controls one and
     * is controlled by one, so a distinct pair that fails the first three tests and is not
     * generated by the attacker must be GENERATED_BY. For example, with WOOD generating FIRE, FIRE
     * against WOOD ends there.
     */
    public Relation relation(Element attacker, Element defender) {
        if (attacker == defender) return Relation.SAME;
        if (controls(attacker, defender)) return Relation.CONTROLS;
        if (controls(defender, attacker)) return Relation.CONTROLLED_BY;
        return generates(attacker) == defender ? Relation.GENERATES : Relation.GENERATED_BY;
    }

    /** The damage multiplier for {@code attacker} hitting {@code defender}. */
    public float damageFactor(Element attacker, Element defender) {
        // With control_factor 1.5, a controlling hit gives 1.5 and a controlled one 1 / 1.5, about
        // 0.67; GENERATES uses generate_factor, 0.9 when left out.
        return switch (relation(attacker, defender)) {
            case SAME, GENERATED_BY -> 1;
            case CONTROLS -> controlFactor;
            case CONTROLLED_BY -> 1 / controlFactor;
            case GENERATES -> generateFactor;
        };
    }

    /** Whether the variant goes with this element without an exception. */
    public boolean allows(Element element, Optional<Variant> variant) {
        // No variant is always allowed; otherwise the element must be in that variant's list.
        return variant.isEmpty() || variants.get(variant.get()).contains(element);
    }
}
