/*
 * Checks three things: the demonic-town locate command is queued on the asynchronous locator
 * instead of finishing inline, a nested execute in another dimension reaches the same path, and
 * removing the command source cancels the job within two ticks.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.village.locate.TownLocator;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;

final class TownLocateGameTests {
    static void register() {
        CoreGameTests.test("town_locate_command_lifecycle_solo", 60, TownLocateGameTests::command);
    }

    private static void command(GameTestHelper h) {
        var player = h.makeMockServerPlayerInLevel();
        var source = h.getLevel().getServer().createCommandSourceStack().withEntity(player).withLevel(h.getLevel());
        var dispatcher = h.getLevel().getServer().getCommands().getDispatcher();
        try {
            long began = System.nanoTime();
            // Result 1 with searching true means the command queued a job; the one-second bound is
            // measured from just before dispatch.
            int result = dispatcher.execute("locate structure murimcraft:demonic_town", source);
            h.assertTrue(result == 1 && TownLocator.searching(),
                    "actual vanilla locate enqueues instead of scanning storage synchronously");
            h.assertTrue(System.nanoTime() - began < 1_000_000_000L, "command returns within one second");
            result = dispatcher.execute("execute in minecraft:the_nether positioned 100 80 100 " +
                    "run locate structure murimcraft:demonic_town", source);
            h.assertTrue(result == 1 && TownLocator.searching(), "nested execute reaches asynchronous town handler");
            player.remove(Entity.RemovalReason.DISCARDED);
            h.runAfterDelay(2, () -> {
                h.assertTrue(!TownLocator.searching(), "removed source cancels job on a later server tick");
                h.succeed();
            });
        } catch (Exception e) {
            player.remove(Entity.RemovalReason.DISCARDED);
            h.fail("vanilla town locate failed: " + e);
        }
    }
}
