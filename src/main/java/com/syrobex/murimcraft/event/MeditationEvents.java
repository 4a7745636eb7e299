/*
 * Runs once per server-side player tick after the player's own update. While the player's QiData
 * flags meditation and the player has almost no horizontal motion, it advances a meditation
 * counter that drives everything else. Every configured number of ticks it grants inner Qi, scaled
 * by mat use and the chunk's Feng Shui, adds purity and comprehension, and drains the player's
 * primary Wuxing element from the chunk. On each meditating tick it also sends particle streams
 * that converge on the player's head, picked from the chunk's dominant element and the player's Qi
 * type. Moving or stopping resets the counter to zero, so every interval check restarts with the
 * next session.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.config.MurimcraftConfig;
import com.syrobex.murimcraft.cultivation.ComprehensionManager;
import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.QiType;
import com.syrobex.murimcraft.fengshui.FengShuiCalculator;
import com.syrobex.murimcraft.fengshui.FengShuiData;
import com.syrobex.murimcraft.fengshui.FengShuiElement;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPBlocks;
import com.syrobex.murimcraft.registry.HPSounds;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "murimcraft")
public class MeditationEvents {

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        // The cast to ServerPlayer when awarding the advancement depends on this check.
        if (!(player instanceof ServerPlayer)) return;

        QiData data = player.getData(HPAttachments.QI_DATA.get());

        // Both conditions must hold; failing either one resets the counter in the else branch.
        boolean isMeditating = data.isMeditating() && isPlayerStill(player);

        if (isMeditating) {
            // The counter is zero after a reset, so the first meditating tick sees 1, which is
            // what the start-sound check relies on.
            data.setMeditationTicks(data.getMeditationTicks() + 1);

            boolean onMat = isOnMeditationMat(player);
            // Must be non-zero, because the modulo below divides by it.
            int ticksPerQi = MurimcraftConfig.MEDITATION_TICKS_PER_QI.get();

            // Every N ticks (config): gain Qi.
            if (data.getMeditationTicks() % ticksPerQi == 0) {
                int qiGain;
                if (onMat) {
                    qiGain = MurimcraftConfig.MAT_MEDITATION_QI.get();
                } else {
                    qiGain = MurimcraftConfig.BASE_MEDITATION_QI.get();
                }

                // Apply Feng Shui meditation multiplier
                FengShuiData fengShui = FengShuiCalculator.getChunkFengShui(player.level(), player.blockPosition());
                float fengShuiMultiplier = FengShuiCalculator.getMeditationMultiplier(fengShui, data.getOrganization());
                // Worked example: a base gain of 4 with a multiplier of 1.3 gives 5.2, which
                // rounds to 5; a multiplier of 0 gives no Qi.
                qiGain = Math.round(qiGain * fengShuiMultiplier);

                data.addInnerQi(qiGain);

                // Players with a Wuxing primary element drain it from the chunk while meditating
                if (data.getOrganization() != null) {
                    FengShuiElement primary = data.getOrganization().getPrimaryElement();
                    if (primary != null && primary.isWuXing()) {
                        // The drain uses the already-multiplied gain at 0.01 per Qi, so a gain of
                        // 5 lowers the element by 0.05.
                        fengShui.applyDelta(primary, -0.01f * qiGain);
                    }
                }

                HPAdvancements.award((ServerPlayer) player, HPAdvancements.FIRST_QI);

                // Qi Purity gain while meditating (faster on Meditation Mat)
                float purityGain = onMat ? 0.001f : 0.0005f;
                data.addQiPurity(purityGain);
                // Comprehension progress from cultivation/meditation
                float compRate = onMat ? 0.0005f : 0.00025f;
                ComprehensionManager.addTrainingComprehension(data, compRate);
            }

            // Qi particles — multi-stream, element-aware.
            // Streams scale with level (1 at level 0, +1 per level up to 6). Each stream
            // has its own seeded source point ring-positioned around the player.
            if (player.level() instanceof ServerLevel serverLevel) {
                int ticks = data.getMeditationTicks();
                int level = data.getLevel();
                // Level 0 gives 1 stream and level 3 gives 4; the count caps at 6 from level 5
                // upward.
                int streams = 1 + Math.min(5, level);
                double headY = player.getY() + player.getBbHeight() * 0.85;

                // Element from Feng Shui at the player's chunk; particle chosen by Wuxing element + qi type.
                FengShuiData fengShuiVis = FengShuiCalculator.getChunkFengShui(player.level(), player.blockPosition());
                FengShuiElement dominant = fengShuiVis.getDominantElement();
                ParticleOptions particle = getElementWorldParticle(dominant, data.getQiType());

                int cycleLength = 10;
                for (int i = 0; i < streams; i++) {
                    // Offsets each stream's phase inside the 10-tick cycle; with 4 streams, i =
                    // 0..3 gives staggers 0, 2, 5 and 7.
                    int stagger = (i * cycleLength) / streams;
                    int streamTick = (ticks + stagger) % cycleLength;
                    // The cycle index changes once every 10 ticks. That reseeds the generator, so
                    // each stream picks a new origin per cycle and keeps the same origin for the
                    // whole cycle.
                    int cycle = (ticks + stagger) / cycleLength;
                    // The seed depends only on cycle, stream index and entity id, so every tick in
                    // a cycle rebuilds the same origin and the particle moves along one straight
                    // line.
                    Random rng = new Random((long) cycle * 31 + i * 7 + player.getId());
                    // The origin is 3 to 6 blocks away horizontally, at a uniformly random angle.
                    double dist = 3.0 + rng.nextDouble() * 3.0;
                    double angle = rng.nextDouble() * 2 * Math.PI;
                    double originX = player.getX() + Math.cos(angle) * dist;
                    double originZ = player.getZ() + Math.sin(angle) * dist;
                    // Uses the motion-blocking surface height of the origin column so the stream
                    // starts above the terrain.
                    int surfaceY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING,
                            (int) originX, (int) originZ);
                    double originY = surfaceY + 0.5 + rng.nextDouble() * 1.5;
                    // t runs from 0 at streamTick 0, where the particle is at the origin, to 1 at
                    // streamTick 9, where it is at head height; streamTick 3 gives about 0.33.
                    double t = (double) streamTick / (cycleLength - 1);
                    double px = originX + (player.getX() - originX) * t;
                    double py = originY + (headY - originY) * t;
                    double pz = originZ + (player.getZ() - originZ) * t;
                    serverLevel.sendParticles(particle, px, py, pz, 1, 0.04, 0.04, 0.04, 0.001);
                }

                // Bonus stream when meditating on a Meditation Mat.
                if (onMat) {
                    // The bonus stream has no stagger. Its seed offset of 99 separates it from the
                    // regular streams, and it starts closer, 2 to 4 blocks away, at a height
                    // relative to the player's feet rather than the terrain.
                    int streamTick = ticks % cycleLength;
                    int cycle = ticks / cycleLength;
                    Random rng = new Random((long) cycle * 31 + 99L + player.getId());
                    double dist = 2.0 + rng.nextDouble() * 2.0;
                    double ang = rng.nextDouble() * 2 * Math.PI;
                    double ox = player.getX() + Math.cos(ang) * dist;
                    double oz = player.getZ() + Math.sin(ang) * dist;
                    double oy = player.getY() + 0.5 + rng.nextDouble() * 1.0;
                    double t = (double) streamTick / (cycleLength - 1);
                    serverLevel.sendParticles(particle,
                            ox + (player.getX() - ox) * t,
                            oy + (headY - oy) * t,
                            oz + (player.getZ() - oz) * t,
                            1, 0.03, 0.03, 0.03, 0.001);
                }

                // Meditation start sound
                if (ticks == 1) {
                    serverLevel.playSound(null, player.blockPosition(), HPSounds.MEDITATION_START.get(), SoundSource.PLAYERS, 0.3f, 1.0f);
                }
            }

            // At level 8+, meditation releases aura into the chunk every 600 ticks
            if (data.getLevel() >= 8 && data.getMeditationTicks() % 600 == 0 && data.getOrganization() != null) {
                FengShuiElement primary = data.getOrganization().getPrimaryElement();
                // Short-circuit order means consumeQi is only called for a Wuxing primary element,
                // and the aura is applied only when it returns true.
                if (primary != null && primary.isWuXing() && data.consumeQi(50)) {
                    FengShuiData auraFengShui = FengShuiCalculator.getChunkFengShui(player.level(), player.blockPosition());
                    auraFengShui.applyDelta(primary, 0.5f);
                }
            }
        } else {
            data.setMeditationTicks(0);
        }
    }

    private static boolean isPlayerStill(Player player) {
        // A squared threshold of 0.0001 means horizontal speed below 0.01 blocks per tick.
        // Vertical motion is ignored, so jumping or falling in place still counts as still.
        return player.getDeltaMovement().horizontalDistanceSqr() < 0.0001;
    }

    private static boolean isOnMeditationMat(Player player) {
        BlockPos below = player.blockPosition().below();
        BlockState state = player.level().getBlockState(below);
        // Any wool carpet counts as a mat, just like the dedicated block.
        return state.is(HPBlocks.MEDITATION_MAT.get()) ||
                state.is(BlockTags.WOOL_CARPETS);
    }

    /**
     * Element + Qi-type aware world particle.
     * DEMONIC Qi always wins over element.
     */
    private static ParticleOptions getElementWorldParticle(FengShuiElement element, QiType qiType) {
        // DEMONIC Qi is checked first, so SOUL is returned regardless of the element.
        if (qiType == QiType.DEMONIC) {
            return ParticleTypes.SOUL;
        }
        // Elements outside the five listed cases fall through to ENCHANT.
        return switch (element) {
            case WOOD -> ParticleTypes.HAPPY_VILLAGER;        // soft green
            case FIRE -> ParticleTypes.FLAME;                  // warm red
            case EARTH -> ParticleTypes.WAX_OFF;               // grounded tan tone
            case METAL -> ParticleTypes.CRIT;                  // metallic glint
            case WATER -> ParticleTypes.SNOWFLAKE;             // cool blue drift
            default -> ParticleTypes.ENCHANT;
        };
    }

    /**
     * Chooses an aura particle by organization. A null organization, or one with no case, falls
     * back to the Qi-type choice: SOUL for DEMONIC, otherwise ENCHANT.
     */
    public static ParticleOptions getAuraParticle(Organization org, QiType qiType) {
        if (org == null) {
            return qiType == QiType.DEMONIC ? ParticleTypes.SOUL : ParticleTypes.ENCHANT;
        }
        return switch (org) {
            case KUNLUN -> ParticleTypes.SNOWFLAKE;
            case SHAOLIN, NAMGUNG_CLAN -> ParticleTypes.END_ROD;
            case MOUNT_HUA -> ParticleTypes.CHERRY_LEAVES;
            case SWORD_SAINT -> ParticleTypes.SWEEP_ATTACK;
            case IRON_DEMON_FIST -> ParticleTypes.SOUL_FIRE_FLAME;
            case FIST_KING -> ParticleTypes.CRIT;
            case MEDICINE_IMMORTAL -> ParticleTypes.HAPPY_VILLAGER;
            case MARTIAL_DRAGON -> ParticleTypes.FLAME;
            case PENG_CLAN -> ParticleTypes.CRIT;
            case ECLIPSE_BOW -> ParticleTypes.SOUL;
            case ABYSSAL_SPEAR -> ParticleTypes.SOUL_FIRE_FLAME;
            case SHADOW_VENOM -> ParticleTypes.SOUL;
            case CRIMSON_DEVOURING -> ParticleTypes.SOUL_FIRE_FLAME;
            case PHANTOM_THIEF -> ParticleTypes.SOUL;
            case ASURA_SWORD -> ParticleTypes.SOUL_FIRE_FLAME;
            default -> qiType == QiType.DEMONIC ? ParticleTypes.SOUL : ParticleTypes.ENCHANT;
        };
    }
}
