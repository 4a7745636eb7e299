// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools;

public record JigsawJunction(int sourceX, int sourceGroundY, int sourceZ, int deltaY,
        StructureTemplatePool.Projection destProjection) {
}
