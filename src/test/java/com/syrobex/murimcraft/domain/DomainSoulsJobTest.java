/*
 * Checks on a running server that killing a zombie inside the player's open blood domain appends
 * one soul to DomainManager's list. Later server runs should carry that soul to the player, drop
 * it from the list and raise the player's qi. Each run with an empty command advances the server,
 * and the domain is closed in finally.
 */
package com.syrobex.murimcraft.domain;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.junit.jupiter.api.Test;

class DomainSoulsJobTest {
    @Test
    void aKillInsideAnOpenBloodDomainLeavesASoulThatGivesItsOwnerQi() {
        ServerPlayer p = StartHarness.player("ds_blood");
        // Each job test uses its own distant spot, which keeps other tests' mobs and domains away
        // from this one.
        p.teleportTo(p.level(), 9840.5, 100, 9840.5, 0f, 0f);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 3, p.getY(), p.getZ());
        // Without gravity the zombie stays at the player's height three blocks out, a fixed spot
        // for the growing domain to cover.
        z.setNoGravity(true);
        p.level().addFreshEntity(z);
        assertTrue(run("ds_blood", "murim domain open murimcraft:blood").contains("-> opened"));
        DomainManager manager = DomainManager.get(p.level());
        try {
            // The domain grows from its centre: the zombie dies once the domain reaches it.
            for (int i = 0; i < 12; i++) run("ds_blood", "");
            MurimAttachments.update(p, c -> c.withInnerQi(100f).withQi(10f));
            int souls = manager.souls.size();
            StartHarness.seen(() -> z.hurtServer(p.level(), p.level().damageSources().generic(), 1000f));
            assertEquals(souls + 1, manager.souls.size(), "the kill leaves a soul");
            // The new soul is read at the old size, which is the index a single appended entry
            // takes.
            DomainSouls.Soul soul = manager.souls.get(souls);
            float paid = 0;
            // The loop is capped at 100 runs, and paid keeps only the last run's qi change, which
            // is the run in which the soul left the list.
            for (int i = 0; i < 100 && manager.souls.contains(soul); i++) {
                float qi = MurimAttachments.get(p).qi();
                run("ds_blood", "");
                paid = MurimAttachments.get(p).qi() - qi;
            }
            assertFalse(manager.souls.contains(soul), "the soul reached its owner");
            // A share of the 100 inner qi (a tick's own regeneration is a few hundredths).
            assertTrue(paid > 1f, "the soul gave qi: " + paid);
        } finally {
            // The domain is closed even if an assertion fails, so it does not outlast the test.
            run("ds_blood", "murim domain close");
        }
    }
}
