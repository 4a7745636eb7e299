/*
 * Builds the town's enclosing wall during world generation, one block column at a time. For each
 * column inside both the chunk's clip box and this piece's box, postProcess maps the world
 * position back into town coordinates and asks TownWallShape.kind what belongs there. It then
 * finds the ground with ground and either cuts a gate road or approach path, or hands off to
 * column, which picks each block's material through body. Both the wall material and the shape
 * seed come from home, so every chunk of the same town draws the same outline and style. The plan
 * values are saved under Wall* keys and read back by the tag constructor, so a reloaded piece
 * rebuilds the same wall.
 */
package com.syrobex.murimcraft.village.town;

import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.highland.GreenhouseLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * 마을을 둘러싸는 성벽 조각.
 *
 * <p>성벽의 모양 검사는 {@link TownWallShape}에 한곳에 모여 있고, 여기서는 그 결과를 가져다 실제
 * 블록을 하나씩 놓는다. 성문길과 문 앞길을 내는 일도 이 조각이 맡는다.
 *
 * <ul>
 *   <li>{@link #TownWallPiece(TownLayout.Plan, int)} — 좌표원점, 회전, 바닥높이, 4분면, 추움,
 *       그리고 마을 중심 좌표를 물려받는다. 중심 좌표로 성벽 재질과 모양 시드를 정한다.
 *   <li>{@link #TownWallPiece(CompoundTag)} — 조각 직렬화를 위한 생성자.
 *   <li>{@link #box(int, int, int, int)} — 조각 영역. 네 모서리를 정방향으로 변환해 감싸는
 *       축정렬 박스를 만들고, 바닥 기준 아래로 48칸, 위로 56칸을 잡는다.
 *   <li>{@link #postProcess} — 각 기둥을 {@link TownWallShape#kind}로 분류한 뒤 쌓아 올린다.
 * </ul>
 */
public final class TownWallPiece extends StructurePiece {

    // 마을 좌표계에서 성벽이 차지할 수 있는 범위. TownWallShape의 좌표계와 같다.
    private static final int MIN_X = -30;
    /**
     * The town-space extents are x from -30 to 151 and z from -32 to 167; box passes only these
     * four corners through dx and dz to get the world footprint.
     */
    private static final int MAX_X = 29 + 122;
    private static final int MIN_Z = -32;
    private static final int MAX_Z = 31 + 136;

    /**
     * These plan values are kept so postProcess can redo the town-space mapping in any chunk, and
     * addAdditionalSaveData writes each one.
     */
    private final int originX;
    private final int originZ;
    private final int rotation;
    private final int floor;
    private final int quarter;
    private final boolean cold;

    // 이 마을의 중심(월드 좌표). 성벽 재질과 모양 시드를 정하는 기준.
    private final BlockPos home;

    /**
     * quarter comes from the caller, not the plan; it and cold are used only by TownVariant.wall
     * to choose the material.
     */
    public TownWallPiece(TownLayout.Plan plan, int quarter) {
        super(MurimTowns.WALL_PIECE.get(), 0,
                box(plan.originX(), plan.originZ(), plan.rotation(), plan.floor()));
        this.originX = plan.originX();
        this.originZ = plan.originZ();
        this.rotation = plan.rotation();
        this.floor = plan.floor();
        this.quarter = quarter;
        this.cold = plan.cold();
        this.home = new BlockPos(plan.worldX(60, 74), plan.floor() + 1, plan.worldZ(60, 74));
    }

    /**
     * The keys must match addAdditionalSaveData. A tag without them gives rotation 0, floor 64 and
     * home at the origin, which changes both the seed and the material.
     */
    public TownWallPiece(CompoundTag tag) {
        super(MurimTowns.WALL_PIECE.get(), tag);
        this.originX = tag.getIntOr("WallOriginX", 0);
        this.originZ = tag.getIntOr("WallOriginZ", 0);
        this.rotation = tag.getIntOr("WallRotation", 0);
        this.floor = tag.getIntOr("WallFloor", 64);
        this.quarter = tag.getIntOr("WallQuarter", 0);
        this.cold = tag.getBooleanOr("WallCold", false);
        this.home = tag.read("WallHome", BlockPos.CODEC).orElse(BlockPos.ZERO);
    }

    /**
     * The sentinels let the first corner set all four bounds, and taking min and max over every
     * corner keeps whichever ends up extreme after dx and dz. Vertically the box runs from
     * floor-48 to floor+56, 105 blocks.
     */
    private static BoundingBox box(int ox, int oz, int r, int floor) {
        int x0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int z0 = Integer.MAX_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (int x : new int[]{MIN_X, MAX_X}) {
            for (int z : new int[]{MIN_Z, MAX_Z}) {
                int wx = ox + GreenhouseLayout.dx(x, z, r);
                int wz = oz + GreenhouseLayout.dz(x, z, r);
                x0 = Math.min(x0, wx);
                x1 = Math.max(x1, wx);
                z0 = Math.min(z0, wz);
                z1 = Math.max(z1, wz);
            }
        }
        return new BoundingBox(x0, floor - 48, z0, x1, floor + 56, z1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("WallOriginX", originX);
        tag.putInt("WallOriginZ", originZ);
        tag.putInt("WallRotation", rotation);
        tag.putInt("WallFloor", floor);
        tag.putInt("WallQuarter", quarter);
        tag.putBoolean("WallCold", cold);
        tag.store("WallHome", BlockPos.CODEC, home);
    }

    /**
     * Clip limits each call to one chunk, so the loops cover only the overlap of clip and this
     * piece's box.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        var wall = TownVariant.wall(home, quarter, cold);
        // The seed sets the outline's wobble in TownWallShape.radius and is mixed with x and z for
        // per-column choices.
        long seed = TownVariant.hash(home);
        // 목책은 다른 성벽보다 얇게 두른다.
        double thick = wall == TownVariant.Wall.PALISADE ? 1.3 : 2.2;
        // For rotation 0..3 this gives 0, 3, 2, 1, so rotation plus inv is always a multiple of 4.
        int inv = (4 - rotation) % 4;
        var p = new BlockPos.MutableBlockPos();

        for (int x = Math.max(clip.minX(), boundingBox.minX()); x <= Math.min(clip.maxX(), boundingBox.maxX()); x++) {
            for (int z = Math.max(clip.minZ(), boundingBox.minZ()); z <= Math.min(clip.maxZ(), boundingBox.maxZ()); z++) {
                int ox = x - originX;
                int oz = z - originZ;
                // 월드 좌표를 역회전해 마을 좌표로 되돌린 뒤 모양을 검사한다.
                int lx = GreenhouseLayout.dx(ox, oz, inv);
                int lz = GreenhouseLayout.dz(ox, oz, inv);
                // kind returns 0 for nothing, 1 for wall, 2 for a gate post, 3 for a gate road and
                // 4 for an approach path. With thick 2.2, a column is wall when its distance past
                // the radius lies in [0, 2.2).
                int k = TownWallShape.kind(seed, lx, lz, thick);
                if (k == 0) {
                    continue;
                }
                int ground = ground(level, p, x, z);
                // This skips water and columns with no solid ground in the scan. The margins keep
                // ground between floor-40 and floor+44, so the foundation, which reaches ground-5,
                // stays above the box floor at floor-48.
                if (ground == Integer.MIN_VALUE || ground < boundingBox.minY() + 8 || ground > boundingBox.maxY() - 12) {
                    continue;
                }
                long h = CityPlanner.mix(seed, x, z);
                // phi is the column's angle in radians around the town centre (60, 67). It sets
                // height groups and the grey-brick cap pattern.
                double phi = TownWallShape.bearing(lx, lz);

                if (k == 4) {
                    // 문 앞길: 흙을 길로 바꾸고 바로 위 한 칸을 비운다.
                    var top = level.getBlockState(p.set(x, ground, z));
                    if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.DIRT) || top.is(Blocks.PODZOL) || top.is(Blocks.COARSE_DIRT)) {
                        // (h & 7) == 0 gives coarse dirt for about one column in eight, for
                        // example when h ends in binary 000.
                        level.setBlock(p, (h & 7) == 0 ? Blocks.COARSE_DIRT.defaultBlockState()
                                : Blocks.DIRT_PATH.defaultBlockState(), 2);
                    }
                    var above = level.getBlockState(p.set(x, ground + 1, z));
                    // Only non-air blocks without fluid that TownPiece.replaceable accepts are
                    // cleared, so water and rejected blocks stay.
                    if (!above.isAir() && TownPiece.replaceable(above) && above.getFluidState().isEmpty()) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    }
                    continue;
                }

                if (k == 3) {
                    // 성문길: 땅은 길로 바꾸고 위로 여섯 칸을 비워 지나갈 틈을 낸다.
                    var under = level.getBlockState(p.set(x, ground, z));
                    if (under.is(Blocks.GRASS_BLOCK) || under.is(Blocks.DIRT) || under.is(Blocks.PODZOL)) {
                        level.setBlock(p, Blocks.DIRT_PATH.defaultBlockState(), 2);
                    }
                    // This clears ground+1 to ground+6, six blocks of headroom, with the same test
                    // as the approach path. Unlike that path, coarse dirt is not turned into path
                    // here.
                    for (int y = ground + 1; y <= ground + 6; y++) {
                        var s = level.getBlockState(p.set(x, y, z));
                        if (!s.isAir() && TownPiece.replaceable(s) && s.getFluidState().isEmpty()) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                    continue;
                }

                // Only kinds 1 and 2 reach this point, and k == 2 marks a gate post.
                column(level, p, x, z, ground, wall, k == 2, h, phi);
            }
        }
    }

    /**
     * 성벽 기둥 하나를 세운다. 아래로 최대 여섯 칸까지 기초를 채우고, 몸체와 갓을 올린 뒤
     * 그 위를 가린 블록을 걷어 낸다.
     */
    private static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int ground,
                               TownVariant.Wall wall, boolean post, long h, double phi) {
        // 높이는 재질마다 정하고, 문 기둥은 세 칸 더 높인다.
        int height = switch (wall) {
            // The palisade height uses bit 5 of h, giving 3 or 4.
            case PALISADE -> 3 + Math.floorMod(h >>> 5, 2);
            // Earth and brick add one block when the mixed value is divisible by 3. Earth is then
            // 3 or 4 and brick 4 or 5, and posts add 3 more, so a tall brick post is 8.
            case RAMMED_EARTH -> 3 + (Math.floorMod(CityPlanner.mix(h ^ 0xC0, (int) Math.floor(phi * 14), 0), 3) == 0 ? 1 : 0);
            case GREY_BRICK -> 4 + (Math.floorMod(CityPlanner.mix(h ^ 0xC0, (int) Math.floor(phi * 14), 0), 3) == 0 ? 1 : 0);
        };
        height += post ? 3 : 0;
        // 비탈에서 성벽 밑이 허공이 되지 않게 기초를 채운다.
        for (int y = ground; y > ground - 6; y--) {
            var s = level.getBlockState(p.set(x, y, z));
            if (y < ground && !TownPiece.replaceable(s)) {
                break;
            }
            level.setBlock(p, body(wall, h, y, false), 2);
        }
        for (int y = ground + 1; y <= ground + height; y++) {
            level.setBlock(p.set(x, y, z), body(wall, h, y, post), 2);
        }
        // top is the first block above the body. Palisade posts put a lantern there, while plain
        // palisade gets air.
        int top = ground + height + 1;
        var cap = switch (wall) {
            case PALISADE -> post ? Blocks.LANTERN.defaultBlockState() : Blocks.AIR.defaultBlockState();
            case RAMMED_EARTH -> post ? Blocks.MUD_BRICK_WALL.defaultBlockState() : Blocks.MUD_BRICK_SLAB.defaultBlockState();
            // The parity of floor(phi*40) switches between wall and slab caps every 1/40 radian of
            // bearing, giving a crenellated top; posts always get a wall block.
            case GREY_BRICK -> post || Math.floorMod((int) Math.floor(phi * 40), 2) == 0
                    ? Blocks.STONE_BRICK_WALL.defaultBlockState()
                    : Blocks.STONE_BRICK_SLAB.defaultBlockState();
        };
        level.setBlock(p.set(x, top, z), cap, 2);
        // Posts that are not palisade get their lantern one block above the cap.
        if (post && wall != TownVariant.Wall.PALISADE) {
            level.setBlock(p.set(x, top + 1, z), Blocks.LANTERN.defaultBlockState(), 2);
        }
        // Clearing starts one block above the cap, or two on posts, and goes up to top+6. It stops
        // at the first air, so open sky costs one lookup; fluids and blocks that replaceable
        // rejects are left in place.
        for (int y = top + (post ? 2 : 1); y <= top + 6; y++) {
            var s = level.getBlockState(p.set(x, y, z));
            if (s.isAir()) {
                break;
            }
            if (TownPiece.replaceable(s) && s.getFluidState().isEmpty()) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    private static BlockState body(TownVariant.Wall wall, long h, int y, boolean post) {
        // r is a roll from 0 to 99 that changes with y, so materials vary up a column. For
        // palisade, 0-21 gives stripped spruce, 22-29 oak and the rest spruce.
        long r = Math.floorMod(CityPlanner.mix(h, y, 3), 100);
        // Rammed earth uses mud bricks on every third y when r < 70, otherwise coarse dirt under 8
        // and packed mud above. Grey brick gives cracked under 12, mossy under 22 and andesite
        // under 28, except on posts, where that band falls through to stone bricks.
        return switch (wall) {
            case PALISADE -> post
                    ? Blocks.SPRUCE_LOG.defaultBlockState()
                    : (r < 22 ? Blocks.STRIPPED_SPRUCE_LOG : r < 30 ? Blocks.OAK_LOG : Blocks.SPRUCE_LOG).defaultBlockState();
            // 흙벽에서 벽돌은 세 층마다 띠로 들어간다.
            case RAMMED_EARTH -> post
                    ? Blocks.MUD_BRICKS.defaultBlockState()
                    : (Math.floorMod(y, 3) == 0 && r < 70 ? Blocks.MUD_BRICKS.defaultBlockState()
                    : r < 8 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.PACKED_MUD.defaultBlockState());
            // 석벽은 여러 돌을 섞어 쌓는다.
            case GREY_BRICK -> (r < 12 ? Blocks.CRACKED_STONE_BRICKS
                    : r < 22 ? Blocks.MOSSY_STONE_BRICKS
                    : r < 28 && !post ? Blocks.ANDESITE : Blocks.STONE_BRICKS).defaultBlockState();
        };
    }

    private static int ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        // The scan goes down from the top surface block for at most 40 blocks and never below the
        // world minimum. Fluid at any step returns MIN_VALUE, and so does finding nothing. Air,
        // replaceable blocks, leaves, logs and snow are passed over, so trees and snow don't lift
        // the wall.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        for (int y = top; y > top - 40 && y > level.getMinY(); y--) {
            var s = level.getBlockState(p.set(x, y, z));
            if (!s.getFluidState().isEmpty()) {
                return Integer.MIN_VALUE;
            }
            if (!s.isAir() && !s.canBeReplaced() && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS)
                    && !s.is(Blocks.SNOW)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }
}
