/*
 * Runs the healer items and villager treatment against a live server player from StartHarness.
 * Each test uses its own player name, so state such as injuries or mastery does not leak between
 * tests. Assertions read the text the harness captures through seen and use, or the payloads
 * captured through payloads. The tests cover the internal injury pill, the medical note, a consult
 * and treatment done through HealerAction packets, and feeding a pill to a villager. The consult
 * and pill tests both start from patient, a villager placed beside the player and infected with
 * fever.
 */
package com.syrobex.murimcraft.healer;

import static com.syrobex.murimcraft.BlockUse.payloads;
import static com.syrobex.murimcraft.ItemUse.LAST;
import static com.syrobex.murimcraft.ItemUse.use;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.alchemy.AlchemyItems;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class HealerItemsJobTest {

    @Test
    void injuryPillIsRefusedWhenHealthyAndCuresAnInjury() {
        ServerPlayer p = player("it_injured");
        ItemStack pills = new ItemStack(HealerItems.INTERNAL_INJURY_PILL.get(), 2);
        // Used while uninjured, the pill reports FAIL through LAST and the stack keeps both pills.
        use(p, pills);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertEquals(2, pills.getCount());
        // The injury is inflicted at the current wall-clock time in milliseconds under the default
        // rules, and active is checked against the same clock.
        InternalInjury.inflict(p, 0.5F, System.currentTimeMillis(), InjuryRules.DEFAULT);
        assertTrue(InternalInjury.active(p, System.currentTimeMillis()));
        String out = seen(() -> {
            // The test calls use and then finishUsingItem directly, so the whole consumption
            // happens inside seen. The cure message is captured, and one pill leaves the stack.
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
        // Mastery is read first, so the check is a relative increase of exactly one.
        int before = HealerAttachments.mastery(p).mastery();
        ItemStack notes = new ItemStack(HealerItems.MEDICAL_NOTE.get(), 2);
        String out = use(p, notes);
        assertTrue(out.contains("[overlay to it_note] murimcraft.healer.note.studied"), out);
        assertEquals(before + 1, HealerAttachments.mastery(p).mastery());
        assertEquals(1, notes.getCount());
    }
    @Test
    void aSickVillagerIsDiagnosedByASneakingHealerAndTwoNeedlesCureItsFever() {
        ServerPlayer p = player("it_healer");
        Villager villager = patient(p);
        // Sneaking with an empty main hand is the consult gesture. The shift flag is cleared right
        // after the event, so it does not affect the later packets. A cancelled event plus a
        // DiagnosisView naming fever shows that the consult was handled.
        p.setShiftKeyDown(true);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerInteractEvent.EntityInteract consult = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, villager);
        List<CustomPacketPayload> sent = payloads(p, () -> NeoForge.EVENT_BUS.post(consult));
        p.setShiftKeyDown(false);
        assertTrue(consult.isCanceled());
        assertTrue(sent.stream().anyMatch(x -> x instanceof DiagnosisView d && d.illness().equals("murimcraft:fever")), sent.toString());
        // TREAT with no card ids asks for a hand, answered with a TreatmentView containing
        // acupuncture. PLAY then sends two acupuncture ids, which cure the fever and leave this
        // player's mastery at 1.
        sent = payloads(p, () -> NetworkRegistry.deliverToServer(new HealerAction(HealerAction.Kind.TREAT, List.of()), p));
        assertTrue(sent.stream().anyMatch(x -> x instanceof TreatmentView t
                && t.hand().stream().anyMatch(c -> c.id().equals("murimcraft:acupuncture"))), sent.toString());
        String out = seen(() -> NetworkRegistry.deliverToServer(new HealerAction(HealerAction.Kind.PLAY,
                List.of("murimcraft:acupuncture", "murimcraft:acupuncture")), p));
        assertTrue(out.contains("[to it_healer] murimcraft.healer.cured"), out);
        assertFalse(HealerAttachments.sickness(villager).sick());
        assertEquals(1, HealerAttachments.mastery(p).mastery());
    }

    @Test
    void aPillListingTheIllnessCuresTheVillagerItIsFedTo() {
        ServerPlayer p = player("it_pillcure");
        Villager villager = patient(p);
        ItemStack pills = new ItemStack(AlchemyItems.CLEAR_LUNG_PILL.get(), 2);
        // The pill is put in the main hand, because the EntityInteract event names that hand.
        // Feeding it cures the listed illness and uses one of the two pills.
        p.setItemInHand(InteractionHand.MAIN_HAND, pills);
        PlayerInteractEvent.EntityInteract feed = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, villager);
        String out = seen(() -> NeoForge.EVENT_BUS.post(feed));
        assertTrue(out.contains("[to it_pillcure] murimcraft.healer.pill_fed"), out);
        assertFalse(HealerAttachments.sickness(villager).sick());
        assertEquals(1, pills.getCount());
    }

    /** A villager beside the player, down with a fever. */
    private static Villager patient(ServerPlayer p) {
        ServerLevel level = p.level();
        // The villager is created with the COMMAND spawn reason and placed one block along x from
        // the player, before it is added to the level and infected.
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        villager.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0f, 0f);
        level.addFreshEntity(villager);
        // The illness is given by its identifier, the same fever that the consult test expects in
        // the DiagnosisView.
        IllnessPulse.infect(level, villager, Identifier.fromNamespaceAndPath("murimcraft", "fever"));
        return villager;
    }
}
