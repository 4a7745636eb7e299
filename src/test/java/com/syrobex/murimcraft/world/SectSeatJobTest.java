package com.syrobex.murimcraft.world;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The sect seats stand where the world's noise raises their mountains. */
class SectSeatJobTest {
    @Test
    void theWudangSeatIsConfirmedOnTheAllianceBooksAndItsStairwayStandsAtItsLocateAnswer() {
        ServerPlayer p = player("seat_finder");
        String located = run("seat_finder", "locate structure murimcraft:seat_wudang");
        // The locate reply prints "~" in place of y, so only the signed x and z are captured.
        Matcher at = Pattern.compile("coordinates\\[(-?\\d+), ~, (-?\\d+)]").matcher(located);
        assertTrue(at.find(), located);
        int x = Integer.parseInt(at.group(1));
        int z = Integer.parseInt(at.group(2));
        // Near the seat and the stairway that runs south from its court down to the plain.
        p.teleportTo(p.level(), x + 0.5, 140, z + 32.5, 0f, 0f);
        // A second of ticks: the realm keeps its books once a second.
        for (int i = 0; i < 20; i++) StartHarness.server().tickServer(() -> true);
        // orElseThrow fails the test outright if the ledger holds no entry for this site after the
        // ticks.
        Holding seat = RealmLedger.get(StartHarness.server()).holdings().stream()
                .filter(h -> h.site().equals("murimcraft:seat_wudang")).findFirst().orElseThrow();
        assertTrue(seat.confirmed(), "the seat's start stands in its chunk");
        ServerLevel level = StartHarness.server().overworld();
        // Starting at the minimum height means a column that is all air adds nothing to the
        // maximum.
        int highest = level.getMinY();
        // Walks 121 columns due south of the located x, z, from dz 0 to 120, and keeps the top
        // non-air block of each.
        for (int dz = 0; dz <= 120; dz++) {
            int y = level.getMaxY();
            while (y > level.getMinY() && level.getBlockState(new BlockPos(x, y, z + dz)).isAir()) y--;
            highest = Math.max(highest, y);
        }
        // The plain's top is at 66; the stairway climbs to the seat's floor on its mountain.
        assertTrue(highest > 90, "the highest block south of " + x + ", " + z + ": " + highest);
    }
}
