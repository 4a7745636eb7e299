/*
 * Runs two block interactions on the live test server with StartHarness players. Using a nether
 * granary must open a chest menu whose slots are backed by the granary's own block entity. Using a
 * demonic meditation cushion placed in the Nether must start meditation, seat the player and give
 * the cushion's dense qi factor, and a second use must stop it. The two tests use distinct player
 * names and separate positions.
 */
package com.syrobex.murimcraft.village.nether;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Session;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class NetherBlocksJobTest {

    @Test
    void netherGranaryOpensItsStoreAsAChest() {
        ServerPlayer p = StartHarness.player("bl_granary");
        BlockPos pos = new BlockPos(9001, 64, 9141);
        // place returns the level the block was put in, and that level supplies the block entity
        // at the same position.
        ServerLevel level = place(p, pos, NetherGranaryBlock.BLOCK.get());
        NetherGranaryBlockEntity granary = (NetherGranaryBlockEntity) level.getBlockEntity(pos);
        use(p, pos, ItemStack.EMPTY);
        try {
            assertTrue(p.containerMenu instanceof ChestMenu);
            // Slot 0's container is the very granary instance, so the menu reads and writes the
            // granary's store directly.
            assertSame(granary, p.containerMenu.getSlot(0).container);
        } finally {
            // Closing in finally runs even when an assertion fails, so the shared player is not
            // left inside the menu.
            p.closeContainer();
        }
    }

    @Test
    void cushionInTheNetherSeatsTheSitterAndTogglesMeditation() {
        ServerPlayer p = StartHarness.player("bl_cushion");
        ServerLevel nether = p.level().getServer().getLevel(Level.NETHER);
        CultivationMethods.set(p, Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "orthodox_breathing")));
        BlockPos pos = new BlockPos(9003, 64, 9141);
        // The player is moved into the Nether two and a half blocks east of the cushion; the seat
        // check below shows the use moves them onto the cushion.
        p.teleportTo(nether, pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        place(p, pos, DemonicMeditationCushionBlock.BLOCK.get());
        // use returns the feedback text, which must carry the meditate start key.
        assertTrue(use(p, pos, ItemStack.EMPTY).contains("murimcraft.meditate.start"));
        assertTrue(Session.of(p).meditating());
        // Seating places the player on the block centre in x and 0.35 above the block's base.
        assertEquals(pos.getX() + 0.5, p.getX(), 1e-6);
        assertEquals(pos.getY() + 0.35, p.getY(), 1e-6);
        assertEquals(DemonicMeditationCushionBlock.DENSE_QI, DemonicMeditationCushionBlock.meditationFactor(p));
        // A second use on the same cushion toggles meditation off.
        use(p, pos, ItemStack.EMPTY);
        assertFalse(Session.of(p).meditating());
    }
}
