package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * One card of the treatment battle. Either a BASIC card, which has no
 * item, or an ITEM card that names its item; a pill's grade at play time
 * scales the amounts as
 * effective = amount * (1 + gradeBonus * max(0, grade - minGrade)).
 *
 * @param basic        basic card: no item
 * @param mastery      mastery value (0-1000)
 * @param damage       hits the illness, after its shield
 * @param shield       blunts the illness's intent this turn
 * @param heal         restores vitality
 * @param qiYears      flat qi cost in years
 * @param qiPercent    qi cost as a percentage of inner qi
 * @param maxHpPenalty max health penalty; needs strainTicks
 * @param strainTicks  ticks the penalty lasts
 * @param consumes     the item is spent on play
 * @param item         the item an item card needs
 * @param minGrade     pill grade from which the amounts scale
 * @param gradeBonus   added factor per grade above minGrade
 */
public record TreatmentCard(
        boolean basic,
        int mastery,
        int damage,
        int shield,
        int heal,
        float qiYears,
        float qiPercent,
        float maxHpPenalty,
        int strainTicks,
        boolean consumes,
        Optional<Identifier> item,
        int minGrade,
        float gradeBonus) {

    /**
     * The field ranges are enforced first. The check after them returns an error message for a
     * card that breaks a cross-field rule, and null when the card is valid.
     */
    public static final Codec<TreatmentCard> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("basic", false).forGetter(TreatmentCard::basic),
            Codec.intRange(0, 1000).optionalFieldOf("mastery", 0).forGetter(TreatmentCard::mastery),
            Codec.intRange(0, 1000).optionalFieldOf("damage", 0).forGetter(TreatmentCard::damage),
            Codec.intRange(0, 1000).optionalFieldOf("shield", 0).forGetter(TreatmentCard::shield),
            Codec.intRange(0, 1000).optionalFieldOf("heal", 0).forGetter(TreatmentCard::heal),
            Codec.floatRange(0.0F, 10000.0F).optionalFieldOf("qi_years", 0.0F).forGetter(TreatmentCard::qiYears),
            Codec.floatRange(0.0F, 100.0F).optionalFieldOf("qi_percent", 0.0F)
                    .forGetter(TreatmentCard::qiPercent),
            Codec.floatRange(0.0F, 20.0F).optionalFieldOf("max_hp_penalty", 0.0F)
                    .forGetter(TreatmentCard::maxHpPenalty),
            DataCodecs.TICKS.optionalFieldOf("strain_ticks", 0)
                    .forGetter(TreatmentCard::strainTicks),
            Codec.BOOL.optionalFieldOf("consumes", false).forGetter(TreatmentCard::consumes),
            Identifier.CODEC.optionalFieldOf("item").forGetter(TreatmentCard::item),
            Codec.intRange(0, 4).optionalFieldOf("min_grade", 0).forGetter(TreatmentCard::minGrade),
            Codec.floatRange(0.0F, 1.0F).optionalFieldOf("grade_bonus", 0.0F)
                    .forGetter(TreatmentCard::gradeBonus))
            .apply(i, TreatmentCard::new)), card -> {
                // A card must affect the battle somehow. Qi costs or a penalty alone are not
                // enough.
                if (card.damage <= 0 && card.shield <= 0 && card.heal <= 0) {
                    return "a card needs damage, shield or heal";
                }
                // These two checks make basic and item exclusive: a card is basic exactly when it
                // names no item.
                if (card.basic && card.item.isPresent()) {
                    return "a basic card has no item";
                }
                if (!card.basic && card.item.isEmpty()) {
                    return "an item card needs an item";
                }
                // Because of the check above, this one only fails on a basic card that also
                // consumes.
                if (card.consumes && card.item.isEmpty()) {
                    return "consumes requires an item";
                }
                // A penalty with no duration would never take effect, so it is rejected.
                if (card.maxHpPenalty > 0.0F && card.strainTicks <= 0) {
                    return "max_hp_penalty needs strain_ticks";
                }
                // Grade scaling needs a pill, so graded fields on a basic card are rejected.
                if (card.graded() && card.item.isEmpty()) {
                    return "min_grade and grade_bonus belong on an item card";
                }
                return null;
            });

    /** The card as played, unscaled. */
    public TreatmentMath.Play play(String id) {
        return new TreatmentMath.Play(
                id, damage, shield, heal, qiYears, qiPercent, maxHpPenalty);
    }

    /** Whether a pill's grade affects this card. */
    public boolean graded() {
        // A card with minGrade set but gradeBonus 0 still counts as graded, although factor()
        // stays 1.
        return minGrade > 0 || gradeBonus > 0.0F;
    }

    /**
     * The scale for damage, shield and heal at the pill's grade; the qi
     * costs and the penalty are never scaled.
     */
    public float factor(int grade) {
        // Grades at or below minGrade give factor 1. Example: bonus 0.25, minGrade 1, grade 3
        // gives 1 + 0.25 * 2 = 1.5.
        return 1.0F + gradeBonus * Math.max(0, grade - minGrade);
    }

    /** The card as played with a pill of the given grade (scaled amounts
     * are rounded). */
    public TreatmentMath.Play play(String id, int grade) {
        // Math.round rounds halves up. Example: damage 5 at factor 1.5 = 7.5, which becomes 8.
        float factor = factor(grade);
        return new TreatmentMath.Play(
                id,
                Math.round(damage * factor),
                Math.round(shield * factor),
                Math.round(heal * factor),
                qiYears,
                qiPercent,
                maxHpPenalty);
    }
}
