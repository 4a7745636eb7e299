/*
 * Runs a single-assassin settlement event. One invisible, silent pillager is spawned near the site
 * and stalks a chosen leader. Once spotted, it strikes whenever it is within reach. The event
 * state's counters and notes carry everything between ticks: the blade's and target's UUIDs,
 * pulses, strikes, and the alert and dawn marks, and tickPhysical, StalkGoal and outcome all read
 * the same entries. begin seeds the counters that the later calls compare against. outcome reports
 * defeat once strikes reach the limit, and victory at dawn or when the spawned blade is gone;
 * resolveBackground instead settles the event by comparing a defender strength sum against a fixed
 * assassin power.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AssassinBehavior implements SettlementEventBehavior {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "assassin");
    private static final String FILE = "assassin.json";
    /**
     * Tag put on the fallback official spawned when no leader is found; cleanup pairs it with the
     * event tag so only this event's officials are discarded.
     */
    static final String OFFICIAL = "murimcraft.assassin_official";

    /**
     * Tuning comes from assassin.json, and each lookup passes its own default, such as 3 strikes
     * or 90 pulses.
     */
    private static EventTuning.Spec spec() { return EventTuning.load(FILE); }

    @Override public SettlementEventType type() {
        EventTuning.Spec tuning = spec();
        // The night phase length is the tuned strike count (default 3), the same figure begin
        // stores as the strike limit.
        return new SettlementEventType(ID, ObjectiveKind.PROTECT, List.of(new EventPhase("announce", PhaseKind.ANNOUNCE, 0), new EventPhase("night", PhaseKind.OBJECTIVE, tuning.number("strikes", 3)), new EventPhase("resolve", PhaseKind.RESOLVE, 0)), Set.of(ParticipantSide.ATTACKER, ParticipantSide.TARGET, ParticipantSide.DEFENDER), Optional.of("assassin"), Optional.empty(), tuning.trigger());
    }

    @Override public int weightFor(SettlementKind kind) { return spec().weightFor(kind); }

    @Override public void begin(EventState state, ServerLevel level) {
        // One assassin is owed until tickPhysical manages to spawn it; leader starts at 1 so the
        // target counts in resolveBackground's strength sum.
        state.unspawned = 1;
        state.counters.put("living", 1);
        state.counters.put("strikes", 0);
        state.counters.put("leader", 1);
        state.counters.put("limit", spec().number("strikes", 3));
        // Duration is the number of pulses after which dawn is forced; it may be tiered by
        // settlement kind, falling back to the tuned value or 90.
        state.counters.put("duration", spec().tier(state.site.kind(), "duration", spec().number("duration", 90)));
        // The defender count is the larger of the kind's background figure and the defenders alive
        // right now.
        state.defenders = Math.max(state.site.kind().backgroundDefenders, DefenseOrders.livingDefenders(level, state));
        state.civilians = state.site.kind().backgroundCivilians;
        state.notes.put("moment", "start");
    }

    @Override public void tickPhysical(EventState state, ServerLevel level) {
        // Nothing happens once the event has stopped or while its actors are scripted.
        if (!state.running() || EventActors.scripted(state)) return;
        LivingEntity target = target(level, state);
        // The spawn is tried every tick until it succeeds; a null result leaves unspawned at 1 and
        // spawned at 0 so the next tick retries, using the site centre when EventActors.ring finds
        // no position.
        if (state.unspawned > 0 && state.counter("spawned") == 0) {
            BlockPos at = EventActors.ring(level, state, 2, 6);
            if (at == null) at = state.site.center();
            Mob blade = spawnBlade(level, state, at);
            if (blade != null) {
                state.unspawned = 0;
                state.counters.put("spawned", 1);
                state.notes.put("blade", blade.getStringUUID());
            }
        }
        Mob blade = blade(level, state);
        // After the spawn, a blade that can no longer be found or is dead sets living to 0, which
        // outcome turns into a victory.
        if (state.counter("spawned") == 1 && (blade == null || !blade.isAlive())) { state.counters.put("living", 0); return; }
        // Before the spawn, or while no target can be found, the tick stops here.
        if (blade == null || target == null) return;
        state.counters.put("living", 1);
        // Pulses count only ticks with both blade and target present, so the duration cap and the
        // bar measure these ticks, not world time.
        state.counters.merge("pulses", 1, Integer::sum);
        boolean night = night(level);
        if (night) state.counters.put("sawNight", 1);
        // Dawn is marked once night has been seen and it is day again, or when pulses reach the
        // duration (at least 1). With duration 90, the 90th pulse sets it even if night never
        // came; a fight begun by day does not end at once, since sawNight is still 0.
        if ((!night && state.counter("sawNight") == 1) || state.counter("pulses") >= Math.max(1, state.counter("duration"))) state.notes.put("dawn", "1");
        boolean alert = state.counter("alert") == 1;
        if (!alert && seen(blade, target, level, state)) alert = reveal(state, blade);
        // A squared distance under 10 is about 3.16 blocks. While alert, each tick in this range
        // adds a strike and deals 6 damage, so with the default limit of 3 the event is lost after
        // three such ticks; out of range the blade walks toward the target, faster once revealed.
        if (blade.distanceToSqr(target) < 10.0) {
            if (!alert) alert = reveal(state, blade);
            if (alert) { state.counters.merge("strikes", 1, Integer::sum); target.hurtServer(level, level.damageSources().mobAttack(blade), 6.0F); }
        } else EventActors.march(blade, target.position(), alert ? 1.20 : 0.85);
        // Defenders are rallied on every tick the alert stands, not only on the tick it is raised.
        if (alert) DefenseOrders.rally(level, state);
    }

    @Override public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        EventActors.dismiss(level, state);
        // With defaults, 5 defenders and the leader give 5*3 + 1*8 = 23, which beats assassin
        // power 22; 4 defenders give 20 and lose. begin and remember are the shown writers of
        // leader, each with 1.
        int strength = state.defenders * spec().number("defenderPower", 3) + state.counter("leader") * spec().number("leaderPower", 8);
        int blade = spec().number("assassinPower", 22);
        state.counters.put("living", 0); state.unspawned = 0;
        if (strength >= blade) return EventOutcome.VICTORY;
        // On defeat the strike count is raised to at least the limit so that outcome reads the
        // same defeat.
        state.counters.put("strikes", Math.max(state.counter("limit"), spec().number("strikes", 3)));
        return EventOutcome.DEFEAT;
    }

    @Override public Optional<EventOutcome> outcome(EventState state) {
        int limit = Math.max(1, state.counter("limit"));
        // Strikes are checked first, so reaching the limit is a defeat even on the tick dawn is
        // marked; the limit is at least 1, so a zero limit still needs one strike.
        if (state.counter("strikes") >= limit) return Optional.of(EventOutcome.DEFEAT);
        if ("1".equals(state.notes.get("dawn")) && state.counter("strikes") < limit) return Optional.of(EventOutcome.VICTORY);
        // Victory when the blade was spawned and has since gone.
        if (state.counter("spawned") == 1 && state.counter("living") <= 0) return Optional.of(EventOutcome.VICTORY);
        return Optional.empty();
    }

    @Override public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        // Victory raises the middle standing figure by 5; defeat lowers it by 18 and the last by
        // the tuned unrest (default 3).
        if (outcome == EventOutcome.VICTORY) SettlementStanding.get(level).apply(state.site, 0, 5, 0);
        else if (outcome == EventOutcome.DEFEAT) SettlementStanding.get(level).apply(state.site, 0, -18, -spec().number("unrest", 3));
    }

    @Override public Component barTitle(EventState state) {
        // After the alert, the title drops the countdown of pulses left.
        if (state.counter("alert") == 1) return Component.translatable("murimcraft.event.assassin.bar.alert", state.site.display());
        int left = Math.max(0, state.counter("duration") - state.counter("pulses"));
        return Component.translatable("murimcraft.event.assassin.bar", state.site.display(), left);
    }

    /**
     * Fraction of pulses left: duration 90 with 30 pulses gives 60/90, about 0.67, clamped to
     * 0..1.
     */
    @Override public float barProgress(EventState state) { int duration = Math.max(1, state.counter("duration")); return Mth.clamp((float) (duration - state.counter("pulses")) / duration, 0F, 1F); }

    @Override public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        if ("start".equals(moment)) return Component.translatable("murimcraft.event.assassin.start", place);
        if ("alert".equals(moment)) return Component.translatable("murimcraft.event.assassin.alert", place);
        if ("victory".equals(moment)) return Component.translatable("murimcraft.event.assassin.victory", place);
        if ("defeat".equals(moment)) return Component.translatable("murimcraft.event.assassin.defeat", place);
        // Moments other than the four above yield null.
        return null;
    }

    @Override public List<ItemStack> rewards(EventState state, EventOutcome outcome) {
        if (outcome != EventOutcome.VICTORY) return List.of();
        return List.of(new ItemStack(Items.EMERALD, spec().number("bounty", 8)), new ItemStack(MurimItems.THROWING_DAGGER.get()));
    }

    public static Mob spawnBlade(ServerLevel level, EventState state, BlockPos at) {
        // Turns the spawned pillager into a quiet, invisible stalker carrying a throwing dagger.
        return EventActors.spawn(level, state, EntityTypes.PILLAGER, at, true, mob -> {
            mob.addTag("murimcraft.event_stealth");
            mob.setCustomName(Component.translatable("murimcraft.event.assassin.blade"));
            mob.setCustomNameVisible(false);
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(MurimItems.THROWING_DAGGER.get()));
            // The dagger has a 20% chance to drop.
            mob.setDropChance(EquipmentSlot.MAINHAND, 0.20F);
            // Invisibility lasts 20*60*20 = 24000 ticks, twenty minutes at 20 ticks per second,
            // with no ambient flag and no particles.
            mob.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 20 * 60 * 20, 0, false, false));
            mob.setSilent(true);
            // Clearing both selectors strips the pillager's own AI, so it only floats and stalks;
            // its strikes come from tickPhysical, not from a vanilla attack goal.
            mob.targetSelector.removeAllGoals(goal -> true);
            mob.goalSelector.removeAllGoals(goal -> true);
            mob.goalSelector.addGoal(0, new FloatGoal(mob));
            mob.goalSelector.addGoal(2, new StalkGoal(mob, state));
        });
    }

    /**
     * Sets the alert counter and the alert moment, makes the blade visible and audible again, and
     * returns true so callers can assign alert directly.
     */
    private static boolean reveal(EventState state, Mob blade) {
        state.counters.put("alert", 1); state.notes.put("moment", "alert");
        EventActors.reveal(blade); blade.setSilent(false); return true;
    }

    private static boolean seen(Mob blade, LivingEntity target, ServerLevel level, EventState state) {
        // The target notices within a squared distance of 12. Otherwise any living non-spectator
        // player within 12 blocks with line of sight gives the blade away, as does a living
        // defender villager other than the target within 10 blocks with line of sight.
        if (blade.distanceToSqr(target) < 12.0) return true;
        for (Player player : level.players()) if (!player.isSpectator() && player.isAlive() && player.distanceToSqr(blade) < 144.0 && player.hasLineOfSight(blade)) return true;
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class, state.site.area().inflate(4.0))) if (villager.isAlive() && villager != target && DefenseOrders.isDefender(villager) && villager.distanceToSqr(blade) < 100.0 && villager.hasLineOfSight(blade)) return true;
        return false;
    }

    static LivingEntity target(ServerLevel level, EventState state) {
        String id = state.notes.get("target");
        if (id != null) {
            // A remembered target is reused while alive; a malformed stored UUID is dropped, and a
            // dead or missing one falls through to a new search.
            try { if (level.getEntity(UUID.fromString(id)) instanceof LivingEntity living && living.isAlive()) return living; }
            catch (IllegalArgumentException ignored) { state.notes.remove("target"); }
        }
        SectMaster master = null;
        // Among living sect masters near the site, one whose isMaster holds wins at once;
        // otherwise the first living candidate is kept.
        for (SectMaster candidate : level.getEntitiesOfClass(SectMaster.class, state.site.area().inflate(8.0))) if (candidate.isAlive()) { if (candidate.isMaster()) { master = candidate; break; } if (master == null) master = candidate; }
        if (master != null) return remember(state, master);
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class, state.site.area().inflate(8.0))) {
            if (!villager.isAlive()) continue;
            String rank = villager.rank();
            // Next comes the first living villager whose rank contains elder, master or official.
            if (rank.contains("elder") || rank.contains("master") || rank.contains("official")) return remember(state, villager);
        }
        // With no one found, an official is spawned; since it is remembered by UUID, later calls
        // reuse it while it lives, and a failed creation yields null so the tick does nothing.
        return remember(state, official(level, state));
    }

    /**
     * Stores the target's UUID and sets leader to 1; a null entity passes through without touching
     * state.
     */
    private static LivingEntity remember(EventState state, LivingEntity entity) { if (entity == null) return null; state.notes.put("target", entity.getStringUUID()); state.counters.put("leader", 1); return entity; }

    @Override public void cleanup(EventState state, ServerLevel level) {
        String tag = HordeOrders.eventTag(state.id);
        // Discards only villagers carrying both the official tag and this event's tag, within 16
        // blocks of the site area.
        for (SectVillager stand : level.getEntitiesOfClass(SectVillager.class, state.site.area().inflate(16.0), v -> v.entityTags().contains(OFFICIAL) && v.entityTags().contains(tag))) stand.discard();
    }

    public static SectVillager official(ServerLevel level, EventState state) {
        SectVillager official = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        if (official == null) return null;
        BlockPos ground = EventActors.ground(level, state.site.center().getX(), state.site.center().getZ());
        BlockPos at = ground != null ? ground : state.site.center();
        // The elder rank makes the official match target's rank search, and the two tags let
        // cleanup find it.
        official.addTag(OFFICIAL); official.addTag(HordeOrders.eventTag(state.id)); official.setRank("elder");
        official.setCustomName(Component.translatable("murimcraft.event.assassin.official")); official.setCustomNameVisible(true);
        // Placed at the block centre of the ground found at the site centre's x and z, or at the
        // site centre itself when none is found.
        official.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        level.addFreshEntity(official);
        return official;
    }

    private static Mob blade(ServerLevel level, EventState state) {
        String id = state.notes.get("blade");
        if (id == null) return null;
        // Null for an absent note, a malformed UUID, an entity that is not a Mob, or a dead one.
        try { return level.getEntity(UUID.fromString(id)) instanceof Mob mob && mob.isAlive() ? mob : null; }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * floorMod keeps negative clock values in 0..23999; night runs from 13000 up to but not
     * including 23000.
     */
    private static boolean night(ServerLevel level) { long day = Math.floorMod(level.getOverworldClockTime(), 24_000L); return day >= 13_000L && day < 23_000L; }

    /**
     * Walks the blade toward the current target from inside the mob's own AI.
     */
    public static final class StalkGoal extends Goal {
        private final Mob blade; private final EventState state;
        /**
         * The MOVE and LOOK flags keep other goals that use those controls from running alongside
         * this one.
         */
        public StalkGoal(Mob blade, EventState state) { this.blade = blade; this.state = state; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() { return blade.isAlive() && state.running(); }
        @Override public void tick() {
            // Acts only on the server, and only on every 10th tick of the blade's age.
            if (!(blade.level() instanceof ServerLevel level) || blade.tickCount % 10 != 0) return;
            LivingEntity mark = AssassinBehavior.target(level, state);
            // Speed is 1.20 after the alert and 0.80 before; target may spawn an official from
            // here as well.
            if (mark != null) EventActors.march(blade, mark.position(), state.counter("alert") == 1 ? 1.20 : 0.80);
        }
    }
}
