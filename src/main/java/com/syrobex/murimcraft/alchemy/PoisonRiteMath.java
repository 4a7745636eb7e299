package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The pure rules of the poison rites: whether a swallowed item is the dose a rite expects, which
 * rite a swallow begins, how a sit is judged each tick, and the training cap the unearned walls set.
 */
public final class PoisonRiteMath {

    public static final int EARNEST = 2;

    private PoisonRiteMath() {}

    /**
     * A body's standing in its current rite. {@code earned} lists the rungs already won and is kept
     * when a rite is cleared.
     */
    public record State(String rite, int step, long last, boolean sat, List<String> earned) {

        public static final State NONE = new State("", 0, 0L, false, List.of());

        public State {
            // Copying makes earned immutable, so won must build a fresh list.
            earned = List.copyOf(earned);
            // A negative step read from storage is clamped to 0.
            step = Math.max(0, step);
        }

        public static final MapCodec<State> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("rite", "").forGetter(State::rite),
                Codec.INT.optionalFieldOf("step", 0).forGetter(State::step),
                Codec.LONG.optionalFieldOf("last", 0L).forGetter(State::last),
                Codec.BOOL.optionalFieldOf("sat", false).forGetter(State::sat),
                Codec.STRING.listOf().optionalFieldOf("earned", List.of()).forGetter(State::earned))
                .apply(i, State::new));

        public boolean active() { return !rite.isEmpty(); }

        public State begin(String id, long now) {
            // Beginning counts as the first dose taken, so step starts at 1 and the gap clock at
            // now.
            return new State(id, 1, now, false, earned);
        }

        /** A correct dose: advance to the next step. */
        public State dosed(long now) {
            return new State(rite, step + 1, now, false, earned);
        }

        /** Mark the sit as begun. */
        public State seated() {
            return new State(rite, step, last, true, earned);
        }

        public State cleared() {
            // Leaving a rite, won or not, keeps earned.
            return new State("", 0, 0L, false, earned);
        }

        public State won(String rung) {
            List<String> next = new java.util.ArrayList<>(earned);
            // A rung already earned is not added twice.
            if (!next.contains(rung)) next.add(rung);
            return new State("", 0, 0L, false, next);
        }
    }

    /** What one swallowed item means for the rite in hand. */
    public enum Dose {
        NONE,   // no rite active
        BEGIN,  // the rite takes hold
        NEXT,   // the expected dose; more follow
        ENDURE, // the last dose; the sit follows
        WRONG   // out of order, too late, or past the last dose
    }

    /** Judge one swallowed item against the active rite, or none. */
    public static Dose dose(State state, @Nullable PoisonRite rite, Identifier item, long key) {
        if (!state.active() || rite == null) return Dose.NONE;
        // Step is the index of the next expected dose; a step at or past the end means every dose
        // is already down.
        if (state.step >= rite.doses().size()) return Dose.WRONG; // all doses already taken
        // A dose exactly gapTicks after the last is still in time; one tick later is too late.
        if (key - state.last > rite.gapTicks()) return Dose.WRONG; // too long since the last dose
        if (!rite.doses().get(state.step).equals(item)) return Dose.WRONG;
        return state.step + 1 >= rite.doses().size() ? Dose.ENDURE : Dose.NEXT;
    }

    /** Picks the rite a fresh swallow could begin: among rites whose first dose is this item and
     * whose range holds the body's points, the one with the highest wall. */
    public static Optional<Map.Entry<Identifier, PoisonRite>> begins(
            Iterable<Map.Entry<Identifier, PoisonRite>> rites, Identifier item, int points) {
        Map.Entry<Identifier, PoisonRite> best = null;
        for (var entry : rites) {
            PoisonRite r = entry.getValue();
            // The range is half-open: points must be at least from and below the wall, so a body
            // at the wall cannot begin it. Ties keep the first rite seen.
            if (r.doses().getFirst().equals(item) && points >= r.from()
                    && points < r.points()
                    && (best == null || r.points() > best.getValue().points())) best = entry;
        }
        return Optional.ofNullable(best);
    }

    /** The outcome of one tick of a rite. */
    public enum Turn {
        WAIT,
        WON,    // meditating and no longer poisoned
        LAPSED, // a window closed, or the sit was left while clean
        BROKEN  // the sit was left while still poisoned
    }

    /**
     * One tick of the rite: while doses remain, the gap window runs; once all are down, meditating
     * clean wins, leaving the sit ends it, and an unbegun sit lapses after its window.
     */
    public static Turn turn(State state, PoisonRite rite, long now, boolean meditating, boolean poisoned) {
        boolean allDown = state.step >= rite.doses().size();
        // While doses remain only the gap window matters; meditation and poison are ignored.
        if (!allDown) return now - state.last > rite.gapTicks() ? Turn.LAPSED : Turn.WAIT;
        // Winning is checked before leaving, so a clean meditating body wins whether or not the
        // sit was marked begun.
        if (meditating && !poisoned) return Turn.WON;
        if (state.sat && !meditating) {
            return poisoned ? Turn.BROKEN : Turn.LAPSED;
        }
        // The sit window only runs until the sit is begun; after that only leaving ends it.
        if (!state.sat && now - state.last > rite.sitTicks()) return Turn.LAPSED;
        return Turn.WAIT;
    }

    /** The training ceiling: just below the lowest unearned wall above the body's points, at most 300. */
    public static int trainCap(Iterable<PoisonRite> rites, List<String> earned, int points) {
        int cap = 300;
        for (PoisonRite r : rites) {
            // Each unearned wall above the points caps training one below it: walls at 100 and
            // 200, body at 60, gives 99.
            if (!earned.contains(r.rung()) && points < r.points()) cap = Math.min(cap, r.points() - 1);
        }
        return cap;
    }
}
