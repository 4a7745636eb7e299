package com.syrobex.murimcraft.dev;

/**
 * Stages the Thunderbolt Hall for autocapture: a bare yard with the hidden court placed across it.
 */
public final class ThunderboltCapture {

    /** The capture id of the staged hall. */
    public static final String ID = "thunderbolt_hall";

    private ThunderboltCapture() {}

    /** Paves a yard below {@code floor}, places the hidden court on it and freezes its sect masters. */
    static void stage(net.minecraft.server.level.ServerLevel level, int floor) {
        var deep = net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState();
        var stone = net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        // The yard spans x -30..30 and z -38..34 around the origin, and each column is three
        // deepslate layers from floor-4 to floor-2 under one blackstone layer at floor-1.
        for (int x = -30; x <= 30; x++) {
            for (int z = -38; z <= 34; z++) {
                for (int y = floor - 4; y < floor - 1; y++)
                    level.setBlock(new net.minecraft.core.BlockPos(x, y, z), deep, 2);
                level.setBlock(new net.minecraft.core.BlockPos(x, floor - 1, z), stone, 2);
            }
        }

        // Place the court piece chunk by chunk.
        var piece = new com.syrobex.murimcraft.hidden.HiddenCourtPiece(
                "thunderbolt_hall", 0, 0, new int[]{floor, floor, floor});
        // Every chunk the piece's box touches is loaded and handed to postProcess with its own
        // column box, so the piece places its blocks one chunk at a time.
        var box = piece.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                level.getChunk(cx, cz);
                var chunkBox = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                        cx << 4, level.getMinY(), cz << 4, (cx << 4) + 15, level.getMaxY(), (cz << 4) + 15);
                piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(), chunkBox, new net.minecraft.world.level.ChunkPos(cx, cz),
                        net.minecraft.core.BlockPos.ZERO);
            }
        }
        // Tether the boss where it stands -- a mob left to wander wanders off the camera.
        var area = new net.minecraft.world.phys.AABB(new net.minecraft.core.BlockPos(0, floor, 0)).inflate(40);
        // Only mobs within 40 blocks of the floor point at the origin are stopped, and only
        // SectMaster ones.
        for (var mob : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class, area,
                m -> m instanceof com.syrobex.murimcraft.site.SectMaster)) mob.setNoAi(true);
    }
}
