/*
 * Exercises the gear menu and its GearScreen across server and client. The client asks the server
 * to open the menu, the server opens a GearMenu, and the client screen is built over its own copy
 * of the menu. Slot clicks are then sent through ScreenDriver and checked against the server
 * player's inventory, carried stack, stats and armour. Menu slot numbers follow the layout: gear
 * slots sit at their GearSlot ordinals, inventory indexes 9, 10 and 11 are menu slots 8, 9 and 10,
 * and each later main slot follows by one.
 */
package com.syrobex.murimcraft.client.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.forge.ArmourItems;
import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.gear.GearItems;
import com.syrobex.murimcraft.gear.GearMenu;
import com.syrobex.murimcraft.gear.GearMenus;
import com.syrobex.murimcraft.gear.GearSlot;
import com.syrobex.murimcraft.gear.GearStat;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.registries.DeferredItem;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void theGearOpenRequestOpensTheServersGearMenuAndItsRegisteredScreenWhichShowsANeutralLoadWithNothingWorn() {
        ServerPlayer player = ScreenDriver.client("sc_gear");
        ScreenDriver.open(null);
        // The open request goes straight to the server, so by the next line the server player's
        // containerMenu is already the gear menu.
        ClientPacketDistributor.sendToServer(new GearMenus.Open());
        assertInstanceOf(GearMenu.class, player.containerMenu);
        // The client builds the registered screen around its own copy of the menu.
        GearScreen gear = assertInstanceOf(GearScreen.class, ScreenDriver.current());
        assertSame(Minecraft.getInstance().player.containerMenu, gear.getMenu());
        String shown = ScreenDriver.text(gear);
        // With nothing worn, the load reads ±0% and the worn list shows its none line.
        assertTrue(shown.contains("murimcraft.gear.panel.load[±0%]"), shown);
        assertTrue(shown.contains("murimcraft.gear.panel.none"), shown);
        ScreenDriver.open(null);
    }

    /** Opens the gear screen for the player with the stack in its first main inventory slot (menu slot 8). */
    private static GearScreen open(ServerPlayer p, ItemStack stack) {
        ScreenDriver.tick(); // what the server sent the client before is handled first
        ScreenDriver.open(null);
        p.getInventory().setItem(9, stack);
        ClientPacketDistributor.sendToServer(new GearMenus.Open());
        return assertInstanceOf(GearScreen.class, ScreenDriver.current());
    }

    @Test
    void aJadeRingClickedIntoARingSlotIsWornAndRaisesItsStatAndEachTreasureFitsItsSlot() {
        ServerPlayer p = ScreenDriver.client("sc_gear_ring");
        GearScreen gear = open(p, new ItemStack(GearItems.JADE_RING.get()));
        // The stat starts at zero, so any rise comes from the ring.
        assertEquals(0F, Gear.stat(p, GearStat.QI_REGEN));
        // The first click picks the ring up from menu slot 8, and the second drops it into the
        // first ring slot, whose menu index is its GearSlot ordinal.
        ScreenDriver.clickSlot(gear, 8, false);
        ScreenDriver.clickSlot(gear, GearSlot.RING_1.ordinal(), false);
        assertTrue(p.getInventory().getItem(9).isEmpty(), "the ring is taken");
        assertTrue(Gear.stat(p, GearStat.QI_REGEN) > 0F, "the worn ring's stat rises");
        // Each treasure is paired with the slot it must fit, and the rings are checked against the
        // second ring slot.
        Map<DeferredItem<?>, GearSlot> fits = Map.of(GearItems.QUILTED_INNER_GARMENT, GearSlot.INNER_GARMENT,
                GearItems.IRON_THREAD_VEST, GearSlot.INNER_GARMENT, GearItems.HEAVENLY_SILK_VEST, GearSlot.INNER_GARMENT,
                GearItems.JADE_PENDANT, GearSlot.PENDANT, GearItems.WHITE_JADE_PENDANT, GearSlot.PENDANT,
                GearItems.CALM_HEART_PENDANT, GearSlot.PENDANT, GearItems.WIND_RING, GearSlot.RING_2,
                GearItems.JADE_RING, GearSlot.RING_2, GearItems.MERIDIAN_RING, GearSlot.RING_2);
        // mayPlace is asked of the client's copy of the menu.
        fits.forEach((item, slot) -> assertTrue(gear.getMenu().getSlot(slot.ordinal()).mayPlace(new ItemStack(item.get())), item.getId() + " fits " + slot));
        ScreenDriver.open(null);
    }

    @Test
    void aWornMountainPatternArmourWeighsOnTheLoadLineAndGivesItsArmourWhichGoesWhenItIsTakenOut() {
        ServerPlayer p = ScreenDriver.client("sc_gear_armour");
        // Each pass reopens the screen with a fresh armour piece and takes it out a different way:
        // shift-click first, then a plain click.
        for (boolean shift : new boolean[] {true, false}) {
            GearScreen gear = open(p, new ItemStack(ArmourItems.MOUNTAIN_PATTERN_ARMOUR.get()));
            ScreenDriver.clickSlot(gear, 8, false);
            ScreenDriver.clickSlot(gear, 5, false); // the armour column's chest slot
            // Worn, the armour adds 60% to the load and 8 armour points.
            assertTrue(ScreenDriver.text(gear).contains("murimcraft.gear.panel.load[+60%]"), ScreenDriver.text(gear));
            assertEquals(8, p.getArmorValue());
            ScreenDriver.clickSlot(gear, 5, shift); // taken out: quick-moved to the inventory, or picked up
            // Either way, taking it out of the chest slot drops the armour back to 0.
            assertEquals(0, p.getArmorValue(), shift ? "shift-clicked out" : "picked up");
        }
        ScreenDriver.open(null);
    }

    @Test
    void aVestCarriedOntoTheSeatedInnerGarmentSwapsWithItWhileAStoneCarriedOntoItStaysCarried() {
        ServerPlayer p = ScreenDriver.client("sc_gear_swap");
        int inner = GearSlot.INNER_GARMENT.ordinal();
        p.getInventory().setItem(10, new ItemStack(Items.STONE)); // menu slot 9
        p.getInventory().setItem(11, new ItemStack(GearItems.IRON_THREAD_VEST.get())); // menu slot 10
        GearScreen gear = open(p, new ItemStack(GearItems.QUILTED_INNER_GARMENT.get()));
        // The garment from menu slot 8 is seated in the inner slot.
        ScreenDriver.clickSlot(gear, 8, false);
        ScreenDriver.clickSlot(gear, inner, false);
        // Picks up the stone and tries to place it on the seated garment, and that click is
        // refused.
        ScreenDriver.clickSlot(gear, 9, false);
        ScreenDriver.clickSlot(gear, inner, false);
        assertTrue(p.containerMenu.getCarried().is(Items.STONE), "the stone stays carried");
        assertTrue(p.containerMenu.getSlot(inner).getItem().is(GearItems.QUILTED_INNER_GARMENT.get()), "the garment stays seated");
        ScreenDriver.clickSlot(gear, 9, false); // the stone is put back
        // Picks up the vest and clicks it onto the garment, which swaps the two.
        ScreenDriver.clickSlot(gear, 10, false);
        ScreenDriver.clickSlot(gear, inner, false);
        assertTrue(p.containerMenu.getSlot(inner).getItem().is(GearItems.IRON_THREAD_VEST.get()), "the vest is seated");
        assertTrue(p.containerMenu.getCarried().is(GearItems.QUILTED_INNER_GARMENT.get()), "the garment is carried");
        // Clicking the now empty menu slot 10 puts down the carried garment, which lands in
        // inventory index 11.
        ScreenDriver.clickSlot(gear, 10, false);
        assertTrue(p.getInventory().getItem(11).is(GearItems.QUILTED_INNER_GARMENT.get()), "the garment is put down where the vest was");
        ScreenDriver.open(null);
    }

    @Test
    void aStickShiftClickedInTheGearScreenMovesToTheHotbarAndBack() {
        ServerPlayer p = ScreenDriver.client("sc_gear_stick");
        GearScreen gear = open(p, new ItemStack(Items.STICK));
        // A shift-click in the main inventory moves the stick to some hotbar slot, found by the
        // scan below.
        ScreenDriver.clickSlot(gear, 8, true);
        assertTrue(p.getInventory().getItem(9).isEmpty(), "the stick left the main inventory");
        int hotbar = 0;
        while (hotbar < 9 && !p.getInventory().getItem(hotbar).is(Items.STICK)) hotbar++;
        assertTrue(hotbar < 9, "the stick is in the hotbar");
        // For example, a stick in hotbar index 0 sits at menu slot 35, right after main slots 8 to
        // 34.
        ScreenDriver.clickSlot(gear, 35 + hotbar, true); // the hotbar's slots follow the 27 main ones
        assertTrue(p.getInventory().getItem(hotbar).isEmpty(), "the stick left the hotbar");
        assertTrue(p.getInventory().getItem(9).is(Items.STICK), "the stick is back in the main inventory");
        ScreenDriver.open(null);
    }
}
