/*
 * Hooks server block, tick, spawn and player events into the per-chunk feng shui system. Placing
 * or breaking a block first updates the chunk's holy-land flags and then passes the old and new
 * states to FengShuiManager.onBlockChanged. Each level tick drives FengShuiManager.tick to spread
 * queued spillover. At spawn, a mob reads its chunk's FengShuiData and yin-yang balance and can
 * gain attribute modifiers, a name or an element tag from them. Every 100 player ticks, strong
 * chunks near a player emit element particles, and every handler acts only on the server side.
 */
package com.syrobex.murimcraft.fengshui;

import com.syrobex.murimcraft.block.ElementalHolyLandBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "murimcraft")
public class FengShuiEvents {

    /**
     * Modifier id shared by every max-health change in onMobSpawn; applyAttributeBonus skips an id
     * the attribute already carries, so only the first health change to apply sticks on a given
     * mob.
     */
    private static final Identifier FENG_SHUI_HP_MOD =
            Identifier.fromNamespaceAndPath("murimcraft", "feng_shui_hp");
    /**
     * Used for both attack damage and movement speed; each attribute keeps its own modifiers, so
     * these two uses don't block each other.
     */
    private static final Identifier FENG_SHUI_DMG_MOD =
            Identifier.fromNamespaceAndPath("murimcraft", "feng_shui_dmg");

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Client levels are ignored, so chunk data only changes on the server.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        LevelChunk chunk = serverLevel.getChunkAt(event.getPos());

        // Holy land blocks mark their element as holy land in this chunk
        if (event.getPlacedBlock().getBlock() instanceof ElementalHolyLandBlock holyBlock) {
            FengShuiData data = FengShuiManager.getOrInit(chunk);
            data.setHolyLand(holyBlock.getElement(), true);
        }

        // The snapshot state goes in as the old state and the placed state as the new one, so the
        // previous contribution is taken off before the new one is added; the holy-land flag above
        // is already set by then.
        FengShuiManager.onBlockChanged(chunk, event.getBlockSnapshot().getState(),
                event.getPlacedBlock());
    }

    @SubscribeEvent
    public static void onBlockBreak(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        LevelChunk chunk = serverLevel.getChunkAt(event.getPos());

        if (event.getState().getBlock() instanceof ElementalHolyLandBlock holyBlock) {
            FengShuiData data = FengShuiManager.getOrInit(chunk);
            data.setHolyLand(holyBlock.getElement(), false);
        }

        // A break always leaves air, so the broken block's contribution is removed and air's, if
        // it has any, is added.
        FengShuiManager.onBlockChanged(chunk, event.getState(),
                Blocks.AIR.defaultBlockState());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // Runs once per level per tick; FengShuiManager.tick sets aside entries that belong to
        // other dimensions.
        FengShuiManager.tick(serverLevel);
    }

    @SubscribeEvent
    public static void onMobSpawn(FinalizeSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        Mob mob = event.getEntity();
        // getOrInit also seeds an untouched chunk from its biome and applies decay, so the values
        // read below are current for this game time.
        LevelChunk chunk = serverLevel.getChunkAt(mob.blockPosition());
        FengShuiData data = FengShuiManager.getOrInit(chunk);
        float dominantVal = data.getDominantValue();
        float demonic = data.getDemonic();
        float yinYang = FengShuiCalculator.getYinYangBalance(data, serverLevel, mob.blockPosition());

        // --- Dominant element monster buffs (Monster only) ---

        // Mobs sourced from overflowing chunks get buffs
        if (dominantVal > 80.0f && mob instanceof Monster) {
            // Strength rises linearly from 0 at a dominant value of 80 to 1 at 150: a value of 115
            // gives 0.5, so +25% max health and +15% attack damage, since ADD_MULTIPLIED_TOTAL
            // multiplies the final value by 1 + amount.
            float strength = Math.min(1.0f, (dominantVal - 80.0f) / 70.0f);
            applyAttributeBonus(mob, FENG_SHUI_HP_MOD, Attributes.MAX_HEALTH,
                    strength * 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            applyAttributeBonus(mob, FENG_SHUI_DMG_MOD, Attributes.ATTACK_DAMAGE,
                    strength * 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        // Demonic corruption amplification (Monster only)
        if (demonic > 30.0f && mob instanceof Monster) {
            float demonicStrength = Math.min(1.0f, (demonic - 30.0f) / 40.0f);
            // Has no effect when the dominant-element branch above already added FENG_SHUI_HP_MOD;
            // otherwise demonic 50 gives strength 0.5 and +15% health.
            applyAttributeBonus(mob, FENG_SHUI_HP_MOD, Attributes.MAX_HEALTH,
                    demonicStrength * 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

            // High demonic: name as corrupted
            if (demonic > 40.0f) {
                // Naming needs demonic above 40 but sits inside the above-30 branch, so only
                // Monster mobs are renamed.
                mob.setCustomName(
                        Component.literal("Corrupted ").withStyle(ChatFormatting.DARK_RED)
                                .append(mob.getType().getDescription()));
                mob.setCustomNameVisible(true);
            }
        }

        // --- Element tagging ---

        if (mob instanceof Monster) {
            FengShuiElement dominant = data.getDominantElement();
            float domVal = data.getDominantValue();
            // The mean spreads the total over five: with a total of 200 the mean is 40, so the
            // dominant value must pass 52 to tag the mob, and it must pass 40 however small the
            // total.
            float mean = data.getTotal() / 5.0f;

            // Dominant element clearly exceeds the mean
            if (domVal > mean * 1.3f && domVal > 40.0f) {
                // Tag the mob with its element
                mob.getPersistentData().putString("murimcraft:element",
                        dominant.getSerializedName());
                // Stores the element's serialized name and the dominant value at spawn time in the
                // mob's persistent data.
                mob.getPersistentData().putFloat("murimcraft:element_power", domVal);
            }
        }

        // --- Yang areas weaken undead (only beyond threshold) ---

        if (yinYang > 0.3f
                && mob.getType().getCategory() == MobCategory.MONSTER
                && (mob instanceof Zombie || mob instanceof Skeleton || mob instanceof Phantom)) {
            // Needs a balance above 0.3 and the MONSTER category; a balance of 0.5 gives −15% max
            // health, unless an earlier branch already used the health id.
            applyAttributeBonus(mob, FENG_SHUI_HP_MOD, Attributes.MAX_HEALTH,
                    -0.3 * yinYang, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        // --- Yin mob buffs ---

        if (yinYang < -0.3f
                && (mob instanceof Zombie || mob instanceof Skeleton
                || mob instanceof Phantom)) {
            // A balance of −0.6 gives +18% health and +9% movement speed; the health part is
            // skipped if an earlier branch already set FENG_SHUI_HP_MOD.
            applyAttributeBonus(mob, FENG_SHUI_HP_MOD, Attributes.MAX_HEALTH,
                    0.3 * Math.abs(yinYang), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            applyAttributeBonus(mob, FENG_SHUI_DMG_MOD, Attributes.MOVEMENT_SPEED,
                    0.15 * Math.abs(yinYang), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

    }

    // -------------------------------------------------------------------------
    // Ambient particles from chunks near the player
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTickAmbientParticles(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;
        if (player.tickCount % 100 != 0) return; // every 5 seconds

        ServerLevel level = player.level();
        BlockPos playerPos = player.blockPosition();
        RandomSource random = level.getRandom();

        // Sample 2 random chunks 2–5 chunks away from the player on each axis
        int playerCx = playerPos.getX() >> 4;
        int playerCz = playerPos.getZ() >> 4;

        for (int attempt = 0; attempt < 2; attempt++) {
            // nextInt(4) + 2 gives 2 to 5 with a random sign, so a chunk closer than two on either
            // axis is never sampled.
            int offsetX = (random.nextInt(4) + 2) * (random.nextBoolean() ? 1 : -1);
            int offsetZ = (random.nextInt(4) + 2) * (random.nextBoolean() ? 1 : -1);
            int cx = playerCx + offsetX;
            int cz = playerCz + offsetZ;

            // hasChunk only reports a chunk that is already loaded, so sampling never loads
            // terrain; a miss just uses up that attempt.
            if (!level.getChunkSource().hasChunk(cx, cz)) continue;

            LevelChunk chunk = level.getChunk(cx, cz);
            FengShuiData data = FengShuiManager.getOrInit(chunk);
            FengShuiElement dominant = data.getDominantElement();
            float value = data.getDominantValue();
            float mean = data.getTotal() / 5.0f;

            // Only emit particles if something is notable
            if (value < 90.0f || value < mean * 1.5f) continue;

            // One particle plus one for each full 30 above 90, capped at four: a value of 150
            // gives 1 + 2 = 3, and 180 or more gives 4.
            int particleCount = 1 + Math.min(3, (int) ((value - 90.0f) / 30.0f));
            ParticleOptions particle = getElementParticle(dominant);

            for (int i = 0; i < particleCount; i++) {
                // cx << 4 is the chunk's lowest block x, so px and pz fall anywhere inside its
                // 16×16 area.
                double px = (cx << 4) + random.nextDouble() * 16.0;
                double pz = (cz << 4) + random.nextDouble() * 16.0;
                // Particles appear 0.5 to 2.5 blocks above the motion-blocking surface of that
                // column.
                int surfaceY = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING,
                        (int) px, (int) pz);
                double py = surfaceY + 0.5 + random.nextDouble() * 2.0;
                level.sendParticles(particle, px, py, pz, 1, 0.3, 0.3, 0.3, 0.002);
            }
        }
    }

    /**
     * Maps each of the five elements to a vanilla particle; any other value gets ENCHANT.
     */
    private static ParticleOptions getElementParticle(
            FengShuiElement element) {
        return switch (element) {
            case WOOD -> ParticleTypes.HAPPY_VILLAGER;
            case FIRE -> ParticleTypes.FLAME;
            case EARTH -> ParticleTypes.WAX_OFF;
            case METAL -> ParticleTypes.CRIT;
            case WATER -> ParticleTypes.SNOWFLAKE;
            default -> ParticleTypes.ENCHANT;
        };
    }

    /**
     * Adds a permanent modifier only when the mob has the attribute and doesn't yet carry that id,
     * so later calls with the same id on the same attribute do nothing.
     */
    private static void applyAttributeBonus(Mob mob, Identifier id,
                                             Holder<Attribute> attribute,
                                             double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null && !instance.hasModifier(id)) {
            instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
            // After a max-health change the mob is set to its new maximum, so it spawns at full
            // health.
            if (attribute == Attributes.MAX_HEALTH) {
                mob.setHealth(mob.getMaxHealth());
            }
        }
    }

}
