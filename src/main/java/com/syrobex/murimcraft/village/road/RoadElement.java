package com.syrobex.murimcraft.village.road;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.site.FoundationProcessor;
import com.syrobex.murimcraft.village.city.CityGround;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.network.RoadStructures;
import com.syrobex.murimcraft.village.network.RoadStyles;
import com.syrobex.murimcraft.village.network.RoadTier;
import com.syrobex.murimcraft.world.ExactColumns;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Jigsaw pool element that prints a road piece procedurally: straight runs, ramps,
 * plazas and dead ends, graded to the terrain and bridged over gaps.
 */
public final class RoadElement extends StructurePoolElement {
    public static final int D = 8;
    public static final int U = 8;
    public static final int HEIGHT = 22;                            // U + 14
    public static final int NETHER_MIN = 40;                        // nether deck Y band
    public static final int NETHER_MAX = 110;
    public static final int NO_BEARD = -4096;

    public static final String IN = "minecraft:street";
    public static final String OUT = "murimcraft:road_out";
    public static final String SIDE = "murimcraft:road_side";
    /** Marks a void column. */
    private static final int NONE = Integer.MIN_VALUE;

    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

    public static final MapCodec<RoadElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("kind").forGetter(e -> e.kind),
            Codec.intRange(3, 48).optionalFieldOf("length", 16).forGetter(e -> e.length),
            Codec.intRange(1, 7).optionalFieldOf("width", 3).forGetter(e -> e.width),
            Codec.BOOL.optionalFieldOf("nether", false).forGetter(e -> e.nether),
            net.minecraft.resources.Identifier.CODEC.optionalFieldOf("next", EMPTY)
                    .forGetter(e -> e.next),
            net.minecraft.resources.Identifier.CODEC.optionalFieldOf("side", EMPTY)
                    .forGetter(e -> e.side),
            Codec.STRING.optionalFieldOf("exits", "f").forGetter(e -> e.exits),
            Codec.intRange(-7, 7).optionalFieldOf("climb", 0).forGetter(e -> e.climb),
            Codec.INT.optionalFieldOf("priority", 0).forGetter(e -> e.priority),
            Codec.BOOL.optionalFieldOf("orthodox", false).forGetter(e -> e.orthodox)
    ).apply(i, RoadElement::new));

    final String kind;
    final int length;
    final int width;
    final int climb;
    final int priority;
    final boolean nether;
    final boolean orthodox;
    /** Pool for the piece that continues the road. */
    final net.minecraft.resources.Identifier next;
    /** Pool for the buildings along the road's sides (EMPTY for none). */
    final net.minecraft.resources.Identifier side;
    /** Plaza exits: any of l, r and f. */
    final String exits;

    /** Terrain sampling context for one build. */
    public record Source(net.minecraft.world.level.chunk.ChunkGenerator generator,
                         RandomState state, LevelHeightAccessor heights) {}
    /** Handed over on the build thread; read in getShuffledJigsawBlocks. */
    public static final ThreadLocal<Source> CONTEXT = new ThreadLocal<>();
    /** Tests pin the terrain sampler here instead of the level's. */
    public static final ThreadLocal<RandomState> TEST_STATE = new ThreadLocal<>();

    RoadElement(String kind, int length, int width, boolean nether,
                net.minecraft.resources.Identifier next, net.minecraft.resources.Identifier side,
                String exits, int climb, int priority, boolean orthodox) {
        super(StructureTemplatePool.Projection.RIGID);
        this.kind = kind;
        this.length = length;
        this.width = width;
        this.nether = nether;
        this.next = next;
        this.side = side;
        this.exits = exits;
        this.climb = climb;
        this.priority = priority;
        this.orthodox = orthodox;
    }

    boolean plaza() {
        return kind.equals("plaza");
    }

    /** Width in blocks across the road; plazas are square (length x length). */
    int sizeX() {
        return plaza() ? length : width + 4;
    }

    /** Centre column in template local space. */
    int cx() {
        return (sizeX() - 1) / 2;
    }

    @Override
    public Vec3i getSize(StructureTemplateManager m, Rotation rotation) {
        boolean quarter = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        return quarter ? new Vec3i(length, HEIGHT, sizeX()) : new Vec3i(sizeX(), HEIGHT, length);
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager m, BlockPos pos, Rotation rot) {
        return BoundingBox.fromCorners(pos, pos.offset(new BlockPos(sizeX() - 1, HEIGHT - 1,
                length - 1).rotate(rot)));
    }

    /** Disables the exact-column sampler in favour of the generator's own height queries. */
    private static final boolean VANILLA_TERRAIN =
            Boolean.getBoolean("murimcraft.vanillaRoadTerrain");

    /** Cached terrain sampling for one piece. */
    final class Terrain {
        final Source src;
        final Map<Long, Integer> top = new HashMap<>();
        final Map<Long, Integer> floor = new HashMap<>();
        final Map<Long, NoiseColumn> columns = new HashMap<>();
        final ExactColumns exact;

        Terrain(Source src) {
            this.src = src;
            exact = !nether && !VANILLA_TERRAIN
                    && src.generator() instanceof NoiseBasedChunkGenerator nb
                    ? new ExactColumns(nb, src.heights(), src.state()) : null;
        }

        NoiseColumn column(int x, int z) {
            return columns.computeIfAbsent(BlockPos.asLong(x, 0, z),
                    key -> src.generator().getBaseColumn(x, z, src.heights(), src.state()));
        }

        boolean solid(NoiseColumn c, int y) {
            var s = c.getBlock(y);
            return !s.isAir() && s.getFluidState().isEmpty();
        }

        /** Surface Y to seat the road at; MIN_VALUE = void (the span bridges). */
        int surface(int x, int z, int near) {
            // In the nether the cache key includes the search height, because the scan looks only
            // within 8 blocks of near. Elsewhere the surface does not depend on near, so y is
            // fixed at 0.
            return top.computeIfAbsent(BlockPos.asLong(x, nether ? near : 0, z), key -> {
                // Both samplers return the first free height, so subtracting 1 gives the top solid
                // block.
                if (exact != null) return exact.surface(x, z) - 1;
                if (!nether) return src.generator().getFirstFreeHeight(x, z,
                        net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG,
                        src.heights(), src.state()) - 1;
                var c = column(x, z);
                for (int y = near + 8; y >= near - 8; y--) {
                    // A nether surface needs a solid block with two non-solid blocks above it, so
                    // the deck has headroom under a ceiling.
                    if (solid(c, y) && !solid(c, y + 1) && !solid(c, y + 2)) return y;
                }
                return NONE;
            });
        }

        /** Top solid block at or below y (the ocean floor outside the nether);
         *  MIN_VALUE when none is found. */
        int floorUnder(int x, int z, int y) {
            // The key includes y, because the nether scan starts at y and looks at most 48 blocks
            // down.
            return floor.computeIfAbsent(BlockPos.asLong(x, y, z), key -> {
                if (exact != null) return exact.oceanFloor(x, z) - 1;
                if (!nether) return NoiseHeights.oceanFloor(
                        src.generator(), x, z, src.heights(), src.state()) - 1;
                var c = column(x, z);
                for (int yy = y; yy >= y - 48; yy--) {
                    if (solid(c, yy)) return yy;
                }
                return NONE;
            });
        }
    }

    /** Batch-samples the columns a straight piece reads: the grade line, the points past
     *  its end and the side lots. */
    void prefetch(Terrain terrain, BlockPos pos, Rotation rot) {
        // Only straight pieces sample many columns. Every other kind reads at most a few, which
        // are not worth batching.
        if (terrain == null || terrain.exact == null || !kind.equals("straight")) return;
        int n = 0;
        // The capacity must match the three loops below: length+4 grade samples, three walledIn
        // samples at k = 1, 5 and 9, and up to two side lots for each even row in 2..length-3.
        // That last count is at most length.
        int cap = length + 4 + 3 + (side.equals(EMPTY) ? 0 : length);
        int[] xs = new int[cap];
        int[] zs = new int[cap];
        for (int k = 0; k < length + 4; k++) {
            var w = world(pos, rot, cx(), 0, k - 2);
            xs[n] = w.getX();
            zs[n++] = w.getZ();
        }
        for (int k = 1; k <= 9; k += 4) {
            var w = world(pos, rot, cx(), 0, length - 1 + k);
            xs[n] = w.getX();
            zs[n++] = w.getZ();
        }
        if (!side.equals(EMPTY)) {
            for (int i = 2; i < length - 2; i += 2) {
                for (int x : new int[] {-4, sizeX() + 3}) {
                    var w = world(pos, rot, x, 0, i);
                    xs[n] = w.getX();
                    zs[n++] = w.getZ();
                }
            }
        }
        terrain.exact.prefetch(xs, zs, n);
    }

    Terrain terrain(net.minecraft.world.level.chunk.ChunkGenerator generator,
                    RandomState state, LevelHeightAccessor heights) {
        return new Terrain(new Source(generator, state, heights));
    }

    static net.minecraft.core.BlockPos world(net.minecraft.core.BlockPos pos, Rotation rot,
                                             int x, int y, int z) {
        return pos.offset(new net.minecraft.core.BlockPos(x, y, z).rotate(rot));
    }

    @Override
    public List<StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(
            StructureTemplateManager m, BlockPos pos, Rotation rot, RandomSource random) {
        List<StructureTemplate.JigsawBlockInfo> out = new ArrayList<>();
        int c = cx();
        // Inbound connection.
        out.add(jigsaw(pos, rot, c, 9, 0, Direction.NORTH, IN, IN, EMPTY, 0));
        // Pieces at the origin and dead ends get no exits.
        Source src = CONTEXT.get();
        // The piece at the structure origin and dead ends return only the inbound jigsaw, so the
        // road ends there.
        if (pos.equals(BlockPos.ZERO) || kind.equals("end")) return out;
        if (plaza()) {
            int s = length - 1;
            if (exits.contains("l")) out.add(jigsaw(pos, rot, 0, 9, c,
                    Direction.WEST, OUT, IN, next, priority));
            if (exits.contains("r")) out.add(jigsaw(pos, rot, s, 9, c,
                    Direction.EAST, OUT, IN, next, priority));
            if (exits.contains("f")) out.add(jigsaw(pos, rot, c, 9, s,
                    Direction.SOUTH, OUT, IN, next, priority));
            return out;
        }
        Terrain terrain = src == null ? null
                : terrain(src.generator(), src.state(), src.heights());
        prefetch(terrain, pos, rot);       // one batch for grade() + bridged() below
        int[] t = grade(terrain, pos, rot);
        boolean[] bridge = bridged(terrain, pos, rot, t);
        // In the nether, on high-priority roads, or when there is no terrain context, the forward
        // exit is always emitted. Otherwise it is dropped when the ground ahead walls the road in.
        if (terrain == null || nether || priority > 0
                || !walledIn(terrain, pos, rot, rowY(t[length - 1]))) {
            // Forward exit, unless the terrain past the end walls it in.
            out.add(jigsaw(pos, rot, c, 9 + rowY(t[length - 1]), length - 1,
                Direction.SOUTH, OUT, IN, next, priority));
        }
        if (side.equals(EMPTY) || terrain == null) return out;
        List<StructureTemplate.JigsawBlockInfo> houses = new ArrayList<>();
        for (int i = 2; i < length - 2; i += 2) {
            // Houses only on flat, whole-block, unbridged rows.
            if (i % 4 == 0 || t[i - 1] != t[i] || t[i + 1] != t[i]
                    || (t[i] & 1) != 0 || bridge[i]) continue;
            for (int x : new int[] {0, sizeX() - 1}) {
                // The lot is sampled 4 blocks beyond each shoulder, at deck height.
                var lot = world(pos, rot, x == 0 ? -4 : x + 4, D + rowY(t[i]), i);
                // Only where the lot's ground is near the road's height.
                if (Math.abs(terrain.surface(lot.getX(), lot.getZ(), lot.getY()) - lot.getY()) > 4) continue;
                // The house jigsaw sits on the shoulder, one block above the deck, facing outward.
                houses.add(jigsaw(pos, rot, x, 9 + rowY(t[i]), i,
                    x == 0 ? Direction.WEST : Direction.EAST,
                    SIDE, "minecraft:building_entrance", side, 0));
            }
        }
        // Only the house jigsaws are shuffled. The inbound and forward jigsaws stay first in the
        // list.
        Util.shuffle(houses, random);
        out.addAll(houses);
        return out;
    }

    /** True when the terrain past the end rises more than 5 above the deck at two or
     *  more of the three sample points. */
    boolean walledIn(Terrain terrain, BlockPos pos, Rotation rot, int end) {
        int over = 0;
        for (int k = 1; k <= 9; k += 4) {
            // The samples lie 1, 5 and 9 rows past the last row, at the deck height of the end
            // row.
            var w = world(pos, rot, cx(), D + end, length - 1 + k);
            if (terrain.surface(w.getX(), w.getZ(), w.getY()) - w.getY() > 5) over++;
        }
        return over >= 2;
    }

    private static StructureTemplate.JigsawBlockInfo jigsaw(BlockPos pos, Rotation rot, int x, int y,
                                                    int z, Direction front, String name,
                                                    String target,
                                                    net.minecraft.resources.Identifier pool,
                                                    int priority) {
        // Front is given in template space and rotated into the world, with the top always UP.
        var ori = FrontAndTop.fromFrontAndTop(rot.rotate(front), Direction.UP);
        var state = Blocks.JIGSAW.defaultBlockState()
                .setValue(JigsawBlock.ORIENTATION, ori);
        return new StructureTemplate.JigsawBlockInfo(world(pos, rot, x, y, z), state,
                net.minecraft.world.level.block.entity.JigsawBlockEntity.JointType.ALIGNED,
                net.minecraft.resources.Identifier.parse(name),
                net.minecraft.resources.ResourceKey.create(Registries.TEMPLATE_POOL, pool),
                net.minecraft.resources.Identifier.parse(target), priority, 0);
    }

    /**
     * Deck cells a mob may walk on in this piece: every cell inside the outer ring, at the
     * height the build prints it.
     */
    public List<BlockPos> walkway(net.minecraft.world.level.chunk.ChunkGenerator generator,
                                  RandomState state, LevelHeightAccessor heights,
                                  BlockPos pos, Rotation rot) {
        // Walkway grades with the same method as place. Plazas and dead ends pass a null terrain,
        // so they stay flat at 0.
        int[] t = grade(plaza() || kind.equals("end") ? null
            : terrain(generator, state, heights), pos, rot);
        List<BlockPos> out = new ArrayList<>();
        int n = sizeX();
        for (int i = 0; i < length; i++) {
            for (int x = 0; x < n; x++) {
                // Ring is the distance to the nearest edge. Plazas measure it on all four sides,
                // while other pieces measure only across, so ring 0 is the shoulder and ring 1 is
                // the kerb.
                int ring = plaza() ? Math.min(Math.min(x, i), Math.min(n - 1 - x, length - 1 - i))
                    : Math.min(x, n - 1 - x);
                // Shoulder cells are skipped. Place leaves them out over bridges and lowers them
                // on slab rows.
                if (ring < 1) continue;
                out.add(world(pos, rot, x, D + rowY(t[i]), i));
            }
        }
        return out;
    }

    /** Blocks the road places as furniture. */
    public static boolean furniture(BlockState s) {
        return s.is(Blocks.CRIMSON_FENCE) || s.is(Blocks.DARK_OAK_FENCE) || s.is(Blocks.NETHER_BRICK_FENCE)
                || s.is(Blocks.LANTERN) || s.is(Blocks.SOUL_LANTERN) || s.is(Blocks.BANNER.red())
                || s.is(Blocks.BLACKSTONE_WALL) || s.is(Blocks.POLISHED_BLACKSTONE_WALL)
                || s.is(Blocks.CHISELED_POLISHED_BLACKSTONE) || s.is(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB)
                || s.is(Blocks.DYED_CANDLE.red()) || s.is(Blocks.SOUL_CAMPFIRE);
    }

    /**
     * Deck height per row in half blocks, relative to the piece's base. {@link #place}
     * calls this same method, so jigsaws, bridges and batter land on the printed rows.
     */
    int[] grade(Terrain terrain, BlockPos pos, Rotation rot) {
        int[] t = new int[length];
        // Samples are relative to the deck base, which sits D blocks above the piece origin.
        int y0 = pos.getY() + D;
        if (kind.equals("ramp")) {
            for (int i = 0; i < length; i++)
                t[i] = Integer.signum(climb)
                    * Mth.clamp(i - 2, 0, 2 * Math.abs(climb));
        } else if (kind.equals("straight") && terrain != null) {
            // The median window reads four samples ahead of row i, so g needs two extra samples at
            // each end.
            int[] g = new int[length + 4];   // two samples past each end for the windowed medians
            for (int k = 0; k < g.length; k++) {
                var w = world(pos, rot, cx(), 0, k - 2);
                // NONE marks void.
                int s = terrain.surface(w.getX(), w.getZ(), y0);
                g[k] = s == NONE ? NONE : s - y0;
            }
            // Row 0 stays at 0 so the piece meets the incoming jigsaw at the base height.
            for (int i = 1; i < length; i++) {
                // Median of the next five samples.
                List<Integer> win = new ArrayList<>();
                // Row i reads g[i..i+4]. Because g starts two samples before row 0, this window
                // runs from one row behind to three rows ahead. Void samples are left out.
                for (int k = i; k <= i + 4; k++) if (g[k] != NONE) win.add(g[k]);
                // When all five samples are void, the row keeps the previous height and the span
                // is bridged flat.
                int target = win.isEmpty() ? t[i - 1]
                    : 2 * win.stream().sorted().toList().get(win.size() / 2);
                // At most one half-step per row.
                t[i] = Mth.clamp(t[i - 1] + Mth.clamp(target - t[i - 1], -1, 1),
                        -7 * 2, 7 * 2);
            }
            // The exit row must end on a whole block.
            int last = length - 1;
            // An odd exit row would put the forward jigsaw on a slab. The row is snapped to the
            // previous whole height, or else stepped one half toward the ground two rows past the
            // end.
            if ((t[last] & 1) != 0) {
                if (last > 0 && (t[last - 1] & 1) == 0) t[last] = t[last - 1];
                else if (last > 0) {
                    int target = g[last + 2] == NONE ? t[last - 1] : 2 * g[last + 2];
                    t[last] = t[last - 1]
                            + (target >= t[last - 1] && t[last - 1] + 1 <= 14 ? 1 : -1);
                }
            }
        }
        if (nether) for (int i = 0; i < length; i++) {
            // Keep nether decks inside the NETHER_MIN..NETHER_MAX band.
            int lo = 2 * (NETHER_MIN - y0), hi = 2 * (NETHER_MAX - y0);
            t[i] = Mth.clamp(t[i], lo, hi);
        }
        return t;
    }

    /** Block offset of a half-block height; odd heights round up and print as slabs. */
    static int rowY(int half) {
        // Heights are in half blocks and round up: half 4 gives 2, half 5 gives 3, half -3 gives
        // -1, so an odd row sits one block higher and prints a slab there.
        return (half + 1) >> 1;             // half 2k -> k, 2k+1 -> k+1
    }

    /** Rows whose floor is missing or lies more than 3 below the deck get bridged. */
    boolean[] bridged(Terrain terrain, BlockPos pos, Rotation rot, int[] t) {
        boolean[] b = new boolean[length];
        if (terrain == null || plaza() || kind.equals("end")) return b;
        for (int i = 0; i < length; i++) {
            var w = world(pos, rot, cx(), D + rowY(t[i]), i);
            int f = terrain.floorUnder(w.getX(), w.getZ(), w.getY());
            // A row is bridged when there is no floor in range, or when the floor is more than 3
            // blocks below the deck.
            b[i] = f == NONE || w.getY() - f > 3;
        }
        return b;
    }

    /**
     * Fills down one column until it meets solid ground; returns the number of blocks
     * placed.
     */
    public static int fillToGround(WorldGenLevel level, BoundingBox chunk, BlockPos w,
                                   BlockState fill) {
        return new Placer(level, chunk, null, null).down(w, fill);
    }

    /** Placement state for one piece: level, chunk bounds, style and optional repaint centre. */
    record Placer(WorldGenLevel level, BoundingBox chunk, RoadStyle style, BlockPos paint) {
        void set(BlockPos p, BlockState s) {
            // A null state means there is nothing to place. Posts use this for a missing cap.
            if (s == null) return;
            // Orthodox roads are repainted relative to the town's style centre.
            if (paint != null) {
                BlockState to = CityStyle.ALLIANCE.repaint(s,
                    p.getX() - paint.getX(), p.getZ() - paint.getZ());
                if (to != null) s = to;
            }
            // Blocks are written only inside the current chunk's box. Flag 2 sends the change to
            // clients without updating neighbours.
            if (s != null && chunk.isInside(p)) level.setBlock(p, s, 2);
        }

        /** Clears headroom above the deck. Past the clear height it stops at air (or
         *  anywhere when not cutting), sealing a fluid found there with fill. */
        void carve(BlockPos w, int clear, boolean cutting) {
            for (int dy = 1; dy <= 14; dy++) {
                BlockPos q = w.above(dy);
                BlockState s = level.getBlockState(q);
                // Above the clear height, carving stops at the first air block, or at once when
                // not cutting. A fluid there is sealed, so it cannot pour onto the deck.
                if (dy > clear && (!cutting || s.isAir())) {
                    if (!s.getFluidState().isEmpty()) set(q, style.fill);
                    return;
                }
                if (!s.isAir()) set(q, Blocks.AIR.defaultBlockState());
            }
        }

        /** Fills under a slab when the block below is not a full block. */
        void under(BlockPos w, BlockState fill) {
            BlockPos q = w.below();
            if (!level.getBlockState(q).isCollisionShapeFullBlock(level, q)) set(q, fill);
        }

        int down(BlockPos w, BlockState fill) {
            int d = 0;
            var q = w.mutable().move(0, -1, 0);
            // The loop stops at the level's minimum Y, so it cannot run forever over void.
            while (q.getY() > level.getMinY()) {
                BlockState s = level.getBlockState(q);
                // A non-terrain block counts as ground only when it rests on more ground. Loose
                // debris one block thick is filled through.
                if (ground(s)
                        // Stop at terrain, or at ground resting on more ground.
                        && (CityGround.terrain(s) || ground(level.getBlockState(q.below())))) break;
                set(q, fill);
                d++;
                q.move(0, -1, 0);
            }
            return d;
        }

        /** Solid, dry, not replaceable, and neither leaves nor pointed dripstone. */
        static boolean ground(BlockState s) {
            return !s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced()
                    && !s.is(BlockTags.LEAVES) && !s.is(Blocks.POINTED_DRIPSTONE);
        }

        /** Number of blocks below w before real ground. */
        int depth(BlockPos w) {
            int d = 0;
            var q = w.mutable().move(0, -1, 0);
            while (q.getY() > level.getMinY()) {
                BlockState s = level.getBlockState(q);
                if (ground(s)
                        // Stop at terrain, or at ground resting on more ground.
                        && (CityGround.terrain(s) || ground(level.getBlockState(q.below())))) break;
                d++;
                q.move(0, -1, 0);
            }
            return d;
        }

        /** Drops a pillar down to real ground. */
        void pier(BlockPos w, BlockState pillar) {
            int d = depth(w);
            // The foot block lies just below the measured gap. It is passed to the course choice,
            // so the pillar can match the ground it stands on.
            BlockState foot = level.getBlockState(w.below(d + 1));
            for (int k = 1; k <= d; k++) {
                BlockPos q = w.below(k);
                set(q, FoundationProcessor.course(pillar, q, d - k, foot));
            }
        }

        /**
         * Builds a footing of {@code height} rows up from the ground, only where the drop
         * below w is deeper than {@code hang}.
         */
        void footing(BlockPos w, int height, BlockState body, int hang) {
            int d = depth(w);
            if (d <= hang) return;
            BlockState foot = level.getBlockState(w.below(d + 1));
            for (int k = 0; k < height; k++) {
                // Rows are counted up from the lowest air block: k = 0 sits just above the ground.
                BlockPos q = w.below(d - k);
                set(q, FoundationProcessor.course(body, q, k, foot));
            }
        }

        /** A post: {@code up} blocks of body, capped by top. */
        void post(BlockPos w, BlockState body, int up, BlockState top) {
            for (int d = 1; d <= up; d++) set(w.above(d), body);
            set(w.above(up + 1), top);
        }
    }

    /** The road's palette, resolved from {@link RoadStyles}. */
    record RoadStyle(BlockState[] paved, BlockState[] kerb, BlockState[] shoulder,
                     BlockState pavedSlab, BlockState kerbSlab, BlockState fill,
                     BlockState pillar, BlockState railing, BlockState post, BlockState lantern,
                     BlockState banner, BlockState parapet) {
        static final net.minecraft.resources.Identifier CULT =
                net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "village/cult");
        static final net.minecraft.resources.Identifier NETHER =
                net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "village/nether");

        static RoadStyle of(net.minecraft.core.RegistryAccess access, boolean nether) {
            RoadStyles.Snapshot styles = RoadStyles.of(access);
            RoadStyles.Palette p = styles.byId(nether ? NETHER : CULT, RoadTier.ROAD);
            // When the named palette is missing, the palette at the origin is used instead.
            if (p == null) p = styles.at(0, 0, 0, RoadTier.ROAD);
            BlockState[] shoulder = p.shoulder.length > 0 ? p.shoulder : p.edging;
            return new RoadStyle(p.deck, p.edging, shoulder, p.slab[0], p.edgingSlab,
                    p.footing, p.pier, p.railing,
                    p.post != null ? p.post : p.railing,
                    p.light != null ? p.light : Blocks.LANTERN.defaultBlockState(),
                    p.banner != null ? p.banner : Blocks.AIR.defaultBlockState(),
                    p.parapet);
        }

        /** Cheap stable per-block variety: the road weathers instead of tiling. */
        BlockState pick(BlockState[] states, BlockPos p) {
            // The hash of the position picks the variant, so the same block always prints the same
            // choice regardless of chunk order.
            return states[Math.floorMod(
                    (int) (Mth.getSeed(p.getX(), p.getY(), p.getZ()) >> 16), states.length)];
        }

        /** Slab for a half-height row: the kerb slab on the kerb, else the deck slab. */
        BlockState slab(boolean edge) {
            return edge ? kerbSlab : pavedSlab;
        }

        /** Gutter rail that connects to BOTH neighbouring balusters (ahead/behind
         *  along the direction of placement), so the run reads as one rail. */
        BlockState rail(Direction ahead) {
            return railing.setValue(net.minecraft.world.level.block.CrossCollisionBlock
                    .PROPERTY_BY_DIRECTION.get(ahead), true)
                    .setValue(net.minecraft.world.level.block.CrossCollisionBlock
                            .PROPERTY_BY_DIRECTION.get(ahead.getOpposite()), true);
        }
    }

    @Override
    public boolean place(StructureTemplateManager m, WorldGenLevel level,
                         StructureManager sm, ChunkGenerator generator, BlockPos pos, BlockPos ref,
                         Rotation rot, BoundingBox chunk, RandomSource random, LiquidSettings liquids,
                         boolean keepJigsaws) {
        // A pinned test sampler takes precedence over the level's own one.
        RandomState state = TEST_STATE.get() != null ? TEST_STATE.get()
            : level.getLevel().getChunkSource().randomState();
        Terrain terrain = plaza() || kind.equals("end") ? null
            : terrain(generator, state, level);
        // Prefetch, grade and bridged run in the same order as in getShuffledJigsawBlocks. That
        // way the printed rows match where the jigsaws were placed.
        prefetch(terrain, pos, rot);     // one batch for grade() + spans()
        int[] t = grade(terrain, pos, rot);
        boolean[] bridge = bridged(terrain, pos, rot, t);
        List<RoadStructures.Span> spans = spans(terrain, pos, rot, t, bridge);
        RoadStyle style = RoadStyle.of(level.registryAccess(), nether);
        Placer p = new Placer(level, chunk, style, orthodox
            ? com.syrobex.murimcraft.village.town.OrthodoxTowns.styleCentre(
                level.getSeed(), pos) : null);
        Direction ahead = rot.rotate(Direction.SOUTH);
        int n = sizeX();
        int c = cx();
        for (int i = 0; i < length; i++) {
            // Odd rows are half-height; rows next to a height change carry no furniture.
            boolean half = (t[i] & 1) != 0;
            boolean up = i > 0 && t[i] != t[i - 1];
            boolean down = i + 1 < length && t[i + 1] != t[i];
            for (int x = 0; x < n; x++) {
                int ring = plaza() ? Math.min(Math.min(x, i), Math.min(n - 1 - x, length - 1 - i))
                    : Math.min(x, n - 1 - x);
                boolean shoulder = ring == 0, kerb = ring == 1;
                // On slab rows the shoulder drops one block, so it sits level with the full block
                // under the slab.
                var w = world(pos, rot, x, D + rowY(t[i]) - (half && shoulder ? 1 : 0), i);
                // Shoulders are skipped over bridges, so railings stand on the kerb edge.
                if (!chunk.isInside(w.getX(), chunk.minY(), w.getZ()) || (shoulder && bridge[i])) continue;
                // Shoulders clear 3 blocks of headroom, the deck 5; nether roads never cut into rock.
                p.carve(w, shoulder ? 3 : 5, !nether);
                BlockState surface = half && !shoulder ? style.slab(kerb)
                    : style.pick(shoulder ? style.shoulder : kerb ? style.kerb : style.paved, w);
                // Half-height rows print slabs with fill underneath.
                if (half && !shoulder) p.under(w, style.fill);
                p.set(w, surface);
                if (bridge[i]) {
                    // Pier or arch under bridged rows, railings on the kerbs.
                    underBridge(p, w, spanAt(spans, i), i);
                    if (kerb) p.set(w.above(), style.rail(ahead));
                } else {
                    p.down(w, style.fill);
                }
                if (nether && shoulder && !plaza()) p.set(w.above(), style.parapet);
                // Furniture goes only on whole-height rows with no height change on either side
                // and no bridge.
                if (half || up || down || bridge[i]) continue;
                if (kind.equals("straight") || kind.equals("ramp")) {
                    // Lamp posts on one kerb, banner posts on the other.
                    if (kerb && x == 1 && i % 8 == 4) p.post(w, style.post, 2, style.lantern);
                    if (kerb && x == n - 2 && i % 8 == 0 && i > 0) p.post(w, style.post, 3, style.banner);
                } else if (kind.equals("end") && i == length - 1 && Math.abs(x - c) <= 1) {
                    // Dead end: a lantern post flanked by candles.
                    if (x == c) p.post(w, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(),
                        1, null);
                    if (x == c) p.post(w.above(), Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState(),
                        1, style.lantern);
                    else p.set(w.above(), Blocks.DYED_CANDLE.red().defaultBlockState()
                        .setValue(net.minecraft.world.level.block.CandleBlock.CANDLES, 3)
                        .setValue(net.minecraft.world.level.block.CandleBlock.LIT, true));
                } else if (plaza()) {
                    // Plaza: campfire at the centre, slabs around it, lantern posts at the corners.
                    int dx = Math.abs(x - c), dz = Math.abs(i - c);
                    // dx and dz measure from the centre cell, which is (c, c) because plazas are
                    // square.
                    if (dx == 0 && dz == 0) p.post(w, Blocks.CHISELED_POLISHED_BLACKSTONE
                        .defaultBlockState(), 1, Blocks.SOUL_CAMPFIRE.defaultBlockState());
                    else if (dx <= 1 && dz <= 1) p.set(w.above(),
                        Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState());
                    else if (dx == 3 && dz == 3 && length >= 9)
                        p.post(w, style.post, 2, style.lantern);
                }
            }
        }
        batter(p, pos, rot, t, bridge);
        return true;
    }

    /** Tier whose bridge dimensions the road uses. */
    static final RoadTier BRIDGE = RoadTier.STONE;
    static final int HANG = 8;
    static final int STEP = 3;
    static final int STEPS = 3;

    /** Groups runs of bridged rows into spans with their pier positions. */
    List<RoadStructures.Span> spans(Terrain terrain, BlockPos pos, Rotation rot,
                                   int[] t, boolean[] bridge) {
        List<RoadStructures.Span> out = new ArrayList<>();
        for (int i = 0; i < length; ) {
            if (!bridge[i]) { i++; continue; }
            int a = i;
            while (i < length && bridge[i]) i++;
            int b = i - 1;
            // Deep gaps become viaducts with thicker, wider-spaced piers.
            int top = 0;
            for (int k = a; k <= b; k++) {
                var w = world(pos, rot, cx(), D + rowY(t[k]), k);
                int f = terrain == null ? NONE
                    : terrain.floorUnder(w.getX(), w.getZ(), w.getY());
                // A void floor counts as D+1, which makes the span a viaduct.
                top = Math.max(top, f == NONE ? D + 1 : w.getY() - f);
            }
            // A viaduct is a span whose deepest drop is more than D (8) blocks.
            boolean viaduct = top > D;
            int thick = RoadStructures.pierThickness(BRIDGE) + (viaduct ? 2 : 0);
            int spacing = viaduct ? RoadStructures.pierSpacing(BRIDGE) * 3 / 2
                : RoadStructures.pierSpacing(BRIDGE);
            // The span reaches one unbridged row past each end, where one exists, so the piers
            // land on solid approach rows.
            int from = a > 0 ? a - 1 : a, to = b < length - 1 ? b + 1 : b;
            List<Integer> piers = new ArrayList<>();
            // A span touching row 0 or the last row has a pier there, because the neighbouring
            // piece may not support it.
            if (a == 0) piers.add(0);         // pier at the start when the span begins at row 0
            for (int c : RoadStructures.piers(from, to, spacing, 1.0))
                if (!piers.contains(c)) piers.add(c);
            if (b == length - 1 && !piers.contains(length - 1)) piers.add(length - 1);
            out.add(new RoadStructures.Span(from, to, 0, false,
                piers.stream().mapToInt(Integer::intValue).sorted().toArray(), thick));
        }
        return out;
    }

    static RoadStructures.@Nullable Span spanAt(List<RoadStructures.Span> spans, int i) {
        for (var s : spans) if (i >= s.from() && i <= s.to()) return s;
        return null;
    }

    /** Bridging column i: pier or arch from its span's analysis. */
    static void underBridge(Placer p, BlockPos w, RoadStructures.@Nullable Span sp, int i) {
        if (sp != null && !sp.pier(i)) {
            int arch = RoadStructures.arch(sp, i, BRIDGE);
            // Arch stones fill down from below the deck until they reach ground or the arch depth.
            for (int d = 1; d < arch; d++) {
                BlockPos q = w.below(d);
                BlockState s = p.level().getBlockState(q);
                if (Placer.ground(s)) break;
                p.set(q, FoundationProcessor.course(p.style().pillar, q, 99, Blocks.AIR.defaultBlockState()));
            }
            int foot = RoadStructures.footing(sp, i, BRIDGE);
            // A footing is built only where the drop is deeper than D.
            if (foot > 0) p.footing(w, foot, p.style().pillar, D);
        } else p.pier(w, p.style().pillar);
    }

    /** Steps fill out and down from the shoulders of every unbridged row. */
    void batter(Placer p, BlockPos pos, Rotation rot, int[] t, boolean[] bridge) {
        int n = sizeX();
        for (int i = 0; i < length; i++) {
            if (bridge[i]) continue;
            // Batter starts at the shoulder's printed height, one block lower on slab rows.
            int y = D + rowY(t[i]) - ((t[i] & 1) != 0 ? 1 : 0);
            for (int x : new int[] {0, n - 1})
                step(p, world(pos, rot, x, y, i), rot.rotate(x == 0 ? Direction.WEST : Direction.EAST));
            // Plazas also batter their first and last rows.
            if (plaza() && (i == 0 || i == length - 1))
                for (int x = 0; x < n; x++)
                    step(p, world(pos, rot, x, y, i), rot.rotate(i == 0 ? Direction.NORTH : Direction.SOUTH));
        }
    }

    private static void step(Placer p, BlockPos shoulder, Direction out) {
        for (int k = 1; k <= 3; k++) {
            // Each step goes one block out and three down. k = 1, 2, 3 gives offsets (1,-3),
            // (2,-6) and (3,-9).
            var c = shoulder.relative(out, k).below(3 * k);
            // Cells outside the chunk are skipped rather than ending the batter, so farther steps
            // that fall inside are still placed.
            if (!p.chunk().isInside(c) || c.getY() <= p.level().getMinY()) continue;
            BlockState at = p.level().getBlockState(c);
            if (Placer.ground(at)) return;     // reached ground
            p.set(c, p.style().fill);
            p.down(c, p.style().fill);
        }
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return MurimRoads.ROAD.get();
    }

    @Override
    public String toString() {
        return "Road[" + kind + " " + length + (nether ? " nether" : "") + "]";
    }
}
