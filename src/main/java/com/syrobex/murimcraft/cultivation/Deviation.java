package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.alchemy.divine.DivinePills;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.net.CultivationMoment;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Qi deviation: the setback after a failed breakthrough, a misread technique book or impure qi.
 *
 * <p>A deviating player may be rescued by a master of a higher realm, who sneak-right-clicks them with an
 * empty main hand and pays {@link #MASTER_COST} of their inner qi out of their qi.
 */
public final class Deviation {

    /** Seconds a dying cultivator has before the deviation kills them. */
    public static final int DYING_SECONDS = 30;
    /** Share of the master's inner qi a rescue costs, paid from the master's qi. */
    public static final float MASTER_COST = 0.30f;
    /** The damage type of a deviation death. */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
        Identifier.fromNamespaceAndPath("murimcraft", "qi_deviation"));

    private Deviation() {
    }

    static void register() {
        // Once per second, 10 ticks off the whole-second beat.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Offset to tick 10 of each second so this work does not share a tick with
            // whole-second jobs; dead players are skipped so kill is not repeated on a corpse.
            if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 10 || !p.isAlive()) return;
            long t0 = TickTimings.open();
            second(p);
            TickTimings.close(Section.CULTIVATION, t0);
        });
        NeoForge.EVENT_BUS.addListener(Deviation::onInteract);
    }

    /**
     * A failed breakthrough towards realm {@code target}. Returns whether it turned deadly; a divine pill
     * ward prevents the deviation entirely.
     */
    public static boolean fail(ServerPlayer p, int target, boolean interrupted) {
        // A ward returns before any counter, penalty or event, so a warded failure is not counted
        // in failures.
        if (DivinePills.ward(p)) return false;
        ServerLevel level = p.level();
        long now = level.getGameTime();
        Progression prog = CultivationLoop.progression(level);
        // Heart protection downgrades the failure to the light preset.
        Progression.FailurePreset preset;
        if (Breakthrough.effectLevel(p, "heart_protection") >= 0) {
            preset = prog.breakthroughFailure().get(Progression.Difficulty.LIGHT);
        } else {
            preset = MurimAttachments.preset(level);
        }
        // Inner qi falls back towards the realm's baseline, qi is cut, and the deviation begins.
        float base = prog.realms().get(MurimAttachments.get(p).realm()).qiYears();
        // Only the progress above the realm baseline shrinks: base 100, inner qi 140, loss 0.25
        // gives 130. Inner qi below base rises towards it.
        MurimAttachments.update(p, c -> c
            .withInnerQi(base + (c.innerQi() - base) * (1f - preset.progressLoss()))
            .withQi(c.qi() * (1f - preset.qiLoss()))
            .withDeviationUntil(now + Math.max(5, preset.deviationSeconds()) * 20L));
        boolean deadly = level.getRandom().nextFloat() < preset.deathChance();
        MurimAttachments.updateProgress(p, x -> x.withFailures(x.failures() + 1)
            // A deadly failure starts the dying countdown.
            .withDyingUntil(deadly ? now + 600L : 0L));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.translatable("murimcraft.deviation.title")));
        p.sendSystemMessage(Component.translatable(interrupted
            ? "murimcraft.deviation.interrupted" : "murimcraft.deviation.failed"));
        Breakthrough.sound(p, "feel.qi_deviation");
        Breakthrough.moment(p, CultivationMoment.Kind.BREAKTHROUGH_FAIL, target, 120,
            deadly ? 1f : 0f, now);
        NeoForge.EVENT_BUS.post(new CultivationEvents.BreakthroughFail(p, target, interrupted, deadly));
        // An unrescuable deadly preset kills at once; kill also resets the countdown it just set.
        if (deadly && !preset.rescuable()) kill(p);
        else if (deadly) p.sendSystemMessage(Component.translatable("murimcraft.deviation.dying", DYING_SECONDS));
    return deadly;
    }

    /**
     * Deviation from misreading a technique book: qi is emptied, the dantian is locked for 6000 ticks,
     * health drops to 1, and {@code roll} decides whether it turns deadly.
     */
    public static void fromBook(ServerPlayer p, Identifier technique, float roll) {
        ServerLevel level = p.level();
        long now = level.getGameTime();
        Progression prog = CultivationLoop.progression(level);
        Progression.FailurePreset preset = Breakthrough.effectLevel(p, "heart_protection") >= 0
            ? prog.breakthroughFailure().get(Progression.Difficulty.LIGHT)
            : MurimAttachments.preset(level);
        // Qi is emptied; inner qi is left untouched.
        MurimAttachments.update(p, c -> c
            .withQi(0f)
            .withDeviationUntil(now + Math.max(5, preset.deviationSeconds()) * 20L));
        // The 6000-tick dantian lock is separate from the deviation timer, so it outlasts an
        // ordinary deviation unless a rescue unlocks it.
        Dantian.lock(p, now + 6000L);
        boolean deadly = LearningRisk.kills(preset.deathChance(), roll);
        if (deadly) {
            MurimAttachments.updateProgress(p, x -> x.withDyingUntil(now + 600L));
        }
        // Health is lowered only, never raised to 1.
        if (p.getHealth() > 1f) p.setHealth(1f);
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, true, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, true, false, true));
        p.sendSystemMessage(Component.translatable("murimcraft.deviation.book",
            TechniqueBooks.name(technique)), true);
        Breakthrough.sound(p, "feel.qi_deviation");
        if (deadly && !preset.rescuable()) kill(p);
        else if (deadly) p.sendSystemMessage(Component.translatable("murimcraft.deviation.dying", DYING_SECONDS));
    }

    /**
     * A light deviation from impure qi: always the light preset, no death chance, and a deviation that is
     * already running is never shortened.
     */
    public static void impureQi(ServerPlayer p) {
        ServerLevel level = p.level();
        long now = level.getGameTime();
        Progression.FailurePreset preset = CultivationLoop.progression(level).breakthroughFailure()
            .get(Progression.Difficulty.LIGHT);
        float base = CultivationLoop.progression(level).realms().get(MurimAttachments.get(p).realm()).qiYears();
        MurimAttachments.update(p, c -> c
            .withInnerQi(base + (c.innerQi() - base) * (1f - preset.progressLoss()))
            .withQi(c.qi() * (1f - preset.qiLoss()))
            .withDeviationUntil(Math.max(c.deviationUntil(), now + Math.max(5, preset.deviationSeconds()) * 20L)));
        Breakthrough.sound(p, "feel.qi_deviation");
    }

    /** A qi clash: an impure-qi deviation, unless the player is already deviating. */
    public static void clash(ServerPlayer p) {
        if (MurimAttachments.get(p).deviating(p.level().getGameTime())) return;
        impureQi(p);
        p.sendSystemMessage(Component.translatable("murimcraft.deviation.clash"), true);
    }

    /** Per-second upkeep of a deviating or dying player. */
    static void second(ServerPlayer p) {
        long now = p.level().getGameTime();
        Cultivation c = MurimAttachments.get(p);
        long dying = MurimAttachments.progress(p).dyingUntil();
        // The deviation ended before the countdown did: the player survives on their own.
        if (dying > 0 && !c.deviating(now)) {
            MurimAttachments.updateProgress(p, x -> x.withDyingUntil(0L));
            Breakthrough.moment(p, CultivationMoment.Kind.RESCUED, c.realm(), 0, 0f, now);
            NeoForge.EVENT_BUS.post(new CultivationEvents.Rescued(p, null));
            return;
        }
        // Reaching the deadline while still deviating kills; kill clears dyingUntil first, so the
        // next second does not fire again.
        if (dying > 0 && now >= dying) { kill(p); return; }
        if (!c.deviating(now)) return;
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, true, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, true, false, true));
        // While dying: darkness, and the remaining seconds shown every five seconds.
        if (dying > 0) {
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, true, false, true));
            // Integer seconds, rounded down; with the per-second cadence the message shows at 30,
            // 25, 20 and so on, and at 0.
            long left = (dying - now) / 20;
            if (left % 5 == 0) {
                p.sendSystemMessage(Component.translatable("murimcraft.deviation.dying", left), true);
            }
        }
        Breakthrough.moment(p, CultivationMoment.Kind.HEARTBEAT, c.realm(), 20,
            dying > 0 ? 1f : 0.45f, now);
    }

    /** Kills the player with the deviation damage type. */
    static void kill(ServerPlayer p) {
        MurimAttachments.updateProgress(p, x -> x.withDyingUntil(0L));
        var source = new DamageSource(p.level().registryAccess()
            .lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE).getOrThrow(DAMAGE));
        // Float.MAX_VALUE intends a lethal hit regardless of armour or health, though the damage
        // path may still reduce or cancel it.
        p.hurtServer(p.level(), source, Float.MAX_VALUE);
    }

    /**
     * Ends the deviation and any dying countdown of {@code p}. Fails when {@code p} is neither deviating
     * nor dying, or when the failure preset is not rescuable. {@code master} is null for a rescue without
     * a master.
     */
    public static boolean rescue(ServerPlayer p, @Nullable ServerPlayer master) {
        long now = p.level().getGameTime();
        boolean dying = MurimAttachments.progress(p).dyingUntil() > 0;
        // Rescuability comes from the level's preset, not the light preset a heart-protected
        // player used, so the two can differ.
        if (!(MurimAttachments.get(p).deviating(now) || dying)
            || !MurimAttachments.preset(p.level()).rescuable()) return false;
        MurimAttachments.update(p, c -> c.withDeviationUntil(0L));
        MurimAttachments.updateProgress(p, x -> x.withDyingUntil(0L));
        // Unlocking also lifts a book-deviation dantian lock before its 6000 ticks expire.
        Dantian.unlock(p);
        p.removeEffect(MobEffects.WEAKNESS);
        p.removeEffect(MobEffects.SLOWNESS);
        p.removeEffect(MobEffects.DARKNESS);
        p.sendSystemMessage(Component.translatable("murimcraft.deviation.rescued"), true);
        Breakthrough.moment(p, CultivationMoment.Kind.RESCUED, MurimAttachments.get(p).realm(), 0,
            master == null ? 0f : 1f, now);
        NeoForge.EVENT_BUS.post(new CultivationEvents.Rescued(p, master));
        return true;
    }

    /** A master's rescue: needs a higher realm than the target and enough qi to pay the cost. */
    public static boolean masterRescue(ServerPlayer master, ServerPlayer target) {
        Cultivation m = MurimAttachments.get(master);
        float cost = m.innerQi() * MASTER_COST;
        // A zero cost is refused, so a master with no inner qi cannot rescue for free.
        if (m.realm() <= MurimAttachments.get(target).realm() || m.qi() < cost || cost <= 0) {
            master.sendSystemMessage(Component.translatable("murimcraft.deviation.master_refused"), true);
            return false;
        }
        // The qi is taken only after the rescue succeeds, so a refused rescue costs the master
        // nothing.
        if (!rescue(target, master)) return false;
        // The cost was fixed before the rescue, so a change to the master's qi in between is not
        // re-checked here.
        MurimAttachments.update(master, c -> c.withQi(c.qi() - cost));
        return true;
    }

    /** Sneaking, empty main hand, right-click on a deviating or dying player. */
    private static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer master) || !(e.getTarget() instanceof ServerPlayer target)) return;
        if (e.getHand() != InteractionHand.MAIN_HAND || !master.isShiftKeyDown()) return;
        if (!master.getMainHandItem().isEmpty()) return;
        long now = master.level().getGameTime();
        // Interactions with players who are neither deviating nor dying pass through uncancelled
        // to normal handling.
        if (!MurimAttachments.get(target).deviating(now)
            && MurimAttachments.progress(target).dyingUntil() <= 0) return;
        masterRescue(master, target);
        // Cancelled even when the rescue was refused, so the click never reaches ordinary entity
        // interaction.
        e.setCanceled(true);
    }
}
