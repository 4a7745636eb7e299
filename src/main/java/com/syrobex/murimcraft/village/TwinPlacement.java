package com.syrobex.murimcraft.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Places a structure at the scaled-down image of another set's overworld
 * placements: an overworld chunk maps to the nether chunk
 * {@code floor((c + scale/2) / scale)}.
 */
public final class TwinPlacement extends RandomSpreadStructurePlacement {
    /**
     * Shadow radius in overworld chunks: a twin is dropped when an earlier
     * valid overworld placement lies within this Chebyshev distance.
     */
    public static final int SHADOW_CHUNKS = 30;

    /**
     * Memoised overworld validity per chunk for the current level seed,
     * cleared when the seed changes or the map grows past its cap.
     */
    private static final Map<Long, Boolean> VALID = new ConcurrentHashMap<>();
    /**
     * Above 200,000 entries the memo is cleared whole.
     */
    private static final int MEMO_CAP = 200_000;
    /**
     * Volatile so a seed change is seen across threads; clear and swap are not atomic.
     */
    private static volatile long validSeed;

    /**
     * scale is limited to 2..16 and defaults to 8; spacing, separation and frequency are fixed in
     * the constructor.
     */
    public static final MapCodec<TwinPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holder(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC, false)
                    .fieldOf("twin_of").forGetter(TwinPlacement::twinOf),
            Codec.intRange(2, 16)
                    .optionalFieldOf("scale", 8).forGetter(TwinPlacement::scale),
            Codec.INT.fieldOf("salt").forGetter(p -> p.salt())
    ).apply(i, TwinPlacement::new));

    private final Holder<StructureSet> twinOf;
    private final int scale;

    public TwinPlacement(Holder<StructureSet> twinOf, int scale, int salt) {
        // Spacing 2, separation 1 and frequency 1.0 are fixed; placement is decided by
        // isPlacementChunk, not these values.
        super(Vec3i.ZERO, AbstractSpreadingStructurePlacement.FrequencyReductionMethod.DEFAULT,
                1.0f, salt, Optional.empty(), 2, 1, RandomSpreadType.LINEAR);
        this.twinOf = twinOf;
        this.scale = scale;
    }

    public Holder<StructureSet> twinOf() { return twinOf; }
    public int scale() { return scale; }

    public RandomSpreadStructurePlacement overworld() {
        // The cast fails if the twinned set uses a different placement type.
        return (RandomSpreadStructurePlacement) twinOf.value().placement();
    }

    /** Nether chunk a given overworld chunk maps to. */
    public ChunkPos netherChunk(ChunkPos ow) {
        // With scale 8, overworld chunks -4..3 map to nether chunk 0, and 4..11 to 1.
        return new ChunkPos(
                Math.floorDiv(ow.x() + scale / 2, scale),
                Math.floorDiv(ow.z() + scale / 2, scale));
    }

    /** The overworld potential chunk that maps onto nether chunk
     *  {@code (cx,cz)}, if any, searching the overworld grid cells that the
     *  nether chunk covers. */
    public Optional<ChunkPos> candidate(long seed, int cx, int cz) {
        RandomSpreadStructurePlacement ow = overworld();
        int sp = ow.spacing();
        int h = scale / 2;
        // Overworld chunks mapping to cx span cx*scale-h to cx*scale+scale-1-h; each grid cell
        // overlapping that span is tried.
        for (int gx = Math.floorDiv(cx * scale - h, sp); gx <= Math.floorDiv(cx * scale + scale - 1 - h, sp); gx++)
        for (int gz = Math.floorDiv(cz * scale - h, sp); gz <= Math.floorDiv(cz * scale + scale - 1 - h, sp); gz++) {
            ChunkPos c = ow.getPotentialStructureChunk(seed, gx * sp, gz * sp);
            ChunkPos n = netherChunk(c);
            // The first candidate in grid order wins when several map to this chunk.
            if (n.x() == cx && n.z() == cz) return Optional.of(c);
        }
        return Optional.empty();
    }

    @Override
    public ChunkPos getPotentialStructureChunk(long seed, int cx, int cz) {
        // Nether image of the overworld potential chunk in the grid cell
        // beneath this chunk.
        RandomSpreadStructurePlacement ow = overworld();
        int sp = ow.spacing();
        // Takes the grid cell under the chunk's scaled position, which need not be the cell
        // candidate finds.
        return netherChunk(ow.getPotentialStructureChunk(seed, Math.floorDiv(cx * scale, sp) * sp,
                Math.floorDiv(cz * scale, sp) * sp));
    }

    /** A chunk is a placement chunk exactly when a twin stands in it. */
    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int cx, int cz) {
        return twinAt(state.getLevelSeed(), cx, cz).isPresent();
    }

    /**
     * The overworld chunk of the twin standing in nether chunk
     * {@code (nx,nz)}, if any: its candidate must be a valid overworld
     * placement and not shadowed by an earlier one.
     */
    public Optional<ChunkPos> twinAt(long seed, int nx, int nz) {
        return candidate(seed, nx, nz)
                .filter(ow -> villageAt(seed, ow) && !shadowed(seed, ow));
    }

    /**
     * Whether a valid overworld placement that comes earlier (smaller z,
     * then smaller x) lies within {@link #SHADOW_CHUNKS} of {@code ow}.
     */
    private boolean shadowed(long seed, ChunkPos ow) {
        RandomSpreadStructurePlacement o = overworld();
        int sp = o.spacing();
        final int gx = Math.floorDiv(ow.x(), sp);
        final int gz = Math.floorDiv(ow.z(), sp);
        // One extra cell ring covers cells partly within range; spacing 10 gives r 4.
        final int r = SHADOW_CHUNKS / sp + 1;
        for (int dz = -r; dz <= r; dz++)
        for (int dx = -r; dx <= r; dx++) {
            if (dz == 0 && dx == 0) continue;
            ChunkPos d = o.getPotentialStructureChunk(seed, (gx + dx) * sp, (gz + dz) * sp);
            // Strict z-then-x order ensures two valid placements cannot shadow each other.
            boolean earlier = d.z() < ow.z() || (d.z() == ow.z() && d.x() < ow.x());
            if (earlier && Math.max(Math.abs(d.x() - ow.x()), Math.abs(d.z() - ow.z())) <= SHADOW_CHUNKS
                    && villageAt(seed, d)) return true;
        }
        return false;
    }

    /**
     * Whether the twinned set would place in overworld chunk {@code ow}:
     * the overworld placement accepts the chunk and the surface biome at
     * its corner suits one of the set's structures. Memoised per
     * (seed, chunk).
     */
    public boolean villageAt(long seed, ChunkPos ow) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a server every chunk is accepted, and nothing is memoised.
        if (server == null) return true; // no server: accept on geometry alone

        // Clearing on seed change keeps answers from one world out of another.
        if (validSeed != seed || VALID.size() > MEMO_CAP) {
            VALID.clear();
            validSeed = seed;
        }

        // Keyed by packed chunk only; the seed is handled by the clear above.
        return VALID.computeIfAbsent(ow.pack(), k -> {
        ServerLevel level = server.overworld();
        if (!overworld().isStructureChunk(level.getChunkSource().getGeneratorState(), ow.x(), ow.z()))
            return false;
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        int bx = ow.getMinBlockX(), bz = ow.getMinBlockZ();
        // Height comes from the generator's surface heightmap, so the chunk need not be generated.
        int by = gen.getFirstFreeHeight(bx, bz,
                Heightmap.Types.WORLD_SURFACE_WG,
                level, level.getChunkSource().randomState());
        Holder<Biome> biome = gen.getBiomeSource()
                .createUncachedResolver(level.getChunkSource().randomState())
                .getNoiseBiome(QuartPos.fromBlock(bx),
                        QuartPos.fromBlock(by),
                        QuartPos.fromBlock(bz));
        // Only the chunk's corner block biome is checked, against any structure of the set.
        return twinOf.value().structures().stream().anyMatch(e -> e.structure().value().biomes().contains(biome));
        }).booleanValue();
    }

    @Override
    public MapCodec<RandomSpreadStructurePlacement> codec() {
        // Raw cast: the field is typed for the subclass while the override expects the parent
        // codec type.
        return (MapCodec) CODEC;
    }
}
