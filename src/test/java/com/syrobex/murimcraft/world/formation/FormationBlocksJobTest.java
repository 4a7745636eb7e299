/*
 * Checks the formation core block on a live level: it belongs to the player who placed it, it
 * starts a formation when the laid-out blocks and the player's realm allow, and it stops when the
 * formation is unknown or its layout breaks. Results are read from the core's block entity and
 * from the message keys that use returns.
 */
package com.syrobex.murimcraft.world.formation;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FormationBlocksJobTest {

    @Test
    void formationCoreBelongsToItsPlacerAndItsTickerEndsAnUnknownFormation() {
        ServerPlayer owner = StartHarness.player("bl_core_owner");
        ServerPlayer other = StartHarness.player("bl_core_other");
        // These positions are far off and ten blocks apart, apart from other tests.
        BlockPos pos = new BlockPos(9001, 64, 9181);
        ServerLevel level = place(owner, pos, Formations.CORE.get());
        // The owner name checked next is read after setPlacedBy is called with the owner.
        Formations.CORE.get().setPlacedBy(level, pos, level.getBlockState(pos), owner,
                new ItemStack(Formations.CORE.get()));
        FormationCore core = (FormationCore) level.getBlockEntity(pos);
        assertEquals("bl_core_owner", core.ownerName());
        // another player's use does not take the core over
        use(other, pos, ItemStack.EMPTY);
        assertEquals("bl_core_owner", core.ownerName());
        // An unknown formation key still marks the core active at first; the level ticks are what
        // end it.
        core.activate(ResourceKey.create(Formation.REGISTRY,
                Identifier.fromNamespaceAndPath("murimcraft", "bl_no_such_formation")), 0);
        assertTrue(core.active());
        // Twenty level ticks give the core's ticker time to find the formation missing and stop
        // it.
        for (int i = 0; i < 20; i++) level.tick(() -> true);
        assertFalse(core.active());
    }

    @Test
    void aCompleteDiagramStartsItsFormationAtTheRealmItAsksAndABrokenOneStops() {
        ServerPlayer owner = StartHarness.player("bl_array_owner");
        BlockPos pos = new BlockPos(9041, 64, 9181);
        ServerLevel level = place(owner, pos, Formations.CORE.get());
        Formations.CORE.get().setPlacedBy(level, pos, level.getBlockState(pos), owner, new ItemStack(Formations.CORE.get()));
        FormationCore core = (FormationCore) level.getBlockEntity(pos);
        // nothing laid out yet
        assertTrue(use(owner, pos, ItemStack.EMPTY).contains("message.murimcraft.formation.none"));
        // A flag three blocks east of the core completes the qi gathering array's layout.
        level.setBlockAndUpdate(pos.east(3), Formations.FLAG.get().defaultBlockState());
        // At realm 0 the core refuses with the realm message, and at realm 1 the same use starts
        // the formation.
        MurimAttachments.update(owner, c -> c.withRealm(0));
        assertTrue(use(owner, pos, ItemStack.EMPTY).contains("message.murimcraft.formation.realm[formation.murimcraft.qi_gathering_array, "));
        MurimAttachments.update(owner, c -> c.withRealm(1));
        assertTrue(use(owner, pos, ItemStack.EMPTY).contains("message.murimcraft.formation.started[formation.murimcraft.qi_gathering_array]"));
        // A player standing 1.5 blocks east of the core is expected to get a gathering value of
        // 0.5.
        owner.snapTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        assertEquals(0.5f, Formations.gathering(level, owner));
        level.setBlockAndUpdate(pos.east(3), Blocks.AIR.defaultBlockState());
        // Once the flag is gone, a pulse with true finds the layout broken and stops the core.
        core.pulse(level, true);
        assertFalse(core.active());
    }
}
