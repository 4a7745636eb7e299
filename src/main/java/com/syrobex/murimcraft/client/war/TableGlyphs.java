package com.syrobex.murimcraft.client.war;

/** The 7x7 pixel icons drawn over the war table's cards, one row string per line, top first. */
enum TableGlyphs {
    PERSON(
            "..###..",
            "..###..",
            "...#...",
            ".#####.",
            "...#...",
            "..#.#..",
            ".#...#."),
    TENT(
            "...#...",
            "..###..",
            "..#.#..",
            ".#...#.",
            ".#.#.#.",
            "#..#..#",
            "#######"),
    TOWER(
            "#.#.#.#",
            "#######",
            ".#####.",
            ".##.##.",
            ".#####.",
            ".##.##.",
            "#######"),
    SWORD(
            "......#",
            ".....#.",
            "....#..",
            "#..#...",
            ".##....",
            ".##....",
            "#..#..."),
    EYE(
            ".......",
            "..###..",
            ".#...#.",
            "#..#..#",
            ".#...#.",
            "..###..",
            "......."),
    BOW(
            "..##...",
            "..#.#..",
            "..#..#.",
            "#######",
            "..#..#.",
            "..#.#..",
            "..##..."),
    HORSE(
            ".....##",
            "....###",
            "#######",
            "######.",
            ".#...#.",
            ".#...#.",
            ".#...#."),
    BANNER(
            "#......",
            "#####..",
            "######.",
            "#####..",
            "#......",
            "#......",
            "#......"),
    CUBE(
            "..####.",
            ".#..##.",
            "####.#.",
            "#..#.#.",
            "#..##..",
            "####...",
            ".......");

    /** Bit {@code gx + gy * 7} is set where the cell is lit. */
    private final long mask;

    /**
     * At least 7 rows of at least 7 characters are required, or the constructor throws. Only '#'
     * lights a cell; any other character leaves it dark.
     */
    TableGlyphs(String... rows) {
        long m = 0L;
        for (int gy = 0; gy < 7; gy++) {
            for (int gx = 0; gx < 7; gx++) {
                // The 49 cells fit in one long. For example, column 3, row 2 is bit 3 + 2 x 7 =
                // 17.
                if (rows[gy].charAt(gx) == '#') m |= 1L << (gx + gy * 7);
            }
        }
        this.mask = m;
    }

    /** Whether the cell at column {@code gx}, row {@code gy} is lit; cells outside the 7x7 are not. */
    boolean on(int gx, int gy) {
        // The bounds check runs before the shift. Java masks a long shift to 0 to 63, so an
        // out-of-range cell would otherwise read some other cell's bit.
        return gx >= 0 && gy >= 0 && gx < 7 && gy < 7 && (mask >>> (gx + gy * 7) & 1L) != 0L;
    }
}
