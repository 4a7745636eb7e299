/*
 * Carves a tunnel described by a TunnelRoute: a laddered shaft from route.top() down to route.y(),
 * a two-high corridor stepping along route.dir() with side alcoves, timber frames and lantern
 * niches, and an exit that either climbs by ladder to a trapdoor at the surface or stays an open
 * two-high gap. carve checks each column or cell against chunkBox before writing, so each chunk's
 * postProcess places its own share. The route is the only state and round-trips through seven NBT
 * keys.
 */
package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * 私贩窖道：沿 {@link TunnelRoute} 挖出的地道——竖井挂梯下到通道，沿 dir 前行，
 * 尽头挂梯上到地表，以活板门作出口。
 */
public final class SmugglerTunnel extends StructurePiece {

    private final TunnelRoute route;

    public SmugglerTunnel(TunnelRoute route) {
        // The 0 is the generation depth; the piece box comes from box(route).
        super(CityPieces.TUNNEL.get(), 0, box(route));
        this.route = route;
    }

    public SmugglerTunnel(CompoundTag tag) {
        super(CityPieces.TUNNEL.get(), tag);
        // Missing keys fall back to defaults: top 64, y 58, length 1, and 2D direction values 0
        // and 1.
        this.route = new TunnelRoute(tag.getIntOr("TX", 0), tag.getIntOr("TZ", 0), tag.getIntOr("TTop", 64),
                tag.getIntOr("TY", 58), Direction.from2DDataValue(tag.getIntOr("TDir", 0)), tag.getIntOr("TLen", 1),
                Direction.from2DDataValue(tag.getIntOr("TLadder", 1)));
    }

    public TunnelRoute route() {
        return route;
    }

    /**
     * Spans shaft and exit in X and Z with a one-block margin for side walls and ladder backing,
     * from the floor layer at route.y()-1 up to 48 above route.top().
     */
    static BoundingBox box(TunnelRoute route) {
        BlockPos shaft = route.shaft();
        BlockPos exit = route.exit();
        return new BoundingBox(Math.min(shaft.getX(), exit.getX()) - 1, route.y() - 1,
                Math.min(shaft.getZ(), exit.getZ()) - 1,
                Math.max(shaft.getX(), exit.getX()) + 1, route.top() + 48,
                Math.max(shaft.getZ(), exit.getZ()) + 1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Key names must match those read in the tag constructor.
        tag.putInt("TX", route.x());
        tag.putInt("TZ", route.z());
        tag.putInt("TTop", route.top());
        tag.putInt("TY", route.y());
        tag.putInt("TDir", route.dir().get2DDataValue());
        tag.putInt("TLen", route.length());
        tag.putInt("TLadder", route.ladder().get2DDataValue());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos) {
        carve(level, route, chunkBox);
    }

    /** 挖竖井、通道与出口；只写 chunkBox 之内的方块 */
    public static void carve(WorldGenLevel level, TunnelRoute route, BoundingBox chunkBox) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Direction north = route.dir();
        Direction lean = north.getClockWise();
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, route.ladder());
        // True when the ladder's backing wall, opposite its facing, lies on the corridor side. The
        // corridor's first step later clears those cells, so a ladder at the bottom two cells
        // would lose its support; they are left as air instead.
        boolean shelterOutside = route.ladder().getOpposite() == north;

        // 竖井：自 top 向下挂梯，梯背补实墙；梯子倚靠的墙在前行方向时，底两格不挂梯，留作通道口
        for (int y = route.top(); y >= route.y(); y--) {
            if (!chunkBox.isInside(pos.set(route.x(), y, route.z()))) {
                continue;
            }
            level.setBlock(pos, shelterOutside && y <= route.y() + 1 ? Blocks.AIR.defaultBlockState() : ladder, 2);
            // solid only fills air or fluid, so existing rock stays.
            solid(level, pos.set(route.x(), y, route.z()).move(route.ladder().getOpposite()), chunkBox);
        }
        floor(level, pos.set(route.x(), route.y() - 1, route.z()), chunkBox);

        // 通道：两格净高，垫底、封顶、封两侧；地表低于净高处跳过
        for (int s = 1; s < route.length(); s++) {
            int x = route.x() + north.getStepX() * s;
            int z = route.z() + north.getStepZ() * s;
            if (!chunkBox.isInside(pos.set(x, route.y(), z))) {
                continue;
            }
            int surface = surface(level, x, z);
            // A column whose highest block is below route.y()+1 has no ground over the headroom
            // and is skipped entirely, frames and niches included.
            if (surface < route.y() + 1) {
                continue;
            }
            for (int y = route.y(); y <= route.y() + 1; y++) {
                level.setBlock(pos.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
            floor(level, pos.set(x, route.y() - 1, z), chunkBox);
            // Roof at route.y()+2, then both side walls on lean and its opposite.
            seal(level, pos.set(x, route.y() + 2, z), chunkBox);
            for (int y = route.y(); y <= route.y() + 1; y++) {
                seal(level, pos.set(x, y, z).move(lean), chunkBox);
                seal(level, pos.set(x, y, z).move(lean.getOpposite()), chunkBox);
            }
            // 前三段挖侧龛
            if (s >= 1 && s <= 3) {
                alcove(level, route, s, x, z, chunkBox, pos);
            }
            // 每 4 格一道木框
            if (s % 4 == 0) {
                frame(level, x, z, route.y(), lean, chunkBox, pos);
            }
            // 每 9 格一处壁龛，左右交替
            if (s % 9 == 5) {
                niche(level, x, z, route.y(), s % 18 == 5 ? lean : lean.getOpposite(), chunkBox, pos);
            }
        }

        // 出口：地表低于两格净高时只挖空两格
        BlockPos exit = route.exit();
        // Only the exit column at route.y() is tested; the ladder cells above share its X and Z.
        if (!chunkBox.isInside(pos.set(exit.getX(), route.y(), exit.getZ()))) {
            return;
        }
        int bank = surface(level, exit.getX(), exit.getZ());
        // Example: route.y() 58 and bank 59 leave no room for a ladder, so only 58 and 59 are
        // cleared.
        if (bank < route.y() + 2) {
            for (int y = route.y(); y <= route.y() + 1; y++) {
                level.setBlock(pos.set(exit.getX(), y, exit.getZ()), Blocks.AIR.defaultBlockState(), 2);
            }
            return;
        }
        // 否则挂梯上到地表，梯背补实墙，顶上活板门，两侧泥土上种蕨
        BlockState upLadder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, north.getOpposite());
        // Ladders fill route.y() up to bank-1, facing back along the route, with each backing
        // block one step further along dir.
        for (int y = route.y(); y < bank; y++) {
            level.setBlock(pos.set(exit.getX(), y, exit.getZ()), upLadder, 2);
            solid(level, pos.set(exit.getX(), y, exit.getZ()).move(north), chunkBox);
        }
        floor(level, pos.set(exit.getX(), route.y() - 1, exit.getZ()), chunkBox);
        // The trapdoor replaces the highest surface block at bank; HALF TOP sets it in the upper
        // half of that cell.
        level.setBlock(pos.set(exit.getX(), bank, exit.getZ()),
                Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.TOP)
                        .setValue(TrapDoorBlock.FACING, north), 2);
        for (Direction side : new Direction[]{lean, lean.getOpposite()}) {
            pos.set(exit.getX(), bank, exit.getZ()).move(side);
            if (chunkBox.isInside(pos) && level.getBlockState(pos.below()).is(BlockTags.DIRT)
                    && level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.FERN.defaultBlockState(), 2);
            }
        }
    }

    /** 地表最高方块的 Y；生成期（WorldGenRegion）用 WORLD_SURFACE_WG */
    static int surface(WorldGenLevel level, int x, int z) {
        // getHeight returns the first free Y above the highest block, hence the minus one.
        Heightmap.Types map = level instanceof WorldGenRegion ? Heightmap.Types.WORLD_SURFACE_WG
                : Heightmap.Types.WORLD_SURFACE;
        return level.getHeight(map, x, z) - 1;
    }

    /** 封壁：液体，或最低层以上的空气，填圆石 */
    private static void seal(WorldGenLevel level, BlockPos p, BoundingBox chunkBox) {
        if (!chunkBox.isInside(p)) {
            return;
        }
        BlockState state = level.getBlockState(p);
        // && binds before ||, so any fluid is replaced, while air is replaced only above the
        // level's minimum Y.
        if (!state.getFluidState().isEmpty() || state.isAir() && p.getY() > level.getMinY()) {
            level.setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 2);
        }
    }

    /** 底板：空气或液体落木板，石地、泥地换粗泥 */
    private static void floor(WorldGenLevel level, BlockPos p, BoundingBox chunkBox) {
        if (!chunkBox.isInside(p)) {
            return;
        }
        BlockState state = level.getBlockState(p);
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            level.setBlock(p, Blocks.SPRUCE_PLANKS.defaultBlockState(), 2);
        } else if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT)) {
            level.setBlock(p, Blocks.COARSE_DIRT.defaultBlockState(), 2);
        }
    }

    /** 实墙：空气或液体落圆石 */
    private static void solid(WorldGenLevel level, BlockPos p, BoundingBox chunkBox) {
        if (!chunkBox.isInside(p)) {
            return;
        }
        BlockState state = level.getBlockState(p);
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            level.setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 2);
        }
    }

    /** 木梁框：两侧各两格高的去皮云杉立柱，顶上一道横梁 */
    private static void frame(WorldGenLevel level, int x, int z, int y, Direction lean, BoundingBox chunkBox,
            BlockPos.MutableBlockPos cursor) {
        BlockState post = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
        // Posts keep the default log axis; the beam is turned to lie across the corridor along
        // lean's axis.
        BlockState beam = post.setValue(RotatedPillarBlock.AXIS, lean.getAxis());
        for (Direction side : new Direction[]{lean, lean.getOpposite()}) {
            for (int dy = 0; dy <= 1; dy++) {
                if (chunkBox.isInside(cursor.set(x, y + dy, z).move(side))) {
                    level.setBlock(cursor, post, 2);
                }
            }
            if (chunkBox.isInside(cursor.set(x, y + 2, z).move(side))) {
                level.setBlock(cursor, beam, 2);
            }
        }
        // The centre beam over the corridor cell joins the two side beams.
        if (chunkBox.isInside(cursor.set(x, y + 2, z))) {
            level.setBlock(cursor, beam, 2);
        }
    }

    /** 侧龛：向 route.side() 挖出一格小龛。段 1 木桶上置灯笼，段 2、3 为床脚与床头，
     *  段 3 龛外再铺一格干草 */
    private static void alcove(WorldGenLevel level, TunnelRoute route, int ordinal, int x, int z,
            BoundingBox chunkBox, BlockPos.MutableBlockPos cursor) {
        Direction north = route.dir();
        // Alcoves open toward route.side(), not toward lean.
        Direction dry = route.side();
        int y = route.y();
        if (!chunkBox.isInside(cursor.set(x, y, z).move(dry))) {
            return;
        }
        // ordinal 1 gives the barrel, 2 the bed foot, 3 the bed head; with FACING set to dir,
        // steps 2 and 3 form one bed with its head on the further step.
        level.setBlock(cursor, switch (ordinal - 1) {
            case 0 -> Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
            case 1 -> Blocks.BED.black().defaultBlockState().setValue(BedBlock.FACING, north)
                    .setValue(BedBlock.PART, BedPart.FOOT);
            default -> Blocks.BED.black().defaultBlockState().setValue(BedBlock.FACING, north)
                    .setValue(BedBlock.PART, BedPart.HEAD);
        }, 2);
        floor(level, cursor.set(x, y - 1, z).move(dry), chunkBox);
        cursor.set(x, y + 1, z).move(dry);
        if (chunkBox.isInside(cursor)) {
            // The lantern stands on the barrel at ordinal 1; the bed alcoves get air above them.
            level.setBlock(cursor, ordinal == 1 ? Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false)
                    : Blocks.AIR.defaultBlockState(), 2);
        }
        seal(level, cursor.set(x, y + 2, z).move(dry), chunkBox);
        // 龛后壁：段 3 底格铺干草，其余封壁
        for (int dy = 0; dy <= 1; dy++) {
            // move(dry, 2) reaches the cell behind the alcove.
            cursor.set(x, y + dy, z).move(dry, 2);
            if (ordinal == 3 && dy == 0 && chunkBox.isInside(cursor)) {
                level.setBlock(cursor, Blocks.HAY_BLOCK.defaultBlockState(), 2);
            } else {
                seal(level, cursor, chunkBox);
            }
        }
    }

    /** 壁龛：向一侧凸出一格，置落地灯笼 */
    private static void niche(WorldGenLevel level, int x, int z, int y, Direction lean,
            BoundingBox chunkBox, BlockPos.MutableBlockPos cursor) {
        // The niche is skipped when its cell falls outside this chunk; floor and seal test their
        // own cells.
        if (!chunkBox.isInside(cursor.set(x, y, z).move(lean))) {
            return;
        }
        level.setBlock(cursor, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false), 2);
        floor(level, cursor.set(x, y - 1, z).move(lean), chunkBox);
        if (chunkBox.isInside(cursor.set(x, y + 1, z).move(lean))) {
            level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
        }
        seal(level, cursor.set(x, y + 2, z).move(lean), chunkBox);
    }
}
