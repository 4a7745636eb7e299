/*
 * Decides whether the active formations near a point cover enough distinct effects to count as a
 * sect-tier formation, and applies one combined effect pulse for a detected result. detect reads
 * the level's FormationSavedData map, keeps ACTIVE formations within SCAN_RADIUS that have a
 * loaded diagram, and returns null below MIN_FORMATION_TYPES distinct effects. The result records
 * the widest reach from the center. applyCombinedEffects buffs the owner and same-organization
 * players, drains every other living entity in the horizontal radius, splits the drained totals
 * among member players, may grow herbs, and draws particles. Two layout helpers return fixed
 * relative offsets for placing formations.
 */
package com.syrobex.murimcraft.formation;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPBlocks;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 宗门级组合阵法探测与效果系统。
 *
 * <ul>
 *   <li>探测范围：中心 SCAN_RADIUS 格内所有激活的阵法，
 *       取各阵法中心距离 + 阵法半径的最大值作为总影响半径</li>
 *   <li>完整（全部阵法效果）→ 完整效果；部分（MIN_FORMATION_TYPES 种以上）→ 部分效果</li>
 * </ul>
 */
public final class SectTierFormation {

    /** 部分加成所需最低收集数 */
    public static final int MIN_FORMATION_TYPES = 6;

    /** 探测半径 */
    public static final int SCAN_RADIUS = 120;

    private SectTierFormation() {}

    // ── 探测结果 ────────────────────────────────────────────────────────────

    public record SectTierResult(BlockPos eyePos, Set<FormationEffect> presentEffects,
                                 int formationCount, int effectiveRadius) {
        /** 是否收集全部阵法效果 */
        public boolean isComplete() {
            // presentEffects comes from an EnumSet of FormationEffect, so reaching the constant
            // count means every constant is present.
            return presentEffects.size() >= FormationEffect.values().length;
        }

        /** 是否至少收集 MIN_FORMATION_TYPES 种阵法效果且未完整 */
        public boolean isPartial() {
            // Partial covers the range from MIN_FORMATION_TYPES up to one short of complete. Since
            // detect returns null below the minimum, every result it returns is either partial or
            // complete.
            return presentEffects.size() >= MIN_FORMATION_TYPES && !isComplete();
        }
    }

    // ── 探测 ────────────────────────────────────────────────────────────────

    /**
     * 探测 centerPos 周围 SCAN_RADIUS 格内的激活阵法，
     * 然后判定是否达到收集阈值。
     *
     * @return 探测结果，达标时返回 SectTierResult；未收集所需阵法时返回 null
     */
    public static SectTierResult detect(ServerLevel level, BlockPos centerPos) {
        Map<BlockPos, FormationManager.ActiveFormation> formations = getFormationsReflective(level);
        if (formations == null || formations.isEmpty()) return null;

        Set<FormationEffect> collected = EnumSet.noneOf(FormationEffect.class);
        int activeCount = 0;
        int maxRadius = 0;
        // Squared distances are compared so no square root is needed per formation: 120 × 120 =
        // 14400.
        long scanSqr = (long) SCAN_RADIUS * SCAN_RADIUS;

        for (var entry : formations.entrySet()) {
            var af = entry.getValue();
            if (af.getState() != FormationManager.FormationState.ACTIVE) continue;
            if (entry.getKey().distSqr(centerPos) > scanSqr) continue;

            FormationDiagram diagram = FormationDiagramLoader.get(af.getFormationId());
            // A formation whose id has no loaded diagram is ignored entirely. It neither adds an
            // effect nor widens the radius.
            if (diagram == null) continue;

            // Two formations with the same effect count once in the set but twice in activeCount.
            collected.add(diagram.effect());
            activeCount++;

            // 中心距离 + 阵法半径 = 从 centerPos 算起的有效覆盖半径
            int dist = (int) Math.sqrt(entry.getKey().distSqr(centerPos));
            // The distance is truncated to an int, so a formation 10.9 blocks away with radius 8
            // yields 18.
            maxRadius = Math.max(maxRadius, dist + diagram.radius());
        }

        if (collected.size() < MIN_FORMATION_TYPES) return null;
        return new SectTierResult(centerPos, collected, activeCount, maxRadius);
    }

    // ── 效果应用 ────────────────────────────────────────────────────────────

    public static void applyCombinedEffects(ServerLevel level, BlockPos eyePos,
                                            SectTierResult result, ServerPlayer owner) {
        int radius = result.effectiveRadius();
        Vec3 center = Vec3.atCenterOf(eyePos);
        // The query box is a cube of side 2 × radius around the center and includes vertical
        // reach. Allies anywhere in the cube are buffed, while others are further filtered to a
        // horizontal circle.
        AABB area = new AABB(center, center).inflate(radius);
        double radiusSq = (double) radius * radius;

        // With a null owner, ownerOrg is also null, so isSectMember matches nothing and every
        // living entity in range is drained.
        Organization ownerOrg = owner != null
                ? owner.getData(HPAttachments.QI_DATA.get()).getOrganization() : null;

        List<ServerPlayer> sectMembers = new ArrayList<>();
        int totalQiDevoured = 0;
        float totalBloodDevoured = 0;
        int devourCount = 0;

        for (LivingEntity entity : level.getEntitiesOfClass(
                LivingEntity.class, area, LivingEntity::isAlive)) {

            boolean isAlly = isSectMember(entity, owner, ownerOrg);

            if (isAlly) {
                // ── 宗门成员：强效增益 ──
                if (entity.hasEffect(MobEffects.POISON)) {
                    entity.removeEffect(MobEffects.POISON);
                }
                if (entity.hasEffect(MobEffects.WITHER)) {
                    entity.removeEffect(MobEffects.WITHER);
                }

                // 宗门级增益：更高等级、更长时间
                entity.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 220, 2, false, false));
                entity.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 220, 2, false, false));
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 220, 1, false, false));
                entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 220, 0, false, false));
                entity.addEffect(new MobEffectInstance(MobEffects.SPEED, 220, 1, false, false));

                // 宗门专属：御灵修为缓升
                if (entity instanceof ServerPlayer sp) {
                    sectMembers.add(sp);
                    QiData data = sp.getData(HPAttachments.QI_DATA.get());
                    // Inner qi grows by 5 plus twice the level, for example 11 at level 3.
                    data.addInnerQi(5 + data.getLevel() * 2);
                    data.addQiPurity(0.0005f);
                }

            } else {
                // ── 他人：吞噬修为、血气与真元 ──
                // 仅吞噬水平距离在阵法半径内的生物
                double dx = entity.getX() - center.x;
                double dz = entity.getZ() - center.z;
                double distSq = dx * dx + dz * dz;
                // This turns the cube into a vertical cylinder, so entities in the cube's corners
                // are left alone.
                if (distSq > radiusSq) continue; // 在半径外 → 跳过

                // 吞噬血气
                float devourDamage = 6.0f;
                // The credited blood is capped at current health before the hurt call and does not
                // depend on its result. A mob at 4 health contributes 4, not 6.
                float bloodDrained = Math.min(entity.getHealth(), devourDamage);
                entity.hurt(level.damageSources().magic(), devourDamage);
                totalBloodDevoured += bloodDrained;

                // 吞噬真元（修为）
                int qiDrained = 8;
                totalQiDevoured += qiDrained;
                devourCount++;

                // 负面状态：凋零 + 缓慢
                entity.addEffect(new MobEffectInstance(MobEffects.WITHER, 220, 1, false, false));
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 220, 2, false, false));

                // 强力外推
                double dist = Math.sqrt(distSq);
                // Entities within half a block of the center get a fixed +X push, which avoids
                // dividing by a near-zero distance.
                if (dist < 0.5) { dx = 1; dz = 0; dist = 1; }
                // A unit horizontal direction is scaled to 1.5 with a 0.3 lift. hurtMarked makes
                // the server send the new velocity to clients.
                entity.setDeltaMovement(dx / dist * 1.5, 0.3, dz / dist * 1.5);
                entity.hurtMarked = true;
            }
        }

        // 将被吞噬的血气与真元均分给宗门成员
        if (!sectMembers.isEmpty() && (totalQiDevoured > 0 || totalBloodDevoured > 0)) {
            // Integer division is floored at 1. For example, 3 victims give 24 qi, which splits as
            // 4 each across 5 members, while 8 qi across 10 members is raised from 0 to 1. Healing
            // is floored at 0.5 the same way.
            int qiPerMember = Math.max(1, totalQiDevoured / sectMembers.size());
            float healPerMember = Math.max(0.5f, totalBloodDevoured / sectMembers.size());

            for (ServerPlayer member : sectMembers) {
                QiData data = member.getData(HPAttachments.QI_DATA.get());
                data.addQi(qiPerMember);
                member.heal(healPerMember);
            }

            // 通知主人
            if (owner != null && devourCount > 0) {
                // A null organization falls back to the word "sect". The switch covers every
                // category, so no default is needed.
                String orgType = ownerOrg != null ? switch (ownerOrg.getCategory()) {
                    case ORTHODOX_SECT -> "sect";
                    case ORTHODOX_CLAN -> "clan";
                    case DEMONIC_PALACE -> "palace";
                    case INDEPENDENT -> "lineage";
                    case DEITY -> "school";
                } : "sect";
                // The true flag shows the text as an action-bar overlay. A sample message is
                // "Devoured 3: 24 qi, 18 blood -> 2 sect members".
                owner.sendSystemMessage(Component.literal(
                        "Devoured " + devourCount + ": " + totalQiDevoured + " qi, "
                                + String.format("%.0f", totalBloodDevoured) + " blood -> "
                                + sectMembers.size() + " " + orgType + " member"
                                + (sectMembers.size() > 1 ? "s" : ""))
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
        }

        // ── 灵植培育：自然生长灵植 ──
        if (result.presentEffects().contains(FormationEffect.VERDANT_GROWTH)) {
            // Herb growth is attempted on every call while VERDANT_GROWTH is among the present
            // effects.
            trySpawnHerbs(level, eyePos, radius);
        }

        // ── 视觉特效 ──
        spawnSectTierParticles(level, center, radius);
    }

    /**
     * 判断实体是否属于宗门成员。
     * <ul>
     *   <li>主人自身永远是宗门成员</li>
     *   <li>同一宗门的玩家视为宗门成员</li>
     *   <li>其余实体（怪物、NPC、其他宗门玩家）一律不视为宗门成员</li>
     * </ul>
     */
    private static boolean isSectMember(LivingEntity entity, ServerPlayer owner, Organization ownerOrg) {
        // 主人本身
        if (owner != null && entity == owner) return true;

        // 其他玩家：必须同宗门才视为友方
        if (entity instanceof ServerPlayer sp) {
            if (ownerOrg == null) return false; // 主人无宗门 → 仅自己算宗门
            QiData data = sp.getData(HPAttachments.QI_DATA.get());
            return ownerOrg == data.getOrganization();
        }

        // 非玩家实体（怪物、NPC等）：一律不视为宗门成员 → 全部按敌方处理
        return false;
    }

    // ── 灵植培育：范围内自然生长灵植 ──────────────────────────────────────

    /**
     * 在阵法范围内随机选取地面位置，依据该处环境条件自然生长灵植。
     * 仅当选取位置满足对应灵植的生长条件时才放置。
     */
    private static void trySpawnHerbs(ServerLevel level, BlockPos center, int radius) {
        RandomSource random = level.getRandom();

        int attempts = 3;
        for (int i = 0; i < attempts; i++) {
            // nextInt needs a positive bound, so radius must be at least 1. Offsets fall in the
            // range from -radius to radius - 1.
            int dx = random.nextInt(radius * 2) - radius;
            int dz = random.nextInt(radius * 2) - radius;
            // Square corners are rejected, so planting stays within the circle. With radius 10, an
            // offset of (8, 8) gives 128 > 100 and is skipped.
            if (dx * dx + dz * dz > radius * radius) continue;

            // The heightmap returns the first block above the highest motion-blocking non-leaf
            // block, so plantPos is the open spot and surface is the ground under it.
            BlockPos plantPos = level.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(center.getX() + dx, 0, center.getZ() + dz));
            BlockPos surface = plantPos.below();

            // 需满足：上方空气 + 地面坚实
            if (!level.getBlockState(plantPos).isAir()) continue;
            if (!level.getBlockState(surface).isFaceSturdy(level, surface, Direction.UP)) continue;

            // 按环境条件选择能生长的灵植
            Block herb = selectHerbForConditions(level, plantPos);
            if (herb == null) continue;

            BlockState herbState = herb.defaultBlockState();
            // The herb's own survival rule is the final check, after the generic air and
            // sturdy-top tests.
            if (!herbState.canSurvive(level, plantPos)) continue;

            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(plantPos, herbState, 3);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    plantPos.getX() + 0.5, plantPos.getY() + 0.3, plantPos.getZ() + 0.5,
                    6, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * 依据给定位置的环境条件，从候选灵植中选取一种能生长的灵植方块。
     * 返回 null 表示该位置不适合任何灵植。
     */
    private static Block selectHerbForConditions(ServerLevel level, BlockPos pos) {
        Holder<Biome> biomeHolder = level.getBiome(pos);

        boolean isOverworld = level.dimension() == Level.OVERWORLD;
        boolean isNether    = level.dimension() == Level.NETHER;
        // This is the highest of sky and block light at the spot, so a torch-lit cave can count as
        // bright.
        int  light     = level.getMaxLocalRawBrightness(pos);
        RandomSource random = level.getRandom();

        // ── 下界 ──
        if (isNether) {
            // In the Nether there is a 30 % chance of blood root, and no biome checks apply.
            return random.nextFloat() < 0.3f ? HPBlocks.BLOOD_ROOT.get() : null;
        }

        // ── 维度校验 ──
        if (!isOverworld) return null;

        boolean isCold = biomeHolder.is(BiomeTags.IS_OVERWORLD) &&
                biomeHolder.value().coldEnoughToSnow(pos, level.getSeaLevel());
        boolean isDark = light < 8;
        boolean isForest  = biomeHolder.is(BiomeTags.IS_FOREST);
        boolean isMountain = biomeHolder.is(BiomeTags.IS_MOUNTAIN);
        boolean isJungle   = biomeHolder.is(BiomeTags.IS_JUNGLE);

        // Duplicate entries act as weights for the uniform pick below. A non-cold forest at light
        // 12 yields ginseng twice plus lingzhi, dragon tongue, lotus and phoenix, giving ginseng a
        // 2 in 6 chance.
        List<Block> candidates = new ArrayList<>();

        // 人参 — 森/山林，不耐寒（双倍权重）
        if ((isForest || isMountain) && !isCold && light >= 8) {
            candidates.add(HPBlocks.GINSENG_ROOT.get());
            candidates.add(HPBlocks.GINSENG_ROOT.get());
        }

        // 灵芝 — 阴暗处或森林
        if (isDark || isForest)
            candidates.add(HPBlocks.LINGZHI_MUSHROOM.get());

        // 龙牙草 — 晴空
        if (!isCold && light >= 10)
            candidates.add(HPBlocks.DRAGON_TONGUE_GRASS.get());

        // 灵莲 — 光照充足、不寒冷
        if (light >= 8 && !isCold)
            candidates.add(HPBlocks.SPIRIT_LOTUS.get());

        // 凤凰花 — 强光照
        if (!isCold && light >= 12)
            candidates.add(HPBlocks.PHOENIX_FLOWER.get());

        // 寒露草 — 雪原（双倍权重）
        if (isCold) {
            candidates.add(HPBlocks.FROST_DEW_HERB.get());
            candidates.add(HPBlocks.FROST_DEW_HERB.get());
        }

        // 血根 — 阴暗处
        if (isDark)
            candidates.add(HPBlocks.BLOOD_ROOT.get());

        // 天涯花 — 高处
        if (isMountain && pos.getY() > 128 && light >= 8)
            candidates.add(HPBlocks.HEAVENLY_TEAR_PETAL.get());

        // 丛林：额外加权龙牙草与灵莲
        if (isJungle) {
            candidates.add(HPBlocks.DRAGON_TONGUE_GRASS.get());
            candidates.add(HPBlocks.SPIRIT_LOTUS.get());
        }

        // An empty list returns null, and trySpawnHerbs then skips that attempt.
        if (candidates.isEmpty()) return null;
        return candidates.get(random.nextInt(candidates.size()));
    }

    private static void spawnSectTierParticles(ServerLevel level, Vec3 center, int radius) {
        // 环绕灵气（内圈）
        double innerRadius = Math.min(radius * 0.3, 15);
        // 24 points spaced 15 degrees apart.
        for (int i = 0; i < 24; i++) {
            double angle = (double) i / 24 * Math.PI * 2;
            double px = center.x + Math.cos(angle) * innerRadius;
            double pz = center.z + Math.sin(angle) * innerRadius;
            level.sendParticles(ParticleTypes.ENCHANT, px, center.y + 0.5, pz, 2, 0.1, 0.5, 0.1, 0.01);
        }

        // 外圈阵法光环
        double outerRadius = Math.min(radius * 0.7, 40);
        // 16 points spaced 22.5 degrees apart.
        for (int i = 0; i < 16; i++) {
            double angle = (double) i / 16 * Math.PI * 2;
            double px = center.x + Math.cos(angle) * outerRadius;
            double pz = center.z + Math.sin(angle) * outerRadius;
            level.sendParticles(ParticleTypes.END_ROD, px, center.y + 1, pz, 1, 0.1, 0.8, 0.1, 0.005);
        }

        // 柱状光效（中心）
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, center.x, center.y + 0.5, center.z, 8, 0.3, 1.5, 0.3, 0.01);
    }

    /**
     * 为各阵法计算放置偏移坐标（相对于中心）。
     * <ul>
     *   <li>QI_GATHERING 放在中心 (0,0)</li>
     *   <li>其余 9 种在半径 12 的圆环上等角排列</li>
     * </ul>
     *
     * @return 每种阵法对应的放置偏移坐标，键为 FormationEffect
     */
    public static Map<FormationEffect, BlockPos> computeDomainLayout() {
        // Insertion order is kept, so callers iterate the center entry first and then the ring in
        // array order.
        Map<FormationEffect, BlockPos> offsets = new LinkedHashMap<>();

        // 中心阵法
        offsets.put(FormationEffect.QI_GATHERING, BlockPos.ZERO);

        FormationEffect[] ring = {
            FormationEffect.BARRIER,
            FormationEffect.PURIFICATION,
            FormationEffect.SEVEN_STAR,
            FormationEffect.SPIRIT_COMMUNION,
            FormationEffect.VERDANT_GROWTH,
            FormationEffect.SECT_WARD,
            FormationEffect.HEAVENLY_PRESSURE,
            FormationEffect.SLAUGHTER,
            FormationEffect.DEMONIC_DEVOURING
        };

        int ringRadius = 12;
        for (int i = 0; i < ring.length; i++) {
            // Nine entries at 40-degree steps with rounded coordinates. The second entry lands at
            // (9, 0, 8) since 12 × cos 40° ≈ 9.19 and 12 × sin 40° ≈ 7.71. An effect not listed
            // here gets no offset.
            double angle = (double) i / ring.length * Math.PI * 2;
            int x = (int) Math.round(Math.cos(angle) * ringRadius);
            int z = (int) Math.round(Math.sin(angle) * ringRadius);
            offsets.put(ring[i], new BlockPos(x, 0, z));
        }

        return offsets;
    }

    /**
     * 返回供能阵法的放置偏移（相对于中心）：
     * 内圈 8 个（半径 7，角度错开半个间隔），外圈 12 个（半径 18）。
     */
    public static List<BlockPos> computeSupportGatheringPositions() {
        List<BlockPos> positions = new ArrayList<>();

        // 内圈 8 个, 半径 7
        int innerRadius = 7;
        int count = 8;
        for (int i = 0; i < count; i++) {
            // The inner ring is shifted by half a step (22.5 degrees), so the first position is
            // (6, 0, 3) from 7 × cos 22.5° ≈ 6.47 and 7 × sin 22.5° ≈ 2.68.
            double angle = (double) i / count * Math.PI * 2 + Math.PI / count;
            int x = (int) Math.round(Math.cos(angle) * innerRadius);
            int z = (int) Math.round(Math.sin(angle) * innerRadius);
            positions.add(new BlockPos(x, 0, z));
        }

        // 外圈 12 个, 半径 18
        int outerRadius = 18;
        int outerCount = 12; // 每 30° 一个
        for (int i = 0; i < outerCount; i++) {
            double angle = (double) i / outerCount * Math.PI * 2;
            // The outer ring starts at (18, 0, 0). The returned list holds 20 offsets, inner ring
            // first, all at y 0.
            int x = (int) Math.round(Math.cos(angle) * outerRadius);
            int z = (int) Math.round(Math.sin(angle) * outerRadius);
            positions.add(new BlockPos(x, 0, z));
        }

        return positions;
    }

    // ── 获取 FormationSavedData 中的阵法表 ─────────────────────────────────

    private static Map<BlockPos, FormationManager.ActiveFormation> getFormationsReflective(ServerLevel level) {
        // The saved data is created if the level has none yet. The field itself is returned rather
        // than a copy, so detect only reads it.
        FormationSavedData data = level.getDataStorage()
                .computeIfAbsent(FormationSavedData.TYPE);
        return data.formations;
    }
}
