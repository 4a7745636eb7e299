package com.syrobex.murimcraft.village.city;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;

import net.minecraft.core.BlockPos;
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
}
