package com.syrobex.murimcraft.cultivation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Meditation is sitting: a meditating player is held in the sitting pose, and a player left
 * sitting stands up by sneaking. Both the forced pose and the current pose are set and cleared
 * together.
 */
public final class MeditationSit {

    private MeditationSit() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p && p.isAlive()) tick(p);
        });
    }

    /** Per server tick: keep a meditator sitting, and stand a sitting player up when they
     *  sneak. */
    public static void tick(ServerPlayer player) {
        // Meditation wins over sneaking: a meditator is re-seated every tick even while sneaking.
        if (Session.of(player).meditating()) {
            hold(player);
        } else if (player.getForcedPose() == Pose.SITTING && player.isShiftKeyDown()) {
            // Sneaking stands a seated player up.
            stand(player);
        }
    }

    /** Forces and sets the sitting pose where it isn't already. */
    public static void hold(ServerPlayer player) {
        // Each pose is set only when it differs, so holding every tick does not reset a pose that
        // is already right.
        if (player.getForcedPose() != Pose.SITTING) {
            player.setForcedPose(Pose.SITTING);
        }
        if (player.getPose() != Pose.SITTING) {
            player.setPose(Pose.SITTING);
        }
    }

    /** Clears the sitting pose, forced and current, if present. */
    public static void stand(ServerPlayer player) {
        if (player.getForcedPose() == Pose.SITTING) {
            // Only a sitting forced pose is cleared, so a forced pose set to anything else is left
            // in place.
            player.setForcedPose(null);
        }
        if (player.getPose() == Pose.SITTING) {
            player.setPose(Pose.STANDING);
        }
    }
}
