package com.syrobex.murimcraft.realm.council;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The council's pure rules, with no store and no world: the tally and how an AI elder votes.
 */
public final class CouncilMath {
    private CouncilMath() {}

    public enum Verdict { OPEN, PASSED, FAILED }

    /**
     * A strict majority of the seated council passes; half or more against fails at once; an
     * expired motion passes only with more yes than no.
     *
     * @return {@link Verdict#OPEN} while neither has happened
     */
    public static Verdict tally(int yes, int no, int seated, boolean expired) {
        // With no seated council there is nobody to vote, so the motion passes at once.
        if (seated <= 0) return Verdict.PASSED; // no seated council: the motion passes
        // A strict majority of seats passes: with 5 seated, 3 yes passes; with 4 seated, 2 yes
        // does not.
        if (yes * 2 > seated) return Verdict.PASSED;
        // Once half the seats say no, yes can no longer exceed half: with 4 seated, 2 no fails.
        if (no * 2 >= seated) return Verdict.FAILED; // cannot reach a majority any more
        if (!expired) return Verdict.OPEN;
        // On expiry a tie fails.
        return yes > no ? Verdict.PASSED : Verdict.FAILED;
    }

    /**
     * What one elder weighs: whether the realm is at war, its loyalty, the treasury against the
     * price, whether the decree is needed, and the mover's merit.
     */
    public record Mood(boolean atWar, double loyalty, long taels, long priceTaels,
                       boolean needed, int moverMerit) {}

    /**
     * A fixed offset per elder in [-temper, temper], derived from the elder's id.
     */
    public static int temper(UUID elder, int temper) {
        if (temper <= 0) return 0;
        // The offset depends only on the UUID, so an elder keeps the same temper across votes.
        long h = elder.getMostSignificantBits() * 31L + elder.getLeastSignificantBits();
        // floorMod keeps the result non-negative before shifting; with temper 2 it ranges over
        // 0..4 and then -2..2.
        return (int) Math.floorMod(h, 2L * temper + 1) - temper;
    }

    /** The realm's loyalty as this elder sees it, clamped to 0..100. */
    public static int loyalty(Mood mood, UUID elder, CouncilRules.Ai ai) {
        // Rounded realm loyalty plus the elder's offset, held to 0..100.
        return Math.clamp(Math.round(mood.loyalty()) + temper(elder, ai.temper()), 0, 100);
    }

    /**
     * The elder's lean on a motion; positive means yes.
     */
    public static int lean(boolean war, Mood mood, UUID elder, CouncilRules.Ai ai) {
        int lean;
        if (war) {
            lean = 1;
            // Being at war already outweighs the base lean, so the lean turns negative.
            if (mood.atWar()) lean -= 2;
            if (mood.taels() < ai.warReserveTaels()) lean--;
            // Unrest weighs against war.
            if (mood.loyalty() < ai.unrestLoyalty()) lean--;
        } else {
            lean = mood.needed() ? 1 : 0;
            // A decree is weighed by what stays after paying its price, not by the treasury alone.
            if (mood.taels() - mood.priceTaels() < ai.decreeReserveTaels()) lean--;
        }
        // The elder's own view of loyalty pushes either way.
        int loyal = loyalty(mood, elder, ai);
        if (loyal >= ai.loyalYes()) lean++;
        else if (loyal < ai.loyalNo()) lean--;
        // Merit sway is off when swayMerit is zero or negative.
        if (ai.swayMerit() > 0 && mood.moverMerit() >= ai.swayMerit()) lean++;
        return lean;
    }

    /**
     * Whether the elder votes yes.
     */
    public static boolean ruleVote(boolean war, Mood mood, UUID elder, CouncilRules.Ai ai) {
        // A lean of exactly zero votes no.
        return lean(war, mood, elder, ai) > 0;
    }

    /**
     * A stable id for an NPC elder, from the roll and the elder's name.
     */
    public static UUID npcId(String roll, String name) {
        // The same roll and name always give the same UUID, and with it the same temper.
        return UUID.nameUUIDFromBytes(
                ("murimcraft:council_elder/" + roll + "/" + name).getBytes(StandardCharsets.UTF_8));
    }
}
