package com.syrobex.murimcraft.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A start of its own outside production: it loads every data file and runs the mod's game tests of its data contract. */
class DataContractJobTest {
    @Test
    void theStartLoadsEveryDataFileAndTheDataContractGameTestsPass() throws Exception {
        String out = StartHarness.fresh(Map.of("fml.production", "false"),
                "test run murimcraft:data_contracts_loaded", "test run murimcraft:fx_play");
        assertFalse(out.contains("[start] failed loading"), out);
        assertFalse(out.contains("Data contract:"), out);
        assertTrue(out.contains("[to Player] murimcraft:data_contracts_loaded passed"), out);
        assertTrue(out.contains("[to Player] murimcraft:fx_play passed"), out);
    }
}
