package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.entity.PoisonBeast;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The court of the Five Poisons: a round mossy clearing with a jungle-wood
 * pavilion, a small lily pond, a brewing corner and a fenced pen for two
 * persistent poison beasts. The sect master stands in the yard.
 */
public final class PoisonCourtPiece extends StructurePiece {

    /**
     * Yard blocks reach at most 8 out from the centre, so with REACH 12 the whole disc stays
     * inside the bounding box.
     */
    static final int RADIUS = 8;     // radius of the cleared yard
    static final int CLEAR = 8;      // air above the floor
    /**
     * The fill runs from y -2 down to -FILL, so the box bottom at floor - FILL - 2 leaves a spare
     * layer below it.
     */
    static final int FILL = 6;       // dirt fill under the floor

    /** Half-extent of the piece's bounding box; larger than RADIUS so the path and pen fit inside. */
    public static final int REACH = 12;

    /**
     * Offsets are relative to the centre; the beast spots sit inside the pen's fence, which spans
     * x -6..-2 and z 1..5.
     */
    public static final BlockPos MASTER_SPOT = new BlockPos(0, 0, 1);
    public static final BlockPos BEAST_A     = new BlockPos(-4, 0, 2);
    public static final BlockPos BEAST_B     = new BlockPos(-3, 0, 4);
    /**
     * Layout offset only; it is read from the yard's brewing corner, and y is not used there.
     */
    public static final BlockPos BREWING     = new BlockPos(4, 0, -3);

    private final String sect;
    private final int cx, floor, cz;

    public PoisonCourtPiece(String sect, int cx, int floor, int cz) {
        // The box spans 25 blocks on x and z, from floor - 8 up to floor + 8. For example, with
        // floor 64 that is y 56..72.
        super(HiddenWorldgen.POISON_COURT.get(), 0,
                new BoundingBox(cx - REACH, floor - FILL - 2, cz - REACH,
                                cx + REACH, floor + CLEAR, cz + REACH));
        this.sect = sect;
        this.cx = cx;
        this.floor = floor;
        this.cz = cz;
    }

    public PoisonCourtPiece(CompoundTag tag) {
        super(HiddenWorldgen.POISON_COURT.get(), tag);
        // Tags without these keys load with the defaults, so an older or partial tag still yields
        // a usable piece centred at (0, 64, 0).
        this.sect = tag.getStringOr("Sect", "five_poisons");
        this.cx = tag.getIntOr("CX", 0);
        this.floor = tag.getIntOr("CF", 64);
        this.cz = tag.getIntOr("CZ", 0);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // The keys must match the ones read in the tag constructor, or reloaded pieces fall back
        // to the defaults.
        tag.putString("Sect", this.sect);
        tag.putInt("CX", this.cx);
        tag.putInt("CF", this.floor);
        tag.putInt("CZ", this.cz);
    }

    public BlockPos centre() {
        return new BlockPos(this.cx, this.floor, this.cz);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                             RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        // postProcess runs once per chunk the box touches; every write goes through Builder, which
        // drops blocks outside clip.
        Builder b = new Builder(level, clip);
        // Order matters: the yard clears air first, then the pavilion and pen are placed on top of
        // it; the reverse order would erase them.
        yard(b);
        pavilion(b);
        pen(b);
        // Entities are spawned only by the chunk whose clip holds their spot, so each appears once.
        if (clip.isInside(centre().offset(MASTER_SPOT))) master(level, centre().offset(MASTER_SPOT));
        if (clip.isInside(centre().offset(BEAST_A)))     beast(level, centre().offset(BEAST_A));
        if (clip.isInside(centre().offset(BEAST_B)))     beast(level, centre().offset(BEAST_B));
    }

    /** Round mossy clearing over a dirt fill, with moss carpet dotted about. */
    private void yard(Builder b) {
        for (int x = -RADIUS; x <= RADIUS; x++)
            for (int z = -RADIUS; z <= RADIUS; z++) {
                // Keeps only columns within the circle; at RADIUS 8 the point (6, 6) passes (72 <=
                // 64 is false, so it is dropped) while (5, 6) stays in (61).
                if (x * x + z * z > RADIUS * RADIUS) continue;
                // Dirt fills y -2 down to -FILL, under the moss layer at -1.
                for (int y = -2; y >= -FILL; y--)
                    b.set(x, y, z, Blocks.DIRT);
                b.set(x, -1, z, Blocks.MOSS_BLOCK);
                // Clears y 0..7; anything beyond CLEAR above the floor stays as the terrain left
                // it.
                for (int y = 0; y < CLEAR; y++) b.air(x, y, z);
                // Sparse ground cover so the clearing reads as a living yard, not a dirt pad.
                if ((x + z) % 5 == 0) b.set(x, 0, z, Blocks.MOSS_CARPET);
            }
        // A coarse-dirt path running out of the yard to the south.
        for (int z = 6; z <= 11; z++)
            b.set(0, -1, z, Blocks.COARSE_DIRT);
        // Small pond set flush with the floor, with lily pads on alternate blocks.
        for (int x = 5; x <= 7; x++)
            for (int z = 2; z <= 4; z++) {
                // Replaces the moss at y -1, so the pond lies flush with the floor.
                b.set(x, -1, z, Blocks.WATER);
                // Lily pads go on cells where x + z is even, here 5 of the 9 cells.
                if (((x + z) & 1) == 0) b.set(x, 0, z, Blocks.LILY_PAD);
            }
        b.set(BREWING.getX(), 0, BREWING.getZ(), Blocks.BREWING_STAND);
        b.set(5, 0, -3, Blocks.CAULDRON);
        b.set(4, 0, -4, Blocks.DECORATED_POT);
    }

    /** A low jungle-wood pavilion with a checkered plank-and-leaf roof. */
    private void pavilion(Builder b) {
        // The posts stand inside the yard disc: the farthest one, at (3, -5), lies at a squared
        // distance of 34, under 64.
        int x0 = -3, x1 = 3, z0 = -5, z1 = -2, roof = 3;
        // Four log posts capped with planks.
        int[][] posts = { { x0, z0 }, { x1, z0 }, { x0, z1 }, { x1, z1 } };
        BlockState log = Blocks.JUNGLE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState leaf = Blocks.JUNGLE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        BlockState deck = Blocks.JUNGLE_PLANKS.defaultBlockState();
        for (int[] p : posts)
            for (int y = 0; y <= roof; y++) b.set(p[0], y, p[1], y == roof ? deck : log);
        // Roof of alternating planks and persistent leaves over a moss floor.
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                // The roof is checkered on the parity of x + z; the corner posts' top blocks are
                // rewritten here by this pass.
                b.set(x, roof, z, ((x + z) & 1) == 0 ? deck : leaf);
                b.set(x, -1, z, Blocks.MOSS_BLOCK);
            }
        b.set(0, roof - 1, z0 + 2, Blocks.SPORE_BLOSSOM); // hanging from the roof
        // This forces a plank above the blossom, since the checker may have put a leaf in that
        // spot.
        b.set(0, roof, z0 + 2, Blocks.JUNGLE_PLANKS);      // plank the blossom hangs from
    }

    /** A low fence-pen around the poison beasts' spots, with a gate on its south side. */
    private void pen(Builder b) {
        // Perimeter fence: a 5×5 square, gate facing south in the middle of the south side.
        int x0 = -6, x1 = -2, z0 = 1, z1 = 5;
        // The north and south rows take the full width, and the side columns skip their corners so
        // they aren't set twice.
        for (int x = x0; x <= x1; x++) {
            b.set(x, 0, z0, fence(x, z0, x0, x1, z0, z1));
            b.set(x, 0, z1, fence(x, z1, x0, x1, z0, z1));
        }
        for (int z = z0 + 1; z < z1; z++) {
            b.set(x0, 0, z, fence(x0, z, x0, x1, z0, z1));
            b.set(x1, 0, z, fence(x1, z, x0, x1, z0, z1));
        }
        BlockState gate = Blocks.JUNGLE_FENCE_GATE.defaultBlockState().setValue(FenceGateBlock.FACING, Direction.SOUTH);
        // The gate replaces the middle fence post of the south row, at x -4.
        b.set((x0 + x1) / 2, 0, z1, gate);
    }

    /**
     * A pen fence linked to its neighbours along the ring. The links are set by hand because
     * blocks placed through the level at worldgen do not update their neighbours.
     */
    private static BlockState fence(int x, int z, int x0, int x1, int z0, int z1) {
        boolean row = z == z0 || z == z1;
        boolean column = x == x0 || x == x1;
        return Blocks.JUNGLE_FENCE.defaultBlockState()
                .setValue(FenceBlock.EAST, row && x < x1).setValue(FenceBlock.WEST, row && x > x0)
                .setValue(FenceBlock.SOUTH, column && z < z1).setValue(FenceBlock.NORTH, column && z > z0);
    }

    private void master(WorldGenLevel level, BlockPos spot) {
        // The create call can return null, in which case nothing is spawned.
        SectMaster npc = MurimSites.SECT_MASTER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (npc == null) return;
        npc.setup(Identifier.fromNamespaceAndPath("murimcraft", this.sect), true);
        npc.addTag("murimcraft_hidden_master");
        // The master is placed at the block centre and faces yaw 180.
        npc.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 180F, 0F);
        level.addFreshEntityWithPassengers(npc);
    }

    /**
     * This does the same as beast but is static and package-visible, so it can be called without
     * an instance.
     */
    static void beastAt(WorldGenLevel level, BlockPos spot) {
        PoisonBeast npc = MurimEntities.POISON_BEAST.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (npc == null) return;
        // Persistence keeps the beasts from despawning like ordinary mobs.
        npc.setPersistenceRequired();
        npc.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0F, 0F);
        level.addFreshEntity(npc);
    }

    private void beast(WorldGenLevel level, BlockPos spot) {
        PoisonBeast npc = MurimEntities.POISON_BEAST.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (npc == null) return;
        npc.setPersistenceRequired();
        npc.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0F, 0F);
        level.addFreshEntity(npc);
    }

    private final class Builder {
        final WorldGenLevel level;
        final BoundingBox clip;
        private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        Builder(WorldGenLevel level, BoundingBox clip) {
            this.level = level;
            this.clip = clip;
        }

        void set(int lx, int ly, int lz, BlockState state) {
            at.set(cx + lx, floor + ly, cz + lz);
            // Positions outside this chunk's clip are skipped; the chunk that owns them writes
            // them in its own pass.
            if (!clip.isInside(at)) return;
            // Clients only: no neighbour updates while generating.
            level.setBlock(at, state, Block.UPDATE_CLIENTS);
        }

        void set(int lx, int ly, int lz, Block block) {
            set(lx, ly, lz, block.defaultBlockState());
        }

        void air(int lx, int ly, int lz) {
            at.set(cx + lx, floor + ly, cz + lz);
            if (!clip.isInside(at)) return;
            // Cells that are already air are skipped, which avoids needless writes.
            if (level.getBlockState(at).isAir()) return;
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
