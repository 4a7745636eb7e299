/*
 * Two game tests check mounted NPC travel on the demonic road network. The snow test checks that a
 * full snow block over a mounted rider makes `DemonicNetwork.safeColumn` reject the column. The
 * ride test samples overworld generator heights to find a sloped profile and rebuilds it as a
 * strip with a river gap. It then plans and constructs a road across it, injects a patrol route
 * into the serialized network data, and waits for a mounted warrior to ride to the far end and
 * back. The `forced` chunk list and the `finished` flag are shared between the success sequence
 * and the timeout handler, so whichever runs first does the cleanup and stops the per-tick checks.
 */
package com.syrobex.murimcraft.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.network.DemonicNetwork;
import com.syrobex.murimcraft.village.network.RoutePlanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

final class MountedTerrainGameTests {
    static void register() {
        CoreGameTests.test("network_mounted_sampled_terrain_solo", 3600, 64,
                MountedTerrainGameTests::ride);
        CoreGameTests.test("network_mounted_fourth_snow", 40, 16,
                MountedTerrainGameTests::snow);
    }

    /**
     * Full snow placed over a mounted rider must intersect the rider and make the column unsafe.
     */
    private static void snow(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos floor = h.absolutePos(new BlockPos(3, 2, 3));
        // Dirt fills the floor block and the three blocks above it, so the eight-layer snow sits
        // four blocks above `floor`.
        for (int y = 0; y < 4; y++) {
            level.setBlock(floor.above(y), Blocks.DIRT.defaultBlockState(), 2);
        }
        level.setBlock(floor.above(4), Blocks.SNOW.defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, 8), 2);
        Horse horse = EntityType.HORSE.create(level, EntitySpawnReason.COMMAND);
        // Age 0 makes the horse an adult, so the rider sits at adult seat height.
        horse.setAge(0);
        SectVillager rider = MurimVillages.VILLAGER.get()
                .create(level, EntitySpawnReason.COMMAND);
        horse.snapTo(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5, 0, 0);
        rider.startRiding(horse, true, true);
        // The horse is never added to the level and never ticks, so the rider is moved to the seat
        // explicitly before its bounding box is checked.
        horse.positionRider(rider);
        // The snow's collision bounds are block-local, so they are moved to the snow's position
        // before testing overlap with the rider's world-space box.
        h.assertTrue(level.getBlockState(floor.above(4)).getCollisionShape(level, floor.above(4))
                        .bounds().move(floor.above(4)).intersects(rider.getBoundingBox()),
                "fourth-layer snow actually intersects a mounted adult rider");
        // The column is queried at `floor`, and the test expects the snow four blocks higher to
        // make it unsafe.
        h.assertFalse(DemonicNetwork.safeColumn(level, floor),
                "replaceable snow with collision cannot be retained over a rider");
        h.succeed();
    }

    private static void ride(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ChunkGenerator generator = RoadGameTests.overworldGenerator(level);
        RandomState random = RoadGameTests.overworldState(level, 11L);
        // Index i holds the surface height at X offset i, so 49 samples span relative X 0 to 48.
        int[] height = new int[49];
        int sampleX = 300_000;
        boolean found = false;
        // Each attempt shifts the window 64 blocks east, so the last of the 12 attempts starts at
        // 300704. If none qualifies, the assertion below fails.
        for (int attempt = 0; attempt < 12; attempt++, sampleX += 64) {
            for (int x = 0; x < height.length; x++) {
                // The worldgen surface heightmap gives the first free Y, so subtracting one yields
                // the top solid block.
                height[x] = generator.getBaseHeight(sampleX + x, 0,
                        Heightmap.Types.WORLD_SURFACE_WG, level, random) - 1;
            }
            int range = Arrays.stream(height).max().orElseThrow()
                    - Arrays.stream(height).min().orElseThrow();
            // A profile is accepted when its ends differ by at least 3 and its total relief is at
            // most 16. For example, ends at 64 and 68 with extremes 62 and 75 give a range of 13
            // and pass.
            if (Math.abs(height[48] - height[0]) >= 3 && range <= 16) {
                found = true;
                break;
            }
        }
        h.assertTrue(found, "bounded vanilla-noise search finds a sloped profile");
        int base = Arrays.stream(height).min().orElseThrow();
        for (int x = 0; x < height.length; x++) {
            // Heights are shifted so the lowest sample lands at relative Y 3. For example, samples
            // from 62 to 75 become 3 to 16.
            height[x] = height[x] - base + 3;
        }
        // Six blocks above the highest ground are cleared, leaving headroom for the deck and the
        // rider.
        int top = Arrays.stream(height).max().orElseThrow() + 6;
        // The water surface sits three below the lower bank, where the banks are columns 20 and 26
        // on either side of the river columns 21 to 25.
        int water = Math.min(height[20], height[26]) - 3;
        ArrayList<ChunkPos> forced = new ArrayList<>();
        BlockPos west = h.absolutePos(new BlockPos(-18, 0, -18));
        BlockPos east = h.absolutePos(new BlockPos(66, 0, 18));
        // Shifting by 4 converts block coordinates to chunk coordinates, rounding down for
        // negative values too. The range covers relative X -18 to 66 and Z -18 to 18.
        for (int cx = west.getX() >> 4; cx <= east.getX() >> 4; cx++) {
            for (int cz = west.getZ() >> 4; cz <= east.getZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // Only chunks that were not already forced are recorded, so cleanup unforces just
                // the ones this test added.
                if (!level.getForceLoadedChunks().contains(chunk.pack())) {
                    level.setChunkForced(cx, cz, true);
                    forced.add(chunk);
                }
            }
        }
        // The strip extends two blocks beyond the profile on every side, so the planner's 3x3
        // footprint checks at the ends and edges find built terrain. The clamp repeats the end
        // heights into that margin.
        for (int x = -2; x <= 50; x++) {
            for (int z = -2; z <= 2; z++) {
                int ground = height[Math.clamp(x, 0, 48)];
                boolean river = x >= 21 && x <= 25;
                for (int y = 0; y <= top; y++) {
                    // River columns have stone up to `water - 3`, three blocks of water above
                    // that, and air above. Land columns have dirt below the surface, grass on it,
                    // three-layer snow directly above, and air up to `top`.
                    BlockState state = river
                            ? (y <= water - 3 ? Blocks.STONE.defaultBlockState()
                            : (y <= water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState()))
                            : (y < ground ? Blocks.DIRT.defaultBlockState()
                            : y == ground ? Blocks.GRASS_BLOCK.defaultBlockState()
                            : y == ground + 1 ? Blocks.SNOW.defaultBlockState()
                            .setValue(SnowLayerBlock.LAYERS, 3) : Blocks.AIR.defaultBlockState());
                    // Flag 2 sends the change to clients without triggering neighbour updates, so
                    // the water and snow stay where they are placed.
                    level.setBlock(h.absolutePos(new BlockPos(x, y, z)), state, 2);
                }
            }
        }

        BlockPos a = h.absolutePos(new BlockPos(0, height[0], 0));
        BlockPos b = h.absolutePos(new BlockPos(48, height[48], 0));
        // The predicate keeps the search on the straight Z line between the endpoints. It accepts
        // a point only if all nine columns of its 3x3 footprint pass `safeColumn`.
        List<RoutePlanner.Point> path = RoutePlanner.plan(point(a), point(b), p -> {
            if (p.z() != a.getZ() || p.x() < a.getX() || p.x() > b.getX()) {
                return false;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!DemonicNetwork.safeColumn(level, pos(p).offset(dx, 0, dz))) {
                        return false;
                    }
                }
            }
            return true;
        }, 4096);
        h.assertFalse(path.isEmpty(), "real planner crosses sampled hill and bounded river gap");
        // Overlapping footprints of neighbouring path points map to the same key because Y is
        // zeroed. The merge keeps the higher cell, and insertion order keeps the deck in path
        // order.
        Map<Long, BlockPos> columns = new LinkedHashMap<>();
        for (RoutePlanner.Point p : path) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos cell = pos(p).offset(dx, 0, dz);
                    columns.merge(BlockPos.asLong(cell.getX(), 0, cell.getZ()), cell,
                            (old, next) -> old.getY() >= next.getY() ? old : next);
                }
            }
        }
        List<BlockPos> deck = List.copyOf(columns.values());
        for (BlockPos cell : deck) {
            // Each deck cell must be within one block of height of every deck neighbour in the
            // four horizontal directions, so the horse can step both ways.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos adjacent = columns.get(BlockPos.asLong(
                        cell.getX() + d.getStepX(), 0, cell.getZ() + d.getStepZ()));
                h.assertTrue(adjacent == null || Math.abs(adjacent.getY() - cell.getY()) <= 1,
                        "swept deck has reversible adjacent grades");
            }
        }
        for (BlockPos cell : deck) {
            // Every cell is built with the whole deck passed along, after all grade checks have
            // passed.
            h.assertTrue(DemonicNetwork.constructCell(level, cell, deck),
                    "real constructor accepts planned cell " + cell);
        }
        // Each waypoint takes the merged deck height of its column, not the planner's own Y, so
        // the waypoints sit on the built surface.
        List<BlockPos> waypoints = path.stream()
                .map(p -> columns.get(BlockPos.asLong(p.x(), 0, p.z()))).toList();
        int stairs = 0;
        int bridges = 0;
        for (BlockPos cell : deck) {
            if (level.getBlockState(cell).getBlock() instanceof StairBlock) {
                stairs++;
            }
            // A bridge cell lies in relative columns 21 to 25 and has air beneath it.
            if (cell.getX() >= a.getX() + 21 && cell.getX() <= a.getX() + 25
                    && level.getBlockState(cell.below()).isAir()) {
                bridges++;
            }
            // Each deck cell needs three air blocks above it for the mounted rider's clearance.
            for (int y = 1; y <= 3; y++) {
                h.assertTrue(level.getBlockState(cell.above(y)).isAir(),
                        "all three lanes have three air blocks");
            }
        }
        h.assertTrue(stairs > 0 && bridges > 0, "fixture exercises actual stairs and suspended bridge cells");

        Horse horse = EntityType.HORSE.create(level, EntitySpawnReason.COMMAND);
        horse.setAge(0);
        horse.setTamed(true);
        horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        SectVillager rider = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        rider.setProfession(VillageProfession.SOLDIER);
        // The horse starts one block above the first deck waypoint, and the rider is snapped onto
        // it before mounting.
        BlockPos start = waypoints.getFirst().above();
        BlockPos end = waypoints.getLast().above();
        horse.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 0, 0);
        rider.snapTo(horse.position(), 0, 0);
        level.addFreshEntity(horse);
        level.addFreshEntity(rider);
        rider.startRiding(horse, true, true);
        // Add a patrol route for the rider to the serialized network data and load it back.
        JsonObject saved = DemonicNetwork.CODEC.encodeStart(JsonOps.INSTANCE,
                DemonicNetwork.get(level)).getOrThrow().getAsJsonObject();
        JsonObject route = new JsonObject();
        route.add("waypoints", BlockPos.CODEC.listOf().encodeStart(JsonOps.INSTANCE,
                waypoints).getOrThrow());
        route.add("deck", BlockPos.CODEC.listOf().encodeStart(JsonOps.INSTANCE, deck).getOrThrow());
        route.addProperty("built", deck.size());
        JsonArray patrol = new JsonArray();
        // The patrol list holds the rider's UUID string, which ties this rider to the route.
        patrol.add(rider.getStringUUID());
        route.add("patrol", patrol);
        route.addProperty("next_patrol", Long.MAX_VALUE);
        saved.getAsJsonObject("routes").add("mounted-sampled", route);
        level.getDataStorage().set(DemonicNetwork.TYPE,
                DemonicNetwork.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow());

        // The observer is placed near the middle of the strip, above the river. The per-tick check
        // requires it to stay within 128 blocks of the horse (16384 is 128 squared).
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.snapTo(start.getX() + 24.5, start.getY() + 5, start.getZ() + 8, 0, 0);
        float health = rider.getHealth();
        // A one-element array lets both lambdas set the flag. Once it is set, the per-tick checks
        // stop, because cleanup has discarded the entities.
        boolean[] finished = {false};
        h.onEachTick(() -> {
            if (finished[0]) {
                return;
            }
            h.assertTrue(level.players().contains(player)
                            && player.blockPosition().distSqr(horse.blockPosition()) < 16_384.0,
                    "observer keeps route active");
            h.assertTrue(horse.getControllingPassenger() == rider, "NPC controls the horse during traversal");
            h.assertTrue(rider.getVehicle() == horse, "rider remains mounted throughout travel");
            // Deflating the box by 0.03 stops surfaces the rider merely touches from counting as
            // collisions.
            h.assertFalse(level.getBlockCollisions(rider, rider.getBoundingBox().deflate(0.03)).iterator()
                    .hasNext(), "mounted rider head remains clear at " + horse.position());
        });

        // If the sequence has not finished by tick 3598, this handler logs the horse, navigation
        // and nearby deck state. It then cleans up and fails the test.
        h.runAtTickTime(3598, () -> {
            String diagnostic = "mounted travel timed out: entityTicks=" + horse.tickCount
                    + ", horse=" + horse.position() + ", rider=" + rider.position()
                    + ", start=" + start + ", end=" + end
                    + ", navigation=" + horse.getNavigation().isDone()
                    + ", target=" + rider.getTarget() + ", player=" + player.position()
                    + ", path=" + horse.getNavigation().getPath();
            var current = horse.getNavigation().getPath();
            if (current != null) {
                diagnostic += " nextIndex=" + current.getNextNodeIndex()
                        + " reach=" + current.canReach() + " nodes=";
                for (int i = 0; i < current.getNodeCount(); i++) {
                    diagnostic += current.getNodePos(i) + ";";
                }
            }
            diagnostic += " controller=" + (horse.getControllingPassenger() == rider)
                    + ", canControl=" + rider.canControlVehicle();
            diagnostic += " blocks=";
            for (BlockPos cell : deck) {
                // Only deck cells on the start row within three blocks of the horse's X are
                // listed.
                if (Math.abs(cell.getX() - horse.getBlockX()) < 4 && cell.getZ() == start.getZ()) {
                    diagnostic += cell + ":" + level.getBlockState(cell) + ";";
                }
            }
            Murimcraft.LOGGER.error(diagnostic);
            finished[0] = true;
            horse.discard();
            rider.discard();
            // Only chunks this test forced are released.
            forced.forEach(c -> level.setChunkForced(c.x(), c.z(), false));
            level.getServer().getPlayerList().remove(player);
            h.fail(diagnostic);
        });
        Murimcraft.LOGGER.info("MOUNTED_SAMPLED seed=11 x={} z=0 profile={}..{} stairs={} bridgeCells={}",
                sampleX, height[0], height[48], stairs, bridges);
        // Each leg passes when the horse is within about 2.45 blocks of the target (6 is the
        // squared distance). The return leg crosses the same bridge and stairs in reverse.
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(
                        horse.distanceToSqr(end.getX() + 0.5, end.getY(), end.getZ() + 0.5) < 6.0,
                        "ridden horse reaches far end: " + horse.position()))
                .thenWaitUntil(() -> h.assertTrue(
                        horse.distanceToSqr(start.getX() + 0.5, start.getY(), start.getZ() + 0.5) < 6.0,
                        "ridden horse returns over same bridge and stairs: " + horse.position()))
                .thenExecute(() -> {
                    finished[0] = true;
                    // The rider's health must not fall below its value at mounting, so any
                    // collision damage during the ride fails the test.
                    h.assertTrue(rider.getHealth() >= health, "no rider collision damage");
                    horse.discard();
                    rider.discard();
                    forced.forEach(c -> level.setChunkForced(c.x(), c.z(), false));
                    CombatGameTests.done(h, player);
                });
    }

    /**
     * Copies the block coordinates into the planner's point type.
     */
    private static RoutePlanner.Point point(BlockPos p) {
        return new RoutePlanner.Point(p.getX(), p.getY(), p.getZ());
    }

    /**
     * Converts a planner point back to a block position for level queries.
     */
    private static BlockPos pos(RoutePlanner.Point p) {
        return new BlockPos(p.x(), p.y(), p.z());
    }
}
