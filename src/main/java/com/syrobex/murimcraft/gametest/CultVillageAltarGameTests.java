/*
 * Game tests for the blood altar that the demonic village structure places. The two generation
 * tests build a village start straight from the overworld generator, at a seed and an x found by
 * land, and split its pieces into the altar and the rest. They then check overlap, road adjacency
 * and grounding against BloodAltar.oceanFloor. The pad test drives BloodAltar.findPad without a
 * level, using the boxes from ring and the terrain from heights. The fallback test turns
 * BloodAltar.rejectRoadEnds on and sets it back to false in a finally block, so an assertion that
 * throws cannot leave the switch on.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.village.road.BloodAltar;
import com.syrobex.murimcraft.village.road.RoadElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The blood altar of the demonic village. */
final class CultVillageAltarGameTests {

    private CultVillageAltarGameTests() {
    }

    /**
     * Each test is passed to CoreGameTests.test with a name and a number. The two tests that
     * generate real terrain get far larger numbers than the heightmap-only pad test.
     */
    static void register() {
        CoreGameTests.test("cult_village_blood_altar_solo", 1200, CultVillageAltarGameTests::altars);
        CoreGameTests.test("cult_village_blood_altar_fallback_pad", 40, CultVillageAltarGameTests::pad);
        CoreGameTests.test("cult_village_blood_altar_fallback_solo", 800, CultVillageAltarGameTests::fallback);
    }

    /** One village at each of four seeds, far from the origin. */
    private static void altars(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Holder.Reference<Structure> village = structures.getOrThrow(
                ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id("demonic_village")));
        ChunkGenerator gen = RoadGameTests.overworldGenerator(level);
        // Seed k is tried from x = 180000 + k * 4096: 180000, 184096, 188192 and 192288, so each
        // village starts its search in a different stretch of land.
        long[] seeds = { 20261005L, 11L, 2027L, 90210L };
        for (int k = 0; k < seeds.length; k++) {
            RandomState rs = RoadGameTests.overworldState(level, seeds[k]);
            BlockPos at = CultVillageAltarGameTests.land(gen, rs, level, 180_000 + k * 4096);
            // The reference count is 0 and the biome predicate accepts every biome, so the biome
            // check never turns the village down at the chosen chunk. Only the chunk that contains
            // the position found by land matters here.
            StructureStart start = village.value().generate(
                    village, Level.OVERWORLD, level.registryAccess(), gen, gen.getBiomeSource(),
                    rs, level.getStructureManager(), seeds[k], ChunkPos.containing(at), 0, level, b -> true);
            String label = "seed " + seeds[k] + " at " + at;
            helper.assertTrue(start.isValid(), label + ": the village generates");
            List<PoolElementStructurePiece> altars = new ArrayList<>();
            List<StructurePiece> others = new ArrayList<>();
            for (StructurePiece piece : start.getPieces()) {
                // Only a pool piece whose element BloodAltar.isAltar accepts counts as an altar.
                // Every other piece, pool or not, goes to the others that the altar is checked
                // against.
                if (piece instanceof PoolElementStructurePiece pool && BloodAltar.isAltar(pool.getElement())) {
                    altars.add(pool);
                } else {
                    others.add(piece);
                }
            }
            helper.assertTrue(altars.size() == 1, label + ": exactly one blood altar, found " + altars.size());
            // getFirst cannot fail here, because the assertion above throws unless the list holds
            // exactly one piece.
            BoundingBox altar = altars.getFirst().getBoundingBox();
            boolean road = false;
            for (StructurePiece other : others) {
                helper.assertFalse(altar.intersects(other.getBoundingBox()),
                        label + ": the altar overlaps " + other);
                // Any one road element piece beside the altar passes the test. Since the overlap
                // assertion above already ran for this piece, beside here means touching or a gap
                // of one block.
                if (other instanceof PoolElementStructurePiece pool && pool.getElement() instanceof RoadElement
                        && beside(altar, other.getBoundingBox())) {
                    road = true;
                }
            }
            helper.assertTrue(road, label + ": the altar hangs off a road");
            // The foundation is grounded: solid ground within 24 blocks below the
            // floor at the corners, edges and centre.
            int floor = altar.minY();
            // The midpoint uses integer division, so for an altar spanning 100 to 112 it is 106.
            // The loops sample nine columns: the min, max and centre on each axis.
            int cx = (altar.minX() + altar.maxX()) / 2;
            int cz = (altar.minZ() + altar.maxZ()) / 2;
            for (int x : new int[] { altar.minX(), altar.maxX(), cx }) {
                for (int z : new int[] { altar.minZ(), altar.maxZ(), cz }) {
                    int solid = BloodAltar.oceanFloor(gen, level, rs, x, z);
                    // Floor 70 passes with ground at 46 (a difference of 24) and fails with ground
                    // at 45.
                    helper.assertTrue(floor - solid <= 24, label + ": foundation reaches solid ground at "
                            + x + "," + z + " (floor " + floor + ", ground " + solid + ")");
                }
            }
            // The ground at the centre is at most two blocks above the floor.
            int centre = BloodAltar.oceanFloor(gen, level, rs, cx, cz);
            // With floor 70, centre ground at 72 passes and 73 fails.
            helper.assertTrue(centre <= floor + 2,
                    label + ": the altar is not buried (floor " + floor + ", ground " + centre + ")");
        }
        helper.succeed();
    }

    /**
     * FLAT and WATER both give ground at 70. WATER differs only by reporting every column as wet,
     * and OVERHANG and SLOPE shape the ground height.
     */
    private enum Mode { FLAT, OVERHANG, SLOPE, WATER }

    /**
     * The pad search on heightmaps: a flat courtyard, a village with no room, a
     * steep courtyard with ground falling away beside the ring, a footprint that
     * is always too steep, and open water.
     */
    private static void pad(GameTestHelper helper) {
        // The footprint 13, 9, 13 matches the box that blocked rebuilds, pad plus 12, 8 and 12
        // inclusive. A pad at 44 therefore spans 44 to 56, inside the 39 to 57 courtyard, and its
        // y of 70 equals the flat ground.
        List<BoundingBox> ring = ring();
        BloodAltar.Pad flat = BloodAltar.findPad(ring, 50, 50, 13, 9, 13, heights(Mode.FLAT));
        helper.assertTrue(flat != null && flat.x() == 44 && flat.y() == 70 && flat.z() == 44,
                "the flat courtyard holds the altar, found " + flat);
        helper.assertFalse(blocked(ring, flat), "the courtyard pad clips a building");

        // A village built up to the edge pushes the altar off to the side of it.
        List<BoundingBox> filled = new ArrayList<>(ring);
        // This box fills the whole courtyard. The expected pad at x = -14 spans -14 to -2, which
        // leaves column -1 free before the ring starts at 0.
        filled.add(new BoundingBox(39, 60, 39, 57, 80, 57));
        BloodAltar.Pad beside = BloodAltar.findPad(filled, 50, 50, 13, 9, 13, heights(Mode.FLAT));
        helper.assertTrue(beside != null && beside.x() == -14 && beside.y() == 70 && beside.z() == 44,
                "a filled village uses the pad just west of it, found " + beside);
        helper.assertFalse(blocked(filled, beside), "the west pad clips the village");

        // The courtyard rises steeply and the ground falls away beside each side
        // of the ring; only the corners stay flat.
        BloodAltar.Pad cliff = BloodAltar.findPad(ring, 50, 50, 13, 9, 13, heights(Mode.OVERHANG));
        helper.assertTrue(cliff != null && cliff.x() == 102 && cliff.y() == 70 && cliff.z() == -14,
                "overhanging road ends and a buried courtyard use the flat corner, found " + cliff);
        helper.assertFalse(blocked(ring, cliff), "the corner pad clips the village");

        // Ground of 40 + x rises 12 blocks across 13 columns, which is more than the 8 the message
        // allows.
        helper.assertTrue(BloodAltar.findPad(ring, 50, 50, 13, 9, 13, heights(Mode.SLOPE)) == null,
                "a footprint steeper than 8 blocks is not a pad");
        // dry is false at every column in WATER mode, while the heights stay flat at 70.
        helper.assertTrue(BloodAltar.findPad(ring, 50, 50, 13, 9, 13, heights(Mode.WATER)) == null,
                "open water is not a pad");
        helper.succeed();
    }

    /**
     * With road ends rejected the altar falls back to a pad off the roads: one
     * altar, clear of the village and within 16 blocks of it, inside the start's
     * box and grounded on its highest ground.
     */
    private static void fallback(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Holder.Reference<Structure> village = structures.getOrThrow(
                ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id("demonic_village")));
        ChunkGenerator gen = RoadGameTests.overworldGenerator(level);
        long seed = 11L;
        RandomState rs = RoadGameTests.overworldState(level, seed);
        // This is the same seed and the same starting x as the second case of the altars test, now
        // generated with road ends rejected.
        BlockPos at = CultVillageAltarGameTests.land(gen, rs, level, 184_096);
        // The switch is set before generate runs, and the finally block below turns it off again
        // even if generation or an assertion throws.
        BloodAltar.rejectRoadEnds(true);
        try {
            StructureStart start = village.value().generate(
                    village, Level.OVERWORLD, level.registryAccess(), gen, gen.getBiomeSource(),
                    rs, level.getStructureManager(), seed, ChunkPos.containing(at), 0, level, b -> true);
            String label = "fallback seed " + seed + " at " + at;
            helper.assertTrue(start.isValid(), label + ": the village generates");
            List<PoolElementStructurePiece> altars = new ArrayList<>();
            List<StructurePiece> others = new ArrayList<>();
            for (StructurePiece piece : start.getPieces()) {
                if (piece instanceof PoolElementStructurePiece pool && BloodAltar.isAltar(pool.getElement())) {
                    altars.add(pool);
                } else {
                    others.add(piece);
                }
            }
            helper.assertTrue(altars.size() == 1, label + ": exactly one blood altar, found " + altars.size());
            BoundingBox altar = altars.getFirst().getBoundingBox();
            BoundingBox villageBox = null;
            boolean road = false;
            for (StructurePiece other : others) {
                BoundingBox box = other.getBoundingBox();
                helper.assertFalse(altar.intersects(box), label + ": the altar overlaps " + other);
                // villageBox grows to enclose every non-altar piece. It stays null only when there
                // are no other pieces, and the assertion below catches that case.
                villageBox = villageBox == null ? box : BoundingBox.encapsulating(villageBox, box);
                if (other instanceof PoolElementStructurePiece pool && pool.getElement() instanceof RoadElement
                        && beside(altar, box)) {
                    road = true;
                }
            }
            // This is the reverse of the altars test: no road piece may sit within one block of
            // the fallback altar.
            helper.assertFalse(road, label + ": the fallback altar is not hung off a road");
            // With the village minX at 100, an altar minX of 84 passes and 83 fails. The same
            // limit applies on each side in x and z.
            helper.assertTrue(villageBox != null
                    && altar.minX() >= villageBox.minX() - 16 && altar.maxX() <= villageBox.maxX() + 16
                    && altar.minZ() >= villageBox.minZ() - 16 && altar.maxZ() <= villageBox.maxZ() + 16,
                    label + ": the altar is inside the village or within 16 blocks");
            // The start's box must contain the altar.
            BoundingBox all = start.getBoundingBox();
            helper.assertTrue(all.minX() <= altar.minX() && all.maxX() >= altar.maxX()
                    && all.minY() <= altar.minY() && all.maxY() >= altar.maxY()
                    && all.minZ() <= altar.minZ() && all.maxZ() >= altar.maxZ(),
                    label + ": the start box contains the altar " + altar + " in " + all);
            // The floor is the highest sampled ground, the samples lie within 8
            // blocks of each other, and solid ground is within 24 blocks below.
            int floor = altar.minY();
            int cx = (altar.minX() + altar.maxX()) / 2;
            int cz = (altar.minZ() + altar.maxZ()) / 2;
            // The extreme starting values make the first sample set both low and high.
            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            for (int x : new int[] { altar.minX(), altar.maxX(), cx }) {
                for (int z : new int[] { altar.minZ(), altar.maxZ(), cz }) {
                    int solid = BloodAltar.oceanFloor(gen, level, rs, x, z);
                    low = Math.min(low, solid);
                    high = Math.max(high, solid);
                    helper.assertTrue(floor - solid <= 24, label + ": foundation reaches solid ground at "
                            + x + "," + z + " (floor " + floor + ", ground " + solid + ")");
                }
            }
            int centre = BloodAltar.oceanFloor(gen, level, rs, cx, cz);
            helper.assertTrue(centre <= floor + 2,
                    label + ": the altar is not buried (floor " + floor + ", ground " + centre + ")");
            // Samples spanning 62 to 70 with a floor of 70 pass. A floor of 69, or samples
            // spanning 61 to 70, fail.
            helper.assertTrue(high - low <= 8 && floor == high,
                    label + ": the pad sits on its highest ground (floor " + floor
                    + ", " + low + ".." + high + ")");
        } finally {
            BloodAltar.rejectRoadEnds(false);
        }
        helper.succeed();
    }

    /** Four boxes around an empty courtyard from 39 to 57 on both axes. */
    private static List<BoundingBox> ring() {
        // All four boxes span y 60 to 80. The north and south strips cover x 0 to 100. The west
        // and east boxes fill z 39 to 57 up to x 38 and from x 58.
        List<BoundingBox> boxes = new ArrayList<>();
        boxes.add(new BoundingBox(0, 60, 0, 100, 80, 38));
        boxes.add(new BoundingBox(0, 60, 58, 100, 80, 100));
        boxes.add(new BoundingBox(0, 60, 39, 38, 80, 57));
        boxes.add(new BoundingBox(58, 60, 39, 100, 80, 57));
        return boxes;
    }

    /** The test terrain for each mode. */
    private static BloodAltar.Column heights(Mode mode) {
        return new BloodAltar.Column() {
            @Override
            public int floor(int x, int z) {
                // SLOPE is checked first. FLAT and WATER then return 70 everywhere, so only
                // OVERHANG reaches the shaped ground below.
                if (mode == Mode.SLOPE) {
                    return 40 + x;  // one block per column: steeper than 8 over the pad
                }
                if (mode != Mode.OVERHANG) {
                    return 70;
                }
                if (x >= 40 && x <= 56 && z >= 40 && z <= 56) {
                    // x = 44 gives 70, x = 56 gives 106 and x = 40 gives 58, across the band x 40
                    // to 56, z 40 to 56.
                    return 70 + (x - 44) * 3;  // three blocks per column across the courtyard
                }
                // Beyond each side of the ring the ground falls one block per
                // column; the corners stay at 70.
                if (x <= -2) {
                    return 70 + x;
                } else if (z <= -2 && x > -2 && x < 102) {
                    return 70 + z;
                } else if (z >= 102 && x > -2 && x < 102) {
                    return 70 - (z - 102);
                } else if (x >= 102 && z > -2 && z < 102) {
                    return 70 - (x - 102);
                }
                // This return covers the ring itself and the columns with x >= 102 together with z
                // <= -2 or z >= 102.
                return 70;
            }

            @Override
            public boolean dry(int x, int z) {
                return mode != Mode.WATER;
            }
        };
    }

    /** Whether the altar's box on the pad reaches any of the occupied boxes. */
    private static boolean blocked(List<BoundingBox> occupied, BloodAltar.Pad pad) {
        // The box is 13 by 9 by 13, inclusive from the pad corner, the same footprint that findPad
        // is given.
        BoundingBox altar = new BoundingBox(pad.x(), pad.y(), pad.z(),
                pad.x() + 12, pad.y() + 8, pad.z() + 12);
        for (BoundingBox box : occupied) {
            if (altar.intersects(box)) {
                return true;
            }
        }
        return false;
    }

    /** Whether two boxes are within one block horizontally and overlap vertically. */
    private static boolean beside(BoundingBox a, BoundingBox b) {
        // An altar with maxX 10 is beside a road with minX 11, since 10 >= 10. The y ranges must
        // still share at least one level.
        return a.minX() <= b.maxX() + 1 && a.maxX() >= b.minX() - 1
                && a.minZ() <= b.maxZ() + 1 && a.maxZ() >= b.minZ() - 1
                && a.minY() <= b.maxY() && a.maxY() >= b.minY();
    }

    /** The first of six columns 512 blocks apart along x whose ocean floor is at 63 or above, else x0. */
    private static BlockPos land(ChunkGenerator gen, RandomState rs, ServerLevel level, int x0) {
        // For x0 = 180000 the columns tried are 180000, 180512 and so on up to 182560, all at z =
        // 0. The returned y is 0, and callers use only the x.
        for (int c = 0; c < 6; c++) {
            int x = x0 + c * 512;
            int h = gen.getFirstFreeHeight(x, 0, Heightmap.Types.OCEAN_FLOOR_WG, level, rs);
            if (h >= 63) {
                return new BlockPos(x, 0, 0);
            }
        }
        return new BlockPos(x0, 0, 0);
    }
}
