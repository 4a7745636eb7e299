package com.syrobex.murimcraft.aftermath;

import com.syrobex.murimcraft.BlockMotion;
import com.syrobex.murimcraft.data.Aftermath;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.fx.PlumCrest;
import com.syrobex.murimcraft.net.Broadcast;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side ground marks left by techniques and impacts: cracks, trenches, craters, scorch, frost,
 * crests, cut lines, imprints and petals. Real block changes pass the break event and the admin cap;
 * otherwise only a client-side decal is broadcast.
 */
public final class MurimAftermath {

    /** Cracked variants used for edges and rims instead of carving. */
    private static final java.util.Map<Block, Block> CRACKED = java.util.Map.of(
            Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS,
            Blocks.DEEPSLATE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS,
            Blocks.DEEPSLATE_TILES, Blocks.CRACKED_DEEPSLATE_TILES,
            Blocks.NETHER_BRICKS, Blocks.CRACKED_NETHER_BRICKS,
            Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS,
            Blocks.INFESTED_STONE_BRICKS, Blocks.INFESTED_CRACKED_STONE_BRICKS);

    /** What one application did: the resolved mode, the touched footprint and the number of blocks
     *  actually changed. */
    public record Result(Aftermath.Mode mode, List<BlockPos> footprint, int changed) {}

    /** A test-only recorder of block changes; unset in production. */
    public interface Journal {
        void changed(ServerLevel level, BlockPos pos, BlockState old);
    }

    private static volatile @Nullable Journal testJournal;

    public static void journalForTest(@Nullable Journal j) { testJournal = j; }

    /** Report one committed block change to the test journal, if any. */
    private static void journal(ServerLevel level, BlockPos pos, BlockState old) {
        // The field is read once, so a concurrent reset can't null it between the check and the
        // call.
        Journal j = testJournal;
        if (j != null) j.changed(level, pos.immutable(), old);
    }

    private MurimAftermath() {}

    /** The length used when neither the aftermath nor the technique gives one. */
    static final float DEFAULT_LENGTH = 8.0F;

    /** Never keep a decal longer than this (10 minutes). */
    static final int DECAL_MAX_SECONDS = 600;

    /** Default decal life, and the cap when blocks were really changed or the mode is not decal-only. */
    static final int MARK_SECONDS = 60;

    /** Register the per-level tick that restores expired temporary changes. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            Level current = e.getLevel();
            if (current instanceof ServerLevel l) {
                long t0 = com.syrobex.murimcraft.perf.TickTimings.open();
                AftermathRestore.get(l).tick(l);
                com.syrobex.murimcraft.perf.TickTimings.close(
                        com.syrobex.murimcraft.perf.Section.OTHER, t0);
            }
        });
    }

    /**
     * Resolve a technique's aftermath (its own, else a generic one by archetype) and apply it from
     * {@code origin} toward {@code dir}. When the aftermath has no length, the technique's
     * {@code "length"} (else {@code "range"}) param is used.
     */
    public static Optional<Result> apply(ServerLevel level, Identifier technique, @Nullable SwordTier tier,
                                         Vec3 origin, Vec3 dir, @Nullable Entity caster, boolean finisher, long seed) {
        return apply(level, technique, tier, origin, dir, caster, finisher, seed, null);
    }

    /** As {@link #apply}, with {@code keep} filtering the final plan block by block. */
    public static Optional<Result> apply(ServerLevel level, Identifier technique, @Nullable SwordTier tier,
                                         Vec3 origin, Vec3 dir, @Nullable Entity caster, boolean finisher, long seed,
                                         java.util.function.@Nullable Predicate<BlockPos> keep) {
        com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.Technique> tiered =
                com.syrobex.murimcraft.compose.Moves.technique(level.registryAccess(), technique);
        var t = tiered == null ? null : tiered.at(tier);
        if (t == null) return Optional.empty();
        Optional<Aftermath> data = t.aftermath()
                .map(h -> h.value().at(tier))
                .or(() -> generic(level, t, caster));
        return data.map(a -> {
            // A missing "length" falls back to "range", then to 8.
            float reach = t.params().getOrDefault("length", t.params().getOrDefault("range", DEFAULT_LENGTH));
            // Only the length is replaced; every other aftermath field is carried over unchanged.
            return apply(level, a.length() > 0 ? a : new Aftermath(a.trace(), a.width(), a.depth(),
                    reach, a.radius(), a.chance(), a.permanence(), a.finisherPermanent()), origin, dir,
                    caster, finisher, seed, technique, keep);
        });
    }

    /**
     * Generic marks for techniques without their own aftermath, picked by archetype: martial forms
     * leave nothing, and marks are only left while environment damage is active for the caster.
     */
    private static Optional<Aftermath> generic(ServerLevel level, Technique t, @Nullable Entity caster) {
        // Generic marks need a server player caster; a null or non-player caster leaves none.
        if (!(caster instanceof ServerPlayer sp)
                || t.kind() == com.syrobex.murimcraft.data.Technique.Kind.MARTIAL_FORM
                || !EnvironmentDamage.active(sp)) return Optional.empty();
        String id = switch (t.archetype()) {
            case STRIKE -> "generic_strike";
            case WAVE -> "generic_wave";
            case FAN -> "generic_fan";
            case BURST -> "generic_burst";
            default -> null;
        };
        return id == null ? Optional.empty() : aftermath(level, id);
    }

    private static Optional<Aftermath> aftermath(ServerLevel level, String id) {
        var a = level.registryAccess().lookupOrThrow(MurimRegistries.AFTERMATH)
                .getValue(Identifier.fromNamespaceAndPath("murimcraft", id));
        return java.util.Optional.ofNullable(a).map(x -> x.at(null));
    }

    /** The impact shapes {@link #impact} stamps, each with its generic aftermath id. */
    public enum ImpactShape {
        /** Open palm: a handprint. */
        PALM("generic_palm_impact"),
        /** Blade edge: a narrow cut along the cut axis. */
        SLASH("generic_slash_impact"),
        /** Tip: a small hole. */
        POINT("generic_point_impact"),
        /** Blunt contact: a round dent. */
        BLUNT("generic_impact");

        final String aftermath;
        ImpactShape(String aftermath) { this.aftermath = aftermath; }
    }

    /**
     * An impact on a block face. Palm and blunt hits on a floor go through {@link #apply}; everything
     * else is stamped into the struck face by {@link #stamp}. Nothing happens unless environment damage
     * is active for the caster and blocks may be changed in this level.
     */
    public static Optional<Result> impact(ServerLevel level, Identifier technique, @Nullable SwordTier tier,
                                          Vec3 at, Vec3 dir, Direction face, ImpactShape shape, float width,
                                          float tilt, @Nullable Entity caster, long seed) {
        if (!(caster instanceof ServerPlayer sp) || !EnvironmentDamage.active(sp) || !allowed(level)) {
            return Optional.empty();
        }
        // If the shape's own aftermath is not registered, the blunt one is used.
        return aftermath(level, shape.aftermath).or(() -> aftermath(level, ImpactShape.BLUNT.aftermath))
                .map(a -> {
                    // Only palm and blunt hits on a floor go through the trace path. Every other
                    // shape or face is stamped, including a floor reached from below, which
                    // reports DOWN.
                    if (face == Direction.UP && (shape == ImpactShape.PALM || shape == ImpactShape.BLUNT)) {
                        // Imprints are placed ahead of their origin, so move the origin back to keep
                        // the print centred on the contact point.
                        Vec3 origin = at;
                        if (a.trace() == Aftermath.Trace.IMPRINT) {
                            Vec3 flat = new Vec3(dir.x, 0, dir.z);
                            // A straight-up or straight-down direction has no horizontal part, so
                            // +Z is used instead.
                            Vec3 d = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
                            // This matches imprint, which centres the print 1.5 + r ahead of its
                            // origin. For r = 2 the origin moves back 3.5 blocks.
                            origin = at.subtract(d.scale(1.5 + (a.radius() > 0 ? a.radius() : 2.0F)));
                        }
                        return apply(level, a, origin, dir, caster, false, seed, technique);
                    }
                    return stamp(level, a, shape, at, dir, face, width, tilt, caster, seed, technique);
                });
    }

    /** Stamp a shape mask into a face. On horizontal faces the frame is the flattened direction and its
     *  side; on walls it is height and the wall's horizontal axis. Positive mask cells are carved into
     *  the surface, negative ones are cracked. */
    static Result stamp(ServerLevel level, Aftermath a, ImpactShape shape, Vec3 at, Vec3 dir, Direction face,
                        float width, float tilt, @Nullable Entity caster, long seed, @Nullable Identifier technique) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        Vec3 fwd = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        float r = a.radius() > 0 ? a.radius() : 2.0F;
        float half = Math.max(1.5F, width);
        Vec3 axis = com.syrobex.murimcraft.fx.CarrierMark.axis(dir, tilt);
        int depth = Math.max(1, Math.round(a.depth()));
        int ext = Mth.ceil(switch (shape) {
            case PALM -> 1.7F * r;
            case SLASH -> half + 1.0F;
            case POINT -> 2.0F;
            case BLUNT -> r + 1.0F;
        });
        java.util.Map<BlockPos, BlockState> plan = new java.util.LinkedHashMap<>();
        java.util.Map<BlockPos, BlockState> edges = new java.util.LinkedHashMap<>();
        java.util.Set<BlockPos> footprint = new java.util.LinkedHashSet<>();
        if (face.getAxis() == Direction.Axis.Y) {
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            // The 0.01 nudge puts a contact point lying exactly on a block top into the block
            // below it, not the air above it.
            int y = net.minecraft.util.Mth.floor(at.y - 0.01);
            for (int dx = -ext; dx <= ext; dx++) for (int dz = -ext; dz <= ext; dz++) {
                int x = net.minecraft.util.Mth.floor(at.x) + dx, z = net.minecraft.util.Mth.floor(at.z) + dz;
                double qx = x + 0.5 - at.x, qz = z + 0.5 - at.z;
                double s = qx * fwd.x + qz * fwd.z, t = qx * side.x + qz * side.z;
                int m = shape == ImpactShape.SLASH
                        ? slash(s, t, axis.dot(fwd), axis.dot(side), half) : mask(shape, s, t, r, half);
                // The surface search starts one below the struck block's row and reaches from y +
                // 1 down to y − 4.
                BlockPos top = m == 0 ? null : surface(level, x, z, y - 1);
                if (top == null) continue;
                footprint.add(top);
                if (m > 0) for (int k = 0; k < cut(shape, m, depth); k++)
                    plan.put(top.below(k), Blocks.AIR.defaultBlockState());
                else edges.putIfAbsent(top, crack(level.getBlockState(top)));
            }
        } else {
            BlockPos n = new BlockPos(face.getStepX(), 0, face.getStepZ());
            BlockPos along = new BlockPos(-face.getStepZ(), 0, face.getStepX());
            double axisUp = axis.y, axisAlong = axis.x * along.getX() + axis.z * along.getZ();
            // The struck block sits half a block behind the contact point, against the face
            // normal.
            BlockPos struck = BlockPos.containing(at.subtract(face.getStepX() * 0.5, 0, face.getStepZ() * 0.5));
            for (int i = -ext; i <= ext; i++) for (int j = -ext; j <= ext; j++) {
                BlockPos cell = struck.offset(along.getX() * j, i, along.getZ() * j);
                double s = cell.getY() + 0.5 - at.y;
                double t = (cell.getX() + 0.5 - at.x) * along.getX() + (cell.getZ() + 0.5 - at.z) * along.getZ();
                int m = shape == ImpactShape.SLASH
                        ? slash(s, t, axisUp, axisAlong, half) : mask(shape, s, t, r, half);
                if (m == 0) continue;
                // Find the exposed motion-blocking block near this cell: solid itself, with the cell in
                // front of it (along the face normal) not solid.
                BlockPos solid = null;
                // The cell itself is tried first, then one block deeper into the wall, then one
                // block out toward the face, so uneven walls still get marked.
                for (int k : new int[] {0, 1, -1}) {
                    BlockPos q = cell.offset(-n.getX() * k, 0, -n.getZ() * k);
                    if (BlockMotion.blocksMotion(level.getBlockState(q))
                            && !BlockMotion.blocksMotion(level.getBlockState(q.offset(n)))) { solid = q; break; }
                }
                if (solid == null) continue;
                footprint.add(solid);
                // The carve goes into the wall, against the face normal, from the exposed block.
                if (m > 0) for (int k = 0; k < cut(shape, m, depth); k++)
                    plan.put(solid.offset(-n.getX() * k, 0, -n.getZ() * k), Blocks.AIR.defaultBlockState());
                else edges.putIfAbsent(solid, crack(level.getBlockState(solid)));
            }
        }
        // Edges are merged after the carve with putIfAbsent, so a cell that is both carved and
        // cracked is carved.
        edges.forEach(plan::putIfAbsent);
        Aftermath.Mode mode = PersistentDamage.resolve(level, a.permanence().mode(), caster, technique);
        List<BlockPos> all = List.copyOf(footprint);
        // The footprint is still reported when nothing may change, so callers can draw the mark.
        if (mode == Aftermath.Mode.DECAL || !allowed(level)) return new Result(mode, all, 0);
        int changed = change(level, a, mode, plan, caster);
        return new Result(mode, all, changed);
    }

    /** Impact mask at local frame coords {@code s}, {@code t}: 2 deep carve, 1 carve, 0 untouched,
     *  −1 cracked edge. */
    static int mask(ImpactShape shape, double s, double t, float r, float half) {
        return switch (shape) {
            // The palm is shifted 0.3 radii along s so that the fingers, not the heel, reach past
            // the contact point.
            case PALM -> palm(s / r + 0.3, t / r) ? 1 : 0;
            case SLASH -> Math.abs(s) <= 0.5 && Math.abs(t) <= half
                    ? (Math.abs(t) <= half * 0.6 ? 2 : 1)
                    : (Math.abs(s) <= 1.3 && Math.abs(t) <= half + 0.5 ? -1 : 0);
            // The point core is a radius of 0.6 (0.36 = 0.6²) and is cracked out to 1.5 (2.25 =
            // 1.5²).
            case POINT -> s * s + t * t <= 0.36 ? 2 : s * s + t * t <= 2.25 ? -1 : 0;
            case BLUNT -> {
                double d = Math.hypot(s, t);
                // For r = 2, a deep carve runs under distance 1, a carve under 2 and cracks under
                // 3.
                yield d < r * 0.5 ? 2 : d < r ? 1 : (d < r + 1.0F ? -1 : 0);
            }
        };
    }

    /** Slash mask along an arbitrary cut axis ({@code as}, {@code at_}); a near-zero axis falls back
     *  to the {@code t} direction. */
    static int slash(double s, double t, double as, double at_, float half) {
        double len = Math.hypot(as, at_);
        // An axis shorter than 0.2 is taken as no axis, and the cut runs along t.
        if (len < 0.2) { as = 0; at_ = 1; len = 1; }
        as /= len; at_ /= len;
        double u = s * as + t * at_, w = t * as - s * at_;
        // Diagonal cuts cover more cells, so the cut's thickness is scaled by the axis' spread.
        double thick = 0.5 * (Math.abs(as) + Math.abs(at_));
        // The rotated coordinates are fed to the straight SLASH mask with w scaled so its
        // half-block core matches the thickness; r is unused by SLASH.
        return mask(ImpactShape.SLASH, w * 0.5 / thick, u, 0, half);
    }

    /** Carve depth for one mask cell: palms use the full depth, deep cells at least the depth (points
     *  at least 2), everything else one block. */
    private static int cut(ImpactShape shape, int m, int depth) {
        // A palm mask only yields 1, so the palm carves to the full depth everywhere.
        if (shape == ImpactShape.PALM) return depth;
        if (m >= 2) return Math.max(depth, shape == ImpactShape.POINT ? 2 : 1);
        return 1;
    }

    /** Applies an aftermath by its trace. */
    public static Result apply(ServerLevel level, Aftermath a, Vec3 origin, Vec3 dir,
                               @Nullable Entity caster, boolean finisher, long seed) {
        return apply(level, a, origin, dir, caster, finisher, seed, null);
    }

    /** As above, with the technique passed on for resolving the permanence. */
    public static Result apply(ServerLevel level, Aftermath a, Vec3 origin, Vec3 dir,
                               @Nullable Entity caster, boolean finisher, long seed,
                               @Nullable Identifier technique) {
        return apply(level, a, origin, dir, caster, finisher, seed, technique, null);
    }

    /** As above, with a final {@code keep} filter: rejected blocks leave both the plan and the
     *  footprint. */
    public static Result apply(ServerLevel level, Aftermath a, Vec3 origin, Vec3 dir,
                               @Nullable Entity caster, boolean finisher, long seed,
                               @Nullable Identifier technique,
                               java.util.function.@Nullable Predicate<BlockPos> keep) {
        RandomSource rng = RandomSource.create(seed);
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        Vec3 d = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        java.util.Map<BlockPos, BlockState> plan = new java.util.LinkedHashMap<>();
        java.util.Set<BlockPos> surface = new java.util.LinkedHashSet<>();
        float r = Math.max(1.0F, Math.max(a.radius(), a.width()));
        // The noise seed is kept apart from the shape rng seed, so noise patches don't follow the
        // same sequence as the shape.
        PerlinNoise noise = new PerlinNoise(RandomSource.create(seed ^ 0x5deece66dL));

        switch (a.trace()) {
            case PETALS -> petals(level, a, origin, rng, seed, plan);
            case TRENCH -> trench(level, a, origin, d, rng, plan);
            case CRATER -> crater(level, Math.max(1.0F, a.radius()), origin, rng, plan);
            case CRACKS -> disc(level, r, origin, (top, dist) ->
                    plan.putIfAbsent(top, crack(level.getBlockState(top))));
            case SCORCH -> disc(level, r, origin, (top, dist) -> {
                surface.add(top);
                if (patch(noise, top.subtract(BlockPos.containing(origin)), dist / r) > 0.5
                        && soil(level.getBlockState(top)))
                    plan.put(top, Blocks.COARSE_DIRT.defaultBlockState());
            });
            case FROST -> disc(level, r, origin, (top, dist) -> {
                surface.add(top);
                BlockState snow = Blocks.SNOW.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.SnowLayerBlock.LAYERS,
                                patch(noise, top.subtract(BlockPos.containing(origin)), dist / r) > 0.75 ? 2 : 1);
                if (patch(noise, top.subtract(BlockPos.containing(origin)), dist / r) > 0.45
                        && level.getBlockState(top.above()).isAir() && snow.canSurvive(level, top.above()))
                    plan.put(top.above(), snow);
            });
            case CREST -> crest(level, a, origin, d, rng, plan);
            case CUT_LINES, CUT_PLANE -> cutLines(level, a, origin, d, rng, plan, surface);
            case IMPRINT -> imprint(level, a, origin, d, plan, surface);
            // These traces change no blocks; they only fill the footprint for the decal, one block
            // wider than r.
            case NEEDLE_HOLES, DUST_RING -> disc(level, r + 1.0F, origin, (top, dist) -> surface.add(top));
            default -> { }
        }

        if (keep != null) {
            // Filtering runs before the footprint is built, so rejected blocks are neither changed
            // nor shown.
            plan.keySet().removeIf(keep.negate());
            surface.removeIf(keep.negate());
        }
        Aftermath.Mode mode = PersistentDamage.resolve(level,
                a.trace() == Aftermath.Trace.PETALS || (finisher && a.finisherPermanent())
                        ? Aftermath.Mode.PERMANENT : a.permanence().mode(), caster, technique);
        java.util.Set<BlockPos> all = new java.util.LinkedHashSet<>(surface);
        all.addAll(plan.keySet());
        List<BlockPos> footprint = List.copyOf(all);

        if (mode == Aftermath.Mode.DECAL || !allowed(level)) {
            decal(level, a, origin, d, seed, footprint, mode, 0);
            return new Result(mode, footprint, 0);
        }
        int changed = change(level, a, mode, plan, caster);
        decal(level, a, origin, d, seed, footprint, mode, changed);
        return new Result(mode, footprint, changed);
    }

    /**
     * Remove the given blocks with a technique's aftermath permanence. Only non-air blocks with a
     * hardness in [0, 50) are taken. Returns the number of blocks actually changed.
     */
    public static int cut(ServerLevel level, Identifier technique, @Nullable SwordTier tier,
                          java.util.Collection<BlockPos> blocks, @Nullable Entity caster, boolean finisher) {
        var tiered = com.syrobex.murimcraft.compose.Moves.technique(level.registryAccess(), technique);
        var t = tiered == null ? null : tiered.at(tier);
        if (t == null || t.aftermath().isEmpty()) return 0;
        Aftermath a = t.aftermath().get().value().at(tier);
        Aftermath.Mode mode = PersistentDamage.resolve(level,
                finisher && a.finisherPermanent() ? Aftermath.Mode.PERMANENT : a.permanence().mode(),
                caster, technique);
        if (mode == Aftermath.Mode.DECAL || !allowed(level)) return 0;
        java.util.Map<BlockPos, BlockState> plan = new java.util.LinkedHashMap<>();
        for (BlockPos pos : blocks) {
            var s = level.getBlockState(pos);
            float hardness = s.getDestroySpeed(level, pos);
            if (!s.isAir() && hardness >= 0 && hardness < 50)
                plan.put(pos, Blocks.AIR.defaultBlockState());
        }
        return change(level, a, mode, plan, caster);
    }

    /** Clear the given blocks to air under a block damage mode; temporary changes are restored after
     *  {@code restoreSeconds}. Returns the number of blocks actually changed. */
    public static int blast(ServerLevel level, Collection<BlockPos> blocks, BlockDamageMode mode,
                            @Nullable Entity caster, int restoreSeconds) {
        if (mode == BlockDamageMode.NONE) return 0;
        // Only TEMPORARY mode records changes for the restore tick; other modes leave them in
        // place.
        AftermathRestore store = mode == BlockDamageMode.TEMPORARY ? AftermathRestore.get(level) : null;
        Player breaker = caster instanceof ServerPlayer sp ? sp : FakePlayerFactory.getMinecraft(level);
        // Restore time is in ticks: restoreSeconds × 20, so 30 seconds becomes 600 ticks.
        long restoreAt = level.getGameTime() + restoreSeconds * 20L;
        BlockState air = Blocks.AIR.defaultBlockState();
        int changed = 0;
        for (BlockPos pos : blocks) {
            BlockState old = level.getBlockState(pos);
            // Blocks with hardness 50 or more are left alone, and so is any block once a temporary
            // store is full.
            if (old.isAir() || old.getDestroySpeed(level, pos) >= 50.0F || !touchable(level, pos, old, air)
                    || (store != null && store.full())) continue;
            if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, old, breaker)).isCanceled()) continue;
            if (!level.setBlock(pos, air, 2)) continue;
            if (store != null) store.record(pos, old, air, restoreAt);
            journal(level, pos, old);
            changed++;
        }
        return changed;
    }

    /** Commit a plan through the break event, recording restorable changes in RESTORE mode. */
    private static int change(ServerLevel level, Aftermath a, Aftermath.Mode mode, Map<BlockPos, BlockState> plan,
                              @Nullable Entity caster) {
        AftermathRestore store = mode == Aftermath.Mode.RESTORE ? AftermathRestore.get(level) : null;
        Player breaker = caster instanceof ServerPlayer sp ? sp : FakePlayerFactory.getMinecraft(level);
        // Restore time falls back to 90 seconds when the permanence gives none; ticks are seconds
        // × 20, so 90 seconds restore 1800 game ticks after the change.
        long restoreAt = level.getGameTime() + (a.permanence().seconds() > 0 ? a.permanence().seconds() : 90) * 20L;
        int changed = 0;
        for (Map.Entry<BlockPos, BlockState> e : plan.entrySet()) {
            BlockPos pos = e.getKey();
            BlockState old = level.getBlockState(pos);
            BlockState next = e.getValue();
            // A block already in its planned state is skipped, so it is neither counted nor
            // recorded for restore. Once the restore store is full, every later entry is skipped
            // too, so a full store leaves the rest of the plan unchanged.
            if (old == next || !touchable(level, pos, old, next) || (store != null && store.full())) continue;
            // Each change is posted as a break event with the caster, or a fake player when there
            // is none, so protection handlers can veto it block by block.
            if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, old, breaker)).isCanceled()) continue;
            // Flag 2 sends the change to clients without neighbour updates; a refused set is not
            // counted or journalled.
            if (!level.setBlock(pos, next, 2)) continue;
            // Recording comes after a successful set, so the restore tick only ever puts back
            // blocks that really changed.
            if (store != null) store.record(pos, old, next, restoreAt);
            journal(level, pos, old);
            changed++;
        }
        return changed;
    }

    /** Broadcast the client decal, unless the real block changes already show the trace. */
    private static void decal(ServerLevel level, Aftermath a, Vec3 origin, Vec3 d, long seed, List<BlockPos> footprint,
                              Aftermath.Mode mode, int changed) {
        // Petals never get a decal; traces made of real blocks skip it once anything changed.
        if (footprint.isEmpty() || a.trace() == Aftermath.Trace.PETALS) return;
        if (changed > 0 && (a.trace() == Aftermath.Trace.TRENCH || a.trace() == Aftermath.Trace.CRATER
                || a.trace() == Aftermath.Trace.CRACKS || a.trace() == Aftermath.Trace.CREST)) return;
        int seconds = a.permanence().seconds() > 0 ? a.permanence().seconds() : MARK_SECONDS;
        // Once blocks changed or the mode is not DECAL, the decal lasts at most 60 seconds; a pure
        // decal may last up to 600.
        if (changed > 0 || mode != Aftermath.Mode.DECAL) seconds = Math.min(seconds, MARK_SECONDS);
        // At most 1024 positions are sent, to bound the packet.
        List<Long> packed = footprint.stream().limit(1024L).map(BlockPos::asLong).toList();
        Broadcast.near(level, origin, 96.0,
                new AftermathDecal(a.trace(), origin, (float) d.x, (float) d.z,
                        a.length() > 0 ? a.length() : DEFAULT_LENGTH, a.width(), a.radius(), seed,
                        20 * Math.min(seconds, DECAL_MAX_SECONDS), packed));
    }

    /** Noise patch value, fading toward the edge ({@code edge} = distance / radius). */
    private static double patch(PerlinNoise noise, BlockPos p, double edge) {
        // Noise is shifted up by 0.5 and scaled down to 40% at the rim. An edge of 1 multiplies by
        // 0.4.
        return (noise.get(p.getX() * 0.35, p.getY() * 0.35, p.getZ() * 0.35) + 0.5) * (1.0 - 0.6 * edge * edge);
    }

    /** One (cut plane) or three parallel slightly wobbling lines: cracks on crackable blocks, paths on
     *  exposed grass. */
    private static void cutLines(ServerLevel level, Aftermath a, Vec3 origin, Vec3 d, RandomSource rng,
                                 Map<BlockPos, BlockState> plan, Set<BlockPos> surface) {
        float length = a.length() > 0 ? a.length() : DEFAULT_LENGTH;
        float spread = Math.max(0.6F, a.width());
        int lines = a.trace() == Aftermath.Trace.CUT_PLANE ? 1 : 3;
        int y = Mth.floor(origin.y) - 1;
        for (int i = 0; i < lines; i++) {
            // Three lines sit at −spread/2, 0 and +spread/2 sideways; a single line runs through
            // the centre.
            float off = lines == 1 ? 0.0F : spread * (i / (lines - 1.0F) - 0.5F);
            float turn = (rng.nextFloat() - 0.5F) * 0.12F;
            Vec3 dir = d.yRot(turn);
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            for (float t = 1.0F; t <= length; t += 0.5F) {
                Vec3 p = origin.add(dir.scale(t)).add(side.scale(off));
                BlockPos top = surface(level, Mth.floor(p.x), Mth.floor(p.z), y);
                if (top == null) continue;
                // Each step searches near the last surface found, so lines can follow slopes.
                y = top.getY();
                surface.add(top);
                BlockState s = level.getBlockState(top);
                // Crackable blocks are cracked; grass becomes path only when the block above it is
                // air.
                if (crack(s) != s) plan.putIfAbsent(top, crack(s));
                else if (s.is(Blocks.GRASS_BLOCK) && level.getBlockState(top.above()).isAir())
                    plan.putIfAbsent(top, Blocks.DIRT_PATH.defaultBlockState());
            }
        }
    }

    /** A palm print carved ahead of the origin. */
    private static void imprint(ServerLevel level, Aftermath a, Vec3 origin, Vec3 d, Map<BlockPos, BlockState> plan,
                                Set<BlockPos> surface) {
        float r = a.radius() > 0 ? a.radius() : 2.0F;
        Vec3 c = origin.add(d.scale(1.5 + r));
        Vec3 side = new Vec3(-d.z, 0, d.x);
        int depth = Math.max(1, Math.round(a.depth()));
        disc(level, 1.6F * r, c, (top, dist) -> {
            Vec3 q = new Vec3(top.getX() + 0.5 - c.x, 0, top.getZ() + 0.5 - c.z);
            if (!palm(q.dot(d) / r, q.dot(side) / r)) return;
            surface.add(top);
            carve(plan, top, depth);
        });
    }

    /** Palm shape in unit coords: an elliptical palm, four fingers and a thumb. */
    static boolean palm(double u, double v) {
        if (u * u / 0.36 + v * v / 0.25 < 1.0) return true;
        double[] fv = {-0.33, -0.11, 0.11, 0.33};
        double[] fl = {0.5, 0.7, 0.65, 0.45};
        for (int i = 0; i < 4; i++) {
            // Fingers are capsules 0.085 wide, starting at u = 0.4 from across the palm; the thumb
            // is a 0.1-wide capsule pointing back.
            if (segment(u, v, 0.4, fv[i], 0.4 + fl[i], fv[i]) < 0.085) return true;
        }
        return segment(u, v, -0.05, -0.42, 0.3, -0.68) < 0.1;
    }

    /** Distance from (u, v) to the segment (u0, v0)–(u1, v1). */
    private static double segment(double u, double v, double u0, double v0, double u1, double v1) {
        double du = u1 - u0, dv = v1 - v0;
        // The projection is clamped to the segment ends. A zero-length segment would divide by
        // zero, but all the fixed segments here have length.
        double t = Mth.clamp(((u - u0) * du + (v - v0) * dv) / (du * du + dv * dv), 0.0, 1.0);
        return Math.hypot(u - u0 - t * du, v - v0 - t * dv);
    }

    public static boolean allowed(ServerLevel level) {
        return BlockModes.adminCap(level) != BlockDamageMode.NONE;
    }

    /** Loaded, no fluid, no block entity, breakable; clearing to air must not open a side or top
     *  onto fluid. */
    private static boolean touchable(ServerLevel level, BlockPos pos, BlockState old, BlockState next) {
        // A negative destroy speed marks an unbreakable block, which is never touched.
        boolean ok = level.isLoaded(pos) && old.getFluidState().isEmpty() && !old.hasBlockEntity()
                && old.getDestroySpeed(level, pos) >= 0.0F;
        for (Direction side : Direction.values()) {
            // Clearing to air fails if any side but the bottom touches fluid, so a carve never
            // opens a path for water or lava to flow in. Placing a non-air state skips this check.
            ok &= !next.isAir() || side == Direction.DOWN || level.getFluidState(pos.relative(side)).isEmpty();
        }
        return ok;
    }

    /** Topmost motion-blocking block in the column from y + 2 down to y − 3. */
    private static @Nullable BlockPos surface(ServerLevel level, int x, int z, int y) {
        // The search covers six rows, y + 2 down to y − 3, so a column with a larger drop or rise
        // is skipped.
        for (int yy = y + 2; yy >= y - 3; yy--) {
            if (BlockMotion.blocksMotion(level.getBlockState(new BlockPos(x, yy, z)))) return new BlockPos(x, yy, z);
        }
        return null;
    }

    private static void carve(Map<BlockPos, BlockState> plan, BlockPos top, int depth) {
        for (int i = 0; i < depth; i++) plan.put(top.below(i), Blocks.AIR.defaultBlockState());
    }

    /** A straight trench along {@code d} with cracked edges on both sides. */
    private static void trench(ServerLevel level, Aftermath a, Vec3 origin, Vec3 d, RandomSource rng,
                               Map<BlockPos, BlockState> plan) {
        float length = a.length() > 0 ? a.length() : DEFAULT_LENGTH;
        int width = Math.max(1, Math.round(a.width()));
        int depth = Math.max(1, Math.round(a.depth()));
        Vec3 side = new Vec3(-d.z, 0, d.x);
        int y = Mth.floor(origin.y) - 1;
        Map<BlockPos, BlockState> edges = new LinkedHashMap<>();
        for (float t = 0.0F; t <= length; t += 0.5F) {
            // k = -1 and k = width are the edge columns.
            for (int k = -1; k <= width; k++) {
                // Columns are centred on the path: for width 3 the carved columns sit at offsets
                // −1, 0 and 1, with edges at −2 and 2.
                Vec3 p = origin.add(d.scale(t)).add(side.scale(k - (width - 1) / 2.0));
                BlockPos top = surface(level, Mth.floor(p.x), Mth.floor(p.z), y);
                // A cell already planned is not replanned, so overlapping steps don't deepen or
                // crack it.
                if (top == null || plan.containsKey(top)) continue;
                BlockState s = level.getBlockState(top);
                if (k >= 0 && k != width) {
                    // Only carved columns update the search height, so edges follow the trench
                    // floor level.
                    y = top.getY();
                    // One step in four changes depth by ±1, floored at 1.
                    carve(plan, top, Math.max(1, depth + (rng.nextFloat() < 0.25F ? rng.nextBoolean() ? 1 : -1 : 0)));
                } else {
                    edges.putIfAbsent(top, crack(s));
                }
            }
        }
        edges.forEach(plan::putIfAbsent);
    }

    /** A plum crest outline carved ahead of the origin, with cracked edges. */
    private static void crest(ServerLevel level, Aftermath a, Vec3 origin, Vec3 d, RandomSource rng,
                              Map<BlockPos, BlockState> plan) {
        float r = Math.max(2.0F, a.radius());
        float half = Math.max(0.5F, a.width() * 0.5F);
        int depth = Math.max(1, Math.round(a.depth()));
        Vec3 side = new Vec3(-d.z, 0, d.x);
        Vec3 centre = origin.add(d.scale(r + 1.0F));
        Map<BlockPos, BlockState> edges = new LinkedHashMap<>();
        disc(level, r * 1.05F + 1.5F, centre, (top, dist) -> {
            double dx = top.getX() + 0.5 - centre.x;
            double dz = top.getZ() + 0.5 - centre.z;
            float u = (float) ((dx * side.x + dz * side.z) / r);
            float v = (float) ((dx * d.x + dz * d.z) / r);
            float off = PlumCrest.distance(u, v) * r;
            // Cells within half + 0.2 of the crest outline are carved, and cells out to half + 1.1
            // are cracked.
            if (off <= half + 0.2F) carve(plan, top, Math.max(1, depth + (rng.nextFloat() < 0.2F ? -1 : 0)));
            else if (off <= half + 1.1F) edges.putIfAbsent(top, crack(level.getBlockState(top)));
        });
        edges.forEach(plan::putIfAbsent);
    }

    /** A bowl of radius {@code r}, a rubble rim and a few wobbling rubble rays outward. */
    private static void crater(ServerLevel level, float r, Vec3 origin, RandomSource rng,
                               Map<BlockPos, BlockState> plan) {
        disc(level, r + 1.0F, origin, (top, dist) -> {
            if (dist < r) {
                // Depth falls off parabolically. For r = 5 the centre is 2 deep, and at distance 4
                // it is round(0.72) = 1.
                carve(plan, top, Math.max(1, Math.round(0.4F * r * (float) (1.0 - dist * dist / (r * r)))));
            } else {
                BlockState rim = rubble(level.getBlockState(top));
                // The rim is stacked on top of the surface block, and only where that spot is air.
                if (rim != null && level.getBlockState(top.above()).isAir()) plan.put(top.above(), rim);
            }
        });
        int rays = 5 + rng.nextInt(4);
        int y = Mth.floor(origin.y) - 1;
        for (int i = 0; i < rays; i++) {
            // The rays are spread evenly around the circle, each with a random offset of up to 0.6
            // of a slot, then wander as they go out.
            double angle = (i + rng.nextFloat() * 0.6) / rays * 6.2831855F;
            // Rays run from just outside the rim out to twice the radius.
            for (float s = r + 1.0F; s <= 2.0F * r; s += 0.5F) {
                angle += (rng.nextFloat() - 0.5F) * 0.15F;
                BlockPos top = surface(level, Mth.floor(origin.x + Math.cos(angle) * s),
                        Mth.floor(origin.z + Math.sin(angle) * s), y);
                if (top == null) continue;
                BlockState next = rubble(level.getBlockState(top));
                if (next != null) plan.putIfAbsent(top, next);
            }
        }
    }

    /** Visit the surface block of every column within {@code r} of {@code origin}, with its distance. */
    private static void disc(ServerLevel level, float r, Vec3 origin, BiConsumer<BlockPos, Double> each) {
        int y = Mth.floor(origin.y) - 1;
        int ir = Mth.ceil(r);
        for (int dx = -ir; dx <= ir; dx++) {
            for (int dz = -ir; dz <= ir; dz++) {
                int x = Mth.floor(origin.x) + dx;
                int z = Mth.floor(origin.z) + dz;
                // Distance is taken from column centres, so the disc matches the decal shape.
                double dist = Math.hypot(x + 0.5 - origin.x, z + 0.5 - origin.z);
                BlockPos top = dist <= r ? surface(level, x, z, y) : null;
                if (top != null) each.accept(top, dist);
            }
        }
    }

    /** With the aftermath's chance, scatter pink petals in noisy patches thinning toward the edge. */
    private static void petals(ServerLevel level, Aftermath a, Vec3 origin, RandomSource rng, long seed,
                               Map<BlockPos, BlockState> plan) {
        if (rng.nextFloat() >= a.chance()) return;
        float r = Math.max(1.0F, a.radius());
        PerlinNoise noise = new PerlinNoise(RandomSource.create(seed ^ 0x9e3779b97f4a7c15L));
        BlockState petal = Blocks.PINK_PETALS.defaultBlockState();
        disc(level, r, origin, (top, dist) -> {
            BlockPos above = top.above();
            // The petal amount is noise × 4, halved at the rim and clamped to 0..4, the flower
            // bed's range.
            int amount = Mth.clamp((int) Math.round((noise.get(top.getX() * 0.4, 0.0, top.getZ() * 0.4) + 0.35) * 4.0
                    * (1.0 - 0.5 * dist / r)), 0, 4);
            if (amount > 0 && level.getBlockState(above).isAir() && petal.canSurvive(level, above)) {
                plan.putIfAbsent(above, petal.setValue(FlowerBedBlock.AMOUNT, amount)
                        .setValue(FlowerBedBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(rng)));
            }
        });
    }

    static boolean soil(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(BlockTags.GRASS_BLOCKS);
    }

    /** The cracked variant, or the state itself when there is none. */
    static BlockState crack(BlockState s) {
        return CRACKED.containsKey(s.getBlock()) ? CRACKED.get(s.getBlock()).defaultBlockState() : s;
    }

    /** What a block becomes as rubble: cracked, coarse dirt for soil, gravel for stone; null if none. */
    static @Nullable BlockState rubble(BlockState s) {
        // A crackable block stays in place as its cracked form rather than becoming gravel.
        if (crack(s) != s) return crack(s);
        if (soil(s) && !s.is(Blocks.COARSE_DIRT)) return Blocks.COARSE_DIRT.defaultBlockState();
        // Stone that is not in the base overworld tag or cobblestone leaves no rubble.
        return !s.is(BlockTags.BASE_STONE_OVERWORLD) && !s.is(Blocks.COBBLESTONE) ? null
                : Blocks.GRAVEL.defaultBlockState();
    }
}
