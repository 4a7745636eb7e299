/*
 * Turns a block id and its state properties into an immutable value tagged with a coarse family,
 * then answers shape questions from that family. of strips only the vanilla namespace, copies the
 * properties and runs classify once. After that, full, rest and passable are switches over the
 * stored kind, plus at most one property lookup for slabs, containers and lanterns. classify is an
 * ordered chain of exact names, suffix tests and fixed name sets where the first match wins, and
 * anything it does not recognise ends as FULL.
 */
package com.syrobex.murimcraft.architecture.lint;

import java.util.Map;
import java.util.Set;

/**
 * One placed block, already parsed out of whatever on-disk form it came from.
 *
 * Every rule works against this and nothing else, so a rule reads
 * {@code b.id().endsWith("_stairs")} or {@code b.prop("facing")} and never
 * touches a palette, a palette index, or a namespace.
 *
 * {@link #classify id} is a heuristic based on block names.
 */
public record Bs(String id, Map<String, String> props, Kind kind) {

    /** The placed block's family, derived once from {@code id}. */
    public enum Kind {
        /**
         * FULL is what classify returns when no earlier test matches; OTHER covers recognised
         * blocks that neither fill their cell nor fit any narrower family.
         */
        AIR, FULL,
        STAIRS, SLAB, PANE, FENCE, WALL, DOOR, TRAPDOOR, LANTERN,
        TORCH, WALL_TORCH, SIGN, WALL_SIGN, HANGING_SIGN, BANNER, WALL_BANNER, BED,
        CONTAINER, CROP, PLANT, FLUID, GRAVITY, FLAT, LADDER, CHAIN, ATTACHED,
        OTHER
    }

    /**
     * Shared value for every air state, built directly with an empty property map; LevelView hands
     * it out without touching its cache.
     */
    public static final Bs AIR = new Bs("air", Map.of(), Kind.AIR);

    public static Bs of(String fullId, Map<String, String> props) {
        // Only the minecraft: prefix is removed, so modded ids keep their namespace, which
        // classify needs for its murimcraft-only tests. Example: minecraft:oak_stairs becomes
        // oak_stairs of kind STAIRS, while murimcraft:tea_crop stays whole and classifies as CROP.
        String id = fullId.startsWith("minecraft:")
                ? fullId.substring("minecraft:".length()) : fullId;
        // Map.copyOf stores an unmodifiable copy and throws if any key or value is null.
        return new Bs(id, Map.copyOf(props), classify(id));
    }

    public String prop(String key) {
        // Returns null when the block has no property of that name.
        return props.get(key);
    }

    public String prop(String key, String fallback) {
        return props.getOrDefault(key, fallback);
    }

    public boolean air() {
        return kind == Kind.AIR;
    }

    /**
     * Occupies its whole cell: full blocks, gravity blocks, block-shaped
     * containers and double slabs.
     */
    public boolean full() {
        // Because && binds tighter than ||, each container or slab test stands alone. A CONTAINER
        // is full only if its id is in FULL_CONTAINERS, so a chest or potted plant is not. A slab
        // counts only when type is exactly double. The set lookup uses id, which still carries any
        // non-vanilla namespace.
        return kind == Kind.FULL
                || kind == Kind.GRAVITY
                || kind == Kind.CONTAINER && FULL_CONTAINERS.contains(id)
                || kind == Kind.SLAB && "double".equals(prop("type"));
    }

    /** Something can rest on top of it; false for air, fluids, plants and small attached blocks. */
    public boolean rest() {
        return switch (kind) {
            case AIR, LANTERN, TORCH, WALL_TORCH, SIGN, WALL_SIGN, HANGING_SIGN, BANNER, WALL_BANNER,
                 CROP, PLANT, FLUID, FLAT, CHAIN, ATTACHED -> false;
            // Everything unlisted answers true: FULL, STAIRS, SLAB of either half, PANE, FENCE,
            // WALL, DOOR, TRAPDOOR, BED, CONTAINER, GRAVITY, LADDER and OTHER.
            default -> true;
        };
    }

    /** Can be walked through; doors and trapdoors count, a lantern only when hanging. */
    public boolean passable() {
        // SIGN, BANNER, LADDER, FLUID and every solid family fall to false. So a standing sign or
        // banner blocks its cell while the wall form does not.
        return switch (kind) {
            case AIR, TORCH, WALL_TORCH, WALL_SIGN, HANGING_SIGN, WALL_BANNER, CROP, PLANT, FLAT,
                 CHAIN, ATTACHED -> true;
            case DOOR, TRAPDOOR -> true;
            // The literal comparison means a lantern with no hanging property, or hanging=false,
            // blocks the cell.
            case LANTERN -> "true".equals(prop("hanging"));
            default -> false;
        };
    }

    /**
     * Every entry is also in CONTAINERS, so each of these classifies as CONTAINER before full()
     * checks membership here.
     */
    private static final Set<String> FULL_CONTAINERS = Set.of(
            "barrel", "crafting_table", "furnace", "smoker", "blast_furnace",
            "loom", "cartography_table", "fletching_table", "smithing_table",
            "bookshelf", "chiseled_bookshelf");

    /**
     * Vanilla crops, matched on the bare name; murimcraft crops are caught by their _crop suffix
     * instead.
     */
    private static final Set<String> CROPS = Set.of(
            "wheat", "carrots", "potatoes", "beetroots", "melon_stem", "pumpkin_stem",
            "attached_melon_stem", "attached_pumpkin_stem", "torchflower_crop", "pitcher_crop");

    /**
     * Falling blocks besides concrete powder, which classify matches by suffix.
     */
    private static final Set<String> GRAVITY = Set.of(
            "sand", "red_sand", "gravel", "suspicious_sand", "suspicious_gravel",
            "anvil", "chipped_anvil", "damaged_anvil");

    /**
     * Exact container and workstation ids; potted_ ids join them by prefix in classify.
     */
    private static final Set<String> CONTAINERS = Set.of(
            "chest", "trapped_chest", "barrel", "crafting_table", "furnace", "smoker",
            "blast_furnace", "lectern", "cauldron", "water_cauldron", "loom",
            "cartography_table", "fletching_table", "smithing_table", "stonecutter",
            "grindstone", "brewing_stand", "composter", "bookshelf", "chiseled_bookshelf",
            "ender_chest", "decorated_pot", "enchanting_table", "bell",
            "campfire", "soul_campfire", "flower_pot");

    /**
     * Saplings, tulips, coral and propagules match by suffix instead. The moss carpets sit here
     * because the FLAT test skips any carpet containing moss, letting them fall through to this
     * set.
     */
    private static final Set<String> PLANTS = Set.of(
            "short_grass", "tall_grass", "fern", "large_fern", "dandelion", "poppy",
            "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip",
            "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "sunflower",
            "lilac", "rose_bush", "peony", "sweet_berry_bush", "bush", "firefly_bush",
            "short_dry_grass", "tall_dry_grass", "pink_petals", "wildflowers", "leaf_litter",
            "dead_bush", "sugar_cane", "bamboo", "torchflower", "pitcher_plant",
            "lily_pad", "seagrass", "tall_seagrass", "kelp", "kelp_plant", "spore_blossom",
            "hanging_roots", "glow_lichen", "moss_carpet", "pale_moss_carpet",
            "brown_mushroom", "red_mushroom", "crimson_fungus", "warped_fungus",
            "crimson_roots", "warped_roots", "nether_sprouts",
            "wither_rose", "closed_eyeblossom", "open_eyeblossom", "cactus_flower",
            "big_dripleaf", "small_dripleaf", "big_dripleaf_stem",
            "cave_vines", "cave_vines_plant", "twisting_vines", "weeping_vines", "vine");

    /**
     * Expects the id with minecraft: already stripped. Tests run top to bottom and the first match
     * wins, so moving a test can change the kind of every id it shares a suffix with.
     */
    static Kind classify(String id) {
        if (id.equals("air") || id.equals("cave_air") || id.equals("void_air") || id.equals("structure_void"))
            return Kind.AIR;

        // bare drops any namespace up to the first colon, so murimcraft:jade_stairs is tested as
        // jade_stairs, while id keeps the namespace for the murimcraft-only checks.
        String bare = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        if (bare.equals("water") || bare.equals("lava") || bare.equals("bubble_column"))
            return Kind.FLUID;

        // Order matters: check the specific suffixes before the general ones.
        if (bare.endsWith("_stairs")) return Kind.STAIRS;
        if (bare.endsWith("_slab")) return Kind.SLAB;
        if (bare.endsWith("_pane") || bare.equals("iron_bars") || bare.endsWith("_bars")
                || bare.endsWith("_lattice")) return Kind.PANE;
        if (bare.endsWith("_fence")) return Kind.FENCE;
        if (bare.endsWith("_fence_gate")) return Kind.OTHER;
        // Must precede _banner: white_wall_banner also ends in _banner and would become a standing
        // BANNER.
        if (bare.endsWith("_wall_banner")) return Kind.WALL_BANNER;
        if (bare.endsWith("_banner")) return Kind.BANNER;
        if (bare.endsWith("_wall_hanging_sign") || bare.endsWith("_hanging_sign")) return Kind.HANGING_SIGN;
        // Must precede _sign, which every wall sign also ends with.
        if (bare.endsWith("_wall_sign")) return Kind.WALL_SIGN;
        if (bare.endsWith("_sign")) return Kind.SIGN;
        // No leading underscore, so plain wall_torch matches too. soul_wall_torch also ends in
        // _torch, so this must come before the TORCH test.
        if (bare.endsWith("wall_torch")) return Kind.WALL_TORCH;
        if (bare.equals("torch") || bare.endsWith("_torch")) return Kind.TORCH;
        if (bare.endsWith("_wall") && !bare.endsWith("_wall_head") && !bare.endsWith("_wall_skull"))
            return Kind.WALL;
        if (bare.endsWith("_trapdoor")) return Kind.TRAPDOOR;
        if (bare.endsWith("_door")) return Kind.DOOR;
        // The unprefixed suffix matches lantern and soul_lantern; sea_lantern is excluded by name
        // and falls through every later test to FULL.
        if (bare.endsWith("lantern") && !bare.equals("sea_lantern")) return Kind.LANTERN;
        // No leading underscore, so a bare chain matches as well as any id ending in chain.
        if (bare.endsWith("chain")) return Kind.CHAIN;
        if (bare.endsWith("_bed")) return Kind.BED;
        if (bare.equals("ladder")) return Kind.LADDER;
        // Vanilla crops match by name; only murimcraft: ids qualify through the _crop suffix.
        if (CROPS.contains(bare) || id.startsWith("murimcraft:") && bare.endsWith("_crop")) return Kind.CROP;
        // Example: white_concrete_powder becomes GRAVITY, which full() treats as filling its cell.
        if (GRAVITY.contains(bare) || bare.endsWith("_concrete_powder")) return Kind.GRAVITY;
        // Example: potted_poppy becomes CONTAINER, so rest() answers true and passable() false.
        if (CONTAINERS.contains(bare) || bare.startsWith("potted_")) return Kind.CONTAINER;
        // The rail suffix covers rail and its powered and detector forms. Candles land here, but
        // candle cakes end in _cake and reach the OTHER test below.
        if (bare.endsWith("_carpet") && !bare.contains("moss")
                || bare.endsWith("_pressure_plate") || bare.equals("snow") || bare.endsWith("rail")
                || bare.endsWith("_candle") || bare.equals("candle") || bare.equals("redstone_wire")) return Kind.FLAT;
        // Heads and skulls, standing or wall-mounted, are all ATTACHED, so none of them can be
        // rested on.
        if (bare.endsWith("_button") || bare.equals("lever") || bare.endsWith("_head")
                || bare.endsWith("_skull") || bare.endsWith("_wall_head") || bare.endsWith("_wall_skull")
                || bare.equals("tripwire_hook")) return Kind.ATTACHED;
        if (PLANTS.contains(bare) || bare.endsWith("_sapling") || bare.endsWith("_tulip")
                || bare.endsWith("_coral") || bare.endsWith("_coral_fan") || bare.endsWith("propagule"))
            return Kind.PLANT;
        // Recognised blocks that neither fill their cell nor fit another family; these rest but do
        // not pass.
        if (bare.equals("cobweb") || bare.equals("scaffolding") || bare.endsWith("_candle_cake")
                || bare.equals("cake") || bare.equals("end_rod") || bare.equals("lightning_rod")
                || bare.endsWith("amethyst_bud") || bare.equals("amethyst_cluster") || bare.equals("pointed_dripstone")
                || bare.equals("hopper") || bare.equals("armor_stand") || bare.equals("heavy_core")
                || bare.equals("conduit") || bare.equals("dragon_egg") || bare.equals("frogspawn")
                || bare.equals("turtle_egg") || bare.equals("sniffer_egg") || bare.equals("sea_pickle")
                || bare.equals("iron_chain") || bare.equals("barrier") || bare.equals("light")
                || bare.equals("jigsaw") || bare.equals("structure_block")) return Kind.OTHER;

        // murimcraft furniture and decor that does not fill its cell
        if (id.startsWith("murimcraft:")
                && (bare.contains("cushion") || bare.contains("scroll") || bare.contains("rack")
                || bare.contains("stand") || bare.contains("table") || bare.contains("stool")
                || bare.contains("bench") || bare.contains("pot") || bare.contains("censer")
                || bare.contains("statue") || bare.contains("herb"))) return Kind.OTHER;

        // Any unrecognised block, modded or vanilla, is treated as solid and full.
        return Kind.FULL;
    }
}
