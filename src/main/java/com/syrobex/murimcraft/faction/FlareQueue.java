package com.syrobex.murimcraft.faction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongPredicate;

/**
 * Flare bookkeeping: firing, claims by responders, expiry and cancellation.
 * Free of Minecraft types.
 */
public final class FlareQueue {
    /** Most responders one flare may have. */
    public static final int MAX_RESPONDERS = 6;

    /** Ticks a flare burns before it expires. */
    public static final long LIFE = 600L;

    public record Flare(long id, double x, double y, double z, long firedAt, UUID firer, UUID enemy) {}

    private final List<Flare> flares = new ArrayList<>();
    /** responder → the id of the flare she has claimed. */
    private final Map<UUID, Long> answering = new HashMap<>();
    private long next;

    public synchronized Flare fire(double x, double y, double z, long now, UUID firer, UUID enemy) {
        // Ids only go up, so they break ties between flares fired in the same tick by order of
        // firing.
        Flare f = new Flare(next++, x, y, z, now, firer, enemy);
        flares.add(f);
        return f;
    }

    /** Removes burned-out flares and the claims on them. */
    public synchronized void expire(long now) {
        // A flare lives for ticks firedAt up to firedAt + 599; a flare fired at 100 is gone once
        // now reaches 700.
        flares.removeIf(f -> now - f.firedAt >= LIFE);
        // Claims on removed flares are dropped too, so responders() never counts a dead flare.
        answering.values().removeIf(id -> flares.stream().noneMatch(f -> f.id == id));
    }

    public synchronized int responders(long flare) {
        int n = 0;
        for (long id : answering.values()) if (id == flare) n++;
        return n;
    }

    /**
     * The flare this responder answers. A held claim is kept while the flare
     * lives; otherwise the oldest flare in range that she did not fire and
     * that is not full is claimed.
     */
    public synchronized Optional<Flare> claim(
            UUID responder, double x, double y, double z, double radius, long now) {
        return claim(responder, x, y, z, radius, now, id -> false);
    }

    /**
     * The same rule, with {@code refused} naming flares this responder may not
     * answer; a held claim on a refused flare is dropped.
     */
    public synchronized Optional<Flare> claim(
            UUID responder,
            double x,
            double y,
            double z,
            double radius,
            long now,
            LongPredicate refused) {
        expire(now);
        Long held = answering.get(responder);
        // A held claim on a refused flare is dropped before searching, so the responder may claim
        // another flare in this same call.
        if (held != null && refused.test(held)) {
            answering.remove(responder);
            held = null;
        }
        // A held claim is kept regardless of distance.
        if (held != null) {
            // A held claim skips the range, firer and capacity checks.
            for (Flare f : flares) if (f.id == held) return Optional.of(f);
        }
        Flare best = null;
        for (Flare f : flares) {
            // A responder never answers her own flare, and a flare holding MAX_RESPONDERS claims
            // takes no more.
            if (f.firer.equals(responder) || refused.test(f.id) || responders(f.id) >= MAX_RESPONDERS) continue;
            double dx = f.x - x;
            double dy = f.y - y;
            double dz = f.z - z;
            // Squared distances avoid a square root; a point exactly on the radius still counts as
            // in range.
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            // Oldest first, then lowest id, so the result does not depend on list order.
            if (best == null
                    || f.firedAt < best.firedAt
                    || (f.firedAt == best.firedAt && f.id < best.id)) {
                best = f;
            }
        }
        // A responder holds at most one claim; when nothing is found, no claim is left for her.
        if (best != null) answering.put(responder, best.id);
        return Optional.ofNullable(best);
    }

    /** Whether this flare is still burning. */
    public synchronized boolean live(long flare, long now) {
        expire(now);
        return flares.stream().anyMatch(f -> f.id == flare);
    }

    public synchronized void release(UUID responder) {
        answering.remove(responder);
    }

    /** Removes every flare of this firer and the claims on them. */
    public synchronized void cancel(UUID firer) {
        flares.removeIf(f -> f.firer.equals(firer));
        answering.values().removeIf(id -> flares.stream().noneMatch(f -> f.id == id));
    }

    public synchronized List<Flare> flares() {
        // Returns a snapshot, so callers can iterate without holding the lock.
        return List.copyOf(flares);
    }
}
