/*
 * Starts a player on the Tang method, has them eat a spider eye, and expects the eating to raise
 * that player's poison signature counter in their current realm.
 */
package com.syrobex.murimcraft.cultivation.qi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class SignatureSourcesJobTest {
    @Test
    void aTangPoisonMethodsPlayerEatingASpiderEyeGainsPoisonQi() {
        StartHarness.run("qs_poison", "murim cultivation method murimcraft:tang_method");
        ServerPlayer p = StartHarness.player("qs_poison");
        // Food level 10 leaves the player hungry enough to eat. The loop then ticks the server at
        // most 100 times, stopping once the eating ends.
        p.getFoodData().setFoodLevel(10);
        ItemUse.use(p, new ItemStack(Items.SPIDER_EYE));
        for (int t = 0; t < 100 && p.isUsingItem(); t++) StartHarness.server().tickServer(() -> true);
        int realm = MurimAttachments.get(p).realm();
        assertTrue(StoredQiLoop.get(p).counter(realm, "signature/poison_eat") > 0f);
    }
}
