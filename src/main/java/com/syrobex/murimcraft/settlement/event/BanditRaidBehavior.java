/*
 * Runs a bandit raid on a settlement in two modes. In the physical mode, spawned illager raiders
 * march in, empty nearby containers and run past an outer edge. In the abstract off-screen mode,
 * seeded rolls advance the same approach, loot and flee phase note. All progress lives in the
 * shared EventState, as counters such as living, quota, loot, escaped and kidnapped and as notes
 * such as phase, bodies and stolen. fold samples each raider into the bodies note and dismisses
 * them, stepAbstract removes samples as raiders fall, and materialise respawns raiders from what
 * remains. outcome decides on defeat when loot got away and on victory when the raiders are gone
 * with nothing taken; recover returns the stolen stacks and invented takings at the center.
 */
package com.syrobex.murimcraft.settlement.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bandit raid: raiders approach a settlement, loot nearby containers and flee with the take. Tuning numbers live in
 * {@code bandit_raid.json}.
 */
public final class BanditRaidBehavior implements SettlementEventBehavior {
    /**
     * Returned as the event id from type().
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "bandit_raid");
    /**
     * Tuning file name handed to EventTuning.load on every spec() call.
     */
    private static final String FILE = "bandit_raid.json";

    /** Active bodies, separated by ';': degrees,distance,health-permille,chief. */
    static final String BODIES = "bodies";
    /** Tag marking the bandit chief. */
    public static final String CHIEF = "murimcraft.bandit_chief";
    /**
     * Note key for the JSON list of item stacks that remember encodes and stolen decodes.
     */
    private static final String STOLEN = "stolen";

    /**
     * Callers fetch the spec here at each use instead of keeping it, so every value comes from
     * EventTuning.load at the moment it is read.
     */
    private static EventTuning.Spec spec() {
        return EventTuning.load(FILE);
    }

    @Override
    public SettlementEventType type() {
        EventTuning.Spec spec = spec();
        // The loot phase takes its number from the tuning key loot, which defaults to 6; the other
        // four phases use fixed numbers.
        List<EventPhase> phases = List.of(
                new EventPhase("announce", PhaseKind.ANNOUNCE, 0),
                new EventPhase("approach", PhaseKind.OBJECTIVE, 1),
                new EventPhase("loot", PhaseKind.OBJECTIVE, spec.number("loot", 6)),
                new EventPhase("flee", PhaseKind.OBJECTIVE, 1),
                new EventPhase("resolve", PhaseKind.RESOLVE, 0));
        return new SettlementEventType(
                ID,
                ObjectiveKind.LOOT_AND_ESCAPE,
                phases,
                Set.of(ParticipantSide.ATTACKER, ParticipantSide.DEFENDER, ParticipantSide.CIVILIAN),
                Optional.of("bandit"),
                Optional.empty(),
                spec.trigger()
        );
    }

    @Override
    public int weightFor(SettlementKind kind) {
        return spec().weightFor(kind);
    }

    @Override
    public boolean rollsNow(boolean night) {
        return rollsAt(spec().nightOnly(), night);
    }

    /** A raid rolls only when its night-only setting matches the time of day. */
    static boolean rollsAt(boolean nightOnly, boolean night) {
        // This is an equality test, so a raid whose night-only setting is false rolls only by day,
        // not at any hour. For example, nightOnly false and night true gives false.
        return nightOnly == night;
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        EventTuning.Spec spec = spec();
        // The raider count and the loot quota are both tiered by settlement kind, and each
        // defaults to 6.
        int bandits = spec.tier(state.site.kind(), "bandits", 6);
        // Every planned raider starts as owed; tickPhysical and stepAbstract draw this count down.
        state.unspawned = bandits;
        state.counters.put("quota", spec.tier(state.site.kind(), "loot", 6));
        state.counters.put("loot", 0);
        state.counters.put("living", bandits);
        state.defenders = DefenseOrders.starting(level, state);
        state.civilians = state.site.kind().backgroundCivilians;
        // Raids open in approach, which tickPhysical, stepAbstract and materialise all read as the
        // fallback phase.
        state.notes.put("phase", "approach");
        state.notes.put("moment", "start");
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        // Does nothing once the event has stopped or while EventActors reports it as scripted.
        if (!state.running() || EventActors.scripted(state)) {
            return;
        }
        EventTuning.Spec spec = spec();
        // Spawn at most a few raiders per pulse.
        for (int budget = spec.number("spawn", 2); budget > 0 && state.unspawned > 0; budget--) {
            // Only the last owed raider can be the chief, and the chief counter stops a second
            // chief when raiders become owed again. With 6 bandits, the sixth spawn is the chief.
            boolean chief = state.unspawned == 1 && state.counter("chief") == 0;
            BlockPos at = EventActors.ring(level, state, state.cursor, 12);
            Mob mob = spawnOne(level, state, at, chief);
            // The cursor advances even when the spawn fails, so the next attempt uses a fresh ring
            // spot. spawnOne read the cursor before this increment to pick the raider type.
            state.cursor++;
            if (mob == null) {
                // A failed spawn ends this pulse's spawning and leaves unspawned unchanged, so
                // that raider is tried again next pulse.
                break;
            }
            state.unspawned--;
            if (chief) {
                state.counters.put("chief", 1);
            }
        }

        List<Mob> living = EventActors.present(level, state);
        String phase = state.notes.getOrDefault("phase", "approach");
        boolean inYard = false;
        BlockPos center = state.site.center();
        for (Mob mob : living) {
            if (EventActors.inside(state.site, mob.blockPosition())) {
                inYard = true;
            }
            // Each raider acts on the phase read before this pulse's transition below.
            work(level, state, mob, phase, spec);
        }

        // Entering the settlement starts the loot; a full take or the loot timeout sends them fleeing.
        if (inYard && "approach".equals(phase)) {
            phase = "loot";
            state.notes.put("phase", phase);
        }
        if ("loot".equals(phase)) {
            // lootPulses is shared with stepAbstract, so time spent in either mode counts toward
            // the timeout. Because the test is strictly greater, a lootTime of 24 starts the
            // flight on the 25th loot pulse.
            state.counters.merge("lootPulses", 1, Integer::sum);
            int quota = state.counter("quota");
            if (state.counter("loot") >= quota
                    || state.counter("lootPulses") > spec.number("lootTime", 24)) {
                phase = "flee";
                state.notes.put("phase", phase);
            }
        }
        // Raiders leave once they are this far from the center. For example, a radius of 30 with
        // the default flee of 18 puts the edge at 48 blocks.
        double edge = state.site.radius() + spec.number("flee", 18);
        for (Mob mob : List.copyOf(living)) {
            if (!"flee".equals(phase)) {
                continue;
            }
            double dx = mob.getX() - center.getX();
            double dz = mob.getZ() - center.getZ();
            // Comparing squared distances avoids a square root. Raiders still inside the edge keep
            // running.
            if (dx * dx + dz * dz < edge * edge) {
                continue;
            }
            // Raiders past the edge are gone; only those carrying loot count as escaped.
            if (state.counter("loot") <= 0) {
                HordeOrders.cull(mob);
                continue;
            }
            // The captive is checked before the escape is counted, so a captive close to the
            // escaping raider is recorded as kidnapped.
            noteCaptive(level, state, mob);
            state.counters.merge("escaped", 1, Integer::sum);
            HordeOrders.cull(mob);
        }
        // The raiders are listed again after the culls, so snapshot samples only those still
        // standing and resets living to their count.
        living = EventActors.present(level, state);
        snapshot(state, living);
        DefenseOrders.writeBack(level, state);
        // Every raider fell before any escaped: return what they had taken.
        if (living.isEmpty() && state.unspawned <= 0 && state.counter("escaped") <= 0 && state.counter("loot") > 0) {
            recover(level, state);
        }
        DefenseOrders.rally(level, state);
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        // Owed raiders plus those present make up the force. If both are zero, the living counter
        // stands in, with a floor of 1.
        int bandits = state.unspawned + EventActors.present(level, state).size();
        if (bandits <= 0) {
            bandits = java.lang.Math.max(1, state.counter("living"));
        }
        EventActors.dismiss(level, state);

        // Enough defenders hold the settlement outright.
        int defenders = state.defenders;
        // Ties go to the defenders: 4 defenders against 4 bandits is a victory, and recover
        // returns anything already taken.
        if (defenders >= bandits) {
            recover(level, state);
            state.counters.put("loot", 0);
            state.counters.put("escaped", 0);
            state.counters.put("living", 0);
            state.unspawned = 0;
            return EventOutcome.VICTORY;
        }

        // The recorded take is at least half the quota and at least 1. For example, a quota of 6
        // with 2 looted records 3.
        int loot = java.lang.Math.max(1, java.lang.Math.max(state.counter("loot"), state.counter("quota") / 2));
        state.counters.put("loot", loot);
        state.counters.put("escaped", bandits); // every bandit got away
        // The number kidnapped is capped by the civilians left, so a settlement with no civilians
        // loses none.
        int taken = java.lang.Math.min(state.civilians, spec().number("kidnap", 1));
        state.counters.put("kidnapped", taken);
        state.civilians = java.lang.Math.max(0, state.civilians - taken);
        // The garrison loses one defender on a defeat.
        state.defenders = java.lang.Math.max(0, defenders - 1);
        state.counters.put("living", 0);
        state.unspawned = 0;
        return EventOutcome.DEFEAT;
    }

    @Override
    public boolean offscreen() {
        return true;
    }

    @Override
    public boolean garrison() {
        return true;
    }

    @Override
    public void fold(EventState state, ServerLevel level) {
        List<Mob> present = EventActors.present(level, state);
        // Only re-sample bodies when at least as many stand as the count expects.
        if (present.size() >= state.counter("living")) {
            snapshot(state, present);
        }
        // Keeps the phase that held at fold time; materialise uses it to choose where fleeing
        // raiders restart.
        state.notes.put("foldPhase", state.notes.getOrDefault("phase", "approach"));
        // Resets the abstract pulse timer so stepAbstract's phase durations start counting from
        // the fold.
        state.counters.put("absT", 0);
        EventActors.dismiss(level, state);
    }

    static void snapshot(EventState state, List<Mob> present) {
        BlockPos c = state.site.center();
        StringBuilder bodies = new StringBuilder();
        int n = 0;
        for (Mob mob : present) {
            // Offsets are measured from the middle of the center block, not from its corner.
            double dx = mob.getX() - (c.getX() + 0.5);
            double dz = mob.getZ() - (c.getZ() + 0.5);
            // Health is stored in thousandths and clamped to 1..1000, with zero max health stored
            // as full. For example, 12 of 24 health is 500.
            int hp = mob.getMaxHealth() <= 0 ? 1000
                    : java.lang.Math.max(1, java.lang.Math.min(1000, Math.round(mob.getHealth() / mob.getMaxHealth() * 1000)));
            if (n++ > 0) {
                bodies.append(';');
            }
            // The bearing is atan2(dz, dx) in whole degrees, so 0 points along +x and 90 along +z.
            // For example, a raider 3 blocks along +x and 4 along +z is stored as 53,5.
            bodies.append(Math.round(Math.toDegrees(Math.atan2(dz, dx)))).append(',')
                    .append(Math.round(Math.hypot(dx, dz))).append(',')
                    .append(hp).append(',')
                    .append(chief(mob) ? 1 : 0);
        }
        // living becomes the number of raiders sampled.
        state.counters.put("living", n);
        state.notes.put(BODIES, bodies.toString());
    }

    @Override
    public void stepAbstract(EventState state, ServerLevel level) {
        if (!state.running()) {
            return;
        }
        EventTuning.Spec spec = spec();
        // Off-screen, every unspawned raider joins the living count at once.
        if (state.unspawned > 0) {
            state.counters.merge("living", state.unspawned, Integer::sum);
            state.unspawned = 0;
        }

        String phase = state.notes.getOrDefault("phase", "approach");
        // absT counts pulses spent in the current phase, because enter resets it to 0.
        int t = state.counter("absT") + 1;
        state.counters.put("absT", t);
        int bandits = state.counter("living");
        int defenders = Math.max(0, state.defenders);
        // absSeconds is never reset here, so each pulse feeds a new value into roll and draws
        // fresh numbers.
        long second = state.counter("absSeconds");
        state.counters.put("absSeconds", (int) second + 1);

        if ("approach".equals(phase)) {
            // Approach lasts absApproach pulses, which defaults to 6, before the raiders start
            // looting.
            if (t >= spec.number("absApproach", 6)) {
                enter(state, "loot");
            }
        } else if ("loot".equals(phase)) {
            state.counters.merge("lootPulses", 1, Integer::sum);
            int quota = java.lang.Math.max(1, state.counter("quota"));
            // The chance of a take rises with the raiders' share of the fighters.
            if (bandits > 0 && state.counter("loot") < quota && roll(state, second, 1) < 1000L * bandits / (bandits + defenders)) {
                state.counters.put("loot", state.counter("loot") + 1);
                // Abstract takes carry no real items; they are counted as invented so that recover
                // can return them as emeralds.
                state.counters.merge("invented", 1, Integer::sum);
            }
            if (state.counter("loot") >= quota || state.counter("lootPulses") > spec.number("lootTime", 24)) {
                enter(state, "flee");
            }
        } else if ("flee".equals(phase) && t >= spec.number("absFlee", 6)) {
            if (state.counter("loot") > 0 && bandits > 0) {
                state.counters.merge("escaped", bandits, Integer::sum);
                int taken = java.lang.Math.min(state.civilians, spec.number("kidnap", 1));
                if (state.counter("kidnapped") <= 0 && taken > 0) {
                    state.counters.put("kidnapped", taken);
                    state.civilians = java.lang.Math.max(0, state.civilians - taken);
                }
            }
            // The raiders are cleared whatever happened, and their samples are dropped, so
            // materialise has nothing left to respawn.
            bandits = 0;
            state.counters.put("living", 0);
            state.notes.put(BODIES, "");
        }

        // Once in contact, each pulse may cost the raiders a body and the defenders a man.
        if (bandits > 0 && !"approach".equals(phase)) {
            // Uses roll purpose 2, and the chance is capped at 900. For example, 2 defenders
            // against 4 bandits gives 250, while 8 against 2 caps at 900. dropBody, using purpose
            // 4, removes one random sample so it is not respawned.
            if (defenders > 0 && roll(state, second, 2) < java.lang.Math.min(900L, 500L * defenders / bandits)) {
                bandits--;
                state.counters.put("living", bandits);
                dropBody(state, roll(state, second, 4));
            }
            // Uses roll purpose 3, with the bandit count already lowered by the kill above. For
            // example, 4 bandits against 2 defenders gives 300, and the cap is 600. Only one
            // defender can be lost per pulse.
            if (defenders > 0 && roll(state, second, 3) < java.lang.Math.min(600L, 150L * bandits / defenders)) {
                state.defenders = defenders - 1;
            }
        }
        // Every raider fell before any escaped: return what they had taken.
        if (bandits <= 0 && state.counter("escaped") <= 0 && state.counter("loot") > 0) {
            recover(level, state);
        }
    }

    private static void enter(EventState state, String phase) {
        state.notes.put("phase", phase);
        // Resetting absT makes each phase's duration count from its entry.
        state.counters.put("absT", 0);
    }

    /** A deterministic roll in [0, 1000): the same seed, second and purpose give the same result. */
    static long roll(EventState state, long second, int purpose) {
        // Mixes the seed, the second and the purpose through xor-shift and multiply rounds. The +1
        // keeps second 0 from adding nothing to the mix.
        long h = state.seed ^ ((second + 1L) * 0x9E3779B97F4A7C15L) ^ ((long) purpose * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        // floorMod keeps the result in 0..999 even when h is negative.
        return Math.floorMod(h ^ (h >>> 31), 1000L);
    }

    private static void dropBody(EventState state, long pick) {
        String bodies = state.notes.getOrDefault(BODIES, "");
        if (bodies.isEmpty()) {
            return;
        }
        List<String> list = new ArrayList<>(List.of(bodies.split(";")));
        // pick comes from roll and is never negative, so pick modulo the list size is always a
        // valid index.
        list.remove((int) (pick % list.size()));
        state.notes.put(BODIES, String.join(";", list));
    }

    @Override
    public void materialise(EventState state, ServerLevel level) {
        EventTuning.Spec spec = spec();
        String phase = state.notes.getOrDefault("phase", "approach");
        String foldPhase = state.notes.getOrDefault("foldPhase", phase);
        int t = state.counter("absT");
        double radius = state.site.radius();
        BlockPos c = state.site.center();
        String[] bodies = state.notes.getOrDefault(BODIES, "").isEmpty() ? new String[0]
                : state.notes.get(BODIES).split(";");
        // Adopt raiders already present instead of spawning over them; cull any beyond the living count.
        List<Mob> already = EventActors.present(level, state);
        int want = state.counter("living");
        // Present raiders beyond the living count are culled. For example, with want 3 and 5
        // present, the raiders at indices 3 and 4 go.
        for (int i = want; i < already.size(); i++) {
            HordeOrders.cull(already.get(i));
        }
        // Adopted raiders use up the first samples, so the i-th new raider reads sample standing +
        // i.
        int standing = Math.min(want, already.size());
        int living = want - standing;
        int spawned = standing;
        for (int i = 0; i < living; i++) {
            double bearing;
            double d0;
            int hp = 1000;
            boolean chief = false;
            if (standing + i < bodies.length) {
                String[] f = bodies[standing + i].split(",");
                bearing = Math.toRadians(Double.parseDouble(f[0]));
                d0 = Double.parseDouble(f[1]);
                hp = Integer.parseInt(f[2]);
                chief = f.length > 3 && "1".equals(f[3]);
            } else {
                // No recorded sample: spread the body just outside the rim.
                bearing = (state.cursor + i) * 0.9 + (state.seed & 7);
                d0 = radius + 12;
            }
            double d;
            switch (phase) {
                // Approaching raiders come 2 blocks closer per abstract pulse but stop at 0.8 of
                // the radius. For example, with d0 40, t 6 and radius 30, the raider is placed at
                // max(24, 28), which is 28.
                case "approach" -> d = java.lang.Math.max(radius * 0.8, d0 - 2.0 * t);
                case "loot" -> d = java.lang.Math.min(d0, radius * 0.6); // within the yard
                default -> {
                    // Raiders folded while fleeing restart at their sampled distance, and others
                    // start from the loot distance; either way they then move 3 blocks out per
                    // pulse. For example, folded in loot with d0 10, t 4 and radius 30, the raider
                    // is placed at 22.
                    double leg = "flee".equals(foldPhase) ? d0 : java.lang.Math.min(d0, radius * 0.6);
                    d = leg + 3.0 * t;
                }
            }
            // The distance is capped at the flee edge, so no raider is placed beyond the point
            // where tickPhysical would cull it.
            d = Math.min(d, radius + spec.number("flee", 18));
            BlockPos spot = EventActors.ground(level, c.getX() + (int) Math.round(Math.cos(bearing) * d),
                    c.getZ() + (int) Math.round(Math.sin(bearing) * d));
            // A body that cannot be placed stays owed as unspawned.
            Mob mob = spot == null ? null : spawnOne(level, state, spot, chief);
            if (mob == null) {
                state.unspawned++;
                continue;
            }
            // Restores the sampled share of max health, with a floor of 1. A chief gets
            // chiefHealth from dress first and is then scaled, so 500 of 80 gives 40.
            if (hp < 1000) {
                mob.setHealth(Math.max(1F, mob.getMaxHealth() * hp / 1000F));
            }
            spawned++;
        }
        // living becomes the number actually standing; the bodies that failed are now owed, and
        // tickPhysical's spawn loop places them later on its ring.
        state.counters.put("living", spawned);
        // The samples are cleared once used, so a later materialise cannot spawn the same bodies
        // twice.
        state.notes.put(BODIES, "");
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        // No outcome is decided while any raider is owed or counted as alive.
        boolean gone = state.unspawned <= 0 && state.counter("living") <= 0;
        if (!gone) {
            return Optional.empty();
        }
        if (state.counter("escaped") > 0 && state.counter("loot") > 0) {
            return Optional.of(EventOutcome.DEFEAT);
        }
        if (state.counter("loot") <= 0 && state.counter("escaped") <= 0) {
            return Optional.of(EventOutcome.VICTORY);
        }
        // Remaining cases, such as loot held with no escape, stay undecided. recover zeroes loot,
        // which later allows a victory.
        return Optional.empty();
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        if (outcome == EventOutcome.VICTORY) {
            // Victory passes 0, 6, 0. Defeat passes the negated kidnapped count, -16, and the
            // negated loot with a floor of 1; for example, loot 4 with 1 kidnapped passes -1, -16,
            // -4.
            SettlementStanding.get(level).apply(state.site, 0, 6, 0);
        } else if (outcome == EventOutcome.DEFEAT) {
            int people = state.counter("kidnapped");
            SettlementStanding.get(level).apply(state.site, -people, -16, -java.lang.Math.max(1, state.counter("loot")));
        }
    }

    @Override
    public Component barTitle(EventState state) {
        return Component.translatable("murimcraft.event.bandit.bar",
                state.site.display(), state.counter("loot"));
    }

    @Override
    public float barProgress(EventState state) {
        int quota = java.lang.Math.max(1, state.counter("quota"));
        // The quota floor of 1 avoids dividing by zero. For example, 3 looted of 6 shows 0.5.
        return Mth.clamp((float) state.counter("loot") / quota, 0.0F, 1.0F);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        if ("start".equals(moment)) {
            return Component.translatable("murimcraft.event.bandit.start", place);
        } else if ("victory".equals(moment)) {
            return Component.translatable("murimcraft.event.bandit.victory", place);
        } else if ("defeat".equals(moment)) {
            return Component.translatable("murimcraft.event.bandit.defeat", place);
        }
        // Moments other than start, victory and defeat have no message.
        return null;
    }

    @Override
    public List<ItemStack> rewards(EventState state, EventOutcome outcome) {
        if (outcome != EventOutcome.VICTORY) {
            return List.of();
        }
        // Only a victory pays: bounty emeralds, defaulting to 10, plus 4 bread.
        return List.of(new ItemStack(Items.EMERALD, spec().number("bounty", 10)), new ItemStack(Items.BREAD, 4));
    }

    public static net.minecraft.world.entity.Mob spawnOne(ServerLevel level, EventState state, BlockPos at, boolean chief) {
        // A chief is a vindicator. Other raiders are vindicators on an even cursor and pillagers
        // on an odd one. materialise does not advance the cursor, so the non-chief raiders it
        // places in one call share a type.
        EntityType<? extends AbstractIllager> type = chief || state.cursor % 2 == 0
                ? EntityTypes.VINDICATOR
                : EntityTypes.PILLAGER;
        return EventActors.spawn(level, state, type, at, true, mob -> dress(mob, chief, spec()));
    }

    private static void dress(Mob mob, boolean chief, EventTuning.Spec spec) {
        // Chiefs and vindicators carry the dao; pillagers carry the jian.
        ItemStack weapon = new ItemStack((chief || mob.getType() == EntityTypes.VINDICATOR)
                ? MurimItems.DAO.get() : MurimItems.JIAN.get());
        mob.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        // The weapon has a 5% drop chance.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.05F);
        mob.setCustomName(Component.translatable(chief
                ? "murimcraft.event.bandit.chief" : "murimcraft.event.bandit.raider"));
        mob.setCustomNameVisible(true);
        if (chief) {
            // The tag is what chief() checks, so tickPhysical and snapshot can find the chief
            // after a reload.
            mob.addTag(CHIEF);
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GOLDEN_HELMET));
            AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                // Both the base value and the current health are set, so the chief starts at full
                // health, 80 by default.
                health.setBaseValue(spec.number("chiefHealth", 80));
                mob.setHealth(spec.number("chiefHealth", 80));
            }
            AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) {
                damage.setBaseValue(8.0D);
            }
        }
        AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
        // Follow range is raised to 40 when below it and is never lowered.
        if (follow != null && follow.getBaseValue() < 40.0D) {
            follow.setBaseValue(40.0D);
        }
        if (mob instanceof PathfinderMob path) {
            // Ties the raider's home to its spawn spot with a radius of 96 blocks.
            path.setHomeTo(mob.blockPosition(), 96);
        }
    }

    private static void work(ServerLevel level, EventState state, Mob mob, String phase, EventTuning.Spec spec) {
        BlockPos center = state.site.center();
        LivingEntity target = mob.getTarget();
        // The raider picks new prey within 32 blocks when it has no target, its target is dead, or
        // its target is tagged as an event foe.
        if (target == null || !target.isAlive() || target.entityTags().contains("murimcraft.event_foe")) {
            LivingEntity prey = nearestPrey(mob, 32.0D);
            if (prey != null) {
                mob.setTarget(prey);
            }
        }
        boolean yard = EventActors.inside(state.site, mob.blockPosition());
        // Fleeing raiders head straight out from the center, 10 blocks past the cull edge, so they
        // are sure to cross it.
        if ("flee".equals(phase)) {
            double dx = mob.getX() - center.getX();
            double dz = mob.getZ() - center.getZ();
            double len = Math.hypot(dx, dz);
            // A raider almost on the center uses length 1, which avoids dividing by a value near
            // zero.
            if (len < 0.5) {
                len = 1.0;
            }
            double reach = state.site.radius() + spec.number("flee", 18) + 10;
            EventActors.march(mob, new Vec3(center.getX() + dx / len * reach, mob.getY(), center.getZ() + dz / len * reach), 1.15);
        } else if (!yard) {
            // Raiders outside the yard that are not fleeing march on the middle of the center
            // block.
            EventActors.march(mob, new Vec3(center.getX() + 0.5, center.getY(), center.getZ() + 0.5), 1.05);
        }

        // Inside the yard, take real items from nearby containers until the quota is met.
        if (yard && !"flee".equals(phase)) {
            int quota = java.lang.Math.max(1, state.counter("quota"));
            if (state.counter("loot") < quota) {
                List<ItemStack> taken = new ArrayList<>();
                // Asks only for what the quota still lacks, and stealNearby caps each raider at 4
                // items per pulse.
                int got = stealNearby(level, mob, quota - state.counter("loot"), taken);
                // The real stacks taken are saved in the stolen note so that recover can return
                // them exactly.
                remember(level, state, taken);
                // Nothing found: count an invented take every other pulse so the raid still progresses.
                if (got == 0 && PulseClock.everyOtherPulse(level.getGameTime())) {
                    got = 1;
                    state.counters.merge("invented", 1, Integer::sum);
                }
                if (got > 0) {
                    // The take is clamped to the quota, so several raiders in one pulse cannot
                    // push loot past it.
                    state.counters.put("loot", java.lang.Math.min(quota, state.counter("loot") + got));
                }
            }
        }

        // The chief drags a nearby villager away.
        if (chief(mob)) {
            drag(level, state, mob);
        }

        // Raiders in the yard strike the villager they target, unless it is a defender or essential.
        if (yard && mob.getTarget() instanceof SectVillager villager
                && !DefenseOrders.isDefender(villager)
                && villager.distanceToSqr(mob) < 6.0
                && !EssentialResidents.essential(villager)) {
            // Deals 4 damage as a mob attack from the raider.
            villager.hurtServer(level, level.damageSources().mobAttack(mob), 4.0F);
        }
    }

    static boolean chief(Mob mob) {
        // Any mob with 60 or more max health counts, even without the tag; a chief at the default
        // chiefHealth of 80 qualifies.
        return mob.entityTags().contains(CHIEF) || mob.getMaxHealth() >= 60.0F;
    }

    private static void drag(ServerLevel level, EventState state, Mob chief) {
        // kidnapLock makes the choice of victim a one-time event; after it, the chief only leads
        // the captive along.
        if (state.counter("kidnapLock") == 1) {
            followCaptive(level, state, chief);
            return;
        }
        SectVillager victim = null;
        // The limit of 16 is a squared distance, so the victim must be within 4 blocks; defenders
        // and dead villagers are passed over.
        double best = 16.0D;
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class, chief.getBoundingBox().inflate(4.0D))) {
            if (!villager.isAlive() || DefenseOrders.isDefender(villager)) {
                continue;
            }
            double dist = chief.distanceToSqr(villager);
            if (dist < best) {
                best = dist;
                victim = villager;
            }
        }
        if (victim == null) {
            return;
        }
        // The captive's UUID is read by followCaptive and noteCaptive and removed by recover.
        state.notes.put("captive", victim.getStringUUID());
        state.counters.put("kidnapLock", 1);
        // The goal is added at priority 0 so that DragGoal runs ahead of the villager's other
        // goals.
        victim.goalSelector.addGoal(0, new DragGoal(victim, chief));
    }

    private static void followCaptive(ServerLevel level, EventState state, Mob chief) {
        String id = state.notes.get("captive");
        if (id == null) {
            return;
        }
        if (level.getEntity(UUID.fromString(id)) instanceof Mob captive && captive.isAlive()) {
            // The captive is pulled along only when more than 2 blocks (4 squared) from the chief.
            if (captive.distanceToSqr(chief) > 4.0D) {
                EventActors.march(captive, chief.position(), 1.1D);
            }
        }
    }

    private static void noteCaptive(ServerLevel level, EventState state, Mob mob) {
        String id = state.notes.get("captive");
        // Only one kidnap is recorded, and only after a captive has been chosen.
        if (id == null || state.counter("kidnapped") > 0) {
            return;
        }
        if (level.getEntity(UUID.fromString(id)) instanceof Mob captive && captive.isAlive()) {
            // The captive must be within 4 blocks (16 squared) of the escaping raider, and
            // essential residents are never taken.
            if (captive.distanceToSqr(mob) > 16.0D) {
                return; // too far from the escaping raider
            }
            if (EssentialResidents.essential(captive)) {
                return;
            }
            state.counters.put("kidnapped", 1);
            // The captive is removed from the world and counted as kidnapped.
            captive.discard();
            return;
        }
    }

    /** Drops the stolen items and invented emeralds at the settlement center and clears the take. */
    static void recover(ServerLevel level, EventState state) {
        BlockPos center = state.site.center();
        // Nothing drops unless loot was taken and the center chunk is loaded; the counters and
        // notes below are cleared either way.
        if (state.counter("loot") > 0 && level.hasChunkAt(center)) {
            // Real items are returned exactly; invented takings come back as emeralds.
            List<ItemStack> goods = new ArrayList<>(stolen(level, state));
            // Invented takes come back as at most one stack of 64 emeralds.
            int invented = java.lang.Math.min(64, state.counter("invented"));
            if (invented > 0) {
                goods.add(new ItemStack(Items.EMERALD, invented));
            }
            for (ItemStack stack : goods) {
                // Each stack drops one block above the middle of the center block.
                ItemEntity drop = new ItemEntity(level, center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5, stack);
                level.addFreshEntity(drop);
            }
        }
        state.counters.put("loot", 0);
        state.counters.remove("invented");
        state.notes.remove(STOLEN);
        state.notes.remove("captive");
    }

    /**
     * Takes up to four items from containers, chested donkeys and container entities near the mob.
     *
     * @return how much was actually taken.
     */
    public static int stealNearby(ServerLevel level, Mob mob) {
        return stealNearby(level, mob, 4, new ArrayList<>());
    }

    /** As above, capped at {@code cap} (at most four), adding the taken stacks to {@code into}. */
    public static int stealNearby(ServerLevel level, Mob mob, int cap, List<ItemStack> into) {
        // The cap is clamped to 0..4, so a cap of -2 takes nothing and a cap of 9 takes 4.
        int limit = Math.min(4, Math.max(0, cap));
        int taken = 0;
        BlockPos origin = mob.blockPosition();
        // Block containers within a couple of blocks.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-2, -1, -2), origin.offset(2, 2, 2))) {
            if (taken >= limit) {
                break;
            }
            if (level.getBlockEntity(pos) instanceof Container container) {
                taken += steal(container, limit - taken, into);
            }
        }
        // Chested donkeys.
        AABB box = mob.getBoundingBox().inflate(3.0);
        for (Donkey donkey : level.getEntitiesOfClass(Donkey.class, box)) {
            if (taken >= limit) {
                break;
            }
            if (!donkey.hasChest()) {
                continue;
            }
            taken += steal(donkey.getInventory(), limit - taken, into);
        }
        // Other container entities, never players.
        for (Entity entity : level.getEntities(mob, box, e -> e instanceof Container && !(e instanceof Player))) {
            if (taken >= limit) {
                break;
            }
            taken += steal((Container) entity, limit - taken, into);
        }
        return taken;
    }

    /** Takes up to {@code cap} items, emeralds first; returns how many left the container. */
    private static int steal(Container container, int cap, List<ItemStack> into) {
        if (cap <= 0) {
            return 0;
        }
        int taken = 0;
        // Emerald stacks are emptied first, and other items fill only what remains of the cap.
        taken += take(container, cap, true, into);
        if (taken < cap) {
            taken += take(container, cap - taken, false, into);
        }
        if (taken > 0) {
            // Marks the container changed only when something actually left it.
            container.setChanged();
        }
        return taken;
    }

    /** One pass over one kind of stack: emeralds if {@code gems}, everything else otherwise. */
    private static int take(Container container, int cap, boolean gems, List<ItemStack> into) {
        int taken = 0;
        for (int i = 0; i < container.getContainerSize() && taken < cap; i++) {
            ItemStack stack = container.getItem(i);
            // Stacks pass when their emerald status matches gems, so the two passes in steal never
            // take the same stack.
            if (stack.isEmpty() || gems != stack.is(Items.EMERALD)) {
                continue;
            }
            int n = Math.min(stack.getCount(), cap - taken);
            // The copy is made before shrink, so the record holds the n items removed rather than
            // what is left behind.
            into.add(stack.copyWithCount(n));
            stack.shrink(n);
            taken += n;
        }
        return taken;
    }

    /** What this event has actually carried off, read back from the one place it was written down. */
    static List<ItemStack> stolen(ServerLevel level, EventState state) {
        String raw = state.notes.get(STOLEN);
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        try {
            // Decodes the list and drops empty stacks; malformed JSON that throws gives an empty
            // list.
            return ItemStack.OPTIONAL_CODEC.listOf().parse(ops, JsonParser.parseString(raw)).result()
                    .orElse(List.of()).stream().filter(s -> !s.isEmpty()).toList();
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    private static void remember(ServerLevel level, EventState state, List<ItemStack> taken) {
        if (taken.isEmpty()) {
            return;
        }
        List<ItemStack> all = new ArrayList<>();
        for (ItemStack stack : stolen(level, state)) {
            // Works on copies so grow below changes only the list about to be encoded.
            all.add(stack.copy());
        }
        // Merge each taken stack into a matching one that still has room, else add it as a new entry.
        for (ItemStack stack : taken) {
            ItemStack merged = null;
            for (ItemStack have : all) {
                // Stacks merge only when the sum fits one stack. For example, 60 plus 8 of a
                // 64-stack item becomes a new entry.
                if (ItemStack.isSameItemSameComponents(have, stack)
                        && have.getCount() + stack.getCount() <= have.getMaxStackSize()) {
                    merged = have;
                    break;
                }
            }
            if (merged != null) {
                merged.grow(stack.getCount());
            } else {
                all.add(stack.copy());
            }
        }
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // If encoding fails, the existing stolen note is kept unchanged.
        ItemStack.OPTIONAL_CODEC.listOf().encodeStart(ops, all).result()
                .ifPresent(json -> state.notes.put(STOLEN, json.toString()));
    }

    /** Nearest living player, villager or iron golem in range that is not an event foe or a spectator. */
    private static LivingEntity nearestPrey(Mob mob, double range) {
        LivingEntity best = null;
        // The best distance starts at the range squared, so nothing beyond the range is chosen.
        double bestDist = range * range;
        // The search box reaches 6 blocks up and down, whatever the horizontal range.
        for (LivingEntity living : mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(range, 6.0, range))) {
            if (!living.isAlive() || living == mob || living.entityTags().contains("murimcraft.event_foe")) {
                continue;
            }
            if (!(living instanceof Player || living instanceof SectVillager
                    || living instanceof AbstractVillager
                    || living.getType() == EntityTypes.IRON_GOLEM)) {
                continue;
            }
            if (living instanceof Player player && player.isSpectator()) {
                continue;
            }
            double dist = mob.distanceToSqr(living);
            if (dist < bestDist) {
                bestDist = dist;
                best = living;
            }
        }
        return best;
    }

    /** Makes a captive keep pace with the chief while both live. */
    public static final class DragGoal extends Goal {
        /**
         * The villager being led.
         */
        private final Mob captive;
        /**
         * The raider it follows; the goal stops once the chief is dead or removed.
         */
        private final Mob chief;

        public DragGoal(Mob captive, Mob chief) {
            this.captive = captive;
            this.chief = chief;
            // Claims the MOVE flag, so the villager's other movement goals do not run alongside
            // it.
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return captive.isAlive() && chief.isAlive() && !chief.isRemoved();
        }

        @Override
        public void tick() {
            // Every 10 ticks, the captive closes in if it is more than about 1.4 blocks (2
            // squared) from the chief.
            if (captive.tickCount % 10 == 0 && captive.distanceToSqr(chief) > 2.0D) {
                EventActors.march(captive, chief.position(), 1.15D);
            }
        }
    }
}
