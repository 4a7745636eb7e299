// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(double block) {
        return (int) Math.floor(block) >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }

    public static int sectionRelative(int block) {
        return block & 15;
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()),
                blockToSectionCoord(pos.getZ()));
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }

    public int minBlockX() {
        return getX() << 4;
    }

    public int minBlockY() {
        return getY() << 4;
    }

    public int minBlockZ() {
        return getZ() << 4;
    }

    public BlockPos origin() {
        return new BlockPos(minBlockX(), minBlockY(), minBlockZ());
    }
}
