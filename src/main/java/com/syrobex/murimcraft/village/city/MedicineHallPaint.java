package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Paints the medicine hall column by column: timber frame, black tile roof, and a shelves-and-brewing
 * interior. Everything keys off the column's position in the footprint, never the build order.
 */
final class MedicineHallPaint {

  private MedicineHallPaint() {}

  /** Wall height above the floor. */
  static final int WALL = 5;

  /** Roof rise at which the ridge begins. */
  static final int RIDGE = 4;

  static void column(WorldGenLevel level, BlockPos.MutableBlockPos p, int[] r, int floor,
      int x, int z) {
    // r holds the footprint as {x0, z0, x1, z1}; local coordinates run from 0 to w and from 0 to d
    // inclusive.
    int lx = x - r[0], lz = z - r[1];
    int w = r[2] - r[0], d = r[3] - r[1];
    boolean inside = lx >= 0 && lx <= w && lz >= 0 && lz <= d;

    // Pitch: the roof rises with distance from the edge up to RIDGE; the ring outside the walls gets
    // stair eaves, and the ridge alternates slabs and full tiles.
    int edge = Math.min(Math.min(lx + 1, w + 1 - lx), Math.min(lz + 1, d + 1 - lz));
    int rise = Math.min(edge, RIDGE);
    int roof = floor + WALL + 1 + rise;

    var tile = Blocks.DEEPSLATE_TILES.defaultBlockState();
    if (!inside) {
      CityColumn.clear(level, p, x, z, floor + 1, floor + WALL);
      // The eave stair faces back toward the hall. Corner cells outside both axes take north or
      // south first.
      Direction out = lz < 0 ? Direction.NORTH : lz > d ? Direction.SOUTH
          : lx < 0 ? Direction.WEST : Direction.EAST;
      CityColumn.set(level, p, x, roof, z, Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
          .setValue(StairBlock.FACING, out.getOpposite()));
      // Six blocks above the eave are cleared so nothing sits on the roof line.
      CityColumn.clear(level, p, x, z, roof + 1, roof + 6);
      // Hanging lanterns under the front eave, two columns either side of the door's midpoint.
      if (lz == d + 1 && Math.abs(lx - w / 2) == 2) {
        CityColumn.set(level, p, x, roof - 1, z, Blocks.LANTERN.defaultBlockState()
            .setValue(LanternBlock.HANGING, true));
      }
      return;
    }

    // Foundation pad under the hall.
    CityColumn.pad(level, p, x, z, floor, Blocks.SPRUCE_PLANKS.defaultBlockState(),
        Blocks.STONE_BRICKS.defaultBlockState());

    // The whole column is cleared first, so the wall, room and roof steps below only ever place
    // blocks.
    CityColumn.clear(level, p, x, z, floor + 1, roof + 6);
    boolean wall = lx == 0 || lx == w || lz == 0 || lz == d;
    if (wall) {
      wall(level, p, x, z, floor, lx, lz, w, d);
    } else {
      room(level, p, x, z, floor, lx, lz, w, d);
    }

    // Ceiling at wall height, then solid dark oak up to the roof surface.
    CityColumn.set(level, p, x, floor + WALL, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
    for (int y = floor + WALL + 1; y < roof; y++) {
      CityColumn.set(level, p, x, y, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
    }
    // The ridge is where the rise has reached RIDGE, four or more cells in from every edge;
    // narrower halls have no ridge.
    boolean ridge = rise >= RIDGE;
    CityColumn.set(level, p, x, roof, z,
        ridge && (lx + lz) % 2 == 0
            ? Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM)
            : tile);
    if (ridge && (lx + lz) % 2 == 0) {
      CityColumn.set(level, p, x, roof - 1, z, tile); // full block beneath so the slab ridge sits on something
    }
  }

  private static void wall(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor,
      int lx, int lz, int w, int d) {
    int mid = w / 2;
    // The doorway is three cells wide, centred on w / 2 on the front (lz = d) wall.
    boolean door = lz == d && Math.abs(lx - mid) <= 1;
    boolean corner = (lx == 0 || lx == w) && (lz == 0 || lz == d);
    boolean post = corner || ((lz == 0 || lz == d) && lx % 4 == 3)
        || ((lx == 0 || lx == w) && lz % 4 == 3) || (lz == d && Math.abs(lx - mid) == 2);
    for (int y = floor + 1; y < floor + WALL; y++) {
      BlockState s;
      if (post && !door) {
        s = Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
      } else if (door && y <= floor + 3) {
        s = Blocks.AIR.defaultBlockState(); // doorway, rising over the stripped sill
      } else if (y == floor + 1) {
        s = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(); // plinth course
      } else if (y == floor + 3 && !door && (lx + lz) % 2 == 1) {
        s = Blocks.STAINED_GLASS.orange().defaultBlockState(); // orange window panes
      } else {
        s = Blocks.DARK_OAK_PLANKS.defaultBlockState();
      }
      CityColumn.set(level, p, x, y, z, s);
    }
    if (door) {
      // Stripped dark oak threshold under the doorway.
      CityColumn.set(level, p, x, floor, z, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
          .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
    }
  }

  private static void room(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int floor,
      int lx, int lz, int w, int d) {
    int mid = w / 2;

    // Back wall: barrels and chiseled bookshelves stacked two high in alternation, with pots on top
    // of every other cell.
    if (lz == 1 && lx != mid) {
      CityColumn.set(level, p, x, floor + 1, z, (lx % 3 == 0 ? Blocks.BARREL : Blocks.CHISELED_BOOKSHELF)
          .defaultBlockState());
      CityColumn.set(level, p, x, floor + 2, z, (lx % 3 == 0 ? Blocks.CHISELED_BOOKSHELF : Blocks.BARREL)
          .defaultBlockState());
      if (lx % 2 == 0) {
        CityColumn.set(level, p, x, floor + 3, z, Blocks.DECORATED_POT.defaultBlockState());
      }
    }

    // Counter: a dark oak run topped with alternating slabs and flower pots, open at both ends.
    if (lz == 6 && lx >= mid - 4 && lx <= mid + 4 && Math.abs(lx - mid) != 4) {
      CityColumn.set(level, p, x, floor + 1, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
      CityColumn.set(level, p, x, floor + 2, z, lx % 2 == 0
          ? Blocks.DARK_OAK_SLAB.defaultBlockState()
          : Blocks.FLOWER_POT.defaultBlockState());
    }

    // Brewing stand with a water cauldron beside it.
    if (lz == 2 && lx == 3) {
      CityColumn.set(level, p, x, floor + 1, z, Blocks.BREWING_STAND.defaultBlockState());
    }
    if (lz == 2 && lx == 4) {
      CityColumn.set(level, p, x, floor + 1, z, Blocks.WATER_CAULDRON.defaultBlockState());
    }

    // Sick beds: white carpet on every other cell along both side walls near the front.
    if ((lx == 1 || lx == w - 1) && lz >= d - 5 && lz <= d - 2 && lz % 2 == 0) {
      CityColumn.set(level, p, x, floor + 1, z, Blocks.CARPET.white().defaultBlockState());
    }

    // Lanterns hanging from the ceiling along the middle row.
    if (lx % 6 == 5 && lz == d / 2 + 1) {
      CityColumn.set(level, p, x, floor + WALL - 1, z, Blocks.LANTERN.defaultBlockState()
          .setValue(LanternBlock.HANGING, true));
    }
  }

}
