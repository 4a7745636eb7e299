/*
 * Builds Tang city halls during world generation, one vertical column of blocks at a time.
 * `column` is the entry point. It maps the world (x, z) into a door-relative Frame and lays the
 * podium and front steps. It then clears the air above and paints each storey through `storey`,
 * which hands the walls to `wall` and the inside to `interior`. Skirts go between storeys, and
 * `roof` finishes the column. Gate towers leave that path early for `gateTower`. Heights stack
 * from the ground: the podium gives the floor, per-storey heights summed in `storeyBase` give each
 * level, and the level past the last storey is the roof base. Roof tile sets are built on first
 * request and then reused. Mod blocks are looked up in the block registry, with vanilla fallbacks.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.tang.TangBoTabletBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * 唐城殿堂的逐列绘制：台基、墙、屋顶与按 kind 的陈设；门楼另走 {@link #gateTower}。
 */
final class TangHallPaint {
  private TangHallPaint() {}

  private static final BlockState AIR = Blocks.AIR.defaultBlockState();
  private static final BlockState PLINTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
  private static final BlockState PODIUM_TOP = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
  private static final BlockState PLANK = Blocks.DARK_OAK_PLANKS.defaultBlockState();
  private static final BlockState JADE = Blocks.WARPED_PLANKS.defaultBlockState();
  /**
   * Forced to the vertical axis so that stacked logs read as upright columns wherever POST is
   * used.
   */
  private static final BlockState POST = Blocks.DARK_OAK_LOG.defaultBlockState()
      .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
  private static final BlockState FLOOR = Blocks.SPRUCE_PLANKS.defaultBlockState();
  /** 层高、廊宽、出檐、屋顶上方净空。 */
  static final int SH = 6, PE = 2, OV = 3, RISE = 6;
  /** 台基顶面高度。 */
  static int floor(TangCity.Hall h, int ground) {
    // Example: an INNER_HALL on ground 64 has podium 2, so the floor surface is at 66.
    return ground + podium(h.kind());
  }

  /** 按 kind 的台基高度。 */
  static int podium(TangCity.HallKind k) {
    // Gate towers and watch towers sit directly on the ground. Inner halls, pavilions and
    // libraries get 2 blocks of plinth, and every other kind gets 1.
    return switch (k) {
      case GATE_TOWER, WATCH -> 0;
      case INNER_HALL -> 2;
      case PAVILION, LIBRARY -> 2;
      default -> 1;
    };
  }
  /** 第 s 层的层高：门楼首层 9、其上 10，内殿 8，其余 {@link #RISE}。 */
  static int storey(TangCity.HallKind k, int s) { if (k == TangCity.HallKind.GATE_TOWER) return s == 0 ? 9 : 10; return k == TangCity.HallKind.INNER_HALL ? 8 : RISE; }
  /** 第 s 层的楼板高度（各层层高累加）。 */
  static int storeyBase(TangCity.Hall h, int floor, int s) {
    // Sums the heights of storeys 0..s-1 above the floor. Example: an INNER_HALL with floor 66 and
    // s = 2 gives 66 + 8 + 8 = 82. Passing s = storeys gives the roof base.
    int y = floor;
    for (int i = 0; i < s; i++) y += storey(h.kind(), i);
    return y;
  }
  /** 此格是否在殿堂（含 {@link #OV} 格出檐）范围内。 */
  static boolean covers(TangCity.Hall h, int x, int z) { return h.contains(x, z, OV); }

  /**
   * 以门为前的殿内坐标：{@code u} 沿正面，{@code v} 自门向里；{@code w}/{@code d} 为宽与深，
   * {@code in} 为入门方向，{@code right} 为入门时的右手方向。
   */
  private record Frame(int u, int v, int w, int d, Direction in, Direction right) {
    /** 在墙外的格数，墙内为 0。 */
    int out() { return Math.max(Math.max(-u, u - w), Math.max(Math.max(-v, v - d), 0)); }
    /**
     * Bounds are inclusive, so the wall ring itself (u = 0 or w, v = 0 or d) counts as inside.
     */
    boolean inside() { return u >= 0 && u <= w && v >= 0 && v <= d; }
    /**
     * True only on the perimeter ring of the inside area; every cell strictly between is interior.
     */
    boolean wall() { return inside() && (u == 0 || u == w || v == 0 || v == d); }
    /** 正面中轴的 u。 */
    int mid() { return w / 2; }
  }

  /**
   * The door index rotates the axes so that v = 0 is always the door wall and v grows away from
   * it. With the default index the door is on the z1 edge, facing north. Index 1 puts it on the x0
   * edge, 2 on z0 and 3 on x1. Example (default): x0 = 10, x1 = 20, z0 = 30, z1 = 40, cell (12,
   * 38) gives u = 2, v = 2, w = 10, d = 10.
   */
  private static Frame frame(TangCity.Hall h, int x, int z) {
    return switch (h.door()) {
      case 1 -> new Frame(z - h.z0(), x - h.x0(), h.z1() - h.z0(), h.x1() - h.x0(), Direction.EAST, Direction.SOUTH);
      case 2 -> new Frame(h.x1() - x, z - h.z0(), h.x1() - h.x0(), h.z1() - h.z0(), Direction.SOUTH, Direction.WEST);
      case 3 -> new Frame(h.z1() - z, h.x1() - x, h.z1() - h.z0(), h.x1() - h.x0(), Direction.WEST, Direction.NORTH);
      default -> new Frame(x - h.x0(), h.z1() - z, h.x1() - h.x0(), h.z1() - h.z0(), Direction.NORTH, Direction.EAST);
    };
  }

  /** 绘制殿堂在 (x, z) 的一整列：台基、各层、屋顶。 */
  static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h, int ground, int x, int z, long seed) {
    Frame f = frame(h, x, z);
    int out = f.out();
    // OV (3) is the widest reach of anything a hall paints, which is the roof overhang, so columns
    // farther out are left untouched.
    if (out > OV) return;
    TangCity.HallKind k = h.kind();
    // Gate towers have their own masonry base and timber frame, so none of the hall logic below
    // applies to them.
    if (k == TangCity.HallKind.GATE_TOWER) { gateTower(level, p, h, f, ground, x, z); return; }
    int floor = floor(h, ground), storeys = h.storeys();
    // The roof sits on the base of the storey that would follow the last one.
    int top = storeyBase(h, floor, storeys);
    // ── 台基与地坪，正门前设台阶；望楼只有墙内 ──
    if (out <= PE && (k != TangCity.HallKind.WATCH || out <= 0)) {
      // Steps occupy the apron strip in front of the door wall (v < 0) within a few cells of the
      // centre axis.
      boolean steps = f.v() < 0 && Math.abs(f.u() - f.mid()) <= (k == TangCity.HallKind.GATE_TOWER ? 3 : 2);
      // Fills from just above ground up to the floor; the loop does nothing when the podium height
      // is 0.
      for (int y = ground + 1; y <= floor; y++) CityColumn.set(level, p, x, y, z, PLINTH);
      // Inside the walls the surface is floor planking, and on the apron it is the podium top.
      if (k != TangCity.HallKind.GATE_TOWER) CityColumn.set(level, p, x, floor, z, out > 0 ? PODIUM_TOP : FLOOR);
      if (steps && floor > ground) {
        // Distance out from the door wall: 1 next to the wall, 2 at the apron edge.
        int drop = -f.v(); // 离墙越远台阶越低
        // Each cell farther out drops one step. Example: floor = ground + 2 gives stepTop = floor
        // at v = -1 and floor - 1 at v = -2. With a podium of 1 at v = -2, stepTop equals ground,
        // so no stair is placed and the cell stays air.
        int stepTop = floor - (drop - 1);
        // Rewrites the plinth just laid: solid below the step, air at and above it, so the stair
        // below can occupy stepTop.
        for (int y = ground + 1; y <= floor; y++)
          CityColumn.set(level, p, x, y, z, y < stepTop ? PLINTH : AIR);
        // The stair faces the entry direction, so it climbs toward the door.
        if (stepTop > ground) CityColumn.set(level, p, x, stepTop, z,
            stair(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, f.in(), Half.BOTTOM));
      }
    }
    // ── 清空台基以上直到屋顶上方 ──
    CityColumn.clear(level, p, x, z, Math.max(floor, ground) + 1, top + RISE + OV);
    if (k == TangCity.HallKind.WATCH && out > 0) CityColumn.clear(level, p, x, z, floor + 1, top + RISE + OV);
    // ── 逐层：墙 / 楼板 / 内饰 ──
    for (int s = 0; s < storeys; s++) {
      // fs is the floor level of storey s, and sh is its height; walls and furnishings run from fs
      // + 1 to fs + sh - 1.
      int fs = storeyBase(h, floor, s), sh = storey(k, s);
      // Cells inside the walls get the full storey. Cells outside get only veranda posts, on the
      // ground storey's front apron.
      if (f.inside()) {
        storey(level, p, h, f, fs, sh, s, x, z, seed);
      } else if (out <= PE && s == 0 && k != TangCity.HallKind.GATE_TOWER
          && k != TangCity.HallKind.WATCH && veranda(f)) {
        for (int y = fs + 1; y < fs + sh; y++) CityColumn.set(level, p, x, y, z, POST); // 廊柱
      }
      // 多层殿在层间加腰檐
      if (s < storeys - 1 && out >= 1 && out <= PE) skirt(level, p, h, f, fs + sh, x, z);
    }
    // The roof is painted after the storeys so that its under-fill and surface sit above the last
    // storey's cap.
    roof(level, p, h, f, top, x, z);
    // Hangs lanterns one block under the roof base along the outer apron edge. The front and back
    // lines get them three cells either side of the axis and at the apron corners.
    if (out == PE && (f.v() == -PE || f.v() == f.d() + PE)
        && (Math.abs(f.u() - f.mid()) == 3 || f.u() == -PE || f.u() == f.w() + PE))
      CityColumn.set(level, p, x, top - 1, z, hanging());
  }

  /** 正面廊下每 4 格一柱。 */
  private static boolean veranda(Frame f) {
    // Posts stand only on the outer front line (v = -PE), every 4 cells counting from u = -PE.
    // Example: w = 12 gives posts at u = -2, 2, 6, 10 and 14.
    return f.v() == -PE && f.u() >= -PE && f.u() <= f.w() + PE && Math.floorMod(f.u() + PE, 4) == 0;
  }

  /**
   * Paints one storey of one column. Watch towers and the open upper floors of inner halls return
   * early with their own layouts. Other kinds get a floor for upper storeys, then a wall or a
   * cleared and furnished interior.
   */
  private static void storey(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h,
                             Frame f, int fs, int sh, int s, int x, int z, long seed) {
    TangCity.HallKind k = h.kind();
    // ── 望楼：柱与栏杆 ──
    if (k == TangCity.HallKind.WATCH) {
      // Watch-tower posts go on the corners and on wall cells whose position along the wall is a
      // multiple of 4.
      boolean post = f.wall() && ((f.u() == 0 || f.u() == f.w()) && (f.v() == 0 || f.v() == f.d())
          || f.wall() && Math.floorMod(f.u() != 0 && f.u() != f.w() ? f.u() : f.v(), 4) == 0);
      // Upper storeys need their own plank floor, while the ground storey stands on the podium
      // surface.
      if (s > 0) CityColumn.set(level, p, x, fs, z, PLANK);
      // On the wall ring, the lowest level is a fence railing and the top level is a jade band;
      // between them is open air, except at posts, which run full height.
      for (int y = fs + 1; y < fs + sh; y++)
        CityColumn.set(level, p, x, y, z,
            post ? POST
                : f.wall() && y == fs + 1 ? Blocks.DARK_OAK_FENCE.defaultBlockState()
                : f.wall() && y == fs + sh - 1 ? JADE : AIR);
      // Caps the last storey with a plank deck for the roof to sit on.
      if (s == h.storeys() - 1) CityColumn.set(level, p, x, fs + sh, z, PLANK);
      // A single lantern hangs in the middle of each watch-tower storey.
      if (!f.wall() && f.u() == f.mid() && f.v() == f.d() / 2)
        CityColumn.set(level, p, x, fs + sh - 1, z, hanging());
      return;
    }
    // Inner halls lay no floor above the ground storey, so their upper storeys form one tall
    // space.
    boolean open = k == TangCity.HallKind.INNER_HALL;   // 内殿上层挑空
    if (open && s > 0) {
      if (f.wall()) { wall(level, p, h, f, fs, sh, s, x, z); }
      else {
        // Starts at fs rather than fs + 1, which removes the floor level itself and keeps the hall
        // open.
        for (int y = fs; y < fs + sh; y++) CityColumn.set(level, p, x, y, z, AIR);
        // Subtracting the heights of the storeys below recovers the ground-storey floor. The
        // plaque is therefore placed at the same absolute heights whichever upper storey paints
        // it.
        int fs0 = fs - storeyBase(h, 0, s);
        // v = d - 1 is the interior row against the back wall.
        if (f.v() == f.d() - 1) plaqueInside(level, p, f, fs0, x, z);      // 后壁内匾
        // 吊灯
        if (Math.floorMod(f.u() - f.mid(), 6) == 0
            && Math.floorMod(f.v() - f.d() / 2, 6) == 0)
          CityColumn.set(level, p, x, fs + sh - 1, z, hanging());
      }
      // Caps the top of the open hall for the roof.
      if (s == h.storeys() - 1) CityColumn.set(level, p, x, fs + sh, z, PLANK);
      return;
    }
    // Upper floors are spruce in pavilions and libraries and dark oak elsewhere.
    if (s > 0) {
      BlockState fl = k == TangCity.HallKind.PAVILION || k == TangCity.HallKind.LIBRARY
          ? FLOOR : PLANK;
      // In libraries the back-right corner cell of each upper floor becomes a ladder, continuing
      // the ladder shaft painted by `library`.
      boolean hole = k == TangCity.HallKind.LIBRARY
          && f.u() == f.w() - 1 && f.v() == f.d() - 1;
      CityColumn.set(level, p, x, fs, z, hole ? ladder(f.right().getOpposite()) : fl);
    }
    // Wall cells never get furniture; interior cells are cleared first so that `interior` only
    // adds blocks to empty space.
    if (f.wall()) { wall(level, p, h, f, fs, sh, s, x, z); }
    else {
      for (int y = fs + 1; y < fs + sh; y++) CityColumn.set(level, p, x, y, z, AIR);
      interior(level, p, h, f, fs, sh, s, x, z, seed);
    }
    // Caps the last storey with a plank deck for the roof.
    if (s == h.storeys() - 1 && !open) CityColumn.set(level, p, x, fs + sh, z, PLANK);
  }

  /** 墙：柱、槛墙、格窗、额枋，首层正门留洞；库房为石墙铁门；部分殿正门两侧挂旗。 */
  private static void wall(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h,
                           Frame f, int fs, int sh, int s, int x, int z) {
    // Paints one wall cell for one storey. The checks run in priority order, so posts override
    // door openings, and the sill and windows fill what is left.
    TangCity.HallKind k = h.kind();
    boolean corner = (f.u() == 0 || f.u() == f.w()) && (f.v() == 0 || f.v() == f.d());
    // On the side walls (u = 0 or w) the position along the wall is measured by v; on the front
    // and back it is measured by u.
    boolean side = f.u() == 0 || f.u() == f.w();
    int along = side ? f.v() : f.u();
    // Posts stand at corners and every 4 cells along each wall.
    boolean post = corner || Math.floorMod(along, 4) == 0;
    // Inner and outer halls get a 5-wide doorway (mid ± 2); other kinds get a 3-wide one.
    int doorHalf = k == TangCity.HallKind.INNER_HALL || k == TangCity.HallKind.OUTER_HALL ? 2 : 1;
    boolean front = f.v() == 0 && !side;
    boolean door = s == 0 && front && Math.abs(f.u() - f.mid()) <= doorHalf;
    // The smithy's front wall is left open up to fs + 4 between its posts.
    boolean smithyOpen = k == TangCity.HallKind.SMITHY && front && !corner && !post;
    boolean stone = k == TangCity.HallKind.VAULT;
    // Order matters. The door check comes before the sill, so door cells are air down to fs + 1.
    // The jade lintel takes the top level even over a doorway. Cells at odd positions along the
    // wall get lattice windows at fs + 2..fs + 3. Example: along = 5 and y = fs + 2 gives lattice.
    for (int y = fs + 1; y < fs + sh; y++) {
      BlockState b;
      if (post && !stone && !door) b = POST;
      else if (stone) b = y == fs + sh - 1 ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState() : PLINTH;
      else if (y == fs + sh - 1) b = JADE;
      else if (door && y <= fs + 3 || smithyOpen && y <= fs + 4) b = AIR;
      else if (y == fs + 1) b = PLINTH;
      else if (y <= fs + 3 && Math.floorMod(along, 2) == 1 && (!door || y != fs + 4)) b = lattice();
      else b = PLANK;
      CityColumn.set(level, p, x, y, z, b);
    }
    // Vaults are stone all round, so the doorway is refilled. Only the centre cell gets a two-part
    // iron door with a plinth lintel, which leaves a single-wide entrance.
    if (door && k == TangCity.HallKind.VAULT) {
      // Faces outward, opposite to the entry direction.
      Direction facing = f.in().getOpposite();
      if (f.u() == f.mid()) {
        CityColumn.set(level, p, x, fs + 1, z, Blocks.IRON_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, facing).setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        CityColumn.set(level, p, x, fs + 2, z, Blocks.IRON_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, facing).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        CityColumn.set(level, p, x, fs + 3, z, PLINTH);
      } else {
        for (int y = fs + 1; y <= fs + 3; y++) CityColumn.set(level, p, x, y, z, PLINTH);
      }
    }
    // Banners hang two cells beyond each door jamb, at fs + 4, only on the ground-storey front of
    // these four kinds.
    if (front && s == 0 && Math.abs(f.u() - f.mid()) == doorHalf + 2 && (k == TangCity.HallKind.INNER_HALL
        || k == TangCity.HallKind.OUTER_HALL || k == TangCity.HallKind.COUNCIL || k == TangCity.HallKind.SHRINE)) {
      // The banner goes one cell outside the wall. q is the same mutable position as p, so p is
      // left moved; later calls set it afresh.
      BlockPos.MutableBlockPos q = p.set(x, fs + 4, z).move(f.in().getOpposite());
      level.setBlock(q, Blocks.WALL_BANNER.green().defaultBlockState()
          .setValue(WallBannerBlock.FACING, f.in().getOpposite()), 2);
    }
  }

  // ── 门楼用料 ──────────────────────────────────────────────
  /** 门楼的朱柱、朱板与砖石。 */
  private static final BlockState RED = Blocks.STRIPPED_MANGROVE_LOG.defaultBlockState()
      .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
  /**
   * Red plank infill for the gate tower's upper walls.
   */
  private static final BlockState RED_PANEL = Blocks.MANGROVE_PLANKS.defaultBlockState();
  /**
   * Fill block for the gate tower's brick base.
   */
  private static final BlockState MASONRY = Blocks.STONE_BRICKS.defaultBlockState();

  /**
   * The base's top surface is at ground + GATE_BASE, and the gate passage is cut into it.
   */
  static final int GATE_BASE = 9;          // 砖台高度
  static final int GATE_COL = 4;           // 砖台上朱柱高度
  // 上层屋面起坡处距砖台顶的高度：两层门楼 / 单层门楼。
  static final int GATE_UPPER_OUTER = 23;
  /**
   * Upper-roof base above the brick top: 23 for two-storey towers and 11 for single-storey ones.
   */
  static final int GATE_UPPER_INNER = 11;

  /** 门楼屋面以上高度（相对地面）。 */
  static int gateTop(TangCity.Hall h) {
    // Example: a two-storey tower gives 9 + 23 + 6 = 38 above ground, and a single-storey one
    // gives 9 + 11 + 6 = 26.
    return GATE_BASE + (h.storeys() >= 2 ? GATE_UPPER_OUTER : GATE_UPPER_INNER) + RISE;
  }

  /** 门楼：砖台门洞、朱柱、下檐、上层木构与歇山顶。 */
  private static void gateTower(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                TangCity.Hall h, Frame f, int ground, int x, int z) {
    // Paints one column of a gate tower. Everything is keyed by the ring index i, the distance
    // inward from the footprint edge. The base covers i >= 0, the lower eave i = -3..1, the timber
    // frame and upper walls i = 1..2, and the upper roof i >= -1.
    int u = f.u(), v = f.v(), w = f.w(), d = f.d(), mid = f.mid();
    // eu and ev are inward distances from the nearest side and from the nearest front or back
    // edge. Their minimum i is 0 on the perimeter, positive inside and negative in the overhang.
    // Example: w = 20, u = 3, v = -1 gives eu = 3, ev = -1, i = -1.
    int eu = Math.min(u, w - u), ev = Math.min(v, d - v), i = Math.min(eu, ev);
    boolean outer = h.storeys() >= 2;
    int fs = ground + GATE_BASE;
    // low is the lower-eave base, PE above the red column tops; up is the upper-roof base.
    int low = fs + GATE_COL + PE, up = fs + (outer ? GATE_UPPER_OUTER : GATE_UPPER_INNER);
    Glaze g = glaze(h.kind());
    // Points inward from whichever edge is nearer. This direction orients the eave and roof stairs
    // and the corbel stairs.
    Direction in = eu < ev ? (u <= w - u ? f.right() : f.right().getOpposite())
                           : (v <= d - v ? f.in() : f.in().getOpposite());
    // Inside the footprint, clears from the ground. Over the overhang, clearing starts above the
    // base height plus 3, leaving the ground level around the tower untouched.
    CityColumn.clear(level, p, x, z, i >= 0 ? ground + 1 : ground + GATE_BASE + 3, up + RISE + OV);
    // ── 砖台与门洞 ──
    if (i >= 0) {
      // The passage runs the whole depth: the centre three cells are 6 high, and offset 2 is 5
      // high, which rounds the opening.
      int off = Math.abs(u - mid);
      int arch = off <= 1 ? 6 : off == 2 ? 5 : 0;       // 门洞高度
      // Only the front and back faces get the carved trim round the opening.
      boolean face = v == 0 || v == d;
      // For each level: air inside the passage, a plinth course at ground + 1, carved trim on the
      // faces around the opening, a surface course at the top (stone bricks on the edge, andesite
      // within), and a dark band just below it.
      for (int y = ground + 1; y <= fs; y++) {
        BlockState b;
        if (y <= ground + arch) b = AIR;
        else if (y == ground + 1) b = PLINTH;
        else if (face && (off <= 2 && y == ground + arch + 1 || off == 3 && y <= ground + 6))
          b = Blocks.CHISELED_STONE_BRICKS.defaultBlockState(); // 门洞券边
        else if (y == fs) b = i == 0 ? Blocks.STONE_BRICKS.defaultBlockState()
            : Blocks.POLISHED_ANDESITE.defaultBlockState();     // 台面
        else if (y == fs - 1) b = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(); // 腰带
        else b = MASONRY;
        CityColumn.set(level, p, x, y, z, b);
      }
      // Paves the passage floor at ground level.
      if (arch > 0) CityColumn.set(level, p, x, ground, z, ArchBlock.bluestone()); // 门洞铺地
      // Lanterns flank the passage on both faces, at offset 4 from the axis.
      if (face && off == 4) CityColumn.set(level, p, x, ground + 4, z, Blocks.LANTERN.defaultBlockState());
    }
    // ── 台边矮墙与朱柱 ──
    if (i == 0) CityColumn.set(level, p, x, fs + 1, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
    // Decides whether this cell carries a red column in the timber frame.
    boolean col = gateColumn(f, eu, ev);
    // Ring 1 carries the red columns, capped with a dark log, or with a jade band between columns,
    // and two plank courses above.
    if (i == 1) {
      for (int y = fs + 1; y <= fs + GATE_COL; y++) if (col) CityColumn.set(level, p, x, y, z, RED);
      CityColumn.set(level, p, x, fs + GATE_COL + 1, z, col ? Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState() : JADE);
      CityColumn.set(level, p, x, fs + GATE_COL + 2, z, PLANK);
      CityColumn.set(level, p, x, fs + GATE_COL + 3, z, PLANK);
    }
    // On the perimeter, corbel stairs sit under column positions and upside-down slabs fill
    // between them.
    if (i == 0) CityColumn.set(level, p, x, fs + GATE_COL + 2, z, col
        ? stair(Blocks.DARK_OAK_STAIRS, in, Half.TOP)
        : Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
    // Diagonal braces one cell out, at eave height, under column positions.
    if (i == -1 && col)
      CityColumn.set(level, p, x, low, z, stair(Blocks.DARK_OAK_STAIRS, in, Half.TOP)); // 斜撑
    // ── 下檐 ──
    if (i >= -3 && i <= 1)
      eave(level, p, g, x, z, low, i + OV, in, i == -3 && Math.max(eu, ev) <= -2);
    // ── 上层墙：朱板、格窗、额枋 ──
    if (i == 2) {
      // Side walls count along v and front/back walls along u, as in `wall`.
      int along = eu < ev ? v : u;
      for (int y = fs + 1; y < up - 1; y++) {
        BlockState b;
        if (y == fs + 1 || y == up - 2) b = PLANK;
        else if (y == low + 3) b = JADE;
        else if (Math.floorMod(along, 2) == 1 && (y >= fs + 2 && y <= fs + 3 || y >= low + 4 && y <= up - 4))
          b = lattice();
        else b = RED_PANEL;
        CityColumn.set(level, p, x, y, z, b);
      }
    }
    // ── 上层檐口下的枋 ──
    if (i == 1) {
      // Beam and plank course under the upper eave on ring 1.
      CityColumn.set(level, p, x, up - 1, z, JADE);
      CityColumn.set(level, p, x, up, z, PLANK);
    }
    // Corbel stair under the upper eave at column positions on the perimeter.
    if (i == 0 && col) CityColumn.set(level, p, x, up - 1, z, stair(Blocks.DARK_OAK_STAIRS, in, Half.TOP));
    // Everything from ring 2 inward gets a two-block plank ceiling under the roof.
    if (i >= 2) for (int y = up - 1; y <= up; y++) CityColumn.set(level, p, x, y, z, PLANK);
    // Inside the upper walls, the base top is floored with spruce.
    if (i > 2)
      CityColumn.set(level, p, x, fs, z, Blocks.SPRUCE_PLANKS.defaultBlockState());
    // ── 上层屋顶 ──
    if (i >= -1) {
      // Shifts the ring index so the overhang edge (i = -1) is e = 0 for the slope profile.
      int e = i + 1;
      int cap = 12, hv = Math.min(halves(e), cap), next = Math.min(halves(e + 1), cap);
      // An odd number of half blocks means a bottom slab at up + hv/2, and an even number means a
      // full-height block at up + hv/2 - 1. Example: e = 3 gives hv = 4, so y = up + 1, a stair
      // because the next ring rises to 6.
      int y = hv % 2 == 1 ? up + hv / 2 : up + hv / 2 - 1;
      int ridgeMax = Math.min(w / 2, d / 2);
      // The ridge runs along the longer footprint axis, only on cells at the centre ring.
      boolean ridgeU = w >= d, ridge = i == ridgeMax && (ridgeU ? ev : eu) == ridgeMax;
      // The ridge cell is a full tile block. Otherwise it is a slab on odd half-heights, a stair
      // while the slope still rises, and a full block once the cap is reached.
      BlockState surface = ridge ? g.block() : hv % 2 == 1
          ? g.slab(SlabType.BOTTOM) : hv < cap && next > hv ? g.stairs(in, Half.BOTTOM) : g.block();
      if (i >= 1) // 屋面下填实
        for (int yy = up + 1; yy < y; yy++) CityColumn.set(level, p, x, yy, z, PLANK);
      CityColumn.set(level, p, x, y, z, surface);
      // The ridge piece is turned along the ridge direction.
      if (ridge) CityColumn.set(level, p, x, y + 1, z, g.ridge(ridgeU ? f.right().getAxis() : f.in().getAxis()));
      // Diagonal cells just outside the corners get an extra slab at up + 1 so that the eave
      // corners turn upward.
      if (i == -1 && eu <= 0 && ev <= 0 && Math.max(eu, ev) == -1) // 外角起翘
        CityColumn.set(level, p, x, up + 1, z, g.slab(SlabType.BOTTOM));
    }
    // Lanterns hang under the eave on the front and back overhang row, every 4 cells from the
    // axis, starting 4 away.
    if (i == -1 && ev == -1 && eu > 2 && Math.floorMod(Math.abs(u - mid), 4) == 0 && Math.abs(u - mid) >= 4)
      CityColumn.set(level, p, x, low, z, hanging());                        // 檐下吊灯
    // Only two-storey towers whose door index is 0 get the name plaque.
    if (outer && h.door() == 0) plaque(level, p, f, fs, x, z);
  }

  /** 门楼木构是否在此格立柱：四角、正背面每 4 格、两侧面中点。 */
  private static boolean gateColumn(Frame f, int eu, int ev) {
    // Returns the column positions of the gate tower's timber frame.
    int u = f.u(), v = f.v(), w = f.w(), d = f.d(), mid = f.mid();
    // Clamping into 1..w-1 and 1..d-1 projects overhang and wall cells onto the ring-1 frame, so
    // braces and corbels line up with the columns.
    int uu = Math.max(1, Math.min(w - 1, u)), vv = Math.max(1, Math.min(d - 1, v));
    boolean cornerU = uu == 1 || uu == w - 1, cornerV = vv == 1 || vv == d - 1;
    // On the diagonals, columns stand only at the frame corners.
    if (eu == ev) return cornerU && cornerV;
    // On the front and back, columns stand at the corners and at offsets 2, 6, 10… from the axis,
    // but none within 3 of the frame ends.
    if (ev < eu) return cornerU || Math.floorMod(Math.abs(uu - mid), 4) == 2
        && Math.abs(uu - mid) <= w / 2 - 3;
    // On the sides, columns stand at the corners and at mid-depth.
    return cornerV || vv == d / 2;
  }

  /** 下檐一格。 */
  private static void eave(WorldGenLevel level, BlockPos.MutableBlockPos p, Glaze g, int x, int z,
                           int low, int e, Direction in, boolean corner) {
    // Uses the same half-step profile as the roofs, measured from low. Example: i = 1 gives e = 4,
    // hv = 6, a stair at low + 2; i = -3 gives e = 0, a slab at low.
    int hv = halves(e), y = hv % 2 == 1 ? low + hv / 2 : low + hv / 2 - 1;
    CityColumn.set(level, p, x, y, z, hv % 2 == 1 ? g.slab(SlabType.BOTTOM) : g.stairs(in, Half.BOTTOM));
    // The outermost corner cell gets a raised slab to turn the eave up.
    if (corner) CityColumn.set(level, p, x, low + 1, z, g.slab(SlabType.BOTTOM)); // 转角起翘
  }

  /** 层间腰檐，外角起翘。 */
  private static void skirt(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h,
                            Frame f, int y, int x, int z) {
    // cornerU means the cell lies beyond a side wall, and cornerV beyond the front or back wall;
    // both together mean a corner of the apron.
    boolean cornerU = f.u() < 0 || f.u() > f.w(), cornerV = f.v() < 0 || f.v() > f.d();
    Glaze g = glaze(h.kind());
    // At corners, the outer ring lifts a slab one block up and the inner ring gets a full tile
    // block.
    if (cornerU && cornerV) {
      CityColumn.set(level, p, x, y + (f.out() == PE ? 1 : 0), z,
          f.out() == PE ? g.slab(SlabType.BOTTOM) : g.block());
      return;
    }
    // Points back toward the hall from the nearer edge, so the skirt stairs rise toward the wall.
    Direction toward = cornerU ? (f.u() < 0 ? f.right() : f.right().getOpposite())
                               : (f.v() < 0 ? f.in() : f.in().getOpposite());
    // The outer ring gets a slab at the skirt level; the ring next to the wall gets a stair.
    CityColumn.set(level, p, x, y, z,
        f.out() == PE ? g.slab(SlabType.BOTTOM) : g.stairs(toward, Half.BOTTOM));
  }

  /** 距檐口 e 格处屋面的高度（以半格计）：近檐缓，向里变陡。 */
  static int halves(int e) {
    // Rises one half block per cell for the first four cells (1, 2, 3, 4), then one full block per
    // cell (6, 8, 10, …). Example: e = 5 gives 4 + 2 × 2 = 8 half blocks, 4 blocks.
    if (e <= 3) return e + 1;
    return 4 + 2 * (e - 3);
  }

  /** 殿堂屋顶。 */
  private static void roof(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h,
                           Frame f, int base, int x, int z) {
    // Paints one column of a hip roof whose slope depends on the distance from the overhang edge.
    Glaze g = glaze(h.kind());
    // 距出檐边的格数
    int eu = Math.min(f.u() + OV, f.w() + OV - f.u()), ev = Math.min(f.v() + OV, f.d() + OV - f.v());
    int e = Math.min(eu, ev);
    // Negative only for cells beyond the overhang.
    if (e < 0) return;
    int cap = 12, hv = Math.min(halves(e), cap), next = Math.min(halves(e + 1), cap);
    boolean ridgeU = f.w() >= f.d();           // 正脊方向
    int ridgeE = ridgeU ? ev : eu;
    // The centre ring index across the short span. Example: d = 10 with ridgeU gives (10 + 6)/2 =
    // 8.
    int ridgeMax = ridgeU ? (f.d() + 2 * OV) / 2 : (f.w() + 2 * OV) / 2;
    // Points inward from the nearer overhang edge, so the stairs climb toward the ridge.
    Direction in = eu < ev ? (f.u() + OV <= f.w() + OV - f.u() ? f.right() : f.right().getOpposite())
                           : (f.v() + OV <= f.d() + OV - f.v() ? f.in() : f.in().getOpposite());
    // 奇数半格用台阶板，偶数用楼梯或整块
    int y; BlockState surface;
    // Odd half-heights sit as bottom slabs at base + hv/2.
    if (hv % 2 == 1) { y = base + hv / 2; surface = g.slab(SlabType.BOTTOM); }
    else { y = base + hv / 2 - 1;
      // A stair is used only when the next ring rises a full block. Example: e = 1 gives hv = 2
      // and next = 3, so a full block at base; e = 3 gives hv = 4 and next = 6, so a stair at base
      // + 1.
      surface = hv < cap && next > hv + 1 ? g.stairs(in, Half.BOTTOM) : g.block(); }
    // Over the walled area, the gap between the deck and the roof surface is filled with planks;
    // the overhang stays hollow.
    if (f.inside()) for (int yy = base + 1; yy < y; yy++) CityColumn.set(level, p, x, yy, z, PLANK); // 屋面下填实
    CityColumn.set(level, p, x, y, z, surface);
    // Ridge pieces appear only where the slope has reached the 12-half-block cap and the cell lies
    // on the centre line.
    if (hv >= cap && ridgeE == ridgeMax) // 正脊
      CityColumn.set(level, p, x, y + 1, z, g.ridge(ridgeU ? f.right().getAxis() : f.in().getAxis()));
    // The corner cell and its two eave neighbours get an extra slab at base + 1 so the roof
    // corners turn up.
    if (eu == 0 && ev == 0) CityColumn.set(level, p, x, base + 1, z, g.slab(SlabType.BOTTOM));
    else if (eu == 0 && ev == 1 || eu == 1 && ev == 0)  // 檐角起翘
      CityColumn.set(level, p, x, base + 1, z, g.slab(SlabType.BOTTOM));
  }

  private static void interior(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h,
                               Frame f, int fs, int sh, int s, int x, int z, long seed) {
    // Furnishes one interior cell of one storey. The kind picks a layout of coordinates relative
    // to the centre axis mid, the back wall d and the side walls.
    int u = f.u(), v = f.v(), w = f.w(), d = f.d(), mid = f.mid();
    // Facing toward the door; used for chests, furnaces and seats that face the entrance.
    Direction toDoor = f.in().getOpposite();
    // 每 6 格一盏吊灯（库房与内殿除外）
    if (Math.floorMod(u - mid, 6) == 0 && Math.floorMod(v - d / 2, 6) == 0
        && h.kind() != TangCity.HallKind.VAULT
        && h.kind() != TangCity.HallKind.INNER_HALL)
      CityColumn.set(level, p, x, fs + sh - 1, z, hanging());
    // Kinds not listed here (for example WATCH, which `storey` handles) get only the lantern grid.
    switch (h.kind()) {
      // ── 正殿：御座当阳 ──
      case INNER_HALL -> {
        // A 5-wide green runner goes from the door to 4 rows short of the back wall.
        if (Math.abs(u - mid) <= 2 && v < d - 4) { // 绿毯
          CityColumn.set(level, p, x, fs + 1, z, Blocks.CARPET.green().defaultBlockState());
        }
        // Purple borders line both sides of the runner.
        if (Math.abs(u - mid) == 3 && v < d - 4) { // 紫边
          CityColumn.set(level, p, x, fs + 1, z, Blocks.CARPET.purple().defaultBlockState());
        }
        // Columns stand 8 and 16 cells in from each side wall, every 7 rows starting at v = 4.
        if ((u == 8 || u == w - 8 || u == 16 || u == w - 16)
            && Math.floorMod(v, 7) == 4 && v < d - 4) { column(level, p, x, z, fs, sh); }
        dais(level, p, f, fs, x, z, toDoor);
        if (v == d - 1) plaqueInside(level, p, f, fs, x, z);
        // Lamp stands sit six cells either side of the throne, 6 rows from the back.
        if ((u == mid - 6 || u == mid + 6) && v == d - 6)
        { // 座前两侧灯台
          CityColumn.set(level, p, x, fs + 1, z, PLINTH);
          CityColumn.set(level, p, x, fs + 2, z, Blocks.LANTERN.defaultBlockState());
        }
      }
      // ── 藏书楼 ──
      case LIBRARY -> library(level, p, h, f, fs, sh, s, x, z);
      // ── 丹房：炼药台、炼药锅、书架、箱 ──
      case PAVILION -> {
        // The ground floor gets brewing stands two cells in from each corner, a cauldron at the
        // centre, shelves along the sides and chests along the back.
        if (s == 0) {
          if ((u == PE || u == w - PE) && (v == PE || v == d - PE))
            CityColumn.set(level, p, x, fs + 1, z, Blocks.BREWING_STAND.defaultBlockState());
          if (u == mid && v == d / 2) CityColumn.set(level, p, x, fs + 1, z, Blocks.CAULDRON.defaultBlockState());
          if ((u == 1 || u == w - 1) && v > 3 && v < d - 3) shelf(level, p, x, z, fs, PE, v % 2 == 0);
          if (v == d - 1 && Math.abs(u - mid) <= 3) chest(level, p, x, fs + 1, z, toDoor);
        } else {
          // 阁楼
          if (u == w - 1 && v == d - 1)
            CityColumn.set(level, p, x, fs, z, ladder(f.right().getOpposite()));
          if (Math.abs(u - mid) <= 1 && Math.abs(v - d / 2) <= 1) // 绿毯
            CityColumn.set(level, p, x, fs + 1, z, Blocks.CARPET.green().defaultBlockState());
          if (u == mid && v == d / 2) CityColumn.set(level, p, x, fs + 1, z, Blocks.FLOWER_POT.defaultBlockState());
        }
        // On the ground storey, a full-height ladder in the back-right corner meets the ladder set
        // into the upper floor at the same cell.
        if (s == 0 && u == w - 1 && v == d - 1)
          for (int y = fs + 1; y < fs + sh; y++)
            CityColumn.set(level, p, x, y, z, ladder(f.right().getOpposite()));
      }
      // ── 外殿：柱列、台座、靶 ──
      case OUTER_HALL -> {
        // A 3-wide runner leads from the door toward the dais.
        if (Math.abs(u - mid) <= 1 && v < d - 3) {
          CityColumn.set(level, p, x, fs + 1, z, Blocks.CARPET.green().defaultBlockState());
        }
        // Two column rows, 6 cells in from the sides, every 6 rows from v = 3.
        if ((u == 6 || u == w - 6) && Math.floorMod(v, 6) == 3)
          column(level, p, x, z, fs, sh);
        dais(level, p, f, fs, x, z, toDoor);
        // Along the side walls, targets with hay on top alternate with barrels: positions with v ≡
        // 1 mod 3 get targets and v ≡ 2 get barrels.
        if ((u == 1 || u == w - 1) && Math.floorMod(v, 3) == 1 && v > 1) { // 倚壁设靶
          CityColumn.set(level, p, x, fs + 1, z, Blocks.TARGET.defaultBlockState());
          CityColumn.set(level, p, x, fs + 2, z, Blocks.HAY_BLOCK.defaultBlockState());
        }
        if ((u == 1 || u == w - 1) && Math.floorMod(v, 3) == 2 && v > 1)
          CityColumn.set(level, p, x, fs + 1, z, Blocks.BARREL.defaultBlockState());
      }
      // ── 议事堂：长桌与座椅 ──
      case COUNCIL -> {
        // A 3-wide table made of fence posts under slabs, running from row 6 to 6 rows short of
        // the back.
        boolean table = Math.abs(u - mid) <= 1 && v >= 6 && v <= d - 6;
        if (table) {
          CityColumn.set(level, p, x, fs + 1, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
          CityColumn.set(level, p, x, fs + 2, z,
              Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        }
        // Chairs three cells either side of the axis on even rows. Their backs face away from the
        // table, so the seats face it.
        if (Math.abs(u - mid) == 3 && v >= 6 && v <= d - 6 && v % 2 == 0)
          CityColumn.set(level, p, x, fs + 1, z,
              stair(Blocks.DARK_OAK_STAIRS, u < mid ? f.right().getOpposite() : f.right(), Half.BOTTOM));
        // Three warped seats stand 3 rows from the back, on the axis and 3 either side, with backs
        // to the back wall.
        if (v == d - (PE + 1)
            && (u == mid || u == mid - (PE + 1) || u == mid + (PE + 1)))
          CityColumn.set(level, p, x, fs + 1, z, stair(Blocks.WARPED_STAIRS, toDoor.getOpposite(), Half.BOTTOM));
        // Shelves along the side walls are SH/2 = 3 high, with pots on every third row.
        if ((u == 1 || u == w - 1) && v > 2 && v < d - 1) shelf(level, p, x, z, fs, SH / 2, v % 3 == 0);
      }
      case SMITHY -> smithy(level, p, f, fs, x, z, toDoor);
      // ── 库房：沿墙箱子，后壁金块 ──
      case VAULT -> {
        // Chests run along both side walls and face into the room, each with a chain above it.
        if ((u == 1 || u == w - 1) && v > 1 && v < d - 1) {
          chest(level, p, x, fs + 1, z, u == 1 ? f.right() : f.right().getOpposite());
          CityColumn.set(level, p, x, fs + 2, z, Blocks.IRON_CHAIN.defaultBlockState());
        }
        // The back row is paved with gold, 5 wide across the axis.
        if (v == d - 1 && Math.abs(u - mid) <= PE)
          CityColumn.set(level, p, x, fs + 1, z, Blocks.GOLD_BLOCK.defaultBlockState());
        if (u == mid && v == d / 2) // 正中魂灯
          CityColumn.set(level, p, x, fs + sh - 1, z,
              Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
      }
      case SHRINE -> {
        // 祠堂：后部供台、牌位与蜡烛
        if (v == d - 2 && Math.abs(u - mid) <= 3) {
          CityColumn.set(level, p, x, fs + 1, z, PLINTH);
          CityColumn.set(level, p, x, fs + 2, z, Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        }
        // The tablet goes on the altar centre, facing the door.
        if (v == d - 2 && u == mid) CityColumn.set(level, p, x, fs + 2, z, tablet(toDoor));
        if (v == d - 2 && Math.abs(u - mid) == 2) {
          CityColumn.set(level, p, x, fs + 2, z,
              Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
        }
        // Flower pots stand in front of the altar, one cell either side of the axis.
        if (v == d - 3 && Math.abs(u - mid) == 1) CityColumn.set(level, p, x, fs + 1, z, Blocks.FLOWER_POT.defaultBlockState());
        // A 3-wide red runner leads from the door to the altar.
        if (Math.abs(u - mid) <= 1 && v < d - 3) { // 红毯
          CityColumn.set(level, p, x, fs + 1, z, Blocks.CARPET.red().defaultBlockState());
        }
        // 后壁两侧矮书架
        if (v == d - 1 && Math.abs(u - mid) > 3 && Math.abs(u - mid) < 9)
          shelf(level, p, x, z, fs, PE, false);
      }
      case RESIDENCE, BARRACKS -> {
        boolean bunks = h.kind() == TangCity.HallKind.BARRACKS;
        // Beds stand at every u ≡ 1 mod 3. The foot is at d - 2 and the head at d - 1, and the
        // entry-direction facing puts the head against the back wall.
        if (v == d - PE && u > 1 && u < w - 1 && Math.floorMod(u, 3) == 1)
          bed(level, p, x, fs + 1, z, f.in(), true, bunks);   // 床尾
        if (v == d - 1 && u > 1 && u < w - 1 && Math.floorMod(u, 3) == 1)
          bed(level, p, x, fs + 1, z, f.in(), false, bunks);  // 靠后壁的床头
        // 床间放箱
        if (v == d - 1 && Math.floorMod(u, 3) == 2) chest(level, p, x, fs + 1, z, toDoor);
        // Residences get a central fence-and-plate table; barracks get targets along the side
        // walls instead.
        if (!bunks && u == mid && v == d / 2) {
          CityColumn.set(level, p, x, fs + 1, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
          CityColumn.set(level, p, x, fs + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE.defaultBlockState());
        }
        if (bunks && (u == 1 || u == w - 1) && v > 1 && v < d - 3 && v % 2 == 0) // 靶
          CityColumn.set(level, p, x, fs + 1, z, Blocks.TARGET.defaultBlockState());
      }
      // ── 市铺：柜台与后壁货架 ──
      case SHOP -> {
        // A counter row 4 cells in from the door, spanning 5 either side of the axis.
        if (v == GATE_COL && Math.abs(u - mid) <= SH - 1) // 柜台
          CityColumn.set(level, p, x, fs + 1, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        // Dispensers stand on the counter at even u.
        if (v == GATE_COL && Math.abs(u - mid) <= SH - 1 && u % 2 == 0)
          CityColumn.set(level, p, x, fs + 2, z, Blocks.DISPENSER.defaultBlockState());
        // 后壁货架
        if (v == d - 1) shelf(level, p, x, z, fs, 3, u % 2 == 0);
      }
      // ── 侧厢：每 6 格一桌两椅 ──
      case SIDE_HALL -> {
        // Tables at u and v ≡ 3 mod 6 (3, 9, 15, …), kept off the last row and column before the
        // walls.
        if (Math.floorMod(u - 3, SH) == 0 && Math.floorMod(v - 3, SH) == 0
            && u < w - 1 && v < d - 1) { // 桌
          CityColumn.set(level, p, x, fs + 1, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
          CityColumn.set(level, p, x, fs + 2, z, Blocks.DARK_OAK_PRESSURE_PLATE.defaultBlockState());
        }
        // Chairs one cell either side of each table, at u - 3 ≡ 1 or 5 mod 6. Each has its back
        // away from the table.
        if ((Math.floorMod(u - 3, SH) == 1 || Math.floorMod(u - 3, SH) == SH - 1)
            && Math.floorMod(v - 3, SH) == 0 && u < w - 1 && v < d - 1)
          CityColumn.set(level, p, x, fs + 1, z, stair(Blocks.DARK_OAK_STAIRS,
              Math.floorMod(u - 3, SH) == 1 ? f.right() : f.right().getOpposite(), Half.BOTTOM));
      }
    }
  }

  /** 后部台座与宝座。 */
  private static void dais(WorldGenLevel level, BlockPos.MutableBlockPos p, Frame f, int fs, int x,
                           int z, Direction toDoor) {
    // The dais occupies the 4 rows before the back wall, 4 cells either side of the axis.
    int u = f.u(), v = f.v(), mid = f.mid(), d = f.d();
    if (v >= d - GATE_COL && v <= d - 1 && Math.abs(u - mid) <= 2 * PE) {
      // The front row is a step stair, and the rest is solid plank.
      CityColumn.set(level, p, x, fs + 1, z, v == d - GATE_COL
          ? stair(Blocks.DARK_OAK_STAIRS, toDoor.getOpposite(), Half.BOTTOM) : PLANK);
      // The throne sits 2 rows from the back on the axis, flanked by slab armrests.
      if (v == d - PE && u == mid)
        CityColumn.set(level, p, x, fs + 2, z, stair(Blocks.WARPED_STAIRS, toDoor.getOpposite(), Half.BOTTOM));
      if (v == d - PE && Math.abs(u - mid) == 1)
        CityColumn.set(level, p, x, fs + 2, z, Blocks.WARPED_SLAB.defaultBlockState());
      // A screen of trapdoors stands behind the throne.
      if (v == d - 1 && Math.abs(u - mid) <= 3)
        CityColumn.set(level, p, x, fs + 2, z, Blocks.WARPED_TRAPDOOR.defaultBlockState());
    }
  }

  /** 一根通层立柱。 */
  private static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int fs, int sh) {
    // Fills from fs + 1 to fs + sh - 1, leaving the floor and the ceiling level untouched.
    for (int y = fs + 1; y < fs + sh; y++) CityColumn.set(level, p, x, y, z, POST);
  }

  /** 雕纹书架，可在顶上加饰罐。 */
  private static void shelf(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int fs, int high, boolean pots) {
    // Shelves are high blocks tall; the optional pot sits on top.
    for (int y = fs + 1; y <= fs + high; y++) CityColumn.set(level, p, x, y, z, Blocks.CHISELED_BOOKSHELF.defaultBlockState());
    if (pots) CityColumn.set(level, p, x, fs + high + 1, z, Blocks.DECORATED_POT.defaultBlockState());
  }

  /** 锻坊：后部三座高炉带烟囱，其余为砧、锻造台、砂轮与沿墙杂物。 */
  private static void smithy(WorldGenLevel level, BlockPos.MutableBlockPos p, Frame f, int fs, int x, int z, Direction toDoor) {
    // The furnace footprints come first and return early, so their cells get no other smithy
    // fixtures.
    int u = f.u(), v = f.v(), mid = f.mid(), d = f.d();
    // Three furnaces stand 12 cells apart, centred on the axis.
    int[] at = {mid - 12, mid, mid + 12};
    for (int i = 0; i < 3; i++) {
      int off = u - at[i];
      boolean white = i == 1;            // 中间为白色大炉
      int half = white ? 3 : 2;
      // The white centre furnace is 7 wide and reaches 5 rows from the back wall; the side ones
      // are 5 wide and 4 rows deep.
      if (Math.abs(off) <= half && v >= d - (white ? 5 : 4)) {
        BlockState shell = white ? Blocks.SMOOTH_QUARTZ.defaultBlockState() : Blocks.BRICKS.defaultBlockState();
        int height = white ? 5 : 3;
        // The furnace mouth is the front-centre cell of each footprint.
        boolean mouth = off == 0 && v == d - (white ? 5 : 4);
        for (int y = fs + 1; y <= fs + height; y++) CityColumn.set(level, p, x, y, z, shell);
        if (mouth) { // 炉膛
          CityColumn.set(level, p, x, fs + 1, z,
              Blocks.BLAST_FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, toDoor).setValue(FurnaceBlock.LIT, true));
          if (white) CityColumn.set(level, p, x, fs + 2, z,
              Blocks.BLAST_FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, toDoor).setValue(FurnaceBlock.LIT, true));
        }
        // 烟囱，顶上营火
        if (off == 0 && v == d - 1) {
          CityColumn.set(level, p, x, fs + 1, z, Blocks.MAGMA_BLOCK.defaultBlockState());
          for (int y = fs + height + 1; y <= fs + RISE + RISE + 2; y++)
            CityColumn.set(level, p, x, y, z, white ? Blocks.CALCITE.defaultBlockState() : Blocks.BRICKS.defaultBlockState());
          CityColumn.set(level, p, x, fs + RISE + RISE + 3, z, Blocks.CAMPFIRE.defaultBlockState());
        }
        return;
      }
    }
    // Anvils and the smithing table stand in a row 8 cells from the back wall, clear of the
    // furnaces.
    if (v == d - 8 && (u == mid - 6 || u == mid + 6)) // 铁砧
      CityColumn.set(level, p, x, fs + 1, z, Blocks.ANVIL.defaultBlockState());
    if (v == d - 8 && u == mid) CityColumn.set(level, p, x, fs + 1, z, Blocks.SMITHING_TABLE.defaultBlockState());
    if (v == 3 && (u == 3 || u == f.w() - 3)) CityColumn.set(level, p, x, fs + 1, z, Blocks.GRINDSTONE.defaultBlockState());
    if ((u == 1 || u == f.w() - 1) && v > 2 && v < d - 2)
      CityColumn.set(level, p, x, fs + 1, z, v % 2 == 0 ? Blocks.BARREL.defaultBlockState() : Blocks.IRON_CHAIN.defaultBlockState());
    // From row 2 up to 7 rows before the back wall, the floor is replaced with andesite.
    if (v > 1 && v < d - 6) CityColumn.set(level, p, x, fs, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
  }

  /** 藏书楼：沿墙书架、中央读书桌、角落通层梯子。 */
  private static void library(WorldGenLevel level, BlockPos.MutableBlockPos p, TangCity.Hall h,
                              Frame f, int fs, int sh, int s, int x, int z) {
    // Furnishes one library cell. The ladder corner is checked first and returns, so no shelf or
    // table can overwrite the ladder shaft.
    int u = f.u(), v = f.v(), w = f.w(), d = f.d(), mid = f.mid();
    if (u == w - 1 && v == d - 1) {
      for (int y = fs + 1; y < fs + sh; y++)
        CityColumn.set(level, p, x, y, z, ladder(f.right().getOpposite()));
      return;
    }
    // Shelves are three blocks high wherever `shelfSlot` allows.
    if (shelfSlot(f, s)) {
      for (int y = fs + 1; y <= fs + 3; y++) // 三格高书架
        CityColumn.set(level, p, x, y, z, Blocks.BOOKSHELF.defaultBlockState());
    }
    // A 3 × 5 reading table of fences with pressure plates, with a lectern at the centre.
    if (Math.abs(u - mid) <= 1 && Math.abs(v - d / 2) <= PE) {
      CityColumn.set(level, p, x, fs + 1, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
      CityColumn.set(level, p, x, fs + 2, z, Math.abs(u - mid) == 0 && v == d / 2
          ? Blocks.LECTERN.defaultBlockState() : Blocks.DARK_OAK_PRESSURE_PLATE.defaultBlockState());
    }
    if (s == 0 && Math.abs(u - mid) <= 1 && v < 4) { // 入口绿毯
      CityColumn.set(level, p, x, fs + 1, z, Blocks.CARPET.green().defaultBlockState());
    }
  }

  /** 此格是否放书架（沿墙一圈，避开柱位与梯角）。 */
  static boolean shelfSlot(TangCity.Hall h, int x, int z, int s) { return shelfSlot(frame(h, x, z), s); }
  /**
   * Returns whether a library cell holds a shelf. Shelves go on the inner ring along the side
   * walls and the back wall, and on the front row except within 3 of the axis, which leaves the
   * entry clear.
   */
  private static boolean shelfSlot(Frame f, int s) {
    int u = f.u(), v = f.v(), w = f.w(), d = f.d(), mid = f.mid();
    boolean ring = u == 1 || u == w - 1 || v == d - 1 || v == 1 && Math.abs(u - mid) > 3;
    if (!ring || u <= 0 || u >= w || v <= 0 || v >= d) return false;
    // Keeps the 2 × 2 ladder corner clear.
    if (u >= w - 2 && v >= d - 2) return false;   // 梯角
    int along = (u == 1 || u == w - 1) ? v : u;
    // Skips every fourth cell along the wall, where the wall posts stand. Example: u = 1, v = 8
    // gives along = 8, so no shelf.
    return Math.floorMod(along, 4) != 0;
  }

  /**
   * Places one half of a bed; callers place the foot and head halves separately with the same
   * facing. Flag 2 sends the change to clients without neighbour updates, so the lone half is not
   * removed before its partner is placed.
   */
  private static void bed(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                          Direction head, boolean foot, boolean bunk) {
    Block bed = bunk ? Blocks.BED.gray() : Blocks.BED.green();
    level.setBlock(p.set(x, y, z), bed.defaultBlockState()
        .setValue(BedBlock.FACING, head).setValue(BedBlock.PART, foot ? BedPart.FOOT : BedPart.HEAD), 2);
  }

  /**
   * Uses the same flag 2 placement as beds.
   */
  private static void chest(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                            Direction facing) {
    level.setBlock(p.set(x, y, z), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), 2);
  }

  // ── 匾额 ──────────────────────────────────────────

  /** 内殿匾字点阵，'#' 处放金块。 */
  static final String[] TANG = {
      "......#......", ".###########.", ".#.....#.....", ".#..#######..", ".#.....#..#..",
      ".#.#########.", ".#.....#..#..", ".#..#######..", ".#.....#.....",
      ".#..#######..", ".#..#.....#..", "#...#.....#..", "#...#######.."};

  /** 门楼匾字点阵，'#' 处放金块。 */
  static final String[] TANG_SMALL = {
      ".....#.....", ".##########", ".#..######.", ".#.########", ".#..#....#.", "#...######."};

  /**
   * Lazily built roof tile sets for the two roof styles; created once by `glaze` and reused.
   */
  private static volatile Glaze black, celadon;

  private static final BlockState SIGN_ACCENT = Blocks.GOLD_BLOCK.defaultBlockState();   // 金

  /** 门楼正面金字匾：青边框、黑底金字。 */
  private static void plaque(WorldGenLevel level, BlockPos.MutableBlockPos p,
                             Frame f, int fs, int x, int z) {
    // Paints only the row v = 1, just inside the front.
    if (f.v() != 1) return;
    // col runs 0..12 over a 13-wide frame centred on the axis.
    int col = f.u() - (f.mid() - 6);
    if (col < 0 || col > 12) return;
    // Rows run downward from fs + GATE_COL + 18. r = 0 is the top border and r = 7 the bottom.
    int top = fs + GATE_COL + 18;
    for (int r = 0; r < 8; r++) { // r0、r7 与两端列为边框
      // The border rows and columns are warped planks. Inside, the 11 × 6 pattern is read at (r -
      // 1, col - 1): '#' gives gold, and anything else gives a black ground.
      BlockState b = (r == 0 || r == 7 || col == 0 || col == 12) ? Blocks.WARPED_PLANKS.defaultBlockState()
          : TANG_SMALL[r - 1].charAt(col - 1) == '#'
              ? SIGN_ACCENT : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
      CityColumn.set(level, p, x, top - r, z, b);
    }
  }

  /** 内殿后壁的金字。 */
  private static void plaqueInside(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                   Frame f, int fs, int x, int z) {
    // Spans the same 13 columns as the gate plaque, but uses the 13 × 13 pattern with no border or
    // background. Only '#' cells are written, leaving the rest of the wall showing.
    int col = f.u() - (f.mid() - 6);
    if (col < 0 || col > 12) return;
    // Row r is placed at fs + 15 - r, so the pattern runs from fs + 15 down to fs + 3.
    for (int r = 0; r < 13; r++)
      if (TANG[r].charAt(col) == '#')
        CityColumn.set(level, p, x, fs + 15 - r, z, Blocks.GOLD_BLOCK.defaultBlockState());
  }

  /**
   * Builds a stair state facing the given direction, on the given half.
   */
  private static BlockState stair(Block b, Direction facing, Half half) {
    return b.defaultBlockState().setValue(StairBlock.FACING, facing)
        .setValue(StairBlock.HALF, half);
  }

  /**
   * A lantern hung from the block above; used for every ceiling and eave lamp here.
   */
  static BlockState hanging() {
    return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
  }

  /**
   * The ladder is given this facing.
   */
  private static BlockState ladder(Direction facing) {
    return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
  }

  /** 牌位；若有可取该值的 facing 属性则朝向 facing。 */
  private static BlockState tablet(Direction facing) {
    // The facing property is looked up by name and set only if it accepts the requested direction;
    // otherwise the default state is kept.
    BlockState t = TangBoTabletBlock.BLOCK.get().defaultBlockState();
    for (var prop : t.getProperties()) if (prop.getName().equals("facing")
        && prop.getPossibleValues().contains(facing)) return setAny(t, prop, facing);
    return t;
  }

  /**
   * Raw types let a wildcard-typed property found at runtime be set without a matching generic
   * value type.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static BlockState setAny(BlockState s, Property prop, Comparable v) {
    return s.setValue(prop, v);
  }

  /** 格窗；模组方块缺失时用深色橡木栅栏。 */
  private static BlockState lattice() { return mod("dark_grid_lattice", Blocks.DARK_OAK_FENCE); }

  /** 取本模组方块，未注册时用替代方块。 */
  static BlockState mod(String path, Block fallback) {
    // Looks up the block under the "murimcraft" namespace. Both null and air count as not
    // registered and select the fallback's default state.
    Block b = BuiltInRegistries.BLOCK.getValue(
        Identifier.fromNamespaceAndPath("murimcraft", path));
    return b != null && b != Blocks.AIR ? b.defaultBlockState() : fallback.defaultBlockState();
  }

  /** 屋瓦套件：瓦块、瓦阶、瓦台阶与脊饰。 */
  record Glaze(BlockState block, Block stair, Block slabBlock, BlockState ridgeState) {
    /**
     * Shares the stair helper, so roof stairs follow the same facing and half rules.
     */
    BlockState stairs(Direction facing, Half half) { return TangHallPaint.stair(stair, facing, half); }
    BlockState slab(SlabType type) {
      return slabBlock.defaultBlockState().setValue(SlabBlock.TYPE, type);
    }
    /**
     * Ridge blocks that have a pillar axis are turned along the ridge; others are used as they
     * are.
     */
    BlockState ridge(Direction.Axis axis) {
      return ridgeState.hasProperty(RotatedPillarBlock.AXIS)
          ? ridgeState.setValue(RotatedPillarBlock.AXIS, axis) : ridgeState;
    }
  }

  /** 丹房用青瓷瓦，其余用深板岩瓦。 */
  static Glaze glaze(TangCity.HallKind k) {
    // Pavilion roofs use celadon tiles, and every other kind uses the dark set below.
    if (k == TangCity.HallKind.PAVILION) {
      if (celadon == null) {
        BlockState tiles = mod("celadon_roof_tiles", Blocks.WARPED_PLANKS);
        Block stairs = mod("celadon_roof_tile_stairs", Blocks.WARPED_STAIRS).getBlock();
        Block slab = mod("celadon_roof_tile_slab", Blocks.WARPED_SLAB).getBlock();
        // `stairs` and `slab` later receive stair and slab properties, so non-stair or non-slab
        // results are replaced with warped stairs and slabs.
        if (!(stairs instanceof StairBlock) || !(slab instanceof SlabBlock)) {
          stairs = Blocks.WARPED_STAIRS;
          slab = Blocks.WARPED_SLAB;
        }
        celadon = new Glaze(tiles, stairs, slab,
            mod("celadon_roof_ridge", Blocks.WARPED_PLANKS));
      }
      return celadon;
    }
    // Deepslate tiles are vanilla; only the ridge block comes from the mod lookup.
    if (black == null) {
      black = new Glaze(Blocks.DEEPSLATE_TILES.defaultBlockState(),
          Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, mod("black_crimson_roof_ridge", Blocks.POLISHED_BLACKSTONE_BRICKS));
    }
    return black;
  }

  /** 门洞与院落的铺地方块。 */
  static final class ArchBlock {
    /**
     * Static holder for paving block lookups; not instantiated.
     */
    private ArchBlock() {}

    /** 青石铺地。 */
    static BlockState bluestone() { return mod("bluestone_paving", Blocks.POLISHED_ANDESITE); }

    /** 院砖。 */
    static BlockState courtyard() { return mod("courtyard_brick", Blocks.STONE_BRICKS); }
  }
}
