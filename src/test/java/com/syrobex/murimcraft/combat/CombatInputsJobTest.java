/*
 * Combat input tests run through StartHarness. Each test makes its own named player, then either
 * sends network payloads as that player or runs commands as it. send and run return what the
 * player was told as text, which the tests search for translation keys. Results are then checked
 * through attachments, active casts, charge and guard state, chain swing times and health. Tests
 * that spawn mobs first move the player to its own distinct coordinates with snapTo, and discard
 * the mobs afterwards. The attack-key tests click the client's key mapping and follow each click
 * with an empty run before reading the server state.
 */
package com.syrobex.murimcraft.combat;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.combat.chain.AttackStyle;
import com.syrobex.murimcraft.combat.chain.ChainState;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.combat.footwork.FootworkSlot;
import com.syrobex.murimcraft.combat.guard.Guard;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.combat.motion.CastForms;
import com.syrobex.murimcraft.combat.motion.MotionCues;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.net.ChargeInput;
import com.syrobex.murimcraft.net.CombatInput;
import com.syrobex.murimcraft.net.MeridianInput;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

class CombatInputsJobTest {
    @Test
    void castingAnEmptySlotIsToldOnceAndAPressInsideTheGapIsIgnored() {
        ServerPlayer p = StartHarness.player("hd_ci2");
        // The first cast of an empty slot reports empty_slot. An immediate second press is told
        // nothing, because it falls inside the gap between presses.
        assertTrue(send(p, new CombatInput(0)).contains("murimcraft.cast.empty_slot"));
        assertEquals("", send(p, new CombatInput(0)));
    }

    @Test
    void aSlotRefusesATechniqueThePlayerDoesNotKnow() {
        ServerPlayer p = StartHarness.player("hd_ci3");
        Identifier unknown = Identifier.fromNamespaceAndPath("murimcraft", "hd_no_such_move");
        // Slot 1 is given a technique id the player never learned, so the slot must stay empty.
        send(p, new AssignSlot(1, Optional.of(unknown)));
        assertNull(MurimAttachments.get(p).slots().get(1));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /**
     * Advances the integrated server n ticks, with the supplier always answering that time is
     * left.
     */
    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            StartHarness.server().tickServer(() -> true);
        }
    }

    @Test
    void aLearnedTechniqueIsListedSlottedCastAndForgotten() {
        ServerPlayer p = StartHarness.player("hd_ci4");
        Identifier cleave = id("plum_cleave");
        run("hd_ci4", "murim technique learn murimcraft:all");
        // Qi is set to 100 before the cleave is slotted and cast.
        run("hd_ci4", "murim cultivation qi 100");
        assertTrue(run("hd_ci4", "murim technique list").contains("technique.murimcraft.plum_cleave"));
        send(p, new AssignSlot(5, Optional.of(cleave)));
        assertEquals(cleave, MurimAttachments.get(p).slots().get(5));
        // Flip on a slot whose technique has no motion is expected to report a single form.
        assertTrue(send(p, new CastForms.Flip(5)).contains("murimcraft.cast_form.single"), "a cleave without a motion has one form");
        String told = send(p, new CombatInput(5));
        // No murimcraft.cast. key in the reply means the cast was not refused, and ActiveCasts
        // then shows the player busy.
        assertFalse(told.contains("murimcraft.cast."), told);
        assertTrue(ActiveCasts.busy(p.level(), p), "the slot cast the cleave");
        // Forgetting is refused while the cast runs. After 200 ticks the same command is expected
        // to remove the technique.
        assertTrue(run("hd_ci4", "murim technique forget murimcraft:plum_cleave").contains("murimcraft.forget.refuse.mid_cast"));
        tick(200);
        run("hd_ci4", "murim technique forget murimcraft:plum_cleave");
        assertFalse(MurimAttachments.get(p).knows(cleave));
    }

    @Test
    void anIronSwordChargesAHeavyStrikeAndBarsTalk() {
        ServerPlayer p = StartHarness.player("hd_ci5");
        // ChargeInput carries the charge kind as its ordinal.
        int heavy = ChargeModel.Kind.HEAVY.ordinal();
        send(p, new ChargeInput(heavy, ChargeInput.START, 0));
        // A START with an empty hand leaves no charge.
        assertNull(ChargeServer.charging(p), "an empty hand charges nothing");
        tick(5);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        send(p, new ChargeInput(heavy, ChargeInput.START, 0));
        assertEquals(ChargeModel.Kind.HEAVY, ChargeServer.charging(p));
        // CANCEL clears the charge.
        send(p, new ChargeInput(heavy, ChargeInput.CANCEL, 0));
        assertNull(ChargeServer.charging(p));
        tick(5);
        p.snapTo(6400.5, 100, 6400.5, 0, 0);
        send(p, new ChargeInput(heavy, ChargeInput.START, 0));
        // Charges for 20 ticks, the same 20 that the RELEASE then reports.
        tick(20);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        // snapTo with yaw 0 faces positive z, so a zombie 1.5 blocks along z stands in front.
        // Without gravity it stays at that height.
        z.setPos(p.getX(), p.getY(), p.getZ() + 1.5);
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        send(p, new ChargeInput(heavy, ChargeInput.RELEASE, 20));
        assertTrue(z.getHealth() < z.getMaxHealth(), "the released strike lands on the zombie in front");
        assertTrue(HeavyAttack.recovering(p), "a released strike recovers before the next charge");
        z.discard();

        SectVillager v = MurimVillages.VILLAGER.get().create(p.level(), EntitySpawnReason.COMMAND);
        v.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(v);
        // The villager interaction event is cancelled while the player holds the sword, and not
        // once the hand is empty.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, v)).isCanceled(),
                "an armed player is not talked to");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, v)).isCanceled());
        v.discard();
    }

    @Test
    void aDashPressStepsBackWithNoKeyHeldAndItsReleaseCastsTheFootworkArt() {
        ServerPlayer p = StartHarness.player("hd_ci7");
        run("hd_ci7", "murim technique learn murimcraft:lunge");
        send(p, new AssignSlot(FootworkSlot.SLOT, Optional.of(id("lunge"))));
        p.snapTo(6200.5, 100, 6200.5, 0, 0);
        // Motion is cleared first, so any movement seen after START comes from the dash.
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        int dash = ChargeModel.Kind.DASH.ordinal();
        send(p, new ChargeInput(dash, ChargeInput.START, 0));
        assertEquals(ChargeModel.Kind.DASH, ChargeServer.charging(p));
        // With no movement key held, the dash START pushes toward negative z, which is behind a
        // player at yaw 0, with no sideways motion.
        assertTrue(p.getDeltaMovement().z < 0 && p.getDeltaMovement().x == 0, "no key held steps back: " + p.getDeltaMovement());
        tick(20);
        String told = send(p, new ChargeInput(dash, ChargeInput.RELEASE, 20));
        assertFalse(told.contains("murimcraft.cast."), told);
        assertTrue(ActiveCasts.busy(p.level(), p), "the held dash cast the lunge");
        // Lets the lunge run for 200 ticks before the test ends.
        tick(200);
    }

    @Test
    void theFootworkSlotTakesADashArtMeridianTouchSealsAFoeAndSwordsSwingTheirChains() {
        ServerPlayer p = StartHarness.player("hd_ci6");
        run("hd_ci6", "murim technique learn murimcraft:lunge");
        run("hd_ci6", "murim technique learn murimcraft:meridian_touch");
        run("hd_ci6", "murim cultivation qi 100");
        send(p, new AssignSlot(6, Optional.of(id("meridian_touch"))));
        // meridian_touch in slot 6 does not count as the footwork art, while lunge in the same
        // slot does.
        assertEquals(Optional.empty(), FootworkSlot.art(p), "only a dash is footwork");
        send(p, new AssignSlot(6, Optional.of(id("lunge"))));
        assertEquals(Optional.of(id("lunge")), FootworkSlot.art(p));

        p.snapTo(6100.5, 100, 6100.5, 0, 0);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX(), p.getY(), p.getZ() + 1);
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        String told = send(p, new MeridianInput(0));
        // The zombie is one block ahead of the player when MeridianInput(0) is sent.
        assertTrue(MeridianTouch.muted(z), "the head point mutes the foe in reach: " + told);

        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        p.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // An iron sword maps to the sword attack chain.
        assertEquals(id("sword"), AttackChains.chainPath(p.level().registryAccess(), sword));
        float whole = z.getHealth();
        // seen wraps the attack and returns what was told during it.
        StartHarness.seen(() -> p.attack(z));
        // swungAt equal to the current game time shows the chain swung on this tick.
        assertEquals(p.level().getGameTime(), ChainState.of(p).swungAt, "the sword's attack swung its chain");
        assertTrue(z.getHealth() < whole, "the blow landed");
        z.discard();

        SectVillager v = MurimVillages.VILLAGER.get().create(p.level(), EntitySpawnReason.COMMAND);
        v.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        v.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(v);
        float hale = p.getHealth();
        // A sword-holding sect villager records its swing through lastSwing instead of ChainState.
        v.doHurtTarget(p.level(), p);
        assertEquals(p.level().getGameTime(), AttackChains.lastSwing(v), "a sect villager's hit swings its chain");
        assertTrue(p.getHealth() < hale, "its blow landed");
        v.discard();
    }

    @Test
    void aLeftClickAtNothingPressesTheSwordsChainAndASwingAtABlockDoesNot() {
        ServerPlayer p = StartHarness.player("hd_ci9");
        p.snapTo(6500.5, 100, 6500.5, 0, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        AttackStyle style = AttackChains.style(p.level().registryAccess(), id("sword"));
        KeyMapping.click(mc.options.keyAttack.getKey());
        // The empty run follows the click before swungAt is read.
        run("hd_ci9", "");
        assertEquals(p.level().getGameTime(), ChainState.of(p).swungAt, "a left click at nothing presses the chain");
        KeyMapping.click(mc.options.keyAttack.getKey());
        run("hd_ci9", "");
        long pressed = p.level().getGameTime();
        assertEquals(pressed, ChainState.of(p).swungAt);
        // The second press expects step 1 modulo the sword style's swing count, so a style with
        // one swing would wrap back to 0.
        assertEquals(1 % style.swings().size(), MotionCues.light(p.getId(), pressed).step(), "the chain's second swing");
        tick(1);
        // A left click on the block below followed by a swing packet must leave swungAt at the
        // earlier press.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, p.blockPosition().below(), Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        p.connection.handleAnimate(new ServerboundSwingPacket(InteractionHand.MAIN_HAND));
        assertEquals(pressed, ChainState.of(p).swungAt, "a swing at a block leaves the chain");
    }

    @Test
    void aLeftClickWithAnIronSpearPressesNoChainWhileAnIronSwordStillDoes() {
        ServerPlayer p = StartHarness.player("hd_ci10");
        p.snapTo(6900.5, 100, 6900.5, 0, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SPEAR));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SPEAR));
        long before = ChainState.of(p).swungAt;
        KeyMapping.click(mc.options.keyAttack.getKey());
        run("hd_ci10", "");
        // The spear's click leaves swungAt at its value from before the click.
        assertEquals(before, ChainState.of(p).swungAt, "the kinetic spear is left out of the chains");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        KeyMapping.click(mc.options.keyAttack.getKey());
        run("hd_ci10", "");
        assertEquals(p.level().getGameTime(), ChainState.of(p).swungAt, "the sword still presses its chain");
    }

    @Test
    void ironSwordClicksFifteenTicksApartWalkItsChainAndItsBlowDealsTheSwordsDamage() {
        ServerPlayer p = StartHarness.player("wp_sword");
        p.snapTo(6700.5, 100, 6700.5, 0, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Three presses are expected to report chain steps 0, 1 and 2 in turn.
        for (int step = 0; step < 3; step++) {
            if (step > 0) tick(14);
            KeyMapping.click(mc.options.keyAttack.getKey());
            run("wp_sword", "");
            long pressed = p.level().getGameTime();
            assertEquals(step, MotionCues.light(p.getId(), pressed).step(), "click " + step + ", 15 ticks after the last");
        }
        tick(30);
        Cow cow = EntityType.COW.create(p.level(), EntitySpawnReason.COMMAND);
        cow.setPos(p.getX(), p.getY(), p.getZ() + 1);
        p.level().addFreshEntity(cow);
        float whole = cow.getHealth();
        StartHarness.seen(() -> p.attack(cow));
        // The cow must lose exactly 6 health, within 0.01, from one blow.
        assertEquals(6.0F, whole - cow.getHealth(), 0.01F, "a full blow of the iron sword");
        cow.discard();
    }

    @Test
    void aUseClickRaisesAGuardThatParriesThenHoldsAndReleasingLowersIt() {
        ServerPlayer p = StartHarness.player("hd_ci8");
        p.snapTo(6300.5, 100, 6300.5, 0, 0);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX(), p.getY(), p.getZ() + 1);
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        z.getAttribute(Attributes.ATTACK_DAMAGE).removeModifiers(); // a plain blow, not its rolled cultivation level
        float full = p.getHealth();
        // Using the sword raises a guard that starts inside its parry window.
        ItemUse.use(p, new ItemStack(Items.IRON_SWORD));
        assertTrue(GuardItems.guarding(p) && Guard.inParryWindow(p), "the use click raises a fresh guard");
        String told = StartHarness.seen(() -> z.doHurtTarget(p.level(), p));
        assertTrue(told.contains("murimcraft.guard.parried"), told);
        assertEquals(full, p.getHealth(), "a parry takes nothing");
        // After 20 ticks the guard is still up but past its parry window.
        tick(20);
        assertTrue(GuardItems.guarding(p) && !Guard.inParryWindow(p), "the guard holds past its parry window");
        z.doHurtTarget(p.level(), p);
        float held = full - p.getHealth();
        assertTrue(held > 0, "a held guard lets part of the blow through");
        p.releaseUsingItem();
        assertFalse(GuardItems.guarding(p), "releasing lowers the guard");
        tick(20);
        float before = p.getHealth();
        z.doHurtTarget(p.level(), p);
        // Without the guard the loss must exceed the loss taken while guarding, which shows the
        // held guard reduced the blow.
        assertTrue(before - p.getHealth() > held, "without the guard the whole blow lands: " + held);
        z.discard();
    }
}
