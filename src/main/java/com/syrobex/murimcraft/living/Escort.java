package com.syrobex.murimcraft.living;

import java.util.UUID;

/**
 * The arithmetic of escort contracts: routes between named places, road risk, cargo loss and
 * insurance, and agency flags. Pure functions; {@link EscortWork} wires them into the world.
 */
public final class Escort {
    /** The places contracts run between. */
    public static final String[] PLACES = {"the east gate", "the west market", "the river quay", "the north road"};
    /** The agency banner names. */
    public static final String[] FLAGS = {"crane", "tiger", "plum", "river", "sword", "cloud", "drum", "pine"};

    private Escort() {
    }

    /** The loss chance for the given road kind; unknown or missing roads use the road risk. */
    public static float risk(String road, float roadRisk, float wildRisk, float warRisk) {
        // A null road is mapped to "" so the switch cannot throw and falls to the default road
        // risk.
        return switch (road == null ? "" : road) {
            case "wild" -> wildRisk;
            case "war" -> warRisk;
            default -> roadRisk;
        };
    }

    /** The cargo is lost when the roll falls below the risk. */
    public static boolean lost(float roll, float risk) {
        // Strict compare: risk 0 never loses and risk 1 always loses for rolls in [0,1).
        return roll < risk;
    }

    /** The taels kept: the whole pay unless the cargo is lost, otherwise the insured share. */
    public static int kept(int paid, boolean lost, boolean insured, float rate) {
        // Negative pay is clamped to 0 before either branch.
        if (paid < 0) {
            paid = 0;
        }
        if (!lost) {
            return paid;
        }
        return LivingPerks.insured(paid, insured, rate);
    }

    /** Bandits leave a house alone once its reputation reaches the famous mark. */
    public static boolean banditsLeave(int reputation, int famousAt) {
        // A famousAt of zero or less turns the sparing off entirely.
        return famousAt > 0 && reputation >= famousAt;
    }

    /** The starting place, chosen by the 2000-block band of x. */
    public static String from(int x, int z) {
        // z is unused; e.g. x = -1 gives band -1, floorMod → 3, the north road.
        return PLACES[Math.floorMod(Math.floorDiv(x, 2000), PLACES.length)];
    }

    public static String to(int x, int z) {
        String start = from(x, z);
        // The z band shifts the destination; if it lands on the start it steps one place on, so
        // from and to always differ.
        int i = Math.floorMod(Math.floorDiv(x, 2000) + 1 + Math.floorMod(Math.floorDiv(z, 2000), PLACES.length),
            PLACES.length);
        String end = PLACES[i];
        return end.equals(start) ? PLACES[(i + 1) % PLACES.length] : end;
    }

    /** The road kind ("road", "wild" or "war"), chosen by the 2000-block cell of the position. */
    public static String road(int x, int z) {
        // Cells repeat every three along x; e.g. x=2500, z=-100 gives 1 + (-1)·2 = -1 → 2, "war".
        int n = Math.floorMod(Math.floorDiv(x, 2000) + Math.floorDiv(z, 2000) * 2, 3);
        return n == 0 ? "road" : n == 1 ? "wild" : "war";
    }

    /** The founder's flag: deterministic per player, 1 to {@code FLAGS.length}. */
    public static int flag(UUID owner) {
        // A null owner gets flag 1. Range is 1..8 because floorMod is never negative.
        return 1 + Math.floorMod(owner == null ? 0 : owner.hashCode(), FLAGS.length);
    }

    public static String flagName(int flag) {
        // Out-of-range flags wrap rather than throw; 0 and below act as 1.
        return FLAGS[Math.floorMod(Math.max(1, flag) - 1, FLAGS.length)];
    }
}
