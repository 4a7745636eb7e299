/*
 * Drives the game's client screens end to end through ScreenDriver. Each test signs in a named
 * player and clears any open screen. It then sets client or server state, presses keys or clicks
 * texts and slots, and checks both the drawn text and the result on the server. ClientQiData is
 * static and shared by every test, so each test assigns the fields it reads instead of relying on
 * earlier values. Most tests end with open(null), and entities spawned for a test are discarded at
 * its end.
 */
package com.syrobex.murimcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.client.cart.CartScreen;
import com.syrobex.murimcraft.client.cultivation.CultivationKeys;
import com.syrobex.murimcraft.client.gear.GearScreen;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.entity.cart.CartEntity;
import com.syrobex.murimcraft.entity.cart.CartMenu;
import com.syrobex.murimcraft.forge.ArmourItems;
import com.syrobex.murimcraft.gear.GearMenus;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueRegistry;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void introspectionKeyOpensTheStatusPanelWhichNamesTheMissingBreakthroughRequirementAndLinksToSkills() {
        ScreenDriver.client("sc_status");
        ScreenDriver.open(null);
        // Every field the status panel reads is set here, because values left over from another
        // test would change the text.
        ClientQiData.organizationName = "";
        ClientQiData.realmName = "Third-Rate";
        ClientQiData.qi = 10;
        ClientQiData.maxQi = 100;
        ClientQiData.breakthroughReady = false;
        Screen screen = ScreenDriver.press(HPKeyMappings.INTROSPECTION);
        assertInstanceOf(HPIntrospectionScreen.class, screen);
        // text() renders the screen anew on each call, so later reads of the same screen see the
        // static fields after they change, with no reopening.
        String shown = ScreenDriver.text(screen);
        assertTrue(shown.contains("Unaffiliated - Third-Rate"), shown);
        assertTrue(shown.contains("Need more Qi density"), shown);
        ClientQiData.breakthroughReady = true;
        // The chance is shown as a whole percentage: 0.4f becomes 40%.
        ClientQiData.breakthroughChance = 0.4f;
        assertTrue(ScreenDriver.text(screen).contains("READY - 40% chance"));
        // The Skills link replaces the status panel with the skills screen rather than stacking on
        // it, so current() is the new screen.
        ScreenDriver.click(screen, "Skills");
        assertInstanceOf(HPSkillsScreen.class, ScreenDriver.current());
        ScreenDriver.open(null);
    }

    @Test
    void skillsScreenListsAComprehendedTechniqueAndAssignsItToTheSelectedSlotOnTheServer() {
        ServerPlayer player = ScreenDriver.client("sc_skills");
        ScreenDriver.open(null);
        MartialTechnique tech = TechniqueRegistry.getAll().get(0);
        // Comprehension is set on both sides: the server's QiData is where the slot assignment
        // lands, and ClientQiData's map is what the screen lists from.
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        data.setComprehension(tech.id(), 0.5f);
        ClientQiData.organizationName = "";
        // Map.of returns an unmodifiable map, so it is copied into a HashMap before being handed
        // to the client state.
        ClientQiData.allComprehension = new java.util.HashMap<>(java.util.Map.of(tech.id(), 0.5f));
        Screen screen = ScreenDriver.press(HPKeyMappings.SKILLS_SCREEN);
        assertInstanceOf(HPSkillsScreen.class, screen);
        String shown = ScreenDriver.text(screen);
        // This uses the first registered technique and assumes it belongs to an organization,
        // since get() is called on the Optional.
        assertTrue(shown.contains(tech.organization().get().getDisplayName()), shown);
        // clickExact matches only a text that is exactly "3", so other texts that merely contain a
        // 3 are not clicked. The slot buttons count from 1, while the server stores slot 3 at
        // index 2.
        ScreenDriver.clickExact(screen, "3");
        assertTrue(ScreenDriver.text(screen).contains("assign to Slot 3"));
        ScreenDriver.click(screen, tech.displayName());
        assertEquals(tech.id(), data.getSlotAssignment(2));
        ScreenDriver.open(null);
    }

    @Test
    void theCultivateKeyPressedBeforeAClientTickOfTheStartAsksTheServerToMeditate() {
        ScreenDriver.client("sc_key");
        ScreenDriver.open(null);
        // A tick with no key pressed must send no meditate request, so the message checked below
        // comes from the press alone.
        assertFalse(ScreenDriver.tick().contains("murimcraft.meditate"));
        // told collects the messages sent to players while the press runs. The server's answer is
        // the no_method overlay addressed to this player.
        String told = ScreenDriver.told(() -> ScreenDriver.press(CultivationKeys.CULTIVATE));
        assertTrue(told.contains("[overlay to sc_key] murimcraft.meditate.no_method"), told);
    }

    @Test
    void theCultivationHudLayerDrawsTheCultivationTheServerSyncedAfterDeity() {
        ScreenDriver.client("sc_hud");
        ScreenDriver.open(null);
        // Before any cultivation the HUD has no progress line, so the line checked afterwards must
        // come from the admin command's sync.
        assertFalse(ScreenDriver.hud().contains("murimcraft.hud.progress"));
        StartHarness.run("sc_hud", "murim admin deity");
        String hud = ScreenDriver.hud();
        assertTrue(hud.contains("murimcraft.hud.progress[100%]"), hud);
    }

    @Test
    void itemPreviewScreensShowTheirItemAndKeepTheTooltipOnScreen() {
        ScreenDriver.client("sc_preview");
        ItemStack pill = new ItemStack(AlchemyItems.HEART_CALMING_PILL.get());
        Screen screen = ScreenDriver.open(new PillTooltipScreen(pill));
        assertTrue(ScreenDriver.text(screen).contains(pill.getHoverName().getString()));
        Screen summon = ScreenDriver.open(new EssentialSummonScreen());
        assertTrue(ScreenDriver.text(summon).contains(summon.getTitle().getString()));
        // The injury pill's tooltip is pushed left to end 4 px inside a narrow window's right edge.
        Minecraft mc = Minecraft.getInstance();
        Screen injury = ScreenDriver.open(new InjuryPillScreen());
        // The screen is initialised again at 220 by 120 so the tooltip's position is computed
        // against this narrow window.
        injury.init(mc, 220, 120);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(220, 120);
        injury.extractRenderState(g, 0, 0, 1F);
        GuiGraphicsExtractor.Text tip = g.tooltip().get(0);
        assertTrue(tip.text().contains("internal_injury_pill"), tip.text());
        // The tooltip is as wide as the widest of its three lines: the title, the pill name and
        // the healing line.
        int textWidth = Math.max(mc.font.width(injury.getTitle()), Math.max(
                mc.font.width(Component.translatable("murimcraft.injury.pill")),
                mc.font.width(Component.translatable("murimcraft.injury.pill.heals"))));
        // Example: a textWidth of 150 gives x = 220 - 4 - 12 - 150 - 20 = 34. If the text is so
        // wide that the result drops below 8, the tooltip is held at x 8.
        assertEquals(Math.max(8, 220 - 4 - 12 - textWidth - 20), tip.x());
        ScreenDriver.open(null);
    }

    @Test
    void aClickOnThePickedTradesResultSlotTakesThePaymentAndASecondPutsTheResultInTheInventory() {
        ServerPlayer p = ScreenDriver.client("sl_trade");
        ScreenDriver.open(null);
        // The merchant villager is spawned one block east of the player, within reach for the
        // interaction.
        SectVillager v = MurimVillages.VILLAGER.get().create(p.level(), EntitySpawnReason.COMMAND);
        v.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(v);
        v.setProfession(VillageProfession.MERCHANT);
        // The first offer is captured before trading so its use count and result can be compared
        // afterwards.
        MerchantOffer offer = v.getOffers().get(0);
        // seen runs the interaction while capturing its output. The tick after it lets the
        // server's screen reach the client.
        StartHarness.seen(() -> v.interact(p, InteractionHand.MAIN_HAND));
        ScreenDriver.tick();
        // The villager first opens a talk screen, and its trade option leads on to the merchant
        // screen.
        ScreenDriver.click(ScreenDriver.current(), "murimcraft.talk.opt.trade");
        ScreenDriver.tick();
        MerchantScreen trade = assertInstanceOf(MerchantScreen.class, ScreenDriver.current());
        p.getInventory().add(offer.getCostA().copy()); // the price now that the villager trades with the player
        // Clicking the offer's " -> " text picks that trade. The tick lets the server move the
        // payment into the payment slot.
        ScreenDriver.click(trade, " -> ");
        ScreenDriver.tick();
        // Uses are read just before taking the result, so the +1 below counts only this trade.
        int uses = offer.getUses();
        ScreenDriver.clickSlot(trade, 2, false); // the result, now carried
        assertEquals(uses + 1, offer.getUses(), "the trade was made");
        // Menu slot 0 is the first payment slot. It is empty once the price has been consumed.
        assertTrue(p.containerMenu.getSlot(0).getItem().isEmpty(), "the payment is taken");
        assertTrue(ItemStack.isSameItem(offer.getResult(), p.containerMenu.getCarried()));
        ScreenDriver.clickSlot(trade, 3, false); // put down in the inventory's first main slot (inventory slot 9)
        assertEquals(offer.getResult().getCount(), p.getInventory().countItem(offer.getResult().getItem()));
        ScreenDriver.open(null);
        v.discard();
    }

    @Test
    void aChestplatePickedUpInTheGearScreenAndPutInTheChestSlotIsWornAndWeighsOnTheLoadLine() {
        ServerPlayer p = ScreenDriver.client("sl_gear");
        ScreenDriver.open(null);
        ItemStack plate = new ItemStack(Items.IRON_CHESTPLATE);
        // The armour weight of 0.4 is what the gear screen's load line shows as +40%.
        plate.set(ArmourItems.ARMOUR_WEIGHT.get(), 0.4F);
        p.getInventory().setItem(9, plate);
        // The gear menu opens at the client's request to the server. Its screen exists only after
        // the tick delivers the server's reply.
        ClientPacketDistributor.sendToServer(new GearMenus.Open());
        ScreenDriver.tick();
        GearScreen gear = assertInstanceOf(GearScreen.class, ScreenDriver.current());
        // This click picks the chestplate up onto the cursor, and the next click puts it down.
        ScreenDriver.clickSlot(gear, 8, false); // inventory slot 9: after the four treasure and four armour slots
        ScreenDriver.clickSlot(gear, 5, false); // the armour column's chest slot
        assertEquals(Items.IRON_CHESTPLATE, p.getItemBySlot(EquipmentSlot.CHEST).getItem());
        assertTrue(ScreenDriver.text(gear).contains("murimcraft.gear.panel.load[+40%]"), ScreenDriver.text(gear));
        ScreenDriver.open(null);
    }

    @Test
    void aShiftClickOnAStackInTheCartScreenLoadsItIntoTheCartAndThePalletShowsIt() {
        ServerPlayer p = ScreenDriver.client("sl_cart");
        ScreenDriver.open(null);
        p.teleportTo(p.level(), 9401.5, 64, 9401.5, 0f, 0f);
        BlockPos ground = p.blockPosition().offset(2, -1, 0);
        // The hand cart is used on the block two east of the player and one below, so it stands on
        // top of that block.
        ItemUse.useOn(p, new ItemStack(MurimItems.HAND_CART.get()), ground);
        CartEntity cart = p.level().getEntitiesOfClass(CartEntity.class, new AABB(ground.above()).inflate(1)).getFirst();
        p.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 5));
        StartHarness.seen(() -> cart.interact(p, InteractionHand.MAIN_HAND, cart.position()));
        ScreenDriver.tick();
        CartScreen screen = assertInstanceOf(CartScreen.class, ScreenDriver.current());
        ScreenDriver.clickSlot(screen, CartMenu.PAGE, true); // inventory slot 9, the first after the pallet
        // The five cobblestone leave inventory slot 9 whole and land in the cart's own inventory.
        assertEquals(5, cart.inventory().countItem(Items.COBBLESTONE));
        assertTrue(p.getInventory().getItem(9).isEmpty());
        // Menu slot 0 is the pallet's first slot, checked on the client's copy of the menu to show
        // the server's change was synced.
        assertEquals(Items.COBBLESTONE, screen.getMenu().getSlot(0).getItem().getItem(), "the client's pallet follows");
        ScreenDriver.open(null);
        cart.discard();
    }
}
