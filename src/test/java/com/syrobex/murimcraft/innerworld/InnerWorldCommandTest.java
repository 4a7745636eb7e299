/*
 * Runs the inner world commands through the harness and checks both the messages and the dimension
 * the player ends in.
 */
package com.syrobex.murimcraft.innerworld;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.world.level.Level;

class InnerWorldCommandTest {
    @Test
    void leaveRefusesAPlayerWhoIsNotInside() {
        assertTrue(run("Iw1", "murim innerworld leave").contains("[to Iw1] murimcraft.inner_world.cmd.not_inside[Iw1]"));
    }

    @Test
    void visitTakesThePlayerIntoTheInnerWorldLevelAndLeaveBringsThemBack() {
        // Visiting one's own inner world moves the player into InnerWorld.LEVEL, and leaving
        // returns them to the overworld.
        assertTrue(run("Iw2", "murim innerworld visit Iw2").contains("[to Iw2] murimcraft.inner_world.cmd.visit[Iw2]"));
        assertSame(InnerWorld.LEVEL, StartHarness.player("Iw2").level().dimension());
        assertTrue(run("Iw2", "murim innerworld leave").contains("murimcraft.inner_world.cmd.left[Iw2]"));
        assertSame(Level.OVERWORLD, StartHarness.player("Iw2").level().dimension());
    }
}
