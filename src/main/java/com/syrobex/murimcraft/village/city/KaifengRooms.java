/*
 * Chooses and places the interior furnishings of generated city buildings. kind derives a room
 * kind for a lot from its district name and a salted KaifengLots.hash of its corner, with no
 * random source in this class. rowHouse is called once per column of a row house; it turns the
 * column into a depth from the door and a position along the street, then hangs a ridge lantern,
 * fills the back wall from a letter row via back and put, lays the table row via middle, or puts
 * down rugs. hall does the same for ward landmark halls, keyed on the mark id, and walkable tells
 * callers which placed states still count as open floor.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.architecture.ArchBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Furniture for the inside of every house.
 *
 * Furniture is a pure function of the lot.
 */
public final class KaifengRooms {

    /**
     * Room kinds chosen by kind(box); they select the back-wall row, the middle-row furniture, the
     * lantern type and the bed colour.
     */
    public enum Kind { HOME, POOR, SHOP, WORKSHOP, FORGE, TEAHOUSE, INN, SHRINE }

    /**
     * Shared block-state presets built once when the class is first used; facings that depend on
     * the room are set at placement with setValue.
     */
    private static final class B {
        static final BlockState AIR = Blocks.AIR.defaultBlockState();
        /**
         * A top slab fills the upper half of its block, so a lamp or urn placed at y + 1 sits
         * directly on it.
         */
        static final BlockState TABLE = Blocks.DARK_OAK_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.TOP);
        static final BlockState COUNTER = Blocks.SPRUCE_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.TOP);
        /**
         * Facing is left at its default here; middle and hall set it per chair.
         */
        static final BlockState CHAIR = Blocks.SPRUCE_STAIRS.defaultBlockState();
        static final BlockState BARREL = Blocks.BARREL.defaultBlockState()
                .setValue(BarrelBlock.FACING, Direction.UP);
        static final BlockState POT = Blocks.POTTED_BAMBOO.defaultBlockState();
        static final BlockState URN = Blocks.DECORATED_POT.defaultBlockState();
        static final BlockState SHELF = Blocks.BOOKSHELF.defaultBlockState();
        static final BlockState COMPOST = Blocks.COMPOSTER.defaultBlockState();
        static final BlockState CAULDRON = Blocks.CAULDRON.defaultBlockState();
        /**
         * Level 3 is a full water cauldron, used as the forge's quenching tub.
         */
        static final BlockState QUENCH = Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 3);
        static final BlockState CRAFT = Blocks.CRAFTING_TABLE.defaultBlockState();
        static final BlockState CHAIN = Blocks.IRON_CHAIN.defaultBlockState();

        /**
         * Hanging variant, hung under a chain at the room's ridge.
         */
        static final BlockState PAPER =
                ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
                        .setValue(LanternBlock.HANGING, true);
        /**
         * Standing variant, set on tables and counters.
         */
        static final BlockState PAPER_STAND =
                ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
                        .setValue(LanternBlock.HANGING, false);
        static final BlockState IRON =
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);

        /**
         * Three lit red candles, used beside shrine and hall altars; CANDLE is one lit white
         * candle for tables.
         */
        static final BlockState CANDLES = Blocks.DYED_CANDLE.red().defaultBlockState()
                .setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true);
        static final BlockState CANDLE = Blocks.DYED_CANDLE.white().defaultBlockState()
                .setValue(CandleBlock.CANDLES, 1).setValue(CandleBlock.LIT, true);
        static final BlockState RUG = Blocks.CARPET.red().defaultBlockState();
        static final BlockState MAT = Blocks.CARPET.brown().defaultBlockState();
    }

    private KaifengRooms() {}

    /**
     * Back-wall row along the street, one letter per block: b a barrel with
     * a pot, t a table with a lamp, F/H foot and head of a bed, D an urn,
     * C a chest facing the door; '.' leaves the spot empty.
     */
    private static String back(final Kind kind, final int h) {
        // Letters not listed above: S smoker, T table with a candle, P potted bamboo, Y bookshelf,
        // Q composter, U empty cauldron, K crafting table, O stonecutter, L loom, A anvil, X blast
        // furnace, W water cauldron, G grindstone, R lectern. floorMod keeps the parity at 0 or 1
        // even for a negative hash, so HOME and SHOP alternate between two rows.
        return switch (kind) {
            case HOME -> Math.floorMod(h, 2) == 0
                    ? "HFCbSTBP" : "HFtCBSbD";
            // This row has seven letters, so rowHouse's j % row.length() repeats it with period 7
            // instead of 8.
            case POOR -> "HFQU.bB";
            case SHOP -> Math.floorMod(h, 2) == 0
                    ? "BbCDBbYB" : "bBDCbBDY";
            case WORKSHOP -> Math.floorMod(h, 2) == 0
                    ? "KBLbOCKB" : "KObBLCBK";
            case FORGE -> "AXWGBCXA";       // anvil, smelter, quenching
            case TEAHOUSE -> "BSbDBbSB";
            case INN -> "HFtHFtHF";         // bed rows along the back
            case SHRINE -> "PRY.....";      // pot, lectern, shelf
        };
    }

    /**
     * box is read as {x0, z0, x1, z1} with inclusive ends; the centre uses integer division, e.g.
     * box 0,0,7,5 gives centre 3,2 and area 8 * 6 = 48, which just counts as roomy.
     */
    public static Kind kind(final int[] box) {
        final int cx = (box[0] + box[2]) / 2;
        final int cz = (box[1] + box[3]) / 2;
        final String d = KaifengLayout.district(cx, cz);
        // Salt 41 keeps this roll independent of the hash rowHouse uses; floorMod puts r in 0..99,
        // so each threshold below reads as a percentage.
        final int r = Math.floorMod(KaifengLots.hash(box[0], box[1], 41), 100);
        final int area = (box[2] - box[0] + 1) * (box[3] - box[1] + 1);
        // only lots of at least 48 blocks are roomy enough for an inn
        final boolean roomy = area >= 48;
        // A null district becomes the empty string, which matches no case and takes the default
        // split.
        return switch (d == null ? "" : d) {
            // 40% forges, 15% workshops, the remaining 45% homes.
            case "Furnace Area" -> r < 40 ? Kind.FORGE
                    : r < 55 ? Kind.WORKSHOP : Kind.HOME;
            case "South Gate Avenue", "Sundries Market", "Cao Gate Ward",
                    "Bian Wharves" -> r < 40 ? Kind.SHOP
                    : r < 55 ? Kind.TEAHOUSE : (r < 65 && roomy ? Kind.INN : Kind.HOME);
            // A lot with r in 35..49 that is not roomy falls through to the r < 65 test and
            // becomes a shop.
            case "Velvet Shade", "Fairgrounds", "Nanxun Ward" -> r < 35 ? Kind.TEAHOUSE
                    : (r < 50 && roomy ? Kind.INN
                    : r < 65 ? Kind.SHOP : Kind.HOME);
            case "Eastern Temple Ward", "Fengqiu Ward" -> r < 14 ? Kind.SHRINE
                    : r < 40 ? Kind.SHOP : Kind.HOME;
            case "Imperial Artisan Court", "Wuzhang Ward",
                    "Wansheng Ward" -> r < 40 ? Kind.WORKSHOP
                    : r < 50 ? Kind.SHOP : Kind.HOME;
            // 88% poor houses, 12% shrines.
            case "Forsaken Quarter", "Outer Fields" -> r < 88 ? Kind.POOR : Kind.SHRINE;
            // 25% shops, 8% workshops, 4% shrines, 63% homes.
            default -> r < 25 ? Kind.SHOP : r < 33 ? Kind.WORKSHOP
                    : r < 37 ? Kind.SHRINE : Kind.HOME;
        };
    }

    /**
     * Furnish one room. {@code u} runs across the lot, {@code v} along it;
     * {@code doorHigh} says whether the door is on the high-u side of the frame.
     */
    static void rowHouse(final WorldGenLevel level, final BlockPos.MutableBlockPos pos,
                         final int x, final int z, final int floor, final int[] box,
                         final boolean alongX, final int across, final int len,
                         final int u, final int v, final boolean doorHigh,
                         final int roofWall) {
        // Columns on the outer frame ring (u or v at 0 or at the far edge) are wall and get
        // nothing.
        if (u <= 0 || u >= across - 1 || v <= 0 || v >= len - 1) return;

        // Recomputed for every column, but it depends only on box, so all columns of one lot
        // agree.
        final Kind kind = kind(box);
        final int h = KaifengLots.hash(box[0], box[1], 43);
        final int ia = across - 2;                 // interior across span
        final int il = len - 2;                    // interior along span
        // k counts rows away from the door wall: with across 6 and the door on the high side, u =
        // 4 gives k = 0 and u = 1 gives k = 3, the back wall.
        final int k = doorHigh ? across - 2 - u : u - 1;   // depth into room
        final int i = v - 1;                       // along the street
        // With len 8, mid is 3, which is i for v = 4 = len / 2, the lantern's column.
        final int mid = len / 2 - 1;
        final int back = ia - 1;                   // back wall depth
        // Only rooms at least four blocks deep get a table row at k = 1; -1 never matches k.
        final int tableRow = ia >= 4 ? 1 : -1;

        // Facing from the back wall toward the door side, used for chests, workstations and
        // lecterns.
        final Direction toDoor = alongX
                ? (doorHigh ? Direction.SOUTH : Direction.NORTH)
                : (doorHigh ? Direction.EAST : Direction.WEST);
        // The world direction taken as increasing along the street; jPlus flips it when the room
        // is mirrored.
        final Direction plus = alongX ? Direction.EAST : Direction.SOUTH;

        // mirror the furniture along the street for about half the houses
        final boolean mirror = Math.floorMod(h >> 3, 2) == 1;
        // Example: with il 6, i = 0 maps to j = 5; jPlus flips with it so beds and chairs still
        // face the same way relative to the row.
        final int j = mirror ? il - 1 - i : i;
        final Direction jPlus = mirror ? plus.getOpposite() : plus;

        final int y = floor + 1;

        /*
         * Centre lantern hung on a chain below the ridge: iron for poor
         * houses and forges, paper otherwise.
         */
        final int ridge = (across - 1) / 2;
        // Placed at exactly one column per room and without returning, so that column can still
        // receive furniture or a rug below.
        if (u == ridge && v == len / 2) {
            // Example: floor 64, roofWall 4, ridge 3 puts the lantern at 68 and chains at 69 and
            // 70; top itself (71) is excluded.
            final int top = floor + roofWall + ridge;
            for (int cy = floor + roofWall + 1; cy < top; cy++) {
                // Flag 2 sends the change to clients but leaves out flag 1's neighbour
                // notifications; every placement in this class uses it.
                level.setBlock(pos.set(x, cy, z), B.CHAIN, 2);
            }
            level.setBlock(pos.set(x, floor + roofWall, z),
                    kind == Kind.POOR || kind == Kind.FORGE ? B.IRON : B.PAPER, 2);
        }

        if (k == 0) return;            // doorway
        if (k == back) {
            if (kind == Kind.SHRINE) {
                // Shrines use i rather than j, so their back wall is not mirrored; the layout is
                // symmetric about mid anyway.
                shrineBack(level, pos, x, z, y, i, mid, il, toDoor);
                return;
            }
            final String row = back(kind, h);
            // The modulo repeats the row for rooms longer than the pattern.
            char c = row.charAt(j % row.length());
            // family beds are two blocks: trim anything cut by the room.
            if (c == 'H' && j + 1 >= il) c = 'B';
            // A foot is kept only if the letter before it in the row is a head and j > 0. In
            // "HFtHFtHF" the F at j = 1 stays because charAt(0) is H. The head is at j and the
            // foot at j + 1, so FACING jPlus.getOpposite() points from foot to head.
            if (c == 'F' && (j == 0 || row.charAt((j - 1) % row.length()) != 'H')) c = 'B';
            put(level, pos, x, z, y, c, toDoor, jPlus, kind);
            return;
        }

        // The second test leaves at least one free row between the table row and the back wall.
        if (k == tableRow && k < back - 1) {
            middle(level, pos, x, z, y, kind, j, il, jPlus);
            return;
        }

        // rugs along the house axis define where to walk
        if ((kind == Kind.HOME || kind == Kind.INN) && i > 0 && i < il - 1 && k < back) {
            level.setBlock(pos.set(x, y, z), B.RUG, 2);
        }

        // The row just in front of the altar, across the same three columns as the altar table.
        if (kind == Kind.SHRINE && k == back - 1 && Math.abs(i - mid) <= 1) {
            level.setBlock(pos.set(x, y, z), B.RUG, 2);   // kneeling mat
        }
    }

    private static void middle(final WorldGenLevel level, final BlockPos.MutableBlockPos pos,
                               final int x, final int z, final int y, final Kind kind,
                               final int j, final int il, final Direction jPlus) {
        // Only the row at k = 1 in rooms deep enough reaches here.
        switch (kind) {
            case HOME, TEAHOUSE, INN -> {
                if (j == 0 || j == il - 1) return;   // keep the ends clear
                final int jj = j - 1;
                // m cycles chair, table, chair, gap: j = 1..4 gives jj 0..3 and places a chair, a
                // table, a chair, then nothing.
                final int m = Math.floorMod(jj, 4);
                // a home has a single table with two chairs
                if (kind == Kind.HOME && jj >= 3) return;
                if (m == 1) {
                    level.setBlock(pos.set(x, y, z), B.TABLE, 2);
                    // homes light the table with a candle, others with a paper lamp
                    level.setBlock(pos.set(x, y + 1, z),
                            kind == Kind.HOME ? B.CANDLE : B.PAPER_STAND, 2);
                } else if (m == 0 && j + 1 < il - 1) {
                    // The two chairs get opposite facings so they flank the table from both sides.
                    level.setBlock(pos.set(x, y, z),
                            B.CHAIR.setValue(StairBlock.FACING, jPlus.getOpposite()), 2);
                } else if (m == 2) {
                    level.setBlock(pos.set(x, y, z), B.CHAIR.setValue(StairBlock.FACING, jPlus), 2);
                }
            }
            case SHOP -> {
                // The counter spans every non-end column; the single lamp sits at il / 2.
                if (j > 0 && j < il - 1) {
                    level.setBlock(pos.set(x, y, z), B.COUNTER, 2);
                }
                if (j == il / 2) {
                    level.setBlock(pos.set(x, y + 1, z), B.PAPER_STAND, 2);
                }
            }
            case WORKSHOP -> {
                // Crafting tables at j = 1, 4, 7 and so on.
                if (Math.floorMod(j, 3) == 1) {
                    level.setBlock(pos.set(x, y, z), B.CRAFT, 2);
                }
            }
            default -> {
            }
        }
    }

    /** Shrine back: altar table with urn and candles, potted bamboo beside it, shelves at the ends. */
    private static void shrineBack(final WorldGenLevel level, final BlockPos.MutableBlockPos pos,
                                   final int x, final int z, final int y, final int i,
                                   final int mid, final int il, final Direction toDoor) {
        // d is the distance from the centre column: the three columns with d <= 1 form the altar,
        // with the urn at d = 0 and candles at d = 1.
        final int d = Math.abs(i - mid);
        if (d <= 1) {
            level.setBlock(pos.set(x, y, z), B.TABLE, 2);
            level.setBlock(pos.set(x, y + 1, z), d == 0 ? B.URN : B.CANDLES, 2);
        } else if (d == 2) {
            level.setBlock(pos.set(x, y, z), B.POT, 2);
        } else if (i == 0 || i == il - 1) {
            level.setBlock(pos.set(x, y, z), B.SHELF, 2);
        }
    }

    private static void put(final WorldGenLevel level, final BlockPos.MutableBlockPos pos,
                            final int x, final int z, final int y, final char code,
                            final Direction toDoor, final Direction jPlus, final Kind kind) {
        final BlockState chosen = switch (code) {
            case 'b' -> B.BARREL;
            case 't' -> B.TABLE;
            case 'T' -> B.TABLE;
            case 'C' -> Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, toDoor);
            case 'B' -> B.BARREL;
            case 'Y' -> B.SHELF;
            case 'D' -> B.URN;
            case 'P' -> B.POT;
            case 'Q' -> B.COMPOST;
            case 'U' -> B.CAULDRON;
            case 'K' -> B.CRAFT;
            case 'O' -> Blocks.STONECUTTER.defaultBlockState()
                    .setValue(StonecutterBlock.FACING, toDoor);
            // bed(kind) gives the colour; the same letter pair makes a brown, white or red bed.
            case 'F', 'H' -> bed(kind).setValue(BedBlock.FACING, jPlus.getOpposite())
                    .setValue(BedBlock.PART, code == 'H' ? BedPart.HEAD : BedPart.FOOT);
            case 'X' -> Blocks.BLAST_FURNACE.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, toDoor);
            case 'W' -> B.QUENCH;
            case 'G' -> Blocks.GRINDSTONE.defaultBlockState()
                    .setValue(GrindstoneBlock.FACE, AttachFace.FLOOR)
                    .setValue(GrindstoneBlock.FACING, toDoor);
            case 'A' -> Blocks.ANVIL.defaultBlockState()
                    .setValue(AnvilBlock.FACING, jPlus);
            case 'R' -> Blocks.LECTERN.defaultBlockState()
                    .setValue(LecternBlock.FACING, toDoor);
            case 'L' -> Blocks.LOOM.defaultBlockState()
                    .setValue(LoomBlock.FACING, toDoor);
            case 'S' -> Blocks.SMOKER.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, toDoor);
            // '.' and any letter without a case leave the spot untouched.
            default -> null;
        };
        if (chosen == null) return;
        level.setBlock(pos.set(x, y, z), chosen, 2);

        // Only t, T and b put something on top: a paper lantern, a candle or potted bamboo.
        final BlockState top = switch (code) {
            case 't' -> B.PAPER_STAND;
            case 'T' -> B.CANDLE;
            case 'b' -> B.POT;
            default -> null;
        };
        if (top != null) level.setBlock(pos.set(x, y + 1, z), top, 2);
    }

    private static BlockState bed(final Kind kind) {
        // Poor houses get brown beds, inns white, every other kind red.
        final Block b = kind == Kind.POOR ? Blocks.BED.brown()
                : kind == Kind.INN ? Blocks.BED.white() : Blocks.BED.red();
        return b.defaultBlockState();
    }

    /**
     * Furniture for ward landmark halls, placed from the hall's
     * {@link KaifengHall.Spec}.
     */
    public static void hall(final WorldGenLevel level, final BlockPos.MutableBlockPos pos,
                            final int x, final int z, final int floor,
                            final int lx, final int lz, final KaifengWards.Mark m) {
        final KaifengHall.Spec h = m.hall();
        // Marks without a hall spec get no furniture.
        if (h == null) return;
        // The inset shrinks the spec's box to the interior that takes furniture.
        final int in = h.inset();
        final int bx0 = h.x0() + in, bx1 = h.x1() - in;
        final int bz0 = h.z0() + in, bz1 = h.z1() - in;
        // dB is the distance to the nearest inner wall: with bx0 10 and bx1 30, lx 11 gives dB 1
        // unless a z wall is nearer; dB < 1 lies on or outside the wall.
        final int dB = Math.min(Math.min(lx - bx0, bx1 - lx), Math.min(lz - bz0, bz1 - lz));
        if (dB < 1) return;

        // Furniture stands one block above the hall's platform.
        final int y = floor + h.plat() + 1;
        final int dx = lx - h.cx(), dz = lz - h.cz();
        // The three columns with |dx| <= 1 form the central aisle.
        final boolean axis = Math.abs(dx) <= 1;
        // Uses the larger offset from the centre and breaks ties toward x: dx 3, dz -3 gives WEST.
        final Direction toCentre = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : (dz > 0 ? Direction.NORTH : Direction.SOUTH);

        switch (m.id()) {
            case "oneness" -> {
                if (dB == 1) {
                    // Leaves the five wall columns nearest the x centre empty.
                    if (Math.abs(dx) <= 2) return;
                    // Every third wall cell by (lx + lz) gets a lectern facing inward; the rest
                    // get bookshelves.
                    level.setBlock(pos.set(x, y, z),
                            Math.floorMod(lx + lz, 3) == 0
                                    ? Blocks.LECTERN.defaultBlockState()
                                    .setValue(LecternBlock.FACING, toCentre)
                                    : B.SHELF, 2);
                } else if (dB >= 3) {
                    // Altar row: urn at the centre, paper lamps at dx ±1, candles at ±2.
                    if (dz == -2 && Math.abs(dx) <= 2) {
                        level.setBlock(pos.set(x, y, z), B.TABLE, 2);       // altar
                        level.setBlock(pos.set(x, y + 1, z),
                                dx == 0 ? B.URN
                                        : Math.abs(dx) == 2 ? B.CANDLES : B.PAPER_STAND, 2);
                    } else if (dz == -2 && Math.abs(dx) == 4) {
                        level.setBlock(pos.set(x, y, z), B.CAULDRON, 2);
                    } else if (dz >= 1 && dz <= 6 && Math.abs(dx) >= 1 && Math.abs(dx) <= 4
                            && Math.floorMod(dx + dz, 2) == 0) {
                        level.setBlock(pos.set(x, y, z), B.RUG, 2);         // checkered rugs
                    } else if (dz == -4 && Math.abs(dx) <= 3) {
                        level.setBlock(pos.set(x, y, z), B.MAT, 2);         // kneeling place
                    }
                }
            }
            case "fanlou_east", "fanlou_west", "pavilion" -> {
                if (axis) {
                    // Only the pavilion carpets its aisle; the fanlou halls leave it bare.
                    if (m.id().equals("pavilion")) level.setBlock(pos.set(x, y, z), B.RUG, 2);
                    return;
                }
                if (dB == 1) {
                    // barrels and urns along the walls
                    final int phase = Math.floorMod(lx + lz, 4);
                    if (phase == 0) { level.setBlock(pos.set(x, y, z), B.BARREL, 2);
                        level.setBlock(pos.set(x, y + 1, z), B.POT, 2); }
                    else if (phase == 2) level.setBlock(pos.set(x, y, z),
                            m.id().equals("pavilion") ? B.URN : B.BARREL, 2);
                } else if (dB >= 3 && Math.floorMod(dz, 3) == 0) {
                    final int ax = Math.abs(dx);
                    if (ax < 3) return;             // the row passage stays open
                    // slot follows |dx| - 3 in steps of 5: |dx| 3 chair, 4 table, 5 chair, 6 and 7
                    // empty, then 8 chair, 9 table.
                    final int slot = Math.floorMod(ax - 3, 5);
                    if (slot == 1) {
                        level.setBlock(pos.set(x, y, z), B.TABLE, 2);
                        level.setBlock(pos.set(x, y + 1, z),
                                Math.floorMod(dz, 6) == 0 ? B.PAPER_STAND : B.CANDLE, 2);
                    } else if (slot == 0 || slot == 2) {
                        // chairs on either side of the table
                        final Direction fac = (slot == 0) == (dx > 0)
                                ? Direction.WEST : Direction.EAST;
                        level.setBlock(pos.set(x, y, z),
                                B.CHAIR.setValue(StairBlock.FACING, fac), 2);
                    }
                }
            }
            case "furnace" -> {
                final Direction smith = toCentre;          // workers face the centre
                for (int c = -1; c <= 1; c++) {            // keep out of the three bodies
                    // Skips 5 by 5 squares centred at dx -6, 0 and 6, with dz -3 for the middle
                    // one and 2 for the two sides.
                    if (Math.abs(dx - c * 6) <= 2 && Math.abs(dz - (c == 0 ? -3 : 2)) <= 2) return;
                }
                if (axis) return;                          // keep the centre aisle clear
                if (dB == 1) {
                    // forge blocks along the walls, on every other block
                    final char c = "XAWGCBXU".charAt(Math.floorMod(lx * 3 + lz, 8));
                    if (Math.floorMod(lx + lz, 2) == 0) {
                        put(level, pos, x, z, y, c, smith, smith.getClockWise(), Kind.FORGE);
                    }
                } else if (dB >= 3 && Math.floorMod(dz, 4) == 0 && Math.floorMod(dx, 4) == 2) {
                    level.setBlock(pos.set(x, y, z), Blocks.ANVIL.defaultBlockState()
                            .setValue(AnvilBlock.FACING, Direction.EAST), 2);
                }
            }
            default -> {
            }
        }
    }

    /** Air and the red and brown carpets can be walked over; anything else is furniture. */
    public static boolean walkable(final BlockState s) {
        // Only air and the red and brown carpets pass; lanterns, candles and every other placed
        // block count as furniture.
        return s.isAir() || s.is(Blocks.CARPET.red())
                || s.is(Blocks.CARPET.brown());
    }
}
