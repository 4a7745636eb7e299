/*
 * Adapts a live Level to LintView, so the lint rules can read placed blocks inside a bounding box.
 * at rejects positions outside the box or in chunks that are not loaded. It then reads the state
 * through one reused cursor and converts it with of, which keeps one Bs per BlockState. Terrain is
 * judged by a fixed id set, and street heights come from the optional function handed to the
 * constructor.
 */
package com.syrobex.murimcraft.architecture.lint;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * {@link LintView} over the loaded blocks of a {@link Level} within a box.
 *
 * <ul>
 *   <li>{@link #groundedBottom} is {@code false}.</li>
 *   <li>{@link #street} is given by the caller; without one every column answers
 *       {@link Integer#MIN_VALUE}.</li>
 * </ul>
 */
public final class LevelView implements LintView {

    /** Natural ground blocks. */
    private static final Set<String> TERRAIN = Set.of(
            "stone", "deepslate", "dirt", "grass_block", "coarse_dirt", "podzol",
            "sand", "red_sand", "gravel", "sandstone", "red_sandstone",
            "andesite", "diorite", "granite", "tuff", "calcite",
            "netherrack", "basalt", "blackstone", "snow_block", "packed_ice",
            "ice", "clay", "mud", "terracotta", "moss_block", "rooted_dirt",
            "mycelium", "soul_sand", "soul_soil", "bedrock", "water", "lava",
            "powder_snow", "dripstone_block", "end_stone");

    private final Level level;
    private final BoundingBox box;
    private final IntBinaryOperator street;
    /**
     * Identity keys work because each distinct BlockState is a single shared instance. Neither
     * this map nor the cursor below is synchronised, so a view belongs to one thread.
     */
    private final Map<BlockState, Bs> cache = new IdentityHashMap<>();
    // One mutable cursor reused for every read.
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public LevelView(Level level, BoundingBox box, IntBinaryOperator street) {
        this.level = level;
        this.box = box;
        this.street = street;
    }

    @Override public int minX() { return box.minX(); }
    @Override public int minY() { return box.minY(); }
    @Override public int minZ() { return box.minZ(); }
    @Override public int maxX() { return box.maxX(); }
    @Override public int maxY() { return box.maxY(); }
    @Override public int maxZ() { return box.maxZ(); }

    @Override
    public boolean groundedBottom() {
        return false;
    }

    @Override
    public boolean terrain(Bs b) {
        // Compares against Bs.id, which has minecraft: stripped, so only vanilla ids listed in
        // TERRAIN match. Accepts null because at returns null for cells it cannot read.
        return b != null && TERRAIN.contains(b.id());
    }

    @Override
    public int street(int x, int z) {
        return street == null ? Integer.MIN_VALUE : street.applyAsInt(x, z);
    }

    @Override
    public Bs at(int x, int y, int z) {
        // Returns null, not Bs.AIR, for positions outside the box.
        if (!inside(x, y, z)) return null;
        // The arithmetic shift gives chunk coordinates, e.g. x = -1 maps to chunk -1 and x = 17 to
        // chunk 1.
        if (!level.hasChunk(x >> 4, z >> 4)) return null; // unloaded chunk
        // pos.set mutates the shared cursor, so the position is only meaningful during this call.
        return of(level.getBlockState(pos.set(x, y, z)));
    }

    /** Cached per block state. */
    public Bs of(BlockState s) {
        // Air, cave air and void air all report isAir, so each maps to the shared Bs.AIR and stays
        // out of the cache.
        if (s.isAir()) return Bs.AIR;
        return cache.computeIfAbsent(s, st -> {
            Map<String, String> props = new HashMap<>();
            for (Property<?> prop : st.getProperties()) {
                // Each value is stored under its property name in serialized form, e.g. facing to
                // north, half to bottom.
                props.put(prop.getName(), name(st, prop));
            }
            // Passes the full registry key, such as minecraft:oak_stairs; Bs.of strips the vanilla
            // namespace.
            return Bs.of(BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString(), props);
        });
    }

    /**
     * The type parameter ties getValue's result to the same Property, so getName accepts it; a
     * bare Property<?> would not compile.
     */
    private static <T extends Comparable<T>> String name(BlockState s, Property<T> prop) {
        return prop.getName(s.getValue(prop));
    }
}
