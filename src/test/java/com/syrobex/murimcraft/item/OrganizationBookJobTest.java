/*
 * Checks that a fresh harness player already holds a Shaolin technique book, and that using it
 * moves them from Unaligned to Shaolin Temple, read back through the murim info command.
 */
package com.syrobex.murimcraft.item;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.registry.HPItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** An organization's technique book joins its reader to the organization. */
class OrganizationBookJobTest {
    @Test
    void usingTheGrantedShaolinBookMakesThePlayerAShaolinMember() {
        ServerPlayer p = player("ob1");
        // The loop keeps the last matching stack, and book stays EMPTY if no Shaolin book is
        // found.
        ItemStack book = ItemStack.EMPTY;
        for (ItemStack stack : p.getInventory()) {
            if (stack.is(HPItems.SHAOLIN_BOOK.get())) {
                book = stack;
            }
        }
        // Checking for Unaligned first shows that the membership comes from using the book and not
        // from the harness start.
        assertTrue(run("ob1", "murim info").contains("[to ob1] Organization: Unaligned"));
        String out = ItemUse.use(p, book);
        assertTrue(out.contains("[to ob1] You joined Shaolin Temple."), out);
        out = run("ob1", "murim info");
        assertTrue(out.contains("[to ob1] Organization: Shaolin Temple"), out);
    }
}
