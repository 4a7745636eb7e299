package com.syrobex.murimcraft.alchemy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A rare herb may flee when picked. A player holding red string spends one and
 * the herb stays. Without the string there is a chance the plant moves to a
 * free spot within range, taking its guardians' home with it.
 */
public final class HerbRootFlee {
    /** How far a plant will run, in column distance. */
    public static final int RANGE = 24;

    private HerbRootFlee() {}

    /**
     * Resolve one pick at a rare herb. Returns whether the plant fled;
     * `chance` in the longer overload takes the configured chance's place.
     */
    public static boolean tryFlee(ServerLevel level, BlockPos pos, BlockState state,
                                  ServerPlayer player) {
        return tryFlee(level, pos, state, player, level.getRandom(),
                HerbHarvest.fleeChance());
    }

    public static boolean tryFlee(ServerLevel level, BlockPos pos, BlockState state,
                                  ServerPlayer player, RandomSource random, double chance) {
        ItemStack string = findString(player);
        // Holding red string always stops the flight and costs one string, before any chance is
        // rolled.
        if (string != null) {
            string.shrink(1);
            return false;
        }
        if (!rolls(random, chance)) return false;

        BlockPos to = findSpot(level, state, pos, random);
        if (to == null) return false; // pinned - it holds

        move(level, pos, to, state);
        level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.3,
                pos.getZ() + 0.5, 12, 0.3, 0.2, 0.3, 0.02);
        player.sendSystemMessage(Component.translatable("murimcraft.herb.root_fled"), true);
        return true;
    }

    /** The chance roll on its own. */
    public static boolean rolls(RandomSource random, double chance) {
        return random.nextDouble() < chance;
    }

    private static ItemStack findString(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // The first matching slot in inventory order is the one spent.
            if (s.is(AlchemyItems.RED_STRING.get())) return s;
        }
        return null;
    }

    /** A random free spot 6 to RANGE blocks away in a loaded chunk, up to 3 blocks up or down. */
    private static BlockPos findSpot(ServerLevel level, BlockState plant, BlockPos from, RandomSource random) {
        for (int i = 0; i < 32; i++) {
            int dx = random.nextInt(RANGE * 2 + 1) - RANGE;
            int dz = random.nextInt(RANGE * 2 + 1) - RANGE;
            // Keeps the distance within the ring from 6 to RANGE blocks: a square 24 across the
            // diagonal is thrown out.
            if (dx * dx + dz * dz < 6 * 6 || dx * dx + dz * dz > RANGE * RANGE) continue;
            BlockPos column = from.offset(dx, 0, dz);
            // Skipping unloaded columns keeps the search from loading or generating chunks.
            if (!level.hasChunkAt(column)) continue;
            // Tries from 3 up to 3 down, so the highest fitting spot in a column wins.
            for (int dy = 3; dy >= -3; dy--) {
                BlockPos p = column.above(dy);
                if (level.getBlockState(p).isAir() && plant.canSurvive(level, p)
                        && level.getFluidState(p).isEmpty()) return p;
            }
        }
        return null;
    }

    /**
     * Relocate the plant with its guardian binding and seeded mark, then point
     * its guardians' ties and homes at the new spot.
     */
    private static void move(ServerLevel level, BlockPos from, BlockPos to, BlockState state) {
        // Guardian and seeded mark are read before the old block is removed, which drops its block
        // entity.
        RareHerbBlockEntity old = level.getBlockEntity(from) instanceof RareHerbBlockEntity r ? r : null;
        UUID guardian = old == null ? null : old.guardian().orElse(null);
        boolean seeded = old != null && old.seeded();

        // The new block is placed before the old is removed, so the binding can be copied onto its
        // fresh block entity.
        level.setBlock(to, state, Block.UPDATE_ALL);
        if (level.getBlockEntity(to) instanceof RareHerbBlockEntity next) {
            if (guardian != null) next.bindGuardian(guardian);
            if (seeded) next.markSeeded();
        }
        level.removeBlock(from, false);

        if (guardian != null && level.getEntity(guardian) instanceof Mob mob) {
            GuardianTie tie = mob.getExistingDataOrNull(HerbGuardians.TIE);
            if (tie != null)
                mob.setData(HerbGuardians.TIE, new GuardianTie(to.asLong(), tie.bracket(), tie.leader()));
            mob.setHomeTo(to, 20);
        }
        // Guardians are looked up by the old position; their ties still point there, so this comes
        // before any rebind.
        for (Mob companion : HerbGuardians.guardiansOf(level, from)) {
            GuardianTie tie = companion.getExistingDataOrNull(HerbGuardians.TIE);
            if (tie != null)
                companion.setData(HerbGuardians.TIE, new GuardianTie(to.asLong(), tie.bracket(), tie.leader()));
            companion.setHomeTo(to, 20);
        }
    }
}
