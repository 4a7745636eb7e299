package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.FluidState;

/**
 * Worldgen that scatters wild herbs into the overworld (and the Nether).
 *
 * <p>Each placement rolls against the herb's chunk chance, probes the chunk
 * for a spot matching the herb's habitat (y band, spot, soil, biome) and
 * grows a patch around the first hit. All block writes go through
 * {@code setBlock} with {@code canSurvive} checks.
 */
public final class WildHerbFeature implements Feature {

    /** Probe attempts per chunk. */
    public static final int PROBES = 8;
    /** Patch spread radius in blocks. */
    public static final int PATCH_RADIUS = 4;
    /** A cliff face is at least this many blocks high. */
    public static final int CLIFF_DROP = 5;
    /** How many columns the cliff walk may step in one direction. */
    public static final int CLIFF_WALK = 10;
    /** Top of the Nether lava sea. */
    private static final int NETHER_LAVA_SEA = 31;
    /** From this Y up (outside ceiling dimensions) the bracket roll gets the
     *  extreme-altitude step. */
    public static final int EXTREME_Y = 180;

    /** Zero wild herbs anywhere — `-Dmurimcraft.noWildHerbs=true`. */
    private static final boolean DISABLED =
            Boolean.getBoolean("murimcraft.noWildHerbs");

    private static final TagKey<Biome> QI_VEIN = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("murimcraft", "herb/qi_vein"));

    /**
     * The configuration holds only the herb id; the feature is rebuilt from it.
     */
    public static final MapCodec<WildHerbFeature> CODEC =
            Identifier.CODEC.fieldOf("herb")
                    .xmap(WildHerbFeature::new, WildHerbFeature::herb);

    /** The wild species id this feature places. */
    private final Identifier herb;

    public WildHerbFeature(Identifier herb) {
        this.herb = herb;
    }

    public Identifier herb() {
        return herb;
    }

    public MapCodec<WildHerbFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator,
                         RandomSource random, BlockPos origin) {
        // The system property is read once, at class load.
        if (DISABLED) return false;
        Optional<Herb> herb = Herbs.lookup(level.registryAccess(), herb());
        Optional<WildHerbs.Species> species = WildHerbs.of(herb());
        // No placement unless the herb is in the registry and is also a wild species.
        if (herb.isEmpty() || species.isEmpty()) return false;
        return placeHerb(level, herb.get(), species.get(), origin, random);
    }

    /**
     * Roll the herb bracket at a placed block. Remoteness, a qi-vein biome
     * and extreme altitude each add steps; the herb's weights and
     * {@code maxBracket} bound the result.
     */
    static int rollBracket(WorldGenLevel level, Herb herb, BlockPos pos,
                           RandomSource random) {
        double distance = WildHerbFeature.remoteness(level, pos);
        boolean qiVein = level.getBiome(pos).is(QI_VEIN);
        // No extreme-altitude step in dimensions with a ceiling.
        boolean extremeY = pos.getY() >= EXTREME_Y
                && !level.dimensionType().hasCeiling();
        int steps = HerbBracket.steps(distance, qiVein, extremeY);
        // The last flag marks spots closer than 1500 blocks.
        return HerbBracket.roll(herb.worldgen().bracketWeights(),
                herb.maxBracket(), steps, distance < 1500, random);
    }

    /**
     * Horizontal distance to the nearer of the world origin and the respawn
     * point; in the Nether, the distance from the origin scaled by 8.
     */
    static double remoteness(WorldGenLevel level, BlockPos pos) {
        double fromOrigin = Math.hypot(pos.getX(), pos.getZ());
        // Nether distances are scaled by 8 to match overworld travel distance.
        if (level.getLevel().dimension() == Level.NETHER)
            return fromOrigin * 8.0;
        BlockPos respawn = level.getLevel().getRespawnData().pos();
        // The nearer of the world origin and the respawn point counts, so remoteness is low near
        // either one.
        return Math.min(fromOrigin, Math.hypot(pos.getX() - respawn.getX(), pos.getZ() - respawn.getZ()));
    }

    public static boolean placeHerb(WorldGenLevel level, Herb herb,
                                       WildHerbs.Species species,
                                       BlockPos origin, RandomSource random) {
        // The chunk chance is rolled before any world read, so a value of 0 never places and a
        // value of 1 or more always goes on to probe.
        if (random.nextFloat() >= herb.worldgen().chunkChance()) return false;
        // Snaps the origin down to the chunk's minimum corner, so probes land inside this chunk;
        // for example, x = -5 becomes -16 and x = 37 becomes 32.
        int originX = origin.getX() & ~15;
        int originZ = origin.getZ() & ~15;
        // Any dimension with a ceiling takes the scan-down path, not only the Nether.
        boolean nether = level.dimensionType().hasCeiling();

        for (int probe = 0; probe < PROBES; probe++) {
            int x = originX + random.nextInt(16);
            int z = originZ + random.nextInt(16);
            BlockPos spot = herb.habitat().spot() == Herb.Spot.CLIFF_EDGE
                    ? findCliff(level, herb, x, z, random)
                    : findColumn(level, herb, x, z, random, nether);
            // The first probe that finds a valid spot ends the loop, so each successful chunk gets
            // at most one patch.
            if (spot != null) return placePatch(level, herb, species, spot, random, nether);
        }
        return false;
    }

    /** One probe is the patch's first block; the rest spread out around it. */
    private static boolean placePatch(WorldGenLevel level, Herb herb,
                                   WildHerbs.Species species, BlockPos first,
                                   RandomSource random, boolean nether) {
        // One bracket is rolled for the whole patch, so every block in it shares the same bracket.
        int bracket = rollBracket(level, herb, first, random);
        BlockState state = species.block().get().defaultBlockState()
                .setValue(WildHerbBlock.BRACKET, bracket);
        // Uniform in [min, max] inclusive; min 2 and max 5 gives 2 + nextInt(4), so 2 to 5. Throws
        // when max is below min, because nextInt needs a positive bound.
        int want = herb.worldgen().patch().min()
                + random.nextInt(herb.worldgen().patch().max()
                - herb.worldgen().patch().min() + 1);
        // The patch counts as placed even if the first block fails, as long as one spread block
        // lands.
        boolean first2 = put(level, first, state);
        int placed = first2 ? 1 : 0;
        // The spread gives up after want * 4 tries, so a cramped habitat ends with a thin patch
        // and never loops forever.
        for (int attempt = 0; attempt < want * 4 && placed < want; attempt++) {
            int x = first.getX() + random.nextInt(PATCH_RADIUS * 2 + 1)
                    - PATCH_RADIUS;
            int z = first.getZ() + random.nextInt(PATCH_RADIUS * 2 + 1)
                    - PATCH_RADIUS;
            // Patch spread re-probes the same habitat.
            BlockPos other = herb.habitat().spot() == Herb.Spot.CLIFF_EDGE
                    ? cliffAt(level, herb, x, z)
                    : findColumn(level, herb, x, z, random, nether);
            // Skips the first block, which is already counted, and spots that fail the habitat.
            if (other == null || other.equals(first)) continue;
            if (put(level, other, state)) placed++;
        }
        return placed > 0;
    }

    /** Worldgen block write, survival-checked. Only brackets 3 and up keep
     *  the block entity. */
    private static boolean put(WorldGenLevel level, BlockPos pos, BlockState state) {
        // The survival check runs before the write, so a failed check leaves the world untouched.
        if (!state.canSurvive(level, pos)) return false;
        if (!level.setBlock(pos, state, Block.UPDATE_CLIENTS)) return false;
        // Blocks below bracket 3 lose the block entity that setBlock created.
        if (state.getValue(WildHerbBlock.BRACKET) < 3)
            level.getChunk(pos).removeBlockEntity(pos);
        return true;
    }

    // ---- habitat probing: y band + spot + soil + biome ----

    private static BlockPos findColumn(WorldGenLevel level, Herb herb,
                                       int x, int z, RandomSource random,
                                       boolean nether) {
        Herb.Range yr = herb.habitat().y();
        if (herb.habitat().spot() == Herb.Spot.CAVE)
            return findCave(level, herb, x, z, random);
        // UNDERWATER: start from the water surface; valid() checks the rest.
        if (herb.habitat().spot() == Herb.Spot.UNDERWATER) {
            BlockPos top = new BlockPos(x, level.getHeight(
                    Heightmap.Types.WORLD_SURFACE, x, z), z);
            return valid(level, herb, top) ? top : null;
        }
        BlockPos pos;
        if (nether) {
            // Under a ceiling the heightmap is useless: scan down from a
            // random y inside the band for air sitting on non-fluid ground.
            int hi = Math.min(yr.max(), level.getMaxY() - 8);
            int lo = Math.max(yr.min(), level.getMinY() + 1);
            if (hi < lo) return null;
            int y = lo + random.nextInt(hi - lo + 1);
            // NEAR_LAVA starts at y 32 to 55, just above the lava sea, clamped into the band; a
            // band of 10 to 20 clamps to 20.
            if (herb.habitat().spot() == Herb.Spot.NEAR_LAVA)
                y = Math.min(hi, Math.max(lo, 32 + random.nextInt(24)));
            pos = null;
            // Scans at most 40 blocks down and stops above lo, so lo itself is never tested.
            for (int dy = 0; dy < 40 && y - dy > lo; dy++) {
                BlockPos at = new BlockPos(x, y - dy, z);
                // The floor must be solid and not fluid, which keeps herbs off lava and water
                // surfaces.
                if (level.getBlockState(at).isAir()
                        && !level.getBlockState(at.below()).isAir()
                        && level.getFluidState(at.below()).isEmpty()) {
                    pos = at;
                    break;
                }
            }
            if (pos == null) return null;
        } else {
            // Outside ceiling dimensions the heightmap gives the first free block above the
            // ground, ignoring leaves.
            pos = new BlockPos(x, level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        }
        return valid(level, herb, pos) ? pos : null;
    }

    /** CAVE: an air block directly under a pointed dripstone. Scans the
     *  herb's band from a random start. */
    private static BlockPos findCave(WorldGenLevel level, Herb herb,
                                     int x, int z, RandomSource random) {
        int lo = Math.max(herb.habitat().y().min(), level.getMinY() + 1);
        int hi = Math.min(herb.habitat().y().max(), level.getMaxY() - 1);
        // Empty when the band lies outside the world's height limits.
        int n = hi - lo + 1;
        if (n <= 0) return null;
        // A random start with wrap-around visits every y in the band exactly once, without always
        // favoring the bottom.
        int start = random.nextInt(n);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            m.set(x, lo + (start + i) % n, z);
            if (level.getBlockState(m).isAir()
                    && level.getBlockState(m.above()).is(Blocks.POINTED_DRIPSTONE)) {
                BlockPos pos = m.immutable();
                if (valid(level, herb, pos)) return pos;
            }
        }
        return null;
    }

    private static BlockPos findCliff(WorldGenLevel level, Herb herb,
                                      int x, int z, RandomSource random) {
        int first = random.nextInt(4);
        for (int d = 0; d < 4; d++) {
            // Turns through the four horizontal directions starting from a random one.
            Direction dir = Direction.Plane.HORIZONTAL.stream().toList().get((first + d) % 4);
            int cx = x, cz = z;
            int here = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
            for (int i = 0; i < CLIFF_WALK; i++) {
                int nx = cx + dir.getStepX(), nz = cz + dir.getStepZ();
                int next = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nx, nz);
                // A drop of at least CLIFF_DROP between neighbouring columns marks the rim; the
                // herb goes on the high side.
                if (here - next >= CLIFF_DROP) {
                    BlockPos spot = cliffAt(level, herb, cx, cz);
                    if (spot != null) return spot;
                    break;  // edge found but not a valid rim block; next direction
                }
                // Walks on while the ground stays level or climbs, up to CLIFF_WALK steps.
                cx = nx; cz = nz; here = next;
            }
        }
        return null;
    }

    /** The column's surface block, if it is valid for the herb. */
    private static BlockPos cliffAt(WorldGenLevel level, Herb herb,
                                    int x, int z) {
        BlockPos pos = new BlockPos(x, level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        return valid(level, herb, pos) ? pos : null;
    }

    /** Pure world reads — callable by any generator for the same inputs. */
    static boolean valid(WorldGenLevel level, Herb herb, BlockPos pos) {
        Herb.Habitat hab = herb.habitat();
        if (pos.getY() < hab.y().min() || pos.getY() > hab.y().max()) return false;
        BlockState at = level.getBlockState(pos);
        // CAVE roots hang off the dripstone's underside — soil is the block ABOVE.
        BlockState soilAt = level.getBlockState(hab.spot() == Herb.Spot.CAVE
                ? pos.above() : pos.below());
        if (hab.spot() == Herb.Spot.UNDERWATER) {
            // `pos` is air on top of source water; the soil is the block
            // under the ocean floor heightmap.
            if (!at.isAir()
                    || !level.getFluidState(pos).isEmpty()) return false;
            BlockState water = level.getBlockState(pos.below());
            if (!water.is(Blocks.WATER)
                    || !level.getFluidState(pos.below()).isSource()) return false;
            // The soil for UNDERWATER is the topmost solid block of the sea floor.
            soilAt = level.getBlockState(new BlockPos(pos.getX(),
                    level.getHeight(Heightmap.Types.OCEAN_FLOOR,
                            pos.getX(), pos.getZ()) - 1, pos.getZ()));
        } else {
            // Replaceable blocks such as grass count as free space.
            if (!at.isAir() && !at.canBeReplaced()) return false;
            if (!level.getFluidState(pos).isEmpty()) return false;
        }
        if (!isIn(soilAt, hab.soil())) return false;
        if (!biomeMatches(level.getBiome(pos), hab.biomes())) return false;
        return spotOk(level, pos, hab.spot());
    }

    private static boolean spotOk(WorldGenLevel level, BlockPos pos, Herb.Spot spot) {
        int x = pos.getX(), z = pos.getZ(), y = pos.getY();
        return switch (spot) {
            // Under a ceiling the sky can't be checked, so OPEN always passes.
            case OPEN -> level.dimensionType().hasCeiling()
                    || level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) <= y;
            case UNDER_CANOPY -> {
                int roof = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // The canopy top must be between 2 and 24 blocks above the herb.
                if (roof < y + 2 || roof > y + 24) yield false;
                BlockState top = level.getBlockState(new BlockPos(x, roof - 1, z));
                // The top of the roof column must be leaves or logs, so a stone overhang doesn't
                // count.
                yield top.is(BlockTags.LEAVES) || top.is(BlockTags.LOGS);
            }
            case CLIFF_EDGE -> {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            x + d.getStepX(), z + d.getStepZ());
                    // Passes if any neighbour column drops CLIFF_DROP or more below the herb's y.
                    if (y - h >= CLIFF_DROP) yield true;
                }
                yield false;
            }
            case NEAR_LAVA -> fluidNear(level, pos, true);
            case NEAR_WATER -> fluidNear(level, pos, false);
            case CAVE -> {
                // A downward-pointing dripstone tip directly above, no fluid here.
                BlockState tip = level.getBlockState(pos.above());
                yield tip.is(Blocks.POINTED_DRIPSTONE)
                        && tip.getValue(PointedDripstoneBlock.TIP_DIRECTION) == Direction.DOWN
                        && tip.getValue(PointedDripstoneBlock.THICKNESS) == SpeleothemThickness.TIP
                        && level.getFluidState(pos).isEmpty();
            }
            case UNDERWATER -> {
                // The surface column over water 1-6 blocks deep.
                int depth = y - level.getHeight(
                        Heightmap.Types.OCEAN_FLOOR, x, z);
                yield level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) <= y
                        && depth >= 1 && depth <= 6;
            }
            default -> false;
        };
    }

    private static boolean fluidNear(WorldGenLevel level, BlockPos pos, boolean lava) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Searches an 11×11 box for lava, 9×9 for water, from 3 below to 2 above.
        int r = lava ? 5 : 4;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                for (int dy = -3; dy <= 2; dy++) {
                    FluidState f = level.getFluidState(m.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz));
                    if (!f.isEmpty() && f.is(lava ? FluidTags.LAVA : FluidTags.WATER))
                        return true;
                }
        return false;
    }

    private static boolean isIn(BlockState state, String ref) {
        // A leading "#" makes the reference a block tag; otherwise it is a single block id.
        if (!ref.startsWith("#"))
            return state.is(ResourceKey.create(Registries.BLOCK, Identifier.parse(ref)));
        return state.is(TagKey.create(Registries.BLOCK, Identifier.parse(ref.substring(1))));
    }

    private static boolean biomeMatches(Holder<Biome> biome, String ref) {
        // Same "#" convention as isIn, applied to biome tags or ids.
        if (!ref.startsWith("#"))
            return biome.is(ResourceKey.create(Registries.BIOME, Identifier.parse(ref)));
        return biome.is(TagKey.create(Registries.BIOME, Identifier.parse(ref.substring(1))));
    }
}
