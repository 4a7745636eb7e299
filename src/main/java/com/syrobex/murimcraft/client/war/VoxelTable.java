package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.map.SurfaceClass;

import java.util.Arrays;

/**
 * The voxel table — pure data, no GPU types. Terrain samples are turned into a
 * grid of voxel columns: land is stepped up from sea level, water stays at its
 * sea-level surface and unknown ground drops to the flat board.
 *
 * <p>Each column gets a top quad with per-corner occlusion shading, side walls
 * down to every lower neighbour and, on land, deterministic houses or trees.</p>
 */
public final class VoxelTable {

    /** Sea level in world block Y. */
    public static final int SEA_BLOCK_Y = 62;
    /** Natural ground above this height renders as snow. */
    public static final int SNOW_LINE = 150;
    /** Land cliffs at least this many steps steep render as bare stone. */
    public static final int STEEP_STEPS = 3;

    /** Side-wall facings the mesher emits (mesh space); top faces use {@link #UP}. */
    public static final int NX = 0, PX = 1, NZ = 2, PZ = 3, UP = 4;
    /** Unit normal per facing code. */
    public static final float[][] NORMALS = {
            {-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}, {0, 1, 0}
    };

    /** Cell types. */
    private static final int BOARD = 0;
    private static final int WATER = 1;
    private static final int LAND = 2;

    /** Mesh grid + transform + the deterministic-hash inputs. */
    public record Params(int cols, int rows, float voxel, float originX, float originZ, float seaY,
                         float boardY, double blocksPerStep, double worldX0, double worldZ0, double worldPerVoxel) {
    }

    /** Growable quad staging (caller uploads). Each quad carries a facing code. */
    public static final class Mesh {
        /** x,y,z per quad corner (4 per quad). */
        public float[] pos = new float[4096 * 12];
        /** ARGB per quad corner (4 per quad). */
        public int[] color = new int[4096 * 4];
        /** Per-quad facing code (NX, PX, NZ, PZ, UP). */
        public byte[] normal = new byte[4096];
        public int quads;
        /** Top height per column (x + z*cols). */
        public final float[] top;
        public final Params params;
        /** Number of trees placed. */
        public int trees;

        Mesh(Params params) {
            this.params = params;
            this.top = new float[params.cols * params.rows];
        }

        public int vertices() {
            return quads * 4;
        }

        /** Top height at a MESH-space position; sea level outside the grid. */
        public float heightAt(float localX, float localZ) {
            int cx = (int) Math.floor((localX - params.originX) / params.voxel);
            int cz = (int) Math.floor((localZ - params.originZ) / params.voxel);
            if (cx < 0 || cz < 0 || cx >= params.cols || cz >= params.rows) return params.seaY;
            return top[cx + cz * params.cols];
        }

        /** Append one quad (4 corners in winding order) at the given normal code. */
        void quad(float[] xyz, int c0, int c1, int c2, int c3, int normalCode) {
            if (quads == normal.length) grow();
            int p = quads * 12;
            System.arraycopy(xyz, 0, pos, p, 12);
            int c = quads * 4;
            color[c] = c0;
            color[c + 1] = c1;
            color[c + 2] = c2;
            color[c + 3] = c3;
            normal[quads] = (byte) normalCode;
            quads++;
        }

        private void grow() {
            int n = normal.length * 2;
            this.pos = Arrays.copyOf(pos, n * 12);
            this.color = Arrays.copyOf(color, n * 4);
            this.normal = Arrays.copyOf(normal, n);
        }
    }

    private VoxelTable() {
    }

    /**
     * @param samples  packed columns: low byte SurfaceClass, next byte surface
     *                 block Y + 64; negative = nothing cached (board)
     * @param applyMap optional per-cell ARGB tint; a nonzero tint is washed over
     *                 the top colour and the uppermost side layer, and a strong
     *                 one suppresses decoration
     * @param p        grid, step and deterministic-world-cell constants
     * @param axes     world-to-mesh axis map
     */
    public static Mesh build(int[] samples, int[] applyMap, Params p, WarMapMesh.Axes axes) {
        int cols = p.cols, rows = p.rows, n = cols * rows;
        int[] type = new int[n];
        int[] steps = new int[n];
        int[] zone = new int[n];
        int[] surfaceY = new int[n];
        for (int i = 0; i < n; i++) {
            int s = samples[i];
            // A negative sample is unloaded and a zero kind has no class, so both drop to the flat
            // board and keep zero zone, height and steps.
            if (s < 0 || SurfaceClass.kind(s & 0xFF) == 0) {
                type[i] = BOARD;
            } else {
                // The height byte is stored as Y + 64, so a stored 126 decodes to world Y 62,
                // which is sea level.
                int y = ((s >> 8) & 0xFF) - 64;
                zone[i] = s & 0xFF;
                surfaceY[i] = y;
                if (SurfaceClass.water(zone[i])) {
                    type[i] = WATER;
                } else {
                    type[i] = LAND;
                    // Only land gets steps, so water and board keep zero and count as sea level in
                    // the steepness and wall checks.
                    steps[i] = landSteps(y, p.blocksPerStep);
                }
            }
        }

        Mesh mesh = new Mesh(p);
        float[] ht = mesh.top;
        for (int i = 0; i < n; i++) {
            ht[i] = switch (type[i]) {
                // Land stands at least one voxel above sea, because landSteps never returns less
                // than one.
                case LAND -> p.seaY + steps[i] * p.voxel;
                case WATER -> p.seaY;
                default -> p.boardY;
            };
        }

        float[] xyz = new float[12];
        // Facing codes of the mesh-space neighbour directions.
        int posX = dirIndex(axes.sideX(), axes.sideZ());
        // The neighbour facings come from the axis map, so a wall toward grid +x gets the outward
        // normal of wherever +x lands in mesh space.
        int negX = opposite(posX), posZ = dirIndex(axes.faceX(), axes.faceZ()), negZ = opposite(posZ);

        for (int cz = 0; cz < rows; cz++) {
            for (int cx = 0; cx < cols; cx++) {
                int i = cx + cz * cols;
                float px0 = p.originX + cx * p.voxel, pz0 = p.originZ + cz * p.voxel;
                // Corners are mapped through the axes and then sorted with min and max, because a
                // flipped axis can make the far corner the smaller one.
                float lx0 = Math.min(WarMapMesh.localX(axes, px0, pz0), WarMapMesh.localX(axes, px0 + p.voxel, pz0 + p.voxel));
                float lx1 = Math.max(WarMapMesh.localX(axes, px0, pz0), WarMapMesh.localX(axes, px0 + p.voxel, pz0 + p.voxel));
                float lz0 = Math.min(WarMapMesh.localZ(axes, px0, pz0), WarMapMesh.localZ(axes, px0 + p.voxel, pz0 + p.voxel));
                float lz1 = Math.max(WarMapMesh.localZ(axes, px0, pz0), WarMapMesh.localZ(axes, px0 + p.voxel, pz0 + p.voxel));
                int hash = hash(p, cx, cz);
                int steep = 0;
                if (type[i] == LAND) for (int d = 0; d < 4; d++) {
                    // Directions 0 to 3 are -x, +x, -z and +z in grid space; neighbours off the
                    // grid are skipped and do not count toward steepness.
                    int ncx = cx + (d == 0 ? -1 : d == 1 ? 1 : 0), ncz = cz + (d == 2 ? -1 : d == 3 ? 1 : 0);
                    if (ncx < 0 || ncz < 0 || ncx >= cols || ncz >= rows) continue;
                    int ni = ncx + ncz * cols;
                    // Water and board neighbours count as step zero, so a one-step coast has
                    // steepness 1 and a three-step cliff over the sea reads as stone.
                    int landStep = type[ni] == LAND ? steps[ni] : 0;
                    steep = Math.max(steep, steps[i] - landStep);
                }
                int topColor = topColor(
                        type[i], zone[i], surfaceY[i], steep, hash, shallow(type, cx, cz, cols, rows));
                int endColor = applyMap == null ? 0 : applyMap[i];
                // Board cells are never tinted; water and land take the tint wash.
                if (endColor != 0 && type[i] != BOARD) {
                    topColor = wash(topColor, endColor);
                }
                float topY = ht[i];

                // Top face with per-corner occlusion shading.
                int[] cc = new int[4];
                float[] corX = new float[4];
                float[] corZ = new float[4];
                int[][] cor = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
                for (int k = 0; k < 4; k++) {
                    float wx = cor[k][0] == 0 ? px0 : px0 + p.voxel;
                    float wz = cor[k][1] == 0 ? pz0 : pz0 + p.voxel;
                    corX[k] = WarMapMesh.localX(axes, wx, wz);
                    corZ[k] = WarMapMesh.localZ(axes, wx, wz);
                    int dx = cor[k][0] == 0 ? -1 : 1, dz = cor[k][1] == 0 ? -1 : 1;
                    boolean s1 = higher(ht, cx + dx, cz, cols, rows, topY);
                    boolean s2 = higher(ht, cx, cz + dz, cols, rows, topY);
                    boolean c = higher(ht, cx + dx, cz + dz, cols, rows, topY);
                    // Two raised sides make a corner fully enclosed whatever the diagonal is;
                    // otherwise each raised side or diagonal adds one, so occ runs from 0 to 3 and
                    // AO[3 - occ] darkens as it rises.
                    int occ = (s1 && s2) ? 3 : (s1 ? 1 : 0) + (s2 ? 1 : 0) + (c ? 1 : 0);
                    cc[k] = scale(topColor, AO[3 - occ]);
                }
                // Order the corners by mesh-space quadrant so every top quad
                // has the same winding whatever the axis mapping.
                int[] s = new int[4];
                for (int k = 0; k < 4; k++) {
                    // Corners are sorted by which side of the cell centre they fall on, so a
                    // mirrored axis map cannot flip the winding of the top quad.
                    boolean east = corX[k] >= (lx0 + lx1) / 2;
                    boolean back = corZ[k] >= (lz0 + lz1) / 2;
                    s[east ? (back ? 2 : 3) : (back ? 1 : 0)] = k;
                }
                for (int k = 0; k < 4; k++) {
                    xyz[k * 3] = corX[s[k]];
                    xyz[k * 3 + 1] = topY;
                    xyz[k * 3 + 2] = corZ[s[k]];
                }
                mesh.quad(xyz, cc[s[0]], cc[s[1]], cc[s[2]], cc[s[3]], UP);

                // Side walls toward every lower neighbour, outward normal.
                side(mesh, xyz, p, type, zone, surfaceY, steps, ht, cx, cz, cx - 1, cz,
                        negX, lx0, lx1, lz0, lz1, hash, applyMap);
                side(mesh, xyz, p, type, zone, surfaceY, steps, ht, cx, cz, cx + 1, cz,
                        posX, lx0, lx1, lz0, lz1, hash, applyMap);
                side(mesh, xyz, p, type, zone, surfaceY, steps, ht, cx, cz, cx, cz - 1,
                        negZ, lx0, lx1, lz0, lz1, hash, applyMap);
                side(mesh, xyz, p, type, zone, surfaceY, steps, ht, cx, cz, cx, cz + 1,
                        posZ, lx0, lx1, lz0, lz1, hash, applyMap);

                // Strongly tinted cells get no decoration.
                boolean endCell = applyMap != null && ((applyMap[i] >>> 24) & 0xFF) >= 128;
                if (type[i] == LAND && !endCell) dressing(mesh, xyz, p, zone[i], steep,
                        surfaceY[i], hash, lx0, lx1, lz0, lz1, topY);
            }
        }
        return mesh;
    }

    /** Land steps above the fixed sea level, never below one step. */
    public static int landSteps(int worldY, double blocksPerStep) {
        double height = worldY - SEA_BLOCK_Y;
        // Heights are rounded to the nearest step and clamped to one, so with 4 blocks per step Y
        // 70 gives 2 and Y 60, below sea, still gives 1.
        return Math.max(1, (int) Math.round(height / blocksPerStep));
    }

    /** Corner AO by open-side count: 0 open = fully enclosed reads darkest. */
    private static final float[] AO = {0.58f, 0.72f, 0.86f, 1f};

    public static final int BOARD_COLOR = 0xFF2A1D14;
    public static final int GRASS = 0xFF5FA233;
    public static final int STONE = 0xFF8C8C8A;
    public static final int SNOW = 0xFFF2F5F8;
    public static final int SAND = 0xFFE6D398;
    public static final int DIRT = 0xFF7A5634;
    public static final int ROAD = 0xFFA88A5E;
    public static final int DEEP = 0xFF1C4E98;
    public static final int SEA = 0xFF2A6EC2;
    public static final int RIVER = 0xFF3A88D2;
    public static final int SHALLOW = 0xFF4FA6DE;

    /** Side-wall materials. */
    private static final int M_DIRT = 0;
    private static final int M_SAND = 1;
    private static final int M_STONE = 2;
    private static final int M_TERRACOTTA = 3;
    private static final int M_BRICK = 4;
    private static final int M_SNOW = 5;

    private static boolean higher(float[] ht, int cx, int cz, int cols, int rows, float top) {
        // The 1e-4 margin stops equal heights with float noise from counting as higher; cells off
        // the grid never count as higher.
        return cx >= 0 && cz >= 0 && cx < cols && cz < rows && ht[cx + cz * cols] > top + 1e-4f;
    }

    /** A water cell next to land reads as shallow surf. */
    private static boolean shallow(int[] type, int cx, int cz, int cols, int rows) {
        // 1 is WATER and 2 is LAND; all eight surrounding cells, diagonals included, are checked.
        if (type[cx + cz * cols] != 1) return false;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            int nx = cx + dx, nz = cz + dz;
            if (nx >= 0 && nz >= 0 && nx < cols && nz < rows && type[nx + nz * cols] == 2) return true;
        }
        return false;
    }

    /** Wall down to a lower neighbour: stepped layers for land, one flat face otherwise. */
    private static void side(Mesh mesh, float[] xyz, Params p, int[] type, int[] zone,
                             int[] surfaceY, int[] steps, float[] ht, int cx, int cz,
                             int ncx, int ncz, int normal, float lx0, float lx1,
                             float lz0, float lz1, int hash, int[] applyMap) {
        int cols = p.cols, rows = p.rows, i = cx + cz * cols;
        float y = ht[i];
        float ny = ncx < 0 || ncz < 0 || ncx >= cols || ncz >= rows
                ? Math.min(y, p.seaY) : ht[ncx + ncz * cols];
        // No wall when the neighbour is level or higher; that neighbour builds the wall facing
        // this way instead.
        if (ny >= y - 1e-4f) return;
        float ax, az, bx, bz;
        // Each pair of edge ends is chosen so that, with vertical's corner order, the wall winds
        // toward its outward normal.
        switch (normal) {
            case NX -> { ax = lx0; az = lz1; bx = lx0; bz = lz0; }
            case PX -> { ax = lx1; az = lz0; bx = lx1; bz = lz1; }
            case NZ -> { ax = lx0; az = lz0; bx = lx1; bz = lz0; }
            default -> { ax = lx1; az = lz1; bx = lx0; bz = lz1; }
        }
        float sv = p.voxel;
        if (type[i] != 2) {
            // Water and board cells get a single flat wall.
            int c = type[i] == 1 ? scale(waterColor(zone[i], false), 0.8f)
                    : BOARD_COLOR;
            vertical(mesh, xyz, ax, az, bx, bz, ny, y, scale(c, 0.8f), c, normal);
            return;
        }
        int material = sideMaterial(zone[i], surfaceY[i]);
        int layer = 0;
        // One layer per voxel step down to the neighbour's height.
        for (float top = y; top > ny + 1e-4f; top -= sv, layer++) {
            float bottom = Math.max(ny, top - sv);
            int base = sideColor(material, zone[i], layer, steps[i] - layer);
            if (applyMap != null && applyMap[i] != 0 && layer == 0) {
                base = wash(base, applyMap[i]);
            }
            // Each layer takes a different three-bit field of the hash, giving a fixed brightness
            // wobble of about ±4.2 percent.
            base = scale(base, 1 + (((hash >>> (layer & 15)) & 7) - 3.5f) * 0.012f);
            // The lowest layer is shaded darker at its foot.
            boolean foot = bottom <= ny + 1e-4f;
            vertical(mesh, xyz, ax, az, bx, bz, bottom, top,
                    foot ? scale(base, 0.72f) : scale(base, 0.9f), base, normal);
        }
    }

    /** One vertical face: bottom colour at y0, top colour at y1. */
    private static void vertical(Mesh mesh, float[] xyz, float ax, float az, float bx, float bz,
                                 float y0, float y1, int cBottom, int cTop, int normal) {
        xyz[0] = ax;
        xyz[1] = y0;
        xyz[2] = az;
        xyz[3] = ax;
        xyz[4] = y1;
        xyz[5] = az;
        xyz[6] = bx;
        xyz[7] = y1;
        xyz[8] = bz;
        xyz[9] = bx;
        xyz[10] = y0;
        xyz[11] = bz;
        // Corners run bottom-a, top-a, top-b, bottom-b, so two bottom colours and two top colours
        // give a vertical gradient.
        mesh.quad(xyz, cBottom, cTop, cTop, cBottom, normal);
    }

    /** Deterministic houses, and trees on gentle ground below the snow line. */
    private static void dressing(Mesh mesh, float[] b, Params p, int cls, int steep, int surfaceY,
                                 int hash, float lx0, float lx1, float lz0, float lz1, float top) {
        int kind = SurfaceClass.kind(cls);
        float size = p.voxel;
        // chance, the offsets and the sizes read separate bit fields of one hash, so the same
        // world column always gets the same decoration.
        float chance = (hash & 0xFFFF) / 65535f;
        // The offset is up to ±12.5 percent of a voxel, which keeps the decoration inside its
        // cell.
        float ox = (((hash >>> 16) & 0xFF) / 255f - 0.5f) * size * 0.25f;
        float oz = (((hash >>> 24) & 0xFF) / 255f - 0.5f) * size * 0.25f;
        float cx = (lx0 + lx1) / 2 + ox, cz = (lz0 + lz1) / 2 + oz;
        if (kind == 18 && !SurfaceClass.road(cls)) {
            // Only kind 18 that is not a road gets a house, and only when chance is 0.65 or less.
            if (chance > 0.65f) return;
            float s = size * (0.5f + chance * 0.3f), h = size * (0.45f + ((hash >>> 8) & 3) * 0.18f);
            int wallColor = (hash & 0x100) != 0 ? 0xFFD8CCB4 : 0xFFB9A88C;
            int roofColor = (hash & 0x200) != 0 ? 0xFF8E3B2C : 0xFF4E5560;
            box(mesh, b, cx - s / 2, cz - s / 2, cx + s / 2, cz + s / 2, top, top + h, wallColor);
            box(mesh, b, cx - s * .55f, cz - s * .55f, cx + s * .55f, cz + s * .55f,
                    top + h, top + h + size * .18f, roofColor);
            return;
        }
        if (steep >= STEEP_STEPS || surfaceY >= SNOW_LINE) return;
        float density = treeDensity(cls);
        // Trees stand only where chance is below the density, so a zero density, as for roads,
        // never places a tree.
        if (chance >= density) return;
        int leaf = leafColor(kind, hash);
        float s = size * (0.5f + ((hash >>> 4) & 7) * 0.035f);
        boolean conifer = kind == 0x08 || (kind == 0x0F && SurfaceClass.canopy(cls));
        if (conifer) {
            box(mesh, b, cx - s / 2, cz - s / 2, cx + s / 2, cz + s / 2,
                    top, top + size * .8f, leaf);
            float q = s * .55f;
            box(mesh, b, cx - q / 2, cz - q / 2, cx + q / 2, cz + q / 2,
                    top + size * .8f, top + size * 1.5f, scale(leaf, 1.08f));
        } else {
            float h = size * (0.6f + ((hash >>> 12) & 3) * 0.2f);
            box(mesh, b, cx - s / 2, cz - s / 2, cx + s / 2, cz + s / 2,
                    top, top + h, leaf);
        }
        mesh.trees++;
    }

    /** Biome/canopy tree density; roads get none. */
    public static float treeDensity(int cls) {
        int kind = SurfaceClass.kind(cls);
        // The road check comes before the kind switch, so roads never get trees whatever their
        // canopy.
        if (SurfaceClass.road(cls)) return 0f;
        boolean canopy = SurfaceClass.canopy(cls);
        return switch (kind) {
            case 0x06, 0x09, 0x08, 0x07, 0x14 -> canopy ? 0.62f : 0.22f;
            case 0x05, 0x16 -> canopy ? 0.55f : 0.015f;
            case 0x0A, 0x0D -> canopy ? 0.60f : 0.06f;
            case 0x0F -> canopy ? 0.60f : 0f;
            default -> canopy ? 0.50f : 0f;
        };
    }

    /** Axis-aligned block for a tree or house part: top and four sides. */
    static void box(Mesh mesh, float[] b, float x0, float z0, float x1, float z1,
                    float y0, float y1, int color) {
        int top = color;
        b[0] = x0;
        b[1] = y1;
        b[2] = z0;
        b[3] = x0;
        b[4] = y1;
        b[5] = z1;
        b[6] = x1;
        b[7] = y1;
        b[8] = z1;
        b[9] = x1;
        b[10] = y1;
        b[11] = z0;
        mesh.quad(b, top, top, top, top, UP);
        int sideColor = scale(color, 0.78f);
        // The four sides use the same edge ends as side(), so box walls wind the same way as
        // terrain walls.
        vertical(mesh, b, x0, z1, x0, z0, y0, y1, sideColor, color, NX);
        vertical(mesh, b, x1, z0, x1, z1, y0, y1, sideColor, color, PX);
        vertical(mesh, b, x0, z0, x1, z0, y0, y1, sideColor, color, NZ);
        vertical(mesh, b, x1, z1, x0, z1, y0, y1, sideColor, color, PZ);
    }

    /** Top surface colour for a board, water or land cell. */
    public static int topColor(int type, int cls, int surfaceY, int step, int hash, boolean shallow) {
        if (type == 0) return BOARD_COLOR;
        if (type == 1) return jitter(waterColor(cls, shallow), hash, 0.03f);
        int kind = SurfaceClass.kind(cls), c;
        // Roads win over the ground material.
        if (SurfaceClass.road(cls)) {
            c = (hash & 1) == 0 ? ROAD : 0xFF9C9488;
        }
        // Above the snow line, and for kinds 0x0F/0x10, the top is snow or ice.
        else if (kind != 0x0F && kind != 0x10 && surfaceY < SNOW_LINE) {
            // Steep ground shows as stone except for kinds 0x04, 0x0B, 0x0C and 0x12, which keep
            // their own colour on cliffs.
            c = step >= STEEP_STEPS && kind != 0x04 && kind != 0x0B && kind != 0x0C
                    && kind != 0x12 ? STONE : landColor(kind);
        } else {
            c = kind == 0x10 ? 0xFFB4D6F2 : SNOW;
        }
        return jitter(c, hash, 0.06f);
    }

    /** Ground colour per surface kind. */
    public static int landColor(int kind) {
        return switch (kind) {
            case 0x04 -> SAND;
            case 0x05 -> GRASS;
            case 0x06 -> 0xFF4A8A2C;
            case 0x07 -> 0xFF365F22;
            case 0x08 -> 0xFF557A3E;
            case 0x09 -> 0xFF3F8F26;
            case 0x0A -> 0xFFA2A44C;
            case 0x0B -> 0xFFE3CC86;
            case 0x0C -> 0xFFC2663A;
            case 0x0D -> 0xFF4E6B38;
            case 0x0E -> STONE;
            case 0x0F -> SNOW;
            case 0x10 -> 0xFFB4D6F2;
            case 0x11 -> 0xFF8F6E3A;
            case 0x12 -> 0xFF9E9282;
            case 0x13 -> 0xFF8E8780;
            case 0x14 -> 0xFF6FAF45;
            case 0x15 -> 0xFFFF6A1A;
            case 0x16 -> 0xFF6DB23C;
            default -> GRASS;
        };
    }

    /** Water colour by water kind and shore proximity. */
    public static int waterColor(int cls, boolean shallow) {
        int marker = SurfaceClass.kind(cls);
        // In deep water kind 1 is DEEP and kind 3 is RIVER; near shore kind 1 lightens to SEA and
        // every other kind to SHALLOW.
        if (shallow) return marker == 1 ? SEA : SHALLOW;
        return marker == 1 ? DEEP
                : marker == 3 ? RIVER : SEA;
    }

    private static int leafColor(int kind, int hash) {
        int base = switch (kind) {
            case 0x07 -> 0xFF183E14;
            case 0x08, 0x0F -> 0xFF24502E;
            case 0x09 -> 0xFF2E7A1A;
            case 0x0A -> 0xFF6E8A2A;
            case 0x0D -> 0xFF3A5A22;
            case 0x14 -> 0xFFE89AC2;
            default -> (hash & 0x40) != 0 ? 0xFF24561A : 0xFF2E6420;
        };
        return jitter(base, hash >>> 3, 0.08f);
    }

    private static int sideMaterial(int cls, int surfaceY) {
        int kind = SurfaceClass.kind(cls);
        // Stone wins over the kind switch above the snow line, so a high sand cell still has stone
        // walls.
        if (surfaceY >= SNOW_LINE || kind == 0x0E || kind == 0x13) return M_STONE;
        return switch (kind) {
            case 0x04, 0x0B -> M_SAND;
            case 0x0F, 0x10 -> M_SNOW;
            case 0x0C -> M_TERRACOTTA;
            case 0x12 -> M_BRICK;
            default -> M_DIRT;
        };
    }

    private static int sideColor(int material, int cls, int layer, int downward) {
        return switch (material) {
            case M_SAND -> layer == 0 ? 0xFFD8C285 : 0xFFC4A86E;
            case M_STONE -> layer == 0 ? 0xFF85857F : 0xFF6C6C70;
            case M_TERRACOTTA -> (layer & 1) == 0 ? 0xFFB55A30 : 0xFFCC8A52;
            case M_BRICK -> 0xFF7F7468;
            case M_SNOW -> layer == 0 ? 0xFFE4EAF0 : 0xFF7C7C80;
            default -> layer == 0 ? 0xFF5E8A2E
                    : layer < 3 ? DIRT : 0xFF4E4A45;
        };
    }

    private static int dirIndex(int mx, int mz) {
        // This expects a unit axis; a zero vector falls through to PZ.
        return mx < 0 ? NX : mx > 0 ? PX : (mz < 0 ? NZ : PZ);
    }

    private static int opposite(int dir) {
        return switch (dir) {
            case NX -> PX;
            case PX -> NX;
            case NZ -> PZ;
            default -> NZ;
        };
    }

    /** Per-world-column deterministic hash. */
    static int hash(Params p, int cx, int cz) {
        // The hash is keyed on world voxel coordinates rather than grid indices, so decoration
        // stays put when the grid origin moves.
        long wx = (long) Math.floor(p.worldX0 / p.worldPerVoxel) + cx;
        long wz = (long) Math.floor(p.worldZ0 / p.worldPerVoxel) + cz;
        long h = wx * -7046029254386353131L ^ wz * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        return (int) h;
    }

    /** +-amt brightness from the deterministic hash. */
    static int jitter(int argb, int hash, float amt) {
        // Hash bits 20 to 27 map to a factor in 1 ± amt; with 0.06 a byte of 255 brightens by 6
        // percent.
        float f = 1 + (((hash >>> 20) & 0xFF) / 255f - 0.5f) * 2 * amt;
        return scale(argb, f);
    }

    /** Brightness scale, alpha untouched. */
    public static int scale(int argb, float f) {
        // Each channel is clamped at 255, so bright colours saturate when scaled up rather than
        // wrapping.
        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((argb & 0xFF) * f));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Linear colour wash by source alpha, keeping the original alpha byte. */
    public static int wash(int argb, int endColor) {
        // The tint alpha is the blend weight: alpha 128 gives about a half mix, and the base alpha
        // is kept.
        float t = ((endColor >>> 24) & 0xFF) / 255f;
        int r = Math.round(((argb >> 16) & 0xFF) * (1 - t) + ((endColor >> 16) & 0xFF) * t);
        int g = Math.round(((argb >> 8) & 0xFF) * (1 - t) + ((endColor >> 8) & 0xFF) * t);
        int b = Math.round((argb & 0xFF) * (1 - t) + (endColor & 0xFF) * t);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
