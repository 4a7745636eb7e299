package com.syrobex.murimcraft.village.city;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Faction painting for city blocks.
 *
 * <p><strong>Cult</strong> cities stay as the kit draws them.
 *
 * <p><strong>Alliance</strong> cities swap nether stone, crimson timber, soul light and
 * nether plants for overworld stand-ins, and recolour red and black dyed blocks: red takes
 * the colour of the quarter it stands in (blue near the centre), black becomes white.
 */
public enum CityStyle {
    CULT, ALLIANCE;

    /** Quarter of an offset from the city centre: NE, SE, SW, NW (0 to 3), or -1 within {@link #FORTRESS} blocks. */
    public static int quarter(int dx, int dz) {
        // Squared distance compared in long so large offsets cannot overflow; 44 * 44 = 1936, so
        // an offset of (30, 30) gives 1800 and falls in the fortress.
        if ((long) dx * dx + (long) dz * dz < FORTRESS * FORTRESS) return -1;
        // Quadrants split on sign with zero going to the east and south sides: (5, -50) is 0 (NE),
        // (-50, 0) is 2 (SW), (-50, -1) is 3 (NW).
        return dx >= 0 ? (dz < 0 ? 0 : 1) : (dz >= 0 ? 2 : 3);
    }

    /** The sect that holds this offset: the alliance itself near the centre, otherwise the quarter's member. */
    public static net.minecraft.resources.Identifier sect(int dx, int dz) {
        // Quarter q indexes MEMBERS directly, so that list must hold at least four entries in NE,
        // SE, SW, NW order.
        int q = quarter(dx, dz);
        return q < 0 ? com.syrobex.murimcraft.faction.MurimAlliance.ID
                : com.syrobex.murimcraft.faction.MurimAlliance.MEMBERS.get(q);
    }

    /** Radius around the centre that belongs to no quarter. */
    public static final int FORTRESS = 44;

    /**
     * Indexed by quarter 0 to 3, in the same order as quarter(); red blocks in the SE quarter
     * become orange.
     */
    private static final List<String> QUARTER_DYE = List.of("pink", "orange", "light_blue", "yellow");
    private static final String FORTRESS_DYE = "blue";

    /** The dyed block kinds that get recoloured. */
    private static final java.util.Set<String> DYE_SUFFIX = java.util.Set.of("wool", "carpet", "banner",
            "wall_banner", "terracotta", "concrete", "stained_glass", "stained_glass_pane", "candle");

    /** Parses a style key; anything other than {@code "alliance"} is the cult. */
    public static CityStyle byName(String name) {
        // Null or unknown keys fall back to CULT rather than failing.
        return "alliance".equals(name) ? ALLIANCE : CULT;
    }
    public String key() { return this == ALLIANCE ? "alliance" : "cult"; }

    /**
     * The painting, block by block. Null means keep. Pure — no level access.
     */
    public @org.jspecify.annotations.Nullable BlockState repaint(BlockState state, int dx, int dz) {
        // Cult cities and air never change, so the cheap checks come first.
        if (this == CULT || state.isAir()) return null;
        // The stone map takes priority; dyed blocks are only tried when no direct pair exists.
        Block to = stone().get(state.getBlock());
        if (to == null) to = dyed(state.getBlock(), quarter(dx, dz));
        // The replacement starts from its default state and then takes over the shared properties
        // of the original.
        return to == null ? null : copy(state, to.defaultBlockState());
    }

    /** {@link #repaint}, across a box already in the world. Templates feed processors per piece instead. */
    public void repaint(net.minecraft.world.level.WorldGenLevel level, BoundingBox box, int centreX, int centreZ) {
        if (this == CULT) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Clamped to the level's height so reads and writes stay inside the world when the box
        // reaches past it.
        int y0 = Math.max(level.getMinY(), box.minY()), y1 = Math.min(level.getMaxY(), box.maxY());
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockState s = level.getBlockState(pos.set(x, y, z));
                    if (s.isAir()) continue;
                    // Offsets are relative to the city centre, so the same block is recoloured by
                    // where it stands, not by the box.
                    BlockState to = repaint(s, x - centreX, z - centreZ);
                    // Flag 2 sends the change to clients without neighbour updates, so repainting
                    // does not set off physics or drops.
                    if (to != null) level.setBlock(pos, to, 2);
                }
            }
        }
    }

    /** Intersection of two boxes, or null when they don't touch. */
    public static @org.jspecify.annotations.Nullable BoundingBox overlap(BoundingBox a, BoundingBox b) {
        // Returning null keeps the BoundingBox constructor from getting an inverted box.
        if (!a.intersects(b)) return null;
        return new BoundingBox(Math.max(a.minX(), b.minX()), Math.max(a.minY(), b.minY()), Math.max(a.minZ(), b.minZ()),
                Math.min(a.maxX(), b.maxX()), Math.min(a.maxY(), b.maxY()), Math.min(a.maxZ(), b.maxZ()));
    }

    /** The cult block is the shape; it carries over the properties the replacement block shares. */
    private static BlockState copy(BlockState from, BlockState to) {
        for (net.minecraft.world.level.block.state.properties.Property<?> p : from.getProperties()) {
            for (var t : to.getProperties()) {
                if (!t.getName().equals(p.getName())) continue;
                Comparable v = from.getValue(p);
                // Where the value fits the target's property, it is set directly; for example
                // facing on stairs carries to the new stairs.
                if (t.getPossibleValues().contains(v)) { to = to.setValue((Property) t, v); continue; }
                // The value types differ; carry the value over by name when the target knows it.
                String name = ((Property) p).getName(v);
                // Fallback for properties with the same name but a different value type; the value
                // is matched by its serialized name and silently dropped when the target has no
                // such value.
                var parsed = t.getValue(name);
                if (parsed.isPresent()) to = to.setValue((Property) t, parsed.get());
            }
        }
        return to;
    }

    /** Recolours vanilla red dyed blocks by quarter (blue near the centre) and black ones to white. */
    private static @org.jspecify.annotations.Nullable Block dyed(Block block, int quarter) {
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
        if (!"minecraft".equals(id.getNamespace())) return null;
        String path = id.getPath(), dye, suffix;
        // Both prefixes are checked before the suffix, so something like red_sandstone is rejected
        // later by DYE_SUFFIX rather than here.
        if (path.startsWith("red_")) { dye = quarter < 0 ? FORTRESS_DYE : QUARTER_DYE.get(quarter); suffix = path.substring(4); }
        else if (path.startsWith("black_")) { dye = "white"; suffix = path.substring(6); }
        else return null;
        // Beds skip the suffix set: red beds always turn blue and black beds white, whatever the
        // quarter.
        if (suffix.equals("bed")) dye = path.startsWith("red_") ? "blue" : "white"; // beds ignore the quarter
        else if (!DYE_SUFFIX.contains(suffix)) return null;
        // Misses are cached as AIR, and AIR is then returned as a real block, so a name absent
        // from the registry paints the block as air.
        return DYED.computeIfAbsent(dye + "_" + suffix, t ->
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(
                        net.minecraft.resources.Identifier.withDefaultNamespace(t)).orElse(Blocks.AIR));
    }
    private static final java.util.Map<String, Block> DYED = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Built lazily on first use so the registry is filled before lookups; a race at most builds
     * the same immutable map twice.
     */
    private static volatile java.util.Map<Block, Block> stone;

    private static java.util.Map<Block, Block> stone() {
        var m = stone;
        if (m != null) return m;
        var out = new java.util.HashMap<Block, Block>();
        // Stone families, paired shape for shape.
        family(out, "polished_blackstone_brick", "stone_brick", "s", "_stairs", "_slab", "_wall");
        family(out, "polished_blackstone", "smooth_quartz", "", "_stairs", "_slab");
        family(out, "blackstone", "polished_diorite", "", "_stairs", "_slab");
        family(out, "deepslate_brick", "stone_brick", "s", "_stairs", "_slab", "_wall");
        family(out, "deepslate_tile", "prismarine_brick", "s", "_stairs", "_slab");
        family(out, "polished_deepslate", "polished_andesite", "", "_stairs", "_slab");
        family(out, "cobbled_deepslate", "cobblestone", "", "_stairs", "_slab", "_wall");
        pair(out, "red_nether_bricks", "dark_prismarine");
        pair(out, "red_nether_brick_stairs", "dark_prismarine_stairs");
        pair(out, "red_nether_brick_slab", "dark_prismarine_slab");
        // Nether bricks share the stone brick target with blackstone and deepslate bricks, so
        // several cult families collapse into one look.
        family(out, "nether_brick", "stone_brick", "s", "_stairs", "_slab", "_wall");
        // Single pieces whose families don't line up.
        pair(out, "polished_blackstone_wall", "diorite_wall");
        pair(out, "blackstone_wall", "diorite_wall");
        pair(out, "polished_deepslate_wall", "andesite_wall");
        pair(out, "deepslate_tile_wall", "prismarine_wall");
        pair(out, "red_nether_brick_wall", "prismarine_wall");
        pair(out, "cracked_polished_blackstone_bricks", "cracked_stone_bricks");
        pair(out, "cracked_deepslate_bricks", "cracked_stone_bricks");
        pair(out, "cracked_deepslate_tiles", "prismarine_bricks");
        pair(out, "chiseled_polished_blackstone", "chiseled_quartz_block");
        pair(out, "chiseled_deepslate", "chiseled_stone_bricks");
        pair(out, "gilded_blackstone", "chiseled_stone_bricks");
        pair(out, "polished_blackstone_button", "birch_button");
        pair(out, "polished_blackstone_pressure_plate", "birch_pressure_plate");
        pair(out, "nether_brick_fence", "birch_fence");
        // The mod's own roof tiles: black crimson becomes azure.
        for (String s : java.util.List.of("roof_tiles", "roof_tile_stairs", "roof_tile_slab", "roof_ridge")) {
            var a = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "black_crimson_" + s));
            var b = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "azure_" + s));
            // Both mod blocks must exist and not be air, so a missing roof block leaves the cult
            // tile in place instead of erasing it.
            if (a.isPresent() && b.isPresent() && a.get() != Blocks.AIR && b.get() != Blocks.AIR) out.put(a.get(), b.get());
        }

        // Crimson timber becomes birch; soul light becomes plain light.
        pair(out, "crimson_stem", "birch_log");
        pair(out, "stripped_crimson_stem", "stripped_birch_log");
        pair(out, "crimson_hyphae", "birch_wood");
        pair(out, "stripped_crimson_hyphae", "stripped_birch_wood");
        for (String s : java.util.List.of("planks", "stairs", "slab", "fence", "fence_gate", "door", "trapdoor",
                "button", "pressure_plate", "sign", "wall_sign", "hanging_sign", "wall_hanging_sign")) {
            pair(out, "crimson_" + s, "birch_" + s);
        }
        pair(out, "soul_lantern", "lantern");
        pair(out, "soul_torch", "torch");
        pair(out, "soul_wall_torch", "wall_torch");
        pair(out, "soul_campfire", "campfire");

        // Nether ground, plants and portal blocks get overworld stand-ins; a few are removed.
        pair(out, "nether_portal", "air");
        pair(out, "obsidian", "polished_andesite");
        pair(out, "crying_obsidian", "chiseled_stone_bricks");
        pair(out, "cracked_nether_bricks", "cracked_stone_bricks");
        pair(out, "chiseled_nether_bricks", "chiseled_stone_bricks");
        pair(out, "crimson_nylium", "grass_block");
        pair(out, "crimson_roots", "short_grass");
        pair(out, "crimson_fungus", "fern");
        pair(out, "potted_crimson_fungus", "potted_fern");
        pair(out, "potted_crimson_roots", "potted_fern");
        pair(out, "nether_wart", "short_grass");
        pair(out, "soul_sand", "coarse_dirt");
        pair(out, "soul_soil", "coarse_dirt");
        pair(out, "shroomlight", "sea_lantern");
        pair(out, "weeping_vines", "air");
        pair(out, "weeping_vines_plant", "air");
        pair(out, "wither_rose", "lily_of_the_valley");
        pair(out, "potted_wither_rose", "potted_lily_of_the_valley");

        // Published only once complete and immutable, so readers of the volatile field never see a
        // half-built map.
        stone = java.util.Map.copyOf(out);
        return stone;
    }

    /** Pairs {@code from + plural} with {@code to + plural}, then each suffix likewise. */
    private static void family(java.util.Map<Block, Block> out, String from, String to, String plural, String... suffixes) {
        pair(out, from + plural, to + plural);
        for (String s : suffixes) pair(out, from + s, to + s);
    }

    private static void pair(java.util.Map<Block, Block> out, String from, String to) {
        var a = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(
                net.minecraft.resources.Identifier.withDefaultNamespace(from));
        var b = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(
                net.minecraft.resources.Identifier.withDefaultNamespace(to));
        // Air is a valid target only when named as such; otherwise an air target skips the pair.
        boolean air = to.equals("air");
        // A source that is missing or resolves to air is skipped, so a renamed block drops its
        // pair quietly instead of mapping air.
        if (a.isPresent() && b.isPresent() && a.get() != Blocks.AIR && (air || b.get() != Blocks.AIR))
            out.put(a.get(), b.get());
    }
}
