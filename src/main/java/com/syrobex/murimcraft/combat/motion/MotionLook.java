package com.syrobex.murimcraft.combat.motion;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.combat.ActiveCast;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.net.MotionCue;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The look of a move. This class maps an executing run to a {@link MotionCue} (geometry
 * plus the caster's qi colour) and sends it to the caster and the players watching it;
 * playing it is the client's.
 */
public final class MotionLook {
    /** The lowest realm at which a lunge spins. */
    public static final int SPIN_REALM = 4;

    /** The shortest spin, in ticks. */
    public static final int SPIN_MIN = 10;

    private static final String PROTOCOL = "1";

    private MotionLook() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar(PROTOCOL)
                .playToClient(MotionCue.TYPE, MotionCue.STREAM_CODEC));
    }

    /** Whether this run spins the body: a spinning lunge, not in qi form, at
     *  {@link #SPIN_REALM} or above, and never with a PALM sweep. */
    public static boolean spins(MotionRunner.Run r) {
        // All of these conditions must hold together; a PALM sweep never spins, even on a spinning
        // lunge.
        return r.kind() == Motion.Kind.LUNGE
                && r.motion.move().spin()
                && !r.qiForm
                && r.realm >= SPIN_REALM
                && r.motion.blow().sweep() != Motion.Sweep.PALM;
    }

    /** The spin length: the longer of the active window and the sustain (a forward kind
     *  takes the style's sustain if longer), plus 2 ticks, and at least {@link #SPIN_MIN}. */
    static int spinTicks(MotionRunner.Run r) {
        Motion.Move m = r.motion.move();
        // For example, with move sustain 2 and style sustain 5 on a LUNGE: sustain 5, active 3,
        // giving max(10, 5+2) = 10.
        int sustain = m.kind().forward() ? Math.max(m.sustainTicks(), r.style.moves().sustainTicks()) : m.sustainTicks();
        return Math.max(SPIN_MIN, Math.max(m.active(), sustain) + 2);
    }

    /** Builds the cue for a cast at {@code now}. */
    public static MotionCue cue(ActiveCast cast, boolean heroFx, long now) {
        MotionRunner.Run r = cast.motion;
        LivingEntity e = cast.caster();
        Motion.Blow blow = r.motion.blow();
        boolean spin = spins(r);
        // Bit 0 is set unless heroFx or a spin is on; bit 1 is set for a spin.
        int flags = (heroFx || spin ? 0 : 1) | (spin ? 2 : 0);

        // FLURRY shows one arc per pass, at most one per active tick.
        int passes = r.kind() == Motion.Kind.FLURRY
                ? Math.max(1, Math.min(r.motion.move().count(), r.motion.move().active())) : 1;

        // A SPIN sweep covers the whole circle.
        float from = blow.arcFrom();
        float to = blow.arcTo();
        if (blow.sweep() == Motion.Sweep.SPIN) {
            from = -180f;
            to = 180f;
        }

        // A body-only run is shown on the BODY layer.
        Layers.Layer layer = r.bodyOnly ? Layers.Layer.BODY : r.layer;
        return new MotionCue(
                e.getId(), now,
                cast.timeline().windup(), r.motion.move().active(),
                r.kind().ordinal(), blow.sweep().ordinal(), layer.ordinal(), passes,
                from, to, (float) MotionRunner.bladeReach(e, r),
                qiColour(e), flags, spin ? spinTicks(r) : 0
        );
    }

    public static void send(ActiveCast cast, boolean heroFx) {
        if (cast.motion == null) return;
        ServerLevel level = cast.level();
        LivingEntity e = cast.caster();
        long now = level.getGameTime();
        MotionCue cue = cue(cast, heroFx, now);
        // The server keeps its own record of the beat.
        MotionCues.begin(e.getId(), cast.motion.kind(), now, cue.windup(), cue.active());

        if (e instanceof ServerPlayer self
                && self.connection != null && self.connection.hasChannel(MotionCue.TYPE)) {
            // Sending is skipped for clients that have not registered the channel.
            PacketDistributor.sendToPlayer(self, cue);
        }
        for (ServerPlayer p : level.getChunkSource().chunkMap.getPlayersWatching(e)) {
            // The caster is skipped here because it was already sent its cue above.
            if (p == e || p.connection == null || !p.connection.hasChannel(MotionCue.TYPE)) continue;
            PacketDistributor.sendToPlayer(p, cue);
        }
    }

    /** The trident riptide sound of a spin, louder tiers at higher realms. */
    static void spinSound(ServerLevel level, LivingEntity e, int realm) {
        // Realm 8 and up uses tier 3, realm 6–7 uses tier 2, and lower realms use tier 1.
        Holder<SoundEvent> sound = realm >= 8 ? SoundEvents.TRIDENT_RIPTIDE_3
                : realm >= 6 ? SoundEvents.TRIDENT_RIPTIDE_2 : SoundEvents.TRIDENT_RIPTIDE_1;
        level.playSound(null, e.getX(), e.getY(), e.getZ(), sound,
                e instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.8f, 1.15f);
    }

    public static int qiColour(LivingEntity e) {
        try {
            // A player's internal type; a mob's victim type, and for a neutral mob its
            // sect's type when it has one.
            Identifier type = e instanceof Player
                    ? QiTypes.internalType(e)
                    : QiTypes.victimType(e);
            if (!(e instanceof Player) && type.equals(QiTypes.NEUTRAL)) {
                Identifier sect = GuardItems.sect(e);
                Identifier sig = sect == null ? null
                        : QiRules.of(e.registryAccess()).sectTypes().get(sect);
                if (sig != null) type = sig;
            }
            // Only the RGB bits are sent.
            return QiTypes.get(e.registryAccess(), type).color() & 0x00FFFFFF;
        } catch (RuntimeException ex) {
            Murimcraft.LOGGER.debug("MotionLook: no qi colour for {}: {}", e, ex.toString());
            return 0xE8E0D0; // fallback: warm neutral
        }
    }

}
