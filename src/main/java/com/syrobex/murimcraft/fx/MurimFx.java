package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.aftermath.AftermathDecal;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.net.Broadcast;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The public face of visual effects: registers the client-bound effect
 * payloads and sends effects, addressed by their style key, to nearby players.
 */
public final class MurimFx {
    /**
     * The payload registrar checks this version string against the one the client has.
     */
    static final String PROTOCOL = "13";

    public static final double RANGE = 128;

    private MurimFx() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar(PROTOCOL)
                .playToClient(FxPlay.TYPE, FxPlay.STREAM_CODEC)
                .playToClient(FeelHit.TYPE, FeelHit.STREAM_CODEC)
                .playToClient(AftermathDecal.TYPE, AftermathDecal.STREAM_CODEC)
                .playToClient(DomainState.TYPE, DomainState.STREAM_CODEC)
                .playToClient(HeartbeatDrive.TYPE, HeartbeatDrive.STREAM_CODEC)
                .playToClient(FxAim.TYPE, FxAim.STREAM_CODEC)
                .playToClient(FxStop.TYPE, FxStop.STREAM_CODEC)
                .playToClient(MurimParticleBurst.TYPE, MurimParticleBurst.STREAM_CODEC)
                .playToClient(MurimParticleRing.TYPE, MurimParticleRing.STREAM_CODEC)
                .playToClient(MurimParticleGroup.TYPE, MurimParticleGroup.STREAM_CODEC));
        // The server listeners are registered together with the payloads they send.
        MurimFeel.register();
        MurimDomains.register();
    }

    /**
     * Server side: play the style addressed by {@code fx} for anyone within
     * {@link #RANGE} of {@code origin}. {@code caster} may be null.
     *
     * Returns whether the style was known: an unknown key is logged and sends
     * nothing, but does not throw.
     */
    public static boolean play(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, long seed,
                               Vec3 origin, Vec3 direction, @Nullable Entity caster,
                               @Nullable SwordTier tier) {
        return play(level, fx, seed, origin, direction, caster, tier, 0);
    }

    /** {@code reach} is how far along {@code direction} the effect extends. */
    public static boolean play(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, long seed,
                               Vec3 origin, Vec3 direction, @Nullable Entity caster,
                               @Nullable SwordTier tier, float reach) {
        // An unknown key is dropped before any packet is built, so clients never get an effect
        // they cannot resolve.
        if (Moves.fx(level.registryAccess(), fx) == null) {
            Murimcraft.LOGGER.warn("MurimFx.play: unknown fx {}", fx.identifier());
            return false;
        }
        var packet = message(level, fx, seed, origin, direction, caster, tier, reach);
        // Reaches up to 64 fit within the 128 send range of the origin, so a single send near the
        // origin is enough.
        if (packet.reach() <= 64)
            Broadcast.near(level, origin, RANGE, packet);
        else {
            // A long reach: send to players near the origin, the midpoint or
            // the far end.
            var d = direction.lengthSqr() < 1.0e-8 ? Vec3.ZERO : direction.normalize();
            // Three points, at 0, reach/2 and reach; a reach of 300 gives 0, 150 and 300 along the
            // direction.
            Broadcast.nearAny(level,
                    List.of(origin, origin.add(d.scale(packet.reach() / 2)), origin.add(d.scale(packet.reach()))),
                    RANGE, packet);
        }
        return true;
    }

    /** Builds the message that updates where an effect is pointing. */
    public static FxAim aimMessage(ResourceKey<Tiered<FxStyle>> fx, long seed,
                                   Vec3 origin, Vec3 direction) {
        // The direction is narrowed to floats for the wire and is not normalized.
        return new FxAim(fx, seed, origin,
                new Vector3f((float) direction.x, (float) direction.y, (float) direction.z));
    }

    public static void aim(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, long seed,
                           Vec3 origin, Vec3 direction) {
        Broadcast.near(level, origin, RANGE, aimMessage(fx, seed, origin, direction));
    }

    /** Stops a playing effect for anyone within {@link #RANGE} of {@code near}. */
    public static void stop(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, long seed, Vec3 near) {
        // The stop carries the game time so the client can order it against the play.
        Broadcast.near(level, near, RANGE, new FxStop(fx, seed, level.getGameTime()));
    }

    public static FxPlay message(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, long seed,
                                 Vec3 origin, Vec3 direction, @Nullable Entity caster,
                                 @Nullable SwordTier tier) {
        return message(level, fx, seed, origin, direction, caster, tier, 0);
    }

    public static FxPlay message(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, long seed,
                                 Vec3 origin, Vec3 direction, @Nullable Entity caster,
                                 @Nullable SwordTier tier, float reach) {
        // A null caster is sent as an empty id; the game time stamps when the effect started.
        return new FxPlay(fx, seed, origin,
                new Vector3f((float) direction.x, (float) direction.y, (float) direction.z),
                caster == null ? OptionalInt.empty() : OptionalInt.of(caster.getId()),
                tier, level.getGameTime(), reach);
    }
}
