/*
 * Checks event handlers through real damage and interaction calls on entities spawned beside
 * harness players. During a fire event, fire leaves a pig at 1 health. A mob tagged as challenger
 * cannot bring a player below 1 yet still kills a pig. During a plague, a detox pill handed to a
 * sick entity cures it and uses up one pill. Each event is stopped in a finally block, so a failed
 * check leaves nothing running for later tests, and the last test starts a fresh game test server
 * and looks for the pass lines of two of the mod's game tests.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.AlchemyItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

class SettlementEventHandlersJobTest {
    /**
     * Creates the entity, places it dx blocks along x from the player at the same height, and adds
     * it to the player's level.
     */
    private static <T extends LivingEntity> T spawn(EntityType<T> type, ServerPlayer near, double dx) {
        T e = type.create(near.level(), EntitySpawnReason.COMMAND);
        e.setPos(near.getX() + dx, near.getY(), near.getZ());
        near.level().addFreshEntity(e);
        return e;
    }

    @Test
    void ownerlessFireAtABurningSettlementHurtsButNeverKills() {
        ServerPlayer p = StartHarness.player("hd_set1");
        ServerLevel level = p.level();
        Pig before = spawn(EntityType.PIG, p, 2);
        before.hurtServer(level, level.damageSources().inFire(), 100f);
        // A pig hurt for 100 by fire with no event running dies, which is the baseline the event
        // must change.
        assertTrue(before.isDeadOrDying(), "no event: fire kills");
        String out = StartHarness.run("hd_set1", "murim event fire start");
        try {
            Pig pig = spawn(EntityType.PIG, p, 2);
            pig.hurtServer(level, level.damageSources().inFire(), 100f);
            // The start command's output serves as the failure message, to show what the event
            // reported.
            assertEquals(1f, pig.getHealth(), 1e-4, out);
        } finally {
            StartHarness.run("hd_set1", "murim event fire stop");
        }
    }

    @Test
    void aChallengerNeverLandsAKillingBlowOnAPlayer() {
        ServerPlayer p = StartHarness.player("hd_set2");
        ServerLevel level = p.level();
        Zombie challenger = spawn(EntityType.ZOMBIE, p, 1);
        challenger.addTag("murimcraft.cast.challenger");
        p.setHealth(4f);
        // At 4 health a 10-point hit would kill, but the challenger's blow leaves exactly 1.
        p.hurtServer(level, p.damageSources().mobAttack(challenger), 10f);
        assertEquals(1f, p.getHealth(), 1e-4);
        Pig pig = spawn(EntityType.PIG, p, -1);
        pig.hurtServer(level, p.damageSources().mobAttack(challenger), 100f);
        assertTrue(pig.isDeadOrDying(), "the cap spares players only");
        // Full health is restored so the player is not left at low health.
        p.setHealth(p.getMaxHealth());
    }

    @Test
    void aDetoxPillHandedToTheSickInARunningPlagueCuresThem() {
        ServerPlayer p = StartHarness.player("hd_set3");
        String out = StartHarness.run("hd_set3", "murim event plague start");
        try {
            Pig sick = spawn(EntityType.PIG, p, 2);
            sick.addTag(PlagueBehavior.SICK);
            ItemStack pills = new ItemStack(AlchemyItems.DETOX_PILL.get(), 2);
            p.setItemInHand(InteractionHand.MAIN_HAND, pills);
            // Posting the interact event directly is how the pill is handed to the sick pig.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, sick));
            assertFalse(sick.entityTags().contains(PlagueBehavior.SICK), out);
            // One of the two pills is used up.
            assertEquals(1, pills.getCount());
        } finally {
            StartHarness.run("hd_set3", "murim event plague stop");
        }
    }

    /** A stage prop in a chunk nobody loaded is kept for later, not reached by loading it; depot discovery loads no far chunk (the mod's game tests, on the game test server). */
    @Test
    void propsAndDepotsFarOffLeaveTheirChunksUnloaded() throws Exception {
        // The properties run 120 ticks on a game test server outside production, and each "test
        // run" command runs one game test.
        String out = StartHarness.fresh(java.util.Map.of("fml.production", "false", "start.gametest", "true", "start.ticks", "120"),
                "test run murimcraft:event_props_stranded_until_chunk_loads", "test run murimcraft:network_workshop_shipping_capacity");
        assertTrue(out.contains("[to Player] murimcraft:event_props_stranded_until_chunk_loads passed"), out);
        assertTrue(out.contains("[to Player] murimcraft:network_workshop_shipping_capacity passed"), out);
    }
}
