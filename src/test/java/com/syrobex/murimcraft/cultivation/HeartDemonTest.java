/*
 * The first two tests are plain record checks. The last two use harness players to check how the
 * apparition copies its owner's attack damage, and how the aura drops to 0 once the player leaves
 * the player list.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.entity.HeartDemonApparition;
import com.syrobex.murimcraft.entity.MurimEntities;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** HeartDemonLine and HeartDemonState: the line's clamps and the meter's surge. */
class HeartDemonTest {

    @Test
    void lineClampsFallsBackToShippedAndCapNeverBelowRisk() {
        // A cap of 30 below a risk of 60 is raised to match the risk.
        assertEquals(new HeartDemonLine(60f, 60f), new HeartDemonLine(60f, 30f));
        // A NaN risk falls back to 40, and an infinite cap falls back to 100.
        assertEquals(new HeartDemonLine(40f, 100f), new HeartDemonLine(Float.NaN, Float.POSITIVE_INFINITY));
        // -5 is clamped to 0 and 250 is clamped to 100.
        assertEquals(new HeartDemonLine(0f, 100f), new HeartDemonLine(-5f, 250f));
    }

    @Test
    void stateClampsMeterAndBonusAndSurgesOnlyWithBonusBeforeEnd() {
        assertEquals(100f, new HeartDemonState(250f, 0L, 0f).meter());
        assertEquals(0f, new HeartDemonState(Float.NaN, 0L, 0f).meter());
        // A surge bonus of 5 is clamped to 2.
        assertEquals(2f, HeartDemonState.EMPTY.withSurge(10L, 5f).surgeBonus());
        HeartDemonState s = HeartDemonState.EMPTY.withSurge(100L, 0.5f);
        // Surging holds strictly before the end tick; a zero bonus, or an end tick below the
        // current time, never surges.
        assertTrue(s.surging(99));
        assertFalse(s.surging(100));
        assertFalse(HeartDemonState.EMPTY.withSurge(100L, 0f).surging(5));
        assertFalse(HeartDemonState.EMPTY.withSurge(-9L, 1f).surging(0));
        // withMeter changes only the meter and keeps surgeUntil at 100.
        assertEquals(100L, s.withMeter(30f).surgeUntil());
    }

    @Test
    void theApparitionStrikesAsHardAsItsArmedOwnerWithTheCopiedBladeCountedOnce() {
        ServerPlayer p = StartHarness.player("hd_blade");
        // A +2 transient modifier plus the sword makes a total that become(p) must reproduce
        // exactly; counting the sword a second time would make the apparition's value larger.
        p.getAttribute(Attributes.ATTACK_DAMAGE).addTransientModifier(new AttributeModifier(
                Identifier.fromNamespaceAndPath("murimcraft", "hd_blade_might"), 2.0, AttributeModifier.Operation.ADD_VALUE));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        HeartDemonApparition shadow = MurimEntities.HEART_DEMON_APPARITION.get().create(p.level(), EntitySpawnReason.EVENT);
        shadow.become(p);
        assertEquals(p.getAttributeValue(Attributes.ATTACK_DAMAGE), shadow.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
    }

    @Test
    void aStainedPlayerShowsTheAuraUntilLoggedOut() {
        ServerPlayer p = StartHarness.player("hd_aura1");
        // A full meter of 100 gives a positive aura; removing the player from the player list
        // brings it back to 0.
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(100f));
        assertTrue(HeartDemon.auraStrength(p) > 0f);
        StartHarness.server().getPlayerList().remove(p);
        assertEquals(0f, HeartDemon.auraStrength(p));
    }
}
