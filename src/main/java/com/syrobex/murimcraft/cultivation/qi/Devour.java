package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Progression;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Devouring: a player whose cultivation method has a positive {@code devour} parameter SKIMS stored qi
 * from whoever their technique hits land on, and builds kill streaks. Two guards keep the skim finite:
 * PER-HIT (a share of the victim's pool, bounded by the attacker's span) and PER-VICTIM-PER-WINDOW
 * (at most {@code victimCap} of the pool the window opened with), with a cooldown between hits.
 */
public final class Devour {
    private Devour() {}

    /**
     * Per-attacker ledger of live windows, keyed by VICTIM: started on a hit, dropped once the window
     * has closed AND its cooldown has passed. Transient, never saved.
     */
    private static final Map<UUID, Map<UUID, Window>> WINDOWS = new ConcurrentHashMap<>();

    private static final Map<UUID, Streak> STREAKS = new ConcurrentHashMap<>();

    /**
     * base is the victim's pool when the window opened; taken is the total skimmed so far in it;
     * last is the time of the latest skim, used for the cooldown.
     */
    record Window(long start, float base, float taken, long last) {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Devour::onHit);
        NeoForge.EVENT_BUS.addListener(Devour::onDeath);
        // Streaks end when the player leaves.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                STREAKS.remove(e.getEntity().getUUID()));
    }

    /** Devour strength: the method's {@code devour} parameter, zero for non-players and non-cultivators. */
    public static float strength(LivingEntity e) {
        if (!(e instanceof Player) || !CultivationMethods.has(e))
            return 0f;
        float p = CultivationMethods.of(e).param("devour", 0f);
        // Negative parameters are treated as zero, so they never reverse a skim.
        return Math.max(0f, p);
    }

    public static boolean devours(LivingEntity e) { return strength(e) > 0f; }

    /**
     * The bonus a streak of {@code kills} adds: one {@link QiRules.Devour#streakStep} per kill after the
     * first, capped at {@code streakMax}.
     */
    public static float streakBonus(QiRules.Devour r, int kills) {
        // Example: step 0.1, max 0.25: one kill gives 0, three give 0.2, five give 0.25.
        return Math.min(r.streakMax(), r.streakStep() * Math.max(0, kills - 1));
    }

    /** The bonus {@code p}'s streak currently adds — 0 when the streak has gone cold. */
    public static float streakBonus(ServerPlayer p, long now) {
        var s = STREAKS.get(p.getUUID());
        if (s == null) return 0f;
        var r = QiRules.of(p.registryAccess()).devour();
        // streakSeconds is in seconds, times 20 ticks. A streak older than that gives no bonus but
        // stays stored until the next kill replaces it.
        return now - s.last > r.streakSeconds() * 20L ? 0f : streakBonus(r, s.kills);
    }

    /** The live streak size (0 = none). */
    public static int streak(ServerPlayer p) {
        var s = STREAKS.get(p.getUUID());
        return s == null ? 0 : s.kills;
    }

    /** Time of the last kill and the number of kills in the streak. */
    record Streak(long last, int kills) {}

    /** A devouring player's kill extends their streak. */
    private static void onDeath(LivingDeathEvent e) {
        if (e.isCanceled() || !(e.getSource().getEntity() instanceof ServerPlayer killer)) return;
        // Self-kills and kills by non-devourers never touch streaks.
        if (killer == e.getEntity() || !devours(killer)) return;
        kill(killer, killer.level().getGameTime());
    }

    /** Records a kill: extends a streak that is still warm, or starts a new one. */
    public static void kill(ServerPlayer killer, long now) {
        var r = QiRules.of(killer.registryAccess()).devour();
        STREAKS.compute(killer.getUUID(), (u, s) -> s != null && now - s.last <= r.streakSeconds() * 20L
                ? new Streak(now, s.kills + 1) : new Streak(now, 1));
        // Uses ==, so the message fires once per streak, on the kill that makes it three.
        if (streak(killer) == 3) StoredQiLoop.tell(killer, "slaughter");   // announced on the third kill
    }

    /**
     * The PURE skim. {@code pool} is the victim's drainable qi, {@code capLeft} what the window still
     * allows. The result is the per-hit share scaled by {@code strength}, bounded by both
     * {@code capLeft} and {@code pool}, and never negative.
     */
    public static float take(QiRules.Devour r, float pool, float attackerSpan, float strength,
                             float capLeft) {
        if (pool <= 0f || strength <= 0f || capLeft <= 0f) return 0f;
        // The per-hit share is the smaller of a fraction of the pool and a fraction of the
        // attacker's span, scaled by strength, then capped by what the window and pool allow.
        // Example: share 0.1, pool 50, span-limit 8, strength 1.5 gives min(5,8)×1.5=7.5.
        float x = Math.min(Math.min(r.hitShare() * pool, r.hitSpan() * attackerSpan) * strength,
                        Math.min(capLeft, pool));
        return Math.max(0f, x);
    }

    private static void onHit(LivingDamageEvent.Post e) {
        // Zero-damage hits and non-technique damage never skim.
        if (e.getHealthDamage() <= 0f || !e.getSource().is(CombatDamage.TECHNIQUE))
            return;                                           // only technique hits that dealt damage
        if (!(e.getSource().getEntity() instanceof ServerPlayer attacker) || attacker == e.getEntity()
                || !attacker.isAlive()) return;
        hit(attacker, e.getEntity());
    }

    /**
     * One technique hit landed: skim the victim. Returns the qi drained (0 when a guard blocked it).
     */
    public static float hit(ServerPlayer attacker, LivingEntity victim) {
        float strength = strength(attacker);
        if (strength <= 0f) return 0f;
        var rules = QiRules.of(attacker.registryAccess());
        var r = rules.devour();
        long now = attacker.level().getGameTime();
        Progression prog = CultivationLoop.progression(attacker.level());
        float span = StoredQiLoop.span(prog,
                MurimAttachments.get(attacker).realm());
        var mine = WINDOWS.computeIfAbsent(attacker.getUUID(), u -> new ConcurrentHashMap<>());
        // A window is dropped only after both its duration and its cooldown have elapsed. window
        // is in seconds, cooldown is in ticks.
        mine.values().removeIf(x -> now - x.start >= r.window() * 20L && now - x.last >= r.cooldown());
        var w = mine.get(victim.getUUID());
        // An existing window within cooldown blocks the hit entirely, even if the window itself
        // has expired.
        if (w != null && now - w.last < r.cooldown()) return 0f;
        final StoredQi qa;                                     // the aged view is both the pool and the lot source
        float pool;
        if (victim instanceof ServerPlayer vp) {
            var vc = StoredQiLoop.ctx(vp);
            qa = StoredQiLoop.aged(vc, StoredQiLoop.get(vp));
            pool = qa.total();
        } else {
            int k = CombatDamage.realm(victim);
            // NPCs below realm 1 have nothing to skim.
            if (k < 1) return 0f;
            qa = null;
            pool = r.npcPool() * StoredQiLoop.span(prog, k);       // an NPC's pool scales with its realm
        }
        if (w == null || now - w.start >= r.window() * 20L)
            w = new Window(now, pool, 0f, Long.MIN_VALUE / 2);   // NEW window: base is the current pool; far-past "last" so the cooldown can't block
        float capLeft = r.victimCap() * w.base - w.taken;
        // A player's pool is re-read each hit, so what was taken is already gone from it. An NPC's
        // pool is recomputed from its realm, so past takes are subtracted here.
        float avail = victim instanceof ServerPlayer ? pool : pool - w.taken;
        float x = take(r, avail, span, strength, capLeft);
        // Tiny results count as no hit, and no window or cooldown is recorded for them.
        if (x <= 1e-5f) return 0f;
        mine.put(victim.getUUID(), new Window(w.start, w.base, w.taken + x, now));
        if (victim instanceof ServerPlayer vp) {
            // The attacker receives the same share of every lot, keeping its type and impurity.
            float share = x / pool;
            for (var l : qa.lots()) {
                float y = l.years() * share;
                if (y > 1e-6f)
                    StoredQiLoop.store(attacker, l.type(), y, l.impurity(), StoredQi.Origin.KILL, null);
            }
            // The victim loses exactly x across its lots, written back with the current time.
            java.util.List<StoredQi.Lot> after = QiMath.shrink(qa.lots(), x);
            StoredQiLoop.set(vp, qa.withLots(after, now));
            StoredQiLoop.tell(vp, "devoured");
        } else {
            Identifier type = QiTypes.victimType(victim);
            StoredQiLoop.store(attacker, type, x, rules.intake().source("plunder"),
                    StoredQi.Origin.KILL, null);
        }
        StoredQiLoop.tell(attacker, "devour");
        return x;
    }

    /** Land drain multiplier for devouring players, 1 for everyone else. */
    public static float landDrain(ServerPlayer p) {
        return devours(p) ? QiRules.of(p.registryAccess()).devour().landDrain() : 1f;
    }

    static void forget(UUID id) { WINDOWS.remove(id); STREAKS.remove(id); }
}
