/*
 * Runs a siege in which a rival sect camps outside a settlement, counts down a demand phase and
 * then sends numbered waves of soldiers at it. While the site is watched, tickPhysical spawns
 * soldiers on a ring outside the site and assigns their targets. It also counts a fall clock while
 * attackers hold the centre with no defender alive. While unwatched, stepAbstract advances the
 * same counters numerically through AssaultNumbers records. fold writes live soldiers into those
 * records before the cast is culled, and materialise turns them back into entities. Throughout,
 * wave, unspawned, hold and the "demand", "living", "camp" and elder notes are the state that
 * decides bar text and outcome.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.UnitType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Event behaviour for the rival-sect siege, with its number of waves, wave size, budgets and
 * thresholds read from tuning.
 */
public final class RivalSiegeBehavior extends TunedBehavior {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "rival_siege");

    /**
     * Note key holding "1" while the elder should exist, either present or unloaded; materialise
     * reads it to decide whether to respawn him.
     */
    static final String ELDER_UP = "elderUp";

    /**
     * Note key that unloaded sets to "1" when the elder leaves the loaded level; tickPhysical
     * clears it on respawning him, and fold always clears it.
     */
    static final String ELDER_AWAY = "elderAway";

    /**
     * Passed to AssaultNumbers.step on each abstract step.
     */
    static final double MARCH = 2.0D;

    public RivalSiegeBehavior() {
        super("rival_siege");
    }

    @Override
    public SettlementEventType type() {
        // Builds one announce phase, one WAVE phase per wave sized waveSize(), then a resolve
        // phase; with defaults of 4 waves of 6 that is demands, wave_1..wave_4 at 6 each, resolve.
        int waves = waves();
        List<EventPhase> phases = new ArrayList<>();
        phases.add(new EventPhase("demands", PhaseKind.ANNOUNCE, 0));
        for (int wave = 1; wave <= waves; wave++) {
            phases.add(new EventPhase("wave_" + wave, PhaseKind.WAVE, waveSize()));
        }
        phases.add(new EventPhase("resolve", PhaseKind.RESOLVE, 0));
        return describe(ObjectiveKind.CLEAR_HOSTILES, phases,
                Set.of(ParticipantSide.ATTACKER, ParticipantSide.DEFENDER, ParticipantSide.CIVILIAN),
                "attackerSects", "defenderSects");
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        factions(state, level);
        state.wave = 0;
        state.unspawned = 0;
        // The starting defender count comes from DefenseOrders; resolveBackground later overwrites
        // it with the surviving defenders.
        state.defenders = DefenseOrders.starting(level, state);
        state.civilians = state.site.kind().backgroundCivilians;
        // Clamped to at least 1, so the demand phase always lasts at least one step and the camp
        // is always pitched before the first wave.
        state.counters.put("demand", Math.max(1, tuning.i("demandPulses", 6)));
        // The elder's name is picked from tuning using the event seed, with "Elder Han" as the
        // fallback.
        state.notes.put("elder", tuning.pick("elderNames", state.seed, "Elder Han"));
        // Sets the moment note to "start", which announcement maps to the opening line naming the
        // attacker, place and elder.
        state.notes.put("moment", "start");
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        // Nothing moves while the event is stopped or while a scripted sequence controls the cast.
        if (!state.running() || StageActors.scripted(state)) {
            return;
        }
        // In capture mode only the living count is refreshed; spawning, targeting and the fall
        // clock are all skipped.
        if (StageActors.capture(state)) {
            state.counters.put("living", soldiers(level, state));
            return;
        }
        if (state.counter("demand") > 0) {
            // Demand phase: the camp forms and the counter ticks down, then the first assault opens.
            camp(state, level);
            state.counters.put("demand", state.counter("demand") - 1);
            // When the countdown reaches 0, openAssault raises wave from 0 to 1 and fills
            // unspawned with one wave.
            if (state.counter("demand") == 0) {
                openAssault(state);
            }
            // Records state and returns, so no soldier is spawned on the tick the countdown ends;
            // spawning starts on the next tick.
            writeBack(state, level);
            return;
        }
        if ("1".equals(state.notes.get(ELDER_AWAY))
                && StageActors.count(level, state, "murimcraft.cast.elder") == 0) {
            // The elder was unloaded earlier and none is present now: put him back.
            state.notes.remove(ELDER_AWAY);
            elder(state, level);
        }
        // Spawning runs before rally, so soldiers spawned this tick already get a target or a
        // march order.
        spawnBudget(state, level);
        rally(state, level);
        int living = soldiers(level, state);
        state.counters.put("living", living);
        // The fall clock: the attackers stand on the village centre with no defender left to fight.
        boolean inSquare = false;
        net.minecraft.core.BlockPos center = state.site.center();
        for (Mob mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains("murimcraft.cast.attacker")
                    && mob.distanceToSqr(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D) <= 64.0D) {
                inSquare = true;
                break;
            }
        }
        int defenders = DefenseOrders.livingDefenders(level, state);
        // hold grows only on consecutive qualifying ticks and any other tick resets it to 0;
        // outcome calls a defeat once it reaches holdToFall (default 12).
        if (inSquare && defenders == 0 && living > 0) {
            state.hold++;
        } else {
            state.hold = 0;
        }
        // The wave < waves() guard stops a reopen after the last wave; outcome declares victory on
        // that state instead.
        if (state.unspawned == 0 && living == 0 && state.wave > 0 && state.wave < waves()) {
            // Wave wiped out: send the next one.
            openAssault(state);
        }
        writeBack(state, level);
    }

    @Override
    public boolean offscreen() {
        // Returning true keeps the siege stepping through stepAbstract while no one watches it.
        return true;
    }

    @Override
    public boolean garrison() {
        return true;
    }

    private void writeBack(EventState state, ServerLevel level) {
        // Every present soldier is recorded under the single kind "soldier", so the records always
        // match the current cast.
        AssaultNumbers.snapshot(state, soldierBodies(level, state), mob -> "soldier");
        // ELDER_UP is only recomputed once a camp exists; it stays "1" while the elder is merely
        // away, so a brief unload does not lose him.
        if ("1".equals(state.notes.get("camp"))) {
            state.notes.put(ELDER_UP, StageActors.count(level, state, "murimcraft.cast.elder") > 0
                    || "1".equals(state.notes.get(ELDER_AWAY)) ? "1" : "0");
        }
        // Defender progress is written back through DefenseOrders after the attacker snapshot.
        DefenseOrders.writeBack(level, state);
    }

    @Override
    public void fold(EventState state, ServerLevel level) {
        List<Mob> present = soldierBodies(level, state);
        // A present count below the recorded living count does not overwrite the last snapshot, so
        // bodies not yet loaded are not dropped from the records.
        if (present.size() >= state.counter("living")) {
            AssaultNumbers.snapshot(state, present, mob -> "soldier");
        }
        if (StageActors.count(level, state, "murimcraft.cast.elder") > 0) {
            // Only sets the flag, never clears it, so an elder who was up before the fold stays
            // marked for materialise.
            state.notes.put(ELDER_UP, "1");
        }
        // Cleared because the cull below removes the cast; from here the elder is restored through
        // ELDER_UP in materialise.
        state.notes.remove(ELDER_AWAY);
        for (Mob mob : StageActors.cast(level, state)) {
            HordeOrders.cull(mob);
        }
    }

    @Override
    public void stepAbstract(EventState state, ServerLevel level) {
        if (!state.running()) {
            return;
        }
        if (state.counter("demand") > 0) {
            // Unwatched demand phase: no blocks are placed, only the camp and elder flags, so
            // materialise can pitch the camp and spawn the elder later.
            state.notes.put("camp", "1");
            // putIfAbsent keeps an existing "0", so an elder known to be gone is not revived.
            state.notes.putIfAbsent(ELDER_UP, "1");
            state.counters.put("demand", state.counter("demand") - 1);
            if (state.counter("demand") == 0) {
                openAssault(state);
            }
            return;
        }
        // Unwatched: advance the assault numerically, one second per step.
        List<AssaultNumbers.Body> bodies = AssaultNumbers.read(state);
        // The step uses the second before the increment, so the first abstract step runs with
        // second 0.
        long second = state.counter("absSeconds");
        state.counters.put("absSeconds", (int) second + 1);
        // Arrivals are capped by the same concurrent and spawnBudget tunings as physical spawning,
        // at radius + 6, the base distance of the physical spawn ring; the supplier offers
        // "soldier" only while unspawned is positive and null otherwise.
        AssaultNumbers.arrive(state, bodies, tuning.i("concurrent", 8), tuning.i("spawnBudget", 2),
                state.site.radius() + 6, () -> state.unspawned > 0 ? "soldier" : null);
        bodies = AssaultNumbers.step(state, bodies, second, MARCH, kind -> 1);
        AssaultNumbers.write(state, bodies);
        // Same rule as the watched path: an emptied wave opens the next one, except after the last
        // wave.
        if (state.unspawned == 0 && bodies.isEmpty() && state.wave > 0 && state.wave < waves()) {
            openAssault(state);
        }
    }

    @Override
    public void materialise(EventState state, ServerLevel level) {
        // An unparseable attacker sect makes the factory return null for every recorded body.
        Identifier sect = Identifier.tryParse(
                state.notes.getOrDefault("attackerSect", "murimcraft:namgung"));
        AssaultNumbers.materialise(level, state, soldierBodies(level, state),
                (kind, at) -> sect == null ? null : StageActors.villager(level, state, at, sect,
                        true, null, "murimcraft.cast.mortal", "murimcraft.cast.attacker"));
        // pitch returns early once "pitched" is set, so re-pitching never duplicates the campfire
        // and banner.
        if ("1".equals(state.notes.get("camp"))) {
            // Re-pitch the camp and bring the elder back if he was up.
            pitch(state, level);
            // The elder is spawned only when flagged up and none is already present, which avoids
            // a second elder.
            if ("1".equals(state.notes.get(ELDER_UP)) && StageActors.count(level, state, "murimcraft.cast.elder") == 0) {
                elder(state, level);
            }
        }
    }

    @Override
    public void unloaded(EventState state, ServerLevel level, Entity body) {
        // The elder is not banked as a soldier; only the away flag is set, so tickPhysical can
        // respawn him.
        if (body.entityTags().contains("murimcraft.cast.elder")) {
            state.notes.put(ELDER_AWAY, "1");
            return;
        }
        // Only attackers are banked; other cast members leave no trace. This override replaces the
        // interface default, so no event-foe count is added here.
        if (!body.entityTags().contains("murimcraft.cast.attacker")) {
            return;
        }
        // Bank the soldier's remaining health (per mille) in the reserve so the wound survives the unload.
        List<String> reserve = AssaultNumbers.reserve(state);
        // Health is stored per mille, e.g. 12 of 20 health gives round(0.6 * 1000) = 600; a
        // non-Mob body or a zero max health is stored as full, 1000.
        int hp = body instanceof Mob mob && mob.getMaxHealth() > 0
                ? Math.round(mob.getHealth() / mob.getMaxHealth() * 1000) : 1000;
        reserve.add(AssaultNumbers.entry("soldier", hp));
        AssaultNumbers.putReserve(state, reserve);
        // ...and count the soldier as unspawned again.
        state.unspawned++;
    }

    /**
     * Same filter as soldiers(): attackers excluding the elder.
     */
    private List<Mob> soldierBodies(ServerLevel level, EventState state) {
        List<Mob> out = new ArrayList<>();
        for (Mob mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains("murimcraft.cast.attacker")
                    && !mob.entityTags().contains("murimcraft.cast.elder")) {
                out.add(mob);
            }
        }
        return out;
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        // The cast is culled first, so the abstract result stands in for every body still in the
        // world.
        for (Mob mob : StageActors.cast(level, state)) {
            HordeOrders.cull(mob);
        }
        // In the demand phase or before any wave, the full force counts, e.g. 4 * 6 = 24;
        // otherwise unspawned + unopened waves * waveSize + living, e.g. wave 2 of 4 with 3
        // unspawned and 2 living gives 3 + 2 * 6 + 2 = 17.
        int heads = state.counter("demand") > 0
                ? waves() * waveSize()
                : state.wave <= 0 ? waves() * waveSize()
                : state.unspawned + Math.max(0, waves() - state.wave) * waveSize() + state.counter("living");
        BackgroundResolution.Step step = BackgroundResolution.resolve(
                new BackgroundResolution.Forces(heads, state.defenders, state.civilians),
                state.seed ^ state.wave);
        state.defenders = step.forces().defenders();
        state.civilians = step.forces().civilians();
        // A non-victory keeps at least 1 unspawned, so outcome's victory check cannot pass
        // afterwards.
        state.unspawned = step.outcome() == EventOutcome.VICTORY
                ? 0
                : Math.max(1, step.forces().attackers());
        if (step.outcome() == EventOutcome.VICTORY) {
            state.wave = waves();
        }
        // living mirrors unspawned, so settled returns these survivors to the attacking garrison.
        state.counters.put("living", state.unspawned);
        return step.outcome();
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        // Victory needs the demand done, the last wave opened, and no attacker unspawned or alive;
        // wave > 0 excludes an event that never opened a wave.
        if (state.counter("demand") <= 0 && state.wave >= waves()
                && state.unspawned <= 0 && state.counter("living") <= 0 && state.wave > 0) {
            return Optional.of(EventOutcome.VICTORY);
        }
        // Victory is checked first, so a wiped last wave wins even if hold reached the threshold;
        // defeat also needs at least one attacker alive.
        if (state.hold >= tuning.i("holdToFall", 12) && state.counter("living") > 0) {
            return Optional.of(EventOutcome.DEFEAT);
        }
        return Optional.empty();
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        super.settled(state, level, outcome);
        int base = tuning.i("warScore", 20);
        // Only DEFEAT scores negative; with the default base 20 a defeat records -20 and any other
        // outcome +20.
        int score = outcome == EventOutcome.DEFEAT ? -base : base;
        WarScore.record(level, state.notes.get("attackerSect"), state.notes.get("defenderSect"),
                outcome, score, state.site.center());
        // Attackers still alive return to the attacking sect's garrison as infantry.
        String sect = state.notes.get("attackerSect");
        // Negative living counts are clamped to 0, and nothing is added to a garrison when the
        // attacker sect note is missing or empty.
        int home = Math.max(0, state.counter("living"));
        if (sect != null && !sect.isEmpty() && home > 0) {
            Garrisons.add(level, Garrisons.side(sect), UnitType.INFANTRY.id(), home);
        }
    }

    @Override
    public Component barTitle(EventState state) {
        // In the demand phase, or before any wave opens, the title shows the attacker and the
        // remaining demand count.
        if (state.counter("demand") > 0 || state.wave <= 0) {
            return line("murimcraft.event.rival_siege.bar.demand",
                    sectComponent(state, "attackerSect"), state.counter("demand"));
        }
        // Remaining counts both soldiers still to spawn and those alive.
        int remaining = Math.max(0, state.unspawned + state.counter("living"));
        return line("murimcraft.event.rival_siege.bar", state.wave, waves(), remaining);
    }

    @Override
    public float barProgress(EventState state) {
        if (state.counter("demand") > 0) {
            // Drains through the countdown, e.g. 3 of 6 pulses left gives 0.5.
            return Mth.clamp((float) state.counter("demand")
                    / Math.max(1, tuning.i("demandPulses", 6)), 0.0F, 1.0F);
        }
        // The bar drains with the current wave and refills when the next one opens.
        int remaining = state.unspawned + state.counter("living");
        // e.g. 4 remaining of a 6-soldier wave gives 0.667. Banked soldiers returned to unspawned
        // can raise the count, which the clamp caps at 1.
        return Mth.clamp((float) remaining / Math.max(1, waveSize()), 0.0F, 1.0F);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        Component attacker = sectComponent(state, "attackerSect");
        String elder = state.notes.getOrDefault("elder", "Elder Han");
        if ("start".equals(moment)) {
            return line("murimcraft.event.rival_siege.start", attacker, place, elder);
        }
        // Both "assault" and "wave:N" moments give the wave line, filled from the current
        // state.wave rather than the moment's number.
        if ("assault".equals(moment) || moment != null && moment.startsWith("wave:")) {
            return line("murimcraft.event.rival_siege.wave", state.wave, waves(), attacker, place);
        }
        if ("victory".equals(moment)) {
            return line("murimcraft.event.rival_siege.victory", attacker, place);
        }
        if ("defeat".equals(moment)) {
            return line("murimcraft.event.rival_siege.defeat", attacker, place);
        }
        // Unknown or null moments return null, which announceTo treats as silence.
        return null;
    }

    /**
     * Sets up a fixed tableau: the demand phase is skipped, wave is set to 2 (or fewer if fewer
     * waves), and a camp, elder, soldiers and guards are placed directly.
     */
    public void dress(EventState state, ServerLevel level) {
        state.counters.put("demand", 0);
        state.wave = Math.min(2, waves());
        state.unspawned = 0;
        state.hold = 0;
        net.minecraft.core.BlockPos center = state.site.center();
        // This camp sits at least 8 blocks toward +Z from the centre, its own offset rather than
        // campSpot's, and falls back to the centre when no ground is found.
        BlockPos camp = StageActors.ground(level, center.getX(),
                center.getZ() + Math.max(8, state.site.radius() / 2));
        if (camp == null) {
            camp = center;
        }
        net.minecraft.resources.Identifier attacker = Identifier.tryParse(
                state.notes.getOrDefault("attackerSect", "murimcraft:namgung"));
        net.minecraft.resources.Identifier defender = Identifier.tryParse(
                state.notes.getOrDefault("defenderSect", "murimcraft:mount_hua"));
        // Unparseable sect notes fall back to the built-in attacker and defender sects, so the
        // tableau always has both.
        if (attacker == null) {
            attacker = Identifier.fromNamespaceAndPath("murimcraft", "namgung");
        }
        if (defender == null) {
            defender = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");
        }
        StageActors.prop(level, state, camp, net.minecraft.world.level.block.Blocks.CAMPFIRE);
        StageActors.prop(level, state, camp.offset(2, 0, 0), (Block) Blocks.BANNER.red());
        StageActors.prop(level, state, camp.offset(-2, 0, 1), net.minecraft.world.level.block.Blocks.OAK_FENCE);
        // The elder commands from the camp.
        String elder = state.notes.getOrDefault("elder", "Elder Han");
        Mob commander = StageActors.villager(level, state, camp.north(), attacker, true, elder,
                "murimcraft.cast.mortal", "murimcraft.cast.attacker", "murimcraft.cast.elder");
        // Yaw 180 faces -Z, from the camp toward the village centre.
        StageActors.pose(commander, camp.north(), 180.0F, true);
        // A line of five soldiers formed up by the camp...
        for (int i = 0; i < 5; i++) {
            // Five soldiers spaced 2 apart from camp x - 4 to camp x + 4, two blocks toward the
            // village from the camp.
            BlockPos at = StageActors.ground(level, camp.getX() - 4 + i * 2, camp.getZ() - 2);
            Mob soldier = StageActors.villager(level, state, at, attacker, true, null,
                    "murimcraft.cast.mortal", "murimcraft.cast.attacker");
            StageActors.pose(soldier, at, 180.0F, true);
        }
        // ...and three of the village's own guards holding the square.
        for (int i = 0; i < 3; i++) {
            // Three guards at centre x - 2, x and x + 2, posed with yaw 0 to face +Z toward the
            // camp.
            BlockPos at = StageActors.ground(level, center.getX() - 2 + i * 2, center.getZ());
            Mob guard = StageActors.villager(level, state, at, defender, true, null);
            StageActors.pose(guard, at, 0.0F, true);
        }
        // living is recounted from the placed cast so the bar and outcome match the tableau.
        state.counters.put("living", soldiers(level, state));
    }

    private void camp(EventState state, ServerLevel level) {
        // The "camp" note makes this run once; unlike pitch, elder() has no guard of its own, so
        // this check is what prevents repeat elders.
        if ("1".equals(state.notes.get("camp"))) {
            return;
        }
        state.notes.put("camp", "1");
        pitch(state, level);
        elder(state, level);
    }

    /** Ground position just outside the village ring where the attackers' camp stands. */
    private static net.minecraft.core.BlockPos campSpot(EventState state, ServerLevel level) {
        net.minecraft.core.BlockPos center = state.site.center();
        // radius + 8 along +Z from the centre.
        return StageActors.ground(level, center.getX(), center.getZ() + state.site.radius() + 8);
    }

    /** Places the campfire and banner once; the "pitched" note keeps it from repeating. */
    private static void pitch(EventState state, ServerLevel level) {
        if ("1".equals(state.notes.get("pitched"))) {
            return;
        }
        net.minecraft.core.BlockPos at = campSpot(state, level);
        // When no ground is found, "pitched" stays unset, so a later call tries again.
        if (at == null) {
            return;
        }
        StageActors.prop(level, state, at, net.minecraft.world.level.block.Blocks.CAMPFIRE);
        StageActors.prop(level, state, at.east(), (Block) Blocks.BANNER.red());
        state.notes.put("pitched", "1");
    }

    /** Spawns the attacking elder next to the camp. */
    private static void elder(EventState state, ServerLevel level) {
        net.minecraft.core.BlockPos at = campSpot(state, level);
        net.minecraft.resources.Identifier sect = Identifier.tryParse(
                state.notes.getOrDefault("attackerSect", "murimcraft:namgung"));
        // Without a parseable attacker sect no elder is spawned.
        if (sect == null) {
            return;
        }
        StageActors.villager(level, state, at == null ? null : at.north(), sect, true,
                state.notes.get("elder"), "murimcraft.cast.mortal", "murimcraft.cast.attacker",
                "murimcraft.cast.elder");
    }

    private void openAssault(EventState state) {
        // Wave 0 (or less) opens wave 1, otherwise the next; past waves() nothing changes, so
        // extra calls after the last wave are harmless.
        int next = state.wave <= 0 ? 1 : state.wave + 1;
        if (next > waves()) {
            return;
        }
        state.wave = next;
        // Each wave starts with a full waveSize to spawn and a reset fall clock.
        state.unspawned = waveSize();
        state.hold = 0;
        // "assault" for the first wave and "wave:N" for later ones; announcement maps both to the
        // wave line.
        state.notes.put("moment", next == 1 ? "assault" : "wave:" + next);
    }

    private void spawnBudget(EventState state, ServerLevel level) {
        // room goes negative when more soldiers are alive than the cap; then budget is at most 0
        // and nothing spawns. E.g. 8 concurrent, 7 alive: budget min(2, 1) = 1.
        int room = tuning.i("concurrent", 8) - soldiers(level, state);
        int budget = Math.min(tuning.i("spawnBudget", 2), room);
        net.minecraft.resources.Identifier sect = Identifier.tryParse(
                state.notes.getOrDefault("attackerSect", "murimcraft:namgung"));
        if (sect == null) {
            return;
        }
        // state.cursor carries the ring index between ticks, so successive spawns walk around the
        // site instead of piling at one point.
        int n = state.cursor;
        while (budget > 0 && state.unspawned > 0) {
            net.minecraft.core.BlockPos at = outside(level, state, n++);
            Mob mob = StageActors.villager(level, state, at, sect, true, null,
                    "murimcraft.cast.mortal", "murimcraft.cast.attacker");
            if (mob == null) {
                // A failed spawn stops the batch; cursor was not advanced past that index, so it
                // is tried again next tick.
                break;
            }
            // A banked wound from the reserve is applied to the newly spawned soldier.
            List<String> reserve = AssaultNumbers.reserve(state);
            if (!reserve.isEmpty()) {
                // The oldest banked wound is used first, and the shortened reserve is saved back.
                AssaultNumbers.wound(mob, reserve.removeFirst());
                AssaultNumbers.putReserve(state, reserve);
            }
            state.unspawned--;
            budget--;
            // cursor is saved only after a successful spawn.
            state.cursor = n;
        }
    }

    private void rally(EventState state, ServerLevel level) {
        // This list includes the elder, who carries the attacker tag, so he also receives targets
        // and defenders can pick him.
        List<Mob> foes = new ArrayList<>();
        for (Mob mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains("murimcraft.cast.attacker")) {
                foes.add(mob);
            }
        }
        net.minecraft.core.BlockPos center = state.site.center();
        for (Mob foe : foes) {
            // A foe keeps any target that is still alive; only idle foes are retargeted.
            if (foe.getTarget() != null && foe.getTarget().isAlive()) {
                continue;
            }
            // Defenders first; failing that, a nearby player unless the event is in capture mode.
            Mob prey = nearestDefender(level, state, foe);
            if (prey != null) {
                foe.setTarget(prey);
            } else if (!StageActors.capture(state)) {
                for (ServerPlayer player : level.players()) {
                    // Takes the first qualifying player in the level's player list within 48
                    // blocks, not the nearest.
                    if (!player.isSpectator() && player.isAlive() && foe.distanceToSqr(player) < 48.0D * 48.0D) {
                        foe.setTarget(player);
                        break;
                    }
                }
            }
            // Foes with no defender or player in reach march on the centre, which feeds the fall
            // clock.
            if (foe.getTarget() == null) {
                StageActors.march(foe, center);
            }
        }
        // Defenders answer the aggro: the nearest living assailant.
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class, state.site.area().inflate(8.0D))) {
            // Attacker-tagged villagers are skipped, so the attacking sect's own villagers never
            // join the defence.
            if (!villager.isAlive() || !DefenseOrders.isDefender(villager)
                    || villager.entityTags().contains("murimcraft.cast.attacker")) {
                continue;
            }
            // Each defender targets the nearest attacker within 48 blocks; one farther away leaves
            // its target unchanged.
            Mob foe = nearest(foes, villager);
            if (foe != null) {
                villager.setTarget(foe);
            }
        }
    }

    /** Nearest living village defender within 48 blocks of the attacker. */
    private static Mob nearestDefender(ServerLevel level, EventState state, Mob from) {
        Mob best = null;
        // Starting at 48 squared means a defender farther than 48 blocks is never chosen, even
        // inside the search box.
        double bestDist = 48.0D * 48.0D;
        // Searches the site area grown by 16 blocks.
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class,
                state.site.area().inflate(16.0D))) {
            if (!villager.isAlive() || villager.entityTags().contains("murimcraft.cast.attacker")
                    || !DefenseOrders.isDefender(villager)) {
                continue;
            }
            double dist = from.distanceToSqr(villager);
            if (dist < bestDist) {
                bestDist = dist;
                best = villager;
            }
        }
        return best;
    }

    private static Mob nearest(List<Mob> foes, Mob from) {
        Mob best = null;
        // Same 48-block cap as nearestDefender; the list is not rechecked for living foes.
        double bestDist = 48.0D * 48.0D;
        for (Mob foe : foes) {
            double dist = from.distanceToSqr(foe);
            if (dist < bestDist) {
                bestDist = dist;
                best = foe;
            }
        }
        return best;
    }

    private static net.minecraft.core.BlockPos outside(ServerLevel level, EventState state, int index) {
        net.minecraft.core.BlockPos center = state.site.center();
        // Steps 0.9 radians per index, offset by seed & 5, which is one of 0, 1, 4 or 5.
        double angle = index * 0.9D + (state.seed & 5L);
        // The radius grows by 0 to 3 across four steps, e.g. site radius 20 and index 3 give 29.
        int dist = state.site.radius() + 6 + (index % 4);
        int x = center.getX() + (int) Math.round(Math.cos(angle) * dist);
        // e.g. index 3 with seed & 5 = 1: angle 3.7, so x offset round(-0.848 * 29) = -25 and z
        // offset round(-0.530 * 29) = -15.
        int z = center.getZ() + (int) Math.round(Math.sin(angle) * dist);
        return StageActors.ground(level, x, z);
    }

    /**
     * Gives the same count as soldierBodies(level, state).size() without building a list.
     */
    private int soldiers(ServerLevel level, EventState state) {
        int n = 0;
        for (Mob mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains("murimcraft.cast.attacker")
                    && !mob.entityTags().contains("murimcraft.cast.elder")) {
                n++;
            }
        }
        return n;
    }

    private int waves() {
        // At least one wave, even if tuning gives zero or less.
        return Math.max(1, tuning.i("waves", 4));
    }

    private int waveSize() {
        // At least one soldier per wave, so barProgress and wave counts never use zero.
        return Math.max(1, tuning.i("waveSize", 6));
    }

    private static Component sectComponent(EventState state, String note) {
        String raw = state.notes.getOrDefault(note, "murimcraft:namgung");
        Identifier id = Identifier.tryParse(raw);
        if (id == null) {
            return Component.literal(raw);
        }
        // A parseable sect note becomes a translation key, e.g. "murimcraft:namgung" gives
        // "sect.murimcraft.namgung"; an unparseable one is shown as its raw text.
        return Component.translatable("sect." + id.getNamespace() + "." + id.getPath());
    }
}
