package com.syrobex.murimcraft.npc;

import com.google.gson.JsonObject;
import com.syrobex.murimcraft.combat.WeaponGate;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.combat.guard.GuardRules;
import com.syrobex.murimcraft.combat.guard.NpcGuard;
import com.syrobex.murimcraft.combat.motion.Motion;
import com.syrobex.murimcraft.combat.style.MartialStyle;
import com.syrobex.murimcraft.combat.style.StyleSignature;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.cultivation.CommonArts;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.Manuals;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.qinggong.QinggongLeap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Style-driven combat for styled NPCs: dashes, leaps, arts, guards and counters chosen from each NPC's
 * {@link MartialStyle}, with follow-up acts queued a few ticks ahead and run from the server tick.
 */
public final class NpcStyleCombat {

    /** The reaction radius around an attacker. */
    public static final double REACT_RANGE = 6.0;
    /** The distance band in which an NPC casts a closing art or dashes in. */
    public static final double LUNGE_MIN = REACT_RANGE - 2.0;
    /**
     * With REACT_RANGE 6 the lunge band is 4 to 8 blocks, and LEAP_MAX below comes to 16.
     */
    public static final double LUNGE_MAX = REACT_RANGE + 2.0;
    /** The farthest distance at which an NPC leaps at its foe. */
    public static final double LEAP_MAX = LUNGE_MAX + 8.0;

    /** An act queued to run at game time {@code at}, dropped if the mob dies or is removed first. */
    private record Pending(Mob mob, long at, Runnable act) { }

    /**
     * Not synchronized: it is filled from combat calls and drained from the server tick, all of
     * which are assumed to run on the server thread.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** When set, no NPC counts as styled and this layer stays idle. */
    public static boolean surveyOff;

    private NpcStyleCombat() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Skips the timing section entirely on idle ticks.
            if (PENDING.isEmpty()) return;
            long t0 = TickTimings.open();
            tick();
            TickTimings.close(Section.OTHER, t0);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Cleared on stop so queued acts and ready lists holding mobs do not outlive the
            // server.
            PENDING.clear();
            READY.clear();
        });
    }

    /** Queue {@code act} to run {@code ticks} ticks from now, at least one. */
    private static void later(Mob mob, int ticks, Runnable act) {
        // The floor of one means an act queued during a tick never runs in that same tick.
        PENDING.add(new Pending(mob, mob.level().getGameTime() + Math.max(1, ticks), act));
    }

    private static void tick() {
        // Due acts are collected first and run after removeIf, so an act that queues a follow-up
        // through later does not modify the list while it is being iterated.
        List<Pending> due = new ArrayList<>();
        PENDING.removeIf(p -> {
            if (p.mob.isRemoved() || !p.mob.isAlive()) return true;          // death clears the act
            // Compared against each mob's own level time, so mobs in different dimensions keep
            // their own clocks.
            if (p.mob.level().getGameTime() < p.at) return false;
            due.add(p);
            return true;
        });
        for (Pending p : due) p.act.run();
    }

    /** Whether this layer drives the mob: it has a standing, a sect or a style. */
    static boolean styled(Mob mob) {
        if (surveyOff) return false;
        return NpcTiers.standing(mob) != null || NpcBody.sect(mob) != null || Styles.styled(mob);
    }

    /** When set, replaces the random guard-reaction rolls. */
    public static @Nullable Float testRoll;

    private static float roll(Mob mob) {
        return testRoll != null ? testRoll : mob.getRandom().nextFloat();
    }

    /** One combat beat against {@code foe}: counter, back off, cast a closing art, dash or leap, as the style
     *  dictates. True if it acted. */
    public static boolean beat(Mob mob, LivingEntity foe) {
        if (!(mob.level() instanceof ServerLevel) || !styled(mob)) return false;
        MartialStyle style = Styles.of(mob);
        if (style == MartialStyle.DEFAULT) return false;
        MartialStyle.Ai ai = style.ai();
        double d = mob.distanceTo(foe);
        // Countering takes priority over spacing and the aggression roll.
        if (Styles.countering(mob, foe)) return counter(mob, foe, style);
        // Ranged and evasive styles back off when the foe crowds their spacing.
        boolean keepsDistance = style.moves().stance() == MartialStyle.Stance.RANGED
                || style.moves().stance() == MartialStyle.Stance.EVASIVE;
        if (keepsDistance && d < ai.spacing() && style.moves().retreat()) return dash(mob, foe, true);
        // The aggression roll gates only the offensive options below; countering and retreating do
        // not roll.
        if (mob.getRandom().nextFloat() >= ai.aggression()) return false;
        // In the lunge band: an art first, otherwise a closing dash for styles that close.
        if (d >= LUNGE_MIN && d <= LUNGE_MAX) {
            Identifier art = art(mob, ai, true);
            if (art != null && NpcCombat.cast(mob, foe, art).ok()) return true;
            // Keep-distance styles never dash in, even when no art was cast.
            return !keepsDistance && dash(mob, foe, false);
        }
        // Beyond the lunge band but within leap range: closing styles leap.
        if (d <= LUNGE_MAX || d > LEAP_MAX || keepsDistance) return false;
        return leap(mob, foe);
    }

    /** The spin lunge for realm-4 styles that prefer lunges and whose held weapon allows it, taught to the mob
     *  if it does not know it yet; null otherwise. */
    public static @Nullable Identifier spin(ServerLevel level, Mob mob, MartialStyle.Ai ai) {
        if (Cultivators.realm(mob) < 4 || !ai.prefer().contains(Motion.Kind.LUNGE)) return null;
        Identifier id = CommonArts.SPIN_LUNGE;
        Tiered<Technique> t = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(id);
        // A non-null WeaponGate result means the held weapon is refused.
        if (t == null || t.base().motion().isEmpty() || WeaponGate.check(mob, t.base()) != null) return null;
        Motion m = Motion.resolve(level.registryAccess(), t.base().motion().get(), WeaponPaths.heldPath(mob));
        if (m == null || m.blow().sweep() == Motion.Sweep.PALM) return null;
        Cultivation c = MurimAttachments.get(mob);
        // Teaching happens here as a side effect, so calling spin is enough to make the art known
        // before it is cast.
        if (!c.knows(id)) {
            MurimAttachments.update(mob, k -> Manuals.learn(k, id, t));
        }
        return id;
    }

    /** The art to cast, or null below realm 3: when closing, the spin lunge on alternating seconds, otherwise
     *  the first known art whose motion moves forward (closing) or is preferred (not closing), falling back to
     *  the first preferred one, then the spin. */
    static @Nullable Identifier art(Mob mob, MartialStyle.Ai ai, boolean closing) {
        if (!(mob.level() instanceof ServerLevel level) || Cultivators.realm(mob) < 3) return null;
        Registry<Tiered<Technique>> techniques = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        Identifier spin = closing ? spin(level, mob, ai) : null;
        // tickCount / 20 flips every second, so the spin is chosen on even seconds only, for
        // example ticks 0 to 19 and 40 to 59.
        boolean spinBeat = spin != null && Math.floorMod(mob.tickCount / 20, 2) == 0;
        if (spinBeat) return spin;
        Identifier firstForm = null;
        for (Identifier id : NpcCombat.arts(mob)) {
            Tiered<Technique> t = techniques.getValue(id);
            if (t == null || t.base().motion().isEmpty()) continue;
            Motion m = Motion.resolve(level.registryAccess(), t.base().motion().get());
            if (m == null) continue;
            if (closing && m.kind().forward()) return id;
            if (!closing && ai.prefer().contains(m.kind())) return id;
            if (firstForm == null && ai.prefer().contains(m.kind())) firstForm = id;
        }
        return firstForm != null ? firstForm : spin;
    }

    /** A charged dash toward the foe or, with {@code away}, away from it, released a few ticks later. */
    static boolean dash(Mob mob, LivingEntity foe, boolean away) {
        Vec3 to = new Vec3(foe.getX() - mob.getX(), 0, foe.getZ() - mob.getZ());
        // Foe directly above or below: no horizontal direction to dash along.
        if (to.lengthSqr() < 1.0E-6) return false;
        NpcCombat.face(mob, foe);
        NpcGuard.lower(mob);
        // Only the retreat sets a footwork direction, pointing away from the foe.
        if (away) FootworkSlot.npcDirection(mob, to.normalize().scale(-1));
        if (ChargeServer.start(mob, ChargeModel.Kind.DASH) != ChargeServer.Result.OK) return false;
        // The release gets the same tick count as the delay, so the charge is released at exactly
        // the hold it was given.
        int ticks = away ? 3 : 6;
        later(mob, ticks, () -> ChargeServer.release(mob, ChargeModel.Kind.DASH, ticks));
        return true;
    }

    /** A charged leap at the foe from the ground, chained at realm 4 when the foe is beyond 12 blocks. The foe is
     *  faced again on release. */
    static boolean leap(Mob mob, LivingEntity foe) {
        if (!mob.onGround() || !QinggongLeap.able(mob)) return false;
        NpcCombat.face(mob, foe);
        NpcGuard.lower(mob);
        if (ChargeServer.start(mob, ChargeModel.Kind.LEAP) != ChargeServer.Result.OK) return false;
        boolean chain = Cultivators.realm(mob) >= 4 && mob.distanceTo(foe) > 12.0;
        QinggongLeap.holdJump(mob, chain);
        later(mob, 5, () -> {
            NpcCombat.face(mob, foe);                                  // re-aim at release
            ChargeServer.release(mob, ChargeModel.Kind.LEAP, 5);
        });
        // Forty ticks is well beyond the five-tick release, so the jump is cleared even if the
        // release did not end it.
        later(mob, 40, () -> QinggongLeap.holdJump(mob, false));       // never leave the jump held
        return true;
    }

    /** Styled NPCs near {@code attacker} and fighting it may raise their guard against its wind-up; those that read
     *  it, by the style's parry skill and their realm, time the raise to the end of the wind-up. */
    public static void foeWindup(ServerLevel level, LivingEntity attacker, int windup) {
        AABB box = attacker.getBoundingBox().inflate(REACT_RANGE);
        List<Mob> near = level.getEntitiesOfClass(Mob.class, box, m ->
                m != attacker && m.isAlive() && styled(m) && NpcCombat.foe(m) == attacker && NpcGuard.canGuard(m));
        if (near.isEmpty()) return;
        GuardRules rules = GuardRules.of(level.registryAccess());
        for (Mob mob : near) {
            MartialStyle style = Styles.of(mob);
            if (roll(mob) >= Styles.sectGuard(mob, rules).guardBias()) continue;
            // Reaction grows with realm; for example a parry skill of 0.8 at realm 4 gives 0.8 *
            // 0.8 = 0.64, capped at 0.95.
            float reaction = Math.min(0.95f, style.ai().parrySkill() * (0.6f + 0.05f * Cultivators.realm(mob)));
            // A good read raises the guard two ticks before the wind-up ends; a bad read raises it
            // after one tick and may drop too early.
            int raiseIn = roll(mob) < reaction ? Math.max(1, windup - 2) : 1;
            later(mob, raiseIn, () -> {
                // The guard may have become unavailable while the raise was queued.
                if (!NpcGuard.canGuard(mob)) return;
                NpcCombat.face(mob, attacker);
                NpcGuard.raise(mob, rules.npc().holdTicks());
            });
        }
    }

    /** Against a heavy attack: NPCs that read it are held ready for {@link #heavyReleased}, the rest who react raise
     *  their guard at once. */
    public static void foeHeavy(ServerLevel level, LivingEntity attacker) {
        // A new heavy attack drops any earlier ready list for this attacker.
        READY.remove(attacker);
        AABB box = attacker.getBoundingBox().inflate(REACT_RANGE);
        List<Mob> near = level.getEntitiesOfClass(Mob.class, box, m ->
                m != attacker && m.isAlive() && styled(m) && NpcCombat.foe(m) == attacker && NpcGuard.canGuard(m));
        if (near.isEmpty()) return;
        GuardRules rules = GuardRules.of(level.registryAccess());
        List<Mob> ready = new ArrayList<>();
        for (Mob mob : near) {
            MartialStyle style = Styles.of(mob);
            if (roll(mob) >= Styles.sectGuard(mob, rules).guardBias()) continue;
            float reaction = Math.min(0.95f, style.ai().parrySkill() * (0.6f + 0.05f * Cultivators.realm(mob)));
            if (roll(mob) < reaction) ready.add(mob);
            else {
                NpcCombat.face(mob, attacker);
                NpcGuard.raise(mob, rules.npc().holdTicks());
            }
        }
        if (!ready.isEmpty()) READY.put(attacker, ready);
    }

    /** The mobs held ready for each attacker's heavy release, parked by {@link #foeHeavy}. */
    private static final Map<LivingEntity, List<Mob>> READY = new WeakHashMap<>();

    /** Raises the guard of the mobs held ready for this attacker, if they are alive and within 8 blocks. */
    public static void heavyReleased(LivingEntity attacker) {
        if (READY.isEmpty()) return;
        List<Mob> ready = READY.remove(attacker);
        if (ready == null || !(attacker.level() instanceof ServerLevel level)) return;
        GuardRules rules = GuardRules.of(level.registryAccess());
        for (Mob mob : ready) {
            // 64 is 8 squared, the 8-block range without a square root.
            if (!mob.isAlive() || mob.distanceToSqr(attacker) > 64.0) continue;
            // Lowered first so the raise starts a fresh hold.
            NpcGuard.lower(mob);
            if (!NpcGuard.canGuard(mob)) continue;
            NpcCombat.face(mob, attacker);
            NpcGuard.raise(mob, rules.npc().holdTicks());
        }
    }

    /** After a parry, a styled NPC whose signature counters strikes back two ticks later. */
    public static void parried(LivingEntity defender, LivingEntity foe) {
        if (!(defender instanceof Mob mob) || !styled(mob)) return;
        MartialStyle style = Styles.of(mob);
        if (!style.signature().counters()) return;
        later(mob, 2, () -> counter(mob, foe, style));
    }

    /** A counter: strike at once if the foe is in reach, cast an art six ticks later and raise the guard again
     *  after sixteen. */
    private static boolean counter(Mob mob, LivingEntity foe, MartialStyle style) {
        if (!(mob.level() instanceof ServerLevel level) || !foe.isAlive()) return false;
        NpcGuard.lower(mob);
        NpcCombat.face(mob, foe);
        var reach = mob.getAttackRangeWith(mob.getMainHandItem());
        double range = reach.effectiveMaxRange(mob) + 0.5;
        // Reach counts to the foe's edge: half its width plus a 0.5 margin on the weapon range.
        if (mob.distanceTo(foe) <= range + foe.getBbWidth() / 2) {
            mob.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            mob.doHurtTarget(level, foe);
        }
        later(mob, 6, () -> {
            Identifier art = art(mob, style.ai(), false);
            if (art != null && foe.isAlive()) NpcCombat.cast(mob, foe, art);
        });
        GuardRules rules = GuardRules.of(level.registryAccess());
        later(mob, 16, () -> {
            if (NpcGuard.canGuard(mob) && foe.isAlive()) NpcGuard.raise(mob, rules.npc().holdTicks());
        });
        return true;
    }

    /** An Unbroken Advance style follows a landed motion with another closing art once the motion's recovery has
     *  passed, if the target is still alive and within {@link #LUNGE_MAX}. */
    public static void motionHit(LivingEntity caster, LivingEntity target) {
        if (!(caster instanceof Mob mob) || !styled(mob) || !target.isAlive()) return;
        MartialStyle style = Styles.of(mob);
        if (style.signature() != StyleSignature.UNBROKEN_ADVANCE) return;
        // One tick past the recovery, with the recovery floored at one; a recovery of 4 waits 5
        // ticks.
        int wait = Math.max(1, style.moves().recoveryHit()) + 1;
        later(mob, wait, () -> {
            if (!target.isAlive() || mob.distanceTo(target) > LUNGE_MAX) return;
            Identifier art = art(mob, style.ai(), true);
            if (art != null) NpcCombat.cast(mob, target, art);
        });
    }

    /** The number of queued acts. */
    public static int pending() {
        return PENDING.size();
    }
}
