/*
 * Keeps the per-level registry of banner-anchored formations in saved world data and drives their
 * whole life on the server. tryActivate matches a pattern around a banner, charges the player's
 * qi, checks that enough Qi Gathering Arrays are nearby, and stores an ActiveFormation keyed by
 * the banner position. tickLevel then runs each loaded entry on a fixed game-time schedule:
 * pattern checks, supply checks, particles, entity physics and cultivation gains. A failed check
 * moves a formation to INTERRUPTED, and it is dropped 60 ticks later. The query methods and the
 * supply counter all read the same map, and they treat interrupted formations, and in most cases
 * starved ones, as absent.
 */
package com.syrobex.murimcraft.formation;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.fengshui.FengShuiCalculator;
import com.syrobex.murimcraft.fengshui.FengShuiData;
import com.syrobex.murimcraft.fengshui.FengShuiElement;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// ============================================================
// 陣法管理器
// ============================================================

public final class FormationManager {

    /** 陣法狀態 */
    public enum FormationState {
        ACTIVE,       // 正常運作
        INTERRUPTED   // 被打斷，倒數中
    }

    /**
     * Static-only holder; the formation map lives in FormationSavedData, not in instances.
     */
    private FormationManager() {}

    /**
     * Read-only lookup used by the queries. Only a ServerLevel has saved data, so any other level
     * gets an immutable empty map, and callers stop early on isEmpty().
     */
    private static Map<BlockPos, ActiveFormation> getFormations(net.minecraft.world.level.Level level) {
        if (level instanceof ServerLevel serverLevel) {
            // computeIfAbsent creates the saved data on first access, so a level with no
            // formations yet still returns a usable map.
            return serverLevel.getDataStorage().computeIfAbsent(FormationSavedData.TYPE).formations;
        }
        return Map.of();
    }

    /**
     * Used by every path that mutates the map. It marks the data dirty up front, so the removals
     * and insertions its callers make are written out when the level saves.
     */
    private static Map<BlockPos, ActiveFormation> getOrCreateFormations(ServerLevel level) {
        FormationSavedData data = level.getDataStorage().computeIfAbsent(FormationSavedData.TYPE);
        data.setDirty();
        return data.formations;
    }

    /** 運作中（或被打斷）的陣法實例 */
    public static class ActiveFormation {
        /**
         * Key into FormationDiagramLoader. When the loader returns null for it, tickActive
         * interrupts the formation and the queries skip it.
         */
        String formationId;
        /**
         * Rotation found by the pattern match at activation. It is reused for periodic validation
         * and for rotating stone offsets in the visuals, so the pattern must keep that
         * orientation.
         */
        int facing;
        FormationState state;
        /**
         * Counts ticks spent in INTERRUPTED. Reset to 0 by interrupt(), and the entry is removed
         * once it reaches 60.
         */
        int interruptTicks;
        /**
         * True when too few gathering arrays were found at the last 40-tick recheck. A starved
         * formation stays ACTIVE but produces only smoke; it has no physics or cultivation effect.
         */
        boolean starved;
        /**
         * Owner identity used by isAlly and to locate the owner for Demonic Devouring rewards.
         */
        UUID ownerUUID;
        /**
         * Organization copied from the activator's QiData at activation. Nothing here updates it
         * later, and null means only the owner counts as an ally.
         */
        Organization ownerOrganization;

        /**
         * New formations always start ACTIVE, not starved, with a zeroed interrupt counter.
         */
        ActiveFormation(String formationId, int facing, UUID ownerUUID, Organization ownerOrganization) {
            this.formationId = formationId;
            this.facing = facing;
            this.state = FormationState.ACTIVE;
            this.interruptTicks = 0;
            this.starved = false;
            this.ownerUUID = ownerUUID;
            this.ownerOrganization = ownerOrganization;
        }

        public String getFormationId() {
            return formationId;
        }

        public FormationState getState() {
            return state;
        }

        public boolean isStarved() {
            return starved;
        }
    }

    // ============================================================
    // 啟動 / 停用陣法
    // ============================================================

    /**
     * 嘗試在旗幟位置啟動陣法。
     * 掃描周圍 MatchResult → 檢查能量 → 注入陣法。
     */
    public static void tryActivate(ServerLevel level, BlockPos bannerPos, Player player) {
        // Uses the dirty-marking accessor because this method may remove or insert an entry.
        Map<BlockPos, ActiveFormation> levelMap = getOrCreateFormations(level);

        // 已有運作中的陣法？
        ActiveFormation existing = levelMap.get(bannerPos);
        // Right-clicking an ACTIVE banner toggles it off. The entry is removed at once, with no
        // interrupt countdown and no qi refund.
        if (existing != null && existing.state == FormationState.ACTIVE) {
            // 再次右鍵 → 停用陣法（移除陣法）
            levelMap.remove(bannerPos);
            player.sendSystemMessage(Component.literal("Formation deactivated.")
                .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // An interrupted formation can be neither toggled nor rebuilt until tickInterrupted
        // removes it after its 60-tick countdown.
        if (existing != null && existing.state == FormationState.INTERRUPTED) {
            player.sendSystemMessage(Component.literal("Formation is disrupted — wait for it to stabilize.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // 掃描所有匹配的陣法
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // Every diagram whose pattern fits around this banner, each with the facing it matched in.
        List<FormationPatternMatcher.MatchResult> matches = FormationPatternMatcher.findAllMatches(level, bannerPos);

        // 找出能量消耗最高的陣法（優先啟動大陣法）
        Optional<FormationPatternMatcher.MatchResult> best = matches.stream()
            .max(java.util.Comparator.comparingInt(m -> m.diagram().activationQiCost()));

        // Empty when no diagram matched, because max over an empty stream yields an empty
        // Optional.
        if (best.isEmpty()) {
            player.sendSystemMessage(Component.literal("No valid formation pattern detected around this banner.")
                .withStyle(ChatFormatting.GRAY));
            return;
        }

        // The match with the highest activationQiCost wins. For example, if both a 0-cost
        // gathering array and a 200-cost barrier fit the same stones, the barrier is chosen.
        FormationPatternMatcher.MatchResult match = best.get();
        // All checks below run before any qi is deducted, so a failed check costs the player
        // nothing.
        FormationDiagram diagram = match.diagram();

        // 檢查啟動能量
        if (diagram.activationQiCost() > 0 && data.getQi() < diagram.activationQiCost()) {
            // Shown when the player holds less qi than the cost. A cost of 0 or below skips this
            // check entirely.
            player.sendSystemMessage(Component.literal(
                diagram.displayName() + " requires " + diagram.activationQiCost() +
                " qi to activate (you have " + data.getQi() + ").")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // 聚氣陣攝取站驗證：若此陣法需要聚氣陣支援，範圍內必須有足夠的運作中聚氣陣
        int required = getRequiredGatheringArrays(diagram.effect());
        // Zero only for QI_GATHERING, so gathering arrays need no support. Every other effect
        // needs at least one.
        if (required > 0) {
            // The new formation is not yet in the map, so it never counts toward its own support.
            int available = countNearbyGatheringArrays(level, bannerPos);
            if (available < required) {
                player.sendSystemMessage(Component.literal(
                    diagram.displayName() + " requires " + required + " active Qi Gathering Array" +
                    (required > 1 ? "s" : "") + " within range to sustain it (" + available + " found).")
                    .withStyle(ChatFormatting.RED));
                return;
            }
        }

        // 扣除啟動能量
        if (diagram.activationQiCost() > 0) {
            // Qi is spent only after every check has passed.
            data.setQi(data.getQi() - diagram.activationQiCost());
        }

        // 建立運作陣法
        ActiveFormation formation = new ActiveFormation(
            diagram.id(),
            match.facing(),
            player.getUUID(),
            data.getOrganization()
        );
        // An immutable copy is stored so the key stays fixed even if the caller passed a mutable
        // BlockPos.
        levelMap.put(bannerPos.immutable(), formation);

        // Adds the support count to the success message. A plural "s" is used when more than one
        // array is required.
        String supplyInfo = required > 0 ? " Sustained by " + required + " Qi Gathering Array" + (required > 1 ? "s" : "") + "." : "";
        player.sendSystemMessage(Component.literal(
            diagram.displayName() + " activated! Radius: " + diagram.radius() + " blocks." + supplyInfo)
            .withStyle(ChatFormatting.GREEN));
    }

    // ============================================================
    // 旗幟方塊被破壞 → 移除陣法
    // ============================================================

    public static void onBannerBroken(ServerLevel level, BlockPos pos) {
        // Called when the banner block goes. The entry is removed whatever its state.
        Map<BlockPos, ActiveFormation> levelMap = getOrCreateFormations(level);
        ActiveFormation removed = levelMap.remove(pos);
        // The explosion burst plays only when a running formation is destroyed. An entry already
        // interrupted is dropped silently.
        if (removed != null && removed.state == FormationState.ACTIVE) {
            // 發送破壞效果
            Vec3 center = Vec3.atCenterOf(pos);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                center.x, center.y + 0.5, center.z, 3, 0.5, 0.5, 0.5, 0.01);
        }
    }

    // ============================================================
    // 查詢 API
    // ============================================================

    /** 取得指定位置的運作陣法（若有） */
    public static Optional<ActiveFormation> getFormationAt(net.minecraft.world.level.Level level, BlockPos pos) {
        // Exact-position lookup. Interrupted formations are hidden, but starved ones are still
        // returned.
        Map<BlockPos, ActiveFormation> levelMap = getFormations(level);
        if (levelMap.isEmpty()) return Optional.empty();
        ActiveFormation f = levelMap.get(pos);
        return f != null && f.state == FormationState.ACTIVE ? Optional.of(f) : Optional.empty();
    }

    /** 取得涵蓋某位置的第一個運作中陣法的效果類型（若有） */
    public static Optional<FormationEffect> getFormationEffectAt(net.minecraft.world.level.Level level, BlockPos pos) {
        // Coverage test against every formation's own radius. Which formation is "first" when
        // several overlap depends on the map's iteration order.
        Map<BlockPos, ActiveFormation> levelMap = getFormations(level);
        if (levelMap.isEmpty()) return Optional.empty();
        for (java.util.Map.Entry<BlockPos, ActiveFormation> entry : levelMap.entrySet()) {
            // Interrupted and starved formations contribute no effect here.
            if (entry.getValue().state != FormationState.ACTIVE || entry.getValue().starved) continue;

            FormationDiagram diagram = FormationDiagramLoader.get(entry.getValue().formationId);
            if (diagram == null) continue;

            // BlockPos.distSqr compared with the radius squared. For radius 8, a position up to 64
            // squared blocks from the banner is inside, which is a sphere rather than a column.
            if (entry.getKey().distSqr(pos) <= diagram.radius() * diagram.radius()) {
                return Optional.of(diagram.effect());
            }
        }
        return Optional.empty();
    }

    /**
     * 判斷位置是否位於運作中的聚靈陣範圍內。
     */
    public static boolean isInVerdantGrowthZone(net.minecraft.world.level.Level level, BlockPos pos) {
        // Same coverage rule as getFormationEffectAt, but it only reports whether a working
        // VERDANT_GROWTH formation covers the position.
        Map<BlockPos, ActiveFormation> levelMap = getFormations(level);
        if (levelMap.isEmpty()) return false;
        for (java.util.Map.Entry<BlockPos, ActiveFormation> entry : levelMap.entrySet()) {
            if (entry.getValue().state != FormationState.ACTIVE || entry.getValue().starved) continue;
            FormationDiagram diagram = FormationDiagramLoader.get(entry.getValue().formationId);
            if (diagram == null || diagram.effect() != FormationEffect.VERDANT_GROWTH) continue;
            if (entry.getKey().distSqr(pos) <= diagram.radius() * diagram.radius()) return true;
        }
        return false;
    }

    // ============================================================
    // Tick（打斷條件 + 視覺特效 + 效果）
    // ============================================================

    public static void tickLevel(ServerLevel level) {
        // Uses computeIfAbsent directly rather than getOrCreateFormations, so a tick that changes
        // nothing does not mark the data dirty.
        FormationSavedData savedData = level.getDataStorage().computeIfAbsent(FormationSavedData.TYPE);
        Map<BlockPos, ActiveFormation> levelMap = savedData.formations;
        if (levelMap.isEmpty()) return;

        // All timers below are game time modulo an interval, so every formation in the level does
        // its checks on the same ticks.
        long gameTime = level.getGameTime();
        boolean modified = false;

        // An explicit iterator lets this loop, and tickInterrupted through it, remove entries
        // while iterating without a ConcurrentModificationException.
        var it = levelMap.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            BlockPos pos = entry.getKey();
            ActiveFormation formation = entry.getValue();

            // 若區塊未載入，跳過
            if (!level.isLoaded(pos)) continue;

            // 檢查旗幟是否還在
            if (!(level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.AbstractBannerBlock)) {
                // The banner is gone, for example broken in a way that did not call
                // onBannerBroken, so the entry is dropped without effects.
                it.remove();
                modified = true;
                continue;
            }

            // Entries in unloaded chunks are skipped above, so neither branch runs for them and
            // their interrupt counter does not advance while unloaded.
            switch (formation.state) {
                case ACTIVE -> {
                    tickActive(level, pos, formation, gameTime);
                }
                case INTERRUPTED -> {
                    // The iterator is passed in so that tickInterrupted can remove the entry
                    // itself when the countdown ends.
                    tickInterrupted(level, pos, formation, it);
                    // The countdown changes every tick, so the data is marked dirty on each tick
                    // that an interrupted formation exists.
                    modified = true;
                }
            }
        }
        // Changes made in tickActive, such as interrupt() or a new starved flag, only mark the
        // data dirty if this same tick also removed an entry or counted down an interrupted one.
        if (modified) savedData.setDirty();
    }

    /**
     * Each step is gated on game time: a pattern check every 20 ticks, a supply check every 40,
     * starved smoke every 60, visuals every 20, physics every 2 or 5, and cultivation every 80.
     * Any return skips the steps after it for that tick.
     */
    private static void tickActive(ServerLevel level, BlockPos pos, ActiveFormation formation, long gameTime) {
        FormationDiagram diagram = FormationDiagramLoader.get(formation.formationId);
        // A diagram id that no longer resolves is treated like a broken pattern.
        if (diagram == null) {
            interrupt(level, pos, formation);
            return;
        }

        // 每秒檢查陣法完整性（緩衝 20 tick）
        if (gameTime % 20 == 0) {
            // Re-checks the stones using the facing stored at activation. Any mismatch starts the
            // 60-tick self-destruct.
            if (!FormationPatternMatcher.validatePattern(level, pos, diagram, formation.facing)) {
                interrupt(level, pos, formation);
                return;
            }
        }

        // 聚氣陣攝取站 & 其他陣法：每 2 秒重新確認是否仍有足夠的聚氣陣支援。
        // 聚氣陣本身不受影響（自身即供給來源）。
        if (diagram.effect() != FormationEffect.QI_GATHERING && gameTime % 40 == 0) {
            // Gathering arrays are excluded by the check above, so their starved flag never leaves
            // false, and countNearbyGatheringArrays always counts them.
            int required  = getRequiredGatheringArrays(diagram.effect());
            int available = countNearbyGatheringArrays(level, pos);
            // Recomputed both ways, so a formation recovers automatically once enough arrays are
            // active again. Between rechecks the last value holds for up to 39 ticks.
            formation.starved = available < required;
        }

        // 資源不足時只發冷煙雲提示，跳過所有正常效果
        if (formation.starved) {
            // Starved formations emit a puff of smoke every 3 seconds, then return before visuals,
            // physics and cultivation.
            if (gameTime % 60 == 0) {
                Vec3 center = Vec3.atCenterOf(pos);
                level.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 1.0, center.z, 8, 0.4, 0.4, 0.4, 0.02);
            }
            return;
        }

        // 視覺特效（每秒一次）
        if (gameTime % 20 == 0) {
            emitFormationVisuals(level, pos, formation, diagram);
        }

        // 物理效果（天罰每 2 tick，其餘每 5 tick）
        boolean isPhysics = switch (diagram.effect()) {
            // Only these five effects push or damage entities; the rest act only through
            // cultivation.
            case BARRIER, HEAVENLY_PRESSURE, SLAUGHTER, DEMONIC_DEVOURING, SECT_WARD -> true;
            default -> false;
        };
        if (isPhysics) {
            // Heavenly Pressure runs every 2 ticks (10 times a second); the others run every 5 (4
            // times a second). Damage therefore scales with this rate.
            int interval = (diagram.effect() == FormationEffect.HEAVENLY_PRESSURE) ? 2 : 5;
            if (gameTime % interval == 0) {
                applyPhysicsEffects(level, pos, diagram);
            }
        }

        // 修煉效果（每 4 秒 = 80 tick）
        if (gameTime % 80 == 0) {
            // Runs for every effect type. Effects with no case in applyCultivationEffects, such as
            // SLAUGHTER, do nothing here.
            applyCultivationEffects(level, pos, formation, diagram);
        }
    }

    private static void tickInterrupted(ServerLevel level, BlockPos pos, ActiveFormation formation, java.util.Iterator<java.util.Map.Entry<BlockPos, ActiveFormation>> it) {
        // Incremented once per loaded tick, starting from 0 as set by interrupt().
        formation.interruptTicks++;
        // 每 10 tick 一次煙霧
        if (formation.interruptTicks % 10 == 0) {
            // Smoke appears at counts 10, 20, …, 60, six bursts in all, including on the removal
            // tick.
            Vec3 center = Vec3.atCenterOf(pos);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    center.x, center.y + 0.5, center.z, 5, 0.3, 0.3, 0.3, 0.02);
        }
        // 60 tick 後自壞
        if (formation.interruptTicks >= 60) {
            // Removed through the caller's iterator. After this the banner can be activated again.
            it.remove();
        }
    }

    // ============================================================
    // 內部方法
    // ============================================================

    private static void interrupt(ServerLevel level, BlockPos pos, ActiveFormation formation) {
        // The counter is reset so that a fresh 60-tick countdown starts. Once interrupted, a
        // formation never returns to ACTIVE; it can only be removed.
        formation.state = FormationState.INTERRUPTED;
        formation.interruptTicks = 0;
        Vec3 center = Vec3.atCenterOf(pos);
        level.sendParticles(ParticleTypes.EXPLOSION,
                center.x, center.y + 0.5, center.z, 3, 0.5, 0.5, 0.5, 0.01);
    }

    /** 判斷實體是否為陣法主人同方的友方 */
    private static boolean isAlly(net.minecraft.world.entity.LivingEntity entity, ActiveFormation formation) {
        // Only players can be allies, so all mobs, including tamed ones, are treated as hostile by
        // the checks that use this.
        if (entity instanceof Player p) {
            // The owner is always an ally, even with no organization.
            if (p.getUUID().equals(formation.ownerUUID)) return true;
            // With no owner organization, no other player qualifies. This also keeps a null from
            // matching players who have no organization.
            if (formation.ownerOrganization == null) return false;
            QiData d = p.getData(HPAttachments.QI_DATA.get());
            // Compares by reference, so it is true only when both hold the same Organization
            // object.
            return formation.ownerOrganization == d.getOrganization();
        }
        return false;
    }

    /**
     * Dispatches one effect pass. The entity list is gathered from a cube, and each handler then
     * trims it to the radius.
     */
    private static void applyPhysicsEffects(ServerLevel level, BlockPos pos, FormationDiagram diagram) {
        // Looked up again because the handlers need the owner data for isAlly.
        ActiveFormation formation = getFormations(level).get(pos);
        if (formation == null) return;
        int radius = diagram.radius();
        // Computed in double so that large radii square without int overflow.
        double radiusSq = (double) radius * radius;
        // Block cube grown by the radius on every side; it bounds the entity search before the
        // distance tests.
        AABB area = new AABB(pos).inflate(radius);
        Vec3 center = Vec3.atCenterOf(pos);

        switch (diagram.effect()) {
            case BARRIER       -> physicsBarrier(level, center, area, radius, radiusSq, formation);
            case HEAVENLY_PRESSURE -> physicsHeavenlyPressure(level, center, area, radiusSq, formation);
            case SLAUGHTER     -> physicsSlaughter(level, center, area, radiusSq, formation);
            case DEMONIC_DEVOURING -> physicsDemonicDevouring(level, center, area, radiusSq, formation);
            case SECT_WARD     -> physicsSectWard(level, center, area, radiusSq, formation);
            default            -> {}
        }
    }

    // ── 護衛陣 ────────────────────────────────────────────────
    private static void physicsBarrier(ServerLevel level, Vec3 center, AABB area, int radius,
            double radiusSq, ActiveFormation formation) {
        // Barrier: pushes non-allies outward horizontally with a strength that fades toward the
        // edge. Monsters also take damage.
        List<net.minecraft.world.entity.LivingEntity> entities =
                level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, area,
                        net.minecraft.world.entity.LivingEntity::isAlive);
        for (net.minecraft.world.entity.LivingEntity entity : entities) {
            if (isAlly(entity, formation)) continue;
            double dx = entity.getX() - center.x;
            double dz = entity.getZ() - center.z;
            // Horizontal distance only, so the barrier acts like a cylinder within the cube.
            double horizDistSq = dx * dx + dz * dz;
            if (horizDistSq > radiusSq) continue;
            double horizDist = Math.sqrt(horizDistSq);
            // Proximity is 1 at the centre and 0 at the edge. For radius 10 and a horizontal
            // distance of 4, proximity is 0.6.
            double proximity = 1.0 - horizDist / radius;
            // Entities in the outer 5 % are ignored. For radius 10 that is beyond 9.5 blocks.
            if (proximity < 0.05) continue;
            // An entity almost on the centre gets a random direction, so the division below never
            // divides by about zero.
            if (horizDist < 0.1) { dx = level.getRandom().nextDouble() - 0.5; dz = level.getRandom().nextDouble() - 0.5; horizDist = Math.sqrt(dx * dx + dz * dz); }
            // Continuing the example, 0.6 × 3 = 1.8 horizontal push with a 0.3 upward lift.
            double pushStrength = proximity * 3.0;
            double nx = dx / horizDist, nz = dz / horizDist;
            // Replaces the entity's velocity rather than adding to it, so its own movement is
            // overridden.
            entity.setDeltaMovement(nx * pushStrength, proximity * 0.5, nz * pushStrength);
            // Flags the entity so the changed velocity is sent to clients, as with other
            // server-side knockback.
            entity.hurtMarked = true;
            // 4 magic damage every 5 ticks, about 16 per second, to Monster subclasses only.
            if (entity instanceof Monster) entity.hurt(level.damageSources().magic(), 4.0F);
        }
    }

    // ── 壁龕陣 ────────────────────────────────────────────────
    private static void physicsSectWard(ServerLevel level, Vec3 center, AABB area, double radiusSq,
            ActiveFormation formation) {
        // Sect Ward: a sphere measured in 3D from the banner centre. Monsters take heavy damage,
        // non-ally players are thrown out, and all other entities are ignored.
        List<net.minecraft.world.entity.LivingEntity> entities =
                level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, area,
                        net.minecraft.world.entity.LivingEntity::isAlive);
        for (net.minecraft.world.entity.LivingEntity entity : entities) {
            double dx = entity.getX() - center.x;
            double dy = entity.getY() - center.y;
            double dz = entity.getZ() - center.z;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > radiusSq) continue;

            // Monsters are hit whether or not they could be allies, since isAlly never accepts
            // non-players.
            if (entity instanceof Monster) {
                entity.hurt(level.damageSources().magic(), 40.0F);
            } else if (entity instanceof Player && !isAlly(entity, formation)) {
                // A player at the exact centre has no outward direction, so that player is skipped
                // to avoid dividing by zero.
                if (distSq < 0.01) continue;
                double dist = Math.sqrt(distSq);
                // A fixed push, added to the current velocity instead of replacing it, plus 0.4
                // upward and 6 damage.
                double pushStrength = 3.0;
                entity.setDeltaMovement(entity.getDeltaMovement().add(
                        (dx / dist) * pushStrength, 0.4, (dz / dist) * pushStrength));
                entity.hurtMarked = true;
                entity.hurt(level.damageSources().magic(), 6.0F);
            }
        }
    }

    // ── 天罰陣 ────────────────────────────────────────────────
    private static void physicsHeavenlyPressure(ServerLevel level, Vec3 center, AABB area,
            double radiusSq, ActiveFormation formation) {
        // Heavenly Pressure: every non-ally in the sphere is slammed downward, stopped from
        // gliding and from creative flight, then damaged.
        List<net.minecraft.world.entity.LivingEntity> entities =
                level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, area,
                        net.minecraft.world.entity.LivingEntity::isAlive);
        for (net.minecraft.world.entity.LivingEntity entity : entities) {
            if (isAlly(entity, formation)) continue;
            // Straight-line distance to the banner centre, so this range is a sphere.
            double distSq = entity.distanceToSqr(center);
            if (distSq > radiusSq) continue;
            // 強制落地：垂直速度壓到 -0.5 以下
            entity.setDeltaMovement(0, Math.min(entity.getDeltaMovement().y, -0.5), 0);
            // Horizontal speed is zeroed. Vertical speed is at most -0.5, so a faster fall is
            // kept.
            entity.hurtMarked = true;
            // 停止滑翔
            if (entity.isFallFlying()) entity.stopFallFlying();
            // 玩家關閉飛行
            if (entity instanceof net.minecraft.server.level.ServerPlayer sp
                    && sp.getAbilities().flying) {
                // Turning off the ability flag alone is not enough; onUpdateAbilities sends the
                // change to that player's client.
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
            }
            // 8 damage every 2 ticks, about 80 per second.
            entity.hurt(level.damageSources().magic(), 8.0F);
        }
    }

    // ── 屠心陣 ────────────────────────────────────────────────
    private static void physicsSlaughter(ServerLevel level, Vec3 center, AABB area,
            double radiusSq, ActiveFormation formation) {
        // Slaughter: a flat 60 magic damage every 5 ticks to every non-ally in the sphere, with no
        // knockback.
        List<net.minecraft.world.entity.LivingEntity> entities =
                level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, area,
                        net.minecraft.world.entity.LivingEntity::isAlive);
        for (net.minecraft.world.entity.LivingEntity entity : entities) {
            if (isAlly(entity, formation)) continue;
            if (entity.distanceToSqr(center) > radiusSq) continue;
            // The amount a target actually loses depends on how the damage system handles it.
            entity.hurt(level.damageSources().magic(), 60.0F);
        }
    }

    // ── 魔心陣 ────────────────────────────────────────────────
    private static void physicsDemonicDevouring(ServerLevel level, Vec3 center, AABB area,
            double radiusSq, ActiveFormation formation) {
        // The owner is rewarded only while loaded in this level, alive and inside the radius.
        Player owner = level.getPlayerByUUID(formation.ownerUUID);
        boolean ownerPresent = owner != null && owner.isAlive()
                && owner.distanceToSqr(center) <= radiusSq;

        List<net.minecraft.world.entity.LivingEntity> entities =
                level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, area,
                        net.minecraft.world.entity.LivingEntity::isAlive);
        for (net.minecraft.world.entity.LivingEntity entity : entities) {
            if (isAlly(entity, formation)) continue;
            if (entity.distanceToSqr(center) > radiusSq) continue;

            // 80 damage every 5 ticks to every non-ally in range.
            float damage = 80.0F;
            // Decided from health before the hit: a target with 80 or less counts as a kill for
            // the reward, even if armor or other effects let it survive.
            boolean killed = entity.getHealth() <= damage;
            entity.hurt(level.damageSources().magic(), damage);

            // Rewards go to the owner's QiData, not to whoever is standing in the formation.
            if (ownerPresent && killed) {
                QiData d = owner.getData(HPAttachments.QI_DATA.get());
                // Scales with the owner's level. At level 2, each counted kill gives 50 + 40 = 90
                // qi.
                int qiGain = 50 + d.getLevel() * 20;
                d.addQi(qiGain);
                d.addQiPurity(0.001F);
                for (String techId : d.getComprehension().keySet()) {
                    d.addComprehension(techId, 0.0003F);
                }
            }
        }
    }

    /**
     * 修煉效果：對陣法範圍內的玩家施加修煉增益（每 4 秒一次）。
     */
    private static void applyCultivationEffects(ServerLevel level, BlockPos pos, ActiveFormation formation, FormationDiagram diagram) {
        // Cultivation pass every 80 ticks. It computes one multiplier from the chunk's feng shui,
        // then applies the effect's gain to each player in range.
        int r = diagram.radius();
        // int arithmetic here because it is compared with BlockPos.distSqr, and passed on to Seven
        // Star.
        int radiusSq = r * r;
        AABB area = new AABB(pos).inflate(r);

        // 取得該位置所在 chunk 的風水數據
        FengShuiData fsData = FengShuiCalculator.getChunkFengShui(level, pos);
        // A lower harmony spread gives a bigger bonus. 8 gives ×1.5, 20 gives ×1.15, 30 gives
        // ×1.0, and 60 gives ×0.85.
        float divergence = fsData.getHarmonyStdDev();
        // Values from 25 through 50 inclusive keep ×1.0.
        float bonusMult = 1.0f;
        if (divergence < 10f) bonusMult = 1.5f;
        else if (divergence < 25f) bonusMult = 1.15f;
        else if (divergence > 50f) bonusMult = 0.85f;

        // 靈地效果：整體 × 1.5
        boolean inHolyLand = fsData.hasAnyHolyLand();
        // A holy land anywhere in the chunk gives ×1.5 on top of harmony.
        float landBonusMult = inHolyLand ? 1.5f : 1f;

        // Each alive player in the cube is considered; the sphere test follows.
        List<Player> players = level.getEntitiesOfClass(Player.class, area, net.minecraft.world.entity.LivingEntity::isAlive);
        for (Player player : players) {
            // Uses the player's block position, so distance is whole-block and spherical.
            if (player.blockPosition().distSqr(pos) > radiusSq) continue;
            QiData data = player.getData(HPAttachments.QI_DATA.get());
            // A player's own active domain adds ×1.3.
            float domainBonus = data.isDomainActive() ? 1.3f : 1f;
            // The factors multiply. At best that is 1.5 × 1.5 × 1.3 = 2.925; at worst 0.85 with no
            // holy land or domain.
            float effectiveMult = bonusMult * landBonusMult * domainBonus;

            // No isAlly filter here: Qi Gathering, Purification, Verdant Growth, Spirit Communion,
            // Barrier and Seven Star benefit any player in range. Only the Heavenly Pressure and
            // Sect Ward handlers check for allies.
            switch (diagram.effect()) {
                case QI_GATHERING       -> effectQiGathering(player, data, effectiveMult);
                case PURIFICATION       -> effectPurification(player, data, fsData, effectiveMult);
                case VERDANT_GROWTH     -> effectVerdantGrowth(level, pos, player, data, fsData, diagram.radius(), effectiveMult);
                case SPIRIT_COMMUNION   -> effectSpiritCommunion(player, data, effectiveMult);
                case BARRIER            -> effectBarrierAlly(player, data, effectiveMult);
                case SEVEN_STAR         -> effectSevenStar(level, pos, player, data, radiusSq, effectiveMult, formation);
                case HEAVENLY_PRESSURE  -> effectHeavenlyPressureAlly(player, data, effectiveMult, formation);
                case SECT_WARD          -> effectSectWardAlly(player, data, effectiveMult, formation);
                default                 -> {}
            }
        }
    }

    // ── 聚氣陣 ────────────────────────────────────────────────
    private static void effectQiGathering(Player player, QiData data, float effectiveMult) {
        // Rounded to the nearest int. At level 3 and ×1.15, (25 + 30) × 1.15 = 63.25, which gives
        // 63 qi.
        int qiGain = Math.round((25 + data.getLevel() * 10) * effectiveMult);
        data.addQi(qiGain);
        // Purity and comprehension gains are floats scaled by the multiplier, not rounded.
        data.addQiPurity(0.002F * effectiveMult);
        for (String techId : data.getComprehension().keySet()) {
            data.addComprehension(techId, 0.0005F * effectiveMult);
        }
    }

    // ── 淨化陣 ────────────────────────────────────────────────
    private static void effectPurification(Player player, QiData data, FengShuiData fsData, float effectiveMult) {
        // Purification: large purity gain, healing, removal of harmful effects, less demonic
        // invasion, and draining of the chunk's demonic feng shui.
        data.addQiPurity(0.008F * effectiveMult);
        // 4 HP every 4 seconds at ×1.0, scaled by the multiplier.
        player.heal(4.0F * effectiveMult);                // 4 HP/4s
        // A copy is made so that effects can be removed while looping without changing the
        // collection being iterated.
        java.util.ArrayList<MobEffectInstance> effects = new java.util.ArrayList<>(player.getActiveEffects());
        for (MobEffectInstance effect : effects) {
            // Keeps beneficial effects and removes every other active effect.
            if (!effect.getEffect().value().isBeneficial()) {
                player.removeEffect(effect.getEffect());
            }
        }
        // Takes 40 ticks off the demonic invasion timer per pass, floored at 0.
        if (data.getDemonicInvasionTicks() > 0) {
            data.setDemonicInvasionTicks(Math.max(0, data.getDemonicInvasionTicks() - 40));
        }
        // Writes into the shared chunk FengShuiData, so every player in range drains it again.
        // Three players at ×1.0 remove 1.5 per pass.
        if (fsData.getDemonic() > 0f) {
            fsData.applyDelta(FengShuiElement.DEMONIC, -0.5f * effectiveMult);
        }
        // At level 5 and ×1.0: 15 + 30 = 45 qi.
        int qiGain = Math.round((15 + data.getLevel() * 6) * effectiveMult);
        data.addQi(qiGain);
    }

    // ── 護衛陣 ────────────────────────────────────────────────
    private static void effectBarrierAlly(Player player, QiData data, float effectiveMult) {
        // Barrier cultivation gives a small qi and healing to every player in range. The physics
        // pass is the part that tells allies from others.
        int qiGain = Math.round((10 + data.getLevel() * 4) * effectiveMult);
        data.addQi(qiGain);
        player.heal(1.0F * effectiveMult);
    }

    // ── 七星陣 ────────────────────────────────────────────────
    private static void effectSevenStar(ServerLevel level, BlockPos pos, Player player,
            QiData data, int radiusSq, float effectiveMult, ActiveFormation formation) {
        // Seven Star gives each player qi and comprehension, then strikes the monsters around the
        // banner once for that player.
        int qiGain = Math.round((15 + data.getLevel() * 6) * effectiveMult);
        data.addQi(qiGain);
        for (String techId : data.getComprehension().keySet()) {
            data.addComprehension(techId, 0.001F * effectiveMult);
        }
        // Inflating by the square root of radiusSq restores the radius. The search runs again for
        // each player in range.
        List<net.minecraft.world.entity.LivingEntity> monsters =
                level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                        new AABB(pos).inflate(Math.sqrt(radiusSq)),
                        e -> e instanceof Monster && e.isAlive());
        for (net.minecraft.world.entity.LivingEntity target : monsters) {
            // The monster strike is repeated for each player in range, so two players double the
            // damage and the push.
            if (target.blockPosition().distSqr(pos) > radiusSq) continue;
            target.hurt(level.damageSources().magic(), 10.0F * effectiveMult);
            // The push direction is measured from the banner block's corner coordinates, not its
            // centre.
            double dx = target.getX() - pos.getX();
            double dz = target.getZ() - pos.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Monsters within 0.1 horizontally are damaged but not pushed, which avoids dividing
            // by about zero.
            if (dist > 0.1) {
                target.push(dx / dist * 1.5, 0.3, dz / dist * 1.5);
                target.hurtMarked = true;
            }
        }
    }

    // ── 通靈陣 ────────────────────────────────────────────────
    private static void effectSpiritCommunion(Player player, QiData data, float effectiveMult) {
        // Comprehension gain grows with level. At level 5 and ×1.0, 0.005 + 0.005 = 0.01 per
        // technique.
        float compGain = (0.005F + data.getLevel() * 0.001F) * effectiveMult;
        for (String techId : data.getComprehension().keySet()) {
            data.addComprehension(techId, compGain);
        }
        data.addQiPurity(0.005F * effectiveMult);
        int qiGain = Math.round((35 + data.getLevel() * 12) * effectiveMult);
        data.addQi(qiGain);
        // Meditating players receive each gain a second time. At level 5 and ×1.0 that is 95 qi
        // twice, 190 qi in all.
        if (data.isMeditating()) {
            for (String techId : data.getComprehension().keySet()) {
                data.addComprehension(techId, compGain); // 冥想加成
            }
            data.addQiPurity(0.005F * effectiveMult);
            data.addQi(qiGain);
        }
    }

    // ── 壁龕陣 ────────────────────────────────────────────────
    private static void effectSectWardAlly(Player player, QiData data, float effectiveMult, ActiveFormation formation) {
        if (!isAlly(player, formation)) return;
        player.heal(2.0F * effectiveMult);
        int qiGain = Math.round((20 + data.getLevel() * 8) * effectiveMult);
        data.addQi(qiGain);
    }

    // ── 聚靈陣 ────────────────────────────────────────────────
    /**
     * 聚靈陣效果：
     * 1. 治癒玩家。
     * 2. chunk 風水各元素向五行平均值校準。
     * 3. 範圍內隨機地表方塊施加數次骨粉效果。
     */
    private static void effectVerdantGrowth(ServerLevel level, BlockPos pos, Player player,
            QiData data, FengShuiData fsData, int radius, float effectiveMult) {
        // Every player in range heals, and each one runs the chunk's feng shui step and its own
        // bonemeal attempts.
        player.heal(2.0F * effectiveMult);
        // 風水自然校準：每個元素向 5 元平均值漸移
        float avg = fsData.getTotal() / 5f;
        // avg is the total divided by five. Each WU_XING element more than 1 away from avg moves 5
        // % of the gap, times the multiplier. With avg 20 and an element at 30, diff is -10,
        // giving -0.5 at ×1.0.
        for (FengShuiElement e : FengShuiElement.WU_XING) {
            float cur = fsData.get(e);
            float diff = avg - cur;
            if (Math.abs(diff) > 1f) fsData.applyDelta(e, diff * 0.05f * effectiveMult);
        }
        // 推進範圍內隨機地表方塊的生長（次數隨效果倍率增加）
        int growthTicks = 3 + (int)(2 * effectiveMult);
        // Attempts are 3 + (int)(2 × mult): 5 at ×1.0 and 8 at ×2.925. Each attempt picks one
        // random column.
        for (int i = 0; i < growthTicks; i++) {
            // Uniform over [x − r, x + r] on each axis, which is a square, so corners beyond the
            // circular radius can grow too.
            int rx = pos.getX() + level.getRandom().nextInt(radius * 2 + 1) - radius;
            int rz = pos.getZ() + level.getRandom().nextInt(radius * 2 + 1) - radius;
            // Only the block at the heightmap height of that column is tried, so plants under
            // cover or below the surface are never reached.
            int ry = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, rx, rz);
            BlockPos cropPos = new BlockPos(rx, ry, rz);
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(cropPos);
            // Bonemeal is applied only where the block accepts it; other picks are wasted
            // attempts.
            if (state.getBlock() instanceof net.minecraft.world.level.block.BonemealableBlock bonemealable
                    && bonemealable.isValidBonemealTarget(level, cropPos, state)) {
                bonemealable.performBonemeal(level, level.getRandom(), cropPos, state);
            }
        }
    }

    // ── 天罰陣 ────────────────────────────────────────────────
    /** 友方玩家：獲得 qi（× 效果倍率）。 */
    private static void effectHeavenlyPressureAlly(Player player, QiData data, float effectiveMult, ActiveFormation formation) {
        // Non-ally players inside the pressure zone get nothing here. The physics pass is already
        // hurting them.
        if (!isAlly(player, formation)) return;
        // At level 4 and ×1.0: 50 + 60 = 110 qi.
        int qiGain = Math.round((50 + data.getLevel() * 15) * effectiveMult);
        data.addQi(qiGain);
    }

    // ============================================================
    // 視覺特效
    // ============================================================

    private static void emitFormationVisuals(ServerLevel level, BlockPos pos, ActiveFormation formation, FormationDiagram diagram) {
        // Drawn once a second: a core column, beams to each pattern stone, a ground ring, plus
        // extras for some effects.
        ParticleOptions particle = getFormationParticle(diagram.effect());
        Vec3 coreCenter = Vec3.atCenterOf(pos);

        // 核心光柱：向上噴發的粒子流
        for (int y = 0; y < 3; y++) {
            // Three bursts stacked at 0.5, 1.0 and 1.5 above the banner centre.
            level.sendParticles(particle,
                    coreCenter.x, coreCenter.y + 0.5 + y * 0.5, coreCenter.z,
                    2, 0.08, 0.15, 0.08, 0.005);
        }

        // 護陣/壁龕：頂部向內聚攏的魂粒子傘
        if (diagram.effect() == FormationEffect.BARRIER
                || diagram.effect() == FormationEffect.SECT_WARD) {
            // Eight soul particles on a 0.6-block circle, 0.8 above the centre.
            for (int i = 0; i < 8; i++) {
                double angle = 2.0 * Math.PI * i / 8.0;
                level.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.SOUL,
                        coreCenter.x + Math.cos(angle) * 0.6,
                        coreCenter.y + 0.8,
                        coreCenter.z + Math.sin(angle) * 0.6,
                        1, 0.02, 0.1, 0.02, 0.002);
            }
        }

        // 涵核線：核心 → 每個陣石的能量光束（沿路徑散佈粒子模擬流動）
        for (FormationDiagram.DiagramEntry entry : diagram.positions()) {
            // Diagram offsets are rotated by the stored facing, so beams reach the stones that
            // were actually matched.
            BlockPos rotatedOffset = FormationPatternMatcher.rotate(entry.asOffset(), formation.facing);
            BlockPos blockWorldPos = pos.offset(rotatedOffset);
            Vec3 blockCenter = Vec3.atCenterOf(blockWorldPos);

            // 兩點之間：按密度沿線散佈粒子（微弧形）
            double dist = coreCenter.distanceTo(blockCenter);
            // About two points per block, with at least four. A stone 3.2 blocks away gets 6
            // steps, which is 7 points with both ends included.
            int steps = Math.max(4, (int)(dist * 2));
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps;
                // 微弧形：sin 鼓起中點
                double px = coreCenter.x + (blockCenter.x - coreCenter.x) * t;
                // Height bulges by up to 0.3 at the midpoint, giving a slight arc.
                double py = coreCenter.y + 0.6 + Math.sin(t * Math.PI) * 0.3;
                double pz = coreCenter.z + (blockCenter.z - coreCenter.z) * t;
                level.sendParticles(particle, px, py, pz, 1, 0.02, 0.02, 0.02, 0.005);
            }

            // 陣石閃爍
            level.sendParticles(particle,
                    blockCenter.x, blockCenter.y + 0.3, blockCenter.z,
                    3, 0.05, 0.3, 0.05, 0.008);
        }

        // 地面邊界線（基礎圓形）
        int r = diagram.radius();
        // One point per half-block of radius, clamped to 16–48. Radius 5 gives 16 and radius 30
        // gives 48.
        int ringPoints = Math.min(48, Math.max(16, r * 2));
        for (int i = 0; i < ringPoints; i++) {
            double angle = 2.0 * Math.PI * i / ringPoints;
            double rx = coreCenter.x + Math.cos(angle) * r;
            double rz = coreCenter.z + Math.sin(angle) * r;
            level.sendParticles(particle, rx, coreCenter.y + 0.3, rz, 1, 0.05, 0.3, 0.05, 0.01);
        }

        // 護陣：3D 球體波紋（垂直切片）
        if (diagram.effect() == FormationEffect.BARRIER && r > 4) {
            // Only radii above 4 get the sphere outline.
            int rings = 5; // 垂直層數
            for (int ring = 0; ring < rings; ring++) {
                // Polar angles at 30°, 60°, 90°, 120° and 150°. The middle ring lies at the
                // centre's height with the full radius.
                double phi = Math.PI * (ring + 1) / (rings + 1);
                double ringRadius = r * Math.sin(phi);
                double ringY = coreCenter.y + r * Math.cos(phi);
                // At least 8 points, otherwise 1.5 per block of ring radius, truncated.
                int pts = Math.max(8, (int)(ringRadius * 1.5));
                for (int i = 0; i < pts; i++) {
                    double angle = 2.0 * Math.PI * i / pts;
                    level.sendParticles(
                            net.minecraft.core.particles.ParticleTypes.SOUL,
                            coreCenter.x + Math.cos(angle) * ringRadius,
                            ringY,
                            coreCenter.z + Math.sin(angle) * ringRadius,
                            1, 0.02, 0.02, 0.02, 0.001);
                }
            }
        }

        // 壁龕：獨立內圈標記（說明壁龕與護陣不同）
        if (diagram.effect() == FormationEffect.SECT_WARD && r > 4) {
            // A second ring 2 blocks inside the edge. For r = 10 it has (8) × 2 = 16 points,
            // clamped to 12–36.
            int innerRing = Math.min(36, Math.max(12, (r - 2) * 2));
            for (int i = 0; i < innerRing; i++) {
                double angle = 2.0 * Math.PI * i / innerRing;
                double rx = coreCenter.x + Math.cos(angle) * (r - 2);
                double rz = coreCenter.z + Math.sin(angle) * (r - 2);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                        rx, coreCenter.y + 0.5, rz, 1, 0.03, 0.2, 0.03, 0.005);
            }
        }

        // 天罰：天空重壓指示線（範圍感應環）
        if (diagram.effect() == FormationEffect.HEAVENLY_PRESSURE) {
            // Rings start at 4 blocks and are spaced 5 apart while within the radius. For r = 20:
            // 4, 9, 14 and 19.
            for (int ring = 4; ring <= r; ring += 5) {
                // Two points per block, clamped to 8–24. Ring 4 gets 8 and ring 14 gets 24.
                int pts = Math.min(24, Math.max(8, ring * 2));
                for (int i = 0; i < pts; i++) {
                    double angle = 2.0 * Math.PI * i / pts;
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                            coreCenter.x + Math.cos(angle) * ring,
                            coreCenter.y + 0.4,
                            coreCenter.z + Math.sin(angle) * ring,
                            1, 0.1, 0.05, 0.1, 0.002);
                }
            }
        }

        // 聚靈陣：草木生長指示（植物符文）
        if (diagram.effect() == FormationEffect.VERDANT_GROWTH) {
            // Twelve clusters on a circle at 60 % of the radius.
            for (int i = 0; i < 12; i++) {
                double angle = 2.0 * Math.PI * i / 12.0;
                double r2 = r * 0.6;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                        coreCenter.x + Math.cos(angle) * r2,
                        coreCenter.y + 0.5,
                        coreCenter.z + Math.sin(angle) * r2,
                        2, 0.3, 0.3, 0.3, 0.01);
            }
        }

        // 通靈陣：靈魂守護圖騰
        if (diagram.effect() == FormationEffect.SPIRIT_COMMUNION) {
            // Six clusters at half the radius, 1.5 blocks up.
            for (int i = 0; i < 6; i++) {
                double angle = 2.0 * Math.PI * i / 6.0;
                double r2 = r * 0.5;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                        coreCenter.x + Math.cos(angle) * r2,
                        coreCenter.y + 1.5,
                        coreCenter.z + Math.sin(angle) * r2,
                        3, 0.2, 0.5, 0.2, 0.02);
            }
        }
    }

    private static ParticleOptions getFormationParticle(FormationEffect effect) {
        // This switch expression must cover every FormationEffect, so any new effect needs a
        // particle here.
        return switch (effect) {
            case QI_GATHERING   -> ParticleTypes.ENCHANT;
            case PURIFICATION   -> ParticleTypes.END_ROD;
            case VERDANT_GROWTH -> ParticleTypes.COMPOSTER;
            case SPIRIT_COMMUNION -> ParticleTypes.ENCHANT;
            case BARRIER        -> ParticleTypes.SOUL;
            case SEVEN_STAR     -> ParticleTypes.CRIT;
            case HEAVENLY_PRESSURE -> ParticleTypes.SOUL_FIRE_FLAME;
            case SLAUGHTER      -> ParticleTypes.DAMAGE_INDICATOR;
            case DEMONIC_DEVOURING -> ParticleTypes.SCULK_SOUL;
            case SECT_WARD      -> ParticleTypes.SOUL;
        };
    }

    // ============================================================
    // 全域清除
    // ============================================================

    public static void clearAll() {
        // 每個 ServerLevel 的陣法隨 DataStorage 自動存讀，無需手動清除
    }

    /**
     * Goes through getOrCreateFormations, so the emptied map is marked dirty and the clearing is
     * saved.
     */
    public static void clearLevel(net.minecraft.world.level.Level level) {
        if (level instanceof ServerLevel serverLevel) {
            getOrCreateFormations(serverLevel).clear();
        }
    }

    // ============================================================
    // 聚氣陣攝取站 helpers
    // ============================================================

    /**
     * 攝取站規則：每座目標陣法需要多少座「範圍內且狀態為 ACTIVE」的聚氣陣才能啟動與維持。
     */
    private static int getRequiredGatheringArrays(FormationEffect effect) {
        // Support rule for activation and for the periodic starvation check. It must cover every
        // FormationEffect.
        return switch (effect) {
            case QI_GATHERING                    -> 0; // 聚氣陣自身就是供給來源
            case PURIFICATION, VERDANT_GROWTH    -> 1; // 淨化 / 聚靈
            case SPIRIT_COMMUNION                -> 2; // 通靈
            case BARRIER, SEVEN_STAR             -> 3; // 護陣 / 七星
            case HEAVENLY_PRESSURE, SLAUGHTER    -> 5; // 天罰 / 屠心（大陣）
            case DEMONIC_DEVOURING               -> 8; // 魔心
            case SECT_WARD                       -> 20; // 壁龕：宗門級陣法
        };
    }

    /**
     * 計算 {@code formationPos} 範圍內狀態為 {@link FormationState#ACTIVE} 且效果為 {@code QI_GATHERING} 的陣法數量。
     *
     * <p>只計算真正 <b>運作中</b> 的聚氣陣；被打斷的聚氣陣不算入。
     * 範圍判斷使用「聚氣陣中心點 → 目標陣法中心」距離 ≤ 聚氣陣半徑。</p>
     *
     * @param level          當前世界
     * @param formationPos   目標陣法中心位置
     * @return 範圍內運作中的聚氣陣數量
     */
    private static int countNearbyGatheringArrays(net.minecraft.world.level.Level level, BlockPos formationPos) {
        // Reads without marking dirty. An empty or non-server level yields 0.
        Map<BlockPos, ActiveFormation> levelMap = getFormations(level);
        if (levelMap.isEmpty()) return 0;
        int count = 0;
        for (Map.Entry<BlockPos, ActiveFormation> entry : levelMap.entrySet()) {
            ActiveFormation f = entry.getValue();
            // Starved status is not checked, but gathering arrays never become starved, so any
            // ACTIVE one counts.
            if (f.state != FormationState.ACTIVE) continue;
            FormationDiagram diag = FormationDiagramLoader.get(f.formationId);
            if (diag == null || diag.effect() != FormationEffect.QI_GATHERING) continue;
            // 目標陣法必須在聚氣陣的半徑內
            if (entry.getKey().distSqr(formationPos) <= (double) diag.radius() * diag.radius()) {
                count++;
            }
        }
        return count;
    }
}
