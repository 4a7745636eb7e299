package com.syrobex.murimcraft.client.herb;

import com.syrobex.murimcraft.alchemy.HerbSense;
import com.syrobex.murimcraft.alchemy.HerbalistAttachments;
import com.syrobex.murimcraft.client.skeleton.QiVision;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client side of herb sensing: while qi vision is on and the herbalist mastery is at least
 * tier 2, asks the server ({@link HerbSense}) for nearby herbs and draws particles over each one.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HerbSenseClient {

    /** Ticks to wait before asking again while no answer has come. */
    private static final int RETRY = 60;

    /** The dust colour per herb bracket. */
    private static final int[] COLOUR = {
        0x9FE8FF,
        0x7CFFB0,
        0x6FF0E0,
        0xFFD34E,
        0xFF9A3C,
        0xFF5AB8,
    };

    /** The herbs the server reported, or {@code null} until it has answered. */
    private static List<HerbSense.Sensed> herbs;

    /** When to ask the server again, so an unanswered request repeats at most once per RETRY ticks. */
    private static long nextRequest;

    private HerbSenseClient() {}

    /** The sensed herbs as an immutable snapshot; {@code null} until the server has answered. */
    public static List<HerbSense.Sensed> herbs() {
        return herbs;
    }

    @SubscribeEvent
    static void handler(RegisterClientPayloadHandlersEvent event) {
        event.register(HerbSense.Positions.TYPE, (positions, context) -> {
            // Copied so the list kept after the handler returns cannot change with the payload.
            herbs = List.copyOf(positions.herbs());
            Minecraft.getInstance().gui.hud.setOverlayMessage(Component.translatable(
                positions.herbs().isEmpty()
                    ? "murimcraft.herbalist.sense.none"
                    : "murimcraft.herbalist.sense.some",
                positions.herbs().size()), false);
        });
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (mc.player == null || level == null
            || !QiVision.visible()
            || HerbalistAttachments.mastery(mc.player).tier() < 2) {
            // Clearing here means that once vision or mastery returns, a fresh request goes out on
            // the next eligible tick instead of old positions being drawn.
            herbs = null;
            // Zero lets that first request go out at once, since game time is never below it.
            nextRequest = 0;
            return;
        }
        long now = level.getGameTime();
        if (herbs == null) {
            if (now >= nextRequest) {
                // Set before sending, so a request with no answer is repeated only after 60 ticks
                // have passed.
                nextRequest = now + RETRY;
                ClientPacketDistributor.sendToServer(new HerbSense.Request());
            }
            return;
        }
        // Particles spawn on one tick in four, e.g. game times 0, 4, 8, so each sensed herb gets
        // at most 15 bursts a second.
        if (now % 4 != 0) {
            return;
        }
        // Only herbs within 48 blocks glow.
        double reach = 2304.0;
        // With minimal particles each herb gets one dust mote per burst; otherwise it gets three.
        int budget = mc.options.particles().get() == ParticleStatus.MINIMAL ? 1 : 3;
        for (HerbSense.Sensed h : herbs) {
            BlockPos pos = h.blockPos();
            if (pos.distToCenterSqr(mc.player.position()) > reach) {
                continue;
            }
            // Brackets outside the table are pinned to its ends: a negative one uses the first
            // colour, and one of 6 or more uses the last.
            int bracket = Math.clamp(h.bracket(), 0, COLOUR.length - 1);
            RandomSource random = level.getRandom();
            double x = pos.getX() + 0.5;
            double z = pos.getZ() + 0.5;
            for (int i = 0; i < budget; i++) {
                // Motes rise in a column from 0.1 to 2.5 blocks above the herb's base.
                double y = pos.getY() + 0.1 + random.nextDouble() * 2.4;
                level.addParticle(new DustParticleOptions(COLOUR[bracket], 1.6f),
                    x + (random.nextDouble() - 0.5) * 0.35, y,
                    z + (random.nextDouble() - 0.5) * 0.35, 0, 0, 0);
            }
            // Herbs in bracket 1 or above also get a rising end rod spark, on about one burst in
            // three.
            if (bracket >= 1 && random.nextInt(3) == 0) {
                level.addParticle(ParticleTypes.END_ROD, x, pos.getY() + 0.2, z, 0, 0.06, 0);
            }
        }
    }
}
