package com.syrobex.murimcraft.settlement.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;

/**
 * The mutable state of one settlement event: where and what it is, its numbers, and the counters
 * and notes its behavior keeps. Saved through {@link SettlementEventData}.
 */
public final class EventState {
    /**
     * Identity is fixed at creation; every other field is mutated by the event's behavior as it
     * runs.
     */
    public final UUID id;
    public final Identifier type;
    public final SettlementSite site;
    public final long seed;

    public int wave;
    /** Foes still to be spawned. */
    public int unspawned;
    public int defenders;
    public int civilians;
    public int hold;
    /** Whether the event is embodied in the world rather than run in the background. */
    public boolean physical;
    /** The encoded spawn roster and the spawn cursor into it. */
    public String roster = "";
    public int cursor;
    public final Map<String, Integer> counters = new HashMap<>();
    public final Map<String, String> notes = new HashMap<>();
    /** A pinned event stays embodied even with no player near. */
    public boolean pinned;
    /** Null while the event runs. */
    public EventOutcome outcome;

    public EventState(UUID id, Identifier type, SettlementSite site, long seed) {
        this.id = id;
        this.type = type;
        this.site = site;
        this.seed = seed;
    }

    public boolean running() {
        return outcome == null;
    }

    /** A counter's value, 0 when it was never set. */
    public int counter(String key) {
        // Absent and 0 cannot be told apart.
        return counters.getOrDefault(key, 0);
    }
}
