package com.syrobex.murimcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.PoisonMark;
import com.syrobex.murimcraft.client.combat.ChargeBar;
import com.syrobex.murimcraft.client.feel.Heartbeat;
import com.syrobex.murimcraft.client.gear.GearScreen;
import com.syrobex.murimcraft.client.talk.TalkScreen;
import com.syrobex.murimcraft.client.war.CommandWheelScreen;
import com.syrobex.murimcraft.client.war.CommanderClient;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.war.CommandView;
import com.syrobex.murimcraft.war.FieldOrders;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.mass.Chain;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The client half of the start: held wheel keys, the inventory key, the server's entities, trades, the player's mirror and pick. */
class ClientHalfJobTest {
    private static KeyMapping mapping(String name) {
        return KeyMapping.all().stream().filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Holds the mapping's key, presses it (a tick), and returns the screen it opened with the key still held. */
    private static Screen hold(KeyMapping key) {
        InputConstants.setKeyDown(key.getKey().getValue(), true);
        return ScreenDriver.press(key);
    }

    private static SectVillager villagerBeside(ServerPlayer p) {
        SectVillager v = MurimVillages.VILLAGER.get().create(p.level(), EntitySpawnReason.COMMAND);
        v.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(v);
        return v;
    }

    @Test
    void lettingGoOfTheHeldRadialKeyCastsTheHoveredSlot() {
        ServerPlayer p = ScreenDriver.client("ch_radial");
        ScreenDriver.open(null);
        StartHarness.run("ch_radial", "murim technique learn murimcraft:all");
        StartHarness.run("ch_radial", "murim cultivation qi 100");
        StartHarness.send(p, new AssignSlot(0, Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "plum_cleave"))));
        KeyMapping radial = mapping("key.murimcraft.radial");
        Screen wheel = hold(radial);
        assertEquals("RadialScreen", wheel.getClass().getSimpleName());
        ScreenDriver.tick();
        assertSame(wheel, ScreenDriver.current(), "the wheel stays open while its key is held");
        wheel.shownText(wheel.width / 2, wheel.height / 2 - 60); // the mouse over the first slot
        InputConstants.setKeyDown(radial.getKey().getValue(), false);
        ScreenDriver.tick();
        assertNull(ScreenDriver.current());
        assertTrue(ActiveCasts.busy(p.level(), p), "letting go cast the slot's cleave");
    }

    @Test
    void lettingGoOfTheHeldCommandWheelKeySendsTheHoveredOrder() {
        ScreenDriver.client("ch_wheel");
        ScreenDriver.open(null);
        Screen wheel = hold(CommanderClient.WHEEL);
        assertInstanceOf(CommandWheelScreen.class, wheel);
        // The server's answers to the wheel: no army, and a captain's post that is not the player's.
        NetworkRegistry.deliverToClient(new CommandView(List.of(), "", false, false, Component.empty()));
        int company = Chain.company(UnitType.INFANTRY.ordinal(), 0);
        NetworkRegistry.deliverToClient(new FieldOrders.Posts(List.of(new FieldOrders.Row(7, company, "ch_army",
                Component.literal("Vanguard"), Component.literal("First post"), "hold", Component.literal("Lin"), false, 0)),
                Component.empty(), false));
        wheel.shownText(wheel.width / 2, wheel.height / 2 - 60); // the mouse over the first order
        InputConstants.setKeyDown(CommanderClient.WHEEL.getKey().getValue(), false);
        String told = ScreenDriver.tick();
        assertNull(ScreenDriver.current());
        assertTrue(told.contains("[to ch_wheel] murimcraft.war.field.not_yours"), told);
    }

    @Test
    void theInventoryKeyOpensTheInventoryWhoseGearButtonOpensTheGearScreen() {
        ScreenDriver.client("ch_inventory");
        ScreenDriver.open(null);
        Screen inventory = ScreenDriver.press(Minecraft.getInstance().options.keyInventory);
        assertInstanceOf(InventoryScreen.class, inventory);
        AbstractWidget gear = inventory.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().equals("murimcraft.gear.button")).map(AbstractWidget.class::cast)
                .findFirst().orElseThrow();
        ScreenDriver.click(inventory, gear.getX() + 2, gear.getY() + 2);
        assertInstanceOf(GearScreen.class, ScreenDriver.current());
        ScreenDriver.open(null);
    }

    @Test
    void aTalkWithASectVillagerStaysOpenThroughItsTicksAndAMainClickOnARowIsAnswered() {
        ServerPlayer p = ScreenDriver.client("ch_talk");
        ScreenDriver.open(null);
        SectVillager v = villagerBeside(p);
        StartHarness.seen(() -> v.interact(p, InteractionHand.MAIN_HAND));
        Screen talk = ScreenDriver.current();
        assertInstanceOf(TalkScreen.class, talk);
        ScreenDriver.tick();
        ScreenDriver.tick();
        assertSame(talk, ScreenDriver.current(), "the client sees the villager, so the talk goes on");
        ScreenDriver.click(talk, "murimcraft.talk.opt.rumours");
        Screen answered = ScreenDriver.current();
        assertInstanceOf(TalkScreen.class, answered);
        assertTrue(ScreenDriver.text(answered).contains("murimcraft.talk.rumour.none"), ScreenDriver.text(answered));
        ScreenDriver.open(null);
        v.discard();
    }

    @Test
    void theTradeRowOpensTheVillagersOffersATradeIsMadeAndAfterEscapeTheVillagerTalksAgain() {
        ServerPlayer p = ScreenDriver.client("ch_trade");
        ScreenDriver.open(null);
        SectVillager v = villagerBeside(p);
        v.setProfession(VillageProfession.MERCHANT);
        MerchantOffer offer = v.getOffers().get(0);
        p.getInventory().add(offer.getCostA().copy());
        StartHarness.seen(() -> v.interact(p, InteractionHand.MAIN_HAND));
        ScreenDriver.click(ScreenDriver.current(), "murimcraft.talk.opt.trade");
        MerchantScreen trade = assertInstanceOf(MerchantScreen.class, ScreenDriver.current());
        GuiGraphicsExtractor.Text row = ScreenDriver.find(trade, " -> ");
        ScreenDriver.click(trade, row.x() + 2, row.y() + 2);
        int uses = offer.getUses();
        // The picked offer's payment lies in the server's menu; a shift-click on the result takes it.
        StartHarness.seen(() -> p.containerMenu.clicked(2, 0, ContainerInput.QUICK_MOVE, p));
        assertEquals(uses + 1, offer.getUses(), "the trade was made");
        assertTrue(p.getInventory().contains(s -> ItemStack.isSameItem(s, offer.getResult())));
        ScreenDriver.key(trade, 41); // Escape
        assertNull(ScreenDriver.current());
        assertFalse(v.isTrading());
        StartHarness.seen(() -> v.interact(p, InteractionHand.MAIN_HAND));
        assertInstanceOf(TalkScreen.class, ScreenDriver.current());
        ScreenDriver.open(null);
        v.discard();
    }

    @Test
    void holdingTheAttackKeyWithASwordHeldOnTheServerFillsTheHeavyChargeBar() {
        ServerPlayer p = ScreenDriver.client("ch_heavy");
        ScreenDriver.open(null);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        KeyMapping attack = Minecraft.getInstance().options.keyAttack;
        attack.setDown(true);
        for (int i = 0; i < ChargeModel.Kind.HEAVY.delay + 3; i++) {
            ScreenDriver.tick();
        }
        attack.setDown(false);
        assertEquals(ChargeModel.Kind.HEAVY, ChargeBar.owner());
        assertTrue(ChargeBar.ticks() > 0, "the bar fills");
        assertEquals(ChargeModel.Kind.HEAVY, ChargeServer.charging(p));
        ScreenDriver.tick();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void lookingAtAZombieThePlayerPoisonedShowsThePoisonMeter() {
        ServerPlayer p = ScreenDriver.client("ch_poison");
        ScreenDriver.open(null);
        p.snapTo(6700.5, 100, 6700.5, 0, 0);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX(), p.getY(), p.getZ() + 2);
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        z.setData(ElixirEffects.POISON_MARK, new PoisonMark("ch_venom", 50, p.getStringUUID(), false));
        ScreenDriver.tick();
        Minecraft mc = Minecraft.getInstance();
        assertEquals(z.getId(), mc.crosshairPickEntity.getId());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        mc.gui.render(g, mc.getDeltaTracker());
        assertTrue(g.fills().stream().anyMatch(f -> f.color() == 0xFF3FA88A && f.x1() - f.x0() == 24), "half the meter: " + g.fills());
        z.discard();
    }

    @Test
    void aPlayerAtLowHealthFeelsTheHeartbeat() {
        ServerPlayer p = ScreenDriver.client("ch_heart");
        ScreenDriver.open(null);
        p.setHealth(p.getMaxHealth() * 0.1f);
        for (int i = 0; i < 10; i++) {
            ScreenDriver.tick();
        }
        assertTrue(Heartbeat.intensity() > 0, "the low health drive beats");
        p.setHealth(p.getMaxHealth());
    }
}
