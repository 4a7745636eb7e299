package com.syrobex.murimcraft.founding;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FoundingItemsJobTest {
    @Test
    void sectCoreIsRefusedToAFounderWithoutAMethodAndKept() {
        ServerPlayer p = player("it_core");
        ItemStack core = new ItemStack(SectCores.CORE_ITEM.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, core);
        BlockPos ground = p.blockPosition().offset(2, -1, -3);
        InteractionResult[] r = new InteractionResult[1];
        String out = seen(() -> r[0] = core.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
        assertEquals(InteractionResult.FAIL, r[0]);
        assertTrue(out.contains("[to it_core] murimcraft.found.method"), out);
        assertEquals(1, core.getCount());
        assertTrue(p.level().getBlockState(ground.above()).canBeReplaced());
    }
}
