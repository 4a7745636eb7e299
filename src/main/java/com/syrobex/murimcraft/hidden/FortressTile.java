package com.syrobex.murimcraft.hidden;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * One chunk of a palace town. Every tile is an independent piece that any
 * chunk may generate alone, so the town never depends on which of its chunks
 * a player happened to stand in first.
 *
 * <p>Every piece knows which palace owns it and at which column the plan was
 * anchored ({@link #centreX}, {@link #floor}), and paints its share of the
 * whole from that; {@link IceFortress} and {@link BeastFortress} do the
 * painting.
 */
public final class FortressTile extends StructurePiece {
    private final String sect;
    private final int cx, floor, cz, tx, tz;

    public FortressTile(String sect, int cx, int floor, int cz, int tx, int tz) {
        super(HiddenWorldgen.FORTRESS.get(), 0, box(sect, cx, floor, cz, tx, tz));
        this.sect = sect;
        this.cx = cx;
        this.floor = floor;
        this.cz = cz;
        this.tx = tx;
        this.tz = tz;
    }

    public FortressTile(CompoundTag tag) {
        super(HiddenWorldgen.FORTRESS.get(), tag);
        // Every field defaults, so a missing key does not throw.
        this.sect = tag.getStringOr("Sect", "north_sea_ice_palace");
        this.cx = tag.getIntOr("CX", 0);
        this.floor = tag.getIntOr("CF", 64);
        this.cz = tag.getIntOr("CZ", 0);
        this.tx = tag.getIntOr("TX", 0);
        this.tz = tag.getIntOr("TZ", 0);
    }

    private static BoundingBox box(String sect, int cx, int floor, int cz, int tx, int tz) {
        // The chunk tx, tz chunks from the centre's; the centre tile starts at the ground the plan gives the centre.
        int minX = (cx >> 4) + tx << 4, minZ = (cz >> 4) + tz << 4;
        // Only the centre tile starts at the plan's ground at the centre. Every other tile starts
        // 8 blocks below the floor to leave room for any ground below it. Every tile reaches 64
        // above the floor.
        int minY = (tx == 0 && tz == 0) ? floor + FortressPlan.rise(sect, 0, 0) - 1 : floor - 8;
        return new BoundingBox(minX, minY, minZ, minX + 15, floor + 64, minZ + 15);
    }

    /**
     * The natural surface around a column: the median of the first occupied heights
     * on a 5x5 grid 16 blocks apart centred on it, but never below two above sea level.
     */
    public static int surface(ChunkGenerator generator, LevelHeightAccessor heights, RandomState random, int x, int z) {
        int[] ys = new int[25];
        int n = 0;
        // The samples are 25 heights, ±32 blocks around the column in 16-block steps. The median,
        // ys[12], ignores isolated peaks and pits.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                ys[n++] = generator.getFirstOccupiedHeight(x + dx * 16, z + dz * 16, Heightmap.Types.WORLD_SURFACE_WG, heights, random);
        java.util.Arrays.sort(ys);
        // The floor is clamped to at least two above sea level, which keeps the town out of the
        // water.
        return Math.max(generator.getSeaLevel() + 2, ys[ys.length / 2]);
    }

    /** Adds the centre tile and every tile within eight chunks of it. */
    public static void addNear(Consumer<StructurePiece> add,
            String sect, int x, int floor, int z) {
        // The centre tile is added first. The loop then adds the other 288 tiles of the 17 × 17
        // chunk square.
        add.accept(new FortressTile(sect, x, floor, z, 0, 0));
        int r = 8;
        for (int tz = -r; tz <= r; tz++)
            for (int tx = -r; tx <= r; tx++)
                if (tx != 0 || tz != 0) add.accept(new FortressTile(sect, x, floor, z, tx, tz));
    }

    public String sect() { return sect; }
    public int centreX() { return cx; }
    public int centreZ() { return cz; }
    /** The floor the plan was anchored at. */
    public int floor() { return floor; }
    /** The tile's offset, in chunks, from the centre's chunk. */
    public int tileX() { return tx; }
    public int tileZ() { return tz; }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putString("Sect", sect);
        tag.putInt("CX", cx);
        tag.putInt("CF", floor);
        tag.putInt("CZ", cz);
        tag.putInt("TX", tx);
        tag.putInt("TZ", tz);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox clip, net.minecraft.world.level.ChunkPos chunk, BlockPos reference) {
        // The painters receive the clip box and the shared anchor. Each tile paints only its own
        // share, and a sect that is not a palace paints nothing.
        if ("north_sea_ice_palace".equals(sect)) IceFortress.paint(level, clip, sect, cx, floor, cz);
        else if ("beast_palace".equals(sect)) BeastFortress.paint(level, clip, sect, cx, floor, cz);
    }
}
