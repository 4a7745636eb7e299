/*
 * In-world GameTests for the road network. register first chains the registration of five other
 * network test classes, then adds four tests of its own through CoreGameTests.test, each with a
 * name and a tick budget and, for two of them, a second number. Each test writes its own ground
 * and air into the level at helper-relative positions and then calls static DemonicNetwork checks:
 * safeColumn, groundEntrance, constructCell and transfer. It then asserts on the resulting blocks,
 * on horse navigation paths or on container contents. The tests share no state.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.village.network.DemonicNetwork;
import com.syrobex.murimcraft.village.network.RoadTier;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

/**
 * In-game road network proofs: structure safety, cargo, horse roads and road tiers.
 */
final class NetworkGameTests {
    static void register() {
        CourierGameTests.register();
        CaravanGameTests.register();
        NetherCaravanGameTests.register();
        PorterGameTests.register();
        MountedTerrainGameTests.register();
        CoreGameTests.test("network_protects_structures", 40, NetworkGameTests::protection);
        CoreGameTests.test("network_courier_conserves_cargo", 40, NetworkGameTests::cargo);
        CoreGameTests.test("network_constructed_horse_road", 60, 16, NetworkGameTests::horseRoad);
        CoreGameTests.test("network_road_tiers", 60, 16, NetworkGameTests::roadTiers);
    }

    private static void protection(GameTestHelper h) {
        // The floor sits at relative (3,2,3), and each later step changes one block at or next to
        // it.
        BlockPos floor = h.absolutePos(new BlockPos(3, 2, 3));
        // Clears the floor and the five blocks above it before grass goes back on the floor, so
        // the first check sees natural ground with open headroom.
        for (int y = 0; y <= 5; y++) {
            h.getLevel().setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        h.getLevel().setBlock(floor, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        h.assertTrue(DemonicNetwork.safeColumn(h.getLevel(), floor), "natural ground with clear headroom accepted");
        // The same cell above the floor is reused: first a chest, then obsidian, then cleared
        // again before farmland replaces the floor.
        h.getLevel().setBlock(floor.above(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        h.assertTrue(!DemonicNetwork.safeColumn(h.getLevel(), floor), "container blocks the road; no destruction");
        h.getLevel().setBlock(floor.above(), Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        h.assertTrue(!DemonicNetwork.safeColumn(h.getLevel(), floor), "portal/building block is protected");
        h.getLevel().setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        h.getLevel().setBlock(floor, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
        h.assertTrue(!DemonicNetwork.safeColumn(h.getLevel(), floor), "farmland is protected");
        // Blackstone over building materials is not a ground entrance; over natural ground it is.
        h.getLevel().setBlock(floor, Blocks.BLACKSTONE.defaultBlockState(), Block.UPDATE_ALL);
        // The block under a blackstone floor decides the answer: planks make it not an entrance,
        // and the dirt placed next makes it one.
        h.getLevel().setBlock(floor.below(), Blocks.CRIMSON_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        h.assertTrue(!DemonicNetwork.groundEntrance(h.getLevel(), floor), "blackstone roof over building materials is not an entrance");
        h.getLevel().setBlock(floor.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        h.assertTrue(DemonicNetwork.groundEntrance(h.getLevel(), floor), "road resting on natural ground is an entrance");
        // Water above the floor marks an underwater air pocket; the road must not cut it.
        h.getLevel().setBlock(floor.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Water was placed with UPDATE_CLIENTS, which leaves out the neighbour-update bit of
        // UPDATE_ALL; the floor is still blackstone over dirt at this point.
        h.assertTrue(!DemonicNetwork.safeColumn(h.getLevel(), floor), "road cannot cut a temporary underwater air pocket");
        h.succeed();
    }

    /** Each road tier builds a deck of its own width and material and keeps its clearance. */
    private static void roadTiers(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Every tier is built in turn on the same area, each after rewriting dirt and air across
        // its own width.
        for (RoadTier tier : RoadTier.values()) {
            ArrayList<BlockPos> deck = new ArrayList<>();
            // Flat dirt span as wide as the tier, with clear headroom.
            int r = tier.radius;
            // The span runs x 1..16 and z from 4-r to 4+r, so 2r+1 lanes centred on z=4; for r=1
            // that is z 3..5. Each cell gets dirt at y -1 and 0 and air from 1 to 5.
            for (int x = 1; x <= 16; x++) {
                for (int z = 4 - r; z <= 4 + r; z++) {
                    BlockPos floor = h.absolutePos(new BlockPos(x, 2, z));
                    for (int dy = -1; dy <= 5; dy++) {
                        level.setBlock(floor.above(dy),
                                dy <= 0 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_ALL);
                    }
                    // The full deck list is handed to every constructCell call below.
                    deck.add(floor);
                }
            }
            for (BlockPos floor : deck) {
                // Each cell must report success for the tier.
                h.assertTrue(DemonicNetwork.constructCell(level, floor, deck, tier), tier + " cell builds");
            }
            // Count deck cells across the centre line of the span.
            int width = 0;
            // Scans z 0..8 across x=8, counting any deck material, so edging blocks count toward
            // the width; this covers a radius of up to 4 around z=4.
            for (int z = 0; z <= 8; z++) if (isDeck(level.getBlockState(h.absolutePos(new BlockPos(8, 2, z))))) width++;
            h.assertTrue(width == tier.width(), tier + " is " + tier.width() + " wide, got " + width);
            // Surface character: the deck's material, and stone roads wear an edging.
            BlockState centre = level.getBlockState(h.absolutePos(new BlockPos(8, 2, 4)));
            // The edge sample is the outermost lane at z=4+r.
            BlockState edge = level.getBlockState(h.absolutePos(new BlockPos(8, 2, 4 + r)));
            switch (tier) {
                case TRAIL -> h.assertTrue(centre.is(Blocks.DIRT_PATH) || centre.is(Blocks.COARSE_DIRT), "trail is dirt path");
                case ROAD -> h.assertTrue(centre.is(Blocks.GRAVEL) || centre.is(Blocks.COARSE_DIRT), "road is gravel");
                case STONE -> {
                    h.assertTrue(centre.is(Blocks.STONE_BRICKS) || centre.is(Blocks.CRACKED_STONE_BRICKS), "stone road centre is brick");
                    h.assertTrue(edge.is(Blocks.COBBLESTONE), "stone road is edged with cobblestone");
                }
                case GRAND -> {
                    // Deepslate tiles in the centre, a polished blackstone kerb, and lantern posts.
                    h.assertTrue(centre.is(Blocks.DEEPSLATE_TILES) || centre.is(Blocks.POLISHED_BLACKSTONE),
                            "grand centre is tiles");
                    h.assertTrue(edge.is(Blocks.POLISHED_BLACKSTONE_BRICKS), "grand road has polished blackstone edging");
                    boolean lantern = false;
                    // One lantern three blocks above any deck cell is enough to pass.
                    for (BlockPos floor : deck) lantern |= level.getBlockState(floor.above(3)).is(Blocks.LANTERN);
                    h.assertTrue(lantern, "grand highway has lantern posts");
                }
            }
            // Every cell without a lantern keeps three blocks of headroom; lantern-post walls are allowed.
            for (BlockPos floor : deck) {
                // Cells with a lantern at +3 are skipped; the others need air or a polished
                // blackstone wall at each of heights 1 to 3.
                if (!level.getBlockState(floor.above(3)).is(Blocks.LANTERN)) {
                    for (int y = 1; y <= 3; y++) {
                        h.assertTrue(level.getBlockState(floor.above(y)).isAir()
                                        || level.getBlockState(floor.above(y)).is(Blocks.POLISHED_BLACKSTONE_WALL),
                                tier + " keeps its clearance");
                    }
                }
            }
        }
        h.succeed();
    }

    /** Whether a block is one of the road deck materials. */
    private static boolean isDeck(BlockState s) {
        // Includes the cobblestone and polished blackstone brick edgings, so the width count
        // covers the kerb as well as the centre.
        return s.is(Blocks.DIRT_PATH) || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.STONE_BRICKS) || s.is(Blocks.CRACKED_STONE_BRICKS)
                || s.is(Blocks.COBBLESTONE) || s.is(Blocks.DEEPSLATE_TILES)
                || s.is(Blocks.POLISHED_BLACKSTONE) || s.is(Blocks.POLISHED_BLACKSTONE_BRICKS);
    }

    /** A horse navigates the constructed three-lane stairs uphill and back down. */
    private static void horseRoad(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ArrayList<BlockPos> deck = new ArrayList<>();
        // Builds three lanes (z 3..5) over x 1..11 with floor y = 2 + clamp(x-4, 0, 3): y 2 up to
        // x=4, then 3, 4 and 5 at x=5, 6 and 7, and flat at 5 after that.
        for (int x = 1; x <= 11; x++) {
            for (int z = 3; z <= 5; z++) {
                int y = 2 + Math.clamp(x - 4, 0, 3);
                BlockPos floor = h.absolutePos(new BlockPos(x, y, z));
                for (int dy = -1; dy <= 5; dy++) {
                    level.setBlock(floor.above(dy), dy <= 0 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                deck.add(floor);
            }
        }
        // Every cell rests on natural ground, so every cell builds.
        for (BlockPos floor : deck) {
            // This is the constructCell overload that takes no tier.
            h.assertTrue(DemonicNetwork.constructCell(level, floor, deck), "natural road cell builds");
        }
        Horse horse = EntityType.HORSE.create(level, EntitySpawnReason.COMMAND);
        h.assertTrue(horse != null, "horse created");
        // Age 0 makes the horse an adult.
        horse.setAge(0);
        for (BlockPos floor : deck) {
            // Headroom is checked after construction, so the stair cells must also be left open.
            for (int y = 1; y <= 3; y++) h.assertTrue(level.getBlockState(floor.above(y)).isAir(), "three air blocks over all three lanes, including stairs");
        }
        // a stands on the low middle lane (floor y=2), and b stands on the high end (floor y=5).
        BlockPos a = h.absolutePos(new BlockPos(2, 3, 4));
        BlockPos b = h.absolutePos(new BlockPos(10, 6, 4));
        // The horse is positioned and marked on ground before it is added, so path searches start
        // from a standing pose.
        horse.snapTo(a.getX() + 0.5, a.getY(), a.getZ() + 0.5, 0f, 0f);
        horse.setOnGround(true);
        level.addFreshEntity(horse);
        Path outward = horse.getNavigation().createPath(b, 0);
        h.assertTrue(outward != null && outward.canReach(), "horse navigation reaches uphill end on actual constructed stairs");
        // The same horse is moved to b to test the return path on the same deck.
        horse.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0f, 0f);
        horse.setOnGround(true);
        Path home = horse.getNavigation().createPath(a, 0);
        h.assertTrue(home != null && home.canReach(), "horse navigation returns downhill on same deck");
        // The horse is discarded so it does not stay in the level after the test.
        horse.discard();
        h.succeed();
    }

    private static void cargo(GameTestHelper h) {
        // Source holds 32 wheat in slot 0 and 8 iron in slot 1; destination holds 60 wheat.
        SimpleContainer source = new SimpleContainer(new ItemStack(Items.WHEAT, 32), new ItemStack(Items.IRON_INGOT, 8));
        SimpleContainer destination = new SimpleContainer(new ItemStack(Items.WHEAT, 60));
        DemonicNetwork.transfer(source, destination, 3);
        // 60 + 4 reaches the 64 stack limit, so only 4 wheat move and 32 - 4 = 28 stay in the
        // source.
        h.assertTrue(destination.getItem(0).getCount() == 64 && source.getItem(0).getCount() == 28,
                "destination capacity respected, overflow remains in cargo");
        h.assertTrue(source.getItem(1).getCount() == 8, "incompatible stack not destroyed");
        SimpleContainer empty = new SimpleContainer(3);
        // With a bound of 1, the 28 remaining wheat move into the empty container and the iron
        // stays in slot 1.
        DemonicNetwork.transfer(source, empty, 1);
        h.assertTrue(empty.getItem(0).getCount() == 28 && source.getItem(0).isEmpty() && source.getItem(1).getCount() == 8,
                "bounded shipment transfers one actual stack without minting items");
        h.succeed();
    }
}
