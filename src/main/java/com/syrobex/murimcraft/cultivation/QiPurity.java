package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.PurityRules;
import com.syrobex.murimcraft.village.nether.DemonicMeditationCushionBlock;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Qi purity: the contamination of the cultivator's qi.
 *
 * Per-source impurity enters through one weighted blend at the qi-gain choke
 * point ({@link #afterGain}); meditation purifies by washing years out of the
 * tank ({@link #afterWash}). The burden consequences (regen, cast costs,
 * breakthrough loss) key on the curved impurity scaled by
 * {@code 1 − tolerance}, where each method sets its {@code purity_tolerance}
 * param (0 = fully affected, 1 = unaffected).
 *
 * Pure math first, platform glue below.
 */
public final class QiPurity {
    /** Reading thresholds. */
    public static final float CLEAR = 0.9f;
    public static final float CLOUDED = 0.6f;

    private QiPurity() {}

    /**
     * Enter one gain: {@code gained} new qi years join the tank's {@code before}
     * years at {@code weight} impurity (clamped to 0..1).
     */
    public static float afterGain(float impurity, float before, float gained, float weight) {
        // Zero or negative gain returns early, so total below is always positive and never divides
        // by zero.
        if (gained <= 0) return impurity;
        float prior = Math.max(0, before);
        float total = prior + gained;
        // Weighted mean by years: impurity 0.2 over 30 years plus 10 years at weight 0.6 gives (6
        // + 6) / 40 = 0.3.
        return Math.clamp((impurity * prior + Math.clamp(weight, 0, 1) * gained) / total, 0f, 1f);
    }

    /** Wash: {@code burnYears} out of {@code totalBefore} years lower impurity by
     *  their share of the tank. */
    public static float afterWash(float impurity, float totalBefore, float burnYears) {
        if (totalBefore <= 0 || burnYears <= 0) return impurity;
        // Linear, not proportional: impurity 0.5, 100 years, burning 20 gives 0.3; burning 50 or
        // more reaches 0.
        return Math.max(0, impurity - burnYears / totalBefore);
    }

    /** The burden, 0..1. */
    public static float burden(PurityRules r, float impurity, float tolerance) {
        // With curve 2, impurity 0.5 and tolerance 0.25, burden is 0.75 × 0.25 = 0.1875.
        return (1 - Math.clamp(tolerance, 0, 1)) * (float) Math.pow(Math.clamp(impurity, 0, 1), r.curve());
    }

    /** Qi regeneration multiplier under burden. */
    public static float regenFactor(PurityRules r, float burden) {
        // Not clamped; a regenLoss above 1 at full burden turns the factor negative.
        return 1 - r.regenLoss() * burden;
    }

    /** Cast-cost multiplier under burden. */
    public static float costFactor(PurityRules r, float burden) {
        return 1 + r.costRise() * burden;
    }

    /** Loss on breakthrough under burden. */
    public static float breakthroughPenalty(PurityRules r, float burden) {
        return r.breakthroughLoss() * burden;
    }

    /** The method's tolerance, 0..1. */
    public static float tolerance(CultivationMethod method) {
        return Math.clamp(method.param("purity_tolerance", 0f), 0f, 1f);
    }

    /** Whether impurity exceeds {@code max}, unless the method fully tolerates it. */
    public static boolean blocks(float impurity, float max, float tolerance) {
        // The 1.0e-6 slack keeps float rounding at exactly max from blocking; tolerance 1 never
        // blocks.
        return tolerance < 1 && impurity > max + 1.0e-6f;
    }

    // --- glue ---

    public static void register() {
        NeoForge.EVENT_BUS.addListener(QiPurity::onQi);
        NeoForge.EVENT_BUS.addListener(QiPurity::onRefined);
    }

    /** Every qi gain blends in at its source's weight. */
    private static void onQi(CultivationEvents.QiGained e) {
        if (!(e.entity instanceof ServerPlayer p) || e.years <= 0) return;
        // Stored qi sources don't blend.
        if (StoredQiLoop.stores(e.source)) return;
        float weight = CultivationLoop.progression(p.level()).purity().weight(e.source);
        float after = MurimAttachments.get(p).innerQi();
        var pr = MurimAttachments.progress(p);
        // The event fires after the tank grew, so the pre-gain size is innerQi minus the years
        // gained.
        float next = afterGain(pr.impurity(), after - e.years, e.years, weight);
        // Writing only on change avoids an attachment update when the blend leaves impurity as it
        // was.
        if (next != pr.impurity()) MurimAttachments.updateProgress(p, x -> x.withImpurity(next));
    }

    /** Refined qi blends in at its own impurity. */
    private static void onRefined(CultivationEvents.QiRefined e) {
        ServerPlayer p = e.player;
        float after = MurimAttachments.get(p).innerQi();
        var pr = MurimAttachments.progress(p);
        float next = afterGain(pr.impurity(), after - e.gained, e.gained, e.impurity);
        if (next != pr.impurity()) MurimAttachments.updateProgress(p, x -> x.withImpurity(next));
    }

    /** Washes {@code years} clean years against the current tank. */
    public static void pureWash(ServerPlayer p, float years) {
        var pr = MurimAttachments.progress(p);
        if (pr.impurity() <= 0 || years <= 0) return;
        float next = afterWash(pr.impurity(), MurimAttachments.get(p).innerQi(), years);
        if (next != pr.impurity()) MurimAttachments.updateProgress(p, x -> x.withImpurity(next));
    }

    public static float burden(LivingEntity entity) {
        if (!(entity instanceof Player p)) return 0;
        var pr = MurimAttachments.progress(p);
        // Clean players skip the registry lookup entirely.
        if (pr.impurity() <= 0) return 0;
        PurityRules r = rules(p);
        return burden(r, pr.impurity(), CultivationMethods.has(p) ? tolerance(CultivationMethods.of(p)) : 0f);
    }

    public static float regenFactor(LivingEntity e) {
        float b = burden(e);
        return b <= 0 ? 1 : regenFactor(rules(e), b);
    }

    public static float costFactor(LivingEntity e) {
        float b = burden(e);
        return b <= 0 ? 1 : costFactor(rules(e), b);
    }

    public static float breakthroughPenalty(LivingEntity e) {
        float b = burden(e);
        return b <= 0 ? 0 : breakthroughPenalty(rules(e), b);
    }

    /** Whether impurity is too high for the next breakthrough. */
    public static boolean blocksBreakthrough(LivingEntity entity) {
        if (!(entity instanceof Player p)) return false;
        float impurity = MurimAttachments.progress(p).impurity();
        return blocks(impurity, breakthroughMax(p),
                CultivationMethods.has(p) ? tolerance(CultivationMethods.of(p)) : 0f);
    }

    /** The ceiling the next breakthrough must clear — the next realm's limit
     *  ({@link Progression#maxImpurityInto}), or the {@link PurityRules} default
     *  when no progression is loaded. */
    public static float breakthroughMax(LivingEntity e) {
        Progression prog = progression(e);
        if (prog == null) return rules(e).breakthroughMaxImpurity();
        // The limit is read for the realm being entered, one above the current one.
        int archiveRealm = MurimAttachments.get(e).realm() + 1;
        return prog.maxImpurityInto(archiveRealm);
    }

    private static @Nullable Progression progression(LivingEntity e) {
        return e.level().registryAccess()
                .lookup(MurimRegistries.PROGRESSION)
                .flatMap(l -> l.get(MurimRegistries.DEFAULT_PROGRESSION))
                .map(h -> h.value()).orElse(null);
    }

    /**
     * One second of meditation purification; demonic methods on a demonic
     * cushion purify faster.
     */
    static void meditationSecond(ServerPlayer p, Progression prog) {
        if (MurimAttachments.progress(p).impurity() <= 0) return;
        float rate = prog.purity().meditationPurify();
        if (CultivationMethods.has(p)
                && CultivationMethods.of(p).alignment() == com.syrobex.murimcraft.data.CultivationMethod.Alignment.DEMONIC
                && DemonicMeditationCushionBlock.meditationFactor(p) > 1) {
            rate *= prog.purity().demonicSeatPurify();
        }
        washSecond(p, prog, rate);
    }

    /** One second of wash at {@code rate}, scaled by what the player would
     *  meditate per second at their realm (capped at realm 7). */
    public static void washSecond(ServerPlayer p, Progression prog, float rate) {
        var pr = MurimAttachments.progress(p);
        if (pr.impurity() <= 0 || rate <= 0) return;
        Cultivation c = MurimAttachments.get(p);
        // Realms above 7 wash at realm 7's meditation rate.
        float years = QiGain.meditationPerSecond(prog, Math.min(c.realm(), 7)) * rate;
        float next = afterWash(pr.impurity(), c.innerQi(), years);
        if (next != pr.impurity()) MurimAttachments.updateProgress(p, x -> x.withImpurity(next));
    }

    /**
     * Removes {@code share} of the current impurity. Subtractive on impurity
     * only — the tank keeps its quantity.
     */
    public static void wash(ServerPlayer p, float share) {
        if (share <= 0) return;
        // Proportional, unlike afterWash: share 0.25 on impurity 0.4 leaves 0.3; shares above 1
        // clamp to a full clean.
        MurimAttachments.updateProgress(p, x -> x.withImpurity(x.impurity() * (1 - Math.clamp(share, 0, 1))));
    }

    private static PurityRules rules(LivingEntity e) {
        return e.level().registryAccess().lookup(MurimRegistries.PROGRESSION)
                .flatMap(l -> l.get(MurimRegistries.DEFAULT_PROGRESSION))
                .map(h -> h.value().purity()).orElse(PurityRules.DEFAULT);
    }
}
