/*
 * Drives the mod's client code in the same process as the server through ScreenDriver. Keys are
 * held or pressed, a tick runs the server and then the client, and the test reads the open screen,
 * its drawn text or fills, the HUD, or server state. Each test makes its named player the client's
 * player and closes any open screen first. Several tests undo what they changed, such as
 * discarding villagers and zombies, emptying the hand, restoring health or removing the war. The
 * cases are wheels released on a hovered entry, the gear button, villager talk and trade, the
 * heavy charge bar, the poison meter, the heartbeat, the compact health bar and a sword strike.
 */
package com.syrobex.murimcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.war.FieldOrders;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/** The client half of the start: held wheel keys, the inventory key, the server's entities, trades, the player's mirror and pick. */
class ClientHalfJobTest {
    private static KeyMapping mapping(String name) {
        // Mappings are matched by their translation name; orElseThrow fails the test with
        // NoSuchElementException when the mod's mapping is not registered.
        return KeyMapping.all().stream().filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Holds the mapping's key, presses it (a tick), and returns the screen it opened with the key still held. */
    private static Screen hold(KeyMapping key) {
        // The raw key is marked down before the press, so the screen the press opens sees its key
        // as still held on the following ticks.
        InputConstants.setKeyDown(key.getKey().getValue(), true);
        return ScreenDriver.press(key);
    }

    private static SectVillager villagerBeside(ServerPlayer p) {
        // The villager is spawned one block along x from the player, close enough for the interact
        // calls that follow.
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
        // Slot 0 of the player's wheel gets plum_cleave; the learn and qi commands before it give
        // the player the technique and the qi to cast it.
        StartHarness.send(p, new AssignSlot(0, Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "plum_cleave"))));
        KeyMapping radial = mapping("key.murimcraft.radial");
        Screen wheel = hold(radial);
        assertEquals("RadialScreen", wheel.getClass().getSimpleName());
        ScreenDriver.tick();
        assertSame(wheel, ScreenDriver.current(), "the wheel stays open while its key is held");
        // Drawing a frame through shownText with these mouse coordinates is what sets the hovered
        // slot that the release then casts.
        wheel.shownText(wheel.width / 2, wheel.height / 2 - 60); // the mouse over the first slot
        // Only the raw key state is released; the wheel notices it on the next tick, closes, and
        // casts.
        InputConstants.setKeyDown(radial.getKey().getValue(), false);
        ScreenDriver.tick();
        assertNull(ScreenDriver.current());
        // ActiveCasts.busy is read on the server, so this shows the cast reached the server and
        // not just that the screen closed.
        assertTrue(ActiveCasts.busy(p.level(), p), "letting go cast the slot's cleave");
    }

    @Test
    void aCaptainOpensTheCommandWheelOnHisPostsPageAndLettingGoGivesThePostTheHoveredOrder() {
        ServerPlayer p = ScreenDriver.client("ch_wheel");
        ScreenDriver.open(null);
        // An army of the cult, at war, in which the player holds the first infantry company's captaincy.
        RealmLedger realm = Realm.found(StartHarness.server());
        // The cult's palace holding is where the recruit command raises the men.
        Holding palace = realm.holdings().stream().filter(h -> h.faction().equals(RealmFactions.CULT_ID)
                && h.tier == HoldingTier.PALACE).findFirst().orElseThrow();
        StartHarness.run("ch_wheel", "murim sect set " + RealmFactions.CULT_ID);
        StartHarness.run("ch_wheel", "murim realm army recruit infantry 40 " + palace.name);
        // The men form a new army at the palace or join the one standing idle there.
        RealmArmy army = realm.armies().stream().filter(a -> palace.id.key().equals(a.at) && a.order == null)
                .findFirst().orElseThrow();
        // The quoted post id names the first infantry company, and the player's name is given as
        // its officer.
        StartHarness.run("ch_wheel", "murim realm army officer " + army.id + " \"company:infantry:1\" ch_wheel");
        String declared = StartHarness.run("ch_wheel",
                "murim war declare " + RealmFactions.CULT_ID + " murimcraft:shaolin small claim_site override");
        // The war id is read back from the printed reply so that only this war is removed at the
        // end.
        Matcher war = Pattern.compile("Declared (war-\\d+)").matcher(declared);
        assertTrue(war.find(), declared);
        // The player is set above the army's x and z; up to 100 ticks then run, stopping as soon
        // as FieldOrders lists a post for the player.
        p.snapTo(army.x() + 0.5, 100, army.z() + 0.5, 0, 0);
        for (int i = 0; i < 100 && FieldOrders.rows(p).isEmpty(); i++) {
            ScreenDriver.tick();
        }
        assertFalse(FieldOrders.rows(p).isEmpty(), "the army took the field with the player's post");

        // The command wheel key is held the same way as the radial key, so the wheel stays open
        // after the press.
        Screen wheel = hold(CommanderClient.WHEEL);
        assertInstanceOf(CommandWheelScreen.class, wheel);
        ScreenDriver.tick(); // the server's answers, the command view and the posts, reach the open wheel
        assertSame(wheel, ScreenDriver.current());
        String shown = ScreenDriver.text(wheel);
        assertTrue(shown.contains("murimcraft.war.wheel.title.captain") && shown.contains("murimcraft.war.field.row["), shown);
        wheel.shownText(wheel.width / 2, wheel.height / 2 - 60); // the mouse over the first order
        InputConstants.setKeyDown(CommanderClient.WHEEL.getKey().getValue(), false);
        // tick returns the printed chat, where the server's confirmation of the given order
        // appears.
        String told = ScreenDriver.tick();
        assertNull(ScreenDriver.current());
        assertTrue(told.contains("[to ch_wheel] murimcraft.war.field.given["), told);

        // The war and the army go again (the war's units retire on the next second), so other tests meet the ledgers as they were.
        WarState s = WarLedger.get(StartHarness.server()).state();
        // WarState is rebuilt with every field copied except wars, from which only the war with
        // this id is dropped.
        WarLedger.get(StartHarness.server()).update(new WarState(s.lastTickMs(), s.lastMinuteIndex(), s.nextId(), s.power(),
                s.destroyed(), s.wars().stream().filter(w -> !w.id().equals(war.group(1))).toList(), s.truceMinutes(),
                s.fronts(), s.enlisted()));
        for (int i = 0; i < 20; i++) {
            ScreenDriver.tick();
        }
        // The army is disbanded by the id the recruit step gave it, after the war has gone.
        StartHarness.run("ch_wheel", "murim realm army disband " + army.id);
    }

    @Test
    void theInventoryKeyOpensTheInventoryWhoseGearButtonOpensTheGearScreen() {
        ScreenDriver.client("ch_inventory");
        ScreenDriver.open(null);
        Screen inventory = ScreenDriver.press(Minecraft.getInstance().options.keyInventory);
        assertInstanceOf(InventoryScreen.class, inventory);
        // The gear button is found among the inventory's widgets by its message, which reads as
        // the raw translation key here.
        AbstractWidget gear = inventory.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().equals("murimcraft.gear.button")).map(AbstractWidget.class::cast)
                .findFirst().orElseThrow();
        // Clicking two pixels in from the button's corner lands inside its bounds.
        ScreenDriver.click(inventory, gear.getX() + 2, gear.getY() + 2);
        assertInstanceOf(GearScreen.class, ScreenDriver.current());
        ScreenDriver.open(null);
    }

    @Test
    void aTalkWithASectVillagerStaysOpenThroughItsTicksAndAMainClickOnARowIsAnswered() {
        ServerPlayer p = ScreenDriver.client("ch_talk");
        ScreenDriver.open(null);
        SectVillager v = villagerBeside(p);
        // interact runs on the server; the talk screen only opens on the client after the next
        // tick.
        StartHarness.seen(() -> v.interact(p, InteractionHand.MAIN_HAND));
        ScreenDriver.tick();
        Screen talk = ScreenDriver.current();
        assertInstanceOf(TalkScreen.class, talk);
        ScreenDriver.tick();
        // Two more ticks must not close the talk while the villager stands beside the player.
        ScreenDriver.tick();
        assertSame(talk, ScreenDriver.current(), "the client sees the villager, so the talk goes on");
        // The answer may arrive as a new TalkScreen object, so after the click only its type and
        // text are checked.
        ScreenDriver.click(talk, "murimcraft.talk.opt.rumours");
        ScreenDriver.tick();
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
        // With the MERCHANT profession the villager has offers; the first one's cost is copied
        // into the player's inventory to pay for it.
        v.setProfession(VillageProfession.MERCHANT);
        MerchantOffer offer = v.getOffers().get(0);
        p.getInventory().add(offer.getCostA().copy());
        StartHarness.seen(() -> v.interact(p, InteractionHand.MAIN_HAND));
        ScreenDriver.tick();
        ScreenDriver.click(ScreenDriver.current(), "murimcraft.talk.opt.trade");
        MerchantScreen trade = assertInstanceOf(MerchantScreen.class, ScreenDriver.current());
        // The offer row is found by the " -> " drawn between its cost and its result.
        GuiGraphicsExtractor.Text row = ScreenDriver.find(trade, " -> ");
        ScreenDriver.click(trade, row.x() + 2, row.y() + 2);
        int uses = offer.getUses();
        // The picked offer's payment lies in the server's menu; a shift-click on the result takes it.
        StartHarness.seen(() -> p.containerMenu.clicked(2, 0, ContainerInput.QUICK_MOVE, p));
        // offer is the villager's own first offer object, so its use count rising by one shows the
        // server made the trade.
        assertEquals(uses + 1, offer.getUses(), "the trade was made");
        assertTrue(p.getInventory().contains(s -> ItemStack.isSameItem(s, offer.getResult())));
        ScreenDriver.key(trade, 41); // Escape
        assertNull(ScreenDriver.current());
        // isTrading being false shows that closing the merchant screen ended the trade for the
        // villager as well.
        assertFalse(v.isTrading());
        // A fresh interact after the trade must open a talk screen again, not the merchant screen.
        StartHarness.seen(() -> v.interact(p, InteractionHand.MAIN_HAND));
        ScreenDriver.tick();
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
        // setDown keeps the attack mapping held across ticks, unlike the single click that press
        // gives.
        attack.setDown(true);
        // Holding for HEAVY.delay + 3 ticks goes past the charge's delay, so the bar has started
        // filling by the release.
        for (int i = 0; i < ChargeModel.Kind.HEAVY.delay + 3; i++) {
            ScreenDriver.tick();
        }
        attack.setDown(false);
        assertEquals(ChargeModel.Kind.HEAVY, ChargeBar.owner());
        assertTrue(ChargeBar.ticks() > 0, "the bar fills");
        // ChargeServer.charging is the server's view, checked to agree with the client bar's
        // owner.
        assertEquals(ChargeModel.Kind.HEAVY, ChargeServer.charging(p));
        // One more tick runs with the key up before the hand is emptied.
        ScreenDriver.tick();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void lookingAtAZombieThePlayerPoisonedShowsThePoisonMeter() {
        ServerPlayer p = ScreenDriver.client("ch_poison");
        ScreenDriver.open(null);
        // With yaw 0 the player faces +z, so the zombie placed two blocks along z with gravity off
        // stays under the crosshair.
        p.snapTo(6700.5, 100, 6700.5, 0, 0);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX(), p.getY(), p.getZ() + 2);
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        // The poison mark is set straight onto the zombie's data and names the player, by UUID
        // string, as its source.
        z.setData(ElixirEffects.POISON_MARK, new PoisonMark("ch_venom", 50, p.getStringUUID(), false));
        ScreenDriver.tick();
        Minecraft mc = Minecraft.getInstance();
        // The tick must have made the zombie the client's crosshair pick, which is what the meter
        // is drawn for.
        assertEquals(z.getId(), mc.crosshairPickEntity.getId());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        mc.gui.render(g, mc.getDeltaTracker());
        // The frame records every fill drawn, so the meter is found by its colour and a width of
        // 24, which the message calls half the meter.
        assertTrue(g.fills().stream().anyMatch(f -> f.color() == 0xFF3FA88A && f.x1() - f.x0() == 24), "half the meter: " + g.fills());
        z.discard();
    }

    @Test
    void aPlayerAtLowHealthFeelsTheHeartbeat() {
        ServerPlayer p = ScreenDriver.client("ch_heart");
        ScreenDriver.open(null);
        // Health is set to a tenth of max and held for ten ticks before the heartbeat's intensity
        // is read; full health is restored afterwards.
        p.setHealth(p.getMaxHealth() * 0.1f);
        for (int i = 0; i < 10; i++) {
            ScreenDriver.tick();
        }
        assertTrue(Heartbeat.intensity() > 0, "the low health drive beats");
        p.setHealth(p.getMaxHealth());
    }

    @Test
    void aRealmFivePlayersHealthDrawsAsTheCompactBar() {
        ServerPlayer p = ScreenDriver.client("ch_compact");
        ScreenDriver.open(null);
        // Realm 5 must raise max health past HealthCompact.THRESHOLD, which is checked before the
        // HUD is read.
        StartHarness.run("ch_compact", "murim cultivation realm 5");
        assertTrue(p.getMaxHealth() > HealthCompact.THRESHOLD, "max health " + p.getMaxHealth());
        String hud = ScreenDriver.hud();
        // The compact bar shows health as ceil(current)/ceil(max), so the expected text is built
        // the same way.
        assertTrue(hud.contains(Mth.ceil(p.getHealth()) + "/" + Mth.ceil(p.getMaxHealth())), hud);
    }

    @Test
    void aClickOfTheAttackKeyOnTheZombieUnderTheCrosshairStrikesItWithTheHeldSword() {
        ServerPlayer p = ScreenDriver.client("ch_strike");
        ScreenDriver.open(null);
        p.snapTo(6760.5, 100, 6760.5, 0, 0);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX(), p.getY(), p.getZ() + 2);
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        z.getData(HPAttachments.QI_DATA.get()).setLevel(0); // unrealmed, so no realm softens the blow
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        for (int i = 0; i < 13; i++) {
            ScreenDriver.tick(); // the sword's attack strength fills
        }
        float health = z.getHealth();
        // A single press runs one tick, in which the attack hits the zombie picked under the
        // crosshair.
        ScreenDriver.press(Minecraft.getInstance().options.keyAttack);
        // Exactly 6 is lost, within 0.01, because the zombie has no realm level and the sword's
        // attack strength was full.
        assertEquals(health - 6, z.getHealth(), 0.01, "the iron sword's 6");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        z.discard();
    }

    @Test
    void aPoisonedRealmFivePlayersCompactBarDrawsThePoisonedHearts() {
        ServerPlayer p = ScreenDriver.client("ch_venom");
        ScreenDriver.open(null);
        StartHarness.run("ch_venom", "murim cultivation realm 5");
        // The poison effect is added on the server and must reach the client's bar within the next
        // tick.
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        ScreenDriver.tick();
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        mc.gui.render(g, mc.getDeltaTracker());
        String bar = Mth.ceil(p.getHealth()) + "/" + Mth.ceil(p.getMaxHealth());
        // The bar text is matched together with its colour, so the same numbers drawn in another
        // colour fail.
        assertTrue(g.texts().stream().anyMatch(t -> t.text().equals(bar) && t.color() == 0xFF94C83C), "poison-green: " + g.texts());
        p.removeEffect(MobEffects.POISON);
        // One tick after the effect is removed on the server, the client's player must no longer
        // have poison.
        ScreenDriver.tick();
        assertFalse(mc.player.hasEffect(MobEffects.POISON), "the cure reaches the client");
    }
}
