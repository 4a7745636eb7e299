package com.syrobex.murimcraft.domain;

import com.syrobex.murimcraft.BlockMotion;
import com.syrobex.murimcraft.data.Domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** The world-side of a domain. {@link #expand} works a budget of columns every tick out to the bubble wall.
 *  Below it, {@link #column} walks a column and {@link #change} writes, remembering originals for {@link #restore}.
 *  Everything here is bounded per call. */
final class DomainWorld {

    /** The widest bubble the instant shape walks toward. */
    static final int MAX_REACH = 128;

    /** The deepest a single column reads when carving down. Bounds the cost of a tall shaft. */
    static final int MAX_COLUMN = 64;

    private DomainWorld() {}

    /** A moving growth point for the tendril form; each starts at the centre with a random heading. */
    static final class Tip {
        double x, z, heading;
        Tip(double x, double z, double heading) { this.x = x; this.z = z; this.heading = heading; }
    }

    /* Every whole-block (x,z) offset within the widest bubble, nearest the centre first. The instant
       shape walks this list so its wall is round rather than the square a square walk leaves.
       Computed once. Sorting lets a walk stop at the first offset beyond the current radius. */
    private static final int[] OFFSETS = offsets();

    private static int[] offsets() {
        List<int[]> l = new ArrayList<>();
        for (int dx = -MAX_REACH; dx <= MAX_REACH; dx++)
            for (int dz = -MAX_REACH; dz <= MAX_REACH; dz++)
                if (dx * dx + dz * dz <= MAX_REACH * MAX_REACH) l.add(new int[]{dx, dz});
        l.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));
        /* Pack each offset into one int so the hot loop is `shell++`, not an allocation per column. */
        return l.stream().mapToInt(o -> (o[0] << 16) | (o[1] & 0xFFFF)).toArray();
    }

    /**
     * Eat outward for up to {@code columns} columns, without passing {@code deadline}. In the instant
     * shape that is the spiral walk. In the tendril shape each tip steps along and eats the columns
     * under its head. Returns columns processed.
     */
    static int expand(ServerLevel level, ActiveDomain d, Domain rules, long now, int columns, long deadline, int restoreRoom) {
        float r = d.radius(now);
        if (r < 1f) return 0;
        Player breaker = breaker(level, d.spec.owner());
        Vec3 c = d.spec.center();
        int done = 0;

        if (rules.tendrils().isPresent()) {
            Domain.Tendrils t = rules.tendrils().get();
            // Reseeded each tick from the domain id and elapsed time, so a tick's wander and
            // branching repeat for the same domain and moment.
            var rng = RandomSource.create(d.spec.id().getMostSignificantBits() ^ ((now - d.spec.start()) * 0x9E3779B97F4A7C15L));
            /* Earn fractional tips over time, capped at the tip limit. */
            d.tipCredit = Math.min(d.tipCredit + t.spawnPerSecond() / 20f, t.tips());
            while (d.tipCredit >= 1f && d.tips.size() < t.tips()) {
                d.tips.add(new Tip(c.x, c.z, rng.nextDouble() * Math.PI * 2));
                d.tipCredit -= 1f;
            }
            List<Tip> born = new ArrayList<>();
            /* The carve is a footprint, not a point: a round head of radius `width`. The squared
               radius is computed once per tick. */
            int w = Mth.ceil(t.width());
            float w2 = t.width() * t.width();
            for (Iterator<Tip> it = d.tips.iterator(); it.hasNext() && done < columns && System.nanoTime() < deadline; ) {
                Tip tip = it.next();
                tip.heading += (rng.nextDouble() * 2 - 1) * t.wander();
                tip.x += Math.cos(tip.heading) * t.step();
                tip.z += Math.sin(tip.heading) * t.step();
                double dx = tip.x - c.x, dz = tip.z - c.z;
                // A tip past the current radius is dropped for good; new tips come only from
                // credit or branching.
                if (dx * dx + dz * dz > r * r) { it.remove(); continue; } // wandered out of the domain
                // Branch tips are collected aside because the list cannot grow while it is
                // iterated.
                if (rng.nextFloat() < t.branchChance() && d.tips.size() + born.size() < t.tips()) {
                    born.add(new Tip(tip.x, tip.z, tip.heading + (rng.nextBoolean() ? 1 : -1) * t.branchAngle()));
                }
                for (int ox = -w; ox <= w; ox++)
                    for (int oz = -w; oz <= w; oz++) {
                        // With width 1.5, w = 2 and w2 = 2.25, so a head covers the 9 offsets up
                        // to one step out, diagonals included.
                        if (ox * ox + oz * oz > w2) continue; // outside the head
                        column(level, d, rules, Mth.floor(tip.x) + ox, Mth.floor(tip.z) + oz, r, breaker, restoreRoom);
                        // Every offset counts toward the budget, so one head may overshoot columns
                        // by up to a head's worth.
                        done++;
                    }
            }
            d.tips.addAll(born);
            return done;
        }

        int bx = Mth.floor(c.x), bz = Mth.floor(c.z);
        boolean wrapped = false;
        while (done < columns && System.nanoTime() < deadline) {
            // The stored index may belong to a different list length or be fresh, so it is brought
            // back into range.
            if (d.shell < 0 || d.shell >= OFFSETS.length) d.shell = 0; // wrap an out-of-range index
            int o = OFFSETS[d.shell];
            // The low 16 bits are cast to short so negative dz sign-extends back; dx comes from an
            // arithmetic shift, so both round-trip for the range -128..128.
            int dx = o >> 16, dz = (short) o;
            // Past the current radius every later offset is too, since the list is sorted by
            // distance. The first time, restart from the centre; a second miss in the same call
            // means the whole disc was walked, so stop.
            if (dx * dx + dz * dz > r * r) {
                if (wrapped) break;
                wrapped = true;
                d.shell = 0;
                continue;
            }
            column(level, d, rules, bx + dx, bz + dz, r, breaker, restoreRoom);
            d.shell++;
            done++;
        }
        return done;
    }

    /** Work one column top-down inside the bubble, starting at the lower of the surface and the bubble's
       ceiling, for at most {@link #MAX_COLUMN} blocks. A solid block at the ceiling under a roof leaves the
       column alone. Stops once {@code depth} solid blocks were taken. */
    static void column(ServerLevel level, ActiveDomain d, Domain rules, int x, int z, float r, Player breaker, int restoreRoom) {
        // Columns in unloaded chunks are skipped so a growing bubble never forces chunk loads.
        if (!level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) return;
        Vec3 c = d.spec.center();
        // The sphere's squared half-height at the column's centre. For r = 5 and a column 3 blocks
        // off-centre, h2 = 25 - 9 = 16, so the column spans c.y ± 4.
        double h2 = r * r - (x + 0.5 - c.x) * (x + 0.5 - c.x) - (z + 0.5 - c.z) * (z + 0.5 - c.z);
        if (h2 < 0) return;
        double half = Math.sqrt(h2);
        int ceiling = Mth.floor(c.y + half);
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int bottom = Math.max(level.getMinY(), Mth.ceil(c.y - half));
        int ground = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Stops at the sphere's bottom, the world floor, MAX_COLUMN blocks below the start, or
        // once depth solid blocks were passed. Air and unbreakable blocks are skipped without
        // counting.
        for (int y = Math.min(surface, ceiling); y >= bottom && y > Math.min(surface, ceiling) - MAX_COLUMN && ground < rules.depth(); y--) {
            BlockState s = level.getBlockState(pos.set(x, y, z));
            if (s.isAir() || s.getDestroySpeed(level, pos) < 0) continue;
            /* Logs and leaves are worked on but never count as ground. */
            boolean tree = s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES);
            boolean solid = !tree && BlockMotion.blocksMotion(s);
            // A solid block at the bubble's ceiling with the surface above it means the column is
            // covered, such as a cave under a roof, so nothing in it is carved.
            if (solid && y == ceiling && surface > ceiling) break; // the bubble's ceiling is under a roof: leave the column
            BlockPos at = pos.immutable();
            apply(level, d, rules, at, breaker, restoreRoom, r);
            /* Drain waterlogged blocks when the ruleset evaporates water. */
            if (rules.evaporate()) {
                BlockState now = level.getBlockState(at);
                if (now.hasProperty(BlockStateProperties.WATERLOGGED) && now.getValue(BlockStateProperties.WATERLOGGED))
                    change(level, d, at, now.setValue(BlockStateProperties.WATERLOGGED, false), breaker, restoreRoom);
            }
            if (solid) ground++;
        }
    }

    /** Replace one block by its rule, if the ruleset has one and the block may be changed. */
    private static void apply(ServerLevel level, ActiveDomain d, Domain rules, BlockPos pos,
                              Player breaker, int restoreRoom, float r) {
        // The column spans the sphere measured at the column centre; this per-block test trims its
        // corners.
        if (pos.distToCenterSqr(d.spec.center()) > r * r) return;
        BlockState old = level.getBlockState(pos);
        Domain.Rule rule = rules.rule(old);
        if (rule == null || old.hasBlockEntity() || old.getDestroySpeed(level, pos) < 0) return;
        /* An exposed rule only touches blocks beside air; an edge rule only touches blocks beyond
           that fraction of the full radius. */
        if (rule.exposed() && !exposed(level, pos)) return;
        // For edge 0.5 and maxRadius 40, only blocks at least 20 blocks out are changed.
        if (rule.edge() > 0 && Math.sqrt(pos.distToCenterSqr(d.spec.center())) < rule.edge() * d.spec.maxRadius()) return;

        BlockState next = rule.pick(roll(d.spec.id(), pos));
        if (next == null) return; // a hole in the table: this block is simply untouched
        if (rule.keepProps()) next = copyProps(old, next);

        BlockPos at = rule.place() == Domain.Place.ABOVE ? pos.above() : pos;
        // A placement above needs free air and must be able to survive there, so plants are not
        // put on unsupported spots.
        if (at != pos && (!level.getBlockState(at).isAir() || !next.canSurvive(level, at))) return;
        change(level, d, at, next, breaker, restoreRoom);
    }

    /** Commit one block change: spawn protection and the break event may refuse it, the original is recorded
     *  while there is room, and a permanent domain records nothing, making its changes stick. */
    static boolean change(ServerLevel level, ActiveDomain d, BlockPos at, BlockState next,
                          Player breaker, int restoreRoom) {
        BlockState was = level.getBlockState(at);
        // Reference comparison is enough because block states are shared instances. A
        // non-permanent domain refuses any change it could not record, so everything it did stays
        // restorable.
        if (was == next || was.hasBlockEntity()
                || !d.permanent && d.restores.size() >= restoreRoom) return false;
        /* Respect spawn protection for real players. */
        if (breaker instanceof ServerPlayer sp && level.getServer().isUnderSpawnProtection(level, at, sp)) return false;
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, at, was, breaker)).isCanceled()) return false;
        // Flag 2 sends the change to clients without a neighbour update.
        if (!level.setBlock(at, next, 2)) return false;
        // Only an applied change is recorded; a refused or failed one leaves nothing to restore.
        if (!d.permanent) d.restores.add(new ActiveDomain.Restore(at.immutable(), was, next));
        return true;
    }

    /** Put recorded originals back, up to {@code budget} blocks per call, newest change first. Blocks in
     *  unloaded chunks are deferred rather than force-loaded. */
    static int restore(ServerLevel level, ActiveDomain d, int budget) {
        int done = 0;
        List<ActiveDomain.Restore> waiting = new ArrayList<>();
        while (!d.restores.isEmpty() && done < budget) {
            ActiveDomain.Restore r = d.restores.removeLast(); // newest first
            done++;
            if (!level.isLoaded(r.pos())) { waiting.add(r); continue; }
            // A block no longer in the placed state was changed by something else; overwriting it
            // would undo that change.
            if (level.getBlockState(r.pos()) != r.placed()) continue; // changed since: leave it
            level.setBlock(r.pos(), r.original(), 2);
        }
        // Deferred entries go back to the end that is taken last, reversed so the list keeps its
        // oldest-first order and the newest of them is retried first next time.
        d.restores.addAll(0, waiting.reversed());
        // Deferred blocks count against the budget but are not reported as restored.
        return done - waiting.size();
    }

    /** Paint the ruleset's biome over the reached sphere in loaded chunks. */
    static void biome(ServerLevel level, ActiveDomain d, Domain rules) {
        // Marked done before the checks, so a missing biome or a tiny radius is not retried.
        d.biomeDone = true;
        if (rules.biome().isEmpty()) return;
        Holder<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(rules.biome().get()).orElse(null);
        if (biome == null) return;
        Vec3 c = d.spec.center();
        float r = reached(d);
        if (r < 1f) return;
        List<ChunkAccess> chunks = new ArrayList<>();
        for (int cx = SectionPos.blockToSectionCoord(c.x - r); cx <= SectionPos.blockToSectionCoord(c.x + r); cx++)
            for (int cz = SectionPos.blockToSectionCoord(c.z - r); cz <= SectionPos.blockToSectionCoord(c.z + r); cz++) {
                ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                chunk.fillBiomesFromNoise((qx, qy, qz, sampler) -> {
                    // Each quart cell is tested at its centre, two blocks into the 4-block cell.
                    Vec3 p = new Vec3(QuartPos.toBlock(qx) + 2, QuartPos.toBlock(qy) + 2, QuartPos.toBlock(qz) + 2);
                    return p.distanceToSqr(c) <= r * r ? biome : chunk.getNoiseBiome(qx, qy, qz);
                }, level.getChunkSource().randomState().sampler());
                // Without this the painted biomes would be lost when the chunk unloads.
                chunk.markUnsaved();
                chunks.add(chunk);
            }
        /* Send the new biomes to clients. */
        level.getChunkSource().chunkMap.resendBiomesForChunks(chunks);
    }

    /** One growth step: advance planted saplings, or sow on a jittered grid within the reached radius. */
    static void grow(ServerLevel level, ActiveDomain d, Domain.Growth step, int maxPlanted) {
        Player breaker = breaker(level, d.spec.owner());
        // Seeded by domain and step, so the sowing grid's jitter is the same every time this step
        // runs.
        var rng = RandomSource.create(d.spec.id().getLeastSignificantBits() ^ step.after());
        if (step.action() == Domain.Action.GROW) {
            // up to two advances per planted sapling
            for (BlockPos p : d.planted)
                for (int i = 0; i < 2 && level.isLoaded(p) && level.getBlockState(p).getBlock() instanceof SaplingBlock sapling; i++)
                    sapling.advanceTree(level, p, level.getBlockState(p), rng);
            return;
        }
        // Sow: one spot per grid cell, jittered by a seed fixed per domain and step.
        BlockState block = step.block().orElseThrow();
        Vec3 c = d.spec.center();
        float reach = reached(d);
        int r = Mth.floor(reach);
        int cell = step.cell();
        for (int x0 = -r; x0 <= r; x0 += cell)
            for (int z0 = -r; z0 <= r; z0 += cell) {
                if (d.planted.size() >= maxPlanted) return;
                int x = Mth.floor(c.x) + x0 + rng.nextInt(cell);
                int z = Mth.floor(c.z) + z0 + rng.nextInt(cell);
                if (!level.isLoaded(new BlockPos(x, Mth.floor(c.y), z))) continue;
                // on top of the surface
                BlockPos at = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                if (at.distToCenterSqr(c) > reach * reach) continue;
                // A restore room of 0 keeps a non-permanent domain from planting, since nothing
                // could be recorded; only permanent domains sow.
                if (level.getBlockState(at).isAir() && block.canSurvive(level, at) && change(level, d, at, block, breaker, 0))
                    d.planted.add(at);
            }
    }

    /** The radius the bubble has at the end of its live time. */
    static float reached(ActiveDomain d) {
        return d.radius(d.spec.liveUntil());
    }

    /** Whether any neighbour of this block is air. */
    static boolean exposed(ServerLevel level, BlockPos pos) {
        for (Direction side : Direction.values())
            if (level.getBlockState(pos.relative(side)).isAir()) return true;
        return false;
    }

    /** A deterministic roll for one position: the same position always rolls the same.
     *  Keyed to the domain so two bubbles over the same spot do not agree. */
    static float roll(UUID id, BlockPos pos) {
        // Mixing the domain id into the position seed makes overlapping domains roll differently
        // on the same block.
        long h = Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()) ^ id.getMostSignificantBits() * 0x9E3779B97F4A7C15L;
        return RandomSource.create(h).nextFloat();
    }

    /** Carry the properties the old state shares into the replacement. */
    static BlockState copyProps(BlockState from, BlockState to) {
        for (Property<?> p : from.getProperties())
            if (to.hasProperty(p)) to = copyOne(from, to, p);
        return to;
    }

    /**
     * A generic helper binds the property's value type so setValue accepts the value read back.
     */
    private static <T extends Comparable<T>> BlockState copyOne(BlockState from, BlockState to, Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }

    /** The owner if they are a player on this level, otherwise a fake player. */
    private static Player breaker(ServerLevel level, UUID owner) {
        return level.getPlayerByUUID(owner) instanceof ServerPlayer sp ? sp
                : (Player) FakePlayerFactory.getMinecraft(level);
    }
}
