package com.syrobex.murimcraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.village.road.BloodAltar;
import com.syrobex.murimcraft.village.road.RoadElement;
import com.syrobex.murimcraft.world.ExactColumns;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.util.RandomSource;
import net.minecraft.util.SequencedPriorityIterator;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Road-aware jigsaw placement: road pieces keep their own grades instead of following terrain, rigid
 * pieces placed off a road keep their own ground level, junctions touching a road are dropped, the
 * blood altar is only accepted where it is grounded, and slow assemblies are logged.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer")
public abstract class JigsawPlacerMixin {

    /**
     * Shadowed so the hooks below can read the generator, template manager, pool registry, placed
     * pieces and pending queue of the running assembly.
     */
    @Shadow @Final private ChunkGenerator chunkGenerator;
    @Shadow @Final private StructureTemplateManager structureTemplateManager;
    @Shadow @Final private Registry<StructureTemplatePool> pools;
    @Shadow @Final private List<? super PoolElementStructurePiece> pieces;
    @Shadow @Final private SequencedPriorityIterator<?> placing;

    /**
     * Per-call state: the piece whose children are tried, the last piece built and the element
     * whose jigsaws were last listed; the junction and altar hooks read them later in the same
     * call.
     */
    @Unique private PoolElementStructurePiece murimcraft$source;
    @Unique private PoolElementStructurePiece murimcraft$target;
    @Unique private StructurePoolElement murimcraft$candidate;
    @Unique private LevelHeightAccessor murimcraft$heights;
    @Unique private RandomState murimcraft$state;

    /** The whole assembly, from the first piece to the last queued one. */
    @Unique private long murimcraft$t0;

    /** Exact-column tallies at assembly start; the deltas at the end are this assembly's own. */
    @Unique private long murimcraft$sweeps0;

    /**
     * Exact-column time tally at assembly start, in nanoseconds, paired with the sweep count
     * above.
     */
    @Unique private long murimcraft$sweepNs0;

    /**
     * Runs at the start of every child pass, so the road context and the altar depth are set
     * before any candidate is tried.
     */
    @Inject(method = "tryPlacingChildren", at = @At("HEAD"))
    private void murimcraft$context(PoolElementStructurePiece source, MutableObject<VoxelShape> free,
                                    int depth, boolean hack, LevelHeightAccessor heights,
                                    RandomState state, PoolAliasLookup aliases, LiquidSettings liquids,
                                    CallbackInfo ci) {
        // Only the start piece is in the list on the first call, so this marks the start of an assembly.
        if (pieces.size() == 1 && murimcraft$t0 == 0L) {
            // Set only while zero, so nested or later passes of the same assembly keep the first
            // start time.
            murimcraft$t0 = System.nanoTime();

            long[] n = ExactColumns.SWEEPS.get();
            murimcraft$sweeps0 = n[0];
            murimcraft$sweepNs0 = n[1];
        }
        // Overwritten on each pass; the hooks below depend on it naming this pass's source piece.
        murimcraft$source = source;
        murimcraft$heights = heights;
        murimcraft$state = state;
        // Thread-local, so assemblies on other worker threads keep their own context; it is
        // removed at RETURN.
        RoadElement.CONTEXT.set(new RoadElement.Source(chunkGenerator, state, heights));
        // Paired with BloodAltar.leave() at RETURN; outermost() below relies on this nesting
        // staying balanced.
        BloodAltar.enter(pieces);
    }

    /**
     * A RETURN injection does not run if the method throws, so the thread-local context would then
     * stay set.
     */
    @Inject(method = "tryPlacingChildren", at = @At("RETURN"))
    private void murimcraft$done(PoolElementStructurePiece source, MutableObject<VoxelShape> free,
                                 int depth, boolean hack, LevelHeightAccessor heights,
                                 RandomState state, PoolAliasLookup aliases, LiquidSettings liquids,
                                 CallbackInfo ci) {
        // The fallback altar is tried only once the queue is empty and this is the outermost pass,
        // so it sees every piece placed.
        if (BloodAltar.outermost() && !placing.hasNext()) {
            BloodAltar.placeFallback(pieces, pools, chunkGenerator, heights, state, structureTemplateManager, liquids);
        }

        // The fallback above may have added pieces, so the piece count logged here includes them.
        if (BloodAltar.outermost() && !placing.hasNext() && murimcraft$t0 != 0L) {
            // Nanoseconds to whole milliseconds: 312,400,000 ns gives 312 ms.
            long ms = (System.nanoTime() - murimcraft$t0) / 1_000_000L;
            long[] n = ExactColumns.SWEEPS.get();

            // Only a slow assembly is worth a log line.
            if (ms >= 250L) {
                // Strip count and time are deltas from the start tallies, so only this assembly's
                // work is counted.
                PerfLog.log("MURIM_PERF jigsaw ms={} pieces={} at={} strips={} strip_ms={} band_checks={} prefetched={}",
                        ms,
                        pieces.size(),
                        ((PoolElementStructurePiece) pieces.get(0)).getPosition().toShortString(),
                        n[0] - murimcraft$sweeps0,
                        (n[1] - murimcraft$sweepNs0) / 1_000_000L,
                        Arrays.toString(ExactColumns.BAND_CHECKS.get()),
                        Arrays.toString(ExactColumns.PREFETCHED.get()));
            }

            // Reset so the next assembly starts its own timing.
            murimcraft$t0 = 0L;
        }
        // Cleared on every pass, not only the last; the next pass sets it again at HEAD.
        RoadElement.CONTEXT.remove();
        BloodAltar.leave();
        // Cleared so a stale element from this pass cannot match the altar check in the next.
        murimcraft$candidate = null;
    }

    /** Remembers which element is being tried, for the altar check on its bounding box. */
    @WrapOperation(method = "tryPlacingChildren",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/pools/StructurePoolElement;"
                            + "getShuffledJigsawBlocks(Lnet/minecraft/world/level/levelgen/structure/"
                            + "templatesystem/StructureTemplateManager;Lnet/minecraft/core/BlockPos;"
                            + "Lnet/minecraft/world/level/block/Rotation;"
                            + "Lnet/minecraft/util/RandomSource;)Ljava/util/List;"))
    private List<StructureTemplate.JigsawBlockInfo> murimcraft$candidate(StructurePoolElement element,
                                                                         StructureTemplateManager manager,
                                                                         BlockPos pos, Rotation rot,
                                                                         RandomSource random,
                                                                         Operation<List<StructureTemplate.JigsawBlockInfo>> original) {
        // Recorded before the jigsaw list is built so the deflate hook later in this attempt knows
        // which element is being placed.
        murimcraft$candidate = element;
        return original.call(element, manager, pos, rot, random);
    }

    /**
     * Road pieces get a ground level far out of range so they keep their own grades; rigid pieces
     * placed off a road keep their own ground level delta.
     */
    @WrapOperation(method = "tryPlacingChildren",
            at = @At(value = "NEW", target = "net/minecraft/world/level/levelgen/structure/PoolElementStructurePiece"))
    private PoolElementStructurePiece murimcraft$ground(StructureTemplateManager m, StructurePoolElement element,
                                                        BlockPos pos, int ground, Rotation rot,
                                                        BoundingBox box, LiquidSettings liquids,
                                                        Operation<PoolElementStructurePiece> original) {
        // A road's own element always wins; the rigid rule below applies only to non-road children
        // of a road.
        if (element instanceof RoadElement) {
            // Far below any build height, so any terrain adjustment keyed on the ground level does
            // not pull the road's grades to the terrain.
            ground = -4096;
        } else if (murimcraft$source.getElement() instanceof RoadElement
                && element.getProjection() == StructureTemplatePool.Projection.RIGID) {
            // Uses the element's own delta in place of the one derived from the road it hangs on.
            ground = element.getGroundLevelDelta();
        }
        // Remembered so the junction hook can test the new piece's element.
        return murimcraft$target = original.call(m, element, pos, ground, rot, box, liquids);
    }

    /** Junctions are only recorded between pieces where neither side is a road. */
    @WrapOperation(method = "tryPlacingChildren",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/PoolElementStructurePiece;"
                            + "addJunction(Lnet/minecraft/world/level/levelgen/structure/pools/JigsawJunction;)V"))
    private void murimcraft$junction(PoolElementStructurePiece piece, JigsawJunction junction,
                                     Operation<Void> original) {
        // A junction is dropped when either side is a road; the call below is skipped, so nothing
        // else replaces it.
        if (!(murimcraft$source.getElement() instanceof RoadElement)
                && !(murimcraft$target.getElement() instanceof RoadElement)) {
            original.call(piece, junction);

            return;
        }
    }

    /**
     * The altar is only accepted where it is grounded and road ends are not being rejected; otherwise its
     * box is blown up so the free-space check fails.
     */
    @WrapOperation(method = "tryPlacingChildren",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;deflate(D)Lnet/minecraft/world/phys/AABB;"))
    private AABB murimcraft$altarGround(AABB box, double amount, Operation<AABB> original) {
        // Checked for every deflate in the pass, but only altar candidates are affected.
        if (BloodAltar.isAltar(murimcraft$candidate) && (BloodAltar.rejectRoadEnds()
                || !BloodAltar.grounded(chunkGenerator, murimcraft$heights, murimcraft$state, box))) {
            // Inflating by 512 in every direction makes the box exceed any free-space shape, so
            // the altar is rejected at this spot.
            return box.inflate(512.0);
        }

        return original.call(box, amount);
    }

}
