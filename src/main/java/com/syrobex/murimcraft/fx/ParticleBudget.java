package com.syrobex.murimcraft.fx;

/**
 * Live-particle budget for Murim particle effects.
 *
 * <p>Stored particles are kept with an expiry tick. Mesh particles are not stored; they are
 * granted against the room left under the per-frame cap and reset every frame. Cues are
 * always granted.
 */
public final class ParticleBudget {

    /** Particle lifetime in ticks. */
    public static final int LIFE = 30;

    /** Hard array bound only; live caps are configured per frame. */
    private final int[] expiry = new int[2000];
    private final boolean[] cueSlot = new boolean[2000];
    private int stored;
    private int meshLive;
    private int cap = 2000;
    /** Tick of the last prune; stored expiries are absolute ticks. */
    private int tick = Integer.MIN_VALUE;

    public int cap() { return cap; }

    public int stored() { return stored; }

    public int meshLive() { return meshLive; }

    public int live() { return stored + meshLive; }

    /**
     * Reset the mesh counter and, once per tick, prune expired stored slots. The caller supplies
     * the current tick and this frame's live cap.
     */
    public void beginFrame(int now, int cap) {
        // A negative cap is treated as 0, which blocks all non-cue grants.
        this.cap = Math.max(0, cap);
        meshLive = 0;
        // Several frames may share a tick; pruning runs only on the first one, while the mesh
        // count resets every frame.
        if (now == tick) return;
        tick = now;
        int kept = 0;
        // Compacts kept slots to the front in order, keeping each expiry paired with its cue flag.
        for (int i = 0; i < stored; i++) {
            // A slot whose expiry equals now counts as expired.
            if (expiry[i] > now) {
                expiry[kept] = expiry[i];
                cueSlot[kept] = cueSlot[i];
                kept++;
            }
        }
        stored = kept;
    }

    /**
     * Grant up to {@code want} stored slots living {@code lifeTicks} ticks. Non-cues stop at the
     * cap; cues ignore it, take over a non-cue slot when the array is full, and are granted even
     * when no slot is free.
     */
    public int allow(int want, boolean isCue, int lifeTicks) {
        if (want <= 0) return 0;
        int life = Math.max(1, lifeTicks);
        int granted = 0;
        // The cap check counts mesh particles too, so meshes granted earlier this frame reduce
        // stored room.
        for (int i = 0; i < want && (isCue || stored + meshLive < cap); i++) {
            if (store(life, isCue)) granted++;
            else if (!isCue) return granted;
            else granted++;
        }
        return granted;
    }

    /** Grant mesh particles for this frame; cues are always granted in full. */
    public int allowMesh(int want, boolean isCue) {
        if (want <= 0) return 0;
        if (isCue) return want;
        // Example: cap 2000, stored 1500, meshLive 400 leaves room for 100 more.
        int room = cap - stored - meshLive;
        if (room <= 0) return 0;
        int n = Math.min(want, room);
        meshLive += n;
        return n;
    }

    private boolean store(int life, boolean isCue) {
        if (stored < expiry.length) {
            // Expiry is based on the last pruned tick, so allow before the first beginFrame works
            // from Integer.MIN_VALUE.
            expiry[stored] = tick + life;
            cueSlot[stored] = isCue;
            stored++;
            return true;
        }
        if (!isCue) return false;
        // Only the first non-cue slot is replaced; its old expiry is discarded.
        for (int i = 0; i < stored; i++) {
            if (!cueSlot[i]) {
                expiry[i] = tick + life;
                cueSlot[i] = true;
                return true;
            }
        }
        return false;
    }
}
