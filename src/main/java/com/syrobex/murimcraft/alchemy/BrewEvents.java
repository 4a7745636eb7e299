package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Timed events during a furnace burn: CONDENSE, ESSENCE and CLASH. Each event opens a window within one
 * phase; the player may answer it or let it pass, and the burn does not wait.
 *
 * <p>ESSENCE is caught by holding the heat in a raised band for its window, not by a response.
 */
public final class BrewEvents {
    public enum Kind {
        CONDENSE, ESSENCE, CLASH;

        public static final Codec<Kind> CODEC = DataCodecs.enumCodec(Kind.class);
    }

    public enum Response {
        VENT,
        FAN,
        QI,
    }

    /** The generating cycle of the five elements. */
    static final ElementTable.Element[] CYCLE = {
            ElementTable.Element.WOOD, ElementTable.Element.FIRE, ElementTable.Element.EARTH,
            ElementTable.Element.METAL, ElementTable.Element.WATER};

    /**
     * Event states. An event moves only forward, from PENDING to ACTIVE to CAUGHT or MISSED, or
     * straight from PENDING to MISSED.
     */
    public static final int PENDING = 0, ACTIVE = 1, CAUGHT = 2, MISSED = 3;

    private final AlchemyRules.Events rules;
    private final List<Event> events;
    /** Whether the herbs were in harmony, and whether the batch leans yin. */
    private final boolean harmony;
    private final boolean yin;

    public static final class Event {
        public final Kind kind;
        /** Index of the phase the event belongs to. */
        public final int phase;
        /** Start and length of the window, in seconds within that phase. */
        public final float at, window;
        /**
         * Mutable, and changed only by tick, end, finish and respond, or set by the codec when an
         * event is restored.
         */
        int state;
        /**
         * samples counts the ticks ESSENCE was active, and hits counts those ticks where the heat
         * sat in the raised band.
         */
        int samples, hits;      // ESSENCE only

        Event(Kind kind, int phase, float at, float window) {
            this.kind = kind; this.phase = phase; this.at = at; this.window = window;
        }
        public int state() { return state; }

        /** Serialized form of an event, for snapshots. */
        static final Codec<Event> CODEC = RecordCodecBuilder.create(i -> i.group(
                Kind.CODEC.fieldOf("kind").forGetter(e -> e.kind),
                Codec.INT.fieldOf("phase").forGetter(e -> e.phase),
                Codec.FLOAT.fieldOf("at").forGetter(e -> e.at),
                Codec.FLOAT.fieldOf("window").forGetter(e -> e.window),
                Codec.INT.fieldOf("state").forGetter(e -> e.state),
                Codec.INT.optionalFieldOf("samples", 0).forGetter(e -> e.samples),
                Codec.INT.optionalFieldOf("hits", 0).forGetter(e -> e.hits)
        ).apply(i, (kind, phase, at, window, state, samples, hits) -> {
            Event e = new Event(kind, phase, at, window);
            e.state = state; e.samples = samples; e.hits = hits;
            return e;
        }));
    }

    private BrewEvents(AlchemyRules.Events rules, List<Event> events, boolean harmony, boolean yin) {
        this.rules = rules;
        this.events = events;
        this.harmony = harmony;
        this.yin = yin;
    }

    /**
     * An empty schedule: no events, and neither harmony nor yin.
     */
    public static BrewEvents none(AlchemyRules.Events rules) { return new BrewEvents(rules, new ArrayList<>(), false, false); }

    private static int index(ElementTable.Element e) {
        for (int i = 0; i < CYCLE.length; i++) if (CYCLE[i] == e) return i;
        // -1 for an element outside the cycle. overcomes would then read CYCLE[1], so only known
        // elements should be passed.
        return -1;
    }

    /** {@code a} overcomes {@code b} — two steps along the cycle. */
    public static boolean overcomes(ElementTable.Element a, ElementTable.Element b) {
        // Worked example: WOOD is at index 0, and index 2 is EARTH, so WOOD overcomes EARTH. Going
        // from 3 wraps round to 0.
        return CYCLE[(index(a) + 2) % CYCLE.length] == b;
    }

    /** Whether any present element overcomes another present one. */
    public static boolean clash(Set<ElementTable.Element> present) {
        // Tests every ordered pair. An element never overcomes itself, so a single element never
        // clashes.
        for (ElementTable.Element a : present) for (ElementTable.Element b : present)
            if (overcomes(a, b)) return true;
        return false;
    }

    /** Whether three consecutive elements of the cycle are all present. */
    public static boolean harmony(Set<ElementTable.Element> present) {
        for (int i = 0; i < CYCLE.length; i++) {
            // Indices wrap, so METAL, WATER, WOOD counts as three in a row.
            if (present.contains(CYCLE[i]) && present.contains(CYCLE[(i + 1) % CYCLE.length])
                    && present.contains(CYCLE[(i + 2) % CYCLE.length])) return true;
        }
        return false;
    }

    /** More water and metal herbs than wood and fire herbs; earth counts for neither side. */
    public static boolean yin(Collection<ElementTable.Element> herbs) {
        int y = 0, g = 0;
        for (ElementTable.Element e : herbs) {
            if (e == ElementTable.Element.WATER || e == ElementTable.Element.METAL) y++;
            else if (e == ElementTable.Element.WOOD || e == ElementTable.Element.FIRE) g++;
        }
        // A tie, including no herbs at all, is not yin.
        return y > g;
    }

    /** Plans the burn's events from the phase ladder and the herbs present, on its own seeded stream. */
    public static BrewEvents plan(AlchemyRules.Events r, List<FurnaceBrew.Phase> phases, Set<ElementTable.Element> present,
                                  int mainBracket, boolean yin, long seed) {
        // The seed is mixed so nearby seeds give unrelated streams. The same seed always gives the
        // same plan.
        long[] rng = {seed * 0x9E3779B97F4A7C15L + 0x51ED27L};
        List<Event> out = new ArrayList<>();
        // Reads phases.get(1), so the ladder must have at least two phases.
        int last = phases.size() - 1;
        float lastSeconds = phases.get(last).seconds();
        // CONDENSE fills the tail of the last phase and is clamped so it never starts before that
        // phase begins.
        float condense = Math.min(r.condenseSeconds(), lastSeconds);
        float room = phases.get(1).seconds() - (last == 1 ? condense : 0);   // when phase 1 is also the last, CONDENSE takes its tail
        // ESSENCE needs a high enough main-element bracket; both need room in phase 1
        boolean essence = mainBracket >= r.essenceMinBracket() && room >= r.essenceSeconds() + 1;
        boolean clash = clash(present) && room >= r.clashSeconds() + 1;
        if (essence && clash) {                  // CLASH comes after ESSENCE, never overlapping it
            float half = room / 2;
            // ESSENCE starts at least 0.5 s in and stays in the first half of phase 1. The max(0,
            // ...) keeps the spread from going negative.
            float eAt = 0.5f + unit(rng) * Math.max(0, half - r.essenceSeconds() - 0.5f);
            // CLASH starts in the second half and at least 0.25 s after ESSENCE ends. Worked
            // example: room 10, essence 3, clash 2 lets cAt fall between 5 and 8.
            float cAt = Math.max(eAt + r.essenceSeconds() + 0.25f, half + unit(rng) * Math.max(0, room - r.clashSeconds() - half));
            out.add(new Event(Kind.ESSENCE, 1, eAt, r.essenceSeconds()));
            // Skipped if the pushed start would run past room. The ESSENCE event is kept either
            // way.
            if (cAt + r.clashSeconds() <= room) out.add(new Event(Kind.CLASH, 1, cAt, r.clashSeconds()));
        } else if (essence) {
            out.add(new Event(Kind.ESSENCE, 1, 0.5f + unit(rng) * Math.max(0, room - r.essenceSeconds() - 0.5f), r.essenceSeconds()));
        } else if (clash) {
            out.add(new Event(Kind.CLASH, 1, 0.5f + unit(rng) * Math.max(0, room - r.clashSeconds() - 0.5f), r.clashSeconds()));
        }
        // Every plan ends with exactly one CONDENSE in the last phase.
        out.add(new Event(Kind.CONDENSE, last, lastSeconds - condense, condense));
        return new BrewEvents(r, out, harmony(present), yin);
    }

    /**
     * One event per phase, cycling ESSENCE, CLASH and CONDENSE.
     */
    public static BrewEvents nineTurns(AlchemyRules.Events r, List<FurnaceBrew.Phase> phases, boolean yin, long seed) {
        long[] rng = {seed * 0x9E3779B97F4A7C15L + 0x9E77L};
        List<Event> out = new ArrayList<>();
        for (int i = 0; i < phases.size(); i++) {
            float s = phases.get(i).seconds();
            switch (i % 3) {
                // The start is clamped so the window ends at least 0.5 s before the phase does,
                // and the window is clamped to s - 1. In a very short phase, at can go negative
                // and then fires as soon as the phase starts.
                case 0 -> out.add(new Event(Kind.ESSENCE, i, Math.min(s - r.essenceSeconds() - 0.5f, 1 + unit(rng) * 2), Math.min(r.essenceSeconds(), s - 1)));
                case 1 -> out.add(new Event(Kind.CLASH, i, Math.min(s - r.clashSeconds() - 0.5f, 2 + unit(rng) * 3), Math.min(r.clashSeconds(), s - 1)));
                // In the nine-turns schedule, CONDENSE closes every third phase, not just the
                // last.
                default -> { float c = Math.min(r.condenseSeconds(), s); out.add(new Event(Kind.CONDENSE, i, s - c, c)); }
            }
        }
        return new BrewEvents(r, out, false, yin);          // never harmony
    }

    private static float unit(long[] rng) {
        // A 64-bit linear congruential step, which overflows and wraps on purpose.
        rng[0] = rng[0] * 6364136223846793005L + 1442695040888963407L;
        // Takes the top 24 bits of the state, giving a float in [0, 1) with no rounding up to 1.
        return ((rng[0] >>> 40) & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Advances the events for one tick of the burn.
     *
     * @return the event kind that began this tick, or null
     */
    public @Nullable Kind tick(int phase, float elapsed, float heat, float lo, float hi, FurnaceModel model) {
        Kind started = null;
        for (Event e : events) {
            if (e.state == PENDING) {
                // A skipped phase turns its pending events to MISSED. They never become active.
                if (phase > e.phase) e.state = MISSED;                    // the burn moved past its phase
                else if (phase == e.phase && elapsed >= e.at) {
                    e.state = ACTIVE;
                    // If two events begin on the same tick, the last one in the list is reported.
                    started = e.kind;
                    // The CLASH heat spike lands once, when the event begins.
                    if (e.kind == Kind.CLASH) model.heat += rules.clashHeat();
                }
            }
            if (e.state != ACTIVE) continue;
            // Ending is checked before sampling, so the tick that closes a window is not counted.
            if (phase != e.phase || elapsed >= e.at + e.window) {
                end(e, model);
                continue;
            }
            if (e.kind == Kind.ESSENCE) {
                e.samples++;
                // during ESSENCE the target band is raised by essenceJump
                if (heat >= lo + rules.essenceJump() && heat <= hi + rules.essenceJump()) e.hits++;
            }
        }
        return started;
    }

    private void end(Event e, FurnaceModel model) {
        switch (e.kind) {
            // A CONDENSE that runs out without an answer is missed. Only respond can catch it.
            case CONDENSE -> e.state = MISSED;
            // essenceCatch is a fraction of the sampled ticks. Zero samples is always a miss.
            case ESSENCE -> e.state = (e.samples > 0 && e.hits >= rules.essenceCatch() * e.samples) ? CAUGHT : MISSED;
            // A CLASH left to expire costs overheat.
            case CLASH -> { e.state = MISSED; model.overheat += rules.clashOverheat(); }
        }
    }

    /** Closes every event at the end of the burn: active ones end, pending ones are missed. */
    public void finish(FurnaceModel model) {
        for (Event e : events) {
            if (e.state == ACTIVE) end(e, model);
            else if (e.state == PENDING) e.state = MISSED;
        }
    }

    /** Answers the active event. @return the answered kind, or null if nothing was answered */
    public @Nullable Kind respond(Response r) {
        for (Event e : events) {
            if (e.state != ACTIVE) continue;
            boolean ok = switch (e.kind) {
                case CONDENSE -> yin ? r == Response.VENT : r != Response.VENT;   // a yin batch wants venting, otherwise anything but
                case ESSENCE -> false;                                           // caught by heat, not by a response
                case CLASH -> r == Response.VENT;
            };
            // Only the first active event that accepts the response is caught. A wrong answer
            // leaves the event running for another try.
            if (ok) { e.state = CAUGHT; return e.kind; }
        }
        return null;
    }

    public List<Event> events() { return List.copyOf(events); }
    public boolean harmony() { return harmony; }
    public boolean yin() { return yin; }

    /** The heat band's lift while an ESSENCE event is active. */
    public float lift() {
        for (Event e : events) if (e.kind == Kind.ESSENCE && e.state == ACTIVE) return rules.essenceJump();
        return 0;
    }

    /** The currently active event, if any. */
    public @Nullable Event active() {
        for (Event e : events) if (e.state == ACTIVE) return e;
        return null;
    }

    /** Whether an event of the given kind was caught. */
    public boolean caught(Kind kind) {
        for (Event e : events) if (e.kind == kind && e.state == CAUGHT) return true;
        return false;
    }

    /** Whether an event of the given kind was planned at all. */
    public boolean has(Kind kind) {
        for (Event e : events) if (e.kind == kind) return true;
        return false;
    }

    /** Purity from a caught CONDENSE and a caught CLASH. */
    public float purityBonus() {
        return (caught(Kind.CONDENSE) ? rules.condensePurity() : 0)
                + (caught(Kind.CLASH) ? rules.clashPurity() : 0);
    }

    /** Purity from every caught event. */
    public float purityAll() {
        float sum = 0;
        for (Event e : events) if (e.state == CAUGHT) sum += purityOf(e.kind);
        return sum;
    }

    /** Purity if every event had been caught. */
    public float purityMax() {
        float sum = 0;
        for (Event e : events) sum += purityOf(e.kind);
        return sum;
    }

    private float purityOf(Kind k) {
        // ESSENCE falls through here to condensePurity, both in purityAll and in purityMax.
        return k == Kind.CLASH ? rules.clashPurity() : rules.condensePurity();
    }

    /** Potency multiplier when an ESSENCE event was caught. */
    public float mainPotency() { return caught(Kind.ESSENCE) ? rules.essencePotency() : 1f; }

    /** Drift multiplier when the herbs are in harmony. */
    public float drift() { return harmony ? rules.harmonyDrift() : 1f; }

    /** Serializable state of the events, so a burn can be restored. */
    public record Snapshot(List<Event> events, boolean harmony, boolean yin) {
        public static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Event.CODEC.listOf().fieldOf("events").forGetter(Snapshot::events),
                Codec.BOOL.fieldOf("harmony").forGetter(Snapshot::harmony),
                Codec.BOOL.fieldOf("yin").forGetter(Snapshot::yin)
        ).apply(i, Snapshot::new));
    }

    /**
     * Copies the list of events, but the Event objects inside are shared with this schedule.
     */
    public Snapshot snapshot() { return new Snapshot(List.copyOf(events), harmony, yin); }

    /** Rebuilds the events from a snapshot. */
    public static BrewEvents restore(AlchemyRules.Events rules, Snapshot s) {
        // A mutable copy of the list, so the restored schedule can keep ticking.
        return new BrewEvents(rules, new ArrayList<>(s.events()), s.harmony(), s.yin());
    }
}
