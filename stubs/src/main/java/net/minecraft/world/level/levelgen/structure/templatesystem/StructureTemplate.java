// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
    public static class JigsawBlockInfo {
    }
    public static class StructureBlockInfo {
    }
    public static class StructureEntityInfo {
    }
}
