package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Something a forged piece carries after it leaves the anvil — a form, an
 * edge, a temper, a core, an inscription, fittings and the like. Each is a
 * mechanical effect with an optional drawback, a cost, the step that applies
 * it, and a look.
 *
 * <p>{@code family} puts it in a slot; {@code applies_to} names the pieces it
 * can be carved onto, {@code #murimcraft:forgeable} when absent.
 * {@code min_rank} and {@code min_grade} gate who may apply it and which
 * pieces can hold it. {@code effect.id} and {@code drawback.id} come from a
 * fixed vocabulary checked by the codec. {@code conflicts} names modifiers
 * this cannot coexist with, and {@code alignment} is an optional alignment tag.
 */
public record ForgeModifier(Family family, Optional<TagKey<Item>> appliesTo, int minRank, ForgeGrade.Grade minGrade,
        Cost cost, Step step, Effect effect, Effect drawback, Look look,
        List<Identifier> conflicts, Optional<String> alignment) {

    /** The slot a modifier takes on the piece; {@code lock} is the exception and takes none. */
    public enum Family {
        FORM, EDGE, TEMPER, CORE, INSCRIPTION, FITTINGS, ELEMENT, DAMAGE, REACH, SPECIAL, LOCK, SHADOW;

        public static final Codec<Family> CODEC = DataCodecs.enumCodec(Family.class);

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Whether a modifier of this family takes a slot on the piece. */
        public boolean takesSlot() {
            // Lock modifiers are the only family that occupy no slot, so slot counting must
            // exclude them through this check.
            return this != LOCK;
        }
    }

    /** The tag of pieces this may be carved onto — {@code #murimcraft:forgeable} when no override is named. */
    public TagKey<Item> target() {
        // The default is the same tag that marks forgeable items for grading, so an unrestricted
        // modifier fits exactly the graded pieces.
        return appliesTo().orElse(ForgeGrades.FORGEABLE);
    }

    /** Whether the piece is a legal host. */
    public boolean fits(ItemStack piece) {
        return piece.is(target());
    }

    public record Effect(String id, Optional<Identifier> attribute, float amount, String operation,
            Optional<Identifier> effect, int seconds, int amplifier, float chance,
            Optional<ElementTable.Element> element) {

        public static final Effect NONE = new Effect("none", Optional.empty(), 0f, "add_value",
                Optional.empty(), 0, 0, 1f, Optional.empty());

        /** An effect without an element. */
        public Effect(String id, Optional<Identifier> attribute, float amount, String operation,
                Optional<Identifier> effect, int seconds, int amplifier, float chance) {
            this(id, attribute, amount, operation, effect, seconds, amplifier, chance, Optional.empty());
        }

        static final Codec<Effect> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.string(1, 32).fieldOf("id").forGetter(Effect::id),
                        Identifier.CODEC.optionalFieldOf("attribute").forGetter(Effect::attribute),
                        Codec.floatRange(-64f, 64f).optionalFieldOf("amount", 0f).forGetter(Effect::amount),
                        Codec.STRING.optionalFieldOf("operation", "add_value").forGetter(Effect::operation),
                        Identifier.CODEC.optionalFieldOf("effect").forGetter(Effect::effect),
                        Codec.intRange(0, 600).optionalFieldOf("seconds", 0).forGetter(Effect::seconds),
                        Codec.intRange(0, 9).optionalFieldOf("amplifier", 0).forGetter(Effect::amplifier),
                        DataCodecs.UNIT.optionalFieldOf("chance", 1f).forGetter(Effect::chance),
                        com.syrobex.murimcraft.data.ElementTable.Element.CODEC.optionalFieldOf("element").forGetter(Effect::element))
                .apply(i, Effect::new)),
                entry -> switch (entry.id) {
                    // Each effect id that needs a payload must carry it; the codec fails the entry
                    // rather than defaulting the missing field.
                    case "attribute" -> entry.attribute.isEmpty() ? "attribute effect without attribute" : null;
                    case "hit_effect" -> entry.effect.isEmpty() ? "hit_effect without effect" : null;
                    case "element_core" -> entry.element.isEmpty() ? "element_core without element" : null;
                    case "durability", "wear", "weight", "cracks", "crit", "non_lethal",
                            "blood_drain", "none", "art_damage", "sect_art", "witnessed" -> null;
                    // Any id outside the listed vocabulary is a load error, so a new effect id
                    // must be added to this switch.
                    default -> "unknown effect " + entry.id;
                });
    }

    public record Cost(int material, List<ItemCount> items, int taels) {
        public static final Cost FREE = new Cost(0, List.of(), 0);

        static final Codec<Cost> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.intRange(0, 16).optionalFieldOf("material", 0).forGetter(Cost::material),
                        ItemCount.CODEC.listOf(0, 4).optionalFieldOf("items", List.of()).forGetter(Cost::items),
                        Codec.intRange(0, 999).optionalFieldOf("taels", 0).forGetter(Cost::taels))
                .apply(i, Cost::new)));
    }

    public record ItemCount(Identifier item, int count) {
        static final Codec<ItemCount> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Identifier.CODEC.fieldOf("item").forGetter(ItemCount::item),
                        Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(ItemCount::count))
                .apply(i, ItemCount::new)));
    }

    /** The forging step that applies the modifier. */
    public record Step(StepKind kind, int strikes, float narrow, Optional<String> fill) {
        /**
         * Three strikes and no narrowing are the defaults; narrow up to 20 feeds a band squeeze
         * that still leaves it at least 3 wide.
         */
        static final Codec<Step> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        StepKind.CODEC.fieldOf("kind").forGetter(Step::kind),
                        Codec.intRange(0, 16).optionalFieldOf("strikes", 3).forGetter(Step::strikes),
                        Codec.floatRange(0f, 20f).optionalFieldOf("narrow", 0f).forGetter(Step::narrow),
                        Codec.STRING.optionalFieldOf("fill").forGetter(Step::fill))
                .apply(i, Step::new)));
    }

    public enum StepKind {
        FOLD, GROOVE, QUENCH, FIT;

        public static final Codec<StepKind> CODEC = DataCodecs.enumCodec(StepKind.class);

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public record Look(Optional<String> layer, int glow) {
        public static final Look NONE = new Look(Optional.empty(), 0);

        static final Codec<Look> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.STRING.optionalFieldOf("layer").forGetter(Look::layer),
                        DataCodecs.COLOR.optionalFieldOf("glow", 0).forGetter(Look::glow))
                .apply(i, Look::new)));
    }

    public static final Codec<ForgeModifier> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Family.CODEC.fieldOf("family").forGetter(ForgeModifier::family),
            TagKey.hashedCodec(Registries.ITEM).optionalFieldOf("applies_to").forGetter(ForgeModifier::appliesTo),
            Codec.intRange(0, 5).optionalFieldOf("min_rank", 1).forGetter(ForgeModifier::minRank),
            ForgeGrade.Grade.CODEC.optionalFieldOf("min_grade", ForgeGrade.Grade.FINE).forGetter(ForgeModifier::minGrade),
            Cost.CODEC.optionalFieldOf("cost", Cost.FREE).forGetter(ForgeModifier::cost),
            Step.CODEC.fieldOf("step").forGetter(ForgeModifier::step),
            Effect.CODEC.fieldOf("effect").forGetter(ForgeModifier::effect),
            Effect.CODEC.optionalFieldOf("drawback", Effect.NONE).forGetter(ForgeModifier::drawback),
            Look.CODEC.optionalFieldOf("look", Look.NONE).forGetter(ForgeModifier::look),
            Identifier.CODEC.listOf().optionalFieldOf("conflicts", List.of()).forGetter(ForgeModifier::conflicts),
            Codec.STRING.optionalFieldOf("alignment").forGetter(ForgeModifier::alignment))
            .apply(i, ForgeModifier::new)));
}
