package com.syrobex.murimcraft.healer;

/**
 * Simple rate limit: accepts once at least {@code gapTicks} have passed
 * since the last accepted tick. A non-positive gap or a negative last tick
 * always accepts; a time before the last accepted tick never does.
 */
public final class RateGate {

    /**
     * Static holder only.
     */
    private RateGate() {
    }

    public static boolean allow(long now, long lastAccepted, int gapTicks) {
        // A negative last tick means nothing has been accepted yet. If the clock moves backwards,
        // the gate stays shut until now catches up.
        return gapTicks <= 0
                || lastAccepted < 0L
                || (now >= lastAccepted && now - lastAccepted >= gapTicks);
    }
}
