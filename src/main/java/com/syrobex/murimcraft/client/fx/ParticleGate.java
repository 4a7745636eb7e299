/*
 * Turns particle payloads (single bursts, rings and groups of bursts) into Minecraft particles on
 * the client. Every payload ends in spawn(burst), which drops bursts beyond view range, scales the
 * count by the current quality and asks the shared budget for a grant before adding particles. The
 * budget window is reopened by prepare and on each render-frame Pre event, and once more on logout
 * so that cues after logout start fresh. Rings expand into front and trail points, with occasional
 * block-debris bursts taken from the ground beneath them.
 */
package com.syrobex.murimcraft.client.fx;

import com.syrobex.murimcraft.fx.EffectRange;
import com.syrobex.murimcraft.fx.EffectsQuality;
import com.syrobex.murimcraft.fx.MurimParticleBurst;
import com.syrobex.murimcraft.fx.MurimParticleGroup;
import com.syrobex.murimcraft.fx.MurimParticleRing;
import com.syrobex.murimcraft.fx.ParticleBudget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client-side spawning for {@link MurimParticleBurst}, ring and group payloads.
 *
 * <p>Each burst is scaled by the current {@link EffectsQuality} and drawn from
 * a shared {@link ParticleBudget} before touching Minecraft's particle engine.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ParticleGate {
    /**
     * One budget is shared by every burst and by mesh requests; its window changes only through
     * beginFrame.
     */
    private static final ParticleBudget BUDGET = new ParticleBudget();

    private ParticleGate() {}

    /** The shared particle budget. */
    public static ParticleBudget budget() {
        return BUDGET;
    }

    /** Asks the shared budget for mesh allowance. */
    public static int mesh(int want, boolean cue) {
        return BUDGET.allowMesh(want, cue);
    }

    /**
     * Refreshes settings and opens the shared budget frame before consumers run.
     */
    public static void prepare() {
        EffectsConfig.apply();
        Minecraft mc = Minecraft.getInstance();
        // With no level the window is keyed to tick 0; the cast to int drops the high bits of the
        // long game time.
        long gameTick = mc.level == null ? 0L : mc.level.getGameTime();
        BUDGET.beginFrame(
                (int) gameTick,
                EffectsQuality.current().particleBudget());
    }

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(MurimParticleBurst.TYPE, (payload, context) -> spawn(payload));
        event.register(MurimParticleRing.TYPE, (payload, context) -> spawn(payload));
        event.register(MurimParticleGroup.TYPE, (payload, context) -> {
            // Each burst in a group is spawned on its own, so each one draws separately from the
            // budget.
            for (MurimParticleBurst burst : payload.bursts()) {
                spawn(burst);
            }
        });
    }

    @SubscribeEvent
    static void frame(RenderFrameEvent.Pre event) {
        // Runs the same steps as prepare, once per rendered frame, before rendering begins.
        EffectsConfig.apply();
        Minecraft mc = Minecraft.getInstance();
        long gameTick = mc.level == null ? 0L : mc.level.getGameTime();
        BUDGET.beginFrame((int) gameTick, EffectsQuality.current().particleBudget());
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Any post-logout or menu particle cue must start from a clean window.
        BUDGET.beginFrame(Integer.MAX_VALUE, EffectsQuality.HIGH.particleBudget());
    }

    static void spawn(MurimParticleRing ring) {
        ClientLevel level = Minecraft.getInstance().level;
        // A ring with no points draws nothing, and this return also keeps the division in half
        // from running with zero.
        if (level == null || ring.points() <= 0) {
            return;
        }
        MurimParticleBurst front = ring.front();
        MurimParticleBurst trail = ring.trail();
        double radius = ring.radius();
        // Each trail point sits half a step past its front point; with 8 points half is PI/8, or
        // 22.5 degrees.
        double half = Math.PI / ring.points();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (int i = 0; i < ring.points(); i++) {
            double angle = ring.angle(i);
            double trailAngle = angle + half;
            double x = front.x() + Math.cos(angle) * radius;
            double z = front.z() + Math.sin(angle) * radius;
            spawn(front.at(x, front.y(), z));
            // The trail circles its own centre at the radius minus the inset, so it runs just
            // inside the front ring.
            spawn(trail.at(
                    trail.x() + Math.cos(trailAngle) * (radius - ring.inset()),
                    trail.y(),
                    trail.z() + Math.sin(trailAngle) * (radius - ring.inset())));
            // Debris is tried only on every third point; with 8 points that is i = 0, 3 and 6.
            if (ring.debris() <= 0 || i % 3 != 0) {
                continue;
            }
            // Samples the block half a block below groundY, under the front point.
            below.set(Mth.floor(x), Mth.floor(ring.groundY() - 0.5), Mth.floor(z));
            BlockState ground = level.getBlockState(below);
            // Air and non-solid blocks give no debris, so the ring leaves no dust above gaps or
            // plants.
            if (ground.isAir() || !ground.isSolid()) {
                continue;
            }
            // Debris spawns 1.05 above the sampled block's base, just over its top face, using
            // that block's own texture.
            MurimParticleBurst debris = MurimParticleBurst.of(
                    new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    x, below.getY() + 1.05, z,
                    0.15, 0.05, 0.15, 0.15, ring.debris(), false, false, false, -1);
            // of may return null, and such a burst is skipped.
            if (debris != null) {
                spawn(debris);
            }
        }
    }

    static void spawn(MurimParticleBurst burst) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        ParticleOptions particle = burst.particle();
        if (particle == null) {
            return;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        if (!visible(level, camera.x, camera.y, camera.z, burst)) {
            return;
        }

        EffectsQuality quality = EffectsQuality.current();
        RandomSource random = level.getRandom();
        // A directional burst asks for one particle, whatever its count.
        int requested = burst.velocity() ? 1 : burst.count();
        // Single requests pass or fail on a random roll through admitOne; larger ones are scaled
        // down by scaleCount.
        int quality_budget = requested <= 1
                ? quality.admitOne(burst.cue(), random.nextFloat()) ? 1 : 0
                : quality.scaleCount(requested, burst.cue());
        // Draw from the shared per-tick allowance.
        int granted = BUDGET.allow(
                quality_budget,
                burst.cue(),
                30);
        // A zero grant means the frame's allowance is spent, so the burst is dropped whole.
        if (granted <= 0) {
            return;
        }
        // The grant only has to be positive here: one particle is added, with velocity equal to
        // the direction times speed.
        if (burst.velocity()) {
            // Directional bursts spawn a single particle along their vector.
            double speed = burst.speed();
            add(level, particle, burst.force(), burst.alwaysShow(),
                    burst.x(), burst.y(), burst.z(),
                    burst.dx() * speed, burst.dy() * speed, burst.dz() * speed);
            return;
        }
        // dx, dy and dz act as Gaussian spreads for position and speed as the spread for velocity,
        // so most particles land within about one spread of the centre.
        for (int i = 0; i < granted; i++) {
            double ox = random.nextGaussian() * burst.dx();
            double oy = random.nextGaussian() * burst.dy();
            double oz = random.nextGaussian() * burst.dz();
            double vx = random.nextGaussian() * burst.speed();
            double vy = random.nextGaussian() * burst.speed();
            double vz = random.nextGaussian() * burst.speed();
            add(level, particle, burst.force(), burst.alwaysShow(),
                    burst.x() + ox, burst.y() + oy, burst.z() + oz,
                    vx, vy, vz);
        }
    }

    private static boolean visible(
            ClientLevel level,
            double cx,
            double cy,
            double cz,
            MurimParticleBurst burst) {
        if (!inView(cx, cy, cz, burst.x(), burst.y(), burst.z())) {
            return false;
        }
        // A negative source id means there is no source entity, so the position check alone
        // decides.
        if (burst.sourceId() < 0) {
            return true;
        }
        Entity source = level.getEntity(burst.sourceId());
        // A source the client has not loaded does not block the burst; its position has already
        // passed the check.
        return source == null || inView(cx, cy, cz, source.getX(), source.getY(), source.getZ());
    }

    private static boolean inView(double cx, double cy, double cz, double x, double y, double z) {
        double dx = cx - x;
        double dy = cy - y;
        double dz = cz - z;
        // Passes the squared distance, so no square root is taken.
        return EffectRange.inView(dx * dx + dy * dy + dz * dz, ClientView.chunks());
    }

    private static void add(
            ClientLevel level,
            ParticleOptions particle,
            boolean force,
            boolean alwaysShow,
            double x,
            double y,
            double z,
            double vx,
            double vy,
            double vz) {
        level.addParticle(particle, force, alwaysShow, x, y, z, vx, vy, vz);
    }
}
