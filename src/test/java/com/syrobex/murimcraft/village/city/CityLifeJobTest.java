package com.syrobex.murimcraft.village.city;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CityLifeJobTest {
    @Test
    void aCityLaysOutItsDistrictsFromTheModuleTableAndNamesItsStreetsFromTheNamePacks() {
        ServerPlayer p = StartHarness.player("Ci1");
        Holding city = Realm.found(StartHarness.server()).holdings().stream()
                .filter(h -> h.name.equals("Turpan")).findFirst().orElseThrow();
        p.snapTo(city.x + 2.5, 64, city.z + 0.5);
        String out = run("Ci1", "murim district");
        assertTrue(out.contains("[to Ci1] district ") && out.contains(" (heavenly_demon): ") && !out.contains("routes 0,"), out);
        // the board's town errands are addressed to the city's buildings on its named streets and wards
        BlockUse.place(p, new BlockPos(city.x + 4, 64, city.z), NoticeBoardBlock.BLOCK.get());
        for (int row = 1; row <= 5; row++) run("Ci1", "murim quest board " + row);
        out = run("Ci1", "murim quest list");
        assertTrue(out.contains("murimcraft.quest.building.jail, murimcraft.quest.place.street_district[")
                && out.contains(" murimcraft.city.name.good Street ") && out.contains(" Ward"), out);
    }

    @Test
    void aRowHouseSixteenLongKeepsItsDoorwayOnAPostColumn() {
        ServerLevel level = StartHarness.server().overworld();
        // 16 along x and 7 across: the door, at the middle of the high-z wall, falls on a post column (v = 8)
        int x0 = 40_000, z0 = 40_000, floor = 150;
        int x = x0 + 8, z = z0 + 6;
        KaifengRowHouse.paint(level, new BlockPos.MutableBlockPos(), x, z, floor, x, z,
                new int[] {x0, z0, x0 + 15, z0 + 6}, 0);
        assertTrue(level.getBlockState(new BlockPos(x, floor + 1, z)).isAir()
                && level.getBlockState(new BlockPos(x, floor + 2, z)).isAir());
    }

    @Test
    void aTwoStoreyHallStandsItsUpperWallAndRoomOnAFloor() {
        ServerLevel level = StartHarness.server().overworld();
        // the upper storey is pulled in to x 7..13: its wall line at x 7 and its room at x 10 need a floor at base(1)
        KaifengHall.Spec h = new KaifengHall.Spec("two", 0, 0, 20, 20, 3, 2, 2, 6, 4, 2, "grey", 4, false);
        int x0 = 41_000, z0 = 41_000, floor = 150;
        for (int lx : new int[] {7, 10}) {
            KaifengHall.paint(level, new BlockPos.MutableBlockPos(), x0 + lx, z0 + 10, floor, lx, 10, h);
            assertTrue(!level.getBlockState(new BlockPos(x0 + lx, floor + h.base(1), z0 + 10)).isAir(), "x " + lx);
        }
    }
}
