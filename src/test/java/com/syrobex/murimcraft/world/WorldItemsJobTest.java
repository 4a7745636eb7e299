/*
 * Checks the beast core item as a player uses it: with no cultivation method it fails, and once a
 * method is set, eating it adds elixir progress.
 */
package com.syrobex.murimcraft.world;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class WorldItemsJobTest {
    @Test
    void beastCoreNeedsAMethodAndIsEatenIntoElixirProgress() {
        ServerPlayer p = player("it_beastcore");
        ItemStack core = new ItemStack(MurimItems.BEAST_CORE.get(), 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, core);
        // A one-slot array lets the lambdas below store the use result, since a plain local could
        // not be assigned from inside them.
        InteractionResult[] r = new InteractionResult[1];
        // seen runs the action and returns the messages it sent, where overlay lines name the
        // player and the translation key.
        String out = seen(() -> r[0] = core.use(p.level(), p, InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.FAIL, r[0]);
        assertTrue(out.contains("[overlay to it_beastcore] murimcraft.beast_core.full"), out);
        // Finishing the use without a method must also refuse, and both stacks stay unused, so the
        // count stays 2.
        out = seen(() -> core.finishUsingItem(p.level(), p));
        assertTrue(out.contains("[overlay to it_beastcore] murimcraft.beast_core.full"), out);
        assertEquals(2, core.getCount());
        // set returns true once the method is stored on the player, which is what makes the next
        // use begin.
        assertTrue(CultivationMethods.set(p, Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "orthodox_breathing"))));
        float elixir = MurimAttachments.progress(p).elixir();
        out = seen(() -> {
            r[0] = core.use(p.level(), p, InteractionHand.MAIN_HAND);
            core.finishUsingItem(p.level(), p);
        });
        assertTrue(out.contains("[overlay to it_beastcore] murimcraft.beast_core.begin"), out);
        assertTrue(MurimAttachments.progress(p).elixir() > elixir);
        // Exactly one core is eaten from the stack of two.
        assertEquals(1, core.getCount());
    }
}
