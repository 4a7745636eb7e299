/*
 * Builds the cult palace for world generation. planFor samples the terrain around a seat chunk's
 * middle and makes a PalaceLayout plan, caching it by seed, chunk and generator. pieces turns a
 * plan into an ordered list of ground passes and city module pieces, and findGenerationPoint joins
 * the two for vanilla's generator, as PalaceReach does for chunks past vanilla's reach. Module
 * rectangles are given in palace coordinates (0 to 138 across the footprint), shifted by HALF into
 * local coordinates centred on the plan, then carried through the plan's rotation into world
 * blocks.
 */
package com.syrobex.murimcraft.village.palace;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.village.PlacementCache;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityModules;
import com.syrobex.murimcraft.village.city.CityPiece;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The cult palace structure: a walled platform of city modules with a stair down to a gated court.
 * Its plan comes from {@link PalaceLayout}.
 */
public final class PalaceStructure extends Structure {
    /**
     * The palace has no parameters of its own, so the codec carries only the shared structure
     * settings.
     */
    public static final MapCodec<PalaceStructure> CODEC = simpleCodec(PalaceStructure::new);
    public static final String GROUP = "cult_palace";

    public PalaceStructure(StructureSettings settings) {
        super(settings);
    }

    /**
     * The plan for a generation context's chunk.
     */
    public static PalaceLayout.Plan planAt(GenerationContext ctx) {
        // The context's chunk is treated as the seat chunk, so each chunk vanilla offers gets its
        // own plan.
        return planFor(ctx.seed(), ctx.chunkPos(), ctx.chunkGenerator(), ctx.randomState(), ctx.heightAccessor());
    }

    /**
     * Shared between threads, so every read and write holds its monitor; it is never trimmed entry
     * by entry, only cleared whole once it holds more than 16 plans.
     */
    private static final Map<Long, PalaceLayout.Plan> PLANS = new HashMap<>();

    /**
     * The plan for a seat chunk, cached here and, for the live generator, in {@link PlacementCache}.
     */
    public static PalaceLayout.Plan planFor(long seed, ChunkPos chunk,
                                            ChunkGenerator generator,
                                            RandomState random,
                                            LevelHeightAccessor height) {
        // Keyed on the generator too, not just the seed and the chunk, so each generator keeps its own plan.
        long key = seed ^ ((long) chunk.x() << 32) ^ (long) chunk.z()
            ^ ((long) System.identityHashCode(generator) << 16);
        synchronized (PLANS) {
            // The lock covers only this lookup; the terrain sampling below runs outside it.
            PalaceLayout.Plan hit = PLANS.get(key);
            if (hit != null) return hit;
        }
        // PlacementCache keeps plans only for the generator it reports as live; for any other
        // generator only this class's map is used.
        boolean live = generator == PlacementCache.generator();
        if (live) {
            PalaceLayout.Plan known = PlacementCache.palaceIfKnown(seed, chunk);
            if (known != null) {
                // Copied into the local map so the next call for this key returns at the first
                // lookup.
                synchronized (PLANS) {
                    PLANS.put(key, known);
                }
                return known;
            }
        }

        // The duration is cut to whole milliseconds, so 312,400,000 ns becomes 312 ms and is
        // logged, while 249,999,999 ns becomes 249 ms and is not.
        long began = System.nanoTime();
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        // Noise samples are shared across columns through the corner map, so repeated reads aren't recomputed.
        PalaceLayout.Terrain terrain;
        // The corner map is created once per plan, so it lasts only as long as this terrain
        // function.
        if (generator instanceof NoiseBasedChunkGenerator noise) {
            var corners = new HashMap<Long, Double>();
            terrain = (wx, wz) -> {
                // The second height above the first marks the column as wet.
                int[] a = NoiseHeights.approx(noise, wx, wz, height, random, corners);
                return a[1] > a[0] ? PalaceLayout.WET : a[0];
            };
        } else {
            // OCEAN_FLOOR_WG skips water, and one below the first occupied height is the top solid
            // block; this path never returns WET, so a water column counts as ground here.
            terrain = (wx, wz) -> generator.getFirstOccupiedHeight(wx, wz,
                Heightmap.Types.OCEAN_FLOOR_WG,
                height, random) - 1;
        }
        // The anchor is the chunk's middle block, so the plan's centre sits there rather than at
        // the chunk's corner.
        PalaceLayout.Plan plan = PalaceLayout.plan(x, z, terrain);
        long ms = (System.nanoTime() - began) / 1_000_000;
        if (ms >= 250) PerfLog.log("Palace plan: chunk {} took {} ms", chunk, ms);

        synchronized (PLANS) {
            // With 17 plans held, the next new plan empties the map and then goes in, leaving one
            // entry.
            if (PLANS.size() > 16) PLANS.clear();
            PLANS.put(key, plan);
        }
        if (live) PlacementCache.rememberPalace(seed, chunk, plan);
        return plan;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        PalaceLayout.Plan plan = planAt(ctx);
        // Never empty: every chunk handed here gets a palace, started at the plan's centre on its
        // outer floor; the pieces are built only when the builder callback runs.
        return Optional.of(new GenerationStub(
            new BlockPos(plan.centreX(), plan.floor(), plan.centreZ()),
            builder -> pieces(plan, ctx.structureTemplateManager()).forEach(builder::addPiece)));
    }

    /**
     * The whole palace as pieces: ground passes, corner towers, walls, buildings and the gate at the
     * stair's foot.
     */
    public static List<StructurePiece> pieces(PalaceLayout.Plan plan, StructureTemplateManager templates) {
        // List order is the order the pieces are drawn in a chunk, and PalaceReach pivots on the
        // first piece's box, so a ground pass must stay first.
        ArrayList<StructurePiece> out = new ArrayList<>();
        // Ground passes before the modules that stand on them.
        out.add(new PalaceGround(0, plan));
        out.add(new PalaceGround(1, plan));
        // The number is the pass given to PalaceGround and the list position is when it runs, so
        // pass 4 runs before passes 2 and 3.
        out.add(new PalaceGround(4, plan));
        out.add(new PalaceGround(2, plan));
        out.add(new PalaceGround(3, plan));

        Map<String, CityLayout.Module> modules = CityModules.table();
        // The inner floor is the outer floor plus INNER_RISE, so 7 blocks higher.
        int outer = plan.floor(), inner = plan.innerFloor();

        // Corner towers, one per quarter turn.
        for (int[] c : new int[][]{{0, 0, 0}, {130, 0, 1}, {130, 130, 2}, {0, 130, 3}}) {
            CityLayout.Module m = modules.get("wall_corner");
            // Subtracting the module's anchor puts that anchor on the corner point; the turn
            // matches the corner, so (130, 130) gets two quarter turns.
            out.add(city(templates, plan, "wall_corner", m, c[0] - m.ax(), c[1] - m.az(), c[2], outer));
        }
        // Each side gets twelve segments, four of them bastions, with a gate at offset 57 in the
        // gap between 49 and 82. Side 2 is turned twice and lands at local +z, the edge the stair
        // leaves from, so only that side gets the open gate.
        for (int side = 0; side < 4; side++) {
            for (int a : SEGMENTS)
                wall(out, templates, plan, modules, side,
                    BASTIONS.contains(a) ? "wall_bastion" : "wall_straight", a, outer);
            wall(out, templates, plan, modules, side, side == 2 ? "gate" : "gate_closed", 57, outer);
        }

        // Buildings inside the walls; the palace itself stands on the raised inner floor.
        out.add(city(templates, plan, "palace", modules.get("palace"), 38, 10, 0, inner));
        out.add(city(templates, plan, "elder_a", modules.get("elder_a"), 5, 6, 0, outer));
        out.add(city(templates, plan, "elder_b", modules.get("elder_b"), 5, 34, 0, outer));
        out.add(city(templates, plan, "elder_b", modules.get("elder_b"), 107, 6, 0, outer));
        out.add(city(templates, plan, "elder_a", modules.get("elder_a"), 107, 34, 0, outer));
        out.add(city(templates, plan, "bell", modules.get("bell"), 14, 66, 0, outer));
        out.add(city(templates, plan, "bell", modules.get("bell"), 112, 66, 0, outer));
        out.add(city(templates, plan, "craft_blacksmith", modules.get("craft_blacksmith"), 44, 74, 0, outer));
        out.add(city(templates, plan, "inn", modules.get("inn"), 78, 74, 0, outer));
        out.add(city(templates, plan, "craft_alchemist", modules.get("craft_alchemist"), 44, 96, 0, outer));
        out.add(city(templates, plan, "craft_herbalist", modules.get("craft_herbalist"), 78, 96, 0, outer));
        out.add(city(templates, plan, "barracks", modules.get("barracks"), 5, 92, 0, outer));
        out.add(city(templates, plan, "barracks", modules.get("barracks"), 99, 92, 0, outer));
        // The gate at the stair's foot, standing on the foot level.
        CityLayout.Module gate = modules.get("gate");
        // half centres the gate on local x = 0: with sx = 11, half is 5 and it spans -5 to 5, from
        // COURT_Z = 220 down the court.
        int half = gate.sx() / 2, foot = PalaceLayout.COURT_Z;
        // The rectangle is already local and lies beyond the footprint, so it skips city; it sits
        // on plan.foot(), the level at the stair's foot, and takes the same two local turns as the
        // side-2 wall gate.
        out.add(module(templates, plan, "gate", gate,
            new int[]{-half, foot, gate.sx() - 1 - half, foot + gate.sz() - 1}, 2, plan.foot()));

        // The last ground pass runs after every module.
        out.add(new PalaceGround(5, plan));
        return out;
    }

    /** Wall segment offsets along each side. */
    private static final int[] SEGMENTS = {9, 17, 25, 33, 41, 49, 82, 90, 98, 106, 114, 122};
    /**
     * Two bastions lie on each side of the gate gap: 17 and 41 before it, 90 and 114 after.
     */
    private static final Set<Integer> BASTIONS = Set.of(17, 41, 90, 114);

    private static void wall(List<StructurePiece> out, StructureTemplateManager templates,
                             PalaceLayout.Plan plan, Map<String, CityLayout.Module> modules,
                             int side, String name, int a, int floor) {
        CityLayout.Module m = modules.get(name);
        // The module's own rectangle, rotated quarter-turn by quarter-turn about the frame centre.
        int size = 2 * PalaceLayout.HALF + 1;
        // On side 0 the module's anchor lands at palace (a, 0), along the z = 0 edge.
        int[] r = {a - m.ax(), -m.az(), a - m.ax() + m.sx() - 1, -m.az() + m.sz() - 1};
        // Each turn maps a point (x, z) to (138 - z, x) and swaps the corners so r stays {minX,
        // minZ, maxX, maxZ}; for example {9, 0, 16, 4} becomes {134, 9, 138, 16}.
        for (int i = 0; i < side; i++) r = new int[]{size - 1 - r[3], r[0], size - 1 - r[1], r[2]};
        out.add(module(templates, plan, name, m,
            new int[]{r[0] - PalaceLayout.HALF, r[1] - PalaceLayout.HALF, r[2] - PalaceLayout.HALF,
                r[3] - PalaceLayout.HALF}, side, floor));
    }

    /** A module placed by its footprint corner in palace coordinates, then through the frame. */
    private static StructurePiece city(StructureTemplateManager templates, PalaceLayout.Plan plan,
                                       String module, CityLayout.Module m, int x, int z, int rotation, int floor) {
        // An odd turn swaps the footprint's sides, so a 12-by-20 module turned once covers 20
        // along x and 12 along z.
        boolean turned = (rotation & 1) == 1;
        int w = turned ? m.sz() : m.sx(), d = turned ? m.sx() : m.sz();
        // Palace coordinate 0 becomes local -69, the footprint's edge.
        int lx = x - PalaceLayout.HALF, lz = z - PalaceLayout.HALF;
        return module(templates, plan, module, m, new int[]{lx, lz, lx + w - 1, lz + d - 1}, rotation, floor);
    }

    private static StructurePiece module(StructureTemplateManager templates, PalaceLayout.Plan plan,
                                         String module, CityLayout.Module m, int[] r, int localRotation, int floor) {
        // Adds the plan's turn to the module's own, wrapping round: a local turn of 2 under a plan
        // turn of 3 gives 5 & 3 = 1.
        int rot = (localRotation + plan.rotation()) & 3;
        int ax = plan.worldX(r[0], r[1]), az = plan.worldZ(r[0], r[1]);
        int bx = plan.worldX(r[2], r[3]), bz = plan.worldZ(r[2], r[3]);
        // A rotation can flip either axis, so the low world corner is the smaller of the two
        // mapped corners; local (-5, 220) to (5, 230) under turn 2 becomes offsets (5, -220) to
        // (-5, -230), giving width 11 from centreX - 5.
        int x = Math.min(ax, bx), z = Math.min(az, bz);
        CityLayout.Spec spec = new CityLayout.Spec("module", module,
            x, z, Math.abs(bx - ax) + 1, Math.abs(bz - az) + 1, rot, floor, 0, 0);
        int[] pivot = CityLayout.pivot(spec, m);
        // Rotation.values() runs NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, so rot
        // picks one of the four quarter turns.
        return new CityPiece(templates, module, Rotation.values()[rot],
            new BlockPos(pivot[0], floor, pivot[1]), GROUP);
    }

    @Override
    public StructureType<?> type() {
        // The holder is read on each call, so this is only valid once PalacePieces has registered
        // and the registry has been filled.
        return PalacePieces.PALACE.get();
    }
}
