package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Executes transcendent techniques at Heavenly Calamity and Domain of Destruction phases.
 *
 * Heavenly Calamity (85%+ mastery, level 7+):
 *   - Massive construct (shown via particles) slams down at the impact point.
 *   - Completely destroys blocks in the impact area, from build height to the world bottom.
 *   - Damage = base_technique_damage × 100.
 *
 * Domain of Destruction (100% mastery, level 8+):
 *   - AOE around caster.
 *   - Does NOT destroy the ground under the caster (caster's platform is preserved).
 *   - Vaporizes everything around the caster in randomized strikes.
 *   - Damage = base_technique_damage × 100 per strike.
 *   - Lasts 120 seconds.
 *
 * Data-driven: each sect has its own TranscendentTechniqueData definition.
 */
public final class TranscendentExecutor {

    /** Active domain destructions (one per player). */
    private static final Map<UUID, ActiveDomainDestruction> ACTIVE_DOMAINS = new HashMap<>();

    private TranscendentExecutor() {}

    // ==================== Public API ====================

    /**
     * Checks if a technique cast qualifies for Heavenly Calamity or Domain of Destruction
     * and executes it if so.
     * Returns true if the transcendent technique was executed (caller should skip normal cast).
     *
     * @param level          server level
     * @param player         caster
     * @param data           caster's cultivation data
     * @param technique      the technique being cast
     * @param comprehension  mastery (0.0 - 1.0)
     * @return true if a transcendent technique was executed
     */
    public static boolean tryExecute(ServerLevel level, ServerPlayer player,
                                     QiData data, MartialTechnique technique,
                                     float comprehension) {
        // Casters without an organization can never reach a transcendent phase, whatever their
        // mastery.
        Organization org = data.getOrganization();
        if (org == null) {
            return false;
        }

        // Only the sect's designated technique can become transcendent
        String shortId = extractShortId(technique.id());
        TranscendentTechniqueData.Definition def = TranscendentTechniqueData.get(org);

        // Checks the definition and the technique together; any other technique of the sect falls
        // through and returns false, so the normal cast runs.
        if (def != null && def.techniqueShortId().equals(shortId)) {
            TranscendentPhase phase = TranscendentPhase.resolve(comprehension, data.getLevel());
            if (phase == TranscendentPhase.NORMAL) {
                return false;
            }

            // Computed only after a non-NORMAL phase is known. With base damage 12, either phase
            // deals 12 × 100 = 1200.
            float baseDamage = TechniqueExecutor.scaledDamage(player, data, technique, comprehension);
            float transcendentDamage = baseDamage * phase.damageMultiplier();

            if (phase == TranscendentPhase.HEAVENLY) {
                executeHeavenly(level, player, data, def, transcendentDamage, comprehension);
            } else {
                executeDomain(level, player, data, def, transcendentDamage, comprehension);
            }
            return true;
        }

        return false;
    }

    /**
     * Processes ongoing domain destructions each tick.
     *
     * Every 10 ticks: picks random locations within the domain radius (excluding caster's immediate
     * surroundings) and vaporizes everything in an absolute column.
     */
    public static void tickDomainDestructions(ServerLevel level) {
        // Returns before building an iterator, so ticks with no active domain cost nothing.
        if (ACTIVE_DOMAINS.isEmpty()) return;

        // An explicit iterator is used so expired or orphaned domains can be dropped mid-loop
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, ActiveDomainDestruction>> it = ACTIVE_DOMAINS.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, ActiveDomainDestruction> entry = it.next();
            ActiveDomainDestruction domain = entry.getValue();

            // Only process domains in the current level
            if (!level.dimension().equals(domain.dimension)) continue;

            // Find the caster
            ServerPlayer caster = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // A caster who logged out or died ends the domain at once; the strikes need a live
            // caster for the damage source and exclusion.
            if (caster == null || !caster.isAlive()) {
                it.remove();
                continue;
            }

            // Counts only the ticks processed in the domain's own dimension, so a domain lasts
            // 2400 ticks of its level, not of the server.
            domain.ticksElapsed++;

            // Spawn explosion strikes (every 10 ticks)
            if (domain.ticksElapsed % 10 == 0) {
                // Fires on ticks 10, 20, ... 2400, which gives 240 strike waves over the domain's
                // life.
                spawnDomainStrike(level, caster, domain);
            }

            // Keep caster's platform intact
            protectCasterPlatform(level, domain.center, domain.casterPlatformY);

            // Remove after domain expires (2400 ticks = 120 seconds)
            if (domain.ticksElapsed >= 2400) {
                // Removed before the message is sent; the final wave at tick 2400 has already run
                // this tick.
                it.remove();
                caster.sendSystemMessage(Component.literal("The domain fades...")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
    }

    /**
     * Cancels an active domain destruction for the given player.
     */
    public static void cancelDomain(UUID playerUUID) {
        // Does nothing if the player has no domain. A new cast through executeDomain also replaces
        // the old entry, since the map holds one domain per player.
        ACTIVE_DOMAINS.remove(playerUUID);
    }

    /** Whether the given player has an active domain destruction. */
    public static boolean hasActiveDomain(UUID playerUUID) {
        return ACTIVE_DOMAINS.containsKey(playerUUID);
    }

    // ==================== Heavenly Calamity ====================

    private static void executeHeavenly(ServerLevel level, ServerPlayer player, QiData data,
                                        TranscendentTechniqueData.Definition def,
                                        float damage, float comprehension) {
        // A single massive strike that clears everything at the impact point

        Vec3 lookDir = player.getLookAngle();
        Vec3 casterEye = player.getEyePosition();
        int constructWidth = TranscendentPhase.HEAVENLY.constructWidth();

        // Find impact point
        Vec3 impactPoint = findImpactPoint(level, player, 100.0);

        // Announce
        String name = def.heavenlyName();
        player.sendSystemMessage(
            Component.literal(name + "!")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
        );
        // Other players within 200 blocks of the caster's bounding box are told; the caster gets
        // the gold message above instead.
        broadcastNearby(level, player, name, 200);

        // Phase 1: Build-up particles
        spawnBuildUpEffect(level, player, def);

        // Phase 2: Spawn the massive construct above the impact point
        int halfWidth = constructWidth / 2;
        // Block coordinates of the impact point anchor every later step: particles, the damage box
        // and the destroyed column.
        BlockPos impactCenter = BlockPos.containing(impactPoint);

        // Build the construct as a particle formation (visual only)
        spawnHeavenlyConstruct(level, impactCenter, halfWidth, def);

        // Phase 3: Damage entities in the construct footprint
        AABB damageBox = new AABB(
            impactCenter.getX() - halfWidth, impactCenter.getY() - 10, impactCenter.getZ() - halfWidth,
            impactCenter.getX() + halfWidth, impactCenter.getY() + 50, impactCenter.getZ() + halfWidth
        );
        // The box runs from 10 below to 50 above the impact centre, whereas the block destruction
        // below spans the whole world height.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, damageBox,
                e -> e != player && e.isAlive())) {
            // Entities are hurt before the blocks are cleared, so targets standing on terrain are
            // hit while still in the box.
            target.hurt(player.damageSources().playerAttack(player), damage);
        }

        // Phase 4: Absolute destruction — everything from build height to the world bottom
        int buildHeight = level.getMaxY();
        // Full world height from min to max Y. destroyAbsolute stops after 8000 blocks, so a
        // 50-wide column is only partly cleared per cast.
        destroyAbsolute(level, impactCenter.getX(), impactCenter.getZ(), halfWidth,
            level.getMinY(), buildHeight, impactCenter);

        // Phase 5: Massive impact shockwave particles
        spawnImpactShockwave(level, impactCenter, halfWidth, def);
    }

    // ==================== Domain of Destruction ====================

    private static void executeDomain(ServerLevel level, ServerPlayer player, QiData data,
                                      TranscendentTechniqueData.Definition def,
                                      float damage, float comprehension) {
        String name = def.domainName();
        player.sendSystemMessage(
            Component.literal(name + "!")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
        );
        broadcastNearby(level, player, name, 300);

        // Phase 1: Build-up particles
        spawnBuildUpEffect(level, player, def);

        // The block the caster stands in becomes the fixed domain centre; the domain does not
        // follow the caster afterwards.
        BlockPos center = player.blockPosition();

        // Register the domain destruction
        ActiveDomainDestruction domain = new ActiveDomainDestruction(
            level.dimension(),
            center,
            center.getY(),
            200,
            TranscendentPhase.DOMAIN.constructWidth(),
            damage,
            def,
            level.getRandom().nextLong()
        );
        // Filled in before registration so the caster already has a platform under their feet when
        // the first strike lands.
        protectCasterPlatform(level, center, center.getY());
        // Overwrites any domain the player already has, which keeps the one-domain-per-player
        // rule.
        ACTIVE_DOMAINS.put(player.getUUID(), domain);
    }

    // ==================== Visual Effects & Mechanics ====================

    private static void spawnDomainStrike(ServerLevel level, ServerPlayer caster,
                                          ActiveDomainDestruction domain) {
        // Seeded from the domain seed plus the tick count, so each wave gets its own repeatable
        // strike pattern.
        Random rng = new Random(domain.seed + domain.ticksElapsed);

        // Multiple strikes per call, increasing in number as domain progresses
        int strikesPerTick = 3 + (domain.ticksElapsed / 200);

        for (int i = 0; i < strikesPerTick; i++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Distance is uniform in radius, so strikes cluster toward the centre rather than
            // spreading evenly over the area.
            double dist = rng.nextDouble() * domain.radius;
            int strikeX = domain.center.getX() + (int)(Math.cos(angle) * dist);
            int strikeZ = domain.center.getZ() + (int)(Math.sin(angle) * dist);

            // Skip strikes landing on the caster's 3x3 platform
            if (Math.abs(strikeX - domain.center.getX()) <= 1 &&
                Math.abs(strikeZ - domain.center.getZ()) <= 1) {
                // Only strike centres that land on the 3x3 platform are skipped. A nearby strike
                // with half-width 5 can still clear the platform, which is rebuilt on the next
                // tick.
                continue;
            }

            int halfWidth = domain.constructWidth / 2;
            BlockPos strikeCenter = new BlockPos(strikeX, domain.center.getY(), strikeZ);

            // Visual: particle column above the strike point
            spawnStrikeColumn(level, strikeCenter, halfWidth, domain.def);

            // Damage entities in the strike area (EXCLUDE caster)
            AABB strikeBox = new AABB(
                strikeX - halfWidth, level.getMinY(), strikeZ - halfWidth,
                strikeX + halfWidth, level.getMaxY(), strikeZ + halfWidth
            );
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, strikeBox,
                    e -> e != caster && e.isAlive())) {
                // Each strike in a wave hurts separately, so an entity inside overlapping strike
                // areas takes the damage several times.
                target.hurt(caster.damageSources().playerAttack(caster), domain.damage);
            }

            // Destroy all blocks in the strike column
            destroyAbsolute(level, strikeX, strikeZ, halfWidth,
                level.getMinY(), level.getMaxY(), strikeCenter);
        }
    }

    /**
     * Protects the caster's surrounding platform from being destroyed.
     */
    private static void protectCasterPlatform(ServerLevel level, BlockPos center, int platformY) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // One layer directly below the caster's feet level, at the centre block and its
                // eight neighbours.
                BlockPos platPos = new BlockPos(center.getX() + dx, platformY - 1, center.getZ() + dz);
                // Only air is replaced, so existing ground is kept and only destroyed spots become
                // obsidian.
                if (level.getBlockState(platPos).isAir()) {
                    level.setBlock(platPos, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Absolute destruction: clears all non-air blocks in a circular column.
     */
    private static void destroyAbsolute(ServerLevel level, int centerX, int centerZ,
                                         int halfWidth, int minY, int maxY, BlockPos center) {
        // Caps the blocks changed per call so one strike cannot stall the server tick. Blocks past
        // the cap are left in place.
        int maxBlocksPerCall = 8000;
        int destroyed = 0;

        // Columns are visited ring by ring outward from the centre, so the cap trims the edges.
        for (int r = 0; r <= halfWidth; r++) {
        for (int x = centerX - r; x <= centerX + r; x++) {
            for (int z = centerZ - r; z <= centerZ + r; z++) {
                if (Math.max(Math.abs(x - centerX), Math.abs(z - centerZ)) != r) continue;
                double dx = x - centerX;
                double dz = z - centerZ;
                // Keeps only the disc of radius halfWidth inside the square, so the column is
                // circular.
                if (dx * dx + dz * dz > (double) halfWidth * halfWidth) continue;

                for (int y = maxY; y >= minY; y--) {
                    // Exits the whole method, not just the column, once the cap is hit.
                    if (destroyed >= maxBlocksPerCall) return;

                    BlockPos pos = new BlockPos(x, y, z);
                    // Skips unloaded positions instead of loading chunks to destroy them.
                    if (!level.hasChunkAt(pos)) continue;

                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;

                    // Flags 67 combine UPDATE_ALL (3) with UPDATE_KNOWN_SHAPE (64), which skips
                    // neighbour shape updates for each removed block.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 67);
                    destroyed++;
                }
            }
        }
        }
    }

    // ==================== Visual Effects ====================

    private static void spawnBuildUpEffect(ServerLevel level, ServerPlayer player,
                                           TranscendentTechniqueData.Definition def) {
        Vec3 pos = player.position();
        ParticleOptions primary = def.primaryParticle();
        ParticleOptions secondary = def.secondaryParticle();

        // Rising energy column around caster
        for (int y = 0; y < 30; y++) {
            level.sendParticles(primary, pos.x, pos.y + y, pos.z,
                8, 0.5, 0.2, 0.5, 0.02);
        }

        // Expanding ring on ground
        int ringPoints = 48;
        // Five rings at radius 2, 4, 6, 8 and 10, each with 48 points.
        for (int r = 2; r <= 10; r += 2) {
            for (int i = 0; i < ringPoints; i++) {
                double angle = 2 * Math.PI * i / ringPoints;
                level.sendParticles(secondary,
                    pos.x + Math.cos(angle) * r, pos.y + 0.5, pos.z + Math.sin(angle) * r,
                    1, 0.1, 0.2, 0.1, 0.01);
            }
        }

        // Final burst
        for (int arm = 0; arm < 8; arm++) {
            // Eight arms spaced π/4 apart, each with eight particles out to 8 blocks.
            double angle = arm * Math.PI / 4;
            for (int d = 1; d <= 8; d++) {
                level.sendParticles(ParticleTypes.EXPLOSION,
                    pos.x + Math.cos(angle) * d, pos.y + 0.3, pos.z + Math.sin(angle) * d,
                    1, 0.1, 0.1, 0.1, 0.0);
            }
        }
    }

    private static void spawnHeavenlyConstruct(ServerLevel level, BlockPos impactCenter,
                                                int halfWidth, TranscendentTechniqueData.Definition def) {
        ParticleOptions primary = def.primaryParticle();
        ParticleOptions secondary = def.secondaryParticle();

        // Visual: massive wireframe outline of the construct
        int maxY = level.getMaxY();
        // Twenty layers every 4 blocks, from the world top down to 76 below it, all above the
        // impact point.
        for (int heightOffset = 0; heightOffset < 80; heightOffset += 4) {
            double y = maxY - heightOffset;

            // Construct outline (just the edges for visibility)
            int outlinePoints = Math.max(16, halfWidth * 2);
            for (int i = 0; i < outlinePoints; i++) {
                double angle = 2 * Math.PI * i / outlinePoints;
                double px = impactCenter.getX() + Math.cos(angle) * halfWidth;
                double pz = impactCenter.getZ() + Math.sin(angle) * halfWidth;
                level.sendParticles(primary, px, y, pz, 2, 0.3, 1.0, 0.3, 0.01);
            }

            // Energy wisps inside
            if (heightOffset % 8 == 0) {
                for (int i = 0; i < halfWidth; i++) {
                    double angle = level.getRandom().nextDouble() * Math.PI * 2;
                    double dist = level.getRandom().nextDouble() * halfWidth;
                    level.sendParticles(secondary,
                        impactCenter.getX() + Math.cos(angle) * dist, y,
                        impactCenter.getZ() + Math.sin(angle) * dist,
                        3, 0.5, 2.0, 0.5, 0.02);
                }
            }
        }

        // Shape-specific particles at top
        if (def.shape() == TranscendentTechniqueData.ConstructShape.PALM) {
            for (int finger = 0; finger < 5; finger++) {
                // Five fingers 0.3 rad apart, centred on the +Z direction (π/2).
                double angle = (finger - 2) * 0.3 + Math.PI / 2;
                double fx = impactCenter.getX() + Math.cos(angle) * (halfWidth * 0.7);
                double fz = impactCenter.getZ() + Math.sin(angle) * (halfWidth * 0.7);
                for (int h = 0; h < 30; h += 2) {
                    level.sendParticles(primary, fx, maxY - h, fz, 4, 1.0, 0.5, 1.0, 0.01);
                }
            }
        }

        if (def.shape() == TranscendentTechniqueData.ConstructShape.SWORD) {
            for (int h = 0; h < 100; h += 2) {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    impactCenter.getX(), maxY - h, impactCenter.getZ(),
                    6, halfWidth * 0.3, 0.5, 0.5, 0.0);
            }
        }
    }

    private static void spawnStrikeColumn(ServerLevel level, BlockPos center,
                                           int halfWidth, TranscendentTechniqueData.Definition def) {
        ParticleOptions primary = def.primaryParticle();
        // The column is at most 60 blocks high and never goes above the world top.
        int maxY = Math.min(level.getMaxY(), center.getY() + 60);

        for (int y = center.getY(); y <= maxY; y += 3) {
            int points = Math.max(4, halfWidth);
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                level.sendParticles(primary,
                    center.getX() + Math.cos(angle) * halfWidth, y,
                    center.getZ() + Math.sin(angle) * halfWidth,
                    1, 0.2, 0.5, 0.2, 0.01);
            }
        }

        level.sendParticles(ParticleTypes.EXPLOSION,
            center.getX(), center.getY(), center.getZ(),
            3, halfWidth * 0.5, 0.5, halfWidth * 0.5, 0.0);
    }

    private static void spawnImpactShockwave(ServerLevel level, BlockPos center,
                                              int halfWidth, TranscendentTechniqueData.Definition def) {
        ParticleOptions primary = def.primaryParticle();

        // Expanding ground shockwave
        for (int r = halfWidth; r <= halfWidth + 20; r += 3) {
            // The point count grows with the radius, four per block, so the ring stays evenly
            // dense as it expands.
            int points = r * 4;
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                level.sendParticles(primary,
                    center.getX() + Math.cos(angle) * r, center.getY() + 1,
                    center.getZ() + Math.sin(angle) * r,
                    1, 0.2, 0.5, 0.2, 0.02);
            }
        }

        // Massive explosion
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
            center.getX(), center.getY(), center.getZ(),
            5, halfWidth * 0.3, 2.0, halfWidth * 0.3, 0.0);

        // Screen shake
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(center).inflate(200))) {
            TechniqueExecutor.sendScreenShake(nearby, 1.0f, 20, 0);
        }
    }

    // ==================== Helpers ====================

    private static Vec3 findImpactPoint(ServerLevel level, ServerPlayer player, double maxRange) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        // Steps one block at a time along the look vector and can pass through thin blocks that
        // sit between two samples.
        for (double d = 1.0; d <= maxRange; d += 1.0) {
            Vec3 point = start.add(look.scale(d));
            BlockPos blockPos = BlockPos.containing(point);
            // Stops at the first unloaded chunk and falls through to the endpoint fallback.
            if (!level.hasChunkAt(blockPos)) break;
            BlockState state = level.getBlockState(blockPos);
            if (!state.isAir()) {
                return point;
            }
        }

        Vec3 endpoint = start.add(look.scale(maxRange));
        BlockPos groundSearch = BlockPos.containing(endpoint);
        // If nothing is hit, the impact lands on the top motion-blocking surface at full range,
        // even if that point lies behind terrain.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
            groundSearch.getX(), groundSearch.getZ());
        return new Vec3(endpoint.x, surfaceY, endpoint.z);
    }

    private static void broadcastNearby(ServerLevel level, ServerPlayer caster,
                                         String techniqueName, int range) {
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                caster.getBoundingBox().inflate(range))) {
            if (nearby != caster) {
                nearby.sendSystemMessage(
                    Component.literal(caster.getScoreboardName() + " unleashes " + techniqueName + "!")
                        .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC)
                );
            }
        }
    }

    private static String extractShortId(String fullId) {
        // Known organization prefixes are stripped first, so an organization name containing
        // underscores is removed whole.
        for (Organization org : Organization.values()) {
            String prefix = org.getSerializedName() + "_";
            if (fullId.startsWith(prefix)) {
                return fullId.substring(prefix.length());
            }
        }
        int underscore = fullId.indexOf('_');
        // Otherwise everything up to the first underscore is cut; an id with no underscore is
        // returned unchanged.
        return underscore >= 0 ? fullId.substring(underscore + 1) : fullId;
    }

    // ==================== Active Domain Data ====================

    private static class ActiveDomainDestruction {
        final ResourceKey<Level> dimension;
        final BlockPos center;
        final int casterPlatformY;
        final int radius;
        final int constructWidth;
        final float damage;
        final TranscendentTechniqueData.Definition def;
        final long seed;
        /**
         * The only mutable field, advanced once per processed tick by tickDomainDestructions.
         */
        int ticksElapsed;

        ActiveDomainDestruction(ResourceKey<Level> dimension, BlockPos center,
                               int casterPlatformY, int radius, int constructWidth,
                               float damage, TranscendentTechniqueData.Definition def, long seed) {
            this.dimension = dimension;
            this.center = center;
            this.casterPlatformY = casterPlatformY;
            this.radius = radius;
            this.constructWidth = constructWidth;
            this.damage = damage;
            this.def = def;
            this.seed = seed;
            this.ticksElapsed = 0;
        }
    }
}
