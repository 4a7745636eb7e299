/*
 * Keeps an assault horde as plain numbers in the event's notes while its mobs are not in the
 * world. Each body is a kind, a bearing in degrees, a distance from the site centre, and health in
 * thousandths from 1 to 1000. snapshot turns present mobs into bodies, arrive adds newcomers from
 * the reserve or a supplier, and step marches bodies inward and rolls one exchange with the
 * defenders. materialise spawns the bodies back as mobs. Bodies live in the bodies note as
 * kind,bearing,dist,hp entries joined by semicolons; bodies that cannot spawn yet wait in the
 * reserve note as kind or kind@hp joined by commas.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.offscreen.Offscreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

final class AssaultNumbers {
    static final String BODIES = "bodies", RESERVE = "reserve";
    /**
     * Fraction of the radius at which a defended site halts the advance.
     */
    static final double HELD = 0.5;
    /**
     * Bodies within 8 blocks of the centre count as in the square for hold.
     */
    static final int SQUARE = 8;

    record Body(String kind, int bearing, double dist, int hp) {}
    private AssaultNumbers() {}

    static List<Body> read(EventState state) {
        String raw = state.notes.getOrDefault(BODIES, "");
        List<Body> out = new ArrayList<>();
        // An absent or empty note reads as no bodies.
        if (raw.isEmpty()) return out;
        for (String part : raw.split(";")) {
            String[] f = part.split(",");
            // Entries with fewer than four fields or unparsable numbers are skipped, so one bad
            // entry does not lose the rest.
            if (f.length < 4) continue;
            try { out.add(new Body(f[0], Integer.parseInt(f[1]), Double.parseDouble(f[2]), Integer.parseInt(f[3]))); }
            catch (NumberFormatException ignored) { continue; }
        }
        return out;
    }

    static void write(EventState state, List<Body> bodies) {
        StringBuilder out = new StringBuilder();
        for (Body b : bodies) {
            if (!out.isEmpty()) out.append(';');
            // Distance is rounded to one decimal, so 12.345 becomes 12.3; living is kept equal to
            // the body count.
            out.append(b.kind()).append(',').append(b.bearing()).append(',')
                    .append(Math.round(b.dist() * 10.0) / 10.0).append(',').append(b.hp());
        }
        state.notes.put(BODIES, out.toString());
        state.counters.put("living", bodies.size());
    }

    /** Records the present mobs as bearing, distance and health relative to the site centre. */
    static void snapshot(EventState state, List<Mob> present, Function<Mob, String> kind) {
        BlockPos c = state.site.center();
        List<Body> bodies = new ArrayList<>();
        for (Mob mob : present) {
            double dx = mob.getX() - (c.getX() + 0.5), dz = mob.getZ() - (c.getZ() + 0.5);
            // Health in thousandths of max, clamped to 1..1000: 15 of 20 gives 750. A mob without
            // positive max health counts as full.
            int hp = mob.getMaxHealth() <= 0 ? 1000
                    : Math.max(1, Math.min(1000, Math.round(mob.getHealth() / mob.getMaxHealth() * 1000.0F)));
            // Bearing comes from atan2(dz, dx) in degrees, -180..180, so x follows cosine and z
            // sine, as materialise expects.
            bodies.add(new Body(kind.apply(mob),
                    (int) Math.round(Math.toDegrees(Math.atan2(dz, dx))), Math.hypot(dx, dz), hp));
        }
        write(state, bodies);
    }

    static List<String> reserve(EventState state) {
        String raw = state.notes.getOrDefault(RESERVE, "");
        // Each call returns a new mutable list.
        return raw.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(raw.split(",")));
    }

    /**
     * Full health is written as the bare kind; entry(kind, 420) gives kind@420, and hpOf reads
     * back 420, treating a missing or bad number as 1000.
     */
    static String entry(String kind, int hp) { return hp < 1000 ? kind + "@" + Math.max(1, hp) : kind; }
    static String kindOf(String entry) { int at = entry.indexOf('@'); return at < 0 ? entry : entry.substring(0, at); }
    static int hpOf(String entry) {
        int at = entry.indexOf('@');
        if (at < 0) return 1000;
        try { return Math.max(1, Math.min(1000, Integer.parseInt(entry.substring(at + 1)))); }
        catch (NumberFormatException ignored) { return 1000; }
    }
    static void wound(Mob mob, String entry) {
        int hp = hpOf(entry);
        // Max health 24 at 500 gives 12, never below 1.
        if (mob != null && hp < 1000) mob.setHealth(Math.max(1F, mob.getMaxHealth() * hp / 1000F));
    }

    static void putReserve(EventState state, List<String> reserve) {
        if (reserve.isEmpty()) state.notes.remove(RESERVE);
        else state.notes.put(RESERVE, String.join(",", reserve));
    }

    static void arrive(EventState state, List<Body> bodies, int concurrent, int budget,
                       double ring, Supplier<String> next) {
        // Room is limited by both the budget and the free concurrent slots; when bodies already
        // fill the concurrency it is zero or negative and nothing arrives.
        int room = Math.min(budget, concurrent - bodies.size());
        List<String> reserve = reserve(state);
        // The low 16 bits of the seed pick a base bearing between 0 and 360 degrees that stays
        // fixed for the event.
        double base = Math.toDegrees((state.seed & 0xFFFFL) / 65536.0 * Math.PI * 2.0);
        while (room > 0) {
            // The slot is taken before the reserve shrinks.
            int slot = state.cursor + reserve.size();
            // Reserve entries come back first, keeping their health; a null from the supplier ends
            // arrivals.
            String entry = reserve.isEmpty() ? next.get() : reserve.removeFirst();
            if (entry == null) break;
            room--;
            state.unspawned = Math.max(0, state.unspawned - 1);
            // Seven lanes 6 degrees apart span base -18 to +18, and each further row sits 3 blocks
            // past the ring; slot 10 gives lane 0 and rank 1, that is the base bearing at ring +
            // 3.
            int lane = (slot % 7) - 3, rank = slot / 7;
            bodies.add(new Body(kindOf(entry), (int) Math.round(base + lane * 6.0), ring + rank * 3.0, hpOf(entry)));
        }
        putReserve(state, reserve);
    }

    static List<Body> step(EventState state, List<Body> bodies, long second, double march,
                           ToIntFunction<String> weightOf) {
        int radius = state.site.radius();
        int defenders = Math.max(0, state.defenders);
        double stop = defenders > 0 ? radius * HELD : 4.0;  // held ground, or the gate
        List<Body> out = new ArrayList<>();
        // Each body advances by march but never past stop, and one already inside stop stays put:
        // with stop 10 and march 3, distance 20 becomes 17, 11 becomes 10, and 6 stays 6.
        for (Body b : bodies)
            out.add(new Body(b.kind(), b.bearing(),
                    Math.max(Math.min(b.dist(), stop), b.dist() - march), b.hp()));

        // Only bodies within the site's radius take part in the exchange.
        List<Integer> engaged = new ArrayList<>();
        int weight = 0;
        for (int i = 0; i < out.size(); i++) if (out.get(i).dist() <= radius) {
            engaged.add(i);
            weight += Math.max(1, weightOf.applyAsInt(out.get(i).kind()));
        }
        if (weight > 0 && defenders > 0) {
            // The chance that defenders wound a body grows with defenders against engaged weight,
            // capped at 900; 3 defenders against weight 5 give 300. Keys 2, 3 and 4 draw separate
            // rolls for the same second.
            if (BanditRaidBehavior.roll(state, second, 2) < Math.min(900, 500L * defenders / weight)) {
                int i = engaged.get((int) (BanditRaidBehavior.roll(state, second, 4) % engaged.size()));
                Body hit = out.get(i);  // one of the engaged bodies
                // A hit costs 1000 divided by the kind's weight, at least 1, so a weight-4 kind
                // falls after four hits of 250.
                int hp = hit.hp() - Math.max(1, 1000 / Math.max(1, weightOf.applyAsInt(hit.kind())));
                if (hp <= 0) out.remove(i);
                else out.set(i, new Body(hit.kind(), hit.bearing(), hit.dist(), hp));
            }
            // Losses use the defender count from the start of the step, so at most one defender
            // falls per step; weight 8 against 2 defenders gives 600, the cap.
            if (BanditRaidBehavior.roll(state, second, 3) < Math.min(600, 150L * weight / defenders))
                state.defenders = defenders - 1;
        }

        boolean inSquare = false;
        for (Body b : out) if (b.dist() <= SQUARE) { inSquare = true; break; }
        // hold counts consecutive steps with a body in the square and no defenders left, and
        // resets to 0 otherwise.
        if (inSquare && state.defenders <= 0 && !out.isEmpty()) state.hold++;
        else state.hold = 0;
        return out;
    }

    /** Reconciles the physical horde with the recorded bodies: mobs beyond the recorded count are
            culled, and a body that cannot be spawned now waits in the reserve with its health kept. */
    static int materialise(ServerLevel level, EventState state, List<Mob> already, BiFunction<String, BlockPos, Mob> spawn) {
        List<Body> bodies = read(state);
        BlockPos c = state.site.center();
        // Mobs and bodies pair by index; mobs beyond the body count are culled, and paired mobs
        // keep their current health.
        for (int i = bodies.size(); i < already.size(); i++) HordeOrders.cull(already.get(i));
        int standing = Math.min(bodies.size(), already.size());
        List<String> reserve = reserve(state);
        int spawned = standing;
        for (int i = standing; i < bodies.size(); i++) {
            Body b = bodies.get(i);
            double a = Math.toRadians(b.bearing());
            // Positions are rebuilt from bearing and distance with cosine on x and sine on z,
            // reversing snapshot.
            BlockPos at = HordeSpawner.ground(level, c.getX() + (int) Math.round(Math.cos(a) * b.dist()),
                    c.getZ() + (int) Math.round(Math.sin(a) * b.dist()));
            // A body spawns only on ground that was found and that Offscreen.embodiable allows;
            // otherwise it joins the reserve with its health and raises unspawned.
            Mob mob = at != null && Offscreen.embodiable(level, at.getX(), at.getZ()) ? spawn.apply(b.kind(), at) : null;
            if (mob == null) { reserve.add(entry(b.kind(), b.hp())); state.unspawned++; }
            else {
                if (b.hp() < 1000) mob.setHealth(Math.max(1F, mob.getMaxHealth() * b.hp() / 1000F));
                spawned++;
            }
        }
        putReserve(state, reserve);
        // living counts paired mobs plus new spawns.
        state.counters.put("living", spawned);
        // The bodies note is emptied, so read returns no bodies until the next snapshot or write.
        state.notes.put(BODIES, "");
        return spawned;
    }
}
