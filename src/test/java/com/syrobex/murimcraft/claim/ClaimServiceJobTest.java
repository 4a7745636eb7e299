/*
 * Runs a mine claim through real server ticks. A sect chest is set beside the player and bound to
 * the sect, and the mine is claimed. The test then checks that a pass pays nothing before a whole
 * day has gone by, and pays two days' haul once the game time moves on by two haul periods. The
 * count helper sums, over every chest slot, the stack sizes whose registry id equals the given
 * item string. The claim is released at the end so the sect holds nothing for other tests.
 */
package com.syrobex.murimcraft.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

class ClaimServiceJobTest {
    private static int count(SectChestBlockEntity chest, String item) {
        int n = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            // Comparing registry id strings lets the test name items as text; empty slots hold
            // air, whose id never matches.
            if (BuiltInRegistries.ITEM.getKey(chest.getItem(i).getItem()).toString().equals(item)) {
                n += chest.getItem(i).getCount();
            }
        }
        return n;
    }

    @Test
    void theServerTickPaysEachWholeDayOfAClaimIntoTheSectsBoundChest() {
        ServerPlayer p = StartHarness.player("hd_cl1");
        MinecraftServer server = StartHarness.server();
        ServerLevel level = server.overworld();
        Identifier sect = Identifier.fromNamespaceAndPath("murimcraft", "hd_claim_sect");
        BlockPos pos = p.blockPosition().offset(3, 0, 0);
        // Placing the block first is what gives the chest the block entity that bindChest and the
        // cast below rely on.
        level.setBlock(pos, SectChestBlock.BLOCK.get().defaultBlockState(), 3);
        ClaimService.bindChest(level, pos, sect);
        SectChestBlockEntity chest = (SectChestBlockEntity) level.getBlockEntity(pos);
        ClaimService.Site mine = new ClaimService.Site(ClaimRules.Kind.MINE, "hd_mine",
                GlobalPos.of(level.dimension(), pos));
        assertEquals(ClaimService.Result.CLAIMED, ClaimService.claim(server, sect, mine));

        // PASS_TICKS ticks give the service one full pass; with no time moved on, the claim holds
        // less than a day.
        for (int i = 0; i < ClaimService.PASS_TICKS; i++) server.tickServer(() -> true);
        assertTrue(chest.isEmpty(), "less than a day: nothing yet");

        // Moving the game time forward by two HAUL_TICKS, instead of ticking that long, makes the
        // next pass owe exactly two days.
        level.setGameTime(level.getGameTime() + 2 * ClaimRules.HAUL_TICKS);
        for (int i = 0; i < ClaimService.PASS_TICKS; i++) server.tickServer(() -> true);
        assertEquals(8, count(chest, "minecraft:raw_iron"));
        assertEquals(16, count(chest, "minecraft:coal"));
        // The ledger is read by the site's id, hd_mine, and owed must be back to zero once the
        // haul is paid in.
        assertEquals(0, SectClaims.get(server).claim("hd_mine").orElseThrow().owed());
        ClaimService.unclaim(server, sect, mine);
    }
}
