package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.forge.artifact.ArtifactLookFx;
import com.syrobex.murimcraft.forge.artifact.ArtifactMark;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.divine.CustomDivine;
import com.syrobex.murimcraft.forge.divine.Divines;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side trail for marked weapons: a player holding one in the main hand gets particles
 *  around the weapon hand, custom divine weapons their own and other artifacts theirs. Skipped for
 *  invisible players, players beyond 32 blocks and the local player in first person; each player's
 *  trail is emitted every other tick. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ArtifactLooks {

    /**
     * Squared so the distance check needs no square root: 32 blocks.
     */
    private static final double RANGE_SQ = 32 * 32;

    private ArtifactLooks() {}

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        Vec3 cam = mc.player.position();
        for (Player p : level.players()) {
            if (p.isInvisible() || p.distanceToSqr(cam) > RANGE_SQ) {
                continue;
            }
            ArtifactMark m = Artifacts.mark(p.getMainHandItem());
            if (m == null) {
                continue;
            }
            // The local player in first person cannot see their own hand trail, so emitting it
            // would only add hidden particles.
            if (p == mc.player && mc.options.getCameraType() == CameraType.FIRST_PERSON) {
                continue;
            }
            // Offsetting by entity id staggers players so their every-other-tick bursts do not all
            // fall on the same tick.
            long t = level.getGameTime() + p.getId() * 7L;
            if (t % 2 != 0) {
                continue;
            }
            float yaw = (float) Math.toRadians(p.yBodyRot);
            Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            // Perpendicular to fwd on the horizontal plane, pointing to the body's right.
            Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            // roughly where the main hand holds the weapon
            Vec3 hand = p.position()
                    .add(right.scale(0.36))
                    .add(fwd.scale(0.20))
                    .add(0, p.getBbHeight() * 0.42, 0);
            // The trail direction leans forward and slightly down along the held weapon.
            Vec3 dir = fwd.scale(0.75).add(0, -0.3, 0);
            // Custom divine weapons use their own effects in place of the artifact's.
            CustomDivine custom = Divines.of(p.getMainHandItem());
            if (custom != null) {
                CustomDivineLooks.emit(level, custom, hand, dir, level.getRandom(), t);
            } else {
                ArtifactLookFx.emit(level, m.id(), hand, dir, level.getRandom(), t);
            }
        }
    }
}
