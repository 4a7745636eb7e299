/*
 * Job tests for the mechanism case and Tang traps, run in a live server through StartHarness.
 * ItemUse.use uses the item as the player and leaves the InteractionResult in LAST[0].
 * MechanismKit.state and setState read and write the kit's mode and charges on the stack.
 * MechanismKit.devices exposes the player's placed traps and caltrops. Results that come later
 * (needle cone, turret shot, caltrop poll) are checked after repeated run calls with an empty
 * command.
 */
package com.syrobex.murimcraft.tang;

import static com.syrobex.murimcraft.ItemUse.LAST;
import static com.syrobex.murimcraft.ItemUse.use;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class TangItemsJobTest {

    @Test
    void mechanismCaseRepeaterSpendsABoltAndChargeAndShiftCyclesTheMode() {
        ServerPlayer p = player("it_mechanism");
        ItemStack kit = new ItemStack(MurimItems.MECHANISM_CASE.get());
        // A new case starts in REPEATER mode.
        MechanismState fresh = MechanismKit.state(kit);
        assertEquals(MechanismState.Mode.REPEATER, fresh.selected());
        // Without a bolt, use fails and the charge is unchanged. With one bolt in slot 8, use
        // succeeds, empties that stack, and lowers the charge by 2.
        use(p, kit);
        assertEquals(InteractionResult.FAIL, LAST[0]);
        assertEquals(fresh.charge(), MechanismKit.state(kit).charge());
        ItemStack bolts = new ItemStack(MurimItems.MECHANISM_BOLT.get(), 1);
        p.getInventory().setItem(8, bolts);
        use(p, kit);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        assertTrue(bolts.isEmpty());
        assertEquals(fresh.charge() - 2, MechanismKit.state(kit).charge());
        // Sneaking while using cycles to the next mode. The shift key is released afterwards so
        // later uses are normal.
        p.setShiftKeyDown(true);
        use(p, kit);
        p.setShiftKeyDown(false);
        assertEquals(MechanismState.Mode.REPEATER.next(), MechanismKit.state(kit).selected());
    }

    @Test
    void aFullNeedleBoxChannelFiresItsConeAndSpendsTheLoadedBox() {
        ServerPlayer p = player("it_needles");
        ItemStack kit = new ItemStack(MurimItems.MECHANISM_CASE.get());
        MechanismKit.setState(kit, MechanismKit.state(kit).withMode(MechanismState.Mode.NEEDLE_BOX));
        MechanismState loaded = MechanismKit.state(kit);
        // The needle box returns CONSUME to start a channel. After 40 runs, one box is spent and
        // 27 shots owned by this player exist.
        use(p, kit);
        assertEquals(InteractionResult.CONSUME, LAST[0]);
        for (int i = 0; i < 40; i++) run("it_needles", "");
        assertEquals(loaded.boxes() - 1, MechanismKit.state(kit).boxes());
        long needles = 0;
        // Scans every entity in the level and keeps only MechanismShot instances owned by this
        // player.
        for (Entity e : p.level().getAllEntities()) if (e instanceof MechanismShot s && s.getOwner() == p) needles++;
        assertEquals(27, needles);
    }

    @Test
    void aPlacedTurretShootsAMobInRange() {
        ServerPlayer p = player("it_turret");
        // The player stands on a stone block placed at y 99 while using the TURRET kit with a MID
        // turret grade applied.
        p.snapTo(2000.5, 100, 2000.5, 0, 90);
        p.level().setBlock(new BlockPos(2000, 99, 2000), Blocks.STONE.defaultBlockState(), 3);
        ItemStack kit = new ItemStack(MurimItems.MECHANISM_CASE.get());
        MechanismKit.setState(kit, MechanismKit.state(kit).withMode(MechanismState.Mode.TURRET));
        ForgeGrades.apply(p.level().registryAccess(), kit,
                new ForgeGrade(MechanismKit.TURRET_GRADE, ForgeGrade.Quality.MID, "", "", 0));
        use(p, kit);
        assertEquals(InteractionResult.SUCCESS, LAST[0]);
        // The player is then moved 100 blocks away, and the zombie is placed 6 blocks east of the
        // use spot. The loop stops as soon as its health drops, or after 60 runs.
        p.snapTo(2100.5, 100, 2100.5, 0, 0);
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.snapTo(2006.5, 100, 2000.5, 0, 0);
        p.level().addFreshEntity(z);
        float health = z.getHealth();
        for (int i = 0; i < 60 && z.getHealth() == health; i++) run("it_turret", "");
        assertTrue(z.getHealth() < health);
    }

    @Test
    void detonatingInTrapModeSpringsAndClearsEveryLoadedTrap() {
        ServerPlayer p = player("it_detonate");
        p.snapTo(2300.5, 100, 2300.5, 0, 0);
        BlockPos a = new BlockPos(2303, 100, 2300), b = new BlockPos(2305, 100, 2300);
        // Two needle traps are placed. Sneak-using in TRAP mode must clear the trap count and
        // leave b as air.
        assertTrue(TangTraps.place(p, a, TangTrapBlockEntity.Kind.NEEDLE, -1));
        assertTrue(TangTraps.place(p, b, TangTrapBlockEntity.Kind.NEEDLE, -1));
        ItemStack kit = new ItemStack(MurimItems.MECHANISM_CASE.get());
        MechanismKit.setState(kit, MechanismKit.state(kit).withMode(MechanismState.Mode.TRAP));
        p.setShiftKeyDown(true);
        use(p, kit);
        p.setShiftKeyDown(false);
        assertEquals(0, MechanismKit.devices(p).trapCount());
        assertTrue(p.level().getBlockState(b).isAir());
    }

    @Test
    void aCaltropWhoseBlockIsGoneIsDroppedOnThePollAndTheNextIsKept() {
        ServerPlayer p = player("it_caltrops");
        p.snapTo(2400.5, 100, 2400.5, 0, 0);
        BlockPos a = new BlockPos(2403, 100, 2400), b = new BlockPos(2405, 100, 2400);
        // Block a is removed by hand. After 4 runs, only b's packed position remains in the
        // caltrop list.
        assertTrue(TangTraps.place(p, a, TangTrapBlockEntity.Kind.CALTROP, 0));
        assertTrue(TangTraps.place(p, b, TangTrapBlockEntity.Kind.CALTROP, 0));
        p.level().setBlock(a, Blocks.AIR.defaultBlockState(), 3);
        for (int i = 0; i < 4; i++) run("it_caltrops", "");
        assertEquals(List.of(b.asLong()), MechanismKit.devices(p).caltrops());
    }
}
