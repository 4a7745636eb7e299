/*
 * Places a sect chest for a player who belongs to a sect. It checks that placing binds the chest's
 * global position to that sect in the SectClaims ledger. Then it plants a mine claim that owes two
 * hauls and opens the chest. Opening must move the owed haul into the chest, 8 raw iron and 16
 * coal, set owed back to zero and leave a ChestMenu open. The finally block closes the menu and
 * forgets the sect, so the ledger entry is not left for other tests.
 */
package com.syrobex.murimcraft.claim;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.seen;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ClaimBlocksJobTest {

    @Test
    void sectChestBindsToThePlacersSectAndOnOpeningTakesTheOwedHaulIn() {
        ServerPlayer p = StartHarness.player("bl_chest");
        Identifier sect = Identifier.fromNamespaceAndPath("murimcraft", "bl_sect");
        MurimAttachments.update(p, c -> c.withSect(Optional.of(sect)));
        // The x and z here, 9001 and 9121, are the ones the mine claim key below is built from.
        BlockPos pos = new BlockPos(9001, 64, 9121);
        ServerLevel level = place(p, pos, SectChestBlock.BLOCK.get());
        SectClaims ledger = SectClaims.get(level.getServer());
        try {
            // setPlacedBy is called by hand after place, and seen captures what the player was
            // told, which must carry chest.placed.
            String told = seen(() -> SectChestBlock.BLOCK.get().setPlacedBy(level, pos, level.getBlockState(pos), p,
                    new ItemStack(SectChestBlock.ITEM.get())));
            assertTrue(told.contains("chest.placed"), told);
            assertEquals(Optional.of(GlobalPos.of(level.dimension(), pos)), ledger.chest(sect));
            // The key joins the kind, the overworld's id string and the chest's x and z in the
            // format ClaimRules.key uses.
            String key = ClaimRules.key(ClaimRules.Kind.MINE, "minecraft:overworld", 9001, 9121);
            // The claim is stamped with the server's current claim time and an owed count of 2, so
            // opening pays two hauls at once.
            ledger.put(key, new SectClaims.Claim(sect, ClaimRules.Kind.MINE, GlobalPos.of(level.dimension(), pos),
                    ClaimService.now(level.getServer()), 2));
            // Using the block with an empty hand is what opens the chest and pays in the owed
            // haul.
            use(p, pos, ItemStack.EMPTY);
            SectChestBlockEntity chest = (SectChestBlockEntity) level.getBlockEntity(pos);
            assertEquals(8, chest.countItem(Items.RAW_IRON));
            assertEquals(16, chest.countItem(Items.COAL));
            assertEquals(0, ledger.claim(key).orElseThrow().owed());
            assertTrue(p.containerMenu instanceof ChestMenu);
        } finally {
            p.closeContainer();
            ledger.forget(sect);
        }
    }
}
