package com.syrobex.murimcraft.combat;

/** A guard's timing state: parry windows, dodge iframes and the counter window after a perfect parry. */
public final class Guard {

    /** A hit this many ticks after a press is a perfect parry — see {@link #defense}. */
    public static final int PERFECT_TICKS = 4;
    /** A hit parries at all, perfect or light, inside this window. */
    public static final int GUARD_TICKS = PERFECT_TICKS + 8;
    /** Pressing again faster than this is mashing: each repeat shrinks the perfect window. */
    public static final int SPAM_GAP = 1 * 20;
    /** Iframes granted by a dodge, in ticks. */
    public static final int DODGE_TICKS = 6;
    /** One second between dodges. */
    public static final int DODGE_COOLDOWN = 1 * 20;

    // Stamped far in the past: a fresh guard is ready to dodge and blocking nothing, even on a
    // world that has only just begun its clock.
    private long lastPress = Long.MIN_VALUE / 2;
    private long perfectUntil = Long.MIN_VALUE / 2;
    private long guardUntil = Long.MIN_VALUE / 2;
    private long lastDodge = Long.MIN_VALUE / 2;
    private long dodgeUntil = Long.MIN_VALUE / 2;
    /** A perfect parry opens this counter window. */
    private long counterUntil = Long.MIN_VALUE / 2;
    private int spam;

    /** Begin a guard, returning the perfect window's length in ticks. A press inside {@link #SPAM_GAP}
     *  of the last is mashing — the window shrinks by one per repeat (never below a tick). */
    public int press(long now) {
        // Mashing example: presses at ticks 0, 10 and 15 give spam 0, 1, 2, so perfect windows of
        // 4, 3 and 2 ticks. A gap of 20 or more resets it to 0.
        spam = now - lastPress < SPAM_GAP ? spam + 1 : 0;
        lastPress = now;
        // Floored at one tick, so even heavy mashing leaves a perfect window open.
        int perfect = Math.max(1, PERFECT_TICKS - spam);
        perfectUntil = now + perfect;
        guardUntil = now + GUARD_TICKS;
        return perfect;
    }

    /** Dodge: fixed iframes if the cooldown has cleared. */
    public boolean dodge(long now) {
        // The cooldown runs from the last successful dodge; a refused dodge does not restart it.
        if (now - lastDodge < DODGE_COOLDOWN) return false;
        lastDodge = now;
        dodgeUntil = now + DODGE_TICKS;
        return true;
    }

    /** Grants iframes WITHOUT touching the dodge cooldown. A longer grant extends the window,
     *  never shortens one already open. */
    public void evade(long now, int ticks) {
        // Taking the max means a short grant during a longer dodge cannot cut the dodge short.
        dodgeUntil = Math.max(dodgeUntil, now + ticks);
    }

    /** The defense against a hit: iframes beat everything, then a perfect parry, then a light one. */
    public DamagePipeline.Defense defense(long now, boolean parryable) {
        // Iframes are checked before parryable, so even unparryable hits are dodged.
        if (now < dodgeUntil) return DamagePipeline.Defense.DODGE;
        if (!parryable) return DamagePipeline.Defense.NONE;
        if (now < perfectUntil) return DamagePipeline.Defense.PERFECT_PARRY;
        return now < guardUntil ? DamagePipeline.Defense.LIGHT_PARRY : DamagePipeline.Defense.NONE;
    }

    /** A perfect parry landed: end the stance at once, reset the mashing count and open the
     *  counter window. */
    public void perfected(long now) {
        // Closing both windows at once keeps a later hit in the same stance from parrying again.
        guardUntil = now;
        perfectUntil = now;
        spam = 0;
        counterUntil = now + COUNTER_TICKS;
    }

    /** Spends the counter window: true once while it is open. */
    public boolean useCounter(long now) {
        if (now >= counterUntil) return false;
        // Moving the end back to now closes the window, so a second call at the same tick returns
        // false.
        counterUntil = now;
        return true;
    }

    /** Whether the counter window is open. */
    public boolean countering(long now) {
        return now < counterUntil;
    }

    /** How long a parry's counter window stays open. */
    public static final int COUNTER_TICKS = 20; // 1s
}
