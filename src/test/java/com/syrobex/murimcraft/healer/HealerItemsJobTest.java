package com.syrobex.murimcraft.healer;

import static com.syrobex.murimcraft.ItemUse.LAST;
import static com.syrobex.murimcraft.ItemUse.use;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class HealerItemsJobTest {

    @Test
    void injuryPillIsRefusedWhenHealthyAndCuresAnInjury() {
        ServerPlayer p = player("it_injured");
        ItemStack pills = new ItemStack(HealerItems.INTERNAL_INJURY_PILL.get(), 2);
        use(p, pills);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertEquals(2, pills.getCount());
        InternalInjury.inflict(p, 0.5F, System.currentTimeMillis(), InjuryRules.DEFAULT);
        assertTrue(InternalInjury.active(p, System.currentTimeMillis()));
        String out = seen(() -> {
            LAST[0] = pills.use(p.level(), p, InteractionHand.MAIN_HAND);
            pills.finishUsingItem(p.level(), p);
        });
        assertTrue(out.contains("[to it_injured] murimcraft.injury.cured.pill"), out);
        assertFalse(InternalInjury.active(p, System.currentTimeMillis()));
        assertEquals(1, pills.getCount());
    }

    @Test
    void medicalNoteRaisesMasteryByOneAndIsUsedUp() {
        ServerPlayer p = player("it_note");
        int before = HealerAttachments.mastery(p).mastery();
        ItemStack notes = new ItemStack(HealerItems.MEDICAL_NOTE.get(), 2);
        String out = use(p, notes);
        assertTrue(out.contains("[overlay to it_note] murimcraft.healer.note.studied"), out);
        assertEquals(before + 1, HealerAttachments.mastery(p).mastery());
        assertEquals(1, notes.getCount());
    }
}
