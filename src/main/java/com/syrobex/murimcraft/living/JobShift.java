package com.syrobex.murimcraft.living;

/**
 * Counting seconds of work towards a shift's goal, and turning a finished
 * shift into taels and standing.
 */
public record JobShift(JobKind kind, String employer, int progress, int goal, boolean rumour) {

    /**
     * Negative progress is clamped to zero and the goal to at least one, so done() cannot be true
     * before any work.
     */
    public JobShift {
        progress = Math.max(0, progress);
        goal = Math.max(1, goal);
    }

    /** What one second of work looked like. */
    public record Beat(boolean onPost, boolean wantedBeside, boolean meal, boolean cup, boolean carrying, boolean guestNear) {}

    public boolean done() {
        return progress >= goal;
    }

    /** One second. A guard with a wanted player beside her counts double. */
    public JobShift tick(Beat beat) {
        if (done() || !counts(beat)) return this;
        // A guard with a wanted player beside her gains 2 in that second; the result may pass the
        // goal, which done() allows.
        int step = (kind == JobKind.GUARD && beat.wantedBeside()) ? 2 : 1;
        int next = progress + step;
        // Once heard, the rumour stays true; for tea it turns true when progress reaches half the
        // goal, e.g. at 30 of a 60 goal.
        boolean heard = rumour || (kind == JobKind.TEA && next * 2 >= goal);
        return new JobShift(kind, employer, next, goal, heard);
    }

    private boolean counts(Beat b) {
        // Off post, no job kind counts.
        if (!b.onPost()) return false;
        return switch (kind) {
            case GUARD -> true;
            case COOK -> b.meal();
            case TEA -> b.cup();
            case PORTER -> b.carrying();
            case ESCORT -> b.guestNear();
        };
    }

    /** What is owed once the day is out. */
    public record Pay(int taels, int standing) {
        public static final Pay NONE = new Pay(0, 0);
    }

    public Pay pay(LivingRules.Jobs jobs) {
        // An unfinished shift is owed nothing.
        if (!done()) return Pay.NONE;
        return new Pay(jobs.taels(kind), jobs.standing());
    }
}
