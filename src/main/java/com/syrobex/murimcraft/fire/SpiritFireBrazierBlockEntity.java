/*
 * Stores the brazier's burn deadline as an absolute game time, saved and loaded under "lit_until",
 * and derives the ticks left from it. A missing value loads as 0, which reads as cold. extend is
 * called from the block when fuel is added, and ticksLeft serves its tick and its messages.
 */
package com.syrobex.murimcraft.fire;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * 灵火炉实体 · 记录燃烧截止的 game-time(随存档保存)。
 */
public final class SpiritFireBrazierBlockEntity extends BlockEntity {

    /** 烧到此 game-time 为止;≤ 现在 = 冷炉。*/
    private long litUntil;

    public SpiritFireBrazierBlockEntity(BlockPos pos, BlockState state) {
        super(FireBlocks.BRAZIER_TYPE.get(), pos, state);
    }

    public int ticksLeft(long now) {
        // Once the deadline has passed this returns 0, never a negative value.
        return (int) Math.max(0, litUntil - now);
    }

    /** 续燃 · 截止 = max(现在, 原截止) + add,封顶 now + cap。返回剩余刻数。*/
    int extend(long now, int add, int cap) {
        // With now 1000, a deadline of 1500, add 1800 and cap 36000, the result is 3300; an
        // expired deadline of 500 restarts from now, giving 2800; the sum never exceeds now + cap.
        litUntil = Math.min(now + cap, Math.max(now, litUntil) + add);
        // The entity is marked changed so the new deadline is saved.
        setChanged();
        return ticksLeft(now);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putLong("lit_until", litUntil);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        litUntil = in.getLongOr("lit_until", 0L);
    }
}
