/*
 * Builds the grounds of one artifact site as a single structure piece. It levels a disc of radius
 * plus margin around the centre column: dirt two blocks below the floor, stone bricks inside the
 * radius, grass or coarse dirt in the margin, and air up to CLEAR above. It then sets the racks,
 * and for Longquan also the anvil and hearth. The kind, centre and floor are saved under Kind, CX,
 * CF and CZ and read back by the tag constructor. postProcess runs once per chunk and writes only
 * inside that chunk's clip box, so each block is placed by whichever chunk holds it.
 */
package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.forge.SmithyBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The grounds of an artifact site: a levelled yard of its radius, cleared above, with the racks
 * whose homes ({@link ArtifactHomes}) the site keeps; Longquan adds Ou Yezi's anvil and hearth, and
 * its lots come as {@link LongquanLotPiece}s.
 */
public final class ArtifactSitePiece extends StructurePiece {

    /** Ou Yezi's anvil and hearth, from the site's centre on its floor. */
    public static final BlockPos OU_YEZI_ANVIL = new BlockPos(10, 0, 4);
    /**
     * Two blocks east of the anvil. Both are offsets from the centre column at floor height, and
     * ArtifactSites.longquanAnvil adds the anvil offset to Longquan's seat, so the lookup follows
     * any change here.
     */
    public static final BlockPos OU_YEZI_HEARTH = new BlockPos(12, 0, 4);

    /** Blocks cleared above the floor. */
    static final int CLEAR = 8;

    /** Longquan's racks: home, plaque and place. */
    private record Rack(String home, String plaque, int x, int z) {}

    /**
     * Offsets are x and z from the centre on the floor, all within Longquan's radius of 36. A rack
     * at negative x faces east, at positive x faces west, and one on the centre line, such as
     * tai_e at (0, -28), faces south.
     */
    private static final List<Rack> LONGQUAN_RACKS = List.of(
            new Rack(ArtifactHomes.LONGQUAN_HALL, "murimcraft:tai_e", 0, -28),
            new Rack(ArtifactHomes.hallHome("shengxie"), "murimcraft:shengxie", -9, -20),
            new Rack(ArtifactHomes.hallHome("yuchang"), "murimcraft:yuchang", -9, -18),
            new Rack(ArtifactHomes.hallHome("gongbu"), "murimcraft:gongbu", 9, -20),
            new Rack(ArtifactHomes.LONGQUAN_WELL, "murimcraft:longyuan", -23, 2),
            new Rack(ArtifactHomes.LONGQUAN_WALL, "murimcraft:mo_ye", -19, 5),
            new Rack(ArtifactHomes.LONGQUAN_FURNACE, "murimcraft:zhanlu", 6, 8));

    /** The armoury's ten blades, five a side. */
    private static final String[] ARMOURY_LEFT = {"chixiao", "yinghuo", "miezheng", "shexin", "bengshan"};
    /**
     * Paired by index with ARMOURY_LEFT. The placement loop reads five entries from each, at x -8
     * and 8 and z -9, -6, -3, 0 and 3.
     */
    private static final String[] ARMOURY_RIGHT = {"shenyuan", "fentian", "liuhuo", "guiku", "shenhao"};

    private final ArtifactSites.Kind kind;
    private final int cx, floor, cz;

    public ArtifactSitePiece(ArtifactSites.Kind kind, int cx, int floor, int cz) {
        // super must run first, so the box comes from a static helper rather than the fields.
        super(Artifacts.SITE_PIECE.get(), 0, box(kind, cx, floor, cz));
        this.kind = kind;
        this.cx = cx;
        this.floor = floor;
        this.cz = cz;
    }

    public ArtifactSitePiece(CompoundTag tag) {
        super(Artifacts.SITE_PIECE.get(), tag);
        // A stored ordinal out of range is clamped to the first or last kind instead of throwing,
        // and reordering Kind changes what saved pieces load as.
        this.kind = ArtifactSites.Kind.values()[Math.clamp(tag.getIntOr("Kind", 0), 0, ArtifactSites.Kind.values().length - 1)];
        this.cx = tag.getIntOr("CX", 0);
        // Without a stored floor the piece falls back to y 64.
        this.floor = tag.getIntOr("CF", 64);
        this.cz = tag.getIntOr("CZ", 0);
    }

    /** The border past a site's radius that is still levelled. */
    public static int margin(ArtifactSites.Kind kind) {
        // With the radii 36 and 18 this gives a levelled reach of 46 for Longquan and 24 for the
        // armoury.
        return kind == ArtifactSites.Kind.LONGQUAN ? 10 : 6;
    }

    /** The site's pieces: its grounds first, then Longquan's lots. */
    public static List<StructurePiece> pieces(StructureTemplateManager templates, ArtifactSites.Kind kind,
                                              int cx, int floor, int cz) {
        List<StructurePiece> out = new ArrayList<>();
        out.add(new ArtifactSitePiece(kind, cx, floor, cz));
        // The lots come after the grounds in the list, so they are placed after the levelling and
        // are not cleared by it.
        if (kind == ArtifactSites.Kind.LONGQUAN)
            for (LongquanLots.Lot lot : LongquanLots.ALL) out.add(new LongquanLotPiece(templates, lot, cx, floor, cz));
        return out;
    }

    private static BoundingBox box(ArtifactSites.Kind kind, int cx, int floor, int cz) {
        int reach = kind.radius + margin(kind);
        // The box spans the reach square in x and z, and in y runs from the dirt layer to the top
        // of the cleared air. For example, an armoury at (0, 70, 0) gets x and z from -24 to 24
        // and y from 68 to 78.
        return new BoundingBox(cx - reach, floor - 2, cz - reach, cx + reach, floor + CLEAR, cz + reach);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("Kind", kind.ordinal());
        tag.putInt("CX", cx);
        tag.putInt("CF", floor);
        tag.putInt("CZ", cz);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        int reach = kind.radius + margin(kind);
        BlockState ground = (kind == ArtifactSites.Kind.ARMOURY ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK)
                .defaultBlockState();
        BlockState yard = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        var at = new BlockPos.MutableBlockPos();
        // Only the columns of this chunk are written.
        for (int x = Math.max(clip.minX(), cx - reach); x <= Math.min(clip.maxX(), cx + reach); x++)
            for (int z = Math.max(clip.minZ(), cz - reach); z <= Math.min(clip.maxZ(), cz + reach); z++) {
                long dx = x - cx, dz = z - cz;
                // The loop walks a square and this skips its corners. With reach 24, the column at
                // dx 20, dz 15 gives 625 > 576 and is left alone.
                if (dx * dx + dz * dz > (long) reach * reach) continue;
                boolean inside = dx * dx + dz * dz <= (long) kind.radius * kind.radius;
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(at.set(x, floor - 2, z), Blocks.DIRT.defaultBlockState(), 2);
                level.setBlock(at.set(x, floor - 1, z), inside ? yard : ground, 2);
                for (int y = floor; y <= floor + CLEAR; y++)
                    if (!level.getBlockState(at.set(x, y, z)).isAir()) level.setBlock(at, air, 2);
            }
        BlockPos c = new BlockPos(cx, floor, cz);
        if (kind == ArtifactSites.Kind.LONGQUAN) {
            // put, like rack, checks the clip box, so only the chunk that holds the block writes
            // it.
            put(level, clip, c.offset(OU_YEZI_ANVIL), SmithyBlocks.ANVIL.get().defaultBlockState());
            put(level, clip, c.offset(OU_YEZI_HEARTH), SmithyBlocks.HEARTH.get().defaultBlockState());
            for (Rack r : LONGQUAN_RACKS) rack(level, clip, c.offset(r.x(), 0, r.z()), r.home(), r.plaque());
        } else {
            for (int i = 0; i < 5; i++) {
                rack(level, clip, c.offset(-8, 0, -9 + 3 * i), ArtifactHomes.armouryHome(ARMOURY_LEFT[i]),
                        "murimcraft:" + ARMOURY_LEFT[i]);
                rack(level, clip, c.offset(8, 0, -9 + 3 * i), ArtifactHomes.armouryHome(ARMOURY_RIGHT[i]),
                        "murimcraft:" + ARMOURY_RIGHT[i]);
            }
        }
    }

    private static void put(WorldGenLevel level, BoundingBox clip, BlockPos pos, BlockState state) {
        if (clip.isInside(pos)) level.setBlock(pos, state, 2);
    }

    /** A rack facing the site's centre line, keeping its home and plaque. */
    private void rack(WorldGenLevel level, BoundingBox clip, BlockPos pos, String home, String plaque) {
        if (!clip.isInside(pos)) return;
        Direction facing = pos.getX() < cx ? Direction.EAST : pos.getX() > cx ? Direction.WEST : Direction.SOUTH;
        level.setBlock(pos, Artifacts.RACK.get().defaultBlockState().setValue(ArtifactRackBlock.FACING, facing), 2);
        // keep is only called when the block entity is already there after setBlock.
        if (level.getBlockEntity(pos) instanceof ArtifactRackBlockEntity r) r.keep(home, plaque);
    }
}
