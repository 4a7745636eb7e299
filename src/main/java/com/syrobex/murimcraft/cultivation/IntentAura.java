package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.fx.MurimParticleBurst;
import com.syrobex.murimcraft.fx.MurimParticleRing;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The visible side of killing intent: a release burst and sound, an expanding wave and a
 * lingering haze around every {@link Overwhelm#sources source} whose intent is active.
 * Server-side only; nothing here decides game logic.
 */
public final class IntentAura {
    private IntentAura() {}

    /** Ticks a release wave takes to reach its full radius. */
    public static final int WAVE_TICKS = 12;

    /** Largest radius a wave is drawn at. */
    public static final double WAVE_MAX = 16.0;

    /** Dark red used for the wave front and the crown of the haze. */
    static final int BLOOD = 0x8A0303;

    /** Darker red used for the wave trail and the body haze. */
    static final int HAZE = 0x4A0000;

    /** The haze is emitted every this many ticks. */
    private static final int HAZE_EVERY = 3;

    /**
     * When each source started showing intent — the wave's clock. Cleared on
     * {@link ServerStoppedEvent}.
     */
    private static final Map<LivingEntity, Long> HELD = new HashMap<>();

    /**
     * Hooks the per-tick pass after every server tick, timed under the auras section, and empties
     * the held map once the server stops so no entity from a finished world stays referenced.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            long t0 = TickTimings.open();
            tick();
            TickTimings.close(Section.AURAS, t0);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> HELD.clear());
    }

    /** Whether this entity is currently showing its intent. */
    public static boolean showing(LivingEntity e) {
        return HELD.containsKey(e);
    }

    /** The tick a source started showing intent, or {@code -1} if it is not showing. */
    public static long releasedAt(LivingEntity e) {
        return HELD.getOrDefault(e, -1L);
    }

    /**
     * Where the wave edge is, {@code age} ticks after release: grows linearly from one block to
     * {@link Overwhelm#radius}, clamped into 4..{@link #WAVE_MAX}, over {@link #WAVE_TICKS} ticks.
     */
    public static double waveRadius(int realm, int age) {
        // The reach is clamped first, so a realm with a small or zero radius still draws a
        // four-block wave and a large one stops at WAVE_MAX.
        double reach = Math.clamp(Overwhelm.radius(realm), 4.0, WAVE_MAX);
        // The fraction reaches 1 on tick WAVE_TICKS - 1, the last tick a wave is drawn. With reach
        // 16: age 0 gives 1.0, age 6 gives 1 + 15 * 6/11, about 9.2, and age 11 gives 16.
        return 1.0 + (reach - 1.0) * Math.clamp(age / (WAVE_TICKS - 1.0), 0.0, 1.0);
    }

    /** One pass: release newly-showing sources, play out waves and haze, sweep those that stopped. */
    static void tick() {
        for (LivingEntity e : Overwhelm.sources()) {
            if (!(e.level() instanceof ServerLevel level)
                    || !e.isAlive() || e.isRemoved()) continue;
            long now = level.getGameTime();
            // Intent counts as active only while intentUntil is strictly after the current game
            // time. At equality the source is skipped and is swept below.
            if (!(Session.of(e).intentUntil > now)) continue;

            // First tick of showing: remember it and play the release.
            Long since = HELD.get(e);
            // The start tick is stored before the release plays, so the release happens once per
            // showing, not once per tick.
            if (since == null) {
                HELD.put(e, since = now);
                release(level, e);
            }

            // The age is cast to int only while it is small. Once it reaches WAVE_TICKS, no wave
            // step is drawn and only the haze remains.
            if ((int) (now - since) < WAVE_TICKS) wave(level, e, (int) (now - since));
            // Uses the absolute game time, not the age, so every showing source puts out haze on
            // the same ticks.
            if (now % HAZE_EVERY == 0) haze(level, e, now);
        }

        // The sweep runs over a copy of the keys because entries are removed while iterating. Each
        // entity reads its own level's game time, since the sources can be in different levels.
        if (HELD.isEmpty()) return;
        // Drop sources that died or stopped showing, so they release again when they restart.
        for (LivingEntity e : new java.util.ArrayList<>(HELD.keySet())) {
            long now = e.level().getGameTime();
            // The test mirrors the one in the loop above: dead, removed, or past intentUntil.
            // Leaving an entity in HELD would stop its next showing from releasing.
            if (!e.isAlive() || e.isRemoved()
                    || !(Session.of(e).intentUntil > now)) HELD.remove(e);
        }
    }

    /** The outward blast: roar, heartbeat and a burst of red dust around the body. */
    private static void release(ServerLevel level, LivingEntity e) {
        BlockPos feet = e.blockPosition();
        level.playSound(null, feet, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.6F, 0.75F);
        level.playSound(null, feet, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0F, 0.5F);
        MurimParticles.cue(level, new DustParticleOptions(BLOOD, 2.5F),
                e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                24, e.getBbWidth() * 0.6, e.getBbHeight() * 0.4, e.getBbWidth() * 0.6, 0.05, e);
    }

    /**
     * One step of the wave: a leading ring at the edge and a trailing one behind it, so it
     * reads as a wave rather than a sphere gaining a shell.
     */
    private static void wave(ServerLevel level, LivingEntity e, int age) {
        // Only every other tick.
        if ((age & 1) == 1) return;
        int realm = MurimAttachments.get(e).realm();
        double r = waveRadius(realm, age);
        // Point count scales with the circumference, between 24 and 160.
        int points = (int) Math.min(160, Math.max(24, r * 10));
        MurimParticleBurst front = MurimParticles.burst(
                new DustParticleOptions(BLOOD, 2.6F),
                e.getX(), e.getY() + 0.3, e.getZ(), 1, 0.12, 0.08, 0.12, 0.0, true, e);
        MurimParticleBurst trail = MurimParticles.burst(
                new DustParticleOptions(HAZE, 2.2F),
                e.getX(), e.getY() + 0.2, e.getZ(), 1, 0.12, 0.05, 0.12, 0.0, false, e);
        // If either burst cannot be built, the whole ring is skipped. A ring is never drawn with
        // only a front or only a trail.
        if (front == null || trail == null) return;
        MurimParticles.ring(level, new MurimParticleRing(front, trail, (float) r, points, 0.7F, 3, e.getY()));
    }

    /**
     * Presence, sent to one viewer only: a dark haze over the body plus a faint red outline
     * above it.
     */
    public static void presence(ServerLevel level, LivingEntity entity, ServerPlayer viewer) {
        // The haze and outline are sized from the bounding box, so they scale with the entity's
        // width and height.
        double w = entity.getBbWidth();
        double h = entity.getBbHeight();
        level.sendParticles(viewer, new DustParticleOptions(HAZE, 1.1F), false, true,
                entity.getX(), entity.getY() + h * 0.55, entity.getZ(),
                4, w * 0.35, h * 0.30, w * 0.35, 0.01);
        level.sendParticles(viewer, new DustParticleOptions(BLOOD, 0.8F), false, true,
                entity.getX(), entity.getY() + h * 0.85, entity.getZ(),
                1, w * 0.15, 0.04, w * 0.15, 0.004);
    }

    /**
     * The lingering haze: a dark shell around the body, a red crown above it, smoke, and
     * ground debris thrown up at three points circling the feet.
     */
    private static void haze(ServerLevel level, LivingEntity e, long now) {
        double w = e.getBbWidth();
        double h = e.getBbHeight();
        List<MurimParticleBurst> out = new ArrayList<>(6);

        // The shell around the body.
        add(out, MurimParticles.burst(new DustParticleOptions(HAZE, 1.6F),
                e.getX(), e.getY() + h * 0.5, e.getZ(),
                6, w * 0.5, h * 0.4, w * 0.5, 0.02, false, e));
        // The crown above the head.
        add(out, MurimParticles.burst(new DustParticleOptions(BLOOD, 1.0F),
                e.getX(), e.getY() + h * 0.9, e.getZ(),
                2, w * 0.4, h * 0.2, w * 0.4, 0.02, false, e));
        add(out, MurimParticles.burst(ParticleTypes.LARGE_SMOKE,
                e.getX(), e.getY() + h * 0.3, e.getZ(),
                1, w * 0.4, h * 0.2, w * 0.4, 0.01, false, e));

        // Three debris points about 120 degrees apart, rotating with game time and stepping
        // outward between 1.2 and 2.4 blocks.
        double a = (now * 0.7) % (Math.PI * 2);
        for (int k = 0; k < 3; k++) {
            // 2.094 is roughly 2π/3, which spaces the three points about 120 degrees apart.
            double ang = a + k * 2.094;
            // now / HAZE_EVERY advances once per haze emission, so each point steps through radii
            // 1.2, 1.8 and 2.4. With k as an offset, the three points always sit at different
            // radii.
            double r = 1.2 + 0.6 * ((now / HAZE_EVERY + k) % 3);
            add(out, debris(level, e.getX() + Math.cos(ang) * r, e.getY(),
                    e.getZ() + Math.sin(ang) * r, 3));
        }

        MurimParticles.group(level, e.position(), 2.5, out);
    }
    private static void add(List<MurimParticleBurst> out, @Nullable MurimParticleBurst b) {
        if (b != null) out.add(b);
    }

    /** Block particles of the solid ground below a point, or {@code null} over air or non-solid blocks. */
    private static @Nullable MurimParticleBurst debris(ServerLevel level, double x, double y, double z, int count) {
        // Looks half a block below the given y, so the block sampled is the one the entity stands
        // on.
        BlockPos below = BlockPos.containing(x, y - 0.5, z);
        BlockState ground = level.getBlockState(below);
        // Over air or a non-solid block nothing is emitted. Add then drops the null, so the haze
        // may carry fewer than three debris bursts.
        if (ground.isAir() || !ground.isSolid()) return null;
        return MurimParticles.burst(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                x, below.getY() + 1.05, z,
                count, 0.15, 0.05, 0.15, 0.15, false, null);
    }
}
