package com.syrobex.murimcraft.tang;

import static com.syrobex.murimcraft.ItemUse.LAST;
import static com.syrobex.murimcraft.ItemUse.use;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class TangItemsJobTest {

    @Test
    void mechanismCaseRepeaterSpendsABoltAndChargeAndShiftCyclesTheMode() {
        ServerPlayer p = player("it_mechanism");
        ItemStack kit = new ItemStack(MurimItems.MECHANISM_CASE.get());
        MechanismState fresh = MechanismKit.state(kit);
        assertEquals(MechanismState.Mode.REPEATER, fresh.selected());
        use(p, kit);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertEquals(fresh.charge(), MechanismKit.state(kit).charge());
        ItemStack bolts = new ItemStack(MurimItems.MECHANISM_BOLT.get(), 1);
        p.getInventory().setItem(8, bolts);
        use(p, kit);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(bolts.isEmpty());
        assertEquals(fresh.charge() - 2, MechanismKit.state(kit).charge());
        p.setShiftKeyDown(true);
        use(p, kit);
        p.setShiftKeyDown(false);
        assertEquals(MechanismState.Mode.REPEATER.next(), MechanismKit.state(kit).selected());
    }
}
