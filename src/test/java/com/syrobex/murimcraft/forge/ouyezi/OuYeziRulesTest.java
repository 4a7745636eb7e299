/*
 * Covers Ou Yezi's pure rules and one live encounter. The rules are moon numbers from days, the
 * vintage drawn for a moon, and the chance of appearing. The live part has a player offer aged
 * wine, then, while sneaking, offer heart metal backed by a full tael bag, which leaves a
 * commission naming that metal.
 */
package com.syrobex.murimcraft.forge.ouyezi;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TaelBagItem;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class OuYeziRulesTest {

    @Test
    void moonGroupsEightDaysFlooringNegatives() {
        // Days are grouped in eights with floor division: day 15 is moon 1, day 7 is moon 0, and
        // day −1 is moon −1 rather than 0.
        assertEquals(1, OuYeziRules.moon(15));
        assertEquals(0, OuYeziRules.moon(7));
        assertEquals(-1, OuYeziRules.moon(-1));
    }

    @Test
    void vintageStaysInItsRangeAndIsStable() {
        OuYeziRules r = OuYeziRules.DEFAULT;
        // For forty moons around zero and a negative seed, the vintage must stay within 6 to 13
        // and repeat exactly when asked again.
        for (long moon = -20; moon < 20; moon++) {
            int v = r.vintage(-123456789L, moon);
            assertTrue(v >= 6 && v < 14);
            assertEquals(v, r.vintage(-123456789L, moon));
        }
    }

    @Test
    void chanceZeroNeverAppearsAndOneAlwaysDoes() {
        // The two rule sets differ only in their first value, the appearance chance. Over 50 days,
        // a chance of 0 never appears and 1 always does.
        OuYeziRules never = new OuYeziRules(0f, 5, 12, 48, 6, 8, 3, 12);
        OuYeziRules always = new OuYeziRules(1f, 5, 12, 48, 6, 8, 3, 12);
        for (long day = 0; day < 50; day++) {
            assertFalse(never.appears(99L, 3L, day));
            assertTrue(always.appears(99L, 3L, day));
        }
    }
    @Test
    void ouYeziFavoursAnAgedWineAndTakesACommissionOnTheHeartMetal() {
        ServerPlayer p = player("oy_patron");
        ServerLevel level = p.level();
        SectVillager him = OuYezi.spawn(level, p.blockPosition().east(2));
        ItemStack wine = new ItemStack(AlchemyItems.DEMONIC_ALE.get());
        // The 100 marked on the wine comes back as the argument of the good-wine message.
        OuYezi.markAged(wine, 100);
        p.setItemInHand(InteractionHand.MAIN_HAND, wine);
        String out = seen(() -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, him)));
        assertTrue(out.contains("murimcraft.ou_yezi.wine.good[100]"), out);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RareMetals.MYRIAD_COLD_IRON.get(), 2));
        p.getInventory().add(new ItemStack(RareMetals.COLD_IRON_INGOT.get(), 2));
        ItemStack bag = new ItemStack(MurimItems.TAEL_BAG.get());
        TaelBagItem.set(bag, TaelBagItem.MAX);
        p.getInventory().add(bag);
        // The second interaction is made while sneaking, and the flag is cleared right after it.
        p.setShiftKeyDown(true);
        out = seen(() -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, him)));
        p.setShiftKeyDown(false);
        assertTrue(out.contains("murimcraft.ou_yezi.commission.taken"), out);
        // The commission is read from the server-wide OuYeziWander state and records the myriad
        // cold iron held in hand as its material.
        assertEquals(Identifier.fromNamespaceAndPath("murimcraft", "myriad_cold_iron"),
                OuYeziWander.get(level.getServer()).commission().material());
    }
}
