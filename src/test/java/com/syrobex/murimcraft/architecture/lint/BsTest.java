/*
 * Checks how Bs sorts block ids into kinds, and the full, rest and passable flags that follow from
 * the kind and the block state. The classify cases pair near-identical names, so a general suffix
 * check placed ahead of a specific one would misfile them.
 */
package com.syrobex.murimcraft.architecture.lint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BsTest {

    @Test
    void classifyChecksSpecificSuffixesBeforeGeneralOnes() {
        assertEquals(Bs.Kind.AIR, Bs.classify("cave_air"));
        // A fence gate is expected as OTHER and must not be caught by anything meant for other
        // blocks ending in fence.
        assertEquals(Bs.Kind.OTHER, Bs.classify("oak_fence_gate"));
        assertEquals(Bs.Kind.WALL_BANNER, Bs.classify("red_wall_banner"));
        assertEquals(Bs.Kind.HANGING_SIGN, Bs.classify("oak_wall_hanging_sign"));
        assertEquals(Bs.Kind.WALL_TORCH, Bs.classify("soul_wall_torch"));
        assertEquals(Bs.Kind.ATTACHED, Bs.classify("skeleton_wall_skull"));
        assertEquals(Bs.Kind.WALL, Bs.classify("cobblestone_wall"));
        assertEquals(Bs.Kind.TRAPDOOR, Bs.classify("oak_trapdoor"));
        // A sea lantern is a full block even though its id ends in lantern.
        assertEquals(Bs.Kind.FULL, Bs.classify("sea_lantern"));
        assertEquals(Bs.Kind.LANTERN, Bs.classify("soul_lantern"));
        // The namespace matters: only the murimcraft crop is CROP, and the same path under another
        // namespace counts as FULL.
        assertEquals(Bs.Kind.CROP, Bs.classify("murimcraft:rice_crop"));
        assertEquals(Bs.Kind.FULL, Bs.classify("othermod:rice_crop"));
        // Moss carpet counts as a plant, while other carpets are flat.
        assertEquals(Bs.Kind.PLANT, Bs.classify("moss_carpet"));
        assertEquals(Bs.Kind.FLAT, Bs.classify("red_carpet"));
        assertEquals(Bs.Kind.CONTAINER, Bs.classify("potted_fern"));
        assertEquals(Bs.Kind.OTHER, Bs.classify("murimcraft:meditation_cushion"));
        assertEquals(Bs.Kind.FULL, Bs.classify("murimcraft:jade_bricks"));
        assertEquals(Bs.Kind.FLUID, Bs.classify("lava"));
        // of drops the minecraft: namespace but keeps any other namespace in the id.
        assertEquals("oak_stairs", Bs.of("minecraft:oak_stairs", Map.of()).id());
        assertEquals("murimcraft:rice_crop", Bs.of("murimcraft:rice_crop", Map.of()).id());
    }

    @Test
    void fullRestAndPassableFollowTheKindAndItsState() {
        // A barrel is full but a chest is not.
        assertTrue(Bs.of("barrel", Map.of()).full());
        assertFalse(Bs.of("chest", Map.of()).full());
        // A slab is full only with type double.
        assertTrue(Bs.of("oak_slab", Map.of("type", "double")).full());
        assertFalse(Bs.of("oak_slab", Map.of()).full());
        assertTrue(Bs.of("gravel", Map.of()).full());
        // A torch gives no rest, while a fence does.
        assertFalse(Bs.of("torch", Map.of()).rest());
        assertTrue(Bs.of("oak_fence", Map.of()).rest());
        assertTrue(Bs.of("oak_door", Map.of()).passable());
        // A lantern is passable only when it hangs.
        assertTrue(Bs.of("lantern", Map.of("hanging", "true")).passable());
        assertFalse(Bs.of("lantern", Map.of()).passable());
        assertFalse(Bs.of("stone", Map.of()).passable());
    }
}
