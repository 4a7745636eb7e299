/*
 * Puts a living entity to sleep at pos. When the block there is a bed it uses the vanilla bed
 * path; otherwise it sets the pose and position directly.
 */
package com.syrobex.murimcraft;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.phys.Vec3;

public final class SleepCompat {
    private SleepCompat() {}

    public static void startSleeping(LivingEntity entity, BlockPos pos) {
        if (entity.level().getBlockState(pos).getBlock() instanceof AbstractBedBlock) {
            entity.startSleeping(pos);
            // If the vanilla call did not leave the entity sleeping, the manual path below runs,
            // even on a bed.
            if (entity.isSleeping()) return;
        }
        if (entity.isPassenger()) entity.stopRiding();
        entity.setPose(Pose.SLEEPING);
        // Centres the entity on the block and raises it 0.6875, which is 11/16 of a block.
        entity.setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        entity.setSleepingPos(pos);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.needsSync = true;
    }
}
