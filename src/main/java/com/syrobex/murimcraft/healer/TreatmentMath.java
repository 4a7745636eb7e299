package com.syrobex.murimcraft.healer;

import java.util.List;

/**
 * Pure math of the treatment battle.
 *
 * <p>Per turn: the played cards deal their damage past the illness's
 * shield into its hp and heal vitality; if the illness falls the battle is
 * won. Otherwise the illness's intent fires, blunted by the cards' shield,
 * and draws down vitality. Vitality at zero, or running out of turns, loses
 * the case.
 */
public final class TreatmentMath {

    /**
     * A hand must hold between MIN_CARDS and MAX_CARDS cards. resolve throws outside this range.
     */
    public static final int MIN_CARDS = 1;
    public static final int MAX_CARDS = 2;
    /** Turns before the case is lost. */
    public static final int MAX_TURNS = 10;

    /** Share of healing kept under the Heart Demon (odd healing floors
     * down, zero stays zero). */
    public static final float HEART_DEMON_HEAL_SHARE = 0.5F;

    private TreatmentMath() {
    }

    /** The illness's move for a turn: damage it deals and shield it raises. */
    public record Intent(String id, int damage, int shield) {
    }

    /** One played card's amounts. */
    public record Play(
            String id,
            int damage,
            int shield,
            int heal,
            float qiYears,
            float qiPercent,
            float maxHpPenalty) {
    }

    /**
     * Battle state.
     *
     * @param illnessHp      current illness hp (zero = win)
     * @param illnessMax     the illness's starting hp
     * @param illnessShield  shield raised by the last intent, absorbs card damage
     * @param vitality       current vitality (zero = case lost)
     * @param vitalityMax    vitality cap
     * @param turn           turns played so far
     * @param intentIndex    index of the NEXT fired intent (never reset)
     */
    public record Battle(
            int illnessHp,
            int illnessMax,
            int illnessShield,
            int vitality,
            int vitalityMax,
            int turn,
            int intentIndex) {

        /** A fresh battle at full illness hp and vitality, each at least 1. */
        public static Battle start(int startingVitality, int doctorVitality) {
            // Both maximums are floored at 1, so a fresh battle never starts already won or lost.
            int illnessMax = Math.max(1, startingVitality);
            int vitalityMax = Math.max(1, doctorVitality);
            return new Battle(
                    illnessMax,
                    illnessMax,
                    0,
                    vitalityMax,
                    vitalityMax,
                    0,
                    0);
        }
    }

    /**
     * One resolved turn.
     *
     * @param intentId   the intent that fired this turn ("" when the
     *                   illness fell first)
     * @param dealt      card damage that got past the illness's shield
     * @param healed     healing the cards gave, after the Heart Demon's share
     * @param maxHpPenalty the cards' summed max health penalty
     */
    public record Outcome(
            Battle battle,
            boolean won,
            boolean lost,
            float qiYears,
            float qiPercent,
            float maxHpPenalty,
            String intentId,
            int dealt,
            int healed) {
    }

    /** Severity and vitality cap after a case worsens. */
    public record Worsening(int severity, int vitalityMax) {
    }

    /**
     * Resolve one turn with no extra intent damage and no Heart Demon.
     *
     * @throws IllegalArgumentException when the hand size is outside
     *     [{@link #MIN_CARDS}, {@link #MAX_CARDS}] or the illness has no intent
     */
    public static Outcome resolve(Battle battle, List<Intent> intents, List<Play> cards) {
        return resolve(battle, intents, cards, 0, false);
    }

    /**
     * The full resolve: {@code insightBite} adds to the intent's damage and
     * the Heart Demon cuts the healing the cards give.
     */
    public static Outcome resolve(
            Battle battle, List<Intent> intents, List<Play> cards,
            int insightBite, boolean heartDemon) {
        // Bad input throws instead of returning a result, so callers must check the hand size
        // before calling.
        if (cards == null || cards.size() < MIN_CARDS || cards.size() > MAX_CARDS) {
            throw new IllegalArgumentException("play " + MIN_CARDS + " or " + MAX_CARDS + " cards");
        }
        if (intents == null || intents.isEmpty()) {
            throw new IllegalArgumentException("illness needs an intent");
        }
        int damage = 0;
        int shield = 0;
        int heal = 0;
        float qiYears = 0.0F;
        float qiPercent = 0.0F;
        float maxHpPenalty = 0.0F;
        for (Play card : cards) {
            // Negative card amounts are counted as zero, so one bad card cannot cancel out the
            // other.
            damage += Math.max(0, card.damage());
            shield += Math.max(0, card.shield());
            heal += Math.max(0, card.heal());
            qiYears += Math.max(0.0F, card.qiYears());
            qiPercent += Math.max(0.0F, card.qiPercent());
            maxHpPenalty += Math.max(0.0F, card.maxHpPenalty());
        }
        // The Heart Demon cuts the healing before it lands.
        heal = healingReceived(heal, heartDemon);

        // The shield left by the last intent only absorbs this turn's card damage. Example: 7
        // damage against shield 3 deals 4.
        int dealt = Math.max(0, damage - Math.max(0, battle.illnessShield()));
        int illnessHp = Math.max(0, battle.illnessHp() - dealt);
        // Healing lands before the intent fires and is capped at vitalityMax. Any excess is lost.
        int vitality = Math.min(battle.vitalityMax(), battle.vitality() + heal);

        // A kill ends the turn before the intent fires. The intent index does not advance, and no
        // damage lands.
        if (illnessHp <= 0) {
            Battle next = new Battle(0, battle.illnessMax(), 0, vitality,
                    battle.vitalityMax(), battle.turn() + 1, battle.intentIndex());
            return new Outcome(
                    next, true, false, qiYears, qiPercent, maxHpPenalty, "", dealt, heal);
        }

        // floorMod cycles through the intents and stays valid if the index is negative.
        Intent intent = intents.get(Math.floorMod(battle.intentIndex(), intents.size()));
        // Extra damage rides on the intent, before the cards' shield.
        int intentDamage = intent.damage() + Math.max(0, insightBite);
        // The cards' shield blunts the intent's damage including the insight bite. Example: 5 + 2
        // bite against shield 4 takes 3 vitality.
        int bitten = Math.max(0, intentDamage - Math.max(0, shield));
        vitality -= bitten;
        // The turn that makes MAX_TURNS loses even if vitality is still left.
        boolean timedOut = battle.turn() + 1 >= MAX_TURNS;

        // The intent's shield is stored for the next turn's card damage.
        if (vitality > 0 && !timedOut) {
            Battle next = new Battle(illnessHp, battle.illnessMax(), intent.shield(),
                    vitality, battle.vitalityMax(), battle.turn() + 1, battle.intentIndex() + 1);
            return new Outcome(
                    next, false, false, qiYears, qiPercent, maxHpPenalty, intent.id(), dealt, heal);
        }

        // Vitality gone, or the clock ran out: the case is lost and the
        // illness is back at full hp.
        Battle next = new Battle(battle.illnessMax(), battle.illnessMax(), 0, 0,
                battle.vitalityMax(), battle.turn() + 1, battle.intentIndex() + 1);
        return new Outcome(
                next, false, true, qiYears, qiPercent, maxHpPenalty, intent.id(), dealt, heal);
    }

    /** Whether a positive meter has reached the risk line. */
    public static boolean clouded(float tempo, float clipThreshold) {
        // A threshold of zero or below is reached by any positive tempo. A tempo of zero or below
        // is never clouded.
        return tempo > 0.0F && tempo >= clipThreshold;
    }

    /** Healing kept: negative healing counts as zero, and the Heart Demon
     * halves it, flooring down. */
    public static int healingReceived(int heal, boolean heartDemon) {
        int nonneg = Math.max(0, heal);
        // Example: 7 healing becomes 3 under the Heart Demon.
        return heartDemon
                ? (int) Math.floor(nonneg * HEART_DEMON_HEAL_SHARE)
                : nonneg;
    }

    /**
     * A worsening case: severity steps up one (at least to 2, capped at 5),
     * the vitality cap shrinks by 2 (floored at 8).
     */
    public static Worsening worsen(int severity, int vitalityMax) {
        // A severity of 0 is treated as 1, so the result is at least 2. Example: severity 3 with
        // cap 12 gives 4 and 10. A cap already below 8 rises to 8.
        return new Worsening(
                Math.min(5, Math.max(1, severity) + 1),
                Math.max(8, vitalityMax - 2));
    }

    /** One vitality step toward the cap for a sick case. */
    public static Sickness regenerate(Sickness card) {
        // Already at or above the cap, or healthy, the case is returned unchanged.
        if (!card.sick() || card.vitality() >= card.vitalityMax()) {
            return card;
        }
        return card.withVitality(card.vitality() + 1);
    }
}
