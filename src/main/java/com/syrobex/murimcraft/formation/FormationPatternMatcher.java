package com.syrobex.murimcraft.formation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Static utility for detecting formation patterns around a core block.
 * Compares the physical block arrangement against {@link FormationDiagram} definitions,
 * accounting for 4-directional rotation.
 */
public final class FormationPatternMatcher {

    private FormationPatternMatcher() {
    }

    /**
     * Result of a pattern match.
     */
    public record MatchResult(
            FormationDiagram diagram,
            int facing
    ) {
    }

    /**
     * Scans the area around a core block for all matching formation diagrams.
     * This checks all registered diagrams × 4 rotations.
     *
     * @param level   the world
     * @param corePos the core block position
     * @return list of matching diagram + facing pairs
     */
    public static List<MatchResult> findAllMatches(Level level, BlockPos corePos) {
        List<MatchResult> results = new ArrayList<>();
        // Empty until the first reload completes, in which case no matches are found.
        for (FormationDiagram diagram : FormationDiagramLoader.getAll()) {
            for (int facing = 0; facing < 4; facing++) {
                if (checkPattern(level, corePos, diagram, facing)) {
                    results.add(new MatchResult(diagram, facing));
                    // The first matching facing wins, so a symmetric pattern always reports the
                    // lowest facing.
                    break; // only one facing per diagram needs to match
                }
            }
        }
        return results;
    }

    /**
     * Validates a specific diagram + facing combination against the physical world.
     */
    public static boolean validatePattern(Level level, BlockPos corePos, FormationDiagram diagram, int facing) {
        return checkPattern(level, corePos, diagram, facing);
    }

    /**
     * Checks whether a diagram matches at a specific rotation.
     */
    private static boolean checkPattern(Level level, BlockPos corePos, FormationDiagram diagram, int facing) {
        // A diagram with no positions matches anywhere, at facing 0.
        for (FormationDiagram.DiagramEntry entry : diagram.positions()) {
            // Rotate the offset relative to the core by facing
            BlockPos rotated = rotate(entry.asOffset(), facing);
            BlockPos worldPos = corePos.offset(rotated);

            // Check if the block at this position matches the required block
            if (!level.getBlockState(worldPos).is(entry.block())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rotates a block offset around the Y axis by the given facing (quarter turns).
     *
     * @param offset relative offset (x, y, z)
     * @param facing number of quarter turns, 0 to 3
     * @return the rotated offset
     */
    public static BlockPos rotate(BlockPos offset, int facing) {
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        // Any facing outside 1 to 3, including negatives, is treated as no rotation. Example: (2,
        // 0, 1) at facing 1 becomes (1, 0, -2).
        return switch (facing) {
            case 1 -> new BlockPos(z, y, -x);   // 90°: (x,z) → (z,-x)
            case 2 -> new BlockPos(-x, y, -z);  // 180°: (x,z) → (-x,-z)
            case 3 -> new BlockPos(-z, y, x);   // 270°: (x,z) → (-z,x)
            default -> offset;                   // no rotation
        };
    }
}
