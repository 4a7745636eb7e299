/*
 * explode runs its steps in a fixed order: falloff damage to each living entity in range, a
 * MassHits.blast call with the same centre, radius and peak damage, particles and sound, and only
 * then the block stage. The effects always play, even when the block damage mode is NONE and the
 * method returns 0 without touching any block.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.aftermath.BlockDamageMode;
import com.syrobex.murimcraft.aftermath.BlockModes;
import com.syrobex.murimcraft.aftermath.MurimAftermath;
import com.syrobex.murimcraft.war.MassHits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Explosion of a pill furnace: falloff damage to living entities nearby, then blocks around
 * the furnace are broken according to the owner's block damage mode.
 */
public final class FurnaceBlast {
    private FurnaceBlast() {}

    public static final float RADIUS     = 4f;
    public static final float MAX_DAMAGE = 12f;
    public static final int   BLOCK_RADIUS = 2;
    public static final Identifier TECHNIQUE =
            Identifier.fromNamespaceAndPath("murimcraft", "pill_furnace_explosion");

    public static int explode(ServerLevel level, BlockPos pos, @Nullable Entity owner) {
        Vec3 c = Vec3.atCenterOf(pos);

        // Damage falls off linearly with distance from the furnace centre.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos).inflate(RADIUS))) {
            // Distance is measured from the middle of the entity's bounding box, not its feet, to
            // the block centre.
            double d = e.position().add(0, e.getBbHeight() / 2, 0).distanceTo(c);
            // The entity query is a cube reaching 4 blocks past each face of the furnace block,
            // and this check cuts it down to a sphere of RADIUS.
            if (d > RADIUS) continue;
            // Linear falloff, for example d = 1 gives 12 × 0.75 = 9 and d = 3 gives 3.
            float dmg = (float) (MAX_DAMAGE * (1 - d / RADIUS));
            if (dmg > 0.01f) e.hurt(level.damageSources().explosion(null, null), dmg);
        }

        MassHits.blast(level, c, RADIUS, MAX_DAMAGE);

        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.5, c.z, 24, 0.6, 0.6, 0.6, 0.05);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 3.0f, 1.0f);

        BlockDamageMode mode = BlockModes.effective(level, owner, TECHNIQUE);
        if (mode == BlockDamageMode.NONE) return 0;
        List<BlockPos> area = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(
                pos.offset(-BLOCK_RADIUS, -BLOCK_RADIUS, -BLOCK_RADIUS),
                pos.offset( BLOCK_RADIUS,  BLOCK_RADIUS,  BLOCK_RADIUS))) {
            if (p.equals(pos)) continue;
            // This keeps offsets whose squared distance is at most 5, such as (2,1,0) but not
            // (2,1,1) or (2,2,0), which gives 56 positions around the furnace. betweenClosed hands
            // back one reused mutable position, so each kept entry is copied.
            if (p.distSqr(pos) <= BLOCK_RADIUS * BLOCK_RADIUS + 1) area.add(p.immutable());
        }
        return MurimAftermath.blast(level, area, mode, owner, 90);
    }
}
