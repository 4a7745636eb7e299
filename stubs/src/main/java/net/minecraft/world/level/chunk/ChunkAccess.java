// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * A 16 by 16 column of blocks. Blocks are kept by chunk-local position (air elsewhere), with the
 * chunk's heightmaps, biome cells, structure starts and references, and attachments.
 */
public abstract class ChunkAccess extends AttachmentHolder implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    private final int minY;
    private final int height;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new HashMap<>();
    protected final LevelChunkSection[] sections;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, int minY, int height) {
        this.chunkPos = chunkPos;
        this.minY = minY;
        this.height = height;
        this.sections = new LevelChunkSection[Math.max(1, height >> 4)];
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return minY + height - 1;
    }

    public int getHeight() {
        return height;
    }

    /** The level the chunk belongs to, or null while it is being generated on its own. */
    public Level getLevel() {
        return null;
    }

    private static long key(int x, int y, int z) {
        return BlockPos.asLong(x & 15, y, z & 15);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(key(pos.getX(), pos.getY(), pos.getZ()));
        return state != null ? state : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return setBlockState(pos, state, 3);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (state == null || state.isAir()) blocks.remove(key(pos.getX(), pos.getY(), pos.getZ()));
        else blocks.put(key(pos.getX(), pos.getY(), pos.getZ()), state);
        for (Heightmap map : heightmaps.values()) map.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        unsaved = true;
        return old;
    }

    /** A chunk being generated on its own holds no block entities. */
    public void removeBlockEntity(BlockPos pos) {
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The y just above the highest block of the column (chunk-local x and z) that counts for the type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= minY; y--) {
            pos.set(x & 15, y, z & 15);
            if (type.isOpaque().test(getBlockState(pos))) return y;
        }
        return minY - 1;
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (minY >> 4);
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + (minY >> 4);
    }

    /** The section; a section not made yet is made with the biomes the level's generator gives it. */
    public LevelChunkSection getSection(int index) {
        // Unlike Minecraft, where every section of a chunk exists from construction and this never
        // gives null, the stub makes a section on first use and gives null while generatedBiome
        // gives null, which is every time for a bare ChunkAccess.
        if (sections[index] == null) {
            int qx0 = chunkPos.getMinBlockX() >> 2;
            int qy0 = getSectionYFromSectionIndex(index) << 2;
            int qz0 = chunkPos.getMinBlockZ() >> 2;
            if (generatedBiome(qx0, qy0, qz0) == null) return null;
            LevelChunkSection section = new LevelChunkSection(generatedBiome(qx0, qy0, qz0));
            PalettedContainer<Holder<Biome>> cells = (PalettedContainer<Holder<Biome>>) section.getBiomes();
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    for (int x = 0; x < 4; x++) cells.set(x, y, z, generatedBiome(qx0 + x, qy0 + y, qz0 + z));
            sections[index] = section;
        }
        return sections[index];
    }

    /** The biome the level's generator gives a cell (quart coordinates); none for a chunk on its own. */
    protected Holder<Biome> generatedBiome(int qx, int qy, int qz) {
        return null;
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int index = Math.clamp(getSectionIndex(qy << 2), 0, sections.length - 1);
        LevelChunkSection section = getSection(index);
        // Because of that, this stub can give null where Minecraft gives a biome.
        return section == null ? null : section.getBiomes().get(qx & 3, qy & 3, qz & 3);
    }

    /** Sets every biome cell of the chunk from the function of quart coordinates. */
    public void fillBiomesFromNoise(BiomeFill fill) {
        int qx0 = chunkPos.getMinBlockX() >> 2;
        int qz0 = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            int qy0 = getSectionYFromSectionIndex(i) << 2;
            LevelChunkSection section = sections[i];
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    for (int x = 0; x < 4; x++) {
                        Holder<Biome> biome = fill.biomeAt(qx0 + x, qy0 + y, qz0 + z);
                        if (section == null) section = sections[i] = new LevelChunkSection(biome);
                        ((PalettedContainer<Holder<Biome>>) section.getBiomes()).set(x, y, z, biome);
                    }
        }
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        fillBiomesFromNoise((x, y, z) -> resolver.getNoiseBiome(x, y, z, sampler));
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        unsaved = true;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return structureReferences;
    }

    public void setAllReferences(Map<Structure, LongSet> references) {
        structureReferences.clear();
        structureReferences.putAll(references);
        unsaved = true;
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }

    /** The biome of a cell by its quart coordinates. */
    @FunctionalInterface
    public interface BiomeFill {
        Holder<Biome> biomeAt(int qx, int qy, int qz);
    }
}
