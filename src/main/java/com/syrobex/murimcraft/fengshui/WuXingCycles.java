package com.syrobex.murimcraft.fengshui;

import java.util.EnumMap;
import java.util.Map;

/**
 * Wu Xing (Five Elements) cycle logic for elemental combat modifiers.
 *
 * Generating: Wood → Fire → Earth → Metal → Water → Wood
 * Controlling: Wood → Earth → Water → Fire → Metal → Wood
 */
public final class WuXingCycles {

    /**
     * Each map holds exactly one successor per Wu Xing element, so the reverse lookups below
     * always find a single key for those five and null for anything else.
     */
    private static final Map<FengShuiElement, FengShuiElement> GENERATING = new EnumMap<>(FengShuiElement.class);
    private static final Map<FengShuiElement, FengShuiElement> CONTROLLING = new EnumMap<>(FengShuiElement.class);

    static {
        // Sheng (generating) cycle
        GENERATING.put(FengShuiElement.WOOD, FengShuiElement.FIRE);
        GENERATING.put(FengShuiElement.FIRE, FengShuiElement.EARTH);
        GENERATING.put(FengShuiElement.EARTH, FengShuiElement.METAL);
        GENERATING.put(FengShuiElement.METAL, FengShuiElement.WATER);
        GENERATING.put(FengShuiElement.WATER, FengShuiElement.WOOD);

        // Ke (controlling) cycle
        CONTROLLING.put(FengShuiElement.WOOD, FengShuiElement.EARTH);
        CONTROLLING.put(FengShuiElement.FIRE, FengShuiElement.METAL);
        CONTROLLING.put(FengShuiElement.EARTH, FengShuiElement.WATER);
        CONTROLLING.put(FengShuiElement.METAL, FengShuiElement.WOOD);
        CONTROLLING.put(FengShuiElement.WATER, FengShuiElement.FIRE);
    }

    private WuXingCycles() {
        // Utility class
    }

    /**
     * Get the element that this element generates (Sheng cycle).
     */
    public static FengShuiElement generates(FengShuiElement element) {
        // Returns null for an element that is not one of the five keys, including null itself.
        return GENERATING.get(element);
    }

    /**
     * Get the element that this element controls (Ke cycle).
     */
    public static FengShuiElement controls(FengShuiElement element) {
        return CONTROLLING.get(element);
    }

    /**
     * Get the element that generates this element (reverse of Sheng).
     */
    public static FengShuiElement generatedBy(FengShuiElement element) {
        // Linear scan over five entries; cheap enough that no reverse map is kept.
        for (var entry : GENERATING.entrySet()) {
            if (entry.getValue() == element) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Get the element that controls this element (reverse of Ke).
     */
    public static FengShuiElement controlledBy(FengShuiElement element) {
        for (var entry : CONTROLLING.entrySet()) {
            if (entry.getValue() == element) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Relationship of a first element to a second one.
     */
    public enum Relationship {
        SAME,         // Same element
        GENERATING,   // First generates second
        CONTROLLING,  // First controls second
        EXHAUSTING,   // Second generates first
        INSULTING,    // Second controls first
        NEUTRAL       // No relationship
    }

    /**
     * Get the relationship of the first element to the second.
     */
    public static Relationship getRelationship(FengShuiElement attacker, FengShuiElement defender) {
        // Non-Wu Xing or missing elements short-circuit to NEUTRAL before any map lookup, so the
        // null results of generates and controls are never compared here.
        if (attacker == null || defender == null || !attacker.isWuXing() || !defender.isWuXing()) {
            return Relationship.NEUTRAL;
        }

        if (attacker == defender) {
            return Relationship.SAME;
        }

        // Order matters only if two checks could both hold; with five elements in these two cycles
        // at most one of the four can match, so the order is not load-bearing.
        if (generates(attacker) == defender) {
            return Relationship.GENERATING;
        }

        if (controls(attacker) == defender) {
            return Relationship.CONTROLLING;
        }

        if (generates(defender) == attacker) {
            return Relationship.EXHAUSTING;
        }

        if (controls(defender) == attacker) {
            return Relationship.INSULTING;
        }

        // Unreachable for two distinct Wu Xing elements, since each pair is linked by exactly one
        // of the four cycle relations.
        return Relationship.NEUTRAL;
    }

    /**
     * Calculate the damage multiplier based on element relationship.
     *
     * @param attackerElement The attacker's element
     * @param defenderElement The defender's element
     * @return Damage multiplier (1.0 = no change)
     */
    public static float getDamageModifier(FengShuiElement attackerElement, FengShuiElement defenderElement) {
        // Relationship is taken from the defender's side
        var relationship = getRelationship(defenderElement, attackerElement);

        // Because the arguments were swapped, GENERATING means the defender feeds the attacker.
        // Example: Fire attacking Wood gives getRelationship(WOOD, FIRE) = GENERATING, so damage
        // is 0.75x.
        return switch (relationship) {
            case SAME -> 0.5f;        // Same element
            case GENERATING -> 0.75f; // Defender generates attacker
            case CONTROLLING -> 0.75f; // Defender controls attacker
            case EXHAUSTING -> 1.25f; // Attacker generates defender
            case INSULTING -> 1.5f;   // Attacker controls defender
            case NEUTRAL -> 1.0f;     // No modifier
        };
    }
}
