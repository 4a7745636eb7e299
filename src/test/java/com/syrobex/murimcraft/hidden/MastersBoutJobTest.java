/*
 * Checks that a sect master who dies from a fall during a bout ends the bout without granting the
 * player a pass. The master is set up for the Five Poisons sect and spawned three blocks from the
 * player, and the bout is started against that sect's data from the registry. Its death is then
 * handled on the next server tick.
 */
package com.syrobex.murimcraft.hidden;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

class MastersBoutJobTest {
    private static final Identifier FIVE_POISONS = Identifier.fromNamespaceAndPath("murimcraft", "five_poisons");

    @Test
    void aMasterKilledByAFallMidBoutGivesThePlayerNoPass() {
        ServerPlayer p = StartHarness.player("mb_fall");
        ServerLevel level = p.level();
        SectMaster master = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.COMMAND);
        master.setup(FIVE_POISONS, true);
        master.snapTo(p.getX() + 3, p.getY(), p.getZ(), 0f, 0f);
        level.addFreshEntity(master);
        assertTrue(MastersBout.start(p, master, HiddenSects.of(level.registryAccess(), FIVE_POISONS).orElseThrow()));
        // The 10,000 fall damage kills the master without crediting the player's attack.
        master.hurtServer(level, level.damageSources().fall(), 10_000f);
        // One server tick lets the bout notice the death before the state is read. The supplier
        // that returns true lets the tick run without a time limit.
        StartHarness.server().tickServer(() -> true);
        assertFalse(MastersBout.inBout(p));
        assertFalse(HiddenSects.state(p).passed(FIVE_POISONS));
    }
}
