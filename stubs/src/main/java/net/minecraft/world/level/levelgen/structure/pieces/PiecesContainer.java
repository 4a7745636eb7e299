// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pieces of one structure start. */
public final class PiecesContainer {
    private final List<StructurePiece> pieces;

    public PiecesContainer(List<? extends StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public List<StructurePiece> pieces() {
        return pieces;
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }
}
