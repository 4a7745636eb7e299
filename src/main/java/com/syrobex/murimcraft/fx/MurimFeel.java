package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Hit feedback: a hit packet for players near the blow, and a short hit-stop
 * that pins non-player entities in place on the server.
 */
public final class MurimFeel {
    /** Radius the hit packet is sent within. */
    public static final double NEAR = 16;

    /** Upper bound on a hit-stop, in ticks. */
    public static final int MAX_ROOT_TICKS = 3;

    /**
     * The entity's position and velocity when rooted; until is the game time at which the hit-stop
     * ends.
     */
    private record Root(LivingEntity entity, Vec3 at, Vec3 velocity, long until) {
    }

    /**
     * Shared by every level; each level's tick handles only its own entries.
     */
    private static final List<Root> roots = new ArrayList<>();

    private MurimFeel() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            long t0 = TickTimings.open();
            // Unlike the domains listener, there is no finally here: if onLevelTick throws, the
            // section is not closed.
            onLevelTick(e);
            TickTimings.close(Section.OTHER, t0);
        });
    }

    /**
     * Converts a hit-stop in milliseconds to ticks, rounded up and capped at
     * {@link #MAX_ROOT_TICKS}; zero or less gives no hit-stop.
     */
    public static int rootTicks(int ms) {
        // Rounded up per 50 ms tick and capped: 1 ms gives 1, 50 ms gives 1, 51 ms gives 2, 400 ms
        // gives 3.
        return ms <= 0 ? 0 : Math.min(MAX_ROOT_TICKS, (ms + 49) / 50);
    }

    /**
     * Report a blow: the hit packet, and, when {@code hitstopMs} gives at least
     * one tick, a hit-stop on the attacker and target.
     */
    public static void hit(ServerLevel level, Identifier technique, @Nullable SwordTier tier,
                           LivingEntity attacker, LivingEntity target, Vec3 point,
                           int flags, int hitstopMs) {
        // The hit packet is sent whether or not any hit-stop follows.
        Broadcast.near(level, point, NEAR,
                new FeelHit(technique, tier, attacker.getId(), target.getId(), point, flags));

        int ticks = rootTicks(hitstopMs);
        if (ticks == 0)
            return;

        // Ends after the given number of ticks of this level's game time.
        long until = level.getGameTime() + ticks;
        for (LivingEntity e : List.of(attacker, target)) {
            // Players are not rooted; they still get the hit packet.
            if (e instanceof Player || !e.isAlive())
                continue;
            // a new root replaces any existing one for the same entity
            roots.removeIf(r -> r.entity == e);
            // The velocity is stored so it can be restored when the root ends.
            roots.add(new Root(e, e.position(), e.getDeltaMovement(), until));
        }
    }

    // --- rooting -------------------------------------------------------------

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (roots.isEmpty() || !(event.getLevel() instanceof ServerLevel level))
            return;
        long now = level.getGameTime();

        // Only roots in this level are handled; others wait for their own
        // level's tick.
        roots.removeIf(r -> {
            // Kept, so an entity rooted in another level is handled by that level's tick.
            if (r.entity.level() != level)
                return false;
            // Dropped without restoring anything.
            if (r.entity.isRemoved())
                return true;
            if (now < r.until) {
                // pin the entity in place every tick while the hit-stop lasts
                r.entity.setDeltaMovement(Vec3.ZERO);
                // Resetting the position as well keeps the entity from drifting while it is
                // rooted.
                r.entity.setPos(r.at);
                return false;
            }
            // Restore the velocity it had when it was rooted.
            r.entity.setDeltaMovement(r.velocity);
            // A root is released on the first tick at or after until.
            return true;
        });
    }
}
