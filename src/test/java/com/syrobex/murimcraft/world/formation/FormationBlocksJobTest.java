package com.syrobex.murimcraft.world.formation;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class FormationBlocksJobTest {

    @Test
    void formationCoreBelongsToItsPlacerAndItsTickerEndsAnUnknownFormation() {
        ServerPlayer owner = StartHarness.player("bl_core_owner");
        ServerPlayer other = StartHarness.player("bl_core_other");
        BlockPos pos = new BlockPos(9001, 64, 9181);
        ServerLevel level = place(owner, pos, Formations.CORE.get());
        Formations.CORE.get().setPlacedBy(level, pos, level.getBlockState(pos), owner,
                new ItemStack(Formations.CORE.get()));
        FormationCore core = (FormationCore) level.getBlockEntity(pos);
        assertEquals("bl_core_owner", core.ownerName());
        // another player's use does not take the core over
        use(other, pos, ItemStack.EMPTY);
        assertEquals("bl_core_owner", core.ownerName());
        core.activate(ResourceKey.create(Formation.REGISTRY,
                Identifier.fromNamespaceAndPath("murimcraft", "bl_no_such_formation")), 0);
        assertTrue(core.active());
        for (int i = 0; i < 20; i++) level.tick(() -> true);
        assertFalse(core.active());
    }
}
