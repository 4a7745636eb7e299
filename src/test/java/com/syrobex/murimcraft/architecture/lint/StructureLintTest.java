/*
 * Runs StructureLint over hand-built boxes and checks which hits come back, each written as
 * rule@x,y,z. The tests cover floating parts, support for props and falling blocks, bed halves,
 * doors, fluids, panes, street props, stair runs and roof gaps. They also check that no rule
 * reports the same cell twice. Box answers the LintView queries from two maps, so only the cells a
 * test sets hold a block.
 */
package com.syrobex.murimcraft.architecture.lint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StructureLintTest {

    /** A 9x8x9 box of air with blocks set by hand; the bottom row is ground unless said otherwise. */
    private static final class Box implements LintView {
        /**
         * Blocks keyed by "x,y,z". An unset cell inside the box reads as air.
         */
        final Map<String, Bs> cells = new HashMap<>();
        /**
         * Street heights keyed by "x,z". A column with no entry reports Integer.MIN_VALUE.
         */
        final Map<String, Integer> streets = new HashMap<>();
        /**
         * When false, the bottom row no longer counts as ground; the edge case turns it off.
         */
        boolean ground = true;

        /**
         * Properties come as key and value pairs, and the i + 1 bound skips a trailing key that
         * has no value. Returns this so calls chain.
         */
        Box set(int x, int y, int z, String id, String... props) {
            Map<String, String> p = new HashMap<>();
            for (int i = 0; i + 1 < props.length; i += 2) p.put(props[i], props[i + 1]);
            cells.put(x + "," + y + "," + z, Bs.of(id, p));
            return this;
        }

        Box floor(String id) {
            // Fills all 81 cells at y 0 with one block.
            for (int x = 0; x <= 8; x++) for (int z = 0; z <= 8; z++) set(x, 0, z, id);
            return this;
        }

        @Override public int minX() { return 0; }
        @Override public int minY() { return 0; }
        @Override public int minZ() { return 0; }
        @Override public int maxX() { return 8; }
        @Override public int maxY() { return 7; }
        @Override public int maxZ() { return 8; }
        @Override public Bs at(int x, int y, int z) {
            // Null marks a position outside the box, as distinct from air inside it.
            return inside(x, y, z) ? cells.getOrDefault(x + "," + y + "," + z, Bs.AIR) : null;
        }
        @Override public boolean groundedBottom() { return ground; }
        @Override public int street(int x, int z) { return streets.getOrDefault(x + "," + z, Integer.MIN_VALUE); }
    }

    private static List<String> rules(LintView v) {
        // Flattens hits to strings, so comparing lists checks both the rules and their order.
        return StructureLint.run(v).stream().map(h -> h.rule() + "@" + h.x() + "," + h.y() + "," + h.z()).toList();
    }

    @Test
    void componentsThatTouchNoGroundFloatButEdgesCountWhenTheBottomIsUnknown() {
        // The stone at 4,1,4 rests on the floor. The pair at 4,5,4 and 4,6,4 touches nothing and
        // is reported once, at 4,5,4.
        Box b = new Box().floor("stone").set(4, 1, 4, "stone").set(4, 5, 4, "stone").set(4, 6, 4, "stone");
        assertEquals(List.of("floating@4,5,4"), rules(b));
        // With the ground off, a lone block touching the box edge at x 0 is not reported as
        // floating.
        Box edge = new Box().set(0, 4, 4, "stone");
        edge.ground = false;
        assertEquals(List.of(), rules(edge));
        // corner contact is no load path
        Box corner = new Box().floor("stone").set(4, 1, 4, "stone").set(5, 2, 5, "oak_planks").set(6, 2, 5, "oak_planks");
        assertTrue(rules(corner).contains("floating@5,2,5"));
    }

    @Test
    void supportRulesCatchBlocksOverAirAndPropsOnNothing() {
        Box b = new Box().floor("grass_block")
                .set(1, 2, 1, "sand").set(1, 1, 1, "oak_fence")
                .set(3, 1, 3, "wheat")
                .set(5, 1, 5, "poppy")
                .set(6, 1, 6, "oak_planks").set(6, 2, 6, "torch").set(6, 3, 6, "lantern")
                .set(2, 1, 6, "oak_planks").set(2, 3, 6, "lantern", "hanging", "true")
                .set(7, 1, 0, "oak_planks").set(7, 1, 1, "wall_torch", "facing", "north")
                .set(5, 1, 1, "oak_planks").set(5, 1, 2, "wall_torch", "facing", "south");
        List<String> r = rules(b);
        // Wheat on grass is reported under the crop-soil rule, while the poppy on the same grass
        // is not reported under the plant-soil rule.
        assertTrue(r.contains("crop_soil@3,1,3"));
        assertTrue(r.contains("unsupported@6,3,6"));   // a standing lantern on a torch
        // a wall torch facing north is mounted on the block to its south, here air
        assertTrue(r.contains("unsupported@7,1,1"));
        // Facing south, this torch hangs on the planks at 5,1,1 to its north, so it counts as
        // supported.
        assertEquals(false, r.contains("unsupported@5,1,2"));
        assertTrue(r.contains("unsupported@2,3,6"));   // a hanging lantern under air
        assertEquals(false, r.contains("plant_soil@5,1,5"));
        assertEquals(false, r.contains("gravity@1,2,1"));
        // The gravel at 2,2,2 has air beneath it, but it touches the stone at 2,2,3 side to side.
        // That contact keeps it from floating, though not from falling, so gravity is the only
        // hit.
        Box loose = new Box().floor("stone").set(2, 2, 2, "gravel").set(2, 1, 3, "stone").set(2, 2, 3, "stone");
        assertEquals(List.of("gravity@2,2,2"), rules(loose));
    }

    @Test
    void bedsNeedBothHalvesAndDoorsMustOpenOntoFloor() {
        Box bed = new Box().floor("stone")
                .set(2, 1, 2, "red_bed", "facing", "south", "part", "foot")
                .set(2, 1, 3, "red_bed", "facing", "south", "part", "head")
                .set(6, 1, 2, "red_bed", "facing", "south", "part", "foot");
        List<String> r = rules(bed);
        // The foot and head at 2,1,2 and 2,1,3 make a whole bed, so the lone foot at 6,1,2 is the
        // only hit.
        assertEquals(List.of("bed_half@6,1,2"), r);
        Box door = new Box().floor("stone")
                .set(4, 1, 4, "oak_door", "facing", "east", "half", "lower")
                .set(4, 2, 4, "oak_door", "facing", "east", "half", "upper")
                .set(5, 2, 4, "stone").set(5, 1, 5, "stone");
        assertTrue(rules(door).contains("door_blocked@4,1,4"));
    }

    @Test
    void fluidsPanesAndStreetPropsAreReported() {
        Box b = new Box().floor("stone")
                .set(2, 1, 2, "water").set(6, 1, 6, "water", "level", "3")
                .set(4, 3, 4, "glass_pane").set(4, 2, 4, "stone").set(4, 1, 4, "stone");
        // These street cells sit at height 0. A barrel on one is reported, but a single slab is
        // not.
        b.streets.put("7,7", 0);
        b.set(7, 1, 7, "barrel");
        b.streets.put("1,7", 0);
        b.set(1, 1, 7, "oak_slab");
        List<String> r = rules(b);
        assertTrue(r.contains("fluid_spill@2,1,2"));
        assertTrue(r.contains("fluid_spill@6,1,6"));
        assertTrue(r.contains("pane_lonely@4,3,4"));
        assertTrue(r.contains("street_prop@7,1,7"));
        assertEquals(false, r.contains("street_prop@1,1,7"));
    }

    @Test
    void stepsTurnedAgainstTheirRunOrIntoAWallAreReported() {
        Box run = new Box().floor("stone")
                .set(3, 1, 4, "oak_stairs", "facing", "north", "half", "bottom")
                .set(4, 1, 4, "oak_stairs", "facing", "south", "half", "bottom")
                .set(5, 1, 4, "oak_stairs", "facing", "north", "half", "bottom");
        // In a run along x facing north, south, north, only the middle step, which turns against
        // its neighbours, is reported.
        assertEquals(List.of("stairs_odd_in_run@4,1,4"), rules(run));
        Box wall = new Box().floor("stone")
                .set(2, 1, 2, "oak_stairs", "facing", "north", "half", "bottom")
                .set(2, 1, 3, "stone");
        assertEquals(List.of("stairs_face_wall@2,1,2"), rules(wall));
    }

    @Test
    void aHoleInARoofAndADoorOverADropAreReported() {
        Box roof = new Box().floor("stone");
        // Oak pillars three high at the four corners of the square from 2 to 6.
        for (int y = 1; y <= 3; y++) for (int[] c : new int[][]{{2, 2}, {6, 2}, {2, 6}, {6, 6}}) roof.set(c[0], y, c[1], "oak_log");
        // Planks cover that square at y 4 except at 4,4, which is left open.
        for (int x = 2; x <= 6; x++) for (int z = 2; z <= 6; z++) if (x != 4 || z != 4) roof.set(x, 4, z, "oak_planks");
        // The hole is reported at floor level under it, 4,1,4, not in the roof layer.
        assertEquals(List.of("roof_gap@4,1,4"), rules(roof));
        // The door stands on a two-high stone column with air to its east, so it opens onto a
        // drop.
        Box door = new Box().floor("stone").set(4, 1, 4, "stone").set(4, 2, 4, "stone")
                .set(4, 3, 4, "oak_door", "facing", "east", "half", "lower")
                .set(4, 4, 4, "oak_door", "facing", "east", "half", "upper");
        assertTrue(rules(door).contains("door_void@4,3,4"));
    }

    @Test
    void eachRulePositionIsReportedOnce() {
        // Two touching waters could each report the same cells, so the number of distinct rule and
        // position pairs must equal the hit count.
        Box b = new Box().floor("stone").set(3, 1, 3, "water").set(3, 1, 4, "water");
        List<StructureLint.Hit> hits = StructureLint.run(b);
        assertEquals(hits.size(), hits.stream().map(h -> h.rule() + h.x() + "," + h.y() + "," + h.z()).distinct().count());
        // opposite gives the reverse of a direction name, and dir returns null for null.
        assertEquals("south", StructureLint.opposite("north"));
        assertEquals(null, StructureLint.dir(null));
    }
}
