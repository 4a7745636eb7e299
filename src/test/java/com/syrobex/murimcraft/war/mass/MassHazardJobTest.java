/*
 * Drives a started server end to end, with the mass puppets gamerule set to 0 for the run. It
 * declares a war by command and ticks until the attacker's first non-commander unit shows figures
 * near a teleported player. It then sets fire under each of those figures and checks that they
 * burn. Moving the player 5000 blocks away is expected to end the battle and book the burn as
 * extra wounds. The finally block removes the fire, drops the attacker's wars from the ledger
 * state and sets the gamerule back to 256.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.war.MassHazards;
import com.syrobex.murimcraft.war.MassHits;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

class MassHazardJobTest {
    private static void ticks(MinecraftServer server, int n) {
        // Each call runs one server tick, and the supplier always reports that time is left.
        for (int t = 0; t < n; t++) server.tickServer(() -> true);
    }

    @Test
    void aMassBattleFigureStandingInFireBurnsAndTakesItsHurtOffAsWounds() {
        MinecraftServer server = StartHarness.server();
        ServerLevel level = server.overworld();
        String out = StartHarness.run("mh_fire", "gamerule murimcraft:murim_mass_puppets 0");
        out += StartHarness.run("mh_fire", "murim war declare murimcraft:qingcheng murimcraft:namgung small claim_site override");
        assertTrue(out.contains("Declared war-"), out);
        Identifier attacker = Identifier.parse("murimcraft:qingcheng");
        List<BlockPos> fire = new ArrayList<>();
        try {
            ticks(server, 21);
            WarCampaign.Unit army = WarLedger.get(server).campaign().units().stream()
                    .filter(u -> u.sect().equals(attacker.toString()) && !u.commander()).findFirst().orElseThrow();
            ServerPlayer p = StartHarness.player("mh_fire");
            // The unit's cell centre is taken at height 100, and the player is placed on the
            // middle of that block.
            BlockPos seat = WarCampaign.cellCenter(server, army.cellX(), army.cellZ(), 100);
            p.teleportTo(level, seat.getX() + 0.5, 100, seat.getZ() + 0.5, 0f, 0f);
            // Waits at most 200 single ticks for any figure of this unit to appear, and stops as
            // soon as one does.
            for (int t = 0; t < 200 && MassHits.figures(level, null).stream().noneMatch(f -> f.unit() == army); t++) {
                ticks(server, 1);
            }
            for (MassHits.Fig f : MassHits.figures(level, null)) {
                if (f.unit() != army) continue;
                BlockPos at = BlockPos.containing(f.x, f.y, f.z);
                // Flag 3 makes setBlock notify neighbours and send the change to clients.
                level.setBlock(at, Blocks.FIRE.defaultBlockState(), 3);
                fire.add(at);
            }
            // The wound total before burning is the baseline that the final assertion must exceed.
            int wounds = Arrays.stream(army.wounds()).sum();
            ticks(server, 20);
            assertTrue(MassHazards.burningCount(army, level.getGameTime()) > 0, "a figure in fire burns");
            p.teleportTo(level, seat.getX() + 5000.5, 100, seat.getZ() + 0.5, 0f, 0f);
            ticks(server, 21);
            assertTrue(Arrays.stream(army.wounds()).sum() > wounds, "its hurt is booked as wounds as the battle ends");
        } finally {
            for (BlockPos at : fire) level.removeBlock(at, false);
            WarState s = WarLedger.get(server).state();
            // Rebuilds the state with every field carried over except the war list, which is
            // filtered to drop wars started by this attacker.
            WarLedger.get(server).update(new WarState(s.lastTickMs(), s.lastMinuteIndex(), s.nextId(), s.power(),
                    s.destroyed(), s.wars().stream().filter(w -> !w.attacker().equals(attacker)).toList(),
                    s.truceMinutes(), s.fronts(), s.enlisted()));
            StartHarness.run("mh_fire", "gamerule murimcraft:murim_mass_puppets 256");
        }
    }
}
