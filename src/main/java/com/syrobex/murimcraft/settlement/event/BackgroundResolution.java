package com.syrobex.murimcraft.settlement.event;

import java.util.Random;

/**
 * A seeded, rolled fight that settles an event's forces without entities in the world.
 */
public final class BackgroundResolution {

    private BackgroundResolution() {}

    /** The three groups whose attrition the fight tracks. */
    public record Forces(int attackers, int defenders, int civilians) {}

    /** The forces after an exchange, and the outcome once one is decided. */
    public record Step(Forces forces, EventOutcome outcome) {
        public boolean open() { return outcome == null; }
    }

    /**
     * One exchange: the attackers lose 12..14 plus 5 per defender, the line loses a body only when
     * attackers outnumber it more than 50:1, and civilians lose up to 3 once no defender is left.
     */
    public static Step exchange(Forces in, Random random) {
        if (in.attackers <= 0) return new Step(new Forces(0, in.defenders, in.civilians), EventOutcome.VICTORY);
        if (in.defenders <= 0 && in.civilians <= 0)
            return new Step(in, EventOutcome.DEFEAT);

        // Example: 4 defenders remove 32 to 34 attackers per exchange.
        int atkLoss = 12 + in.defenders * 5 + random.nextInt(3);
        // At most one defender falls per exchange, and only when attackers exceed 50 times the
        // defenders.
        int defLoss = in.defenders == 0 ? 0 : (in.attackers > in.defenders * 50 ? 1 : 0);
        int defenders = Math.max(0, in.defenders - defLoss);
        // Civilians are hit only once defenders reach 0 in this exchange.
        int civLoss = defenders > 0 ? 0 : Math.min(in.civilians, 3);
        Forces next = new Forces(Math.max(0, in.attackers - atkLoss), defenders, Math.max(0, in.civilians - civLoss));

        if (next.attackers == 0) return new Step(next, EventOutcome.VICTORY);
        if (next.defenders == 0 && next.civilians == 0) return new Step(next, EventOutcome.DEFEAT);
        return new Step(next, null);
    }

    /** Rolls at most 80 exchanges; if still undecided, the defence holds when defenders remain and
     *  the attackers number no more than 50 times the defenders. */
    public static Step resolve(Forces in, long seed) {
        Random random = new Random(seed);
        Step step = new Step(in, null);
        // The same seed and forces always produce the same result.
        for (int i = 0; i < 80 && step.open(); i++) step = exchange(step.forces, random);
        if (step.open()) {
            boolean held = step.forces.defenders > 0 && step.forces.attackers <= step.forces.defenders * 50;
            step = new Step(step.forces, held ? EventOutcome.VICTORY : EventOutcome.DEFEAT);
        }
        return step;
    }
}
