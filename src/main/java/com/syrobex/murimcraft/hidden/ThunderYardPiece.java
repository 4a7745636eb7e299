package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The thunderbolt hall's yard. Same shape as {@link PoisonCourtPiece}: a
 * round yard over a deepslate fill, a copper-roofed shed with a lightning rod
 * on top, pots and a cauldron beside it, and the sect master in the yard.
 */
public final class ThunderYardPiece extends StructurePiece {

    /**
     * The yard disc stays within 8 of the centre, while REACH 12 keeps the rods and pots inside
     * the box.
     */
    static final int RADIUS = 8;     // radius of the cleared yard
    static final int CLEAR = 8;      // air above the floor
    /**
     * With FILL 4, the deepslate covers y -2..-4 and the box bottom sits at floor - 6.
     */
    static final int FILL = 4;       // deepslate fill under the floor

    /** Half-extent of the piece's bounding box; larger than RADIUS so the rods to the south fit inside. */
    public static final int REACH = 12;

    public static final BlockPos MASTER_SPOT = new BlockPos(0, 0, 1);
    /**
     * The y value of 4 puts the rod just above the roof, which sits at 3.
     */
    public static final BlockPos ROD = new BlockPos(0, 4, -4);
    public static final BlockPos JAR = new BlockPos(4, 0, -3);

    private final String sect;
    private final int cx, floor, cz;

    public ThunderYardPiece(String sect, int cx, int floor, int cz) {
        // The box spans 25 blocks on x and z, from floor - 6 up to floor + 8.
        super(HiddenWorldgen.THUNDER_YARD.get(), 0,
                new BoundingBox(cx - REACH, floor - FILL - 2, cz - REACH,
                                cx + REACH, floor + CLEAR, cz + REACH));
        this.sect = sect;
        this.cx = cx;
        this.floor = floor;
        this.cz = cz;
    }

    public ThunderYardPiece(CompoundTag tag) {
        super(HiddenWorldgen.THUNDER_YARD.get(), tag);
        // Missing keys fall back to a default sect id and the centre (0, 64, 0).
        this.sect = tag.getStringOr("Sect", "thunderbolt_hall");
        this.cx = tag.getIntOr("CX", 0);
        this.floor = tag.getIntOr("CF", 64);
        this.cz = tag.getIntOr("CZ", 0);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // The keys must match the ones read in the tag constructor.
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
        Builder b = new Builder(level, clip);
        // The yard runs first because its air pass would otherwise clear the shed.
        yard(b);
        shed(b);
        // Only the chunk whose clip holds the master's spot spawns the master.
        if (clip.isInside(centre().offset(MASTER_SPOT))) master(level, centre().offset(MASTER_SPOT));
    }

    /** Polished blackstone yard over deepslate, with a gravel pad at the centre. */
    private void yard(Builder b) {
        for (int x = -RADIUS; x <= RADIUS; x++)
            for (int z = -RADIUS; z <= RADIUS; z++) {
                if (x * x + z * z > RADIUS * RADIUS) continue;
                for (int y = -2; y >= -FILL; y--)
                    b.set(x, y, z, Blocks.DEEPSLATE);
                // The gravel pad covers points within radius 3, for example (2, 2) at a squared
                // distance of 8 but not (3, 1) at 10.
                boolean pad = x * x + z * z <= 3 * 3;
                b.set(x, -1, z, pad ? Blocks.GRAVEL : Blocks.POLISHED_BLACKSTONE);
                for (int y = 0; y < CLEAR; y++) b.air(x, y, z);
            }
    }

    /**
     * A four-post shelter roofed in waxed cut copper, fresh and oxidized in a
     * checker, with a lightning rod on top and two lanterns hanging beneath.
     */
    private void shed(Builder b) {
        // Its farthest post, at (4, -6), lies at a squared distance of 52, inside the disc.
        int x0 = -4, x1 = 4, z0 = -6, z1 = -2, roof = 3;
        int[][] posts = { { x0, z0 }, { x1, z0 }, { x0, z1 }, { x1, z1 } };
        BlockState wax = Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();
        BlockState aged = Blocks.CUT_COPPER.waxed().oxidized().defaultBlockState();
        BlockState rod = Blocks.LIGHTNING_ROD.waxed().unaffected().defaultBlockState();
        BlockState lantern = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        for (int[] p : posts)
            for (int y = 0; y <= roof; y++) b.set(p[0], y, p[1], y == roof ? wax : aged);
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                // The roof is checkered on the parity of x + z; it rewrites the top blocks of the
                // posts.
                b.set(x, roof, z, ((x + z) & 1) == 0 ? wax : aged);
                b.set(x, -1, z, Blocks.POLISHED_BLACKSTONE_BRICKS);
            }
        // Copper under the rod, the rod on top, lanterns hanging under the roof.
        b.set(0, roof, -4, wax);
        b.set(ROD.getX(), ROD.getY(), ROD.getZ(), rod);
        b.set(-2, 2, -4, lantern);
        b.set(2, 2, -4, lantern);
        // Pots and a cauldron beside the shed.
        b.set(JAR.getX(), JAR.getY(), JAR.getZ(), Blocks.DECORATED_POT);
        // The cauldron's offset is fixed and has no named constant, unlike JAR.
        b.set(5, 0, -3, Blocks.CAULDRON);
        b.set(4, 0, -4, Blocks.DECORATED_POT);
        // Three rods standing in a row on the south side of the yard.
        for (int x = -3; x <= 3; x += 3)
            b.set(x, 0, 6, rod);
    }

    private void master(WorldGenLevel level, BlockPos spot) {
        SectMaster npc = MurimSites.SECT_MASTER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        // The create call can return null, in which case no master is spawned.
        if (npc == null) return;
        npc.setup(Identifier.fromNamespaceAndPath("murimcraft", this.sect), true);
        npc.addTag("murimcraft_hidden_master");
        npc.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 180F, 0F);
        level.addFreshEntityWithPassengers(npc);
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
            // Positions outside this chunk's clip are skipped, so each block is written by exactly
            // one chunk.
            if (!clip.isInside(at)) return;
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
