package com.syrobex.murimcraft.village;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.server;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Settlement parts that the mod's construction registers. */
class VillagePartsJobTest {
    @Test
    void districtCommandAnswersOutsideACity() {
        String out = run("Vp1", "murim district");
        assertTrue(out.contains("[to Vp1] district: not inside a city"), out);
    }

    @Test
    void theSettlementStructureTypesAreRegistered() {
        server();
        for (String id : List.of("demonic_city", "demonic_town", "shore_harbor", "sect_seat", "cult_palace",
                "black_market", "highland_greenhouse")) {
            assertTrue(BuiltInRegistries.STRUCTURE_TYPE.containsKey(Identifier.fromNamespaceAndPath("murimcraft", id)), id);
        }
    }
}
