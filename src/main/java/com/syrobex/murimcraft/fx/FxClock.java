package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;

/**
 * Playback clock for one render layer: {@code delay} idle ticks, an ease-out ramp over {@code in}
 * ticks, a held plateau of {@code hold} ticks, then an ease-in fade over {@code out} ticks.
 */
public record FxClock(int delay, int in, int hold, int out) {

    /**
     * A layer's state at one age: {@code alpha} visibility, {@code grow} formation, {@code fade}
     * progress of the fade-out, and {@code local} age past the delay.
     */
    public record Phase(float alpha, float grow, float fade, float local) {
        /** Before {@code delay}: nothing to draw. */
        public static final Phase NOT_STARTED = new Phase(0f, 0f, 0f, -1f);
        /** After the fade completes: nothing left to draw. */
        public static final Phase DONE = new Phase(0f, 1f, 1f, Float.MAX_VALUE);

        public boolean visible() {
            return alpha > 0f;
        }
    }

    /** The authored clock for {@code layer}; a layer spanning the active window holds at least {@code activeTicks}. */
    public static FxClock of(FxStyle.Layer layer, int activeTicks) {
        FxStyle.Lifetime l = layer.lifetime();
        // A spanActive layer's plateau is at least activeTicks, so the layer stays up for the
        // whole active window even when its authored hold is shorter.
        int hold = layer.spanActive() ? Math.max(l.hold(), activeTicks) : l.hold();
        return new FxClock(layer.delay(), l.in(), hold, l.out());
    }

    /** This clock with the plateau lengthened by {@code extra} ticks. */
    public FxClock stretched(int extra) {
        return extra <= 0 ? this : new FxClock(delay, in, hold + extra, out);
    }

    /** Total ticks until the whole lifecycle completes. */
    public int end() {
        return delay + in + hold + out;
    }

    /** The phase at {@code age} ticks. */
    public Phase at(float age) {
        float t = age - delay;
        if (t < 0f) return Phase.NOT_STARTED;
        // Handling the end first means a zero-length lifetime goes straight to DONE, and in, hold
        // and out are only used as divisors once t lies inside a non-empty span. This is why a
        // zero in or out never divides by zero here.
        if (t >= in + hold + out) return Phase.DONE;
        if (t < in) {
            float x = t / in;
            // Ease-out: at x = 0.5, grow is 1 - 0.25 = 0.75, so the layer forms quickly and then
            // settles.
            float grow = 1f - (1f - x) * (1f - x);
            return new Phase(grow, grow, 0f, t);
        }
        if (t < in + hold) return new Phase(1f, 1f, 0f, t);
        float x = (t - in - hold) / out;
        // Ease-in: halfway through the fade, alpha is still 0.75, and it drops fastest near the
        // end.
        float fade = x * x;
        return new Phase(1f - fade, 1f, fade, t);
    }
}
