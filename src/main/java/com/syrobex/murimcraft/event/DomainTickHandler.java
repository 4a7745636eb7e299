/*
 * Runs a player's active domain on each server tick. It grows the domain radius toward an overflow
 * limit, drains qi once per second, and reshapes terrain in the newly covered shell. At level 7
 * and above it also rewrites biomes, and on every active tick it spawns particles and sounds and
 * applies per-organization effects to nearby living entities. onPlayerTick reads and updates the
 * QiData attachment, and calls spreadFrontier (built on walkRing, walkSurface, isInTendril and the
 * transform methods) only on ticks when the radius actually grew. Lingering damage is split in
 * two: markResidueChunks records chunk entries in the shared DomainResidueManager while the domain
 * runs, and onServerTick later reads those entries and hurts entities standing in them until they
 * expire. Biome edits go through DomainBiomeManager keyed by player UUID, and
 * handleBiomeDeactivation keeps or restores them once the domain is off.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPEffects;
import com.syrobex.murimcraft.registry.HPSounds;
import com.syrobex.murimcraft.technique.TechniqueExecutor;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered on the event bus for the murimcraft mod id. Every handler and helper is static and
 * the class declares no fields, so all state that outlives a call lives in QiData,
 * DomainResidueManager or DomainBiomeManager.
 */
@EventBusSubscriber(modid = "murimcraft")
public class DomainTickHandler {

    /**
     * Callback for walkRing. It receives each visited position together with the state walkRing
     * read immediately before the call, so a handler can branch on the block without a second
     * lookup.
     */
    @FunctionalInterface
    private interface BlockAction {
        void apply(BlockPos pos, BlockState state);
    }

    /**
     * Callback for walkSurface. It receives the heightmap position of one column, which is the
     * first position above that column's topmost motion-blocking block. Handlers therefore usually
     * test it for air and the block below it for solidity.
     */
    @FunctionalInterface
    private interface SurfaceAction {
        void apply(BlockPos pos);
    }

    /**
     * Works through a fixed order each tick: settle biomes when inactive, grow the radius, drain
     * qi, resolve the organization, refresh residue, transform the new shell, then visuals and
     * effects. The early returns mean a domain that collapses, or a radius under 1, does no world
     * work on that tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // PlayerTickEvent fires on both logical sides. The ServerPlayer pattern limits the handler
        // to the server and binds the player for the rest of the method.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // While the domain is off, each tick is used to settle biome changes left by an earlier
        // activation. This runs on every inactive tick, not only once after deactivation.
        QiData data = player.getData(HPAttachments.QI_DATA);
        if (!data.isDomainActive()) {
            handleBiomeDeactivation(player, data);
            return;
        }

        ServerLevel level = player.level();
        // domainTicks counts ticks since activation and drives the one-time burst plus the 5- and
        // 20-tick visual cadences. player.tickCount drives the qi, residue, border and effect
        // cadences. The two counters are not aligned with each other.
        data.incrementDomainTicks();

        float coreRadius = data.getDomainMaxRadius();
        // The radius may grow to 1.6 times the core radius; the extra 0.6 band is the overflow
        // zone, where only tendril arms are transformed and residue is weaker. Example: core 20
        // gives overflow 32. At an expansion rate of 0.5 per tick, a radius starting at 0 reaches
        // 32 after 64 ticks, where Math.min caps it.
        float overflowRadius = coreRadius * 1.6f;
        float expansionRate = data.getDomainExpansionRate();
        float prevRadius = data.getDomainCurrentRadius();
        float currentRadius = prevRadius;
        // Once the radius reaches the overflow limit it is no longer written back. From then on
        // currentRadius equals prevRadius, so the expansion block below is skipped.
        if (currentRadius < overflowRadius) {
            currentRadius = Math.min(overflowRadius, currentRadius + expansionRate);
            data.setDomainCurrentRadius(currentRadius);
        }

        // Qi is drained once every 20 player ticks. If consumeQi fails, the domain ends at once,
        // before any terrain, residue or effect work runs on this tick.
        if (player.tickCount % 20 == 0) {
            int drain = data.getDomainQiDrainPerSecond();
            if (!data.consumeQi(drain)) {
                data.deactivateDomain();
                player.sendSystemMessage(Component.literal("Your domain collapses — insufficient qi."));
                return;
            }
        }

        // A radius under one block has nothing to transform or target, so everything after the
        // drain waits until it grows.
        if (currentRadius < 1) return;

        // The organization recorded at activation wins, and the player's current organization is
        // the fallback. With neither, the domain is switched off, because every later step
        // branches on an organization.
        Organization org = data.getActiveDomainOrganization();
        if (org == null) org = data.getOrganization();
        if (org == null) { data.deactivateDomain(); return; }

        // Residue is refreshed once per second using the current radius. Newly covered chunks get
        // entries, and chunks already covered are registered again with an expiry computed from
        // the current game time.
        if (player.tickCount % 20 == 0) {
            markResidueChunks(level, player, org, data, currentRadius);
        }

        // The 0.01 margin keeps float noise from counting as growth, so a capped radius never
        // triggers terrain or biome work. The work that does run covers only the shell between the
        // previous and the current radius, so the block edits on each tick scale with the growth.
        boolean expanding = currentRadius > prevRadius + 0.01f;
        if (expanding) {
            spreadFrontier(level, player, data, org, Math.max(0, prevRadius), currentRadius, coreRadius);

            // Level 7+ changes biomes; below level 8 the original biomes are stored for restoration.
            if (data.getLevel() >= 7) {
                // Biomes change from level 7 up, but originals are stored only at level 7 itself.
                // Nothing is recorded at level 8 and above, which matches handleBiomeDeactivation
                // keeping the new biomes for those levels instead of restoring them.
                boolean storeOriginals = data.getLevel() < 8;
                DomainBiomeManager.changeBiomesInRing(level, player.blockPosition(), Math.max(0, prevRadius), currentRadius, org, player.getUUID(), storeOriginals);
            }

            // The expanding edge gets its own particle ring, but only on ticks when the radius
            // grew.
            spawnFrontierRing(level, player.position(), currentRadius, org);
        }

        // Periodically resync the biome-changed chunks to clients.
        if (player.tickCount % 60 == 0 && data.getLevel() >= 7 && DomainBiomeManager.hasAffectedChunks(player.getUUID())) {
            // The hasAffectedChunks check stops the resync for level 7+ players whose domain has
            // not yet changed any chunk.
            DomainBiomeManager.resyncPlayerChunks(level, player.getUUID());
        }

        // Every 10 ticks a ring marks the core border. A second ring marks the current edge only
        // once that edge is more than one block outside the core, so the two rings never draw on
        // top of each other.
        if (player.tickCount % 10 == 0) {
            spawnBorderRing(level, player.position(), coreRadius, org);
            if (currentRadius > coreRadius + 1) {
                spawnBorderRing(level, player.position(), currentRadius, org);
            }
        }

        // domainTicks was incremented above, so the first active tick sees the value 1 and fires
        // the activation burst and sound exactly once.
        int domainTicks = data.getDomainTicksActive();
        Vec3 center = player.position();

        if (domainTicks == 1) {
            spawnActivationBurst(level, player, center, org, currentRadius);
        }

        // spawnDomainAmbient computes radius / 5 particles, so radii above 2 but under 5 still
        // call it yet produce zero particles.
        if (domainTicks % 5 == 0 && currentRadius > 2) {
            spawnDomainAmbient(level, center, currentRadius, org);
        }

        // The dome gets min(40, radius × 2) points, so radius 6 gives 12 points and radius 20 or
        // more hits the cap of 40.
        if (domainTicks % 20 == 0 && currentRadius > 5) {
            spawnDomeParticles(level, center, currentRadius, org);
        }

        if (domainTicks == 1) {
            level.playSound(null, player.blockPosition(), HPSounds.DOMAIN_AMBIENT.get(), SoundSource.PLAYERS, 0.3f, 0.5f);
        }

        // The effect cadence uses player.tickCount modulo the organization's interval. The 60- and
        // 80-tick sub-checks inside applyDomainEffects therefore fire only on ticks that are
        // multiples of both numbers. The radius is truncated to an int for the target box and the
        // particle counts.
        int tickInterval = getTickInterval(org);
        if (player.tickCount % tickInterval == 0) {
            applyDomainEffects(level, player, data, org, (int)currentRadius);
        }
    }

    /**
     * Maps an organization to the number of player ticks between effect pulses: 15 is the fastest,
     * 40 the slowest, and organizations without their own case use 30. Cases that return the same
     * value are independent, so changing one affects only that organization.
     */
    private static int getTickInterval(Organization org) {
        return switch (org) {
            case IRON_DEMON_FIST, ASURA_SWORD -> 20;
            case CRIMSON_DEVOURING, PENG_CLAN, SWORD_SAINT -> 20;
            case PHANTOM_THIEF, NAMGUNG_CLAN, QINGCHENG, BEGGAR -> 25;
            case FIST_KING, MARTIAL_DRAGON -> 15;
            case ECLIPSE_BOW -> 40;
            case KONGTONG -> 30;
            case MEDICINE_IMMORTAL -> 30;
            case TANG_CLAN -> 30;
            case SHADOW_VENOM -> 30;
            default -> 30;
        };
    }

    /**
     * Transforms blocks in the spherical shell from innerRadius to outerRadius around the caster,
     * then decorates surface columns in the matching horizontal ring. Both passes skip positions
     * past the core radius unless they fall in a tendril arm, which gives the overflow zone its
     * spiky outline. The block pass runs first, then water smoothing, then surface decoration, so
     * decoration sees the already transformed ground.
     */
    private static void spreadFrontier(ServerLevel level, ServerPlayer player, QiData data,
                                        Organization org, float innerRadius, float outerRadius, float coreRadius) {
        BlockPos center = player.blockPosition();
        // Abyssal Spear can allow air turning into water. All other domains avoid processing huge tracts of air.
        boolean includeAir = org == Organization.ABYSSAL_SPEAR;
        // Offsets are taken from the caster's block position, the same origin walkRing uses, so
        // the tendril test lines up with the ring geometry.
        walkRing(level, center, innerRadius, outerRadius, includeAir, (pos, state) -> {
            // Tendril check — within overflow zone, only tendril arms are affected
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            // Only horizontal distance is used, so every block in a column shares one in-or-out
            // result regardless of height. Example: with core 10, a block at dx 12, dz 0 has hDist
            // 12 and lies in the overflow band. It sits at angle 0, where sin(4θ) is 0, so it is
            // skipped.
            float hDist = (float) Math.sqrt(dx * dx + dz * dz);
            if (hDist > coreRadius && !isInTendril(dx, dz, hDist, coreRadius)) return;

            // Picks one block transform per organization. TANG_CLAN and SHADOW_VENOM share the
            // poison transform, and PHANTOM_THIEF and ECLIPSE_BOW share the shadow transform.
            switch (org) {
                case TANG_CLAN, SHADOW_VENOM -> transformPoison(level, pos, state);
                case MEDICINE_IMMORTAL -> transformLife(level, pos, state);
                case CRIMSON_DEVOURING -> transformHellfire(level, pos, state);
                case ASURA_SWORD -> transformAsuraBlood(level, pos, state);
                case IRON_DEMON_FIST -> transformIronDemon(level, pos, state, player);
                case PENG_CLAN -> transformHegemon(level, pos, state);
                case SWORD_SAINT -> transformSword(level, pos, state);
                case BEGGAR -> transformFormation(level, pos, state);
                case QINGCHENG -> transformBamboo(level, pos, state);
                case PHANTOM_THIEF, ECLIPSE_BOW -> transformShadow(level, pos, state);
                case NAMGUNG_CLAN -> transformGolden(level, pos, state);
                case KONGTONG -> transformSevenHarms(level, pos, state);
                case FIST_KING -> transformFistKing(level, pos, state);
                case MARTIAL_DRAGON -> transformPrimordial(level, pos, state, player);
                case KUNLUN -> transformFrost(level, pos, state);
                case WUDANG -> transformYinYang(level, pos, state);
                case SHAOLIN -> transformSacred(level, pos, state);
                case ZHONGNAN -> transformTaoist(level, pos, state);
                case MOUNT_HUA -> transformBlossom(level, pos, state);
                case EMEI -> transformCloud(level, pos, state);
                case DIANCANG -> transformMountain(level, pos, state);
                case MOYONG_CLAN -> transformMirror(level, pos, state);
                case ZHUGE_CLAN -> transformTrap(level, pos, state);
                case ABYSSAL_SPEAR -> transformFlood(level, pos, state);
            }
        });

        // Fill gaps between water blocks and turn exposed shorelines into sand.
        switch (org) {
            // Only SHAOLIN, MEDICINE_IMMORTAL, ZHONGNAN and EMEI run the smoothing pass. It widens
            // the ring by its own margins, so it can also touch blocks just inside the previous
            // radius and just beyond the current one.
            case SHAOLIN, MEDICINE_IMMORTAL, ZHONGNAN, EMEI -> smoothWaterBodies(level, center, innerRadius, outerRadius);
            default -> {}
        }

        // Surface decoration visits each column of the horizontal annulus once, at its heightmap
        // top, and applies the same tendril rule as the block pass.
        walkSurface(level, center, innerRadius, outerRadius, pos -> {
            int sdx = pos.getX() - center.getX();
            int sdz = pos.getZ() - center.getZ();
            float sHDist = (float) Math.sqrt(sdx * sdx + sdz * sdz);
            if (sHDist > coreRadius && !isInTendril(sdx, sdz, sHDist, coreRadius)) return;
            switch (org) {
                // Each decoration draws one random number and compares it against rising
                // cumulative thresholds, so the bands do not overlap. Here that gives 20%
                // wildflowers, 15% short grass, 10% dandelions and 55% left bare, and only on air
                // above a solid block.
                case MEDICINE_IMMORTAL -> {
                    if (level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid()) {
                        float r = level.getRandom().nextFloat();
                        if (r < 0.20f) level.setBlock(pos, Blocks.WILDFLOWERS.defaultBlockState(), 3);
                        else if (r < 0.35f) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
                        else if (r < 0.45f) level.setBlock(pos, Blocks.DANDELION.defaultBlockState(), 3);
                    }
                }
                // Same banding scheme: 20% short grass, 15% fern, and the remaining 65% untouched.
                case QINGCHENG -> {
                    if (level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid()) {
                        float r = level.getRandom().nextFloat();
                        if (r < 0.20f) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
                        else if (r < 0.35f) level.setBlock(pos, Blocks.FERN.defaultBlockState(), 3);
                    }
                }
                // 20% of open columns get a light block and 15% a dandelion. LIGHT is also in the
                // protected list of transformRemaining and transformFlood, so later passes leave
                // it in place.
                case NAMGUNG_CLAN -> {
                    if (level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid()) {
                        float r = level.getRandom().nextFloat();
                        if (r < 0.20f) level.setBlock(pos, Blocks.LIGHT.defaultBlockState(), 3);
                        else if (r < 0.35f) level.setBlock(pos, Blocks.DANDELION.defaultBlockState(), 3);
                    }
                }
                // Here the chance is tested before the block reads. 70% of open columns on solid
                // ground get a snow layer.
                case KUNLUN -> {
                    if (level.getRandom().nextFloat() < 0.70f && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid())
                        level.setBlock(pos, Blocks.SNOW.defaultBlockState(), 3);
                }
                // 15% get a light block, 25% short grass (draws from 0.15 to 0.40) and 10%
                // wildflowers (0.40 to 0.50).
                case SHAOLIN -> {
                    if (level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid()) {
                        float r = level.getRandom().nextFloat();
                        if (r < 0.15f) level.setBlock(pos, Blocks.LIGHT.defaultBlockState(), 3);
                        else if (r < 0.40f) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
                        else if (r < 0.50f) level.setBlock(pos, Blocks.WILDFLOWERS.defaultBlockState(), 3);
                    }
                }
                // 10% get a light block, 20% wildflowers, 10% blue orchids, and 60% stay
                // unchanged.
                case ZHONGNAN -> {
                    if (level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid()) {
                        float r = level.getRandom().nextFloat();
                        if (r < 0.10f) level.setBlock(pos, Blocks.LIGHT.defaultBlockState(), 3);
                        else if (r < 0.30f) level.setBlock(pos, Blocks.WILDFLOWERS.defaultBlockState(), 3);
                        else if (r < 0.40f) level.setBlock(pos, Blocks.BLUE_ORCHID.defaultBlockState(), 3);
                    }
                }
                // Half of the open columns on solid ground get a snow layer.
                case EMEI -> {
                    if (level.getRandom().nextFloat() < 0.50f && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid())
                        level.setBlock(pos, Blocks.SNOW.defaultBlockState(), 3);
                }
                // 30% of the open columns on solid ground get a cobweb.
                case ZHUGE_CLAN -> {
                    if (level.getRandom().nextFloat() < 0.30f && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid())
                        level.setBlock(pos, Blocks.COBWEB.defaultBlockState(), 3);
                }
                // Water is placed at every open top position with no check on the block below, in
                // addition to the flood done in the block pass.
                case ABYSSAL_SPEAR -> {
                    if (level.getBlockState(pos).isAir())
                        level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
                }
                default -> {}
            }
        });
    }

    /**
     * Poison transform: soil rots, stone darkens, plants die, and leaves and water vanish.
     * Anything unmatched goes to transformRemaining with mycelium, blackstone and soul sand as the
     * earth, stone and soft fills. Every setBlock here and in the other transforms uses flag 3,
     * which sends a block update to neighbours and the change to clients.
     */
    private static void transformPoison(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.MYCELIUM.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.COARSE_DIRT.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND) level.setBlock(pos, Blocks.SOUL_SAND.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.BLACKSTONE.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.COBBLED_DEEPSLATE.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN) level.setBlock(pos, Blocks.DEAD_BUSH.defaultBlockState(), 3);
        else if (state.is(BlockTags.FLOWERS)) level.setBlock(pos, Blocks.DEAD_BUSH.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.MOSS_BLOCK || b == Blocks.CLAY || b == Blocks.MUD) level.setBlock(pos, Blocks.SOUL_SOIL.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.MYCELIUM, Blocks.BLACKSTONE, Blocks.SOUL_SAND);
    }

    /**
     * Frost transform: soil and stone become snow or ice, water and lava turn solid, fire goes out
     * and Nether blocks freeze. Unmatched blocks fall back to snow block, blue ice and packed ice.
     * Water and lava need their own branches because transformRemaining never changes fluids.
     */
    private static void transformFrost(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.SNOW_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.BLUE_ICE.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Water freezes into packed ice.
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Lava cools into blue ice so it's walkable and doesn't burn.
        else if (b == Blocks.LAVA) level.setBlock(pos, Blocks.BLUE_ICE.defaultBlockState(), 3);
        else if (b == Blocks.MAGMA_BLOCK) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Fire is extinguished.
        else if (b == Blocks.FIRE || b == Blocks.SOUL_FIRE) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.CAMPFIRE || b == Blocks.SOUL_CAMPFIRE) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Nether terrain flash-freezes.
        else if (b == Blocks.NETHERRACK) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        else if (b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL) level.setBlock(pos, Blocks.SNOW_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.BLACKSTONE || b == Blocks.POLISHED_BLACKSTONE || b == Blocks.GILDED_BLACKSTONE)
            level.setBlock(pos, Blocks.BLUE_ICE.defaultBlockState(), 3);
        else if (b == Blocks.BASALT || b == Blocks.SMOOTH_BASALT || b == Blocks.POLISHED_BASALT)
            level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_NYLIUM || b == Blocks.WARPED_NYLIUM)
            level.setBlock(pos, Blocks.SNOW_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_STEM || b == Blocks.WARPED_STEM ||
                 b == Blocks.STRIPPED_CRIMSON_STEM || b == Blocks.STRIPPED_WARPED_STEM)
            level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        else if (b == Blocks.NETHER_WART_BLOCK || b == Blocks.WARPED_WART_BLOCK)
            level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Nether plants die in the cold.
        else if (b == Blocks.CRIMSON_ROOTS || b == Blocks.WARPED_ROOTS
              || b == Blocks.NETHER_SPROUTS || b == Blocks.CRIMSON_FUNGUS || b == Blocks.WARPED_FUNGUS) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        // Nether bricks turn into blue ice.
        else if (b == Blocks.NETHER_BRICKS || b == Blocks.RED_NETHER_BRICKS || b == Blocks.CRACKED_NETHER_BRICKS)
            level.setBlock(pos, Blocks.BLUE_ICE.defaultBlockState(), 3);
        else if (b == Blocks.CRYING_OBSIDIAN) level.setBlock(pos, Blocks.BLUE_ICE.defaultBlockState(), 3);
        // Glowstone freezes into packed ice.
        else if (b == Blocks.GLOWSTONE) level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Grass dies in the frost.
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN)
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // Leaves freeze solid.
        else if (state.is(BlockTags.LEAVES))
            level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        // Logs freeze rigid.
        else if (state.is(BlockTags.LOGS))
            level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.SNOW_BLOCK, Blocks.BLUE_ICE, Blocks.PACKED_ICE);
    }

    /**
     * Wudang transform: grass becomes moss, soft ground becomes clay, stone becomes calcite while
     * deepslate becomes quartz, and plants are cleared. The fallback fills are moss, calcite and
     * clay.
     */
    private static void transformYinYang(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.CLAY.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND) level.setBlock(pos, Blocks.CLAY.defaultBlockState(), 3);
        else if (b == Blocks.STONE) level.setBlock(pos, Blocks.CALCITE.defaultBlockState(), 3);
        else if (b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.TUFF.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.FLOWERS)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.MOSS_BLOCK, Blocks.CALCITE, Blocks.CLAY);
    }

    /**
     * Shaolin transform: turns Nether and End terrain back into overworld blocks, along with
     * blocks other transforms in this class produce, such as mycelium, dead bushes, cobwebs, black
     * and gray concrete, and sculk. Lava becomes water. Ordinary grass, stone and dirt reach
     * transformRemaining with the same blocks as fills, so they stay as they are because that
     * method skips a block that already equals its fill.
     */
    private static void transformSacred(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.NETHERRACK) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL) level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        else if (b == Blocks.BLACKSTONE || b == Blocks.POLISHED_BLACKSTONE || b == Blocks.GILDED_BLACKSTONE) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        else if (b == Blocks.BASALT || b == Blocks.SMOOTH_BASALT || b == Blocks.POLISHED_BASALT) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        else if (b == Blocks.MAGMA_BLOCK) level.setBlock(pos, Blocks.CLAY.defaultBlockState(), 3);
        else if (b == Blocks.NETHER_BRICKS || b == Blocks.RED_NETHER_BRICKS || b == Blocks.CRACKED_NETHER_BRICKS) level.setBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_NYLIUM || b == Blocks.WARPED_NYLIUM) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_STEM || b == Blocks.WARPED_STEM || b == Blocks.STRIPPED_CRIMSON_STEM || b == Blocks.STRIPPED_WARPED_STEM) level.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_HYPHAE || b == Blocks.WARPED_HYPHAE || b == Blocks.STRIPPED_CRIMSON_HYPHAE || b == Blocks.STRIPPED_WARPED_HYPHAE) level.setBlock(pos, Blocks.OAK_WOOD.defaultBlockState(), 3);
        else if (b == Blocks.NETHER_WART_BLOCK) level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 3);
        else if (b == Blocks.WARPED_WART_BLOCK) level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 3);
        else if (b == Blocks.SHROOMLIGHT) level.setBlock(pos, Blocks.GLOWSTONE.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_FUNGUS || b == Blocks.WARPED_FUNGUS) level.setBlock(pos, Blocks.OAK_SAPLING.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_ROOTS || b == Blocks.WARPED_ROOTS || b == Blocks.NETHER_SPROUTS) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        else if (b == Blocks.WEEPING_VINES || b == Blocks.WEEPING_VINES_PLANT || b == Blocks.TWISTING_VINES || b == Blocks.TWISTING_VINES_PLANT) level.setBlock(pos, Blocks.VINE.defaultBlockState(), 3);
        else if (b == Blocks.NETHER_GOLD_ORE) level.setBlock(pos, Blocks.GOLD_ORE.defaultBlockState(), 3);
        else if (b == Blocks.NETHER_QUARTZ_ORE) level.setBlock(pos, Blocks.IRON_ORE.defaultBlockState(), 3);
        else if (b == Blocks.ANCIENT_DEBRIS) level.setBlock(pos, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        else if (b == Blocks.LAVA) level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        else if (b == Blocks.FIRE || b == Blocks.SOUL_FIRE) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.END_STONE) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.END_STONE_BRICKS) level.setBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        else if (b == Blocks.PURPUR_BLOCK || b == Blocks.PURPUR_PILLAR) level.setBlock(pos, Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.CHORUS_PLANT || b == Blocks.CHORUS_FLOWER) level.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), 3);
        else if (b == Blocks.OBSIDIAN) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        else if (b == Blocks.MYCELIUM || b == Blocks.COARSE_DIRT) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.DEAD_BUSH) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        else if (b == Blocks.COBWEB) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.BLACK_CONCRETE || b == Blocks.GRAY_CONCRETE) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.SCULK) level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        else if (b == Blocks.CRYING_OBSIDIAN) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.GRASS_BLOCK, Blocks.STONE, Blocks.DIRT);
    }

    /**
     * Crimson Devouring transform: earth becomes netherrack, stone becomes blackstone, sand and
     * gravel become magma, water becomes obsidian, logs become netherrack, and foliage is removed.
     * The fallback fills are netherrack, blackstone and magma.
     */
    private static void transformHellfire(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.DIRT || b == Blocks.DIRT_PATH) level.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE || b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.BLACKSTONE.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND || b == Blocks.GRAVEL) level.setBlock(pos, Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LOGS)) level.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.NETHERRACK, Blocks.BLACKSTONE, Blocks.MAGMA_BLOCK);
    }

    /**
     * Iron Demon transform: ground cracks into stone bricks or crumbles to gravel, logs become
     * cobblestone and water is drained. The fallback uses cracked stone bricks for both the earth
     * and stone fills, so grassy and rocky leftovers end up the same.
     */
    private static void transformIronDemon(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LOGS)) level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.CRACKED_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS, Blocks.GRAVEL);
    }

    /**
     * Mount Hua transform: logs and leaves become their cherry versions, ground plants become pink
     * petals and grass becomes podzol. Logs are tested first, so tagged logs never reach
     * transformRemaining, which would otherwise turn them into the stone fill.
     */
    private static void transformBlossom(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (state.is(BlockTags.LOGS)) level.setBlock(pos, Blocks.CHERRY_LOG.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.CHERRY_LEAVES.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.PINK_PETALS.defaultBlockState(), 3);
        else if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.PODZOL.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.PODZOL, Blocks.STONE, Blocks.MUD);
    }

    /**
     * Shadow transform for Phantom Thief and Eclipse Bow: grass becomes black concrete, dirt
     * becomes gray concrete, stone becomes deepslate, logs become coal blocks and foliage is
     * removed. If a position is visited again, transformRemaining's concrete rule turns gray
     * concrete into the black earth fill and leaves black concrete as is.
     */
    private static void transformShadow(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.BLACK_CONCRETE.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH) level.setBlock(pos, Blocks.GRAY_CONCRETE.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.DEEPSLATE.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LOGS)) level.setBlock(pos, Blocks.COAL_BLOCK.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.BLACK_CONCRETE, Blocks.DEEPSLATE, Blocks.GRAY_CONCRETE);
    }

    private static void transformJade(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.DIRT) level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.PRISMARINE.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
        else if (b == Blocks.NETHERRACK || b == Blocks.CRIMSON_NYLIUM || b == Blocks.WARPED_NYLIUM)
            level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL) level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.BLACKSTONE || b == Blocks.BASALT) level.setBlock(pos, Blocks.PRISMARINE.defaultBlockState(), 3);
        else if (b == Blocks.LAVA) level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        else if (b == Blocks.MAGMA_BLOCK) level.setBlock(pos, Blocks.PRISMARINE.defaultBlockState(), 3);
        else if (b == Blocks.END_STONE) level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.FIRE || b == Blocks.SOUL_FIRE) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.MOSS_BLOCK, Blocks.PRISMARINE, Blocks.MOSS_BLOCK);
    }

    /**
     * Sword Saint transform: grass and dirt become smooth stone, stone and cobblestone become iron
     * blocks, and leaves and grass are cleared. The fallback fills are smooth stone, iron block
     * and smooth stone.
     */
    private static void transformSword(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.DIRT) level.setBlock(pos, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES) || b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.SMOOTH_STONE, Blocks.IRON_BLOCK, Blocks.SMOOTH_STONE);
    }

    /**
     * Zhuge transform: every block on transformRemaining's earth, soft and stone lists becomes
     * sculk, and plants are cleared. Grass and dirt are mapped explicitly first, but the fallback
     * would give the same result.
     */
    private static void transformTrap(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.DIRT) level.setBlock(pos, Blocks.SCULK.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.SCULK, Blocks.SCULK, Blocks.SCULK);
    }

    // Abyssal Spear: every unprotected block in the ring is replaced with water.
    private static void transformFlood(ServerLevel level, BlockPos pos, BlockState state) {
        // Air positions arrive here as well, because spreadFrontier asks walkRing to include air
        // for this organization; air passes the checks below and becomes water. This transform
        // never calls transformRemaining and repeats that method's protected blocks inline, so a
        // change to one list has to be made in the other by hand.
        Block b = state.getBlock();
        // Existing water is left as is
        if (b == Blocks.WATER) return;
        // Protected blocks and block entities are skipped
        if (b != Blocks.BEDROCK && b != Blocks.BARRIER && b != Blocks.SPAWNER
                && b != Blocks.END_PORTAL_FRAME && b != Blocks.END_PORTAL
                && b != Blocks.NETHER_PORTAL && b != Blocks.COMMAND_BLOCK
                && b != Blocks.STRUCTURE_BLOCK && b != Blocks.LIGHT
                && !state.hasBlockEntity()) {
            // Fill with water without transforming the block first
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
            return;
        }
        // Protected blocks: do nothing
    }

    /**
     * Medicine Immortal transform: dead and Nether ground revives into grass, moss, farmland and
     * oak, lava becomes water, and fire is cleared. In the fallback, grass stays grass, and the
     * remaining stone-like blocks, tagged logs included, become moss blocks.
     */
    private static void transformLife(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.DEAD_BUSH) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.COARSE_DIRT || b == Blocks.DIRT_PATH) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.NETHERRACK) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.LAVA) level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        else if (b == Blocks.MAGMA_BLOCK) level.setBlock(pos, Blocks.CLAY.defaultBlockState(), 3);
        else if (b == Blocks.BLACKSTONE || b == Blocks.BASALT) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        else if (b == Blocks.END_STONE) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL) level.setBlock(pos, Blocks.FARMLAND.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_NYLIUM || b == Blocks.WARPED_NYLIUM) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_STEM || b == Blocks.WARPED_STEM) level.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), 3);
        else if (b == Blocks.NETHER_WART_BLOCK || b == Blocks.WARPED_WART_BLOCK) level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_FUNGUS || b == Blocks.WARPED_FUNGUS) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        else if (b == Blocks.CRIMSON_ROOTS || b == Blocks.WARPED_ROOTS || b == Blocks.NETHER_SPROUTS) level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        else if (b == Blocks.FIRE || b == Blocks.SOUL_FIRE) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.MYCELIUM) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.GRASS_BLOCK, Blocks.MOSS_BLOCK, Blocks.DIRT);
    }

    /**
     * Beggar transform: grass becomes coarse dirt, dirt becomes mud, stone becomes cobblestone,
     * and small plants and flowers are removed. The fallback fills are coarse dirt, cobblestone
     * and mud.
     */
    private static void transformFormation(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.COARSE_DIRT.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.MUD.defaultBlockState(), 3);
        else if (b == Blocks.STONE) level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES) || b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.FLOWERS)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.COARSE_DIRT, Blocks.COBBLESTONE, Blocks.MUD);
    }

    /**
     * Peng Clan transform: ground breaks into coarse dirt and gravel, stone cracks into bricks,
     * and plants are removed. The same three blocks serve as fallback fills.
     */
    private static void transformHegemon(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.COARSE_DIRT.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES) || b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.FLOWERS)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.COARSE_DIRT, Blocks.CRACKED_STONE_BRICKS, Blocks.GRAVEL);
    }

    /**
     * Asura transform: overworld terrain and foliage become their crimson Nether versions, and
     * water is drained. Leaves become nether wart blocks and grass becomes crimson roots.
     * transformRemaining clears both of those, so a position visited again through walkRing's
     * one-block overlap loses them.
     */
    private static void transformAsuraBlood(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.CRIMSON_NYLIUM.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.BLACKSTONE.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND) level.setBlock(pos, Blocks.SOUL_SAND.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.NETHER_WART_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN) level.setBlock(pos, Blocks.CRIMSON_ROOTS.defaultBlockState(), 3);
        else if (state.is(BlockTags.LOGS)) level.setBlock(pos, Blocks.CRIMSON_STEM.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.CRIMSON_NYLIUM, Blocks.BLACKSTONE, Blocks.SOUL_SAND);
    }

    /**
     * Zhongnan transform: grass and Nether ground become moss, soft ground becomes clay, stone and
     * blackstone become tuff, cobblestone turns mossy, and plants are removed.
     */
    private static void transformTaoist(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.CLAY.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.TUFF.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND) level.setBlock(pos, Blocks.CLAY.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.NETHERRACK || b == Blocks.CRIMSON_NYLIUM || b == Blocks.WARPED_NYLIUM)
            level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL) level.setBlock(pos, Blocks.CLAY.defaultBlockState(), 3);
        else if (b == Blocks.BLACKSTONE) level.setBlock(pos, Blocks.TUFF.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.MOSS_BLOCK, Blocks.TUFF, Blocks.CLAY);
    }

    /**
     * Namgung transform: grass and cobblestone become yellow concrete, dirt becomes sandstone,
     * stone becomes gold blocks and leaves become glowstone; water and plants are removed. Yellow
     * concrete is also the earth fill, so the concrete rule leaves it alone on a repeat visit.
     */
    private static void transformGolden(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.YELLOW_CONCRETE.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.SANDSTONE.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.YELLOW_CONCRETE.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.GLOWSTONE.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.YELLOW_CONCRETE, Blocks.GOLD_BLOCK, Blocks.SANDSTONE);
    }

    /**
     * Emei transform: grass becomes white concrete, soft ground and cobblestone become quartz,
     * stone becomes smooth quartz, and water, leaves and plants are removed.
     */
    private static void transformCloud(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.WHITE_CONCRETE.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.SMOOTH_QUARTZ.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.WHITE_CONCRETE, Blocks.SMOOTH_QUARTZ, Blocks.QUARTZ_BLOCK);
    }

    /**
     * Diancang transform: grass becomes stone, dirt and cobblestone become tuff, and water, leaves
     * and plants are removed. Stone has no branch of its own, so it reaches transformRemaining,
     * whose stone fill turns it into tuff.
     */
    private static void transformMountain(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.TUFF.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.TUFF.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.STONE, Blocks.TUFF, Blocks.GRAVEL);
    }

    /**
     * Kongtong transform: ground degrades one step (grass to coarse dirt, dirt and cobblestone to
     * gravel, stone to cobblestone) and plants are removed. Any other block has a 30% chance per
     * visit to become air if its hardness is between 0 and 5. Unbreakable blocks report a negative
     * hardness and fail that test.
     */
    private static void transformSevenHarms(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.COARSE_DIRT.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (level.getRandom().nextFloat() < 0.3f && state.getDestroySpeed(level, pos) >= 0 && state.getDestroySpeed(level, pos) <= 5.0f)
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.COARSE_DIRT, Blocks.COBBLESTONE, Blocks.GRAVEL);
    }

    /**
     * Qingcheng transform: grass becomes moss, dirt becomes mud, stone becomes mossy cobblestone,
     * logs become bamboo blocks and leaves are removed.
     */
    private static void transformBamboo(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.MUD.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE || b == Blocks.COBBLESTONE)
            level.setBlock(pos, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LOGS)) level.setBlock(pos, Blocks.BAMBOO_BLOCK.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.MOSS_BLOCK, Blocks.MOSSY_COBBLESTONE, Blocks.MUD);
    }

    /**
     * Fist King transform: grass becomes cracked stone bricks, dirt and cobblestone become gravel,
     * stone becomes cobblestone, and water and plants are removed.
     */
    private static void transformFistKing(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.CRACKED_STONE_BRICKS, Blocks.COBBLESTONE, Blocks.GRAVEL);
    }

    /**
     * Moyong transform: grass becomes calcite, dirt and cobblestone become tuff, stone becomes
     * amethyst blocks, and water and plants are removed.
     */
    private static void transformMirror(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK) level.setBlock(pos, Blocks.CALCITE.defaultBlockState(), 3);
        else if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) level.setBlock(pos, Blocks.TUFF.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.AMETHYST_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.COBBLESTONE) level.setBlock(pos, Blocks.TUFF.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN || state.is(BlockTags.FLOWERS))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.CALCITE, Blocks.AMETHYST_BLOCK, Blocks.TUFF);
    }

    /**
     * Martial Dragon transform: earth and logs become netherrack, stone becomes crying obsidian,
     * sand becomes magma, water becomes obsidian, and foliage is removed.
     */
    private static void transformPrimordial(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.DIRT) level.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
        else if (b == Blocks.STONE || b == Blocks.DEEPSLATE) level.setBlock(pos, Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
        else if (b == Blocks.SAND || b == Blocks.RED_SAND) level.setBlock(pos, Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
        else if (b == Blocks.WATER) level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3);
        else if (state.is(BlockTags.LOGS)) level.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
        else if (state.is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else if (b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        else transformRemaining(level, pos, state, Blocks.NETHERRACK, Blocks.CRYING_OBSIDIAN, Blocks.MAGMA_BLOCK);
    }

    /**
     * Applies one pulse of the organization's effect to living entities near the caster, plus any
     * caster buffs, heals or particles. It runs only when player.tickCount is a multiple of
     * getTickInterval. No interval is above 40, so a target that stays in range keeps the
     * 40-tick-and-longer effects until the next pulse.
     */
    private static void applyDomainEffects(ServerLevel level, ServerPlayer player, QiData data,
                                            Organization org, int radius) {
        Vec3 center = player.position();
        // Targets are live LivingEntity instances in an axis-aligned box reaching radius blocks
        // from the caster on every axis, minus the caster. The zone is a cube, not the sphere used
        // for terrain, and other players count as targets just like mobs.
        List<LivingEntity> targets = getTargets(level, player, center, radius);

        switch (org) {
            case TANG_CLAN -> {
                // The amplifier rises by one per three levels and is capped at 3: level 5 gives 1,
                // and level 9 and above give 3.
                int amp = Math.min(3, data.getLevel() / 3);
                for (LivingEntity t : targets) {
                    // Both toxins last 100 ticks, longer than the 30-tick pulse, so they are
                    // refreshed before they run out.
                    t.addEffect(new MobEffectInstance(HPEffects.HEART_PIERCING_TOXIN, 100, amp));
                    t.addEffect(new MobEffectInstance(HPEffects.FIVE_STEP_SNAKE_VENOM, 100, amp));
                    // Each target has a 30% chance per pulse to also get the powder.
                    if (level.getRandom().nextFloat() < 0.3f)
                        t.addEffect(new MobEffectInstance(HPEffects.QI_SCATTERING_POWDER, 60, amp));
                }

                // Poison clouds every 80 ticks; their number grows with level.
                if (player.tickCount % 80 == 0) {
                    // TANG_CLAN pulses every 30 ticks, so this branch runs when tickCount is a
                    // multiple of 240. The cloud count is 2 + level / 2, so level 6 spawns 5
                    // clouds. Each cloud lands within half the radius of the caster on X and Z.
                    int cloudCount = 2 + data.getLevel() / 2;
                    for (int i = 0; i < cloudCount; i++) {
                        double cx = center.x + (level.getRandom().nextDouble() - 0.5) * radius;
                        double cz = center.z + (level.getRandom().nextDouble() - 0.5) * radius;
                        AreaEffectCloud cloud = new AreaEffectCloud(level, cx, center.y + 0.5, cz);
                        cloud.setRadius(2.5f);
                        cloud.setDuration(120);
                        cloud.setWaitTime(5);
                        cloud.addEffect(new MobEffectInstance(HPEffects.FIVE_STEP_SNAKE_VENOM, 80, amp));
                        cloud.setOwner(player);
                        level.addFreshEntity(cloud);
                    }
                }
            }
            case SHADOW_VENOM -> {
                // Same amplifier rule as TANG_CLAN, capped at 3.
                int amp = Math.min(3, data.getLevel() / 3);
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(HPEffects.SHADOW_SLEEP_DUST, 100, amp));
                    t.addEffect(new MobEffectInstance(HPEffects.IRON_CORPSE_POISON, 100, amp));
                    if (level.getRandom().nextFloat() < 0.3f)
                        t.addEffect(new MobEffectInstance(HPEffects.SOUL_CHILL_VENOM, 60, amp));
                }
            }
            case MEDICINE_IMMORTAL -> {
                // With the 30-tick pulse, this heal lands every 60 ticks for 3 plus one per level,
                // so level 5 heals 8. Targets get a short venom whose amplifier is capped at 2.
                if (player.tickCount % 60 == 0)
                    player.heal(3.0f + data.getLevel() * 1.0f);
                for (LivingEntity t : targets)
                    t.addEffect(new MobEffectInstance(HPEffects.FIVE_STEP_SNAKE_VENOM, 40, Math.min(2, data.getLevel() / 3)));
            }
            case ASURA_SWORD -> {
                // Blood soaked ground: wither + slight damage, rewards aggression
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1));
                    // Damage is 1.5 plus 0.5 per level, so level 4 deals 3.5 per pulse.
                    t.hurt(player.damageSources().magic(), 1.5f + data.getLevel() * 0.5f);
                    // Slight pull toward the caster
                    Vec3 pullDir = center.subtract(t.position()).normalize();
                    // Adds 0.3 of horizontal velocity toward the caster on each pulse, with no
                    // vertical component.
                    t.push(pullDir.x * 0.3, 0, pullDir.z * 0.3);
                }
                // Caster gains Strength per target, up to amplifier 3
                int strengthAmp = Math.min(3, targets.size());
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, strengthAmp));
                // Crimson spores floating
                level.sendParticles(ParticleTypes.CRIMSON_SPORE,
                    center.x, center.y + 1, center.z,
                    radius * 5, radius * 0.4, 2.0, radius * 0.4, 0.01);
            }
            case CRIMSON_DEVOURING -> {
                // Life consumption: targets drained, caster heals from stolen life
                float drainPerTarget = 2.0f + data.getLevel() * 0.5f;
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().magic(), drainPerTarget);
                    t.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0));
                }
                // Caster regen — more targets = more regen
                player.heal(Math.min(6.0f, drainPerTarget * targets.size() * 0.3f));
                data.addInnerQi(Math.max(1, Math.round(drainPerTarget * targets.size() * 0.2f)));
            }
            case IRON_DEMON_FIST -> {
                for (LivingEntity t : targets) {
                    // Damage is 2 plus 0.8 per level, so level 5 deals 6 per target.
                    t.hurt(player.damageSources().magic(), 2.0f + data.getLevel() * 0.8f);
                    t.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 1));
                    level.sendParticles(ParticleTypes.EXPLOSION,
                        t.getX(), t.getY() + 0.5, t.getZ(), 2, 0.3, 0.3, 0.3, 0.01);
                }
                // Iron body self-buff: damage resistance feel
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 1));
            }
            case PENG_CLAN -> {
                // Hegemon presence: pull toward caster + damage escalating over domain duration
                float hegemonDmg = (1.5f + data.getLevel() * 0.5f) * (1.0f + data.getDomainTicksActive() / 300.0f);
                for (LivingEntity t : targets) {
                    Vec3 pullDir = center.subtract(t.position()).normalize();
                    t.push(pullDir.x * 0.6, 0, pullDir.z * 0.6);
                    // Uses a player-attack damage source instead of magic, so the hit is
                    // attributed to the caster as that player's attack.
                    t.hurt(player.damageSources().playerAttack(player), hegemonDmg);
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2));
                }
                // Caster boosted
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, 1));
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0));
            }
            case SWORD_SAINT -> {
                // Sword storm: strike count and per-strike damage both grow with level
                int strikes = 3 + data.getLevel();
                float strikeDmg = 0.8f + data.getLevel() * 0.2f;
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().magic(), strikes * strikeDmg);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                        t.getX(), t.getY() + t.getBbHeight() / 2, t.getZ(), strikes, 0.6, 0.4, 0.6, 0.08);
                }
                // Enchantment glyphs around the caster
                level.sendParticles(ParticleTypes.ENCHANT,
                    center.x, center.y + 2, center.z, radius * 6, radius * 0.4, 3.0, radius * 0.4, 0.02);
            }
            case BEGGAR -> {
                // Mad dog pack tactics: hit and displace — no escape rhythm
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().playerAttack(player), 1.5f + data.getLevel() * 0.5f);
                    // Push in a random direction
                    double angle = level.getRandom().nextDouble() * Math.PI * 2;
                    t.push(Math.cos(angle) * 1.0, 0.1, Math.sin(angle) * 1.0);
                    t.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 40, 0));

                    // Particles on the side the target was pushed toward
                    double px = t.getX() + Math.cos(angle) * 2.5;
                    double pz = t.getZ() + Math.sin(angle) * 2.5;
                    level.sendParticles(ParticleTypes.POOF, px, t.getY() + 1.0, pz,
                        3, 0.2, 0.3, 0.2, 0.02);
                    level.sendParticles(ParticleTypes.CRIT, px, t.getY() + 1.0, pz,
                        4, 0.2, 0.3, 0.2, 0.05);
                }
            }
            case QINGCHENG -> {
                // Caster turns invisible and fast
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0));
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1));

                // Enemies: darkened and blinded
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0));
                    t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                    // Damage is 1.5 plus 0.5 per level on top of the blinding effects.
                    t.hurt(player.damageSources().magic(), 1.5f + data.getLevel() * 0.5f);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, t.getX(), t.getY() + t.getBbHeight()/2, t.getZ(), 4, 0.3, 0.3, 0.3, 0.05);
                }
            }
            case PHANTOM_THIEF -> {
                // Shadow steps + darkness + teleport confusion
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0));
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1));
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0));
                    t.hurt(player.damageSources().magic(), 2.0f + data.getLevel() * 0.5f);
                    // Teleport confusion: 3-5 block random displacement
                    double angle = level.getRandom().nextDouble() * Math.PI * 2;
                    double dist = 3 + level.getRandom().nextDouble() * 2;
                    double tx = t.getX() + Math.cos(angle) * dist;
                    double tz = t.getZ() + Math.sin(angle) * dist;
                    BlockPos tp = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(tx, 0, tz));
                    level.sendParticles(ParticleTypes.SOUL, t.getX(), t.getY() + 1, t.getZ(), 5, 0.3, 0.5, 0.3, 0.02);
                    t.teleportTo(tx, tp.getY(), tz);
                }
            }
            case NAMGUNG_CLAN -> {
                // Golden strikes: fixed magic damage and Weakness to targets
                float goldenDmg = 2.0f + data.getLevel() * 0.6f;
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().magic(), goldenDmg);
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1));
                    level.sendParticles(ParticleTypes.END_ROD,
                        t.getX(), t.getY() + 3, t.getZ(), 6, 0.3, 2.0, 0.3, 0.1);
                }
                // Caster gains Strength
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, 1));
            }
            case KONGTONG -> {
                // HIGH RISK: hurts both the caster and the targets, scaled by the caster's max health
                float selfHarm = player.getMaxHealth() * 0.025f;
                float enemyHarm = player.getMaxHealth() * 0.075f;
                player.hurt(player.damageSources().magic(), selfHarm);
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().magic(), enemyHarm);
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1));
                    // Knock targets outward
                    Vec3 knockDir = t.position().subtract(center).normalize();
                    t.push(knockDir.x * 0.6, 0.2, knockDir.z * 0.6);
                    level.sendParticles(ParticleTypes.EXPLOSION,
                        t.getX(), t.getY() + 0.5, t.getZ(), 2, 0.3, 0.2, 0.3, 0.01);
                }
            }
            case FIST_KING -> {
                // Kinetic energy launch — knock back, heavy damage, Slowness
                float fistDmg = 3.0f + data.getLevel() * 1.0f;
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().playerAttack(player), fistDmg);
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                    // Launch outward — kinetic energy concept
                    Vec3 knockDir = t.position().subtract(center).normalize();
                    t.push(knockDir.x * 0.5, 0.15, knockDir.z * 0.5);
                    level.sendParticles(ParticleTypes.EXPLOSION,
                        t.getX(), t.getY() + 0.5, t.getZ(), 2, 0.3, 0.3, 0.3, 0.01);
                    level.sendParticles(ParticleTypes.CRIT,
                        t.getX(), t.getY() + t.getBbHeight()/2, t.getZ(), 6, 0.4, 0.3, 0.4, 0.1);
                }
                // Caster gains strength from the kinetic surge
                player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, 2));
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 1));
            }
            case MARTIAL_DRAGON -> {
                // Caster heals every 60 ticks
                if (player.tickCount % 60 == 0) {
                    player.heal(2.0f + data.getLevel());
                }
                // Lightning: random bolts periodically
                int bolts = 2 + data.getLevel() / 3;
                for (int i = 0; i < bolts; i++) {
                    if (level.getRandom().nextFloat() < 0.4f) {
                        double sx = center.x + (level.getRandom().nextDouble() - 0.5) * radius * 2;
                        double sz = center.z + (level.getRandom().nextDouble() - 0.5) * radius * 2;
                        BlockPos p = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(sx, 0, sz));
                        spawnLightningBolt(level, player, p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                    }
                }
            }
            case ECLIPSE_BOW -> {
                // Eclipse: slow-hitting direct damage to enemies
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
                    t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                    t.hurt(player.damageSources().magic(), 2.0f + data.getLevel() * 0.5f);
                    level.sendParticles(ParticleTypes.CRIT,
                        t.getX(), t.getY() + 5, t.getZ(), 8, 0.5, 3.0, 0.5, 0.3);
                }
                // Ash spores descending like rain
                level.sendParticles(ParticleTypes.ASH,
                    center.x, center.y + 1, center.z, radius * 5, radius * 0.4, 2.0, radius * 0.4, 0.003);
            }
            case KUNLUN -> {
                for (LivingEntity t : targets) {
                    // Frozen ticks are raised to at least 60 and never lowered, so a target
                    // already frozen for longer keeps its count.
                    t.setTicksFrozen(Math.max(t.getTicksFrozen(), 60));
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2));
                }
            }
            case WUDANG -> {
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1));
                    // Damage is 1 plus 0.3 per level, so level 10 deals 4.
                    t.hurt(player.damageSources().magic(), 1.0f + data.getLevel() * 0.3f);
                }
                // Caster gains regen + inner qi every 3s (Wudang's nurturing nature)
                if (player.tickCount % 60 == 0) {
                    // With the 30-tick interval, this runs every 60 ticks. Level 4 heals 3.5 and
                    // grants 4 inner qi; level 0 still grants 1 qi through Math.max.
                    player.heal(1.5f + data.getLevel() * 0.5f);
                    data.addInnerQi(Math.max(1, data.getLevel()));
                }
                // Floating yin-yang gas particles
                level.sendParticles(ParticleTypes.SOUL,
                    center.x, center.y + 0.5, center.z, radius * 3, radius * 0.3, 1.0, radius * 0.3, 0.01);
                level.sendParticles(ParticleTypes.END_ROD,
                    center.x, center.y + 1.5, center.z, radius * 3, radius * 0.3, 1.0, radius * 0.3, 0.01);
            }
            case SHAOLIN -> {
                // On every second pulse the caster heals and loses Poison, Wither and Weakness.
                // Shaolin deals no damage and only debuffs its targets.
                if (player.tickCount % 60 == 0) {
                    player.heal(1.5f + data.getLevel() * 0.5f);
                    player.removeEffect(MobEffects.POISON);
                    player.removeEffect(MobEffects.WITHER);
                    player.removeEffect(MobEffects.WEAKNESS);
                }
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1));
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                }
            }
            case ZHONGNAN -> {
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1));
                    t.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 40, 1));
                    // Damage is 0.5 plus 0.2 per level, the lightest of the damaging branches at
                    // low level.
                    t.hurt(player.damageSources().magic(), 0.5f + data.getLevel() * 0.2f);
                }
                if (player.tickCount % 60 == 0) {
                    player.heal(1.0f + data.getLevel() * 0.3f);
                    data.addInnerQi(Math.max(1, data.getLevel()));
                }
                level.sendParticles(ParticleTypes.ENCHANT,
                    center.x, center.y + 2, center.z, radius * 4, radius * 0.3, 2.0, radius * 0.3, 0.02);
            }
            case MOUNT_HUA -> {
                // Blade rain: damage grows with bleed stacks (one per 60 domain ticks, max 5) and level.
                int bleedStacks = Math.min(5, data.getDomainTicksActive() / 60);
                float petalDmg = 1.0f + bleedStacks * 0.5f + data.getLevel() * 0.3f;
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().magic(), petalDmg);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                        t.getX(), t.getY() + t.getBbHeight()/2, t.getZ(), 2 + bleedStacks, 0.5, 0.3, 0.5, 0.05);
                }
                // Petal particles scale with radius, ten per block, spread from 4 blocks above the
                // caster.
                level.sendParticles(ParticleTypes.CHERRY_LEAVES,
                    center.x, center.y + 4, center.z, radius * 10, radius * 0.5, 4.0, radius * 0.5, 0.005);
            }
            case EMEI -> {
                // Escalating acupuncture: Slowness + Weakness + MiningFatigue stack as domain runs
                int acuStage = Math.min(3, data.getDomainTicksActive() / 100);
                for (LivingEntity t : targets) {
                    int slowAmp = Math.min(2, acuStage);
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, slowAmp));
                    if (acuStage >= 1) t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, Math.min(2, acuStage)));
                    if (acuStage >= 2) t.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 40, Math.min(2, acuStage - 1)));
                    level.sendParticles(ParticleTypes.CRIT,
                        t.getX(), t.getY() + t.getBbHeight()/2, t.getZ(), 2 + acuStage, 0.2, 0.3, 0.2, 0.05);
                }
                // Caster gains calm buff
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1));
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0));
            }
            case DIANCANG -> {
                // Mist: darkness + blindness, with extra damage against blinded targets
                float mistDmg = 1.5f + data.getLevel() * 0.5f;
                for (LivingEntity t : targets) {
                    t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0));
                    t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                    // Blinded targets take +50%
                    float dmg = mistDmg;
                    if (t.hasEffect(MobEffects.BLINDNESS)) dmg *= 1.5f;
                    t.hurt(player.damageSources().magic(), dmg);
                }
                // Mist cloud particles
                level.sendParticles(ParticleTypes.CLOUD,
                    center.x, center.y + 1, center.z, radius * 4, radius * 0.4, 1.5, radius * 0.4, 0.005);
            }
            case MOYONG_CLAN -> {
                // Spatial warping: magic damage with portal particles
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().magic(), 1.0f + data.getLevel() * 0.4f);
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        t.getX(), t.getY() + t.getBbHeight()/2, t.getZ(), 4, 0.3, 0.3, 0.3, 0.05);
                    level.sendParticles(ParticleTypes.ENCHANT,
                        t.getX(), t.getY() + t.getBbHeight(), t.getZ(), 3, 0.3, 0.3, 0.3, 0.02);
                }
                // Caster gains resistance
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 1));
            }
            case ZHUGE_CLAN -> {
                for (LivingEntity t : targets) {
                    t.hurt(player.damageSources().magic(), 2.0f + data.getLevel() * 0.5f);
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2));
                    t.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 60, 0));
                }
            }
            case ABYSSAL_SPEAR -> {
                // Pressure grows as the domain matures: pull, air loss and damage
                float pressure = Math.min(3.0f, 1.0f + data.getDomainTicksActive() / 200.0f);
                for (LivingEntity t : targets) {
                    // Stronger pull toward center (more pressure as domain grows)
                    Vec3 pullDir = center.subtract(t.position()).normalize();
                    // The -0.1 vertical component pushes targets down as well as inward.
                    t.push(pullDir.x * 0.4 * pressure, -0.1, pullDir.z * 0.4 * pressure);
                    // Drowning damage — reduces air supply
                    t.setAirSupply(Math.max(0, t.getAirSupply() - 40));
                    t.hurt(player.damageSources().magic(), (1.0f + data.getLevel() * 0.3f) * pressure);
                    level.sendParticles(ParticleTypes.BUBBLE_POP,
                        t.getX(), t.getY() + 0.5, t.getZ(), 5, 0.3, 0.5, 0.3, 0.02);
                }
            }
        }
    }

    /** Fallback transform: clears plants and maps earth, soft and stone-like blocks to the given fills. */
    private static void transformRemaining(ServerLevel level, BlockPos pos, BlockState state,
                                            Block earthFill, Block stoneFill, Block softFill) {
        // Checks run in a fixed order: protection, plant clearing, earth, soft, stone, then
        // concrete. A block matching none of them, such as a fluid, an ore or glass, is left
        // alone. Each fill branch skips setBlock when the block already is the fill, which avoids
        // a redundant update on repeat visits.
        Block b = state.getBlock();
        // Protected blocks and block entities stay untouched
        if (b == Blocks.BEDROCK || b == Blocks.BARRIER || b == Blocks.SPAWNER ||
            b == Blocks.END_PORTAL_FRAME || b == Blocks.END_PORTAL || b == Blocks.NETHER_PORTAL ||
            b == Blocks.COMMAND_BLOCK || b == Blocks.STRUCTURE_BLOCK || b == Blocks.LIGHT ||
            state.hasBlockEntity()) return;
        // Flowers, leaves and other plants are cleared
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS) ||
            b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS ||
            b == Blocks.FERN || b == Blocks.LARGE_FERN ||
            b == Blocks.DEAD_BUSH || b == Blocks.VINE ||
            b == Blocks.HANGING_ROOTS || b == Blocks.SUGAR_CANE ||
            b == Blocks.BAMBOO || b == Blocks.MOSS_CARPET ||
            b == Blocks.GLOW_LICHEN || b == Blocks.SWEET_BERRY_BUSH ||
            b == Blocks.KELP || b == Blocks.KELP_PLANT || b == Blocks.SEAGRASS ||
            b == Blocks.TALL_SEAGRASS || b == Blocks.LILY_PAD || b == Blocks.SEA_PICKLE ||
            b == Blocks.PINK_PETALS || b == Blocks.CHERRY_LEAVES ||
            b == Blocks.COBWEB || b == Blocks.SNOW ||
            b == Blocks.FIRE || b == Blocks.SOUL_FIRE ||
            b == Blocks.CRIMSON_ROOTS || b == Blocks.WARPED_ROOTS ||
            b == Blocks.NETHER_SPROUTS || b == Blocks.CRIMSON_FUNGUS ||
            b == Blocks.WARPED_FUNGUS || b == Blocks.WEEPING_VINES ||
            b == Blocks.WEEPING_VINES_PLANT || b == Blocks.TWISTING_VINES ||
            b == Blocks.TWISTING_VINES_PLANT || b == Blocks.NETHER_WART_BLOCK ||
            b == Blocks.WARPED_WART_BLOCK || b == Blocks.CHORUS_PLANT ||
            b == Blocks.CHORUS_FLOWER) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            return;
        }
        // Earth-like surface blocks
        if (b == Blocks.GRASS_BLOCK || b == Blocks.PODZOL || b == Blocks.MYCELIUM ||
            b == Blocks.COARSE_DIRT || b == Blocks.ROOTED_DIRT || b == Blocks.MOSS_BLOCK ||
            b == Blocks.CRIMSON_NYLIUM || b == Blocks.WARPED_NYLIUM || b == Blocks.NETHERRACK ||
            b == Blocks.END_STONE)
            { if (earthFill != b) level.setBlock(pos, earthFill.defaultBlockState(), 3); return; }
        // Loose and soft blocks
        if (b == Blocks.DIRT || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND ||
            b == Blocks.GRAVEL || b == Blocks.CLAY || b == Blocks.MUD ||
            b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL || b == Blocks.SAND ||
            b == Blocks.RED_SAND)
            { if (softFill != b) level.setBlock(pos, softFill.defaultBlockState(), 3); return; }
        // Stone, hard and wooden blocks
        if (b == Blocks.STONE || b == Blocks.DEEPSLATE || b == Blocks.COBBLESTONE ||
            b == Blocks.ANDESITE || b == Blocks.GRANITE || b == Blocks.DIORITE ||
            b == Blocks.TUFF || b == Blocks.CALCITE || b == Blocks.COBBLED_DEEPSLATE ||
            b == Blocks.MOSSY_COBBLESTONE || b == Blocks.STONE_BRICKS ||
            b == Blocks.MOSSY_STONE_BRICKS || b == Blocks.CRACKED_STONE_BRICKS ||
            b == Blocks.SMOOTH_STONE || b == Blocks.POLISHED_DEEPSLATE ||
            b == Blocks.BLACKSTONE || b == Blocks.POLISHED_BLACKSTONE ||
            b == Blocks.GILDED_BLACKSTONE || b == Blocks.BASALT || b == Blocks.SMOOTH_BASALT ||
            b == Blocks.POLISHED_BASALT || b == Blocks.MAGMA_BLOCK ||
            b == Blocks.NETHER_BRICKS || b == Blocks.RED_NETHER_BRICKS ||
            b == Blocks.CRACKED_NETHER_BRICKS || b == Blocks.END_STONE_BRICKS ||
            b == Blocks.PURPUR_BLOCK || b == Blocks.PURPUR_PILLAR ||
            b == Blocks.OBSIDIAN || b == Blocks.CRYING_OBSIDIAN || b == Blocks.ICE ||
            b == Blocks.PACKED_ICE || b == Blocks.BLUE_ICE || b == Blocks.SNOW_BLOCK ||
            b == Blocks.FROSTED_ICE || b == Blocks.IRON_BLOCK || b == Blocks.GOLD_BLOCK ||
            b == Blocks.AMETHYST_BLOCK || b == Blocks.PRISMARINE || b == Blocks.QUARTZ_BLOCK ||
            b == Blocks.SMOOTH_QUARTZ || b == Blocks.SANDSTONE || b == Blocks.RED_SANDSTONE ||
            b == Blocks.SCULK || b == Blocks.BAMBOO_BLOCK || b == Blocks.COAL_BLOCK ||
            b == Blocks.GLOWSTONE || b == Blocks.SHROOMLIGHT ||
            b == Blocks.CRIMSON_STEM || b == Blocks.WARPED_STEM ||
            b == Blocks.CRIMSON_HYPHAE || b == Blocks.WARPED_HYPHAE ||
            b == Blocks.CHERRY_LOG || state.is(BlockTags.LOGS))
            { if (stoneFill != b) level.setBlock(pos, stoneFill.defaultBlockState(), 3); return; }
        // Concrete becomes the earth fill
        if (earthFill != b && (b == Blocks.BLACK_CONCRETE || b == Blocks.GRAY_CONCRETE ||
                b == Blocks.WHITE_CONCRETE || b == Blocks.YELLOW_CONCRETE || b == Blocks.RED_CONCRETE ||
                b == Blocks.BLUE_CONCRETE || b == Blocks.GREEN_CONCRETE || b == Blocks.ORANGE_CONCRETE ||
                b == Blocks.PURPLE_CONCRETE || b == Blocks.PINK_CONCRETE || b == Blocks.BROWN_CONCRETE ||
                b == Blocks.CYAN_CONCRETE || b == Blocks.LIME_CONCRETE || b == Blocks.LIGHT_BLUE_CONCRETE ||
                b == Blocks.LIGHT_GRAY_CONCRETE || b == Blocks.MAGENTA_CONCRETE))
            level.setBlock(pos, earthFill.defaultBlockState(), 3);
    }

    /**
     * Overload that skips air blocks; smoothWaterBodies uses it.
     */
    private static void walkRing(ServerLevel level, BlockPos center, float inner, float outer, BlockAction action) {
        walkRing(level, center, inner, outer, false, action);
    }

    /**
     * Visits every block whose offset from center lies in a spherical shell, calling action for
     * positions in loaded chunks, and for non-air blocks only unless includeAir is set. The inner
     * bound is pulled in by one block and the outer pushed out by half a block, so consecutive
     * shells overlap instead of leaving gaps at rounded edges. Example: inner 5, outer 5.4 gives
     * innerSqr 16 and outerSqr 34.81, so the offset (4, 2, 0), distance squared 20, is visited.
     */
    private static void walkRing(ServerLevel level, BlockPos center, float inner, float outer, boolean includeAir, BlockAction action) {
        // The scan box is one block wider than the rounded-up outer radius, so the +0.5 margin
        // always falls inside it.
        int maxR = (int) Math.ceil(outer) + 1;
        float innerSqr = Math.max(0, inner - 1) * Math.max(0, inner - 1);
        float outerSqr = (outer + 0.5f) * (outer + 0.5f);

        for (int dx = -maxR; dx <= maxR; dx++) {
            for (int dz = -maxR; dz <= maxR; dz++) {
                float hDistSqr = dx * dx + dz * dz;
                if (hDistSqr > outerSqr) continue;

                // The vertical range of each column is cut to the sphere's height at that
                // horizontal distance, so the inner loop skips dy values the outer bound would
                // reject anyway.
                int maxDy = (int) Math.sqrt(outerSqr - hDistSqr);
                for (int dy = -maxDy; dy <= maxDy; dy++) {
                    float distSqr = hDistSqr + dy * dy;
                    // Both bounds are tested on the full 3D squared distance, so the shell is as
                    // thin directly above and below the caster as it is at the sides.
                    if (distSqr < innerSqr || distSqr > outerSqr) continue;

                    BlockPos pos = center.offset(dx, dy, dz);
                    // Unloaded chunks are skipped rather than read. Later shells start near the
                    // new radius, so positions skipped this way are not transformed afterward.
                    if (!level.hasChunkAt(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (includeAir || !state.isAir()) action.apply(pos, state);
                }
            }
        }
    }

    /**
     * Visits each column of the horizontal annulus, using the same bounds as walkRing, and hands
     * the action that column's heightmap top position instead of a block state.
     */
    private static void walkSurface(ServerLevel level, BlockPos center, float inner, float outer, SurfaceAction action) {
        int maxR = (int) Math.ceil(outer) + 1;
        float innerSqr = Math.max(0, inner - 1) * Math.max(0, inner - 1);
        float outerSqr = (outer + 0.5f) * (outer + 0.5f);

        for (int dx = -maxR; dx <= maxR; dx++) {
            for (int dz = -maxR; dz <= maxR; dz++) {
                float distSqr = dx * dx + dz * dz;
                // Only horizontal distance is tested here, so each column appears once no matter
                // how tall the terrain is.
                if (distSqr < innerSqr || distSqr > outerSqr) continue;
                int bx = center.getX() + dx;
                int bz = center.getZ() + dz;
                // The loaded check comes before the heightmap lookup, so the lookup only runs on
                // loaded columns.
                if (!level.hasChunkAt(new BlockPos(bx, 0, bz))) continue;
                BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(bx, 0, bz));
                action.apply(pos);
            }
        }
    }

    /**
     * Passes inner minus two and outer plus one to walkRing, on top of its own margins, so blocks
     * bordering water just inside the previous radius and just beyond the current one are checked
     * too. Only the four horizontal neighbours count: three or four water sides turn a block into
     * water, filling one-block gaps. One or two water sides with air above turn the listed earthy
     * blocks into sand. Changes apply during the walk, so a block turned to water can raise a
     * later neighbour's count.
     */
    private static void smoothWaterBodies(ServerLevel level, BlockPos center, float inner, float outer) {
        // Blocks with 3+ water neighbours become water; open blocks beside water become sand.
        walkRing(level, center, Math.max(0, inner - 2), outer + 1, (pos, state) -> {
            if (state.isAir() || state.is(Blocks.WATER)) return;
            int waterCount = 0;
            if (level.getBlockState(pos.north()).is(Blocks.WATER)) waterCount++;
            if (level.getBlockState(pos.south()).is(Blocks.WATER)) waterCount++;
            if (level.getBlockState(pos.east()).is(Blocks.WATER)) waterCount++;
            if (level.getBlockState(pos.west()).is(Blocks.WATER)) waterCount++;
            if (waterCount >= 3) {
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
            } else if (waterCount >= 1 && level.getBlockState(pos.above()).isAir()) {
                Block b = state.getBlock();
                if (b == Blocks.GRASS_BLOCK || b == Blocks.NETHERRACK || b == Blocks.END_STONE || b == Blocks.CRIMSON_NYLIUM || b == Blocks.WARPED_NYLIUM || b == Blocks.MOSS_BLOCK || b == Blocks.DIRT)
                    level.setBlock(pos, Blocks.SAND.defaultBlockState(), 3);
            }
        });
    }

    /**
     * Residue damage tick: every 20 ticks, damages living entities inside the residue chunks
     * registered by markResidueChunks.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Damage and expiry are driven by the overworld's game time, so residue in every dimension
        // runs on the same 20-tick clock.
        MinecraftServer server = event.getServer();
        long gameTime = server.overworld().getGameTime();
        if (gameTime % 20 != 0) return;   // only run residue logic every 20t

        // Expired entries are removed first, so damage is applied only from entries that survive
        // removal on this pass.
        DomainResidueManager.removeExpired(gameTime);

        for (ServerLevel level : server.getAllLevels()) {
            // Each dimension has its own map from packed chunk key to residue entry; a dimension
            // with no entries is skipped.
            Map<Long, DomainResidueManager.ResidueEntry> dimResidue = DomainResidueManager.getForDimension(level.dimension());
            if (dimResidue.isEmpty()) continue;

            for (Map.Entry<Long, DomainResidueManager.ResidueEntry> entry : dimResidue.entrySet()) {
                long key = entry.getKey();
                // chunkX is stored in the lower 32 bits, chunkZ in the upper 32 bits
                int cx = (int) (key & 0xFFFFFFFFL);
                // Decoding mirrors the packing in markResidueChunks: the int cast of the low half
                // restores a negative X, and the unsigned shift returns the high half as Z.
                // Example: chunk (-1, 2) is stored as 0x00000002FFFFFFFF and decodes back to -1
                // and 2.
                int cz = (int) (key >>> 32);
                DomainResidueManager.ResidueEntry residue = entry.getValue();
                // Residue in an unloaded chunk neither deals damage nor forces the chunk to load.
                if (!level.hasChunk(cx, cz)) continue;

                // Query ONLY entities inside this exact chunk
                int minX = cx << 4, minZ = cz << 4;
                // The box covers the full 16 by 16 chunk footprint from y -256 to 512, taller than
                // the build heights of the standard dimensions.
                AABB area = new AABB(minX, -256, minZ, minX + 16, 512, minZ + 16);
                for (LivingEntity entity : level.getEntitiesOfClass(
                        LivingEntity.class, area, LivingEntity::isAlive)) {
                    // Each victim's organization and level are resolved inside applyResidueDamage,
                    // so the same residue entry can hurt different entities by different amounts.
                    applyResidueDamage(entity, residue);
                }
            }
        }
    }

    /**
     * Marks the chunks around the caster that the residue will cover, with damage reduced in the overflow zone.
     * Called every 20 ticks while the domain is active.
     */
    private static void markResidueChunks(ServerLevel level, ServerPlayer player, Organization org, QiData data, float radius) {
        // Chunks are tested by the distance from their center to the caster, with 8 blocks of
        // slack, so chunks whose center lies up to half a chunk beyond the radius are still
        // marked.
        float coreRadius = data.getDomainMaxRadius();
        // Base damage is 10 plus 5 per level, so level 3 gives 25 before any overflow reduction.
        float baseDamage = 10.0f + data.getLevel() * 5.0f;
        // The expiry is computed from the current game time on every call, so chunks inside a
        // running domain keep getting registered with a later expiry.
        long expiry = level.getGameTime() + DomainResidueManager.getResidueDuration();
        // The radius is rounded up to whole chunks: radius 20 gives 2, so a 5 by 5 grid of chunks
        // around the caster's chunk is tested.
        int chunkRadius = (int) Math.ceil(radius / 16.0);
        int pcx = player.blockPosition().getX() >> 4;
        int pcz = player.blockPosition().getZ() >> 4;

        for (int cx = -chunkRadius; cx <= chunkRadius; cx++) {
            for (int cz = -chunkRadius; cz <= chunkRadius; cz++) {
                int chunkX = pcx + cx;
                int chunkZ = pcz + cz;
                double dx = (chunkX << 4) + 8 - player.getX();
                double dz = (chunkZ << 4) + 8 - player.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > radius + 8) continue;

                // Tendril residue: center deadly, outer tendrils less harsh
                float damage = baseDamage;
                if (dist > coreRadius) {
                    // overflowRatio is how far into the overflow band the chunk center lies, where
                    // the band is 0.6 × core wide. Example: core 20 and a center 24 blocks away
                    // give 4 / 12 = 0.33, so damage drops to 40%, and a level 3 caster's 25
                    // becomes 10. Chunks admitted only by the 8-block slack can exceed a ratio of
                    // 1 and take the 15% rate.
                    float overflowRatio = (float) ((dist - coreRadius) / (coreRadius * 0.6f));
                    if (overflowRatio <= 0.167f) damage *= 0.7f;
                    else if (overflowRatio <= 0.5f) damage *= 0.4f;
                    else damage *= 0.15f;
                }

                // Packs chunk X into the low 32 bits and Z into the high 32 bits. The mask on X
                // stops sign extension of a negative X from overwriting the Z half.
                long key = ((chunkX) & 0xFFFFFFFFL) | (((chunkZ) & 0xFFFFFFFFL) << 32);
                DomainResidueManager.addResidue(level.dimension(), key, org, damage, expiry);
            }
        }
    }

    /**
     * Damages an entity standing in residue. Players of the residue's organization are immune;
     * others take more damage the lower their level, and level 7+ entities take only a tenth.
     */
    private static void applyResidueDamage(LivingEntity entity, DomainResidueManager.ResidueEntry residue) {
        // Only server players carry QiData here. Any other living entity keeps a null organization
        // and level 0, and so takes the strongest multiplier.
        Organization entityOrg = null;
        int entityLevel = 0;
        if (entity instanceof ServerPlayer player) {
            QiData data = player.getData(HPAttachments.QI_DATA);
            entityOrg = data.getOrganization();
            entityLevel = data.getLevel();
        }

        // Same-org immunity applies regardless of level.
        if (entityOrg != null && entityOrg == residue.org()) return;
        // Residue burn scales with mismatch in level — level 7+ entities shrug off the leftovers.
        if (entityLevel >= 7) {
            // Level 7 and above take a tenth of the stored damage: a core residue of 25 deals 2.5.
            entity.hurt(entity.damageSources().magic(), residue.damagePerSecond() * 0.1f);
        } else {
            // The multiplier falls by 0.5 per level: level 0, which includes every non-player,
            // takes 4.5 times the stored damage, and level 6 takes 1.5 times. With a core residue
            // of 25, a mob takes 112.5 on each 20-tick pass.
            float multiplier = 1.0f + (7 - entityLevel) * 0.5f;
            entity.hurt(entity.damageSources().magic(), residue.damagePerSecond() * multiplier);
        }
    }

    /**
     * Draws one circle of the organization's particle at the given radius, 0.3 above the caster's
     * feet. The point count is four per block of radius with a floor of 16, so radius 10 gives 40
     * evenly spaced points of 3 particles each.
     */
    private static void spawnFrontierRing(ServerLevel level, Vec3 center, float radius, Organization org) {
        net.minecraft.core.particles.ParticleOptions particle = TechniqueExecutor.getDomainParticlePublic(org);
        int count = Math.max(16, (int)(radius * 4));
        for (int i = 0; i < count; i++) {
            double angle = 2.0 * Math.PI * i / count;
            double px = center.x + Math.cos(angle) * radius;
            double pz = center.z + Math.sin(angle) * radius;
            level.sendParticles(particle, px, center.y + 0.3, pz, 3, 0.2, 0.8, 0.2, 0.02);
        }
    }

    /**
     * Same circle layout as spawnFrontierRing but sparser: three points per block of radius with a
     * floor of 12, two particles each, 0.5 above the feet. Radius 4 hits the floor and still draws
     * 12 points.
     */
    private static void spawnBorderRing(ServerLevel level, Vec3 center, float radius, Organization org) {
        net.minecraft.core.particles.ParticleOptions particle = TechniqueExecutor.getDomainParticlePublic(org);
        int count = Math.max(12, (int)(radius * 3));
        for (int i = 0; i < count; i++) {
            double angle = 2.0 * Math.PI * i / count;
            double px = center.x + Math.cos(angle) * radius;
            double pz = center.z + Math.sin(angle) * radius;
            level.sendParticles(particle, px, center.y + 0.5, pz, 2, 0.1, 0.5, 0.1, 0.01);
        }
    }

    /**
     * Decides whether a horizontal offset in the overflow band belongs to a tendril arm, and
     * answers true inside the core. Outside the core, it compares |sin(4θ)|, which peaks at eight
     * angles 45 degrees apart, plus a wobble of up to 0.12, against a threshold that rises with
     * distance. Arms are broad near the core and thin toward 1.6 × core.
     */
    private static boolean isInTendril(int dx, int dz, float hDist, float coreRadius) {
        float overflow = hDist - coreRadius;
        if (overflow <= 0) return true;
        float maxOverflow = coreRadius * 0.6f;
        // The ratio is clamped to 1, so positions past the band, which walkRing's half-block
        // margin can reach, use the outermost threshold.
        float overflowRatio = Math.min(1.0f, overflow / maxOverflow);
        // Eight tendril arms by angle (|sin(4θ)|).
        double angle = Math.atan2((double)dz, (double)dx);
        double tendrilValue = Math.abs(Math.sin(angle * 4.0));
        // Small per-block hash wobble so the tendril edges look irregular.
        long hash = ((long)dx * 73856093L) ^ ((long)dz * 19349663L);
        double wobble = ((hash & 255L) / 255.0) * 0.12;
        tendrilValue = Math.min(1.0, tendrilValue + wobble);
        // Threshold rises from 0.2 at the core edge to 0.92 at the outer edge, thinning the tendrils outward.
        float threshold = 0.2f + overflowRatio * 0.72f;
        // Example: with core 10, a block 13 blocks out has ratio 0.5 and threshold 0.56. At θ =
        // 22.5 degrees, |sin 4θ| is 1, so the block is inside an arm. At θ = 0 the value is at
        // most the 0.12 wobble, so the block is outside.
        return tendrilValue > threshold;
    }

    /**
     * Spawns a lightning bolt at the given point with the caster set as its cause. If entity
     * creation returns null, nothing is spawned.
     */
    private static void spawnLightningBolt(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (bolt != null) {
            bolt.setPos(x, y, z);
            bolt.setCause(player);
            level.addFreshEntity(bolt);
        }
    }

    /**
     * Builds a box of half-width radius centred on the caster's exact position, and the predicate
     * drops the caster and dead entities. onPlayerTick only reaches this with a truncated radius
     * of at least 1, so the box is never zero-sized.
     */
    private static List<LivingEntity> getTargets(ServerLevel level, ServerPlayer player, Vec3 center, int radius) {
        return level.getEntitiesOfClass(LivingEntity.class,
            new AABB(center, center).inflate(radius), t -> t != player && t.isAlive());
    }

    /**
     * One-time activation feedback: a particle burst and explosion puff at chest height, a loud
     * low-pitched activation sound, a screen shake for server players in a 64-block cube around
     * the caster, and a visual-effect packet for the caster.
     */
    private static void spawnActivationBurst(ServerLevel level, ServerPlayer player, Vec3 center, Organization org, float currentRadius) {
        net.minecraft.core.particles.ParticleOptions particle = TechniqueExecutor.getDomainParticlePublic(org);
        level.sendParticles(particle, center.x, center.y + 1, center.z, 40, 0.5, 1.0, 0.5, 0.15);
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 1, center.z, 3, 0.3, 0.3, 0.3, 0);
        level.playSound(null, player.blockPosition(), HPSounds.DOMAIN_ACTIVATE.get(), SoundSource.PLAYERS, 2.0f, 0.4f);

        // Screen shake for players in a 64-block box around the caster, weaker with distance
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                net.minecraft.world.phys.AABB.ofSize(center, 64, 64, 64))) {
            float dist = (float) nearby.position().distanceTo(center);
            // Intensity starts at 0.8 at the center, falls by 0.1 per 4 blocks and never drops
            // under 0.1: 20 blocks gives 0.3, and 28 or more gives the floor. The cube reaches 32
            // blocks along each axis, so players in its corners, up to about 55 blocks away, still
            // get 0.1. The caster is included at full intensity.
            float shakeIntensity = Math.max(0.1f, 0.8f - dist / 40.0f);
            PacketDistributor.sendToPlayer(nearby, new com.syrobex.murimcraft.network.ScreenShakePayload(shakeIntensity, 25, 2));
        }

        // Dedicated domain activation visual — Type 1, color by org
        int orgColor = getDomainColor(org);
        PacketDistributor.sendToPlayer(player, new com.syrobex.murimcraft.network.VisualEffectPayload(
            1,
            center.x, center.y, center.z, orgColor, 0));
    }

    /**
     * Scatters single particles at random points within 80% of the radius, 1 to 5 blocks above the
     * caster. The count is radius / 5 capped at 8, so radius 12 gives 2 and radius 40 or more
     * gives 8. Picking the distance uniformly clusters the points toward the center.
     */
    private static void spawnDomainAmbient(ServerLevel level, Vec3 center, float currentRadius, Organization org) {
        net.minecraft.core.particles.ParticleOptions particle = TechniqueExecutor.getDomainParticlePublic(org);
        int count = Math.min(8, (int)(currentRadius / 5));
        for (int i = 0; i < count; i++) {
            double angle = level.getRandom().nextDouble() * 2 * Math.PI;
            double r = level.getRandom().nextDouble() * currentRadius * 0.8;
            double px = center.x + Math.cos(angle) * r;
            double pz = center.z + Math.sin(angle) * r;
            double py = center.y + 1 + level.getRandom().nextDouble() * 4;
            level.sendParticles(particle, px, py, pz, 1, 0.1, 0.2, 0.1, 0.005);
        }
    }

    /**
     * Computing phi as acos(2u - 1) spreads points uniformly over a sphere. Taking the absolute
     * cosine folds the lower half upward, so every point lands on the upper hemisphere of the
     * given radius and none falls below the caster's feet.
     */
    private static void spawnDomeParticles(ServerLevel level, Vec3 center, float currentRadius, Organization org) {
        net.minecraft.core.particles.ParticleOptions particle = TechniqueExecutor.getDomainParticlePublic(org);
        int domePoints = Math.min(40, (int)(currentRadius * 2));
        for (int i = 0; i < domePoints; i++) {
            double theta = level.getRandom().nextDouble() * 2 * Math.PI;
            double phi = Math.acos(2 * level.getRandom().nextDouble() - 1);
            double sx = center.x + Math.sin(phi) * Math.cos(theta) * currentRadius;
            double sy = center.y + Math.abs(Math.cos(phi)) * currentRadius;
            double sz = center.z + Math.sin(phi) * Math.sin(theta) * currentRadius;
            level.sendParticles(particle, sx, sy, sz, 1, 0.1, 0.1, 0.1, 0.001);
        }
    }

    /**
     * Called on every tick while the domain is off. ensureLoaded runs before hasAffectedChunks is
     * checked, and a player with no affected chunks returns right away. At level 8 and above the
     * new biomes are kept: chunks are resent to clients and the player's record is cleared. Below
     * 8 the stored originals are written back, matching onPlayerTick storing originals only at
     * level 7.
     */
    private static void handleBiomeDeactivation(ServerPlayer player, QiData data) {
        java.util.UUID uuid = player.getUUID();
        ServerLevel level = player.level();
        DomainBiomeManager.ensureLoaded(level);
        if (!DomainBiomeManager.hasAffectedChunks(uuid)) return;

        if (data.getLevel() >= 8) {
            DomainBiomeManager.resyncPlayerChunks(level, uuid);
            DomainBiomeManager.clearPlayer(level, uuid);
        } else {
            DomainBiomeManager.restoreOriginalBiomes(level, uuid);
        }
    }

    /**
     * Returns the color value sent with the activation visual, with a fixed fallback for a null
     * organization. The switch expression has no default branch, so adding an Organization
     * constant requires a case here for the code to compile.
     */
    private static int getDomainColor(Organization org) {
        if (org == null) return 0xFFFFFF;
        return switch (org) {
            case TANG_CLAN -> 0x8B008B;
            case SHADOW_VENOM -> 0x2D1B4E;
            case ASURA_SWORD -> 0x8B0000;
            case CRIMSON_DEVOURING -> 0xCC0000;
            case IRON_DEMON_FIST -> 0x4A0000;
            case MEDICINE_IMMORTAL -> 0x90EE90;
            case PENG_CLAN -> 0x8B0000;
            case SWORD_SAINT -> 0xFFFFFF;
            case BEGGAR -> 0xDAA520;
            case QINGCHENG -> 0x006400;
            case PHANTOM_THIEF -> 0x333333;
            case NAMGUNG_CLAN -> 0xFFD700;
            case MOUNT_HUA -> 0xFFB7C5;
            case EMEI -> 0xC0C0C0;
            case DIANCANG -> 0x50C878;
            case MOYONG_CLAN -> 0xFF00FF;
            case ZHUGE_CLAN -> 0xA9A9A9;
            case WUDANG -> 0x808080;
            case SHAOLIN -> 0xFFD700;
            case ZHONGNAN -> 0xADD8E6;
            case KUNLUN -> 0xADD8E6;
            case KONGTONG -> 0xFF8C00;
            case FIST_KING -> 0xFF4500;
            case MARTIAL_DRAGON -> 0xFF4500;
            case ECLIPSE_BOW -> 0x1A0033;
            case ABYSSAL_SPEAR -> 0x003366;
        };
    }
}
