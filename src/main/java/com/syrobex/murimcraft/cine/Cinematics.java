package com.syrobex.murimcraft.cine;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.data.Cutscene;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.fx.MurimFx;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.CineConsent;
import com.syrobex.murimcraft.net.CinePlay;
import com.syrobex.murimcraft.net.CineStop;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server side of cutscenes: runs at most one per caster, sends it to its audience, fires
 * its cues each tick and ends it on completion, a strong enough hit, death, logout or
 * server stop, reporting the outcome to the optional {@link Listener}.
 */
public final class Cinematics {
    private Cinematics() {}

    /** Protocol version of the cutscene payloads. */
    static final String PROTOCOL = "1";

    /** Distance from the anchor within which other players may watch a shared cutscene. */
    public static final double SHARE_RADIUS = 32.0;

    /** Why the cutscene ended, reported to its {@link Listener}. */
    public enum Outcome { COMPLETED, INTERRUPTED, CANCELLED }

    @FunctionalInterface
    public interface Listener {
        void ended(Outcome outcome);
    }

    /**
     * Keyed by caster UUID; at most one entry per caster. Only touched from the server thread.
     */
    private static final Map<UUID, Running> running = new HashMap<>();
    /**
     * Per-player settings from the client; players with no entry get CineConsent.DEFAULT.
     */
    private static final Map<UUID, CineConsent> consent = new HashMap<>();

    private record Running(ServerPlayer caster, ResourceKey<Cutscene> id, Cutscene cutscene,
                           ServerLevel level, Vec3 anchor, float yaw, long start,
                           Set<ServerPlayer> audience, @Nullable Listener listener) {}

    public static void register(IEventBus modBus) {
        // The protocol string must match the client registration or the payloads are rejected.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar(PROTOCOL)
                .playToClient(CinePlay.TYPE, CinePlay.STREAM_CODEC)
                .playToClient(CineStop.TYPE, CineStop.STREAM_CODEC)
                .playToServer(CineConsent.TYPE, CineConsent.STREAM_CODEC, (settings, ctx) -> {
                    // Always keyed by the sending player.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // A later message overwrites earlier settings; the entry is dropped at
                        // logout.
                        consent.put(sp.getUUID(), settings);
                    }
                }));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            long t0 = TickTimings.open();
            onTick(e);
            TickTimings.close(Section.OTHER, t0);
        });
        NeoForge.EVENT_BUS.addListener(Cinematics::onDamage);
        // Stopping a player with nothing running is a no-op, so this is safe for every living
        // death.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> stop(e.getEntity(), Outcome.CANCELLED));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            stop(e.getEntity(), Outcome.CANCELLED);
            consent.remove(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> stop(e.getEntity(), Outcome.CANCELLED));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            // Listeners are not told on server stop; the entries are simply discarded.
            running.clear();
            consent.clear();
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> CinematicCommand.register(e.getDispatcher()));
    }

    public static CineConsent consent(ServerPlayer player) {
        return consent.getOrDefault(player.getUUID(), CineConsent.DEFAULT);
    }

    /** Whether {@code player} is locked into a cutscene right now. */
    public static boolean locked(LivingEntity player) {
        return running.containsKey(player.getUUID());
    }

    /** Ticks since {@code caster}'s cutscene started, or -1 when none is running. */
    public static int elapsed(LivingEntity caster) {
        Running r = running.get(caster.getUUID());
        // Game time, not wall time, so the count pauses with the server tick.
        return r == null ? -1 : (int) (r.level.getGameTime() - r.start);
    }

    /**
     * Starts {@code id} for {@code caster}, replacing any cutscene already running for them.
     *
     * @return whether it started — false when the id is unknown
     */
    public static boolean start(ServerPlayer caster, ResourceKey<Cutscene> id, @Nullable Listener listener) {
        ServerLevel level = caster.level();
        // The id is looked up in the level's registries, so datapack cutscenes count.
        Cutscene cutscene = level.registryAccess().lookupOrThrow(MurimRegistries.CUTSCENE).getValue(id);
        if (cutscene == null) {
            Murimcraft.LOGGER.warn("Cinematics.start: unknown cutscene {}", id.identifier());
            return false;
        }
        // One cutscene per caster: re-starting replaces, it does not stack.
        stop(caster, Outcome.CANCELLED);

        // Anchor and yaw are captured once; the caster moving later does not move the scene.
        Vec3 anchor = caster.position();
        float yaw = caster.getYRot();

        // The caster watches if they enabled cutscenes; other nearby players join only
        // when the cutscene and the caster allow sharing and they opted in to watch.
        Set<ServerPlayer> audience = new LinkedHashSet<>();
        if (consent(caster).enabled()) {
            audience.add(caster);
        }
        if (cutscene.share() == Cutscene.Share.CONSENTING && consent(caster).share()) {
            for (ServerPlayer p : level.players()) {
                CineConsent c = consent(p);
                // Players already in their own cutscene are skipped so one screen never shows two.
                if (p != caster && c.enabled() && c.watch() && !locked(p)
                        && Broadcast.inView(p, anchor)
                        && p.distanceToSqr(anchor) <= SHARE_RADIUS * SHARE_RADIUS) {
                    audience.add(p);
                }
            }
        }

        Running r = new Running(caster, id, cutscene, level, anchor, yaw, level.getGameTime(),
                audience, listener);
        // This is stored before the cues fire so that the cue-0 effects see the caster as locked.
        running.put(caster.getUUID(), r);

        // The last flag marks viewers other than the caster.
        for (ServerPlayer p : audience) {
            Broadcast.send(p, new CinePlay(id.identifier(), caster.getId(), anchor, yaw, r.start, p != caster));
        }
        // Cue 0 fires here because onTick only fires cues for t > 0; otherwise tick-0 cues would
        // run twice or never.
        cues(r, 0);
        return true;
    }

    /** Stops {@code caster}'s cutscene, reporting why. */
    public static void stop(LivingEntity caster, Outcome outcome) {
        Running r = running.remove(caster.getUUID());
        if (r == null) {
            return;
        }
        // A completed cutscene sends nothing; only early endings are told to the audience.
        if (outcome != Outcome.COMPLETED) {
            for (ServerPlayer p : r.audience) {
                Broadcast.send(p, new CineStop(caster.getId(), outcome == Outcome.INTERRUPTED));
            }
        }
        if (r.listener != null) {
            // The listener runs after the entry is removed, so it may start a new cutscene for the
            // same caster.
            r.listener.ended(outcome);
        }
    }

    private static void onTick(ServerTickEvent.Post event) {
        if (running.isEmpty()) {
            return;
        }
        // Snapshot: stop() mutates the map and listeners run arbitrary code.
        for (Running r : new ArrayList<>(running.values())) {
            // Identity check: a cutscene restarted during this loop is a new Running and is
            // skipped here.
            if (running.get(r.caster.getUUID()) != r) {
                continue; // already replaced or stopped
            }
            // A caster gone, dead or in another level cancels the scene even if no event fired.
            if (r.caster.isRemoved() || !r.caster.isAlive() || r.caster.level() != r.level) {
                stop(r.caster, Outcome.CANCELLED);
                continue;
            }
            int t = (int) (r.level.getGameTime() - r.start);
            // A cutscene of length L plays ticks 0 to L-1 and ends on tick L.
            if (t >= r.cutscene.length()) {
                stop(r.caster, Outcome.COMPLETED);
                continue;
            }
            if (t > 0) {
                cues(r, t);
            }
        }
    }

    /** Plays the effects, lightning and sounds of the cues due at {@code t}. */
    private static void cues(Running r, int t) {
        for (Cutscene.Cue cue : r.cutscene.cues()) {
            // Every cue matching t fires; several cues may share a tick.
            if (cue.at() != t) {
                continue;
            }
            double[] off = CineMath.rotate(r.yaw, cue.offset().get(0), cue.offset().get(1), cue.offset().get(2));
            double[] dir = CineMath.rotate(r.yaw, cue.dir().get(0), cue.dir().get(1), cue.dir().get(2));
            Vec3 at = r.anchor.add(off[0], off[1], off[2]);
            // The same start tick and cue tick always give the same seed, so clients can reproduce
            // the effect.
            cue.fx().ifPresent(fx -> MurimFx.play(r.level,
                    ResourceKey.create(MurimRegistries.FX_STYLE, fx),
                    // Seed derived from the start tick and the cue tick.
                    r.start * 31L + t, at, new Vec3(dir[0], dir[1], dir[2]),
                    r.caster,
                    null));
            if (cue.lightning()) {
                // Visual-only bolt: no damage, no fire.
                LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(r.level, EntitySpawnReason.TRIGGERED);
                if (bolt != null) {
                    bolt.setVisualOnly(true);
                    bolt.snapTo(at);
                    r.level.addFreshEntity(bolt);
                }
            }
            // A sound id not in the registry is silently skipped.
            cue.sound()
                    .flatMap(BuiltInRegistries.SOUND_EVENT::get)
                    .ifPresent(s -> r.level.playSound(null, at.x, at.y, at.z, s,
                            SoundSource.PLAYERS, cue.volume(), cue.pitch()));
        }
    }

    private static void onDamage(LivingDamageEvent.Post event) {
        hurt(event.getEntity(), event.getSource(), event.getInflictedDamage());
    }

    /**
     * Interrupts {@code victim}'s cutscene when a hit from someone else passes
     * {@link CineMath#interrupts} with the configured realm gap.
     *
     * @return whether the cutscene was interrupted
     */
    public static boolean hurt(LivingEntity victim, DamageSource source, float amount) {
        // Self-inflicted damage never interrupts.
        if (!running.containsKey(victim.getUUID()) || source.getEntity() == victim) {
            return false;
        }
        // Attackers that are not living entities have no realm.
        int attacker = source.getEntity() instanceof LivingEntity a
                ? CombatDamage.realm(a) : Integer.MIN_VALUE;
        // Before the server config loads, the default gap is used.
        int gap = MurimServerConfig.SPEC.isLoaded()
                ? MurimServerConfig.CINEMATIC_INTERRUPT_GAP.get()
                : MurimServerConfig.CINEMATIC_INTERRUPT_GAP.getDefault();
        if (!CineMath.interrupts(CombatDamage.realm(victim), attacker, amount, gap)) {
            return false;
        }
        stop(victim, Outcome.INTERRUPTED);
        return true;
    }
}
