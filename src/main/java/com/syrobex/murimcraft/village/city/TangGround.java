/*
 * Paints a walled city into the overworld, chunk by chunk, as the world is generated. build is the
 * entry point. It drops a chunk when none of its corners is near the city according to
 * TangTerrain.near. Otherwise it rebuilds the TangCity plan from the world seed and sorts each of
 * the chunk's 256 columns with kind. Each sorted column goes to paint and then to the passes
 * halfStep, retain, drape, edge and culvert; NONE columns go to approach instead. build then
 * places the template buildings, halls, watch halls, trees and rock pillars that the plan indexes
 * under this chunk, and each feature loop clamps its columns to the chunk. Three static
 * ConcurrentHashMap caches, WATCHES, FALLS and TEMPLATES, are shared by every chunk and thread,
 * and the public helpers at the end use the same hall geometry to stock the library and to find
 * positions in named halls.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.library.LibraryFloors;
import com.syrobex.murimcraft.library.LibraryShelves;
import com.syrobex.murimcraft.library.TechniqueBookshelfBlock;
import com.syrobex.murimcraft.tang.TangClan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class TangGround {
    /**
     * CURTAIN is both the curtain wall's height above its floor and part of its thickness. The
     * outer face sits on Chebyshev ring half-6 and the inner face on half-CURTAIN-2, so with 12
     * the wall covers the nine rings from half-14 to half-6. watches uses the same two rings for
     * its footprints. TOWER_H, GATE_H and CORNER_H also serve as the lift that raises watch halls
     * onto the tops of the walls they crown.
     */
    public static final int CURTAIN = 12;
    public static final int TOWER_H = 16;
    public static final int GATE_H = 13;
    /**
     * ESTATE_H and CORNER_H are the plastered heights of the estate wall on straight runs and at
     * its four corners. INNER_H is the height of the inner terrace wall above its upper tier.
     */
    public static final int ESTATE_H = 10;
    public static final int CORNER_H = 14;
    public static final int INNER_H = 7;

    /**
     * One column's class as returned by TangCity.kind. paint switches on it and NONE columns go to
     * approach. retain, drape and laneStair read the kinds of neighbouring columns to decide on
     * faces, vines and steps.
     */
    public enum Kind { NONE, WALL, TOWER, GATE, WATER_GATE, WALL_ROAD, AVENUE, STREET, CANAL, QUAY, BRIDGE, LOT, RING, ESTATE_WALL, ESTATE_GATE, INNER_WALL, INNER_GATE, YARD, HALL }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState BRICK = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState MOSSY = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    private static final BlockState CRACKED = Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    private static final BlockState PLINTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState PLASTER = Blocks.CALCITE.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    /**
     * LiquidBlock.LEVEL 8 is the falling-water state. It is used for the columns that pour down
     * from the falls' tiers, for the canal's spout outflow and in the culvert-fed pool.
     */
    private static final BlockState FALLING = Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 8);
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();

    /**
     * Half-width and z offset of the shrine that watches adds: a 13-by-13 square centred 186
     * blocks north of the city centre.
     */
    static final int PAGODA = 6;
    static final int PAGODA_Z = -186;

    private TangGround() {}

    public static TangCity.Plan plan(long seed) { return TangCity.of(seed); }

    public static Kind kind(TangCity.Plan plan, int x, int z) { return TangCity.kind(plan, x, z); }

    /**
     * The floor height of the central halls is tier 0 of the terrain levels, the same value that
     * paint passes to the medicine hall.
     */
    public static int hallFloor(WorldGenLevel level, TangCity.Plan plan) {
        return TangTerrain.levels(level).tier(0);
    }

    /**
     * A watch hall plus the number of blocks added to the terrain level at the hall's middle when
     * build paints it. This lift puts gate and tower halls on top of their walls; the shrine uses
     * 0.
     */
    record Watch(TangCity.Hall hall, int lift) {}

    /**
     * Finished watch lists, keyed by packed plan geometry. When more than four entries are present
     * the map is emptied before the next insert, so it never holds more than five. Two threads
     * that miss together each build a list from the same plan, and the later put replaces the
     * earlier one.
     */
    private static final Map<Long, List<Watch>> WATCHES = new ConcurrentHashMap<>();

    static List<Watch> watches(TangCity.Plan plan) {
        // Puts centreX in the high 32 bits and centreZ in the low 32, then XORs the diameter in
        // from bit 52.
        long key = ((long) plan.centreX() << 32) ^ (plan.centreZ() & 0xffffffffL) ^ ((long) plan.diameter() << 52);
        List<Watch> hit = WATCHES.get(key);
        if (hit != null) return hit;
        if (WATCHES.size() > 4) WATCHES.clear();
        ArrayList<Watch> out = new ArrayList<>();
        int cx = plan.centreX();
        int cz = plan.centreZ();
        int half = plan.half();
        // band0 is the inner wall-face ring and band1 the outer one, the same rings that curtain
        // and gate test. Every side watch therefore spans the wall's full thickness.
        int band0 = half - CURTAIN - 2;
        int band1 = half - 6;
        for (int side = 0; side < 4; side++) {
            // Walks each side's axis coordinate. The gate sits at along 0, and towers start every
            // 96 blocks where along ≡ 43 and are 11 wide, so along+5 is a tower's middle. Example:
            // along 43 gives a tower over 43..53 centred on 48, the spot where curtain hangs its
            // banner. A tower is left out when its middle is within 24 of the corners or within 12
            // of along 288, which is the canal's dz on the east and west sides.
            for (int along = -half; along <= half; along++) {
                boolean gate = along == 0;
                boolean tw = Math.floorMod(along - 43, 96) == 0
                        && Math.abs(along + 5) < half - 24
                        && Math.abs(along + 5 - 288) > 12;
                if (!gate && !tw) continue;
                if (tw && side >= 2 && Math.abs(along + 5 - 288) <= 12) continue;
                int a0 = gate ? -9 : along;
                int a1 = gate ? 9 : along + 10;
                // Door codes match post: 0 is the z1 edge, 1 the x0 edge, 2 the z0 edge and 3 the
                // x1 edge, so each watch's door faces out of the city on its own side. Gate halls
                // are 19 wide (-9 to 9) and lifted by GATE_H; tower halls are lifted by TOWER_H.
                Watch w = switch (side) {
                    case 0 -> new Watch(new TangCity.Hall(TangCity.HallKind.WATCH,
                            cx + a0, cz + band0, cx + a1, cz + band1, -1, 0, gate ? 2 : 1), gate ? GATE_H : TOWER_H);
                    case 1 -> new Watch(new TangCity.Hall(TangCity.HallKind.WATCH,
                            cx + a0, cz - band1, cx + a1, cz - band0, -1, 2, gate ? 2 : 1), gate ? GATE_H : TOWER_H);
                    case 2 -> new Watch(new TangCity.Hall(TangCity.HallKind.WATCH,
                            cx - band1, cz + a0, cx - band0, cz + a1, -1, 1, gate ? 2 : 1), gate ? GATE_H : TOWER_H);
                    default -> new Watch(new TangCity.Hall(TangCity.HallKind.WATCH,
                            cx + band0, cz + a0, cx + band1, cz + a1, -1, 3, gate ? 2 : 1), gate ? GATE_H : TOWER_H);
                };
                out.add(w);
            }
        }
        // Square towers band1-band0 wide fill the four curtain corners. Four 9-wide CORNER_H halls
        // sit at ±208, where estateWall's band is 0 and where its rule min(|dx|,|dz|) ≥ 200 raises
        // the wall to CORNER_H.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                int x0 = sx < 0 ? cx - band1 : cx + band0;
                int z0 = sz < 0 ? cz - band1 : cz + band0;
                out.add(new Watch(new TangCity.Hall(TangCity.HallKind.WATCH, x0, z0,
                        x0 + (band1 - band0), z0 + (band1 - band0), -1, sz > 0 ? 0 : 2, 1), TOWER_H));
                int ex0 = sx < 0 ? cx - 208 : cx + (208 - 8);
                int ez0 = sz < 0 ? cz - 208 : cz + (208 - 8);
                out.add(new Watch(new TangCity.Hall(TangCity.HallKind.WATCH, ex0, ez0,
                        ex0 + 8, ez0 + 8, -1, sz > 0 ? 0 : 2, 1), CORNER_H));
            }
        }
        // The shrine stands on tier 3 and has no lift.
        out.add(new Watch(new TangCity.Hall(TangCity.HallKind.SHRINE,
                cx - PAGODA, cz + PAGODA_Z - PAGODA, cx + PAGODA, cz + PAGODA_Z + PAGODA, 3, 0, 7), 0));
        // List.copyOf returns an unmodifiable list, so the cached value shared between chunks
        // cannot be changed by a caller.
        List<Watch> done = List.copyOf(out);
        WATCHES.put(key, done);
        return done;
    }

    public static void build(WorldGenLevel level, ChunkAccess chunk) {
        if (level.getLevel().dimension() != Level.OVERWORLD) return;
        long seed = level.getLevel().getSeed();
        ChunkPos at = chunk.getPos();
        int x0 = at.getMinBlockX();
        int z0 = at.getMinBlockZ();
        // A chunk is dropped only when none of its four corner columns is near the city, so chunks
        // that the city's edge merely clips are still painted.
        if (!TangTerrain.near(seed, x0, z0) && !TangTerrain.near(seed, x0 + 15, z0 + 15)
                && !TangTerrain.near(seed, x0 + 15, z0) && !TangTerrain.near(seed, x0, z0 + 15)) return;
        TangCity.Plan plan = TangCity.of(seed);
        TangTerrain.Levels lv = TangTerrain.levels(level);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // One key looks up the plan's building, hall, tree and pillar tables, so each chunk visits
        // only the features registered against it.
        long key = TangCity.chunkKey(at.x(), at.z());
        // A missing entry gives an empty array. That also makes nearBuilding false everywhere in
        // this chunk.
        int[] buildings = plan.buildingIndex().getOrDefault(key, new int[0]);
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                Kind kind = kind(plan, x, z);
                // Columns outside the plan get the approach roads, fields, cliffs and falls, and
                // skip every later pass.
                if (kind == Kind.NONE) { approach(level, p, plan, lv, x, z); continue; }
                // TangTerrain.half is a height in half blocks. floorDiv keeps the whole-block
                // part, and on road kinds halfStep restores an odd half as a bottom slab. Example:
                // half 129 gives y 64 with a slab at 65, while 128 gives y 64 and no slab.
                int half = TangTerrain.half(plan, lv, x, z);
                int y = Math.floorDiv(half, 2);
                paint(level, p, plan, lv, kind, x, y, z, seed, buildings);
                // halfStep has to follow paint, which has just cleared the air above y. Its slab
                // then blocks retain's parapet on tall, odd-height road columns, because retain
                // adds a cap only while y+1 is still air.
                if ((half & 1) == 1 && road(kind)) halfStep(level, p, kind, x, y, z);
                retain(level, p, plan, lv, kind, x, y, z);
                drape(level, p, plan, lv, kind, x, y, z);
                edge(level, p, plan, lv, kind, x, z, seed);
                // culvert runs for every sorted column and rebuilds the buried channel within ±1
                // of dx 200 beneath whatever paint laid on top.
                culvert(level, p, plan, lv, x, z);
            }
        }
        // Buildings go in only after every column is painted. Each sits at the single grade
        // TangTerrain gives the whole building, and building clips its template to this chunk.
        for (int i : buildings) {
            TangCity.Building b = plan.buildings().get(i);
            building(level, b, lv.grade(b), x0, z0, seed);
        }
        for (int i : plan.hallIndex().getOrDefault(key, new int[0])) {
            TangCity.Hall h = plan.halls().get(i);
            int ground = lv.tier(h.tier());
            // The hall is painted first, so the shelf blocks that stockLibrary sets are the last
            // writes at those positions.
            hall(level, p, h, ground, x0, z0, seed);
            if (h.kind() == TangCity.HallKind.LIBRARY) stockLibrary(level, h, ground, x0, z0);
        }
        for (Watch w : watches(plan)) {
            TangCity.Hall h = w.hall();
            // Watches are not indexed by chunk. This box test uses the same 3-block margin as
            // hall's loop, so any watch that touches the chunk is included. Its floor is the
            // terrain level at the hall's middle plus the lift.
            if (h.x1() + 3 < x0 || h.x0() - 3 > x0 + 15 || h.z1() + 3 < z0 || h.z0() - 3 > z0 + 15) continue;
            hall(level, p, h, TangTerrain.level(plan, lv, h.midX(), h.midZ()) + w.lift(), x0, z0, seed);
        }
        for (int i : plan.treeIndex().getOrDefault(key, new int[0])) {
            TangCity.Tree t = plan.trees().get(i);
            // The whole crown rests on the ground height at the trunk. Every column out to crown+1
            // from the trunk, clipped to the chunk, is offered to tree.
            int ground = TangGarden.top(plan, lv, t.x(), t.z());
            for (int x = Math.max(x0, t.x() - t.crown() - 1); x <= Math.min(x0 + 15, t.x() + t.crown() + 1); x++) {
                for (int z = Math.max(z0, t.z() - t.crown() - 1); z <= Math.min(z0 + 15, t.z() + t.crown() + 1); z++) {
                    tree(level, p, t, ground, x, z);
                }
            }
        }
        for (int i : plan.pillarIndex().getOrDefault(key, new int[0])) {
            TangCity.Pillar pl = plan.pillars().get(i);
            // base is measured once at the pillar's centre, so the pillar has the same shape in
            // every chunk. ground varies by column: inside the city's fade (fade ≤ 0) it follows
            // the planned garden tops, and outside it is the top block from the WORLD_SURFACE_WG
            // heightmap.
            int base = TangGarden.top(plan, lv, pl.x(), pl.z());
            boolean inside = TangTerrain.fade(plan, pl.x(), pl.z()) <= 0.0;
            // The margin of radius+3 covers the sideways drift (up to 1.8) and the radius ripple
            // (up to 0.7) that solid adds.
            int r = pl.radius() + 3;
            for (int x = Math.max(x0, pl.x() - r); x <= Math.min(x0 + 15, pl.x() + r); x++) {
                for (int z = Math.max(z0, pl.z() - r); z <= Math.min(z0 + 15, pl.z() + r); z++) {
                    int ground = inside ? TangGarden.top(plan, lv, x, z)
                            : level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                    pillar(level, p, pl, base, ground, x, z);
                }
            }
        }
    }

    /**
     * Paints the hall's footprint plus a 3-block apron, clipped to this chunk.
     * TangHallPaint.column decides each column, so a hall that spans several chunks is finished
     * one piece at a time.
     */
    private static void hall(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h, int ground, int x0, int z0, long seed) {
        for (int x = Math.max(x0, h.x0() - 3); x <= Math.min(x0 + 15, h.x1() + 3); x++) {
            for (int z = Math.max(z0, h.z0() - 3); z <= Math.min(z0 + 15, h.z1() + 3); z++) {
                TangHallPaint.column(level, p, h, ground, x, z, seed);
            }
        }
    }

    /**
     * Sends one sorted column to its painter. dx and dz are offsets from the city centre, which
     * every painter uses for its bands and spacing. h hashes the world seed and the position and
     * drives the random block choices. Example: WALL_ROAD takes packed mud when the low three bits
     * of h are below 5, about five columns in eight, and coarse dirt otherwise.
     */
    private static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                              TangTerrain.Levels lv, Kind kind, int x, int y, int z, long seed, int[] buildings) {
        int dx = x - plan.centreX();
        int dz = z - plan.centreZ();
        long h = CityPlanner.mix(seed ^ 0x7a6c0L, x, z);
        switch (kind) {
            case WALL, TOWER -> curtain(level, p, plan, x, y, z, dx, dz, kind == Kind.TOWER, h);
            case GATE -> gate(level, p, plan, x, y, z, dx, dz);
            case WATER_GATE -> waterGate(level, p, plan, lv, x, y, z, dx, dz);
            case WALL_ROAD -> ground(level, p, x, y, z,
                    (h & 7) < 5 ? Blocks.PACKED_MUD.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState(), DIRT);
            case AVENUE -> avenue(level, p, plan, lv, x, y, z, dx, dz);
            case STREET -> street(level, p, plan, lv, x, y, z, dx, dz, h);
            case CANAL -> canal(level, p, lv, x, z, dx, dz, h);
            case QUAY -> quay(level, p, x, y, z, dx, dz);
            case BRIDGE -> bridge(level, p, lv, x, z, dx, dz);
            case LOT -> lot(level, p, plan, lv, x, y, z, dx, dz, h, buildings);
            case RING -> ring(level, p, lv, x, y, z, dx, dz, h);
            case ESTATE_WALL -> estateWall(level, p, x, y, z, dx, dz, lv);
            case ESTATE_GATE -> ground(level, p, x, y, z, TangHallPaint.ArchBlock.bluestone(), PLINTH);
            case INNER_WALL -> innerWall(level, p, lv, x, y, z, dx, dz);
            case INNER_GATE -> { ground(level, p, x, y, z, TangHallPaint.ArchBlock.bluestone(), PLINTH);
                // Under an inner gate the plinth continues from y-3 down to one below tier 0,
                // filling the drop between the estate tiers beneath the gateway.
                for (int yy = lv.tier(0) - 1; yy < y - 2; yy++) CityColumn.set(level, p, x, yy, z, PLINTH); }
            case YARD -> yard(level, p, plan, lv, x, y, z, dx, dz, h);
            // Medicine-hall columns are painted at tier 0 from the hall returned by
            // TangCity.medicineHall, and y is not used.
            case HALL -> MedicineHallPaint.column(level, p, TangCity.medicineHall(plan), lv.tier(0), x, z);
            default -> { }
        }
    }

    /**
     * Lays the basic surface: two fill blocks under a top block at y. It then clears from y+1 to
     * y+10, removing terrain or earlier writes above the new surface. Most painters call it first
     * and build their features on top.
     */
    private static void ground(WorldGenLevel level, BlockPos.MutableBlockPos p,
                               int x, int y, int z, BlockState top, BlockState fill) {
        CityColumn.set(level, p, x, y - 2, z, fill);
        CityColumn.set(level, p, x, y - 1, z, fill);
        CityColumn.set(level, p, x, y, z, top);
        CityColumn.clear(level, p, x, z, y + 1, y + 10);
    }

    /**
     * Paints the ground outside the wall. out is how far the column lies beyond the outer wall
     * face, measured as the Chebyshev ring minus half-6. The waterfall and cliff painters on the
     * north side go first, and any column they claim is finished.
     */
    private static void approach(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                 TangTerrain.Levels lv, int x, int z) {
        int dx = x - plan.centreX();
        int dz = z - plan.centreZ();
        int out = Math.max(Math.abs(dx), Math.abs(dz)) - (plan.half() - 6);
        if (waterfall(level, p, plan, lv, x, z, dx, dz)) return;
        if (cliff(level, p, plan, lv, x, z, dx, dz, out)) return;
        // along is the sideways offset from the city axis on the column's dominant side. The court
        // is a 25-wide apron reaching 12 past the wall, and the road is 7 wide and runs out to 99.
        // Example: out 40 with along 2 is road in packed mud; along 1 would be bluestone.
        int along = Math.abs(Math.abs(dz) >= Math.abs(dx) ? dx : dz);
        boolean court = out <= 12 && along <= 12;
        boolean road = out < 100 && along <= 3;
        if (!court && !road) {
            // Columns 4 to 6 from the axis are left untouched beside the road. Farther out, field
            // decides for itself whether to farm.
            if (along > 6) field(level, p, plan, x, z, out, dx, dz);
            return;
        }
        int y = TangTerrain.level(plan, lv, x, z);
        long h = CityPlanner.mix(seed(level) ^ 0x6a7eL, x, z);
        // The court's border ring, where along or out equals 12, is stone brick. The road's middle
        // three blocks are bluestone and its sides packed mud.
        BlockState top = court
                ? ((along == 12 || out == 12)
                        ? Blocks.STONE_BRICKS.defaultBlockState() : paving(h))
                : (along <= 1 ? TangHallPaint.ArchBlock.bluestone()
                              : Blocks.PACKED_MUD.defaultBlockState());
        ground(level, p, x, y, z, top, BRICK);
        // This clears higher than ground does, up to y+24, so hillside above the approach is cut
        // away.
        CityColumn.clear(level, p, x, z, y + 1, y + 24);
        // A stone lantern stands just inside each of the court's two outer corners, at out 11 and
        // along 11 on both sides of the axis.
        if (court && out == 11 && along == 11) stoneLantern(level, p, x, y, z);
    }

    private static long seed(WorldGenLevel level) { return level.getLevel().getSeed(); }

    /**
     * Rounds TangTerrain.rim to the nearest block, with halves rounding down. Examples: rim 70.3
     * gives ceil(70.8)-1 = 70, rim 70.6 gives ceil(71.1)-1 = 71, and rim 70.5 gives 70. The
     * waterfall, ledge, stream and cliff painters all compare heights through this value.
     */
    private static int rimTop(WorldGenLevel level, TangCity.Plan plan, TangTerrain.Levels lv, int x, int z) {
        return (int) Math.ceil(TangTerrain.rim(plan, lv, seed(level), x, z) + 0.5) - 1;
    }

    /**
     * Paints the gorge north of the wall where the falls come down. It covers 40 blocks either
     * side of u 0 (dx 200) and 1 to 30 blocks beyond the wall face, and returns false to hand a
     * column to cliff and the approach. TangFall supplies the geometry: columns that f.tier puts
     * at n+1 are treated as the stream above the falls, tiers 1 to n as ledges, and tier 0 as the
     * pool at the bottom.
     */
    private static boolean waterfall(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                     TangTerrain.Levels lv, int x, int z, int dx, int dz) {
        int u = dx - 200;
        int face = plan.half() - 6;
        int out = -dz - face;
        if (dz >= 0 || Math.abs(u) > 40 || out < 1 || out > 30) return false;
        long seed = seed(level);
        TangFall f = fall(level, plan, lv);
        // brook is where the top tier's face meets u 0. The stream runs six blocks beyond it, and
        // nothing from brook+6 outward is handled here.
        int brook = f.face(f.n + 1, 0);
        if (out >= brook + 6) return false;
        int y = TangTerrain.level(plan, lv, x, z);
        int y0 = f.y0;
        long h = CityPlanner.mix(seed ^ 0xfa11L, x, z);
        int tier = f.tier(u, out);
        int drop = f.fallThrough(u, out);
        if (tier == f.n + 1) {
            int top = f.top;
            // On the brook's own face, where the tier is wet but this column does not pour, a rock
            // tooth rises to top with moss on it, breaking up the lip between the spill points.
            if (out == brook && f.wet(tier, u) && !f.pours(tier, u)) {
                for (int yy = Math.min(rimTop(level, plan, lv, x, z), top) - 1; yy <= top; yy++) {
                    CityColumn.set(level, p, x, yy, z, wetRock(h, yy, dx));
                }
                CityColumn.set(level, p, x, top + 1, z, Blocks.MOSS_BLOCK.defaultBlockState());
                CityColumn.clear(level, p, x, z, top + 2, top + 5);
                return true;
            }
            // Otherwise the stream narrows from the tier's full water width at the brook to a
            // winding channel six blocks out. Columns within 4 of the channel become its banks.
            if (stream(level, p, plan, lv, x, z, u - f.centre(tier), out, brook, 6,
                    f.water(tier), f.water(tier), false, top, y, h, seed)) return true;
        }
        if (tier >= 1) {
            // A cut column on a ledge tier is the ledge itself.
            if (tier <= f.n && f.cut(tier, u, out)) {
                ledge(level, p, plan, lv, f, x, z, u, out, tier, drop, h, dx);
                return true;
            }
            // An uncut column on a ledge tier is rock standing beside the falls. It finds the
            // lowest surface among its four neighbours that are cut ledges or open pool, then
            // builds a wet rock face from 3 below that surface up to its own rim. If there is no
            // such neighbour, or the face would be under 3 tall, the column is left to other
            // painters.
            int beside = Integer.MAX_VALUE;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int t = f.tier(u + d[0], out + d[1]);
                if (t >= 1 && t <= f.n && f.cut(t, u + d[0], out + d[1])) beside = Math.min(beside, f.surface(t));
                else if (t == 0 && f.shore(u + d[0], out + d[1]) < 0) beside = Math.min(beside, y0);
            }
            int here = rimTop(level, plan, lv, x, z);
            if (beside == Integer.MAX_VALUE || here - beside < 3) return false;
            for (int yy = beside - 3; yy < here; yy++) CityColumn.set(level, p, x, yy, z, wetRock(h, yy, dx));
            BlockState brim = level.getBlockState(p.set(x, here, z));
            if (!brim.is(Blocks.GRASS_BLOCK)) {
                CityColumn.set(level, p, x, here, z, Blocks.MOSS_BLOCK.defaultBlockState());
            }
            long hs = CityPlanner.mix(seed ^ 0xfa35L, u, out);
            // About one face in eight that is more than 10 tall gets a moss shelf somewhere from
            // beside+4 to here-5. Example: beside 60 and here 75 take the offset mod 7, giving 64
            // to 70.
            if ((hs & 7) == 0 && here - beside > 10) {
                int shelf = beside + 4 + Math.floorMod(hs >>> 3, here - beside - 8);
                CityColumn.set(level, p, x, shelf, z, Blocks.MOSS_BLOCK.defaultBlockState());
            }
            return true;
        }
        // Tier 0 is the pool. Where shore ≥ 3 the column is dry land back from the water and gets
        // a buttress of wet rock b blocks high; b ≤ 0 hands the column back.
        double shore = f.shore(u, out);
        if (shore >= 3) {
            int b = f.buttress(u, out);
            if (b <= 0) return false;
            for (int yy = y - 2; yy < y + b; yy++) CityColumn.set(level, p, x, yy, z, wetRock(h, yy, dx));
            CityColumn.set(level, p, x, y + b, z, (h >>> 44 & 3) == 0
                    ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.MOSS_BLOCK.defaultBlockState());
            if ((h >>> 46 & 3) == 0) CityColumn.set(level, p, x, y + b + 1, z, Blocks.FERN.defaultBlockState());
            CityColumn.clear(level, p, x, z, y + b + 2, y + b + 4);
            return true;
        }
        // 0 ≤ shore < 3 is the beach. Below 1 it is gravel for r 0 to 4, moss for 5 to 7 and stone
        // otherwise; higher up it is moss for 0 to 5, grass for 6 to 7 and andesite otherwise.
        // Gravel columns get no plants.
        if (shore >= 0) {
            int r = Math.floorMod(h >>> 20, 10);
            BlockState edge = (shore < 1
                    ? (r < 5 ? Blocks.GRAVEL : r < 8 ? Blocks.MOSS_BLOCK : Blocks.STONE)
                    : (r < 6 ? Blocks.MOSS_BLOCK : r < 8 ? Blocks.GRASS_BLOCK : Blocks.ANDESITE)).defaultBlockState();
            CityColumn.set(level, p, x, y - 1, z, Blocks.STONE.defaultBlockState());
            CityColumn.set(level, p, x, y, z, edge);
            CityColumn.clear(level, p, x, z, y + 1, y + 3);
            int plant = Math.floorMod(h >>> 28, 12);
            if (plant == 0 && shore >= 1) CityColumn.set(level, p, x, y + 1, z, Blocks.MOSS_BLOCK.defaultBlockState());
            else if (plant <= 3 && !edge.is(Blocks.GRAVEL)) {
                CityColumn.set(level, p, x, y + 1, z, (plant <= 1
                        ? Blocks.FERN.defaultBlockState() : Blocks.MOSS_CARPET.defaultBlockState()));
            }
            return true;
        }
        // A column churns when fallThrough reports 1 for it or for either of the two blocks beyond
        // it; it then gets a 4-deep basin over soul sand, filled with FOAM. Elsewhere the depth
        // grows with distance into the pool: shore -0.5 gives 1, -1.4 gives 2, and -2.8 or less
        // gives 3.
        boolean churn = false;
        for (int k = 0; k <= 2 && !churn; k++) churn = f.fallThrough(u, out + k) == 1;
        int depth = churn ? 4 : Math.clamp(1 + (int) (-shore / 1.4), 1, 3);
        int bed = y - depth;
        CityColumn.set(level, p, x, bed - 1, z, Blocks.CLAY.defaultBlockState());
        // Soul sand under the foam matches the upward bubble column (DRAG_DOWN false).
        CityColumn.set(level, p, x, bed, z, churn ? Blocks.SOUL_SAND.defaultBlockState()
                : depth == 1 ? Blocks.GRAVEL.defaultBlockState()
                : (h >>> 33 & 3) == 0 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.GRAVEL.defaultBlockState());
        for (int yy = bed + 1; yy <= y; yy++) CityColumn.set(level, p, x, yy, z, churn ? FOAM : WATER);
        CityColumn.clear(level, p, x, z, y + 1, f.top + 4);
        // Where fallThrough is 1, falling water rises from the pool up to the surface of tier 1.
        // Elsewhere a depth-1 column may become a moss stepping stone (1 in 16), and a column no
        // deeper than 2 may take a lily pad on the fixed 1-in-4 grid of x*31+z*17.
        if (drop == 1) {
            for (int yy = y + 1; yy <= f.surface(1); yy++) CityColumn.set(level, p, x, yy, z, FALLING);
        } else if (!churn && depth == 1 && (h >>> 40 & 0xf) == 0) {
            CityColumn.set(level, p, x, y, z, Blocks.MOSS_BLOCK.defaultBlockState());
        } else if (!churn && depth <= 2 && ((x * 31 + z * 17) & 3) == 0) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.LILY_PAD.defaultBlockState());
        }
        return true;
    }

    /**
     * A bubble column that pushes up rather than dragging down.
     */
    private static final BlockState FOAM = Blocks.BUBBLE_COLUMN.defaultBlockState()
            .setValue(BubbleColumnBlock.DRAG_DOWN, false);

    /**
     * One TangFall per world seed. computeIfAbsent keeps the first result, which is built from the
     * plan and levels of whichever chunk asks first.
     */
    private static final Map<Long, TangFall> FALLS = new ConcurrentHashMap<>();

    /**
     * y0 is the terrain level one block beyond the wall face on the falls line at dx 200. top is
     * the rounded rim 23 blocks beyond that face.
     */
    private static TangFall fall(WorldGenLevel level, TangCity.Plan plan, TangTerrain.Levels lv) {
        long seed = seed(level);
        return FALLS.computeIfAbsent(seed, s -> {
            int face = plan.half() - 6;
            int fx = plan.centreX() + 200;
            int y0 = TangTerrain.level(plan, lv, fx, plan.centreZ() - face - 1);
            int top = rimTop(level, plan, lv, fx, plan.centreZ() - face - 8 - 9 - 6);
            return new TangFall(s, 8, y0, top);
        });
    }

    /**
     * Paints one column of ledge k. s is the ledge's surface. Rock fills from y0-3 up to s, or to
     * s-1 where water lies on the ledge, and everything above is cleared to four over the higher
     * of the rim and f.top, opening the gorge.
     */
    private static void ledge(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                              TangTerrain.Levels lv, TangFall f, int x, int z, int u, int out, int k, int drop,
                              long h, int dx) {
        int s = f.surface(k);
        int here = rimTop(level, plan, lv, x, z);
        boolean lip = out == f.face(k, u);
        boolean wet = f.wet(k, u);
        // A tooth is a dry rock on the ledge's lip where the tier is wet but this column does not
        // pour, so water spills only through the pour gaps.
        boolean tooth = lip && wet && !f.pours(k, u);
        int rock = wet && !tooth ? s - 1 : s;
        for (int yy = f.y0 - 3; yy <= rock; yy++) CityColumn.set(level, p, x, yy, z, wetRock(h, yy, dx));
        CityColumn.clear(level, p, x, z, rock + 1, Math.max(here, f.top) + 4);
        if (tooth) {
            CityColumn.set(level, p, x, s + 1, z, (h >>> 50 & 1) == 0
                    ? Blocks.MOSS_BLOCK.defaultBlockState() : wetRock(h, s + 1, dx));
        } else if (wet) {
            // drop > k means water falls onto this column from the higher tier drop. The landing
            // spot gets foam over soul sand, and a falling column is stacked above it at the end.
            boolean landing = drop > k;
            if (landing) CityColumn.set(level, p, x, s - 1, z, Blocks.SOUL_SAND.defaultBlockState());
            CityColumn.set(level, p, x, s, z, landing ? FOAM : WATER);
        } else {
            CityColumn.set(level, p, x, s, z, Blocks.MOSS_BLOCK.defaultBlockState());
            int plant = Math.floorMod(h >>> 24, 6);
            if (plant <= 1) {
                CityColumn.set(level, p, x, s + 1, z, plant == 0
                        ? Blocks.FERN.defaultBlockState() : Blocks.MOSS_CARPET.defaultBlockState());
            }
            // Dry ledge columns at the ends of a ledge, with more than 12 blocks of rim above, get
            // a short moss-capped rock brow under the rim half the time; the brow is 3 to 5 blocks
            // deep.
            boolean outer = !f.cut(k, u + 1, out) || !f.cut(k, u - 1, out);
            if (outer && here - s > 12 && (h >>> 52 & 1) == 0) {
                int under = here - 2 - Math.floorMod(h >>> 53, 3);
                for (int yy = under; yy <= here; yy++) CityColumn.set(level, p, x, yy, z, wetRock(h, yy, dx));
                CityColumn.set(level, p, x, here, z, Blocks.MOSS_BLOCK.defaultBlockState());
            }
        }
        if (drop > k) {
            for (int yy = s + 1; yy <= f.surface(drop); yy++) CityColumn.set(level, p, x, yy, z, FALLING);
        }
    }

    /**
     * Carves one cross-section of the stream. t runs from 0 at foot to 1 at foot+run-1. The
     * channel's edges slide from -fwL..fwR at the foot to cs±hw at the far end, where cs is a
     * wiggle of -1, 0 or 1 and hw is 1 or 2 for each row. Example: fwL = fwR = 5 at out = foot
     * gives -5..5; at t 1 with cs 1 and hw 2 it gives -1..3. u has already been made relative to
     * the stream's centre.
     */
    private static boolean stream(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                  TangTerrain.Levels lv, int x, int z, int u, int out, int foot, int run,
                                  int fwL, int fwR, boolean rib, int top, int y, long h, long seed) {
        double t = (double) (out - foot) / (run - 1);
        int cs = (int) Math.round(1.3 * Math.sin(out * 0.8 + Math.floorMod(seed, 7)));
        int hw = 1 + Math.floorMod(CityPlanner.mix(seed ^ 0xfa23L, out, 0), 2);
        int left = (int) Math.round((1 - t) * -fwL + t * (cs - hw));
        int right = (int) Math.round((1 - t) * fwR + t * (cs + hw));
        int here = rimTop(level, plan, lv, x, z);
        int dx = x - plan.centreX();
        // Inside the channel, rock fills up to just below top and water sits at top. With rib set,
        // the foot row gets a moss-capped rock step instead of water.
        if (u >= left && u <= right) {
            for (int yy = Math.min(here, y) - 1; yy < top; yy++) CityColumn.set(level, p, x, yy, z, wetRock(h, yy, dx));
            if (rib && out == foot) {
                CityColumn.set(level, p, x, top, z, wetRock(h, top, dx));
                CityColumn.set(level, p, x, top + 1, z, Blocks.MOSS_BLOCK.defaultBlockState());
                CityColumn.clear(level, p, x, z, top + 2, Math.max(here, top) + 4);
            } else {
                CityColumn.set(level, p, x, top, z, WATER);
                CityColumn.clear(level, p, x, z, top + 1, Math.max(here, top) + 4);
            }
            return true;
        }
        // Banks rise one block per block of distance from the channel, up to 4 out, so bank =
        // top+dist. A column whose rim already lies between top and bank is left as it is.
        // Otherwise it is filled or cut to the bank height, with grass from 3 out and moss nearer
        // the water.
        int dist = u < left ? left - u : u - right;
        if (dist > 4) return false;
        int bank = top + dist;
        if (here <= bank && here >= top) return false;
        for (int yy = Math.min(here, y) - 1; yy < bank; yy++) CityColumn.set(level, p, x, yy, z, wetRock(h, yy, dx));
        CityColumn.set(level, p, x, bank, z, dist >= 3 ? Blocks.GRASS_BLOCK.defaultBlockState()
                : Blocks.MOSS_BLOCK.defaultBlockState());
        CityColumn.clear(level, p, x, z, bank + 1, Math.max(here, bank) + 4);
        int plant = Math.floorMod(h >>> 24, 8);
        if (plant <= 2) {
            CityColumn.set(level, p, x, bank + 1, z, plant == 0
                    ? Blocks.FERN.defaultBlockState() : Blocks.MOSS_CARPET.defaultBlockState());
        }
        return true;
    }

    /**
     * Rock for wet faces. About 22 positions in 100 are moss; the rest follow rock, with its
     * cobblestone turned to stone.
     */
    private static BlockState wetRock(long h, int y, int dx) {
        int r = Math.floorMod(CityPlanner.mix(h, y, 64036), 100);
        if (r < 22) return Blocks.MOSS_BLOCK.defaultBlockState();
        BlockState bed = rock(h, y, dx);
        return bed.is(Blocks.COBBLESTONE) || bed.is(Blocks.MOSSY_COBBLESTONE)
                ? Blocks.STONE.defaultBlockState() : bed;
    }

    /**
     * Layered bedrock. Beds are 3 blocks thick and tilt with dx by up to 2.5 blocks on a sine with
     * a period of about 140 blocks. Each bed's material comes from a hash of the bed index and a
     * constant salt, so the banding is the same in every world. Separate flecks replace roughly 4
     * blocks in 23 with moss, mossy cobble or andesite.
     */
    private static BlockState rock(long h, int y, int dx) {
        int bed = Math.floorDiv(y + (int) Math.round(2.5 * Math.sin(dx * 0.045)), 3);
        long b = CityPlanner.mix(3053L, bed, 7);
        int fleck = Math.floorMod(CityPlanner.mix(h, y, 61932) >>> 20, 23);
        if (fleck == 0) return Blocks.MOSS_BLOCK.defaultBlockState();
        if (fleck <= 2) return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        if (fleck == 3) return Blocks.ANDESITE.defaultBlockState();
        return switch (Math.floorMod(b, 6)) {
            case 0, 1 -> Blocks.STONE.defaultBlockState();
            case 2, 3 -> Blocks.ANDESITE.defaultBlockState();
            case 4 -> Blocks.TUFF.defaultBlockState();
            default -> fleck < 12 ? Blocks.STONE.defaultBlockState() : Blocks.ANDESITE.defaultBlockState();
        };
    }

    /**
     * Dresses the north slope outside the wall, 7 to 30 blocks beyond the face. nz measures how
     * squarely the column faces north, and nz³ < 0.2 (nz below about 0.585) skips columns where
     * the east-west offset dominates. Example: dx 400, dz -200 gives 0.125 and is skipped; dx 300,
     * dz -200 gives about 0.30 and is kept. A true result stops approach from laying roads or
     * fields there.
     */
    private static boolean cliff(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                 TangTerrain.Levels lv, int x, int z, int dx, int dz, int out) {
        if (dz >= 0 || out < 7 || out > 30) return false;
        double nz = (double) -dz / Math.max(Math.abs(dx), Math.abs(dz));
        if (nz * nz * nz < 0.2) return false;
        int here = rimTop(level, plan, lv, x, z);
        int n = rimTop(level, plan, lv, x, z - 1);
        int s = rimTop(level, plan, lv, x, z + 1);
        int e = rimTop(level, plan, lv, x + 1, z);
        int w = rimTop(level, plan, lv, x - 1, z);
        int low = Math.min(Math.min(n, s), Math.min(e, w));
        int high = Math.max(Math.max(n, s), Math.max(e, w));
        long h = CityPlanner.mix(seed(level) ^ 0xc11ffL, x, z);
        boolean painted = false;
        // A column 3 or more above its lowest neighbour is a drop, and is filled with strata from
        // low-2 up to its top. If no neighbour stands 3 higher it is the cliff's lip: it gets
        // moss, keeping any grass, and now and then a fern or azalea. Otherwise its top is rock
        // with air cleared above.
        if (here - low >= 3) {
            boolean lip = high - here < 3;
            for (int y = low - 2; y <= here; y++) {
                if (y == here && lip) {
                    if (!level.getBlockState(p.set(x, y, z)).is(Blocks.GRASS_BLOCK)) {
                        CityColumn.set(level, p, x, y, z, Blocks.MOSS_BLOCK.defaultBlockState());
                    }
                    if ((h >>> 20 & 3) == 0 && level.getBlockState(p.set(x, y + 1, z)).isAir()) {
                        CityColumn.set(level, p, x, y + 1, z, (h >>> 22 & 1) == 0
                                ? Blocks.FERN.defaultBlockState()
                                : Blocks.AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                    }
                } else {
                    // Offsetting h by y for each block gives every height its own fleck roll.
                    CityColumn.set(level, p, x, y, z, rock(h + y * 40503L, y, dx));
                }
            }
            if (!lip) CityColumn.clear(level, p, x, z, here + 1, here + 3);
            painted = true;
        }
        // A northern neighbour 3 or more higher is a rock wall facing this column. A third of such
        // columns hang vines on that wall, only into air; each run is 2 long or more, up to about
        // half the wall's height plus one, and stays above here. One in eight gets a loose stone
        // at the wall's foot.
        if (n - here >= 3) {
            BlockState vine = Blocks.VINE.defaultBlockState().setValue(VineBlock.NORTH, true);
            if (Math.floorMod(h, 3) == 0) {
                int len = 2 + Math.floorMod(h >>> 4, Math.max(1, (n - here) / 2));
                for (int y = n; y > Math.max(here, n - len); y--) {
                    if (level.getBlockState(p.set(x, y, z)).isAir()) CityColumn.set(level, p, x, y, z, vine);
                }
            }
            if ((h >>> 12 & 7) == 0 && level.getBlockState(p.set(x, here + 1, z)).isAir()) {
                CityColumn.set(level, p, x, here + 1, z, (h >>> 16 & 1) == 0
                        ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.ANDESITE.defaultBlockState());
            }
            painted = true;
        }
        return painted;
    }

    /**
     * A buried channel along dx 200 (u within 1), from the wall face south to the canal. From dz
     * -face to -face+2 it builds the drain head: iron bars at pool-1 and pool in the face row, a
     * water shaft from the pool down to c-4 one row in, and the start of the channel. Beyond that,
     * up to dz 282, it lays a brick conduit from c-5 to c-2 with water at c-4 and c-3 in the
     * middle column; canal's spout at dz 283 continues it.
     */
    private static void culvert(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                TangTerrain.Levels lv, int x, int z) {
        int dx = x - plan.centreX();
        int dz = z - plan.centreZ();
        int u = dx - 200;
        int face = plan.half() - 6;
        if (Math.abs(u) > 1 || dz < -face || dz >= 283) return;
        int c = lv.canal();
        int y = TangTerrain.level(plan, lv, x, z);
        boolean mid = u == 0;
        if (dz <= -face + 2) {
            int pool = TangTerrain.level(plan, lv, plan.centreX() + 200, plan.centreZ() - face - 1);
            boolean shaft = mid && dz == -face + 1;
            for (int yy = c - 5; yy <= pool; yy++) {
                BlockState st = BRICK;
                if (shaft && yy >= c - 4) st = WATER;
                else if (dz == -face && yy >= pool - 1) st = mid
                        ? Blocks.IRON_BARS.defaultBlockState() : Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
                else if (mid && dz == -face + 2 && (yy == c - 4 || yy == c - 3)) st = WATER;
                else if (yy >= Math.min(pool, y) - 1 && dz != -face) continue;
                CityColumn.set(level, p, x, yy, z, st);
            }
            if (dz == -face) {
                CityColumn.set(level, p, x, pool + 1, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
            }
            return;
        }
        for (int yy = c - 5; yy <= c - 2; yy++) {
            CityColumn.set(level, p, x, yy, z, mid && (yy == c - 4 || yy == c - 3) ? WATER : BRICK);
        }
    }

    /**
     * Farm plots in the strip 16 to 34 blocks beyond the wall face. Plots are 14 along by 10 deep;
     * ia and id locate the column inside its plot, and a hash of the plot index and side picks the
     * use. Example: along 30, depth 12 gives plot pa 2, pd 1 at ia 2, id 2. Uses 0 to 4 are crops,
     * 5 to 6 mud-and-water paddies, 7 to 8 orchard and 9 a hay yard.
     */
    private static void field(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                              int x, int z, int out, int dx, int dz) {
        if (out < 16 || out > 34) return;
        boolean ns = Math.abs(dz) >= Math.abs(dx);
        int along = ns ? dx : dz;
        int depth = out - 16;
        int pa = Math.floorDiv(along, 14);
        int pd = depth / 10;
        int ia = Math.floorMod(along, 14);
        int id = depth % 10;
        long h = CityPlanner.mix(seed(level) ^ 0xf1e1dL, pa * 4 + (ns ? (dz > 0 ? 0 : 1) : (dx > 0 ? 2 : 3)), pd);
        int use = Math.floorMod(h, 10);
        // The surface is the top block on the worldgen heightmap, stepping down one past a block
        // that is neither solid, air nor fluid.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        BlockState under = level.getBlockState(p.set(x, y, z));
        if (!under.isSolid() && !under.isAir() && under.getFluidState().isEmpty()) {
            y--;
            under = level.getBlockState(p.set(x, y, z));
        }
        // Only natural soil with room above is farmed. A column is also skipped when the ground 3
        // blocks away in the four directions varies by more than 2, so steep ground stays wild.
        if (!under.is(Blocks.GRASS_BLOCK) && !under.is(Blocks.DIRT) && !under.is(Blocks.PODZOL)
                && !under.is(Blocks.COARSE_DIRT)) return;
        if (!level.getBlockState(p.set(x, y + 1, z)).isAir()
                && !level.getBlockState(p.set(x, y + 1, z)).canBeReplaced()) return;
        int lo = y;
        int hi = y;
        for (int[] d : new int[][]{{3, 0}, {-3, 0}, {0, 3}, {0, -3}}) {
            int g = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x + d[0], z + d[1]) - 1;
            lo = Math.min(lo, g);
            hi = Math.max(hi, g);
        }
        if (hi - lo > 2) return;
        // ia 0 and id 9 are the plot borders: a one-block strip of coarse dirt, or mud brick
        // around paddies.
        if (ia == 0 || id == 9) {
            CityColumn.set(level, p, x, y, z, use >= 5 && use <= 6
                    ? Blocks.MUD_BRICKS.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState());
            CityColumn.set(level, p, x, y + 1, z, AIR);
            return;
        }
        if (use >= 5 && use <= 6) {
            // Water goes only where no neighbour's surface is lower, so it cannot spill out. Other
            // paddy columns are mud, with short grass on even ia.
            boolean level4 = true;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                if (level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x + d[0], z + d[1]) - 1 < y) level4 = false;
            }
            CityColumn.set(level, p, x, y - 1, z, Blocks.MUD.defaultBlockState());
            CityColumn.set(level, p, x, y, z, level4 ? WATER : Blocks.MUD.defaultBlockState());
            CityColumn.set(level, p, x, y + 1, z, level4 && (h >>> 16 & 3) == ((ia + id) & 3)
                    ? Blocks.LILY_PAD.defaultBlockState() : AIR);
            if (!level4 && ia % 2 == 0) CityColumn.set(level, p, x, y + 1, z, Blocks.SHORT_GRASS.defaultBlockState());
            return;
        }
        if (use >= 7 && use <= 8) {
            // Orchard trees stand at ia ≡ 2 and id ≡ 1 (mod 4): rooted dirt under a two-log trunk.
            // The 3-by-3 around each trunk carries a crown at y+3, in blossom on use 7 and
            // flowering azalea on use 8.
            CityColumn.set(level, p, x, y, z, (ia % 4 == 2 && id % 4 == 1)
                    ? Blocks.ROOTED_DIRT.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState());
            if (ia % 4 == 2 && id % 4 == 1) {
                CityColumn.set(level, p, x, y + 1, z, Blocks.CHERRY_LOG.defaultBlockState());
                CityColumn.set(level, p, x, y + 2, z, Blocks.CHERRY_LOG.defaultBlockState());
            }
            if (Math.abs(ia % 4 - 2) <= 1 && Math.abs(id % 4 - 1) <= 1) {
                CityColumn.set(level, p, x, y + 3, z, use == 7
                        ? blossom(ia % 8 < 4)
                        : Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
            }
            return;
        }
        if (use == 9) {
            CityColumn.set(level, p, x, y, z, Blocks.PACKED_MUD.defaultBlockState());
            if ((ia * 7 + id * 3) % 11 == 0) CityColumn.set(level, p, x, y + 1, z, Blocks.HAY_BLOCK.defaultBlockState());
            return;
        }
        // Crop plots: every third row along is a bare furrow, and the rest is fully moist farmland
        // carrying one grown crop per plot.
        boolean furrow = ia % 3 == 0;
        if (furrow) {
            CityColumn.set(level, p, x, y, z, Blocks.COARSE_DIRT.defaultBlockState());
            CityColumn.set(level, p, x, y + 1, z, AIR);
            return;
        }
        BlockState crop = switch (Math.floorMod(h >>> 8, 4)) {
            case 0 -> Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7);
            case 1 -> Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, 7);
            case 2 -> Blocks.POTATOES.defaultBlockState().setValue(CropBlock.AGE, 7);
            default -> Blocks.BEETROOTS.defaultBlockState().setValue(BeetrootBlock.AGE, 3);
        };
        CityColumn.set(level, p, x, y, z, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
        CityColumn.set(level, p, x, y + 1, z, crop);
    }

    static boolean road(Kind k) { return TangCity.road(k); }

    /**
     * Adds a bottom slab for an odd half-height on road columns. Gates always get an andesite
     * slab, because paint has just carved the arch there. Other roads get one only if the space is
     * still air: mud brick on the wall road, stone brick elsewhere.
     */
    private static void halfStep(WorldGenLevel level, BlockPos.MutableBlockPos p, Kind kind, int x, int y, int z) {
        if (kind == Kind.GATE) {
            CityColumn.set(level, p, x, y + 1, z,
                    Blocks.ANDESITE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            return;
        }
        if (!level.getBlockState(p.set(x, y + 1, z)).isAir()) return;
        BlockState slab = kind == Kind.WALL_ROAD
                ? Blocks.MUD_BRICK_SLAB.defaultBlockState() : Blocks.STONE_BRICK_SLAB.defaultBlockState();
        CityColumn.set(level, p, x, y + 1, z, slab.setValue(SlabBlock.TYPE, SlabType.BOTTOM));
    }

    /**
     * Builds a retaining face where this column stands 2 or more above its lowest planned
     * neighbour. Walls, towers, water, bridges and halls are skipped. The face runs from low-1 to
     * y-1: estate kinds use estateFace, drops of 3 or more use townFace, and shorter ones are half
     * mossy brick, rising to three quarters in the lowest three courses. Example: y 70 with low 66
     * fills 65 to 69 from townFace.
     */
    private static void retain(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                               TangTerrain.Levels lv, Kind kind, int x, int y, int z) {
        if (kind == Kind.CANAL || kind == Kind.BRIDGE || kind == Kind.WATER_GATE || kind == Kind.WALL || kind == Kind.TOWER || kind == Kind.HALL || kind == Kind.ESTATE_WALL || kind == Kind.INNER_WALL) return;
        /* Lowest neighbouring ground, ignoring water and bridges. */
        int low = y;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Kind nk = kind(plan, x + d.getStepX(), z + d.getStepZ());
            if (nk == Kind.NONE || nk == Kind.CANAL || nk == Kind.BRIDGE) continue;
            low = Math.min(low, TangTerrain.level(plan, lv, x + d.getStepX(), z + d.getStepZ()));
        }
        if (low >= y - 1) return;
        boolean estate = kind == Kind.YARD || kind == Kind.ESTATE_GATE || kind == Kind.INNER_GATE;
        boolean tall = low <= y - 3;
        long h = CityPlanner.mix(190369L, x, z);
        for (int yy = low - 1; yy <= y - 1; yy++) {
            int m = (int) (h >>> (yy & 31) & 7);
            BlockState b = estate ? estateFace(h, yy, low, y)
                    : tall ? townFace(h, yy, low, y)
                    : (m >= 4 && (yy >= low + 2 || m >= 6)) ? (m == 4 ? CRACKED : BRICK) : MOSSY;
            CityColumn.set(level, p, x, yy, z, b);
        }
        // Only tall faces get a parapet, and only while the space above is air. Road columns get a
        // mossy block and a slab; lot and ring columns get a slab unless TangEdge has a landing or
        // gallery there.
        if (!tall || !level.getBlockState(p.set(x, y + 1, z)).isAir()) return;
        if (road(kind) && kind != Kind.GATE) {
            CityColumn.set(level, p, x, y + 1, z, MOSSY);
            CityColumn.set(level, p, x, y + 2, z, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState());
        } else if ((kind == Kind.LOT || kind == Kind.RING) && !TangEdge.landing(plan, lv, seed(level), x, z)
                && !TangEdge.overGallery(plan, lv, seed(level), x, z)) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState());
        }
    }

    /**
     * Face pattern for town retaining walls, chosen course by course from three bits of h. The top
     * course is smooth, the two lowest are cobblestone, every fourth course (c ≡ 3 mod 4) is a
     * band of smooth stone or polished diorite, and the rest is mostly brick with cracked, mossy
     * and andesite blocks. Example: low 60, top 70 makes yy 63 (c 3) a band course.
     */
    static BlockState townFace(long h, int yy, int low, int top) {
        int m = (int) (h >>> (yy & 31) & 7);
        int c = yy - low;
        if (yy == top - 1) return m == 0 ? Blocks.POLISHED_ANDESITE.defaultBlockState() : Blocks.SMOOTH_STONE.defaultBlockState();
        if (c <= 1) return m < 3 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
        if (c % 4 == 3) return m == 0 ? Blocks.SMOOTH_STONE.defaultBlockState() : Blocks.POLISHED_DIORITE.defaultBlockState();
        if (c < 3 && m < 3) return MOSSY;
        return (m == 0) ? CRACKED : m == 1 ? MOSSY : m == 2 ? Blocks.POLISHED_ANDESITE.defaultBlockState() : BRICK;
    }

    /**
     * Lot-edge features from TangEdge. With no edge, hedge columns get a moss base and persistent
     * dark oak leaves, one in eight flowering azalea. STAIR edges build a flight where step i is i
     * bricks above low with a stair facing the climb on top, and the last step ends in a full
     * mossy block. Example: n 4, i 2 gives bricks at low+1 and low+2 and a stair at low+3. Other
     * edges become galleries.
     */
    private static void edge(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                             TangTerrain.Levels lv, Kind kind, int x, int z, long seed) {
        if (kind != Kind.LOT) return;
        TangEdge.Edge e = TangEdge.at(plan, lv, seed, x, z);
        if (e == null) {
            if (TangEdge.hedge(plan, lv, seed, x, z)) {
                int y = TangTerrain.level(plan, lv, x, z);
                if (!level.getBlockState(p.set(x, y + 1, z)).isAir()) return;
                long hh = CityPlanner.mix(seed ^ 0x4ed6eL, x, z);
                CityColumn.set(level, p, x, y, z, Blocks.MOSS_BLOCK.defaultBlockState());
                CityColumn.set(level, p, x, y + 1, z, (hh & 7) == 0
                        ? Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true)
                        : HEDGE_LEAVES);
            }
            return;
        }
        e.toWall(); e.top();
        int low = e.low();
        long h = CityPlanner.mix(seed ^ 0x5717L, x, z);
        if (e.mode() == TangEdge.Mode.STAIR) {
            int k = e.i();
            for (int yy = low + 1; yy <= low + k; yy++) {
                CityColumn.set(level, p, x, yy, z, (h >>> (yy & 31) & 3) == 0 ? MOSSY : BRICK);
            }
            BlockState cap = k == e.n() - 1
                    ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                    : Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, e.climb());
            CityColumn.set(level, p, x, low + k + 1, z, cap);
            CityColumn.clear(level, p, x, z, low + k + 2, low + k + 4);
            return;
        }
        gallery(level, p, plan, lv, e, x, z, seed);
    }

    /**
     * Timber gallery along a lot edge. The position hashed into g is shifted back along the climb
     * by i, so each row of one run shares g. That gives the run one post spacing (3 or 4), one
     * roof height (top+4 or top+5), the one-in-four end screens and the lantern choice. Roof tiles
     * come from the row house one step toward the wall, or from tiles(0) when there is none.
     */
    private static void gallery(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                TangTerrain.Levels lv, TangEdge.Edge e, int x, int z, long seed) {
        Direction wall = e.toWall();
        Direction along = e.climb();
        Direction out = wall.getOpposite();
        int top = e.top();
        int low = e.low();
        int depth = e.depth();
        int i = e.i();
        int n = e.n();
        int ax = along.getStepX();
        int az = along.getStepZ();
        int sx = x + (Math.min(depth, 2) - 1) * wall.getStepX() - i * ax;
        int sz = z + (Math.min(depth, 2) - 1) * wall.getStepZ() - i * az;
        long g = CityPlanner.mix(seed ^ 0x6a11eL, sx, sz);
        int span = 3 + (int) (g & 1);
        int roof = top + 4 + (int) ((g >>> 1) & 1);
        /* About a quarter of galleries carry lattice screens at their ends. */
        boolean screens = ((g >>> 2) & 3) == 0;
        TangCity.RowHouse home = TangCity.rowAt(plan, sx + wall.getStepX(), sz + wall.getStepZ());
        TangRowHouse.Tiles t = home != null ? TangRowHouse.tiles(lv, home) : TangRowHouse.tiles(0);
        BlockState down = t.stairs().defaultBlockState().setValue(StairBlock.FACING, wall);

        // EAVE columns add one eave stair, and only into air. Beyond depth 2 it faces the wall at
        // roof-1; otherwise it sits lower as depth grows and turns along the run.
        if (e.mode() == TangEdge.Mode.EAVE) {
            int ey; BlockState s;
            if (depth > 2) { ey = roof - 1; s = down; }
            else { ey = roof - depth + 1;
                   s = t.stairs().defaultBlockState().setValue(StairBlock.FACING, i < 0 ? along : along.getOpposite()); }
            if (level.getBlockState(p.set(x, ey, z)).isAir()) CityColumn.set(level, p, x, ey, z, s);
            return;
        }

        boolean end = i == 0 || i == n - 1;
        IntPredicate isPost = k -> k >= 0 && k < n && (k % span == 0 || k == n - 1);
        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();

        CityColumn.clear(level, p, x, z, low + 1, roof + 3);

        // Depth-2 columns carry posts every span blocks and at the last column. Between posts they
        // get a beam, a plank floor and a fence rail, with upside-down stair brackets beside each
        // post when top-2 is still above low+2.
        if (depth == 2) {
            if (isPost.test(i)) {
                CityColumn.set(level, p, x, low + 1, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
                for (int yy = low + 2; yy < roof; yy++) {
                    CityColumn.set(level, p, x, yy, z, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
                }
            } else {
                CityColumn.set(level, p, x, top - 1, z, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS, along.getAxis()));
                CityColumn.set(level, p, x, top, z, planks);
                /* Bracket under the floor beside a post. */
                if (top - 2 >= low + 3 && (isPost.test(i - 1) || isPost.test(i + 1))) {
                    CityColumn.set(level, p, x, top - 2, z,
                            Blocks.SPRUCE_STAIRS.defaultBlockState()
                                    .setValue(StairBlock.FACING, isPost.test(i - 1) ? along.getOpposite() : along)
                                    .setValue(StairBlock.HALF, Half.TOP));
                }
                CityColumn.set(level, p, x, top + 1, z, Blocks.SPRUCE_FENCE.defaultBlockState()
                        .setValue(CrossCollisionBlock.PROPERTY_BY_DIRECTION.get(along), true)
                        .setValue(CrossCollisionBlock.PROPERTY_BY_DIRECTION.get(along.getOpposite()), true));
            }
            CityColumn.set(level, p, x, roof, z, down);
            return;
        }

        // The remaining depth carries the floor beam toward the wall. The ends at i 0 and n-1 get
        // screens or fences, and runs of 6 or more get potted plants one in from each end. The
        // roof uses the row's tiles, and half of the runs hang lanterns at odd i, never at the
        // middle column n/2.
        CityColumn.set(level, p, x, top - 1, z, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, wall.getAxis()));
        CityColumn.set(level, p, x, top, z, planks);
        if (end && screens) {
            CityColumn.set(level, p, x, top + 1, z, TangRowHouse.lattice(along.getAxis() != Direction.Axis.X));
            CityColumn.set(level, p, x, top + 2, z, TangRowHouse.lattice(along.getAxis() != Direction.Axis.X));
        } else if (end) {
            CityColumn.set(level, p, x, top + 1, z, Blocks.SPRUCE_FENCE.defaultBlockState()
                    .setValue(CrossCollisionBlock.PROPERTY_BY_DIRECTION.get(out), true));
        } else if (n >= 6 && (i == 1 || i == n - 2) && i != n / 2) {
            CityColumn.set(level, p, x, top + 1, z, (g >>> 4 & 1) == 0
                    ? Blocks.POTTED_BAMBOO.defaultBlockState() : Blocks.POTTED_FLOWERING_AZALEA.defaultBlockState());
        }
        /* The roof uses the tiles of the row it meets. */
        CityColumn.set(level, p, x, roof, z, t.block());
        CityColumn.set(level, p, x, roof + 1, z, down);
        if (!end && (i & 1) == 1 && i != n / 2 && (g >>> 5 & 1) == 0) {
            CityColumn.set(level, p, x, roof - 1, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    /**
     * Hangs vines on a quarter of lot, ring and yard columns that stand below a neighbour 3 or
     * more higher, attached to that neighbour's face. The run starts one below the neighbour's
     * top, is 2 to 5 long, stays above y+1 and stops at the first non-air block. Only the first
     * matching neighbour is used. Example: y 60, top 66, len 4 gives vines from 65 down to 62.
     */
    private static void drape(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                              TangTerrain.Levels lv, Kind kind, int x, int y, int z) {
        if (kind != Kind.LOT && kind != Kind.RING && kind != Kind.YARD) return;
        long h = CityPlanner.mix(29102L, x, z);
        if ((h & 3) != 0) return;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.getStepX();
            int nz = z + d.getStepZ();
            Kind nk = kind(plan, nx, nz);
            if (nk == Kind.NONE || nk == Kind.CANAL || nk == Kind.BRIDGE || nk == Kind.WALL || nk == Kind.TOWER) continue;
            int top = TangTerrain.level(plan, lv, nx, nz);
            if (top < y + 3) continue;
            BlockState vine = Blocks.VINE.defaultBlockState().setValue(VineBlock.getPropertyForFace(d), true);
            int len = 2 + (int) ((h >>> 8) & 3);
            for (int yy = top - 1; yy > Math.max(y, top - 1 - len); yy--) {
                if (!level.getBlockState(p.set(x, yy, z)).isAir()) break;
                CityColumn.set(level, p, x, yy, z, vine);
            }
            return;
        }
    }

    /**
     * Direction away from the centre along the dominant axis; on an exact diagonal the z axis
     * wins.
     */
    private static Direction outward(int dx, int dz) {
        return Math.abs(dz) >= Math.abs(dx) ? (dz > 0 ? Direction.SOUTH : Direction.NORTH)
                : (dx > 0 ? Direction.EAST : Direction.WEST);
    }

    /**
     * One column of curtain wall or tower: andesite footing from y-4 to y+1, then stone brick.
     * Hash bits chosen by height crack about 1 course in 16, and turn about 1 in 8 below y+6
     * mossy.
     */
    private static void curtain(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                int x, int y, int z, int dx, int dz, boolean tower, long h) {
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int half = plan.half();
        int top = y + (tower ? TOWER_H : CURTAIN);
        boolean outer = ring == half - 6;
        boolean inner = ring == half - CURTAIN - 2;
        for (int yy = y - 4; yy <= top; yy++) {
            BlockState b = yy <= y + 1 ? Blocks.ANDESITE.defaultBlockState()
                    : ((h >>> (yy & 31)) & 0xf) == 0 ? CRACKED
                    : ((h >>> ((yy + 7) & 31)) & 7) == 0 && yy < y + 6 ? MOSSY : BRICK;
            CityColumn.set(level, p, x, yy, z, b);
        }
        // along is the signed coordinate along the wall. On the outer face, plain wall gets
        // merlons on even along and crenels cleared on odd along. On the inner face a slab parapet
        // runs along the top, with a lantern on a wall post every 24 blocks.
        int along = Math.abs(dz) >= Math.abs(dx) ? dx : dz;
        if (outer) {
            if (Math.floorMod(along, 2) == 0) {
                CityColumn.set(level, p, x, top + 1, z, BRICK);
                CityColumn.set(level, p, x, top + 2, z, Blocks.STONE_BRICK_SLAB.defaultBlockState());
            }
        } else if (inner) {
            CityColumn.set(level, p, x, top + 1, z, Blocks.STONE_BRICK_SLAB.defaultBlockState());
            if (!tower && Math.floorMod(along, 24) == 0) {
                CityColumn.set(level, p, x, top + 1, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
                CityColumn.set(level, p, x, top + 2, z, Blocks.LANTERN.defaultBlockState());
            }
        }
        // Clearing starts three above top on the faces, which keeps the parapet, and one above top
        // elsewhere.
        CityColumn.clear(level, p, x, z, top + (outer || inner ? 3 : 1), top + 8);
        if (outer && !tower && Math.floorMod(along, 2) == 1) {
            CityColumn.clear(level, p, x, z, top + 1, top + 2);
        }
        // along ≡ 48 (mod 96) is the middle of each tower placed by watches, so the banner hangs
        // centred on the outer face, one block out, at top-3. Flag 2 sends the change to clients.
        if (tower && outer && Math.floorMod(along - 43, 96) == 5) {
            Direction out = outward(dx, dz);
            level.setBlock(p.set(x, top - 3, z).move(out), Blocks.WALL_BANNER.green().defaultBlockState()
                    .setValue(WallBannerBlock.FACING, out), 2);
        }
    }

    /**
     * One column of a gatehouse. The arch is 7 high for along ≤ 2 and 6 high at along 3, making a
     * 7-wide passage with stepped upper corners and a bluestone floor. Every other column is solid
     * from y-4 to y+GATE_H.
     */
    private static void gate(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                             int x, int y, int z, int dx, int dz) {
        boolean ns = Math.abs(dz) >= Math.abs(dx);
        int along = Math.abs(ns ? dx : dz);
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int half = plan.half();
        int arch = along <= 2 ? 7 : (along == 3 ? 6 : 0);
        for (int yy = y - 4; yy <= y + GATE_H; yy++) {
            BlockState b = yy > y && yy <= y + arch ? AIR
                    : yy == y && arch > 0 ? TangHallPaint.ArchBlock.bluestone()
                    : yy <= y + 1 ? Blocks.ANDESITE.defaultBlockState() : BRICK;
            CityColumn.set(level, p, x, yy, z, b);
        }
        CityColumn.clear(level, p, x, z, y + GATE_H + 1, y + GATE_H + 4);
        boolean outerFace = ring == half - 6;
        boolean innerFace = ring == half - CURTAIN - 2;
        // At along 5 on both faces a banner and a lantern hang one block outside the gatehouse,
        // facing out of the city on the outer face and into it on the inner. along 4 gets a
        // chiseled block at y+1.
        if ((outerFace || innerFace) && along == 5) {
            Direction out = outward(dx, dz);
            if (innerFace) out = out.getOpposite();
            level.setBlock(p.set(x, y + GATE_H - 3, z).move(out),
                    Blocks.WALL_BANNER.green().defaultBlockState().setValue(WallBannerBlock.FACING, out), 2);
            level.setBlock(p.set(x, y + 5, z).move(out),
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false), 2);
        }
        if ((outerFace || innerFace) && along == 4) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        }
    }

    /**
     * Water gate where the canal, centred on dz 288, passes through the wall. t 5 is the canal's
     * side wall and stays solid brick. Between the sides, water fills c-4 to c-1 and air c to c+2
     * under a chiseled lintel at c+3; on the outer face both are iron bars, joined north and south
     * so they form a grille across the canal.
     */
    private static void waterGate(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                  TangTerrain.Levels lv, int x, int y, int z, int dx, int dz) {
        int c = lv.canal();
        int t = Math.abs(dz - 288);
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int half = plan.half();
        boolean outer = ring == half - 6;
        BlockState bars = Blocks.IRON_BARS.defaultBlockState()
                .setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true);
        for (int yy = c - 6; yy <= y + GATE_H - 1; yy++) {
            BlockState b = t == 5 || yy <= c - 5 ? BRICK
                    : yy <= c - 1 ? (outer ? bars : WATER)
                    : yy <= c + 2 ? (outer ? bars : AIR)
                    : yy == c + 3 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : BRICK;
            CityColumn.set(level, p, x, yy, z, b);
        }
        CityColumn.clear(level, p, x, z, y + GATE_H - 1 + 1, y + GATE_H - 1 + 4);
    }

    /**
     * Random paving from bits 9 and up of h: bluestone 13 times in 20, polished andesite 4 in 20,
     * packed mud 3 in 20.
     */
    private static BlockState paving(long h) {
        int r = Math.floorMod(h >>> 9, 20);
        if (r < 13) return TangHallPaint.ArchBlock.bluestone();
        if (r < 17) return Blocks.POLISHED_ANDESITE.defaultBlockState();
        return Blocks.PACKED_MUD.defaultBlockState();
    }

    /**
     * The 11-wide avenues. across is the distance from the axis: a smooth stone centre line,
     * bluestone lanes, and stone brick kerbs at 5 with a lantern post on each kerb every 16 blocks
     * at along ≡ 8. Columns within 5 of dx 0 are treated as north-south.
     */
    private static void avenue(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                               TangTerrain.Levels lv, int x, int y, int z, int dx, int dz) {
        boolean ns = Math.abs(dx) <= 5;
        int across = ns ? Math.abs(dx) : Math.abs(dz);
        int along = ns ? dz : dx;
        BlockState top = across == 5 ? Blocks.STONE_BRICKS.defaultBlockState()
                : across == 0 ? Blocks.SMOOTH_STONE.defaultBlockState()
                : TangHallPaint.ArchBlock.bluestone();
        ground(level, p, x, y, z, top, BRICK);
        if (across == 5 && Math.floorMod(along, 16) == 8) lanternPost(level, p, x, y, z);
    }

    /**
     * Streets take random paving. fx and fz are offsets from TangCity's street lines, and a
     * lantern post stands where one offset is 2 and the other is more than 2, every 20 blocks at ≡
     * 10.
     */
    private static void street(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                               TangTerrain.Levels lv, int x, int y, int z, int dx, int dz, long h) {
        ground(level, p, x, y, z, paving(h), BRICK);
        int fx = TangCity.fromLine(dx);
        int fz = TangCity.fromLine(dz);
        boolean edgeX = fx == 2 && Math.abs(fz) > 2;
        boolean edgeZ = fz == 2 && Math.abs(fx) > 2;
        if ((edgeX && Math.floorMod(dz, 20) == 10)
                || (edgeZ && Math.floorMod(dx, 20) == 10)) lanternPost(level, p, x, y, z);
    }

    /**
     * Quay along the canal. On the north side, within 1 of dx 200 and within 9 of the canal line,
     * it is the culvert's outfall: a water channel between chiseled edges, with iron bars at t 7
     * to 9. Elsewhere t 6 is the stone brick edge beside the canal wall at t 5, with a slab every
     * 12 blocks, and lantern posts stand at t 10 every 24.
     */
    private static void quay(WorldGenLevel level, BlockPos.MutableBlockPos p,
                             int x, int y, int z, int dx, int dz) {
        int t = Math.abs(dz - 288);
        if (dz < 288 && Math.abs(dx - 200) <= 1 && t <= 9) {
            boolean mid = dx == 200;
            ground(level, p, x, y, z, mid ? WATER : Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), BRICK);
            if (mid && t >= 7) {
                CityColumn.set(level, p, x, y + 1, z, Blocks.IRON_BARS.defaultBlockState());
            }
            return;
        }
        ground(level, p, x, y, z, t == 6 ? Blocks.STONE_BRICKS.defaultBlockState()
                : TangHallPaint.ArchBlock.courtyard(), BRICK);
        if (t == 6 && Math.floorMod(dx, 12) == 6) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState());
        }
        if (t == 10 && Math.floorMod(dx, 24) == 12) {
            lanternPost(level, p, x, y, z);
        }
    }

    /**
     * Canal column, centred on dz 288, with t the distance from that line. Water stands from c-4
     * to c-1 over a gravel or clay bed on a brick floor, and everything from c up is cleared.
     */
    private static void canal(WorldGenLevel level, BlockPos.MutableBlockPos p, TangTerrain.Levels lv,
                              int x, int z, int dx, int dz, long h) {
        int c = lv.canal();
        int t = Math.abs(dz - 288);
        if (t == 5) {
            /* Canal wall, with a spout where the culvert comes in. */
            boolean spout = dz < 288 && dx == 200;
            for (int y = c - 6; y <= c; y++) {
                CityColumn.set(level, p, x, y, z, spout && (y == c || y == c - 4 || y == c - 3) ? WATER : BRICK);
            }
            CityColumn.clear(level, p, x, z, c + 1, c + 10);
            return;
        }
        // Inside the spout on the north side, t 4 at dx 200 gets falling water at c over a water
        // column, carrying the outflow of the culvert that enters through the wall at c-4 and c-3.
        if (t == 4 && dz < 288 && dx == 200) {
            CityColumn.set(level, p, x, c - 5, z, Blocks.GRAVEL.defaultBlockState());
            for (int y = c - 4; y <= c - 1; y++) CityColumn.set(level, p, x, y, z, WATER);
            CityColumn.set(level, p, x, c, z, FALLING);
            CityColumn.clear(level, p, x, z, c + 1, c + 10);
            return;
        }
        CityColumn.set(level, p, x, c - 6, z, BRICK);
        CityColumn.set(level, p, x, c - 5, z, (h & 3) == 0 ? Blocks.CLAY.defaultBlockState() : Blocks.GRAVEL.defaultBlockState());
        for (int y = c - 4; y <= c - 1; y++) CityColumn.set(level, p, x, y, z, WATER);
        CityColumn.clear(level, p, x, z, c, c + 10);
        // About 1 column in 32 at t 2 or 3 gets a lily pad.
        if ((h >>> 12 & 31) == 0 && t >= 2 && t <= 3) {
            CityColumn.set(level, p, x, c, z, Blocks.LILY_PAD.defaultBlockState());
        }
        // North-side columns go to stilt with s = 288 - dz, which is 1 to 4 when called from here.
        if (dz < 288) stilt(level, p, c, x, z, dx, 288 - dz);
    }

    /**
     * STILT_FROM and STILT_TO bound dx for the stilt houses. LANGQIAO_LINE is the street-line dx
     * whose bridge bridge roofs over.
     */
    static final int STILT_FROM = -330;
    static final int STILT_TO = -40;
    static final int LANGQIAO_LINE = 96;

    /* Stilt houses along the north bank of the canal; s counts blocks back from the water. */
    private static void stilt(WorldGenLevel level, BlockPos.MutableBlockPos p,
                              int c, int x, int z, int dx, int s) {
        if (dx < STILT_FROM || dx > STILT_TO || Math.abs(dx) <= 9) return;
        // a is the distance from the nearest street line. From 5 to 28 it holds three 7-wide
        // houses separated by one-block gaps (k 7). k 0 and 6 are the end walls and k 3 the
        // middle, where doors and openings go. Example: a 14 gives k 1.
        int a = Math.abs(TangCity.fromLine(dx));
        if (a < 5 || a > 28) return;
        int k = (a - 5) % 8;
        if (k == 7) return;
        if (s > 5) return;
        boolean end = k == 0 || k == 6;
        boolean mid = k == 3;
        BlockState post = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
        BlockState plank = Blocks.SPRUCE_PLANKS.defaultBlockState();
        // floor, loft and top are fixed heights above the canal level: a ground storey from c+2 to
        // c+4, the loft floor at c+5 and the wall plate at c+9.
        int floor = c + 1;
        int loft = c + 5;
        int top = c + 9;
        if (s == 5) {
            if (k >= 1 && k <= 5) {
                CityColumn.set(level, p, x, c + 1, z,
                        Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            }
            return;
        }
        // At s 1 and s 4 the end posts reach down from c-5 to carry the floor over the water.
        if ((s == 1 || s == 4) && end) {
            for (int y = c - 5; y < floor; y++) CityColumn.set(level, p, x, y, z, post);
        }
        Direction north = Direction.NORTH;
        Direction south = Direction.SOUTH;
        if (s == 0) {
            if (end || mid) for (int y = c - 5; y <= top; y++) CityColumn.set(level, p, x, y, z, post);
            else {
                CityColumn.set(level, p, x, loft, z, plank);
                CityColumn.set(level, p, x, loft + 1, z, Blocks.SPRUCE_FENCE.defaultBlockState());
            }
            if (k == 1) CityColumn.set(level, p, x, top, z,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        } else {
            // s 1 and s 4 are the long walls and the end columns are gables. The ladder at s 3, k
            // 4 climbs to the loft. The middle of s 4 holds a north-facing door with its lower
            // half at floor+1, and the middle of s 1 stays open for two blocks above the loft.
            // Fence windows sit at storey 2 in k 1 and 5, and the rest of each wall is plaster.
            CityColumn.set(level, p, x, floor, z, plank);
            boolean wall = s == 1 || s == 4 || end;
            for (int y = floor + 1; y <= top; y++) {
                BlockState b = AIR;
                boolean ladder = s == 3 && k == 4 && y <= loft;
                if (ladder) b = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, south);
                else if (y == loft || y == top) b = wall ? post : (y == loft ? Blocks.DARK_OAK_PLANKS.defaultBlockState() : AIR);
                else if (wall && end && (s == 1 || s == 4)) b = post;
                else if (wall) {
                    int storey = y < loft ? y - floor : y - loft;
                    if (s == 4 && mid && y < loft && storey <= 2) {
                        b = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, north)
                                .setValue(DoorBlock.HALF, storey == 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                    } else if (s == 1 && mid && y > loft && storey <= 2) b = AIR;
                    else if (!end && storey == 2 && (k == 1 || k == 5)) {
                        b = Blocks.DARK_OAK_FENCE.defaultBlockState();
                    } else {
                        b = PLASTER;
                    }
                }
                if (!b.isAir()) CityColumn.set(level, p, x, y, z, b);
            }
        }
        /* Gabled roof: stairs on the slopes, flat tiles along the ridge. */
        int from = Math.min(s, 4 - s);
        // from is the distance to the nearer long side. s 4 puts the eave at top+1, s 1 and s 3 a
        // course at top+2, and s 2 the ridge at top+3.
        int roofY = top + 1 + from;
        Block stairs = Blocks.DEEPSLATE_TILE_STAIRS;
        if (from >= 2) CityColumn.set(level, p, x, roofY, z, Blocks.DEEPSLATE_TILES.defaultBlockState());
        else CityColumn.set(level, p, x, roofY, z,
                stairs.defaultBlockState().setValue(StairBlock.FACING, s < 2 ? north : south));
        if (end) {
            /* Fill the gable end up to the roof. */
            for (int y = top + 1; y < roofY; y++) CityColumn.set(level, p, x, y, z, PLASTER);
        }
    }

    /**
     * Bridge column over the canal. canal is painted first with a fixed hash of 1, which gives a
     * gravel bed, and the deck is built on top. rise = clamp(5-t, 0, 4) makes a hump in half-block
     * steps: t 4 is c plus a slab, t 3 is c+1, t 2 is c+1 plus a slab, and t 0 and 1 are c+2. Arch
     * bridges are the 11-wide stone ones within 5 of dx 0; the others are 5-wide plank footbridges
     * on the street lines.
     */
    private static void bridge(WorldGenLevel level, BlockPos.MutableBlockPos p, TangTerrain.Levels lv,
                               int x, int z, int dx, int dz) {
        int c = lv.canal();
        int t = Math.abs(dz - 288);
        boolean arch = Math.abs(dx) <= 5;
        int across = arch ? Math.abs(dx) : Math.abs(TangCity.fromLine(dx));
        int edge = arch ? 5 : 2;
        canal(level, p, lv, x, z, dx, dz, 1L);
        int rise = Math.clamp(5 - t, 0, 4);
        int deck = c + rise / 2;
        Block solid = arch ? Blocks.STONE_BRICKS : Blocks.SPRUCE_PLANKS;
        Block slab = arch ? Blocks.STONE_BRICK_SLAB : Blocks.SPRUCE_SLAB;
        CityColumn.set(level, p, x, deck, z, solid.defaultBlockState());
        CityColumn.clear(level, p, x, z, deck + 1, deck + 8);
        boolean halfUp = (rise & 1) == 1;
        if (halfUp) CityColumn.set(level, p, x, deck + 1, z, slab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        // walk is the first free block above the deck surface, where the railings go.
        int walk = deck + (halfUp ? 2 : 1);
        /* Only the bridge on the covered-bridge line gets a roof. */
        boolean covered = !arch && dx - TangCity.fromLine(dx) == LANGQIAO_LINE;
        // On its edge columns the covered bridge has posts at t 0 and t 5 up to c+6. Other bridges
        // get a wall or fence rail, with a lantern on the arch bridge's crown.
        if (across == edge) {
            if (covered && (t == 0 || t == 5)) {
                for (int y = walk; y <= c + 6; y++) CityColumn.set(level, p, x, y, z, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            } else {
                CityColumn.set(level, p, x, walk, z,
                        arch ? Blocks.STONE_BRICK_WALL.defaultBlockState() : Blocks.SPRUCE_FENCE.defaultBlockState());
                if (t == 0 && arch) CityColumn.set(level, p, x, walk + 1, z, Blocks.LANTERN.defaultBlockState());
            }
        }
        if (!covered) return;
        // Roof of the covered bridge: eave stairs at c+7 on the edges facing inward, a second
        // stair course one block in at c+8, and flat tiles under a slab ridge over the middle,
        // with a hanging lantern below at t 2.
        Direction in = TangCity.fromLine(dx) < 0 ? Direction.EAST : Direction.WEST;
        if (across == edge) {
            CityColumn.set(level, p, x, c + 7, z,
                    Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, in));
        } else if (across == edge - 1) {
            CityColumn.set(level, p, x, c + 7, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
            CityColumn.set(level, p, x, c + 8, z,
                    Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, in));
        } else {
            CityColumn.set(level, p, x, c + 7, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
            CityColumn.set(level, p, x, c + 8, z, Blocks.DEEPSLATE_TILES.defaultBlockState());
            CityColumn.set(level, p, x, c + 9, z,
                    Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            if (t == 2) CityColumn.set(level, p, x, c + 6, z,
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }

    private static void lanternPost(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                    int x, int y, int z) {
        CityColumn.set(level, p, x, y + 1, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        CityColumn.set(level, p, x, y + 2, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
        CityColumn.set(level, p, x, y + 3, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false));
    }

    private static void stoneLantern(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                     int x, int y, int z) {
        CityColumn.set(level, p, x, y + 1, z, Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState());
        CityColumn.set(level, p, x, y + 2, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false));
    }

    /**
     * Lot column. Garden wards become tea gardens, with coordinates local to the ward's 64-block
     * cell. Row-house footprints go to TangRowHouse over a brick floor, row-house courts go to
     * courtyard, and other open ground is paved near buildings and mixed elsewhere.
     */
    private static void lot(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                            TangTerrain.Levels lv, int x, int y, int z, int dx, int dz, long h, int[] buildings) {
        TangCity.Ward ward = plan.ward(TangCity.wardOf(dx), TangCity.wardOf(dz));
        int r = Math.floorMod(h >>> 5, 100);
        if (ward == TangCity.Ward.GARDEN) {
            teaGarden(level, p, plan, lv, x, y, z,
                    dx - TangCity.wardOf(dx) * 64, dz - TangCity.wardOf(dz) * 64, h, r);
            return;
        }
        TangCity.RowHouse house = TangCity.rowAt(plan, x, z);
        if (house != null && !house.court()) {
            ground(level, p, x, y, z, BRICK, DIRT);
            TangRowHouse.paint(level, p, plan, lv, house, x, y, z);
            return;
        }
        if (house != null) {
            courtyard(level, p, house, x, y, z, h, r);
            return;
        }
        // Within 3 of a building in this chunk's list, the top is courtyard paving 85% of the time
        // and bluestone otherwise. Farther out it is packed mud 45%, bluestone 35%, polished
        // andesite 12% and coarse dirt 8%. Only buildings indexed under this chunk are counted.
        BlockState top = nearBuilding(plan, buildings, x, z, 3)
                ? (r < 85 ? TangHallPaint.ArchBlock.courtyard() : TangHallPaint.ArchBlock.bluestone())
                : r < 45 ? Blocks.PACKED_MUD.defaultBlockState()
                : r < 80 ? TangHallPaint.ArchBlock.bluestone()
                : r < 92 ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                : Blocks.COARSE_DIRT.defaultBlockState();
        ground(level, p, x, y, z, top, DIRT);
        // No lane stair is placed inside a building's own footprint.
        if (!nearBuilding(plan, buildings, x, z, 0)) laneStair(level, p, plan, lv, x, y, z);
    }

    /* A single stair step up to a neighbouring road or open lot one block higher. */
    private static void laneStair(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                  TangCity.Plan plan, TangTerrain.Levels lv, int x, int y, int z) {
        if (!level.getBlockState(p.set(x, y + 1, z)).isAir()) return;
        // Neighbours are tried in Direction.Plane.HORIZONTAL order and only the first match gets a
        // stair. Lots that belong to a row house do not count as open.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.getStepX();
            int nz = z + d.getStepZ();
            Kind nk = kind(plan, nx, nz);
            if (!(road(nk) || (nk == Kind.LOT && TangCity.rowAt(plan, nx, nz) == null))
                    || TangTerrain.level(plan, lv, nx, nz) != y + 1) continue;
            CityColumn.set(level, p, x, y + 1, z, Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, d));
            return;
        }
    }

    /**
     * One column of a tea garden. top lifts the ward's layout above the lot level, and pd from the
     * layout picks the zone: pond, stone lip, paved surround, paths, then beds. edge marks a lower
     * planned neighbour. The filled column shows masonry where it faces that drop or lies under
     * the paved surround, and dirt elsewhere.
     */
    private static void teaGarden(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                  TangTerrain.Levels lv, int x, int y, int z, int px, int pz, long h, int r) {
        var g = TangGarden.layout(plan, TangCity.wardOf(x - plan.centreX()), TangCity.wardOf(z - plan.centreZ()));
        int top = y + TangGarden.raise(g, px, pz);
        int pd = g.pond(px, pz);
        int low = top;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.getStepX(), nz = z + d.getStepZ();
            if (kind(plan, nx, nz) == Kind.NONE) continue;
            int nt = TangGarden.top(plan, lv, nx, nz);
            low = Math.min(low, nt);
        }
        boolean edge = low < top;
        long hf = CityPlanner.mix(32422L, x, z);
        for (int yy = y - 1; yy < top; yy++) {
            boolean face = edge && yy >= low - 1 || pd <= 100 && pd > 49;
            CityColumn.set(level, p, x, yy, z, face
                    ? ((hf >>> (yy & 31) & 3) == 0 ? CRACKED : (yy & 1) == 0 ? MOSSY : BRICK)
                    : DIRT);
        }
        if (pd <= 49) { /* the pond, two deep */
            // ground puts clay at top-2 and top-1 under water at top; the next call turns top-1
            // into water, leaving one layer of clay beneath two of water.
            ground(level, p, x, top, z, WATER, Blocks.CLAY.defaultBlockState());
            CityColumn.set(level, p, x, top - 1, z, WATER);
            if (r < 4) CityColumn.set(level, p, x, top + 1, z, Blocks.LILY_PAD.defaultBlockState());
            return;
        }
        if (pd <= 64) { /* the pond's stone lip */
            ground(level, p, x, top, z, Blocks.MOSSY_STONE_BRICKS.defaultBlockState(), BRICK);
            CityColumn.set(level, p, x, top + 1, z, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState());
            return;
        }
        if (pd <= 100) { /* the paved surround, with a stone lantern now and then */
            ground(level, p, x, top, z, r < 70
                    ? TangHallPaint.ArchBlock.bluestone() : Blocks.POLISHED_ANDESITE.defaultBlockState(), BRICK);
            // A slab parapet caps surround, path and kerb columns above a drop of 2 or more.
            // Otherwise surround columns at pd 90 or more take a stone lantern one time in ten.
            if (edge && low <= top - 2) {
                CityColumn.set(level, p, x, top + 1, z, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState());
            } else if (pd >= 90 && r < 10) stoneLantern(level, p, x, top, z);
            return;
        }
        if (TangGarden.path(px, pz)) { /* paths, stepping up northward */
            ground(level, p, x, top, z, TangHallPaint.ArchBlock.bluestone(), BRICK);
            // A north-facing stair goes where the next path column to the north is exactly one
            // block higher, still in the garden and outside the pond zones.
            int nt = TangGarden.top(plan, lv, x, z - 1);
            if (nt == top + 1 && TangGarden.garden(plan, x, z - 1) && TangGarden.path(px, pz - 1)
                    && g.pond(px, pz - 1) > 100) {
                CityColumn.set(level, p, x, top + 1, z,
                        Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
            } else if (edge && low <= top - 2) {
                CityColumn.set(level, p, x, top + 1, z, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState());
            }
            return;
        }
        int row = TangGarden.row(pz);
        // Row 7 and exposed edges are mossy brick kerbs.
        if (edge || row == 7) {
            ground(level, p, x, top, z, Blocks.MOSSY_STONE_BRICKS.defaultBlockState(), BRICK);
            if (edge && low <= top - 2) CityColumn.set(level, p, x, top + 1, z, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState());
            return;
        }
        int[] plum = TangGarden.plum(g, px, pz);
        if (plum != null) {
            plumTree(level, p, x, top, z, plum[0], plum[1]);
            return;
        }
        // Rows 0, 3 and 6 are walks between the bush beds.
        if (row == 0 || row == 3 || row == 6) {
            ground(level, p, x, top, z, r < 60 ? Blocks.COARSE_DIRT.defaultBlockState()
                    : Blocks.PACKED_MUD.defaultBlockState(), DIRT);
            return;
        }
        ground(level, p, x, top, z, Blocks.PODZOL.defaultBlockState(), DIRT);
        CityColumn.set(level, p, x, top + 1, z, r < 5
                ? Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true)
                : Blocks.AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
    }

    /* One column of a small plum tree; (ox, oz) is the offset from its trunk. */
    private static void plumTree(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                 int x, int top, int z, int ox, int oz) {
        // d is the squared offset from the trunk. The trunk (d 0) is three cherry logs with
        // blossom at top+4 and top+5. Elsewhere the crown fills top+3 and top+4, using the
        // alternate blossom at d 5 and adding a cap at top+5 for d 1. Columns with d ≤ 2 get moss
        // underneath.
        int a = Math.abs(ox), b = Math.abs(oz), d = a * a + b * b;
        ground(level, p, x, top, z, d <= 2 ? Blocks.MOSS_BLOCK.defaultBlockState()
                : Blocks.PODZOL.defaultBlockState(), DIRT);
        if (d == 0) {
            for (int yy = top + 1; yy <= top + 3; yy++) {
                CityColumn.set(level, p, x, yy, z, Blocks.CHERRY_LOG.defaultBlockState());
            }
            CityColumn.set(level, p, x, top + 4, z, blossom(false));
            CityColumn.set(level, p, x, top + 5, z, blossom(false));
        } else {
            CityColumn.set(level, p, x, top + 3, z, blossom(d == 5));
            CityColumn.set(level, p, x, top + 4, z, blossom(false));
            if (d == 1) CityColumn.set(level, p, x, top + 5, z, blossom(true));
        }
    }

    private static void courtyard(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.RowHouse c,
                                  int x, int y, int z, long h, int r) {
        // Row-house courtyard. The footprint's edge is a bluestone kerb; inside is grass 70%, moss
        // 18% and coarse dirt 12%. The same r plants a fern below 8, an allium from 8 to 12 and a
        // two-block peony from 13 to 15.
        boolean kerb = x == c.x0() || x == c.x1() || z == c.z0() || z == c.z1();
        if (kerb) { ground(level, p, x, y, z, TangHallPaint.ArchBlock.bluestone(), DIRT); return; }
        ground(level, p, x, y, z, r < 70 ? Blocks.GRASS_BLOCK.defaultBlockState()
                : r < 88 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState(), DIRT);
        BlockState plant = r < 8 ? Blocks.FERN.defaultBlockState()
                : r < 13 ? Blocks.ALLIUM.defaultBlockState()
                : r < 16 ? Blocks.PEONY.defaultBlockState() : null;
        if (plant != null && plant.is(Blocks.PEONY)) {
            CityColumn.set(level, p, x, y + 1, z, plant.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
            CityColumn.set(level, p, x, y + 2, z, plant.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
        } else if (plant != null && r < 70) CityColumn.set(level, p, x, y + 1, z, plant);
    }

    /**
     * Footprint test widened by margin on every side, inclusive, over this chunk's building list
     * only.
     */
    private static boolean nearBuilding(TangCity.Plan plan, int[] buildings, int x, int z, int margin) {
        for (int i : buildings) {
            TangCity.Building b = plan.buildings().get(i);
            if (x >= b.x0() - margin && x <= b.x1() + margin
                    && z >= b.z0() - margin && z <= b.z1() + margin) return true;
        }
        return false;
    }

    /**
     * Bamboo from 5 to 12 blocks tall above y.
     */
    private static void bamboo(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z, long h) {
        int tall = 5 + Math.floorMod(h >>> 17, 8);
        for (int yy = y + 1; yy <= y + tall; yy++) {
            CityColumn.set(level, p, x, yy, z, Blocks.BAMBOO.defaultBlockState());
        }
    }

    /**
     * Ring road and lawn around the estate. Inside ring 214 is lawn, with a stone lantern every 12
     * blocks along ring 213 and flowers (6%) or bamboo (8%). From 214 out it is bluestone paving
     * with a stone brick line at ring 222. The south gate's axis, |dx| ≤ 3 with dz dominant, is
     * paved all the way in.
     */
    private static void ring(WorldGenLevel level, BlockPos.MutableBlockPos p, TangTerrain.Levels lv,
                             int x, int y, int z, int dx, int dz, long h) {
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        boolean southGate = dz > 0 && Math.abs(dx) <= 3 && ring == Math.abs(dz);
        if (ring < 214 && !southGate) {
            int r = Math.floorMod(h >>> 5, 100);
            ground(level, p, x, y, z, r < 60 ? Blocks.GRASS_BLOCK.defaultBlockState()
                    : Blocks.MOSS_BLOCK.defaultBlockState(), DIRT);
            int along = Math.abs(dz) >= Math.abs(dx) ? dx : dz;
            if (ring == 213 && Math.floorMod(along, 12) == 6) {
                stoneLantern(level, p, x, y, z);
            } else if (r < 6) {
                CityColumn.set(level, p, x, y + 1, z, flower(h));
            } else if (r < 14) {
                bamboo(level, p, x, y, z, h);
            }
            return;
        }
        ground(level, p, x, y, z, ring == 222
                ? Blocks.STONE_BRICKS.defaultBlockState() : TangHallPaint.ArchBlock.bluestone(), BRICK);
        /* Steps up from the south gate to the first tier. */
        int k = dz - 208;
        int rise = lv.tier(0) - y;
        // k counts blocks south of dz 208. Step k has plinth up to y+rise-k and a north-facing
        // stair on top, so k 1 reaches tier 0 itself. Example: rise 4 gives stairs at y+4, y+3,
        // y+2 and y+1 for k 1 to 4.
        if (southGate && k >= 1 && k <= rise) {
            int top = y + rise - k;
            for (int yy = y + 1; yy <= top; yy++) {
                CityColumn.set(level, p, x, yy, z, PLINTH);
            }
            CityColumn.set(level, p, x, top + 1, z, Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS
                    .defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
        }
    }

    /* The estate's outer wall: blackstone plinth, plaster, dark-oak plate and a tiled coping. */
    private static void estateWall(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                   int x, int y, int z, int dx, int dz, TangTerrain.Levels lv) {
        // band is 0 on the outer face at ring 208 and grows to 3 inward. Corner columns, where
        // both offsets are at least 200, rise to CORNER_H under the corner halls placed by watches
        // and end in a plinth cap. Elsewhere the coping is a stair sloping down outward on band 0,
        // a stair sloping down inward on band 3, and tiles with a slab ridge between.
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int band = 208 - ring;
        boolean corner = Math.min(Math.abs(dx), Math.abs(dz)) >= 200;
        int height = corner ? CORNER_H : ESTATE_H;
        // The plinth reaches three below the ring-road level, so the wall has a footing wherever
        // the ground is lower.
        for (int yy = lv.ring() - 3; yy <= y + 2; yy++) CityColumn.set(level, p, x, yy, z, PLINTH);
        for (int yy = y + 3; yy < y + height; yy++) {
            CityColumn.set(level, p, x, yy, z, yy == y + height - 1
                    ? Blocks.DARK_OAK_PLANKS.defaultBlockState() : PLASTER);
        }
        Direction out = outward(dx, dz);
        if (corner) {
            CityColumn.set(level, p, x, y + height, z, PLINTH);
            return;
        }
        BlockState cope = band == 0 ? Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, out.getOpposite())
                : band == 3 ? Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, out) : Blocks.DEEPSLATE_TILES.defaultBlockState();
        CityColumn.set(level, p, x, y + height, z, cope);
        if (band == 1 || band == 2) CityColumn.set(level, p, x, y + height + 1, z, Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState());
        CityColumn.clear(level, p, x, z, y + height + 2, y + height + 6);
        int along = Math.abs(dz) >= Math.abs(dx) ? dx : dz;
        // A lantern stands one block outside band 0 every 16 blocks, at along ≡ 8.
        if (band == 0 && Math.floorMod(along, 16) == 8) {
            level.setBlock(p.set(x, y + height - 3, z).move(out),
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false), 2);
        }
    }

    private static void innerWall(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                  TangTerrain.Levels lv, int x, int y, int z, int dx, int dz) {
        // The inner terrace wall covers dz 61 to 63, with band 0 on the south face. below is the
        // level the lower tier stands on: y minus the step from tier 0 to tier 1. On band 0, the
        // part below y is an estateFace retaining face reaching down to below-2. Plaster runs from
        // y+2 to y+INNER_H-1 under a tiled coping that rises to its ridge at band 1. Lanterns sit
        // one block south of band 0 every 12 blocks, at dx ≡ 6.
        int band = 63 - dz;
        int below = y - (lv.tier(1) - lv.tier(0));
        long hf = CityPlanner.mix(190369L, x, z);
        for (int yy = below - 2; yy <= y + 1; yy++) {
            CityColumn.set(level, p, x, yy, z, band == 0 && yy < y
                    ? estateFace(hf, yy, below, y + 1) : PLINTH);
        }
        for (int yy = y + 2; yy < y + INNER_H; yy++) CityColumn.set(level, p, x, yy, z, PLASTER);
        CityColumn.set(level, p, x, y + INNER_H, z, band == 0
                ? Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH)
                : band == 2 ? Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH)
                : Blocks.DEEPSLATE_TILES.defaultBlockState());
        if (band == 1) CityColumn.set(level, p, x, y + INNER_H + 1, z, Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState());
        CityColumn.clear(level, p, x, z, y + INNER_H + 2, y + INNER_H + 5);
        if (band == 0 && Math.floorMod(dx, 12) == 6) {
            level.setBlock(p.set(x, y + INNER_H - 2, z).move(Direction.SOUTH),
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false), 2);
        }
    }

    /**
     * Cross-band dz ranges for each tier, from CROSS[tier][0] to CROSS[tier][1].
     */
    private static final int[][] CROSS = TangEstate.CROSS;
    private static final BlockState HEDGE_LEAVES = Blocks.DARK_OAK_LEAVES.defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);
    /**
     * Flight centres: the axis flight at dx 0 on every tier, and two side flights at ±150 from
     * tier 1 up.
     */
    private static final int[] STAIR_X = {0, -150, 150};

    /**
     * One column of the estate's tiered yards. upper is the dz of the tier's north boundary (none
     * beyond tier 2), k counts blocks south of it, and rise is the climb to the next tier. Stairs
     * are checked first, then their cheeks, then the ledge, and last the surface that TangEstate
     * assigns.
     */
    private static void yard(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                             TangTerrain.Levels lv, int x, int y, int z, int dx, int dz, long h) {
        int tier = TangCity.tier(dz);
        int r = Math.floorMod(h >>> 5, 100);
        int upper = switch (tier) {
            case 0 -> 63;
            case 1 -> -65;
            case 2 -> -151;
            default -> Integer.MIN_VALUE;
        };
        boolean opening = false;
        int ramp = Integer.MIN_VALUE;
        // opening marks a column inside a flight's width. ramp is its distance from that flight's
        // centre, used to lay the middle three blocks of the upper flights in quartz.
        for (int sx : STAIR_X) {
            if (sx != 0 && tier < 1) continue;
            int w = TangEstate.stairHalf(sx, tier);
            if (Math.abs(dx - sx) <= w) { opening = true; ramp = Math.abs(dx - sx); }
        }
        int k = dz - upper;
        int rise = upper == Integer.MIN_VALUE ? 0
                : lv.tier(tier + 1) - lv.tier(tier);
        // The run length comes from the centre flight when |dx| ≤ 16 and from the side flight on
        // that side otherwise.
        int sxAt = Math.abs(dx) <= 16 ? 0 : (dx < 0 ? -150 : 150);
        int run = TangEstate.stairRun(sxAt, tier, rise);
        // A stair column is plinth or quartz up to y+rise-|down|, topped with a north-facing
        // stair, or with flat bluestone where stairDown is negative.
        if (opening && k >= 1 && k <= run) {
            ground(level, p, x, y, z, TangHallPaint.ArchBlock.bluestone(), PLINTH);
            int down = TangEstate.stairDown(sxAt, tier, k);
            int top = y + rise - Math.abs(down);
            /* The middle of the upper flights is laid in quartz. */
            boolean way = tier >= 1 && ramp <= 1;
            for (int yy = y + 1; yy <= top; yy++) {
                CityColumn.set(level, p, x, yy, z, way ? Blocks.SMOOTH_QUARTZ.defaultBlockState() : PLINTH);
            }
            CityColumn.set(level, p, x, top + 1, z, down < 0
                    ? TangHallPaint.ArchBlock.bluestone()
                    : (way ? Blocks.QUARTZ_STAIRS : Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS)
                    .defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
            return;
        }
        // Cheeks are the column just outside each flight. They are solid plinth to one above the
        // steps beside them, capped by a wall post every third k and by slabs between.
        boolean cheek = false;
        for (int sx : STAIR_X) {
            if (sx != 0 && tier < 1) continue;
            if (Math.abs(dx - sx) == TangEstate.stairHalf(sx, tier) + 1) cheek = true;
        }
        if (cheek && k >= 1 && k <= run) {
            ground(level, p, x, y, z, PLINTH, PLINTH);
            int top = y + rise - Math.abs(TangEstate.stairDown(sxAt, tier, k)) + 1;
            for (int yy = y + 1; yy <= top; yy++) CityColumn.set(level, p, x, yy, z, PLINTH);
            CityColumn.set(level, p, x, top + 1, z, Math.floorMod(k, 3) == 1
                    ? Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState());
            return;
        }
        if (TangEstate.ledge(plan, dx, dz) > 0) { ledge(level, p, plan, lv, x, y, z, dx, h, r); return; }
        // southEdge marks a tier-edge column whose southern neighbour is a lower-tier yard. After
        // the surface is laid it gets a balustrade unless it lies in a stair opening; the cases
        // that return early get none.
        boolean southEdge = tier > 0 && TangCity.tier(dz + 1) < tier
                && kind(plan, x, z + 1) == Kind.YARD;
        boolean cross = dz >= CROSS[tier][0] && dz <= CROSS[tier][1];
        int a = Math.abs(dx);
        switch (TangEstate.surface(plan, dx, dz)) {
            case FOREST -> trapForest(level, p, x, y, z, dx, dz, h, r);
            case RANGE -> range(level, p, x, y, z, dx, dz, h);
            case POISON -> poisonGarden(level, p, plan, x, y, z, dx, dz, h, r);
            case TRAINING -> { trainingYard(level, p, x, y, z, dx - TRAIN[0], dz - TRAIN[2], h); return; }
            // o is the offset from the middle of this tier's cross band.
            case MOON -> { moonGate(level, p, x, y, z, dz - (CROSS[tier][0] + CROSS[tier][1]) / 2, cross); return; }
            case GALLERY -> { ground(level, p, x, y, z, cross ? TangHallPaint.ArchBlock.bluestone() : PLINTH, PLINTH);
                       // Gallery bays: u is measured along the bay from TangEstate.bayStart. v
                       // starts one block before the cross band, and d is the band width plus two,
                       // so the bay's long sides fall one block outside the band on each side.
                       gallery(level, p, x, y, z, a - TangEstate.bayStart(a), dz - CROSS[tier][0] + 1, CROSS[tier][1] - CROSS[tier][0] + 3); return; }
            case AXIS -> ground(level, p, x, y, z,
                        a == 3 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                               : TangHallPaint.ArchBlock.bluestone(), PLINTH);
            case CROSS, PATH -> ground(level, p, x, y, z, TangHallPaint.ArchBlock.bluestone(), PLINTH);
            case COURT -> ground(level, p, x, y, z, courtBlock(plan, dx, dz, tier, r), PLINTH);
            case KERB -> ground(level, p, x, y, z, PLINTH, PLINTH);
            case RIM -> ground(level, p, x, y, z, Blocks.MOSSY_STONE_BRICKS.defaultBlockState(), PLINTH);
            case POND -> { ground(level, p, x, y, z, WATER, Blocks.CLAY.defaultBlockState());
                       CityColumn.set(level, p, x, y - 1, z, WATER);
                       if (Math.floorMod(CityPlanner.mix(0x111, x, z), 9) == 0)
                           CityColumn.set(level, p, x, y + 1, z, Blocks.LILY_PAD.defaultBlockState()); }
            /* Clipped hedge, with a stone lantern set into it every twelve blocks. */
            case HEDGE -> { ground(level, p, x, y, z, Blocks.GRASS_BLOCK.defaultBlockState(), DIRT);
                       if (a == 4 && (Math.floorMod(dz, 12) == 6)) stoneLantern(level, p, x, y, z);
                       else { CityColumn.set(level, p, x, y + 1, z, HEDGE_LEAVES);
                       // A second layer of hedge is added only where both hedgeU and hedgeV hold.
                       if (TangEstate.hedgeU(a) && TangEstate.hedgeV(dz, tier)) CityColumn.set(level, p, x, y + 2, z, HEDGE_LEAVES); } }
            case ROCK -> rockery(level, p, plan, x, y, z, dx, dz, tier, h, r);
            case LAWN -> garden(level, p, x, y, z, h, r);
            default -> { }
        }
        /* Balustrade along the drop to the tier below. */
        if (southEdge && !opening) {
            CityColumn.set(level, p, x, y + 1, z, (Math.floorMod(dx, 4) == 0
                    ? Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState()));
        }
    }

    /**
     * Yard ledge column: grass 80%, moss 12%, rooted dirt 8%. On top it gets azalea along a
     * southern drop of 3 or more, a two-wide buttress against a northern bank 3 or more higher, or
     * else low plants on 45% of columns.
     */
    private static void ledge(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                              TangTerrain.Levels lv, int x, int y, int z, int dx, long h, int r) {
        ground(level, p, x, y, z, r < 80 ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : r < 92 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.ROOTED_DIRT.defaultBlockState(), DIRT);
        int south = TangTerrain.level(plan, lv, x, z + 1);
        int north = TangTerrain.level(plan, lv, x, z - 1);
        /* Azalea along an open drop to the south. */
        if (south <= y - 3) {
            CityColumn.set(level, p, x, y + 1, z, Math.floorMod(dx, 7) == 3
                    ? Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true)
                    : Blocks.AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
            return;
        }
        /* Buttresses against a high bank to the north, every twelve blocks. */
        int along = Math.floorMod(dx, 12);
        if (north >= y + 3 && along <= 1) {
            for (int yy = y + 1; yy <= north - 2; yy++) {
                // Buttress courses are counted down from the bank: every fifth below it is brick,
                // the foot is cobbled deepslate and the rest plinth, with a slab one below the
                // bank. Example: north 70, y 62 fills 63 to 68, with brick at 65 and the slab at
                // 69.
                CityColumn.set(level, p, x, yy, z, (north - yy) % 5 == 0 ? BRICK
                        : (yy == y + 1 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState() : PLINTH));
            }
            CityColumn.set(level, p, x, north - 1, z, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState());
            return;
        }
        BlockState plant = r < 18 ? Blocks.FERN.defaultBlockState()
                : r < 30 ? Blocks.SHORT_GRASS.defaultBlockState()
                : r < 36 ? Blocks.AZALEA.defaultBlockState()
                : r < 40 ? Blocks.FLOWERING_AZALEA.defaultBlockState()
                : r < 45 ? Blocks.ALLIUM.defaultBlockState() : null;
        if (plant != null) CityColumn.set(level, p, x, y + 1, z, plant);
    }

    /* Retaining-wall face for the estate: a plinth course on top, rubble at the foot,
       banded courses between, and more moss and cracks low down. */
    static BlockState estateFace(long h, int yy, int low, int top) {
        // fromTop counts courses down from the top course at top-1. Four bits of h per course pick
        // the block, and damp is the lowest third of the face. Example: with low 60 and top 70,
        // courses below 63 are damp. There m 0 to 3 give cracked blackstone brick and 4 to 5 moss;
        // in the dry part only m 0 to 1 crack and only 4 is moss. m 6 is blackstone and the rest
        // plinth.
        int fromTop = top - 1 - yy;
        int m = (int) (h >>> (yy & 31) & 15);
        if (fromTop == 0) return PLINTH;
        if (yy <= low) return m < 5 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                                    : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        if (fromTop % 5 == 0) return m < 3 ? MOSSY : BRICK;
        boolean damp = yy < low + (top - low) / 3;
        if (m >= 2 && (!damp || m >= 4)) {
            if (m == 4 || (damp && m == 5)) return MOSSY;
            if (m == 6) return Blocks.BLACKSTONE.defaultBlockState();
            return PLINTH;
        }
        return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    }

    /* Court paving: a ring around the hall, and elsewhere a grid with a roundel every 24 blocks. */
    private static BlockState courtBlock(TangCity.Plan plan, int dx, int dz, int tier, int r) {
        // Within 8 of the hall by TangEstate.hallDist: polished andesite up to 3, a bluestone ring
        // at 8, and courtyard paving with some moss between.
        int hd = TangEstate.hallDist(plan, plan.centreX() + dx, plan.centreZ() + dz, tier);
        if (hd <= 8) {
            if (hd <= 3) return Blocks.POLISHED_ANDESITE.defaultBlockState();
            if (hd == 8) return TangHallPaint.ArchBlock.bluestone();
            return r < 88 ? TangHallPaint.ArchBlock.courtyard() : Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        }
        // The grid mirrors across dx 0 and repeats every 24 blocks, with its roundel at (10, 13)
        // in each cell. It is chiseled within Manhattan distance 1, polished andesite to 3, with
        // bluestone lines every 5 from the roundel. Example: dx 34, dz 37 is a roundel's centre;
        // dx -15, dz 18 gives u 15, v 18 and lies on a line.
        int u = Math.floorMod(Math.abs(dx), 24);
        int v = Math.floorMod(dz, 24);
        int cu = 10;
        int cv = 13;
        int m = Math.abs(u - cu) + Math.abs(v - cv);
        if (m <= 1) return Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
        if (m <= 3) return Blocks.POLISHED_ANDESITE.defaultBlockState();
        if (Math.floorMod(u - cu, 5) == 0 || Math.floorMod(v - cv, 5) == 0) {
            return TangHallPaint.ArchBlock.bluestone();
        }
        return r < 90 ? TangHallPaint.ArchBlock.courtyard() : Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    }

    private static void rockery(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                int x, int y, int z, int dx, int dz, int tier, long h, int r) {
        // rockHeight -1 means a planting bed: moss with ferns or moss carpets. Otherwise the
        // column gets a stone floor and a stack ht blocks tall, with mossy cobble at the base, a
        // calcite tip on stacks of 3 or more, and a tuff, andesite and polished tuff cycle
        // between, shifted by salt. ht 0 gives the floor only.
        int ht = TangEstate.rockHeight(plan, dx, dz, tier, h);
        if (ht == -1) {
            ground(level, p, x, y, z, r < 60
                    ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.MOSSY_COBBLESTONE.defaultBlockState(), DIRT);
            if (r < 35) CityColumn.set(level, p, x, y + 1, z, Blocks.FERN.defaultBlockState());
            else if (r < 45) CityColumn.set(level, p, x, y + 1, z, Blocks.MOSS_CARPET.defaultBlockState());
            return;
        }
        BlockState floor = r < 55 ? TangHallPaint.ArchBlock.bluestone()
                : r < 80 ? Blocks.ANDESITE.defaultBlockState()
                : r < 92 ? Blocks.TUFF.defaultBlockState() : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        ground(level, p, x, y, z, floor, PLINTH);
        int salt = (int) (h >>> 13 & 3);
        for (int k = 1; k <= ht; k++) {
            BlockState b = k == 1 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : (k == ht && ht >= 3) ? Blocks.CALCITE.defaultBlockState()
                    : switch (Math.floorMod(k + salt, 3)) {
                        case 0 -> Blocks.TUFF.defaultBlockState();
                        case 1 -> Blocks.ANDESITE.defaultBlockState();
                        default -> Blocks.POLISHED_TUFF.defaultBlockState();
                    };
            CityColumn.set(level, p, x, y + k, z, b);
        }
    }

    /* A wall with a round moon gate; o is the offset from the gate's centre. */
    private static void moonGate(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                                 int o, boolean path) {
        ground(level, p, x, y, z, path ? TangHallPaint.ArchBlock.bluestone() : PLINTH, PLINTH);
        // The wall is 9 high, from y+1 to y+9, around a circle centred at y+4.5. Positions closer
        // than 4.1 to the centre are open, and those up to 5 are polished diorite. Example: o 0
        // opens y+1 to y+8 with a ring block at y+9, while o 4 opens only y+4 and y+5. The cap is
        // plinth at |o| 8.
        int top = y + 10;
        for (int yy = y + 1; yy < top; yy++) {
            double ry = yy - (y + 4.5);
            double q = Math.sqrt(o * o + ry * ry);
            boolean hole = q < 4.1;
            boolean ring = !hole && q < 5.0;
            CityColumn.set(level, p, x, yy, z, hole ? AIR
                    : (ring ? Blocks.POLISHED_DIORITE.defaultBlockState()
                    : (yy == y + 1 ? PLINTH : PLASTER)));
        }
        CityColumn.set(level, p, x, top, z,
                Math.abs(o) == 8 ? PLINTH : Blocks.DEEPSLATE_TILES.defaultBlockState());
        CityColumn.set(level, p, x, top + 1, z, Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState());
    }

    /**
     * Training-yard bounds from TangEstate: TRAIN[0] to TRAIN[1] in x and TRAIN[2] to TRAIN[3] in
     * z, as offsets from the centre.
     */
    private static final int[] TRAIN = TangEstate.TRAIN;

    private static void trainingYard(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                                     int u, int v, long h) {
        int w = TRAIN[1] - TRAIN[0];
        int d = TRAIN[3] - TRAIN[2];
        // u and v are offsets from the yard's corner. The border is stone brick with a fence post
        // every 6 blocks around it. Inside, a sand track forms an elliptical ring where the
        // normalised radius squared is 0.55 to 1, over semi-axes w/2-4 and d/2-3; the rest is
        // packed mud with coarse dirt one time in eight.
        boolean edge = u == 0 || v == 0 || u == w || v == d;
        double ru = (u - w / 2.0) / (w / 2.0 - 4.0);
        double rv = (v - d / 2.0) / (d / 2.0 - 3.0);
        boolean sand = ru * ru + rv * rv <= 1.0 && ru * ru + rv * rv >= 0.55;
        ground(level, p, x, y, z, edge ? Blocks.STONE_BRICKS.defaultBlockState()
                : (sand ? Blocks.SAND.defaultBlockState() : ((h & 7) == 0
                ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.PACKED_MUD.defaultBlockState())), DIRT);
        if (edge) {
            if (Math.floorMod(u + v, 6) == 0) {
                CityColumn.set(level, p, x, y + 1, z, Blocks.SPRUCE_FENCE.defaultBlockState());
            }
            return;
        }
        /* Training dummies in two rows, targets on the near side, grindstones on the far side. */
        if ((u == w / 2 - 6 || u == w / 2 + 6) && Math.floorMod(v - 4, 5) == 0 && v > 3 && v < d - 3) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState());
            CityColumn.set(level, p, x, y + 2, z, Blocks.HAY_BLOCK.defaultBlockState());
            CityColumn.set(level, p, x, y + 3, z, Blocks.CARVED_PUMPKIN.defaultBlockState());
        } else if (v == 1 && Math.floorMod(u, 4) == 2) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.TARGET.defaultBlockState());
        } else if (v == d - 1 && Math.floorMod(u, 3) == 1) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.SPRUCE_FENCE.defaultBlockState());
            if (Math.floorMod(u, 6) == 1) {
                CityColumn.set(level, p, x, y + 2, z, Blocks.GRINDSTONE.defaultBlockState());
            }
        }
    }

    /* A covered gallery bay: posts and eaves on both long sides, a ridge down the middle. */
    private static void gallery(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                                int u, int v, int d) {
        // v 0 and d-1 are the long sides. Each has fence posts every 4 u under a log beam at y+4,
        // top slabs between the posts, and eave stairs at y+5 facing inward; u 0 and 16 add a slab
        // at y+6 on the ends. The two middle rows form the ridge at y+6, with stairs facing each
        // other and a hanging block under it at u 8.
        boolean side = v == 0 || v == d - 1;
        boolean end = u == 0 || u == 16;
        if (side) {
            if (u % 4 == 0) {
                for (int yy = y + 1; yy <= y + 3; yy++) {
                    CityColumn.set(level, p, x, yy, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
                }
                CityColumn.set(level, p, x, y + 4, z, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            } else {
                CityColumn.set(level, p, x, y + 4, z, Blocks.DARK_OAK_SLAB.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.SlabBlock.TYPE,
                                net.minecraft.world.level.block.state.properties.SlabType.TOP));
            }
            CityColumn.set(level, p, x, y + 5, z, Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, v == 0 ? Direction.SOUTH : Direction.NORTH));
            if (end) CityColumn.set(level, p, x, y + 6, z, Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState());
            return;
        }
        int ridgeA = d / 2 - 1, ridgeB = d / 2;
        if (v == ridgeA || v == ridgeB) {
            CityColumn.set(level, p, x, y + 6, z, Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, v == ridgeA ? Direction.SOUTH : Direction.NORTH));
            if (v == ridgeA && u == 8) {
                CityColumn.set(level, p, x, y + 5, z, TangHallPaint.hanging());
            }
        } else {
            CityColumn.set(level, p, x, y + 6, z, Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState());
        }
    }

    private static void garden(WorldGenLevel level, BlockPos.MutableBlockPos p,
                               int x, int y, int z, long h, int r) {
        /* Each 8x8 cell may hold a bamboo clump or a moss patch around a seeded centre. */
        long cell = CityPlanner.mix(111226343L, Math.floorDiv(x, 8), Math.floorDiv(z, 8));
        // kind 0 is a clump, one cell in twelve, and kind 1 a moss patch. The centre lies 2 to 6
        // blocks into the cell; the clump covers squared distance up to 4 and the moss up to 6.
        // The cell hash uses a constant salt rather than the world seed.
        int kind = Math.floorMod(cell, 12);
        int cxl = Math.floorMod((int) (cell >>> 8), 5) + 2;
        int czl = Math.floorMod((int) (cell >>> 12), 5) + 2;
        int ox = Math.floorMod(x, 8) - cxl, oz = Math.floorMod(z, 8) - czl;
        boolean clump = kind == 0 && ox * ox + oz * oz <= 4;
        boolean moss = kind == 1 && ox * ox + oz * oz <= 6;
        ground(level, p, x, y, z, clump ? Blocks.PODZOL.defaultBlockState()
                : (moss ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState()), DIRT);
        // The column's r then picks bamboo on 70% of a clump and moss carpet on 30% of a patch.
        // Elsewhere it picks flowers (3%), short grass (9%), or at r 12 in kind-2 cells only, a
        // flowering azalea.
        if (clump && r < 70) bamboo(level, p, x, y, z, h);
        else if (moss && r < 30) CityColumn.set(level, p, x, y + 1, z, Blocks.MOSS_CARPET.defaultBlockState());
        else if (r < 3) CityColumn.set(level, p, x, y + 1, z, flower(h));
        else if (r < 12) CityColumn.set(level, p, x, y + 1, z, Blocks.SHORT_GRASS.defaultBlockState());
        else if (r == 12 && kind == 2) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.FLOWERING_AZALEA.defaultBlockState());
        }
    }

    /* Bamboo thicket crossed by a grid of paths every 16 blocks. */
    private static void trapForest(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                                   int dx, int dz, long h, int r) {
        // Paths are two wide, where the coordinate mod 16 is 0 or 1. A hay dummy with a target
        // stands where the path at dx ≡ 0 meets dz ≡ 8, and a pressure plate lies where the path
        // at dz ≡ 0 meets dx ≡ 8. Off the paths, bamboo takes 55% of columns, ferns 7% and moss
        // carpet 2%.
        boolean path = Math.floorMod(dx, 16) <= 1 || Math.floorMod(dz, 16) <= 1;
        if (path) {
            ground(level, p, x, y, z, r < 70 ? Blocks.COARSE_DIRT.defaultBlockState()
                    : Blocks.ROOTED_DIRT.defaultBlockState(), DIRT);
            if (Math.floorMod(dx, 16) == 0 && Math.floorMod(dz, 16) == 8) {
                CityColumn.set(level, p, x, y + 1, z, Blocks.HAY_BLOCK.defaultBlockState());
                CityColumn.set(level, p, x, y + 2, z, Blocks.TARGET.defaultBlockState());
            } else if (Math.floorMod(dz, 16) == 0 && Math.floorMod(dx, 16) == 8) {
                CityColumn.set(level, p, x, y + 1, z, Blocks.DARK_OAK_PRESSURE_PLATE.defaultBlockState());
            }
            return;
        }
        ground(level, p, x, y, z, r < 50 ? Blocks.PODZOL.defaultBlockState()
                : Blocks.MOSS_BLOCK.defaultBlockState(), DIRT);
        if (r < 55) bamboo(level, p, x, y, z, h);
        else if (r < 62) CityColumn.set(level, p, x, y + 1, z, Blocks.FERN.defaultBlockState());
        else if (r < 64) CityColumn.set(level, p, x, y + 1, z, Blocks.MOSS_CARPET.defaultBlockState());
    }

    /* Archery range: fenced lanes with targets, a hay backstop and a stone firing line. */
    private static void range(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                              int dx, int dz, long h) {
        // Lanes are 8 wide, counted from dx -192. From dz 190 south is the smooth stone firing
        // line. Bamboo fences divide the lanes from 135 to 189, targets on hay stand mid-lane at
        // dz 150, 170 and 180, a three-high hay wall backs them at dz 134, and stone lanterns sit
        // on the dividers at dz 192.
        int lane = Math.floorMod(dx + 192, 8);
        BlockState floor = dz >= 190 ? Blocks.SMOOTH_STONE.defaultBlockState()
                : (lane == 0 ? Blocks.STONE_BRICKS.defaultBlockState() : ((h & 7) < 3
                ? Blocks.SAND.defaultBlockState() : Blocks.PACKED_MUD.defaultBlockState()));
        ground(level, p, x, y, z, floor, PLINTH);
        if (lane == 0 && dz < 190 && dz > 134) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.BAMBOO_FENCE.defaultBlockState());
        }
        if (lane == 4 && (dz == 150 || dz == 170 || dz == 180)) {
            CityColumn.set(level, p, x, y + 1, z, Blocks.HAY_BLOCK.defaultBlockState());
            CityColumn.set(level, p, x, y + 2, z, Blocks.TARGET.defaultBlockState());
        }
        if (dz == 134 && lane != 0) {
            for (int yy = y + 1; yy <= y + 3; yy++) {
                CityColumn.set(level, p, x, yy, z, Blocks.HAY_BLOCK.defaultBlockState());
            }
        }
        if (dz == 192 && lane == 0) {
            stoneLantern(level, p, x, y, z);
        }
    }

    /* The poison garden around the pavilion: a pond with a dry footing and a causeway
       from the south, and beds of toxic plants between mud-brick paths. */
    private static void poisonGarden(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Plan plan,
                                     int x, int y, int z, int dx, int dz, long h, int r) {
        TangCity.Hall pav = plan.hall(TangCity.HallKind.PAVILION);
        int ox = dx - (pav.midX() - plan.centreX());
        int oz = dz - (pav.midZ() - plan.centreZ());
        // ox and oz are offsets from the pavilion's middle. The pond is the 35-block square around
        // it, less a 3-wide causeway running south, and its inner 21-block square is a dry plinth
        // footing. Pond columns hold two layers of water over mud, one below ground level, with a
        // plinth rim on the outer ring and lily pads on about 6%.
        boolean pond = Math.abs(ox) <= 17 && Math.abs(oz) <= 17;
        boolean causeway = Math.abs(ox) <= 1 && oz > 0;
        if (pond && !causeway) {
            boolean footing = Math.abs(ox) <= 10 && Math.abs(oz) <= 10;
            if (footing) {
                ground(level, p, x, y, z, PLINTH, PLINTH);
                return;
            }
            CityColumn.set(level, p, x, y - 3, z, Blocks.MUD.defaultBlockState());
            CityColumn.set(level, p, x, y - 2, z, WATER);
            CityColumn.set(level, p, x, y - 1, z, WATER);
            boolean rim = Math.abs(ox) == 17 || Math.abs(oz) == 17;
            CityColumn.set(level, p, x, y, z, rim ? PLINTH : AIR);
            CityColumn.clear(level, p, x, z, y + 1, y + 8);
            if (!rim && r < 6) CityColumn.set(level, p, x, y, z, Blocks.LILY_PAD.defaultBlockState());
            if (!rim && r < 6) CityColumn.set(level, p, x, y - 1, z, WATER);
            return;
        }
        if (causeway) {
            ground(level, p, x, y, z, TangHallPaint.ArchBlock.bluestone(), PLINTH);
            if (Math.abs(ox) == 1 && pond) CityColumn.set(level, p, x, y + 1, z, Blocks.WARPED_FENCE.defaultBlockState());
            return;
        }
        // Mud-brick paths run every 5 in dz and every 9 in dx, splitting the rest into beds. Each
        // bed's plant comes from a hash of centreX and the bed's index, so one species fills a
        // bed, on 75% of its columns.
        if (Math.floorMod(dz, 5) == 0 || Math.floorMod(dx, 9) == 0) {
            ground(level, p, x, y, z, Blocks.MUD_BRICKS.defaultBlockState(), DIRT);
            return;
        }
        ground(level, p, x, y, z, r < 70 ? Blocks.PODZOL.defaultBlockState()
                : Blocks.MYCELIUM.defaultBlockState(), DIRT);
        int bed = Math.floorMod(CityPlanner.mix(plan.centreX(), Math.floorDiv(dx, 9), Math.floorDiv(dz, 5)), 7);
        BlockState plant = switch (bed) {
            case 0 -> Blocks.LILY_OF_THE_VALLEY.defaultBlockState();
            case 1 -> Blocks.RED_MUSHROOM.defaultBlockState();
            case 2 -> Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(SweetBerryBushBlock.AGE, 2);
            case 3 -> Blocks.BROWN_MUSHROOM.defaultBlockState();
            case 4 -> Blocks.WITHER_ROSE.defaultBlockState();
            case 5 -> Blocks.FERN.defaultBlockState();
            default -> Blocks.ALLIUM.defaultBlockState();
        };
        if (r < 75) CityColumn.set(level, p, x, y + 1, z, plant);
    }

    /**
     * One of five flowers, chosen from bits 21 and up of h.
     */
    private static BlockState flower(long h) {
        return switch (Math.floorMod(h >>> 21, 5)) {
            case 0 -> Blocks.ALLIUM.defaultBlockState();
            case 1 -> Blocks.BLUE_ORCHID.defaultBlockState();
            case 2 -> Blocks.AZURE_BLUET.defaultBlockState();
            case 3 -> Blocks.CORNFLOWER.defaultBlockState();
            default -> Blocks.LILY_OF_THE_VALLEY.defaultBlockState();
        };
    }

    /* One column of a blossom tree: dark-oak trunk, rounded crown, and hanging petals at the rim. */
    static void tree(WorldGenLevel level, BlockPos.MutableBlockPos p,
                     TangCity.Tree t, int ground, int x, int z) {
        // The crown is five layers, from top-2 to top+2. Each layer's radius is crown+0.6, minus
        // 0.7 per layer away from top and a further 0.6 above it. Example: crown 3 gives 3.6 at
        // top, 2.9 and 2.2 below, and 2.3 and 1.6 above. The outer unit of each layer loses a
        // quarter of its blocks, the trunk column is skipped below top, and only air is filled.
        int dx = x - t.x();
        int dz = z - t.z();
        int c = t.crown();
        int top = ground + t.height();
        if (dx == 0 && dz == 0) {
            for (int y = ground + 1; y < top; y++) {
                CityColumn.set(level, p, x, y, z, Blocks.DARK_OAK_LOG.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.RotatedPillarBlock.AXIS,
                                Direction.Axis.Y));
            }
        }
        long h = CityPlanner.mix(t.x() * 31L + t.z(), x, z);
        double d2 = dx * dx + dz * dz;
        for (int y = top - 2; y <= top + 2; y++) {
            int dy = y - top;
            double rr = c + 0.6 - Math.abs(dy) * 0.7 - (dy > 0 ? 0.6 : 0.0);
            if (d2 > rr * rr) continue;
            /* the outer shell of the crown is left ragged */
            if (d2 > (rr - 1) * (rr - 1) && ((h >>> (y & 15)) & 3) == 0) continue;
            if (dx == 0 && dz == 0 && y < top) continue;
            if (level.getBlockState(p.set(x, y, z)).isAir()) {
                CityColumn.set(level, p, x, y, z, blossom((h >>> 3 & 3) == 0));
            }
        }
        // A quarter of the columns on the crown's rim, with squared distance from (c-1)² to
        // (c+0.5)², hang 1 to 3 blossom blocks from top-3 downward.
        if (d2 >= (c - 1) * (c - 1) && d2 <= (c + 0.5) * (c + 0.5) && (h & 3) == 1) {
            int hang = 1 + Math.floorMod(h >>> 9, 3);
            for (int y = top - 3; y > top - 3 - hang; y--) {
                if (level.getBlockState(p.set(x, y, z)).isAir()) {
                    CityColumn.set(level, p, x, y, z, blossom(false));
                }
            }
        }
    }

    /* Persistent blossom leaves; the purple variant comes from another mod if present. */
    static BlockState blossom(boolean alt) {
        BlockState b = alt ? Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()
                : TangHallPaint.mod("purple_blossom_leaves", Blocks.FLOWERING_AZALEA_LEAVES);
        // PERSISTENT is set only when the chosen block has that property; any other block is
        // returned unchanged.
        return b.hasProperty(LeavesBlock.PERSISTENT)
                ? b.setValue(LeavesBlock.PERSISTENT, true) : b;
    }

    /* One column of a rock pillar, with a mossy top and some plants on the upper ledges. */
    static void pillar(WorldGenLevel level, BlockPos.MutableBlockPos p,
                       TangCity.Pillar pl, int base, int ground, int x, int z) {
        int top = base + pl.height();
        double s = pl.salt() * 0.001;
        int last = Integer.MIN_VALUE;
        // Scans from three below ground to the pillar's top, placing rock wherever solid holds.
        // About every 9 heights, jittered by 0 to 2, a tuff band crosses. Otherwise the rock is
        // deepslate 4 times in 8, cobbled deepslate 2, blackstone 1 and basalt 1. last ends as the
        // highest solid block.
        for (int y = ground - 3; y <= top; y++) {
            if (!solid(pl, base, x, y, z, s)) continue;
            long h = CityPlanner.mix(pl.salt(), x * 7 + y, z);
            int band = Math.floorMod(y + Math.floorMod(h, 3), 9);
            BlockState rock = band == 0 ? Blocks.TUFF.defaultBlockState()
                    : (h & 7) < 2 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
                    : (h & 7) == 2 ? Blocks.BLACKSTONE.defaultBlockState()
                    : (h & 7) == 3 ? Blocks.BASALT.defaultBlockState()
                    : Blocks.DEEPSLATE.defaultBlockState();
            CityColumn.set(level, p, x, y, z, rock);
            last = y;
        }
        // The highest solid block, if it is above ground, becomes moss. In the top 6 blocks, one
        // column in eight grows four bamboo on it and one in eight an azalea.
        if (last > ground && !solid(pl, base, x, last + 1, z, s)) {
            CityColumn.set(level, p, x, last, z, Blocks.MOSS_BLOCK.defaultBlockState());
            long h = CityPlanner.mix(pl.salt(), x, z);
            if (last >= top - 6) {
                if ((h & 7) == 0) {
                    for (int y = last + 1; y <= last + 4; y++) {
                        CityColumn.set(level, p, x, y, z, Blocks.BAMBOO.defaultBlockState());
                    }
                } else if ((h & 7) == 1) {
                    CityColumn.set(level, p, x, last + 1, z, Blocks.AZALEA.defaultBlockState());
                }
            }
        }
    }

    /**
     * Shape test for a pillar at height y. t is the fraction of the height, 0 below base, so the
     * foot keeps its full radius. The radius shrinks to 55% at the top along t^1.4 with a ±0.7
     * sine ripple, and the centre drifts up to 1.8 blocks on slow sines salted by s. Example:
     * radius 5 at t 1 gives 2.75 ± 0.7.
     */
    private static boolean solid(TangCity.Pillar pl, int base, int x, int y, int z, double s) {
        double t = Math.max(0, (y - base) / (double) pl.height());
        if (t > 1) return false;
        double r = pl.radius() * (1 - 0.45 * Math.pow(t, 1.4)) + 0.7 * Math.sin(y * 0.45 + s * 3);
        double cx = pl.x() + 1.8 * Math.sin(y * 0.11 + s);
        double cz = pl.z() + 1.8 * Math.cos(y * 0.09 + s * 1.7);
        double ex = x - cx, ez = z - cz;
        return ex * ex + ez * ez <= r * r;
    }

    /**
     * Template lookups by id, cached as Optional so a missing template is remembered and not
     * looked up again.
     */
    private static final Map<String, Optional<StructureTemplate>> TEMPLATES = new ConcurrentHashMap<>();

    /**
     * Places one structure template, clipped to this chunk. placeInWorld turns the template about
     * its position, so for each quarter turn the position moves to the corner that lands the
     * turned footprint on the building's box. Example: rot 2 starts at (x0+sx-1, z0+sz-1).
     */
    private static void building(WorldGenLevel level, TangCity.Building b, int y,
                                 int x0, int z0, long seed) {
        StructureTemplateManager manager = level.getLevel().getStructureTemplateManager();
        StructureTemplate template = TEMPLATES.computeIfAbsent(b.template(),
                id -> manager.get(Identifier.fromNamespaceAndPath("murimcraft", "city/" + id))).orElse(null);
        if (template == null) return;
        int px = b.x0();
        int pz = b.z0();
        switch (b.rot()) {
            case 1 -> px = b.x0() + b.sz() - 1;
            case 2 -> { px = b.x0() + b.sx() - 1; pz = b.z0() + b.sz() - 1; }
            case 3 -> pz = b.z0() + b.sx() - 1;
            default -> { }
        }
        BoundingBox clip = new BoundingBox(x0, level.getMinY(), z0,
                x0 + 15, level.getMaxY(), z0 + 15);
        // Rotation.values() is NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, matching
        // rot 0 to 3. The jigsaw processor swaps jigsaw blocks for their final state, and entities
        // are not placed.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(Rotation.values()[b.rot() & 3])
                .setIgnoreEntities(true)
                .setBoundingBox(clip)
                .addProcessor(JigsawReplacementProcessor.INSTANCE);
        BlockPos at = new BlockPos(px, y, pz);
        // The random source is seeded from the world seed and the building's corner, so every
        // chunk holding a slice of the building makes the same random choices. Flag 2 sends block
        // changes to clients.
        template.placeInWorld(level, at, at, settings,
                RandomSource.create(CityPlanner.mix(seed, b.x0(), b.z0())), 2);
        /* Structure blocks left in the template are replaced with air. */
        for (StructureTemplate.StructureBlockInfo info
                : template.filterBlocks(at, settings, Blocks.STRUCTURE_BLOCK)) {
            if (clip.isInside(info.pos())) level.setBlock(info.pos(), AIR, 2);
        }
    }

    /* Fills the library's shelf slots, storey by storey, with the sect's books for that
       storey's realm; only slots inside the current chunk are placed. */
    static void stockLibrary(WorldGenLevel level, TangCity.Hall lib, int ground, int x0, int z0) {
        RegistryAccess access = level.registryAccess();
        List<Identifier> all;
        // If the sect's book list cannot be built, the library is left unstocked instead of chunk
        // generation failing.
        try {
            all = LibraryShelves.bookIds(access, TangClan.SECT);
        } catch (RuntimeException e) {
            return;
        }
        Registry<TechniqueBook> books = access.lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK);
        int floor = TangHallPaint.floor(lib, ground);
        BlockState shelf = TechniqueBookshelfBlock.BLOCK.get().defaultBlockState();
        for (int s = 0; s < lib.storeys(); s++) {
            List<Identifier> here = shelfBooks(books, all, s);
            if (here.isEmpty()) continue;
            int fs = TangHallPaint.storeyBase(lib, floor, s);
            int n = 0;
            // n counts every slot, in z-then-x order across the whole hall, before the chunk test,
            // including slots in other chunks. That keeps each slot's book the same whichever
            // chunk places it. Slots beyond the number of books stay empty.
            for (int z = lib.z0(); z <= lib.z1() && n < here.size(); z++) {
                for (int x = lib.x0(); x <= lib.x1() && n < here.size(); x++) {
                    if (!TangHallPaint.shelfSlot(lib, x, z, s)) continue;
                    Identifier id = here.get(n++);
                    if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15) continue;
                    // Shelves sit two above the storey base, and the block entity is given its
                    // book after the shelf block is set.
                    BlockPos at = new BlockPos(x, fs + 2, z);
                    level.setBlock(at, shelf, Block.UPDATE_CLIENTS);
                    if (level.getBlockEntity(at) instanceof TechniqueBookshelfBlock.ShelfEntity e) e.setBook(id);
                }
            }
        }
    }

    /* The books for storey s: those whose realm's library floor is s + 1, capped at 4,
       in the order of all. */
    public static List<Identifier> shelfBooks(Registry<TechniqueBook> books, List<Identifier> all, int s) {
        List<Identifier> here = new ArrayList<>();
        for (Identifier id : all) {
            TechniqueBook book = books.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE_BOOK, id));
            // Ids missing from the registry are skipped. Storeys 3 and above all take floor-4
            // books, since s 3 and s 4 both ask for 4.
            if (book != null
                    && LibraryFloors.floor(book.teachings().realm()) == Math.min(4, s + 1)) {
                here.add(id);
            }
        }
        return here;
    }

    /* The position of the first shelf slot on each storey of the library, or null if none. */
    public static List<BlockPos> firstShelves(TangCity.Plan plan, TangTerrain.Levels lv) {
        TangCity.Hall lib = plan.hall(TangCity.HallKind.LIBRARY);
        ArrayList<BlockPos> out = new ArrayList<>();
        int floor = TangHallPaint.floor(lib, lv.tier(lib.tier()));
        for (int s = 0; s < lib.storeys(); s++) {
            int fs = TangHallPaint.storeyBase(lib, floor, s);
            BlockPos first = null;
            // The scan order matches stockLibrary's, so the position found is where that storey's
            // first book goes. The ground is taken from the hall's tier, as build does.
            for (int z = lib.z0(); z <= lib.z1() && first == null; z++) {
                for (int x = lib.x0(); x <= lib.x1() && first == null; x++) {
                    if (TangHallPaint.shelfSlot(lib, x, z, s)) {
                        first = new BlockPos(x, fs + 2, z);
                    }
                }
            }
            out.add(first);
        }
        return out;
    }

    /* A position in from the door wall of the named hall, on the axis, one above the floor. */
    public static BlockPos post(TangCity.Plan plan, TangTerrain.Levels lv,
                                TangCity.HallKind kind, int in) {
        TangCity.Hall h = plan.hall(kind);
        int floor = TangHallPaint.floor(h, lv.tier(h.tier()));
        int x = h.midX(), z = h.midZ();
        // Door codes: 0 steps north from z1, 1 east from x0, 2 south from z0, and any other value
        // west from x1. An in of 0 lands on the door wall itself.
        switch (h.door()) {
            case 0 -> z = h.z1() - in;
            case 1 -> x = h.x0() + in;
            case 2 -> z = h.z0() + in;
            default -> x = h.x1() - in;
        }
        return new BlockPos(x, floor + 1, z);
    }

}
