/*
 * Turns play on the server into cultivation gain, and wires up the network payloads and event
 * listeners that drive it. A once-a-second player pass tracks looking and moving. It then runs
 * either a meditation second or active and environment gain. Damage and death listeners feed
 * combat, damage-taken, kill, blood and soul gain. Those gains, like the active ones, go through
 * the shared `source` method: method multipliers, an optional per-minute budget, the realm
 * slowdown band, then growth of cultivation or the qi store. A gain event and the method's side
 * effects follow. The per-player Session holds the look/move times, the meditation start and seat,
 * the budget window and any pending breakthrough attempt, which these methods read and write.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.PoisonKit;
import com.syrobex.murimcraft.body.BodyTraining;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.PathBonus;
import com.syrobex.murimcraft.compose.MoveResolver;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.qi.Devour;
import com.syrobex.murimcraft.cultivation.qi.QiCompat;
import com.syrobex.murimcraft.cultivation.qi.QiNature;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.cultivation.qi.SignatureSources;
import com.syrobex.murimcraft.cultivation.qi.StoredQi;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.entity.HeartDemonApparition;
import com.syrobex.murimcraft.forge.Binding;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.ForgeTooltips;
import com.syrobex.murimcraft.forge.WeaponSpirits;
import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.gear.GearStat;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.hierarchy.SectLeaving;
import com.syrobex.murimcraft.innerworld.InnerWorld;
import com.syrobex.murimcraft.item.IntermediateTips;
import com.syrobex.murimcraft.net.ArtSwitch;
import com.syrobex.murimcraft.net.CultivationInput;
import com.syrobex.murimcraft.net.CultivationMoment;
import com.syrobex.murimcraft.net.ForgetTechnique;
import com.syrobex.murimcraft.net.LeaveSect;
import com.syrobex.murimcraft.net.MethodSwitch;
import com.syrobex.murimcraft.net.SetPathFocus;
import com.syrobex.murimcraft.net.TribulationSky;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.village.nether.DemonicMeditationCushionBlock;
import com.syrobex.murimcraft.world.FengShui;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/** Server-side drivers for cultivation: breakthrough, meditation, damage-driven gain.
 * Thin orchestration only — the decisions live in {@link QiGain}/{@link Breakthrough}. */
public final class CultivationLoop {

    /** Ticks since the last look or move after which active cultivation stops. */
    static final long AFK_TICKS = 600L;
    /**
     * How far, in blocks, a sitting player may drift from the seat recorded at the start before
     * `meditate` breaks the sitting. It is compared with a plain distance, not a squared one.
     */
    static final double MEDITATION_DRIFT = 0.35;

    /**
     * Holds only static members and is never instantiated.
     */
    private CultivationLoop() {
    }

    /**
     * Called once with the mod bus. It registers the payloads under protocol version "1", hooks
     * the per-second tick, damage and death listeners on the game bus, then calls each subsystem's
     * register.
     */
    public static void register(IEventBus modBus) {
        // Each server-bound handler first drops packets whose sender is not a live server player.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToServer(CultivationInput.TYPE, CultivationInput.STREAM_CODEC, (p, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer sp) || !sp.isAlive()) {
                        return;
                    }
                    // The cultivate packet runs the same `cultivateKey` path as any other caller.
                    // The killing-intent packet toggles pressure intent.
                    switch (p.kind()) {
                        case CULTIVATE -> cultivateKey(sp);
                        case KILLING_INTENT -> Pressure.toggleIntent(sp);
                    }
                })
                .playToServer(SetPathFocus.TYPE, SetPathFocus.STREAM_CODEC,
                        (p, ctx) -> {
                            if (!(ctx.player() instanceof ServerPlayer sp) || !sp.isAlive()) return;
                            // An unknown path id is ignored rather than set.
                            if (WeaponPaths.path(sp.level().registryAccess(), p.path()) == null) return;
                            // Reached only for a path id the registry resolves; the cultivate and
                            // main flags are passed through unchanged.
                            WeaponPaths.setFocus(sp, p.path(), p.cultivate(), p.main());
                        })
                .playToServer(MethodSwitch.TYPE, MethodSwitch.STREAM_CODEC, (p, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer sp) || !sp.isAlive()) {
                        return;
                    }
                    // Only SWITCHED and NEEDS_PURGE send a message; any other result is silent.
                    // The method's name key is built from its id, so an id "a:b" gives
                    // "cultivation_method.a.b".
                    CultivationMethods.SwitchResult r = CultivationMethods.switchTo(sp, p.method(), p.purge());
                    if (r == CultivationMethods.SwitchResult.SWITCHED) {
                        var mid = p.method();
                        sp.sendSystemMessage(Component.translatable("murimcraft.method.switched",
                                Component.translatable("cultivation_method." + mid.getNamespace() + "." + mid.getPath())), true);
                    } else if (r == CultivationMethods.SwitchResult.NEEDS_PURGE) {
                        sp.sendSystemMessage(Component.translatable("murimcraft.qi.purge.needed"), true);
                    }
                })
                .playToServer(ArtSwitch.TYPE, ArtSwitch.STREAM_CODEC, (p, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer sp) || !sp.isAlive()) return;
                    // MID_CAST and MISFIT become keys by lowercasing the enum name, e.g. MID_CAST
                    // gives "murimcraft.art.switch.mid_cast". Other results send nothing.
                    ArtManuals.SwitchResult r = ArtManuals.switchTo(sp, p.art());
                    if (r == ArtManuals.SwitchResult.SWITCHED) {
                        sp.sendSystemMessage(Component.translatable(
                                "murimcraft.art.switched", Manuals.artName(p.art())), true);
                    } else if (r == ArtManuals.SwitchResult.MID_CAST
                            || r == ArtManuals.SwitchResult.MISFIT) {
                        sp.sendSystemMessage(Component.translatable(
                                "murimcraft.art.switch." + r.name().toLowerCase(Locale.ROOT)), true);
                    }
                })
                .playToServer(ForgetTechnique.TYPE, ForgetTechnique.STREAM_CODEC, (p, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer sp) || !sp.isAlive()) return;
                    // Each forget kind goes to the matching Forgetting call with the same id.
                    switch (p.kind()) {
                        case TECHNIQUE -> Forgetting.technique(sp, p.id());
                        case ART -> Forgetting.art(sp, p.id());
                        case METHOD -> Forgetting.method(sp, p.id());
                        case PATH -> Forgetting.path(sp, p.id());
                    }
                })
                .playToServer(LeaveSect.TYPE, LeaveSect.STREAM_CODEC, (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp && sp.isAlive()) {
                        SectLeaving.leave(sp);
                    }
                })
                .playToClient(CultivationMoment.TYPE, CultivationMoment.STREAM_CODEC)
                .playToClient(TribulationSky.TYPE, TribulationSky.STREAM_CODEC));

        // Once a second per living server player.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Runs on ticks whose count is a multiple of 20, which is once a second at the normal
            // rate. Dead players are skipped.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 0 && p.isAlive()) {
                second(p);
            }
        });
        MeditationSit.register();
        // Listens after damage is applied, so the inflicted amount is the final one.
        NeoForge.EVENT_BUS.addListener(CultivationLoop::onDamage);
        NeoForge.EVENT_BUS.addListener(CultivationLoop::onDeath);
        // Subsystem registrations; QiNature, StoredQiLoop and Binding also take the mod bus.
        Breakthrough.register();
        Deviation.register();
        Pressure.register();
        Manuals.register();
        ArtManuals.register();
        MoveResolver.register();
        MethodManuals.register();
        MeridianManual.register();
        MethodEffects.register();
        CultManualTips.register();
        IntermediateTips.register();
        SoulAbsorption.register();
        HeartDemonFeeds.register();
        QiPurity.register();
        QiNature.register(modBus);
        StoredQiLoop.register(modBus);
        HeartDemonTrial.register();
        Rivals.register();
        Proclamation.register();
        Insight.register();
        CommonArts.register();
        WeaponPaths.register();
        PathBonus.register();
        ForgeGrades.register();
        ForgeTooltips.register();
        Binding.register(modBus);
        WeaponSpirits.register();
    }

    /** The registered default progression from the level's registries. */
    public static Progression progression(ServerLevel level) {
        // Looked up on every call rather than cached. `lookupOrThrow` throws if the progression
        // registry is absent from the level.
        return level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
    }

    /** The cultivation key: the inner world first, then a breakthrough attempt while meditating at the
     * bottleneck, else it toggles meditation. */
    public static void cultivateKey(ServerPlayer p) {
        // Dead players and spectators get no response to the key.
        if (!p.isAlive() || p.isSpectator()) {
            return;
        }
        Session s = Session.of(p);
        // The inner world has first claim on the key; when it handles the press, nothing else
        // happens.
        if (InnerWorld.cultivateKey(p)) {
            return;
        }
        // A pending breakthrough attempt blocks every other action; the player is only told it is
        // busy.
        if (s.attempt != null) {
            p.sendSystemMessage(Component.translatable("murimcraft.breakthrough.busy"), true);
        } else if (s.meditating() && (!s.suppressing() || HeartDemonTrial.faces(p))
                && QiGain.atBottleneck(MurimAttachments.get(p), progression(p.level()))) {
            // Insight, then the walls, may refuse the attempt before it is started.
            var gate = Insight.refusal(p);
            if (gate == null) {
                gate = Walls.refusal(p);
            }
            if (gate != null) {
                p.sendSystemMessage(gate, true);
            } else {
                // A breakthrough starts only here. The player must be meditating at the
                // bottleneck, and a suppressing sitting qualifies only when the heart demon trial
                // faces them. `start` returns a translation key when it refuses, or null.
                String refusal = Breakthrough.start(p, false);
                if (refusal != null) {
                    p.sendSystemMessage(Component.translatable(refusal), true);
                }
            }
        } else if (s.meditating()) {
            // Any other press while meditating stands the player up; when not meditating, the
            // press tries to sit.
            stopMeditation(p, "murimcraft.meditate.stop");
        } else {
            startMeditation(p);
        }
    }

    /** Sits a player into meditation if the state allows it, otherwise tells them why not. */
    public static boolean startMeditation(ServerPlayer p) {
        Session s = Session.of(p);
        long now = p.level().getGameTime();
        // Suppression is chosen by sneaking while the heart demon blocks gentle meditation.
        // Without the sneak, that same state refuses the sitting below.
        boolean suppress = HeartDemon.blocksGentle(p) && p.isShiftKeyDown();
        // Checked in order, first match wins: already sitting, no method, deviating, crippled
        // dantian, sealed qi, heart demon without a sneak, then footing (on the ground, not in
        // water, not riding). Null means the sitting may start.
        String refusal = s.meditating() ? "murimcraft.meditate.already"
                : !CultivationMethods.has(p) ? "murimcraft.meditate.no_method"
                : MurimAttachments.get(p).deviating(now) ? "murimcraft.meditate.deviating"
                : Dantian.crippled(p) ? "murimcraft.meditate.crippled"
                : MeridianTouch.sealsQi(p) ? "murimcraft.meditate.sealed"
                : HeartDemon.blocksGentle(p) && !suppress ? "murimcraft.meditate.heart_demon"
                : p.onGround() && !p.isInWater() && !p.isPassenger() ? null : "murimcraft.meditate.unsteady";
        if (refusal != null) {
            p.sendSystemMessage(Component.translatable(refusal), true);
            return false;
        }
        // `meditate` later measures the 1800-tick limit from this start time and drift from this
        // seat.
        s.meditatingSince = now;
        s.meditationPos = p.position();
        Circulation.still(p);
        s.suppressing = suppress;
        // True only for a suppressing sitting at the bottleneck with the trial facing the player.
        // In that case the message says the trial waits, matching `cultivateKey`, which lets such
        // a sitting attempt a breakthrough.
        boolean threshold = suppress && HeartDemonTrial.faces(p)
                && QiGain.atBottleneck(MurimAttachments.get(p), progression(p.level()));
        p.sendSystemMessage(Component.translatable(threshold ? "murimcraft.heart_demon.trial.waits"
                : suppress ? "murimcraft.meditate.suppress" : "murimcraft.meditate.start"), true);
        DemonicMeditationCushionBlock.hint(p);
        MeditationSit.hold(p);
        Walls.sitting(p, s);
        // A band below 1 means the method's realm slowdown reduces gain. Suppressing sittings skip
        // this notice because they grant no qi. It is sent to chat rather than the overlay.
        if (!suppress && band(p, CultivationMethods.of(p)) < 1.0F) {
            // The method is slowed at this realm.
            Identifier mid = CultivationMethods.id(p);
            p.sendSystemMessage(Component.translatable("murimcraft.method.labours",
                    Component.translatable("cultivation_method." + mid.getNamespace() + "." + mid.getPath())));
        }
        return true;
    }

    /**
     * Ends a sitting and reports the reason key. It does nothing when the player is not
     * meditating, so damage handlers can call it on every hit.
     */
    public static void stopMeditation(ServerPlayer p, String why) {
        Session s = Session.of(p);
        if (!s.meditating()) {
            return;
        }
        // Walls is told first, while the session still holds the sitting's start time and
        // suppression flag.
        Walls.sittingEnded(p, s);
        // Long.MIN_VALUE clears the start time, and suppression is reset so the next sitting
        // chooses afresh.
        s.meditatingSince = Long.MIN_VALUE;
        s.suppressing = false;
        PoisonKit.released(p);
        MeditationSit.stand(p);
        StoredQiLoop.sittingEnded(p);
        p.sendSystemMessage(Component.translatable(why), true);
    }

    /** Per-second cultivation pass. */
    public static void second(ServerPlayer p) {
        long cult = TickTimings.open();
        CultivationMethods.handSectMethod(p);
        ServerLevel level = p.level();
        long now = level.getGameTime();
        Session s = Session.of(p);
        // Look counts as changed when the yaw and pitch differences since the last pass sum past
        // 0.5 degrees; e.g. 0.3 yaw plus 0.3 pitch is 0.6 and counts.
        if (Math.abs(p.getYRot() - s.lastYaw)
                + Math.abs(p.getXRot() - s.lastPitch) > 0.5f) {
            s.lookChanged = now;
        }
        // A squared distance over 0.04 means the player moved more than 0.2 blocks since the last
        // pass.
        if (p.position().distanceToSqr(s.lastPos) > 0.04) {
            s.moved = now;
        }
        // The last values are saved on every pass, so each comparison covers one second only. Slow
        // creep under the thresholds never counts as activity.
        s.lastYaw = p.getYRot();
        s.lastPitch = p.getXRot();
        s.lastPos = p.position();

        Insight.second(p, now);
        Rivals.second(p);
        TechniqueBooks.settle(p);
        // The heart demon tick is timed outside the cultivation span.
        TickTimings.close(Section.CULTIVATION, cult);

        HeartDemon.tick(p);
        // The second cultivation span starts after the heart demon tick.
        cult = TickTimings.open();

        // Meditation takes precedence. Otherwise gain needs both a look change and a move within
        // AFK_TICKS, which is 30 seconds at 20 ticks a second. A player who looks around but last
        // moved 700 ticks ago gains nothing.
        if (s.meditating()) {
            meditate(p, s, now);
        } else if (now - s.lookChanged < AFK_TICKS && now - s.moved < AFK_TICKS) {
            // Active cultivation only while the player is looking around and moving.
            source(p, CultivationMethod.Source.ACTIVE,
                    progression(level).pace().activePerSecond(), null);
            GatherSources.environment(p);
        }

        // The signature and stored qi passes run only while the player is still alive here, and
        // are told whether the player is sitting.
        if (p.isAlive()) {
            SignatureSources.second(p, s.meditating());
        }
        if (p.isAlive()) {
            StoredQiLoop.second(p, s.meditating());
        }
        TickTimings.close(Section.CULTIVATION, cult);
    }

    /**
     * One second of sitting. It breaks on drift, leaving the ground, deviation, a crippled dantian
     * or sealed qi. Then it either decays the heart demon (suppression) or grants sitting and dual
     * qi from one shared allowance.
     */
    static void meditate(ServerPlayer p, Session s, long now) {
        if (p.position().distanceTo(s.meditationPos) > MEDITATION_DRIFT || !p.onGround()
                || MurimAttachments.get(p).deviating(now) || Dantian.crippled(p)
                || MeridianTouch.sealsQi(p)) {
            stopMeditation(p, "murimcraft.meditate.broken");
            return;
        }
        // Checked on its own so the stop message names the missing method.
        if (!CultivationMethods.has(p)) {
            stopMeditation(p, "murimcraft.meditate.no_method");
            return;
        }
        if (s.suppressing()) {
            // Suppressing only decays the heart demon meter; it grants no qi.
            float rate = CultivationMethods.of(p)
                    .param("heart_demon_suppress", 0.8F);
            MurimAttachments.updateHeartDemon(p, st -> st.withMeter(
                    HeartDemon.decayed(st.meter(), rate)));
            MeditationFx.emit(p, p.level(), MurimAttachments.get(p).realm());
            // 1800 ticks is 90 seconds at 20 a second. A suppression sitting held that long counts
            // as resisting the heart demon and ends itself.
            if (now - s.meditatingSince >= 1800L) {
                Insight.heartDemonResisted(p);
                stopMeditation(p, "murimcraft.meditate.settled");
            }
            return;
        }
        Progression prog = progression(p.level());
        Cultivation c = MurimAttachments.get(p);
        Progress pr = MurimAttachments.progress(p);
        // Sitting and dual cultivation share one meditation allowance.
        float room = QiGain.meditationShare(prog, c.realm()) - pr.meditated();
        float dense = DemonicMeditationCushionBlock.meditationFactor(p);
        // Land factor: feng shui at a base of 1 under devour land drain, times the cushion density
        // and the body temper share.
        float land = FengShui.meditate(p.level(), p, 1.0f, Devour.landDrain(p)) * dense
                * BodyTraining.temperQiShare(p);
        CultivationMethod method = CultivationMethods.of(p);
        // Tea focus raises personal gain by 15%.
        float serial = p.hasEffect(MurimEffects.TEA_FOCUS) ? 1.15f : 1.0f;
        float personal = serial * InternalInjury.meditationFactor(p)
                * (1.0f + Gear.stat(p, GearStat.QI_GAIN))
                * QiCompat.gainFactor(p);
        // Per-second realm rate times land, the method's meditation multiplier, the band, the
        // place factor and personal factors, capped at the room left.
        float sitting = Math.min(QiGain.meditationPerSecond(prog, c.realm()) * land
                * method.multiplier(CultivationMethod.Source.MEDITATION) * band(p, method)
                * GatherSources.place(p, method) * personal, Math.max(0f, room));
        // Dual gain only gets what sitting left of the room. With room 0.6 and sitting 0.5, dual
        // is capped at 0.1.
        float dual = Math.min(GatherSources.dual(p, method, prog, c.realm(), land) * personal,
                Math.max(0f, room - sitting));
        float add = sitting + dual;
        // Gain is measured as the inner qi difference, so any limit inside `grow` shows up in
        // `gained` rather than in `add`.
        Cultivation grown = QiGain.grow(c, prog, add);
        // Split the actually gained qi between sitting and dual by their shares; `add > 0` guards
        // the division.
        float gained = grown.innerQi() - c.innerQi();
        // The split follows each part's share of the request. E.g. add 0.6, dual 0.1 and gained
        // 0.3 give 0.05 to dual and 0.25 to sitting.
        float dualGained = add > 0f ? gained * dual / add : 0f;
        // Refill is twice the cushion density times realm regen, worked out on the grown state and
        // scaled by the injury and purity regen factors. It is added to current qi.
        float refill = 2f * dense * QiScale.regenPerSecond(grown.realm(), grown.innerQi(),
                InternalInjury.regenFactor(p) * QiPurity.regenFactor(p));
        float qi = grown.qi() + refill;
        // Injury caps how much qi can be held.
        if (InternalInjury.active(p, System.currentTimeMillis())) {
            qi = Math.min(qi, InternalInjury.ceiling(p, grown.innerQi()));
        }
        // `qi` is reassigned above, so the lambda needs a final copy.
        float settled = qi;
        // Writes `grown` with the settled qi, built from snapshot `c` read above; the lambda
        // ignores `x`.
        MurimAttachments.update(p, x -> grown.withQi(settled));
        // Only positive gain uses up the shared meditation allowance.
        if (gained > 0f) {
            MurimAttachments.updateProgress(p,
                    x -> x.withMeditated(x.meditated() + gained));
        }
        // The meditation event fires every second, even at zero gain, and reports the non-dual
        // part. The dual event fires only when dual gain was requested.
        NeoForge.EVENT_BUS.post(new CultivationEvents.QiGained(p, CultivationMethods.id(p),
                CultivationMethod.Source.MEDITATION, 1.0F, gained - dualGained, null));
        if (dual > 0f) {
            NeoForge.EVENT_BUS.post(new CultivationEvents.QiGained(p, CultivationMethods.id(p),
                    CultivationMethod.Source.DUAL, 1.0F, dualGained, null));
        }
        QiPurity.meditationSecond(p, prog);
        HeartDemonFeeds.meditationSecond(p, method);
        MeditationFx.emit(p, p.level(), c.realm());
        StoredQiLoop.meditateSecond(p, s);
        Insight.meditationSecond(p, s, now);
        MethodFusions.meditationSecond(p, s, now);
        // Passes how long the sitting has lasted and when it began.
        PoisonKit.considerPurge(p, now - s.meditatingSince, s.meditatingSince);
        boolean secluded = Walls.secludeSecond(p, s, now, prog);
        // Seclusion keeps the sitting going past the normal timeout.
        if (!secluded && now - s.meditatingSince >= 1800L) {
            stopMeditation(p, "murimcraft.meditate.settled");
        }
    }

    /** Grants qi for an event costing `baseSeconds`, scaled by the active method's multiplier for that
     * source, then fires the gain event and the method's side effects. Returns the years granted. */
    public static float source(LivingEntity e, CultivationMethod.Source source,
                               float baseSeconds, @Nullable LivingEntity victim) {
        // Grants by default.
        return source(e, source, baseSeconds, victim, true);
    }

    /** As {@link #source}, but with `grant` false no qi is granted; events and side effects still fire. */
    public static float source(LivingEntity e, CultivationMethod.Source source,
                               float baseSeconds, @Nullable LivingEntity victim, boolean grant) {
        // Without a server level, a positive cost or a method, it returns 0 and posts no events.
        if (!(e.level() instanceof ServerLevel level) || baseSeconds <= 0
                || !CultivationMethods.has(e)) {
            return 0f;
        }
        // Sealed qi returns 0 before any event or side effect, unlike `grant` false.
        if (MeridianTouch.sealsQi(e)) {
            return 0f;
        }
        CultivationMethod method = CultivationMethods.of(e);
        Identifier methodId = CultivationMethods.id(e);
        // With `grant` false, seconds become 0, so nothing below grants, but the events still
        // carry `baseSeconds`.
        float seconds = grant ? baseSeconds * multiplier(e, method, source, victim) : 0f;
        // Budgeted sources draw on the per-minute budget before the band applies. A budget leaving
        // 5 seconds with band 0.5 gives 2.5.
        if (source.budgeted() && seconds > 0f) {
            seconds = spendBudget(e, seconds);
        }
        if (source.banded()) {
            seconds *= band(e, method);
        }
        float years = 0f;
        // A deviating entity, or a server player with a crippled dantian, gains nothing, but the
        // events still fire.
        if (seconds > 0f && !MurimAttachments.get(e).deviating(level.getGameTime())
                && !(e instanceof ServerPlayer crip && Dantian.crippled(crip))) {
            Progression prog = progression(level);
            Cultivation before = MurimAttachments.get(e);
            // Raw years come from realm, seconds and the configured climb length multiplier.
            float raw = QiGain.years(prog, before.realm(), seconds,
                    MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get());
            // Environment gain is limited by the room left in the land.
            float add = source == CultivationMethod.Source.ENVIRONMENT
                    ? Math.min(raw, GatherSources.environmentRoom(e, prog))
                    : raw;
            // A server player whose source feeds the store gets typed, impurity-rated stored qi
            // instead of direct growth.
            if (e instanceof ServerPlayer stored && StoredQiLoop.stores(source)) {
                // Active and environment gain only fill what the store has room for.
                float in = (source == CultivationMethod.Source.ACTIVE
                        || source == CultivationMethod.Source.ENVIRONMENT)
                        ? Math.min(add, StoredQiLoop.room(stored)) : add;
                var rules = QiRules.of(stored.registryAccess());
                // `years` is whatever amount the store reports taking.
                years = StoredQiLoop.store(stored, StoredQiLoop.sourceType(stored, source, victim),
                        in, StoredQiLoop.impurity(rules, source),
                        StoredQiLoop.origin(source), source);
            } else {
                // Direct growth reports the inner qi gained over the snapshot taken before.
                years = add <= 0f ? 0f : MurimAttachments
                        .update(e, c -> QiGain.grow(c, prog, add)).innerQi() - before.innerQi();
            }
            float drawn = years;
            // Only environment draws count toward the land's environment progress.
            if (source == CultivationMethod.Source.ENVIRONMENT && drawn > 0f) {
                MurimAttachments.updateProgress(e,
                        x -> x.withEnvironment(x.environment() + drawn));
            }
        }
        // The event carries both the requested cost and the years actually granted.
        NeoForge.EVENT_BUS.post(new CultivationEvents.QiGained(e, methodId, source, baseSeconds, years, victim));
        // Side effects fire even when nothing was granted.
        for (CultivationMethod.SideEffect fx : method.sideEffects()) {
            if (fx.trigger() == source) {
                NeoForge.EVENT_BUS.post(new CultivationEvents.MethodSideEffect(e, methodId, fx.effect(), source,
                        fx.perSecond() ? fx.amount() * baseSeconds : fx.amount(), victim));
            }
        }
        return years;
    }

    /** The method's slowdown at a player's realm; non-players are never slowed. */
    public static float band(LivingEntity e, CultivationMethod method) {
        // Non-players always get 1, so they are never slowed.
        return e instanceof Player p
                ? method.slowdownAt(MurimAttachments.get(p).realm())
                : 1f;
    }

    /** The method's multiplier for a source, with blood hunger applied to blood drain. */
    static float multiplier(LivingEntity e, CultivationMethod method, CultivationMethod.Source source,
                            @Nullable LivingEntity victim) {
        float m = method.multiplier(source, victim);
        // Only blood drain is scaled by the blood hunger factor.
        if (source == CultivationMethod.Source.BLOOD_DRAIN) {
            m *= MurimEffects.factor(e, MurimEffects.BLOOD_HUNGER, 0.5f);
        }
        return m;
    }

    /** Caps budgeted gain per 1200-tick window at the progression's combat budget; returns the
     * seconds allowed. */
    private static float spendBudget(LivingEntity e, float seconds) {
        // Windows are fixed, not rolling: after 1200 ticks (one minute) from the window's start,
        // the count resets.
        Session s = Session.of(e);
        long now = e.level().getGameTime();
        if (now - s.budgetWindow >= 1200L) {
            s.budgetWindow = now;
            s.budgetUsed = 0f;
        }
        float budget = e.level() instanceof ServerLevel lvl
                ? progression(lvl).pace().combatBudgetPerMinute()
                : QiGain.COMBAT_BUDGET_PER_MINUTE;
        // E.g. budget 60 with 55 used and 10 asked allows 5. Usage then hits 60, and later
        // requests in the window get 0.
        float allowed = Math.max(0f, Math.min(seconds, budget - s.budgetUsed));
        s.budgetUsed += allowed;
        return allowed;
    }

    /** Elixir worth a share of the current realm's span. */
    public static float elixir(ServerPlayer p, float share) {
        Progression prog = progression(p.level());
        // A quarter share of a 100-year span pours 25 raw years, before the method's elixir
        // multiplier.
        return elixirYears(p, QiGain.span(prog, MurimAttachments.get(p).realm()) * share);
    }

    /** Pours raw elixir years into whatever the player currently cultivates, scaled by the method's
     * elixir multiplier. Returns the years actually granted. */
    public static float elixirYears(ServerPlayer p, float years) {
        // No item, so neutral qi at grade 1.
        return elixirYears(p, years, null, 1);
    }

    /** Pours an ingested item's qi into the store, typed and rated for impurity by the item's qi nature
     * and grade. A poison is refused unless the player is a poison eater. Returns the years stored. */
    public static float elixirYears(ServerPlayer p, float years, @Nullable Identifier item, int grade) {
        if (!CultivationMethods.has(p)) {
            return 0f;
        }
        Cultivation c = MurimAttachments.get(p);
        // The method's elixir multiplier scales the years. Non-positive results, deviation or a
        // crippled dantian refuse the intake.
        float add = years * CultivationMethods.of(p).multiplier(CultivationMethod.Source.ELIXIR);
        if (add <= 0f || c.deviating(p.level().getGameTime()) || Dantian.crippled(p)) return 0f;

        var rules = QiRules.of(p.registryAccess());
        // Empty when no item is given; otherwise the item's qi nature from the item registry.
        var nature = item == null ? Optional.<QiNature>empty()
                : QiNature.of(BuiltInRegistries.ITEM.getValue(item));
        // Poison-natured items yield nothing unless the player is a poison eater.
        if (nature.filter(n -> n.eaters() == QiNature.Eaters.POISON).isPresent()
                && !SignatureSources.poisonEater(p)) {
            return 0f;
        }
        // Without a nature, qi is neutral and impurity comes from the intake rules for the grade
        // alone.
        Identifier type = nature
                .map(QiNature::type).orElse(QiTypes.NEUTRAL);
        float impurity = nature.map(n -> n.impurity(grade, rules.intake().grade(grade)))
                .orElse(rules.intake().grade(grade));
        float leftover = StoredQiLoop.store(p, type, add, impurity, StoredQi.Origin.PILL,
                CultivationMethod.Source.ELIXIR);
        // Only a positive stored amount counts toward elixir progress.
        if (leftover > 0f) {
            MurimAttachments.updateProgress(p,
                    x -> x.withElixir(x.elixir() + leftover));
        }
        // The event reports a zero cost, because elixirs are not time-based.
        NeoForge.EVENT_BUS.post(new CultivationEvents.QiGained(p, CultivationMethods.id(p),
                CultivationMethod.Source.ELIXIR, 0f, leftover, null));
        return leftover;
    }

    /** Each cast of an understood or adapted book technique raises its book mastery by one, up to 100. */
    public static void bookPractised(LivingEntity caster, Identifier castId) {
        // Non-players are ignored; the cast id is mapped to its learn id before the book lookup.
        if (!(caster instanceof ServerPlayer player)) return;
        var technique = Moves.learnId(castId);
        var books = MurimAttachments.books(player);
        var now = books.state(technique);
        // Books in any other state gain no mastery.
        if (now != BookStudies.State.UNDERSTOOD && now != BookStudies.State.ADAPTED) return;
        // Capped at 100, so 99 becomes 100 and 100 stays there.
        MurimAttachments.updateBooks(player, s -> s.withMastery(technique,
                Math.min(100, s.mastery(technique) + 1)));
    }

    /** A landed technique: practises its book, then raises the caster's mastery of a known technique
     * and reports the change to insight and weapon paths. */
    public static void techniqueHit(LivingEntity caster, Identifier castId,
                                    float weight) {
        // Book practice runs first, whether or not the caster knows the technique.
        bookPractised(caster, castId);
        var technique = Moves.learnId(castId);
        // Mastery only grows for players, on techniques they know.
        if (!(caster instanceof Player)
                || !MurimAttachments.get(caster).knows(technique)) return;
        // Before and after values let insight and weapon paths react to the actual change.
        float before = MurimAttachments.get(caster).mastery(technique);
        float after = MurimAttachments.update(caster,
                c -> c.withMastery(technique, QiGain.mastery(c.mastery(technique), weight)))
                .mastery(technique);
        Insight.techniqueLanded(caster, technique, weight, before, after);
        WeaponPaths.moveLanded(caster, technique, role(caster, technique), weight, before, after);
    }

    /** The move's role: the role an art manual teaches it with, else the technique's archetype,
     * else "move". */
    private static String role(LivingEntity caster, Identifier technique) {
        // An art manual's role, lowercased, takes priority.
        var oneOf = ArtManuals.index(caster).of(technique);
        if (oneOf.isPresent() && oneOf.get().role().isPresent()) {
            return oneOf.get().role().get().name().toLowerCase(Locale.ROOT);
        }
        var movesTiered = caster.level().registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(technique);
        // Falls back to the registered technique's base archetype, lowercased, and to "move" when
        // the registry has no such technique.
        return movesTiered == null ? "move" : movesTiered.base().archetype().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Runs on the post-damage event, so every check below sees the final inflicted amount.
     */
    private static void onDamage(LivingDamageEvent.Post e) {
        LivingEntity target = e.getEntity();
        // Blows from or against a heart demon apparition never touch cultivation.
        if (target instanceof HeartDemonApparition
                || e.getSource().getEntity() instanceof HeartDemonApparition) {
            return;
        }
        // Any positive damage to a player breaks their meditation, whatever its source.
        if (e.getEntity() instanceof ServerPlayer dp && e.getInflictedDamage() > 0) {
            stopMeditation(dp, "murimcraft.meditate.broken");
            // A hit from an entity worth at least a tenth of max health interrupts a breakthrough.
            Breakthrough.Attempt catastropheAttempt = Session.of(dp).attempt;
            // Only an unresolved attempt is interrupted, and only by damage with an entity source
            // of at least 10% max health. At 20 max health that is 2 damage; environmental damage
            // never interrupts.
            if (catastropheAttempt != null && !catastropheAttempt.resolved()
                    && e.getSource().getEntity() != null
                    && e.getInflictedDamage() >= dp.getMaxHealth() * 0.1f) {
                catastropheAttempt.interrupted = true;
                Breakthrough.resolve(dp, catastropheAttempt);
            }

        }
        // Damage dealt to a mob or player -> gain; the 30s cap bounds any single large hit.
        if (e.getSource().getEntity() instanceof ServerPlayer attacker && attacker != target
                && (target instanceof Mob || target instanceof Player) && e.getInflictedDamage() > 0) {
            // An attacker who hits while sitting is stood up as well.
            stopMeditation(attacker, "murimcraft.meditate.broken");
            // Combat seconds equal the damage, capped at 30, so a 45-damage hit counts as 30.
            source(attacker, CultivationMethod.Source.COMBAT, Math.min(e.getInflictedDamage() * 1f, 30f), target, true);
        }
        // Damage taken from another living entity -> gain, capped at 15s per hit.
        if (target instanceof ServerPlayer tp && e.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != tp && e.getInflictedDamage() > 0) {
            // Half the damage, capped at 15: 12 damage gives 6 and 40 gives 15. One
            // player-on-player hit can feed both the attacker's combat gain and this.
            source(tp, CultivationMethod.Source.DAMAGE_TAKEN,
                    Math.min(e.getInflictedDamage() * 0.5f, 15f), attacker);
            Insight.hurt(tp);
        }
    }

    private static void onDeath(LivingDeathEvent e) {
        LivingEntity victim = e.getEntity();
        // Canceled deaths, kills not by a server player, and self-kills grant nothing.
        if (e.isCanceled() || !(e.getSource().getEntity() instanceof ServerPlayer killer)
                || killer == victim) {
            return;
        }
        if (victim instanceof HeartDemonApparition) {
            return;
        }
        // Non-mob, non-player victims only count when the method's kill rules name their type.
        if (!(victim instanceof Mob) && !(victim instanceof Player)
                && CultivationMethods.of(killer).kills().stream()
                        .noneMatch(r -> victim.getType().builtInRegistryHolder().is(r.tag()))) {
            return;
        }
        int killerRealm = MurimAttachments.get(killer).realm();
        int victimRealm = victimRealm(victim);
        // Half max health clamped to 2..120, used when the kill pays nothing: 20 gives 10 and 400
        // gives 120.
        float base = Math.clamp(victim.getMaxHealth() / 2f, 2f, 120f);
        // Zero when the kill pays nothing; then every source below runs with `grant` false.
        float killSeconds = QiGain.kill(victim.getMaxHealth(), victimRealm, killerRealm,
                progression(killer.level()).pace().killLowRealms());
        CultivationMethod method = CultivationMethods.has(killer)
                ? CultivationMethods.of(killer) : null;
        boolean blood = yieldsBlood(victim, killer);
        // Without a method, KILL is chosen. Otherwise `killGrant` picks one source from the three
        // multipliers, with blood at 0 when the corpse yields no blood.
        CultivationMethod.Source grant = method == null ? CultivationMethod.Source.KILL
                : QiGain.killGrant(multiplier(killer, method, CultivationMethod.Source.KILL, victim),
                        blood ? multiplier(killer, method, CultivationMethod.Source.BLOOD_DRAIN, victim) : 0f,
                        multiplier(killer, method, CultivationMethod.Source.SOUL, victim));
        // Every kill source fires, but only the chosen one grants qi.
        boolean pays = killSeconds > 0f;
        // When the kill does not pay, `base` is passed instead, so events and per-second side
        // effects still scale with the victim.
        source(killer, CultivationMethod.Source.KILL, pays ? killSeconds : base, victim,
                pays && grant == CultivationMethod.Source.KILL);
        if (blood) {
            source(killer, CultivationMethod.Source.BLOOD_DRAIN, pays ? killSeconds : base, victim,
                    pays && grant == CultivationMethod.Source.BLOOD_DRAIN);
        }
        source(killer, CultivationMethod.Source.SOUL, pays ? killSeconds : base, victim,
                pays && grant == CultivationMethod.Source.SOUL);
        // Plunder, insight and walls run after every kill that reaches here, whatever was granted.
        GatherSources.plunder(killer, victim);
        Insight.kill(killer, victim);
        Walls.kill(killer, victim);
    }

    /** A victim's realm: cultivators by their cultivation, other mobs by their rolled realm, and -1
     * when neither is known. */
    static int victimRealm(LivingEntity victim) {
        // Cultivators are players, anything with cultivation data, or mobs with an NPC tier
        // standing.
        boolean murim = victim instanceof Player
                || victim.hasData(MurimAttachments.CULTIVATION)
                || victim instanceof Mob mob && NpcTiers.standing(mob) != null;
        if (murim) {
            return Cultivators.realm(victim);
        }
        // Other mobs use their rolled realm attachment, and -1 when none was rolled.
        MobRealm rolled = victim.getExistingDataOrNull(WorldContent.MOB_REALM);
        return rolled == null ? -1 : rolled.realm();
    }

    /** A corpse gives blood when it is a player, or a mob that drops XP or any loot. */
    private static boolean yieldsBlood(LivingEntity victim, ServerPlayer killer) {
        // Players bleed unconditionally.
        if (victim instanceof Player) {
            return true;
        }
        if (victim instanceof Mob mob && mob.level() instanceof ServerLevel level) {
            // Experience is checked first; a mob with no loot table key yields no blood.
            if (mob.getExperienceReward(level, killer) > 0) {
                return true;
            }
            return mob.getLootTable()
                    .map(key -> dropsLoot(level, mob,
                            level.getServer().reloadableRegistries().getLootTable(key)))
                    .orElse(false);
        }
        return false;
    }

    /** Whether one roll of the table yields any non-empty stack. */
    private static boolean dropsLoot(ServerLevel level, Mob mob, LootTable table) {
        // The empty table is ruled out without rolling.
        if (table == LootTable.EMPTY) {
            return false;
        }
        // Built with the mob as the entity, its position as origin and a generic damage source.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, mob)
                .withParameter(LootContextParams.ORIGIN, mob.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().generic())
                .create(LootContextParamSets.ENTITY);
        // Rolls the table for real and discards the stacks, so the answer is random and can differ
        // between calls for the same mob.
        for (var stack : table.getRandomItems(params)) {
            if (!stack.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
