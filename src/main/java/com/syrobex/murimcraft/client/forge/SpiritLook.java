package com.syrobex.murimcraft.client.forge;

import com.syrobex.murimcraft.forge.WeaponSpirits;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Spirit wisps around nearby players whose main-hand weapon has an awakened
 * spirit. The higher the stage, the more often they show. For oneself in
 * first person the wisps are hidden; only the chime plays.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SpiritLook {

    /**
     * Squared so the per-player check can use distanceToSqr without a square root; 32 blocks
     * becomes 1024.
     */
    private static final double RANGE_SQ = 32.0 * 32.0;
    /**
     * Tick interval per stage, indexed by stage: stage 1 every 4 ticks, 2 every 3, 3 every 2.
     * Index 0 is never read because stage 0 returns early; a stage above 3 would overflow the
     * array.
     */
    private static final int[] EVERY = {0, 4, 3, 2};

    private SpiritLook() {
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Paused game stops the wisps and chimes along with the world clock.
        if (level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        Vec3 cam = mc.player.position();
        for (Player p : level.players()) {
            if (p.isInvisible() || p.distanceToSqr(cam) > RANGE_SQ) {
                continue;
            }
            ItemStack stack = p.getMainHandItem();
            // Zero or negative means no awakened spirit, so the player shows nothing.
            int stage = WeaponSpirits.stage(p, stack);
            if (stage <= 0) {
                continue;
            }
            // Only the local player in first person counts as self; in third person their own
            // wisps are drawn like anyone else's.
            boolean self = p == mc.player
                    && mc.options.getCameraType() == CameraType.FIRST_PERSON;
            look(level, p, stack, stage, self);
        }
    }

    private static void look(ClientLevel level, Player p, ItemStack stack, int stage, boolean self) {
        net.minecraft.util.RandomSource random = level.getRandom();
        // The entity id offset staggers players so their chimes and wisps do not fire on the same
        // tick; id 3 shifts the phase by 21 ticks.
        long time = level.getGameTime() + p.getId() * 7L;
        int color = WeaponSpirits.color(stack);

        // A faint resonance every 170 ticks, louder and higher with the stage.
        if (time % 170L == 0L) {
            // Volume and pitch grow with stage: stage 1 plays at 0.17 volume and 0.55 pitch, stage
            // 3 at 0.27 and 0.75.
            level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(),
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    0.12F + 0.05F * stage, 0.45F + 0.1F * stage, false);
        }

        // The chime is already handled above, so self still hears it even though the wisps are
        // skipped here.
        if (self || time % EVERY[stage] != 0L) {
            return;
        }
        // Body-anchored: the wisps hover at the weapon's resting place (right of the torso,
        // slightly in front) and follow the body yaw only.
        float yaw = (float) Math.toRadians(p.yBodyRot);
        // Forward and right are taken from body yaw on the horizontal plane; right is forward
        // turned a quarter turn.
        Vec3 fwd = new Vec3(-net.minecraft.util.Mth.sin(yaw), 0.0, net.minecraft.util.Mth.cos(yaw));
        Vec3 right = new Vec3(-net.minecraft.util.Mth.cos(yaw), 0.0, -net.minecraft.util.Mth.sin(yaw));
        Vec3 hand = p.position().add(right.scale(0.36)).add(fwd.scale(0.2))
                .add(0.0, p.getBbHeight() * 0.42, 0.0);
        // A random point along a short slanted line ahead of the hand, between 15% and 100% of its
        // length, so the wisps trace the blade rather than a single spot.
        double along = 0.15 + random.nextDouble() * 0.85;
        Vec3 at = hand.add(fwd.scale(along * 0.7)).add(0.0, -along * 0.3, 0.0);
        // Dust size grows from 0.62 at stage 1 to 0.86 at stage 3, and the upward drift grows with
        // stage as well.
        float scale = 0.5F + 0.12F * stage;
        level.addParticle(new DustParticleOptions(color, scale),
                at.x, at.y, at.z, 0.0, 0.004 + 0.003 * stage, 0.0);
        if (stage >= 2 && random.nextInt(6) == 0) {
            level.addParticle(ParticleTypes.END_ROD,
                    at.x, at.y, at.z,
                    (random.nextDouble() - 0.5) * 0.01, 0.012, (random.nextDouble() - 0.5) * 0.01);
        }
        if (stage >= 3) {
            // At the top stage the wisps also rise in a ring around the feet.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double rad = 0.45 + random.nextDouble() * 0.15;
            level.addParticle(new DustParticleOptions(color, 0.55F),
                    p.getX() + Math.cos(angle) * rad,
                    p.getY() + random.nextDouble() * 0.3,
                    p.getZ() + Math.sin(angle) * rad,
                    0.0, 0.03, 0.0);
        }
    }
}
