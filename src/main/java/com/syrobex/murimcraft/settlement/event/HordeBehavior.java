package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.alchemy.AlchemyItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Undead horde: ten waves of the undead against the settlement and its defenders. Victory when the last wave
 *  is cleared; defeat when the horde holds the square with no defender left standing. */
public final class HordeBehavior implements SettlementEventBehavior {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "undead_horde");
    /** Most horde mobs alive at once. */
    public static final int CONCURRENT = 16;
    /** Most horde mobs spawned per step. */
    public static final int SPAWN_BUDGET = 4;
    /** Consecutive steps the horde must hold the square with no living defender before the place falls. */
    public static final int HOLD_TO_FALL = 15;

    private record Stuck(double x, double z, int fails) {
    }


    @Override
    public SettlementEventType type() {
        List<EventPhase> phases = new ArrayList<>();
        phases.add(new EventPhase("announce", PhaseKind.ANNOUNCE, 0));
        // One phase per wave.
        for (int i = 1; i <= 10; i++) {
            phases.add(new EventPhase("wave_" + i, PhaseKind.WAVE, 30));
        }
        phases.add(new EventPhase("resolve", PhaseKind.RESOLVE, 0));
        return new SettlementEventType(ID, ObjectiveKind.CLEAR_HOSTILES, phases,
                Set.of(ParticipantSide.ATTACKER, ParticipantSide.DEFENDER, ParticipantSide.CIVILIAN),
                Optional.of("undead"), Optional.empty(), EventTrigger.always(96));
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        loadWave(state, 1);
        // Starting forces: the site's defenders and its background civilians.
        state.defenders = DefenseOrders.starting(level, state);
        state.civilians = state.site.kind().backgroundCivilians;
        state.notes.put("moment", "start");
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        if (!state.running()) return;
        List<Mob> living = HordeSpawner.horde(level, state);
        retarget(living, state);
        stuck(level, state, living);
        // The horde is re-read because stuck() may have culled mobs, and the spawn room must count
        // only those still standing.
        living = HordeSpawner.horde(level, state);

        if (!"1".equals(state.notes.get("freezeSpawn"))) {
            // Room can be zero or negative when more than CONCURRENT are loaded; the loops below
            // then spawn nothing.
            int room = CONCURRENT - living.size();
            int budget = Math.min(SPAWN_BUDGET, room);
            // The reserve (mobs that unloaded earlier) comes back first.
            List<String> reserve = AssaultNumbers.reserve(state);
            while (budget > 0 && !reserve.isEmpty()) {
                budget--;
                Mob back = HordeSpawner.spawn(level, state, role(AssaultNumbers.kindOf(reserve.getFirst())),
                        state.cursor + reserve.size());
                // A failed spawn keeps the entry in the reserve and ends the pulse; the leftover
                // budget still goes to the roster.
                if (back == null) break;
                AssaultNumbers.wound(back, reserve.removeFirst());
                // Each returning body was counted into unspawned when it unloaded, so it leaves
                // the count here once.
                state.unspawned = Math.max(0, state.unspawned - 1);
            }
            AssaultNumbers.putReserve(state, reserve);
            List<HordeRole> roster = HordeRoster.decode(state.roster);
            spawnPulse(state, roster.size(), budget, index -> HordeSpawner.spawn(level, state, roster.get(index), index) != null);
            living = HordeSpawner.horde(level, state);
        }

        DefenseOrders.rally(level, state);

        // HOLD: counts up while the horde stands in the square and no defender is alive
        boolean invaders = false;
        BlockPos sq = state.site.center();
        for (Mob m : living)
            if (m.distanceToSqr(sq.getX() + 0.5, sq.getY(), sq.getZ() + 0.5) <= 64.0) { invaders = true; break; }
        int riders = DefenseOrders.livingDefenders(level, state);
        // Any step with a defender alive, or with no horde in the square, resets the count, so
        // HOLD_TO_FALL must run unbroken.
        if (invaders && riders == 0 && !living.isEmpty()) state.hold++; else state.hold = 0;

        // Roster spent and no horde left: the next wave begins.
        if (state.unspawned == 0 && living.isEmpty() && state.wave < 10) advance(state);

        // The snapshot is taken after spawning and rallying so the recorded living count matches
        // what outcome() and the bar read.
        snapshot(state, HordeSpawner.horde(level, state));
        DefenseOrders.writeBack(level, state);
    }

    /** Spawns roster entries from the cursor while budget remains; stops at the first spawn that fails.
     *  Each placed body advances the cursor and leaves the unspawned count once. */
    public static void spawnPulse(EventState state, int rosterSize, int budget, IntPredicate spawn) {
        while (budget > 0 && state.cursor < rosterSize) {
            budget--;
            // A failed spawn uses up one unit of budget but leaves the cursor in place, so the
            // same entry is tried again on the next step.
            if (!spawn.test(state.cursor)) break;
            state.cursor++;
            state.unspawned = Math.max(0, state.unspawned - 1);
        }
    }

    public static void forget(UUID id) {
        STUCK.remove(id);
    }

    /** Resolves the rest of the fight without players: the loaded horde is culled and counted, then the
     *  remaining heads meet the defenders and civilians in {@link BackgroundResolution}. */
    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        List<Mob> standing = HordeSpawner.horde(level, state);
        // The larger of the loaded and recorded counts is used, so mobs in unloaded chunks are not
        // lost from the tally.
        int living = Math.max(standing.size(), state.counter("living"));
        for (Mob m : standing) HordeOrders.cull(m);
        state.counters.put("living", 0);
        int heads = HordeRoster.headsRemaining(state.wave, state.unspawned, living);
        BackgroundResolution.Step step = BackgroundResolution.resolve(
                new BackgroundResolution.Forces(heads, state.defenders, state.civilians), state.seed ^ state.wave);
        state.defenders = step.forces().defenders();
        state.civilians = step.forces().civilians();
        // a victory clears the horde and jumps to the last wave; otherwise at least one attacker remains
        state.unspawned = step.outcome() == EventOutcome.VICTORY ? 0 : Math.max(1, step.forces().attackers());
        if (step.outcome() == EventOutcome.VICTORY) state.wave = 10;
        return step.outcome();
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        // Victory: last wave reached, nothing left to spawn and none living.
        if (state.wave >= 10 && state.unspawned <= 0 && state.counter("living") <= 0)
            return Optional.of(EventOutcome.VICTORY);
        // Defeat also needs a recorded horde above zero, so an emptied square cannot count as a
        // fall.
        if (state.hold >= HOLD_TO_FALL && state.counter("living") > 0) return Optional.of(EventOutcome.DEFEAT);
        return Optional.empty();
    }

    @Override
    public Component barTitle(EventState state) {
        int remaining = Math.max(0, state.unspawned + state.counter("living"));
        return Component.translatable("murimcraft.event.horde.bar", state.wave, 10, remaining);
    }

    @Override
    public float barProgress(EventState state) {
        int remaining = state.unspawned + state.counter("living");
        // The bar fills at 30 or more remaining; for example, 15 remaining shows half full.
        return Mth.clamp(remaining / 30f, 0f, 1f);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String at = state.site.display();
        if ("start".equals(moment)) return Component.translatable("murimcraft.event.horde.start", at);
        if (moment != null && moment.startsWith("wave:"))
            return Component.translatable("murimcraft.event.horde.wave", state.wave, 10, at);
        if ("victory".equals(moment)) return Component.translatable("murimcraft.event.horde.victory", at);
        if ("defeat".equals(moment)) return Component.translatable("murimcraft.event.horde.defeat", at);
        return null;
    }

    @Override
    public List<ItemStack> rewards(EventState state, EventOutcome outcome) {
        if (outcome != EventOutcome.VICTORY) return List.of();   // only victory pays
        return List.of(new ItemStack(net.minecraft.world.item.Items.EMERALD, 12),
                new ItemStack(AlchemyItems.SPIRIT_ELIXIR.get()),
                new ItemStack(net.minecraft.world.item.Items.BREAD, 4));
    }

    @Override
    public boolean garrison() {
        return true;
    }

    @Override
    public boolean offscreen() {
        return true;
    }

    // ---------------------------------------------------------------- physical machinery

    @Override
    public void fold(EventState state, ServerLevel level) {
        List<Mob> present = HordeSpawner.horde(level, state);
        // Only overwrite the recorded count when the loaded view is at least as large.
        if (present.size() >= state.counter("living")) snapshot(state, present);
        // Culling also removes passengers and horde mounts.
        for (Mob m : present) HordeOrders.cull(m);
        // This drops stuck tracking for the whole event; the mobs it covered were just culled.
        STUCK.remove(state.id);
    }

    static void snapshot(EventState state, List<Mob> present) {
        AssaultNumbers.snapshot(state, present, m -> HordeSpawner.role(m).name());
    }

    @Override
    public void stepAbstract(EventState state, ServerLevel level) {
        if (!state.running()) return;
        List<AssaultNumbers.Body> bodies = AssaultNumbers.read(state);
        long second = state.counter("absSeconds");
        // The counter is read before the increment, so the step below sees seconds 0, 1, 2 and so
        // on.
        state.counters.put("absSeconds", (int) second + 1);
        if (!"1".equals(state.notes.get("freezeSpawn"))) {
            // New arrivals are drawn from the roster at the cursor.
            List<HordeRole> drawn = HordeRoster.decode(state.roster);
            AssaultNumbers.arrive(state, bodies, CONCURRENT, SPAWN_BUDGET, state.site.radius() + 14,
                    () -> state.cursor < drawn.size() ? drawn.get(state.cursor++).name() : null);
        }
        bodies = AssaultNumbers.step(state, bodies, second, 1.5, HordeBehavior::weight);
        AssaultNumbers.write(state, bodies);
        // Roster spent and no bodies left: the next wave begins.
        if (state.unspawned == 0 && bodies.isEmpty() && state.wave < 10) advance(state);
    }

    private static int weight(String kind) {
        // An unknown kind name weighs 1 instead of throwing.
        try { return HordeRole.valueOf(kind).weight(); } catch (IllegalArgumentException e) { return 1; }
    }

    private static HordeRole role(String name) {
        // An unknown role name falls back to ZOMBIE, so a stale reserve entry still spawns.
        try { return HordeRole.valueOf(name); } catch (IllegalArgumentException e) { return HordeRole.ZOMBIE; }
    }

    @Override
    public void materialise(EventState state, ServerLevel level) {
        AssaultNumbers.materialise(level, state, HordeSpawner.horde(level, state),
                (kind, at) -> HordeSpawner.spawnAt(level, state, role(kind), at));
    }

    @Override
    public void unloaded(EventState state, ServerLevel level, Entity body) {
        if (!(body instanceof Mob mob)
                || body.entityTags().contains(HordeOrders.MOUNT)) return;   // mounts are not kept in reserve
        List<String> reserve = AssaultNumbers.reserve(state);
        reserve.add(AssaultNumbers.entry(HordeSpawner.role(mob).name(),
                mob.getMaxHealth() <= 0 ? 1000 : Math.round(mob.getHealth() / mob.getMaxHealth() * 1000f)));
        AssaultNumbers.putReserve(state, reserve);
        // The unloaded body goes back into unspawned, so the wave cannot advance while it waits in
        // reserve.
        state.unspawned++;
    }

    // ---------------------------------------------------------------- the ratchet

    /** Loads wave {@code n}'s roster (from the seed), rewinds the spawn cursor and resets the hold. */
    public static void loadWave(EventState state, int n) {
        List<HordeRole> roster = HordeRoster.wave(n, state.seed);
        state.wave = n;
        state.roster = HordeRoster.encode(roster);
        state.cursor = 0;
        // the reserve still waiting to return counts toward this wave
        state.unspawned = roster.size() + AssaultNumbers.reserve(state).size();
        state.hold = 0;
    }

    private static void advance(EventState state) {
        loadWave(state, state.wave + 1);
        state.notes.put("moment", "wave:" + state.wave);
        // The wave number is read after loadWave, so the moment names the new wave.
        state.notes.put("freshWave", "1");
    }

    // ---------------------------------------------------------------- the march

    private static final Map<UUID, Map<UUID, Stuck>> STUCK = new HashMap<>();
    static final double MARCH = 1.5;
    static final int STUCK_LIMIT = 6;

    /** Keeps a live prey target, else takes the nearest prey, else walks toward the square. */
    private static void retarget(List<Mob> living, EventState state) {
        BlockPos sq = state.site.center();
        for (Mob m : living) {
            LivingEntity hot = m.getTarget();
            if (hot != null && hot.isAlive() && HordeOrders.prey(hot)) continue;
            LivingEntity prey = HordeOrders.nearestPrey(m, 48.0);
            if (prey != null) m.setTarget(prey);
            else HordeOrders.step(m, new Vec3(sq.getX() + 0.5, sq.getY(), sq.getZ() + 0.5));
        }
    }

    /** A mob that stops making progress (and is not fighting) is re-pathed, then nudged toward the square,
     *  and culled once it has failed {@link #STUCK_LIMIT} checks in a row. */
    private static void stuck(ServerLevel level, EventState state, List<Mob> living) {
        Map<UUID, Stuck> prior = STUCK.computeIfAbsent(state.id, k -> new HashMap<>());
        for (Mob m : living) {
            // Mobs younger than 60 ticks are skipped, so fresh spawns are not judged while they
            // leave the spawn point.
            if (m.tickCount < 60) continue;
            Stuck p = prior.get(m.getUUID());
            int fails;
            if (p == null) fails = 0;
            else {
                boolean fighting = m.getTarget() != null && m.getTarget().isAlive()
                        && m.distanceToSqr(m.getTarget()) < 16;
                double moved = (m.getX() - p.x) * (m.getX() - p.x) + (m.getZ() - p.z) * (m.getZ() - p.z);
                // Movement under 1 block in the horizontal plane since the last check counts as a
                // fail; any progress or close combat resets it to 0.
                fails = (!fighting && moved < 1.0) ? p.fails + 1 : 0;
            }
            // Escalation: a repath at 2 fails, a repath and a teleport at 4, and a cull at
            // STUCK_LIMIT.
            if (fails == 2 || fails == 4) HordeOrders.step(m, HordeOrders.aim(m, state.site.center()));
            if (fails == 4) nudge(level, m, state.site.center());
            if (fails >= STUCK_LIMIT) {
                HordeOrders.cull(m);
                prior.remove(m.getUUID());
            } else prior.put(m.getUUID(), new Stuck(m.getX(), m.getZ(), fails));
        }
    }

    /** Teleports a mob a few blocks toward the square, onto clear ground only. */
    private static void nudge(ServerLevel level, Mob m, BlockPos sq) {
        double dx = sq.getX() + 0.5 - m.getX(), dz = sq.getZ() + 0.5 - m.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 1) return;
        int nx = (int) Math.round(m.getX() + dx / len * 6), nz = (int) Math.round(m.getZ() + dz / len * 6);
        BlockPos ground = HordeSpawner.ground(level, nx, nz);
        if (ground == null) return;
        if (level.getBlockState(ground).isAir() && level.getBlockState(ground.above()).isAir())
            m.teleportTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5);
    }
}
