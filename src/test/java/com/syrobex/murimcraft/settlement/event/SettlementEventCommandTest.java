/*
 * Runs "murim event" commands as harness players and checks the translation keys returned for
 * starting, for stopping, and for refusing a stop when nothing runs. Each event started in a loop
 * is stopped before the next one starts, so runs don't overlap. The last test drives a giant's
 * SmashGoal tick by tick, setting the giant's tick count by hand, to check that it strikes a
 * targeted zombie within twenty ticks.
 */
package com.syrobex.murimcraft.settlement.event;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.zombie.Zombie;

class SettlementEventCommandTest {
    @Test
    void startRunsAnEventThatStopEndsAndAStopWithNothingRunningIsRefused() {
        String out = run("Ev1", "murim event bandit start");
        assertTrue(out.contains("[to Ev1] murimcraft.event.command.start[murimcraft.event.bandit_raid.name, "), out);
        // The first stop ends the bandit event; the second finds nothing left to end.
        assertTrue(run("Ev1", "murim event bandit stop").contains("[to Ev1] murimcraft.event.command.stop"));
        assertTrue(run("Ev1", "murim event bandit stop").contains("[to Ev1] murimcraft.event.command.none"));
        // The horde answers a stop with nothing running using its own key, not the shared one.
        assertTrue(run("Ev1", "murim event horde stop").contains("[to Ev1] murimcraft.event.horde.command.none"));
    }

    @Test
    void theFamineQuotesThePriceOfItsProfile() {
        assertTrue(run("Ev2", "murim event famine").contains("[to Ev2] murimcraft.event.famine.start[the village, three]"));
        assertTrue(run("Ev2", "murim event famine stop").contains("[to Ev2] murimcraft.event.command.stop"));
    }

    @Test
    void everyOtherSettlementEventStartsAtTheNearestSettlementAndStops() {
        // Plague and infiltrator reply with their own start keys, while the loop below expects the
        // shared start key.
        for (String event : new String[] {"plague", "infiltrator"}) {
            assertTrue(run("Ev3", "murim event " + event).contains("[to Ev3] murimcraft.event." + event + ".start["), event);
            run("Ev3", "murim event " + event + " stop");
        }
        for (String event : new String[] {"rival_siege", "vengeful_duel", "martial_festival", "heavenly_phenomenon",
                "fire start", "beast start", "assassin start"}) {
            assertTrue(run("Ev3", "murim event " + event).contains("[to Ev3] murimcraft.event.command.start["), event);
            // Some commands carry a trailing " start"; the first word alone names the event for
            // the stop.
            assertTrue(run("Ev3", "murim event " + event.split(" ")[0] + " stop").contains("murimcraft.event.command.stop"), event);
        }
    }

    @Test
    void aGiantStrikesItsPreyWithinTwentyTicksWhateverItsId() {
        ServerPlayer p = StartHarness.player("Ev4");
        ServerLevel level = p.level();
        // Two giants in a row: their ids differ by two, so at most one is a multiple of ten.
        for (int n = 0; n < 2; n++) {
            Giant giant = EntityType.GIANT.create(level, EntitySpawnReason.COMMAND);
            Zombie prey = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            giant.setPos(p.getX() + 40, p.getY(), p.getZ());
            prey.setPos(p.getX() + 42, p.getY(), p.getZ());
            level.addFreshEntity(giant);
            level.addFreshEntity(prey);
            giant.setTarget(prey);
            // The goal is built by hand at the giant's own block and ticked directly.
            HordeOrders.SmashGoal goal = new HordeOrders.SmashGoal(giant, giant.blockPosition());
            float full = prey.getHealth();
            for (int t = 0; t < 20; t++) {
                // Setting tickCount by hand walks through every value from 0 to 19, whatever id
                // the giant has.
                giant.tickCount = t;
                goal.tick();
            }
            assertTrue(prey.getHealth() < full, "giant " + giant.getId());
            // Both entities are discarded so the second round starts with a fresh pair.
            giant.discard();
            prey.discard();
        }
    }
}
