/*
 * Keeps farmer entities at the hamlets outside each city gate, but only while players are nearby.
 * A server tick listener runs `tick` once a second. `tick` picks out the cities that have a player
 * within range and calls `step` for each gate's hamlet. `step` folds the hamlet when nobody is
 * near; otherwise it steers live farmers and spawns farmers for empty slots. `STATES` (per-hamlet
 * key) and `OWNER` (entity UUID to key) must stay in step, so removals go through `forget`. A
 * death marks its slot as down until the hamlet's day changes.
 */
package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityExtent;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.Hamlets;
import com.syrobex.murimcraft.village.city.RingWards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.goal.Goal;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Farmers of the hamlets outside each city gate. With no player near, a hamlet
 * keeps no bodies; players within range get farmers embodied at their stand
 * points, unhomed and tagged with the hamlet key. Once nobody is near they fold
 * back, and a slot whose farmer died stays empty until the next day.
 */
public final class HamletFolk {

    /**
     * Persistent-data marker whose value is the hamlet key plus "|" and the slot number; the
     * `orphan` check only tests that the marker is present.
     */
    public static final String TAG = "murimcraft.hamlet";
    /**
     * Radius within which a player causes missing farmers to spawn; `spawn` also receives it as
     * the starting height for the ground search.
     */
    public static final int EMBODY = 80;

    /**
     * Keyed by "cityX,cityZ,GATE", as built in `step`.
     */
    private static final Map<String, State> STATES = new HashMap<>();
    /**
     * Reverse index from a farmer's UUID to its hamlet key, so death and unload events can find
     * the owning `State` without scanning.
     */
    private static final Map<UUID, String> OWNER = new HashMap<>();
    /**
     * `Long.MIN_VALUE` means no earlier tick was seen, so the first tick yields no bell or drum
     * signal.
     */
    private static long lastClock = Long.MIN_VALUE;

    private static final class State {
        /**
         * One flag per slot (0..5); true once that slot's farmer died, which blocks respawning
         * until the day changes.
         */
        final boolean[] down = new boolean[6];
        final Map<UUID, Integer> bodies = new HashMap<>();
        /**
         * Starts at `Long.MIN_VALUE` so that the first `step` always counts as a new day and
         * clears `down`.
         */
        long day = Long.MIN_VALUE;
    }

    private HamletFolk() {}

    public static void register() {
        Offscreen.register(new OffscreenSystem() {
            public String id() {
                return "hamlet";
            }

            // Clears both maps directly instead of calling `forget` per entity, because every
            // entry goes anyway.
            public void foldAll(MinecraftServer s) {
                for (State st : STATES.values())
                    for (UUID id : st.bodies.keySet()) {
                        Entity e = s.overworld().getEntity(id);
                        if (e != null) e.discard();
                    }
                STATES.clear();
                OWNER.clear();
            }

            public void onUnloaded(MinecraftServer s, Entity e) {
                forget(e.getUUID());
            }

            // Only entities that were stored and still carry `TAG` count as orphans; a stored
            // farmer is never tracked again after a reload.
            public boolean orphan(MinecraftServer s, Entity e, boolean stored) {
                return stored && e.getPersistentData().contains(TAG);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs once every 20 ticks, at the tick where the count modulo 20 is 11.
            if (e.getServer().getTickCount() % 20 == 11) tick(e.getServer().overworld());
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            if (!(e.getEntity().level() instanceof ServerLevel)) return;
            String key = OWNER.get(e.getEntity().getUUID());
            State st = key == null ? null : STATES.get(key);
            Integer slot = st == null ? null : st.bodies.get(e.getEntity().getUUID());
            if (slot == null) return;
            // Marking the slot down before forgetting the body stops `step` from respawning it
            // until `CityHours.day` moves on.
            st.down[slot] = true;
            forget(e.getEntity().getUUID());
        });
    }

    public static int bodies() {
        int n = 0;
        for (State s : STATES.values()) n += s.bodies.size();
        return n;
    }

    private static void tick(ServerLevel level) {
        // With no players, every hamlet folds. The clock still advances, so a signal that fell in
        // the empty stretch is not replayed when players return.
        if (level.players().isEmpty()) {
            if (!STATES.isEmpty()) foldAll(level);
            lastClock = level.getOverworldClockTime();
            return;
        }
        long seed = level.getSeed();
        long now = level.getOverworldClockTime();
        LifeRules.Hours h = LifeRules.get().hours();
        // The signal covers the interval from the last tick to now, so a bell or drum is reported
        // once per crossing.
        CityHours.Signal signal = lastClock == Long.MIN_VALUE ? CityHours.Signal.NONE
                : CityHours.signal(h, lastClock, now);
        double shelter = Hamlets.shelter(h, now);
        int[] allied = CitySites.alliance(seed);
        // Chebyshev reach in blocks from a player to a city position; cities farther out are
        // skipped entirely.
        int render = 760;
        for (int[] xz : CitySites.allPositions(seed)) {
            if (!close(level, xz[0], xz[1], render)) continue;
            CityExtent.Ring ring = RingWards.ring(seed, xz[0], xz[1]);
            if (!ring.placed()) continue;
            // The one city whose position equals the alliance pair gets "righteous"; every other
            // city gets "heavenly_demon".
            Identifier sect = Identifier.fromNamespaceAndPath("murimcraft",
                    xz[0] == allied[0] && xz[1] == allied[1] ? "righteous" : "heavenly_demon");
            for (Hamlets.Gate g : Hamlets.Gate.values())
                step(level, Hamlets.place(ring, g), h, now, shelter, signal, sect);
        }
        lastClock = now;
    }

    private static void step(ServerLevel level, Hamlets.Hamlet hm, LifeRules.Hours hours, long clock,
            double shelter, CityHours.Signal signal, Identifier sect) {
        // Hamlets stay alive while a player is within the `Offscreen.out(EMBODY)` radius of the
        // hut or the gate, even if nobody is within `EMBODY`.
        List<ServerPlayer> near = near(level, hm, Offscreen.out(EMBODY));
        String key = hm.cityX() + "," + hm.cityZ() + "," + hm.gate().name();
        if (near.isEmpty()) {
            State gone = STATES.remove(key);
            if (gone != null)
                for (UUID id : List.copyOf(gone.bodies.keySet()))
                    fold(level, id);
            return;
        }
        State st = STATES.computeIfAbsent(key, k -> new State());
        long day = CityHours.day(hours, clock);
        // A day change clears all six death flags, so fallen slots refill on the next `step`.
        if (st.day != day) {
            st.day = day;
            Arrays.fill(st.down, false);
        }
        if (signal == CityHours.Signal.BELL) {
            for (ServerPlayer p : near)
                p.sendSystemMessage(Component.translatable("murimcraft.city.hamlet.bell"), true);
        } else if (signal == CityHours.Signal.DRUM) {
            for (ServerPlayer p : near)
                p.sendSystemMessage(Component.translatable("murimcraft.city.hamlet.drum"), true);
        }
        // Records which slots still have a living body; this decides which slots the loop below
        // may spawn into.
        boolean[] live = new boolean[6];
        for (Map.Entry<UUID, Integer> e : List.copyOf(st.bodies.entrySet())) {
            Entity ent = level.getEntity(e.getKey());
            // An entity that is missing from the level, is not a `SectVillager`, or has died is
            // forgotten. Its slot then counts as empty and may respawn unless it is marked down.
            if (!(ent instanceof SectVillager s) || !s.isAlive()) {
                forget(e.getKey());
                continue;
            }
            int slot = e.getValue();
            live[slot] = true;
            // Walk to the slot's stand point, hurrying while shelter is only partial.
            int[] where = Hamlets.stand(hm, slot, shelter);
            if (!Offscreen.loaded(level, where[0], where[1])) continue;
            int fy = DistrictLife.stand(level, where[0], where[1],
                    Offscreen.ground(level, where[0], where[1], s.getBlockY()));
            if (fy == Integer.MIN_VALUE) continue;
            // Speed is 1.15 only while shelter lies strictly between 0 and 1 (for example 0.5); at
            // exactly 0 or 1 it is 0.7.
            s.getNavigation().moveTo(where[0] + 0.5, fy, where[1] + 0.5,
                    shelter > 0 && shelter < 1 ? 1.15 : 0.7);
        }
        // A slot is spawned only if it has no live body, did not die today, and a player is within
        // `EMBODY` of the hut or gate.
        boolean embody = !near(level, hm, EMBODY).isEmpty();
        for (int i = 0; i < 6; i++)
            if (!live[i] && !st.down[i] && embody) {
                int[] where = Hamlets.stand(hm, i, shelter);
                spawn(level, st, key, sect, i, where[0], where[1], EMBODY);
            }
    }

    private static void spawn(ServerLevel level, State st, String key, Identifier sect, int slot, int x, int z,
            int seaLevel) {
        // Each early return leaves the slot unfilled; the next `step`, a second later, tries
        // again.
        if (!Offscreen.embodiable(level, x, z)) return;
        int floor = Offscreen.ground(level, x, z, seaLevel);
        int y = DistrictLife.stand(level, x, z, floor);
        if (y == Integer.MIN_VALUE) return;
        SectVillager mob = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (mob == null) return;
        BlockPos at = new BlockPos(x, y, z);
        mob.snapTo(x + 0.5, y, z + 0.5, 0.0f, 0.0f);
        mob.setSect(sect);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        mob.setProfession(VillageProfession.FARMER);
        mob.clearHome();
        // The tag and goal are set before the entity is added to the level; the maps are updated
        // only after `addFreshEntity` succeeds.
        mob.getPersistentData().putString(TAG, key + "|" + slot);
        // Hold's `canUse` is true only while the mob has no target and is still tracked in
        // `OWNER`.
        mob.goalSelector.addGoal(4, new Hold(mob));
        if (!level.addFreshEntity(mob)) return;
        st.bodies.put(mob.getUUID(), slot);
        OWNER.put(mob.getUUID(), key);
    }

    /** Players within the radius of either the hut or the gate. */
    private static List<ServerPlayer> near(ServerLevel level, Hamlets.Hamlet hm, int radius) {
        // Uses horizontal Euclidean distance and counts a player near if they are within the
        // radius of either point.
        ArrayList<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (dist(p, hm.hutX(), hm.hutZ()) <= radius || dist(p, hm.gateX(), hm.gateZ()) <= radius)
                out.add(p);
        return out;
    }

    /**
     * Square (Chebyshev) test against `reach`; it is used only for the coarse city filter in
     * `tick`.
     */
    private static boolean close(ServerLevel level, int x, int z, int reach) {
        for (ServerPlayer p : level.players())
            if (Math.max(Math.abs(p.getBlockX() - x), Math.abs(p.getBlockZ() - z)) <= reach) return true;
        return false;
    }

    /**
     * Horizontal distance only; the Y coordinate is ignored.
     */
    private static double dist(ServerPlayer p, int x, int z) {
        double dx = p.getX() - x, dz = p.getZ() - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Folds through `fold`, so `OWNER` entries are removed too, then drops every state.
     */
    private static void foldAll(ServerLevel level) {
        for (State st : STATES.values())
            for (UUID id : List.copyOf(st.bodies.keySet()))
                fold(level, id);
        STATES.clear();
    }

    /**
     * Forgets the UUID before discarding the entity, so a removal event raised by the discard
     * finds nothing left to clean.
     */
    private static void fold(ServerLevel level, UUID id) {
        forget(id);
        Entity e = level.getEntity(id);
        if (e != null) e.discard();
    }

    /**
     * Safe to call twice or for unknown UUIDs: a missing `OWNER` entry ends the call, and a
     * missing state skips the body removal.
     */
    private static void forget(UUID id) {
        String key = OWNER.remove(id);
        if (key == null) return;
        State st = STATES.get(key);
        if (st != null) st.bodies.remove(id);
    }

    /**
     * Goal that claims the MOVE flag at priority 4 while the farmer has no target and is still
     * tracked, so the navigation that `step` sets is what moves it.
     */
    private static final class Hold extends Goal {
        private final SectVillager mob;

        Hold(SectVillager mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        public boolean canUse() {
            return mob.getTarget() == null && OWNER.containsKey(mob.getUUID());
        }
    }
}
