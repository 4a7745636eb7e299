package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.village.seat.SeatPiece;
import com.syrobex.murimcraft.village.seat.SeatPlan;
import com.syrobex.murimcraft.war.WarMapTableBlock;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Stages the war table captures: places the Mount Hua seat's main hall and finds its war table, whole.
 */
public final class WarHallCapture {

    private WarHallCapture() {}

    /** Capture id prefix of the round-the-table shots. */
    static final String SIDES = "war_table_sides";

    /** A camera pose. */
    public record Shot(double x, double y, double z, float yaw, float pitch) {}

    /** The hall and mid poses left by the {@code war_table_reel} capture. */
    static Shot reelHall, reelMid;

    /** Places the main hall and returns the camera pose for the war table capture {@code id}. */
    static Shot place(ServerLevel level, String id) {
        var plan = SeatPlan.of("mount_hua");
        var hallModule = plan.modules().stream().filter(m -> m.name().equals("main_hall"))
                .findFirst().orElseThrow();
        var generator = level.getChunkSource().getGenerator();
        // Chunk 3,3 holds blocks 48..63, so it is loaded before reading the surface height at
        // 48,48.
        level.getChunk(3, 3);
        int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                48, 48) - 1;
        // The hall's origin is set two blocks below the top surface block at 48,48.
        var origin = new net.minecraft.core.BlockPos(48, ground - 1, 48);
        var piece = new SeatPiece(level.getStructureTemplateManager(), level.registryAccess(),
                "mount_hua", hallModule.name(), hallModule.template(), hallModule.rot(), origin);
        var box = piece.getBoundingBox();

        var min = net.minecraft.world.level.ChunkPos.containing(new net.minecraft.core.BlockPos(box.minX(), 0, box.minZ()));
        var max = net.minecraft.world.level.ChunkPos.containing(new net.minecraft.core.BlockPos(box.maxX(), 0, box.maxZ()));
        // All chunks under the hall are loaded before any postProcess call, so the piece is not
        // placed into chunks that are still unloaded.
        net.minecraft.world.level.ChunkPos.rangeClosed(min, max).forEach(c -> level.getChunk(c.x(), c.z()));
        net.minecraft.world.level.ChunkPos.rangeClosed(min, max).forEach(c ->
                piece.postProcess(level, level.structureManager(), generator, level.getRandom(),
                        new net.minecraft.world.level.levelgen.structure.BoundingBox(
                                c.getMinBlockX(), level.getMinY(), c.getMinBlockZ(),
                                c.getMaxBlockX(), level.getMaxY() + 1, c.getMaxBlockZ()),
                        c, origin));

        var anchor = findAnchor(level, box);
        // Capture fails loudly instead of framing a hall with a missing or partial table.
        if (anchor == null || !WarMapTableBlock.whole(level, anchor, level.getBlockState(anchor)))
            throw new IllegalStateException("the Mount Hua seat's main hall has no whole war table");
        var state = level.getBlockState(anchor);
        // A table state without FACING is treated as facing south.
        var facing = state.hasProperty(WarMapTableBlock.FACING)
                ? state.getValue(WarMapTableBlock.FACING) : net.minecraft.core.Direction.SOUTH;
        if (id.startsWith(SIDES)) {
            // Round-the-table shots: the first pose is returned here.
            lightAlcove(level, anchor, facing);
            return sides(level, anchor, facing).get(0);
        }
        // The reel also leaves its hall and mid poses behind.
        if (id.equals("war_table_reel")) {
            // Both poses are kept in the static fields, so they reflect only the latest reel
            // placement.
            reelHall = viewpoint(level, "war_table_hall", anchor, facing);
            reelMid = viewpoint(level, "war_table_mid", anchor, facing);
            return viewpoint(level, "war_table_close", anchor, facing);
        }
        return viewpoint(level, id, anchor, facing);
    }

    /** Whether {@code id} captures the table from every quarter turn instead of one camera. */
    public static boolean sides(String id) {
        // Only the bare id and the "_flat" variant count; other ids that start with SIDES still go
        // through place's round-the-table branch.
        return id.equals(SIDES) || id.equals(SIDES + "_flat");
    }

    /**
     * Camera poses around the table: one for each side (north, east, south, west), one looking
     * straight down from above, and one low shot from beyond the far corner.
     */
    public static java.util.List<Shot> sides(Level level, net.minecraft.core.BlockPos anchor,
                                             net.minecraft.core.Direction facing) {
        net.minecraft.core.BlockPos far =
                WarMapTableBlock.partPos(anchor, facing, 3, 7);
        int minX = Math.min(anchor.getX(), far.getX()), maxX = Math.max(anchor.getX(), far.getX());
        int minZ = Math.min(anchor.getZ(), far.getZ()), maxZ = Math.max(anchor.getZ(), far.getZ());
        // The +1 moves to the far block edge, so a footprint from 0 to 3 has its centre at 2.0.
        double cx = (minX + maxX + 1) / 2.0, cz = (minZ + maxZ + 1) / 2.0;
        double lidY = anchor.getY() + 0.5;
        var dirs = new net.minecraft.core.Direction[]{net.minecraft.core.Direction.NORTH,
                net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH,
                net.minecraft.core.Direction.WEST};
        var shots = new java.util.ArrayList<Shot>();
        for (var dir : dirs) {
            double half = dir.getAxis() == net.minecraft.core.Direction.Axis.X
                    ? (maxX - minX + 1) / 2.0 : (maxZ - minZ + 1) / 2.0;
            Shot shot = null;
            // Back away from the edge until the centre and both sides of the board are in view.
            for (double stand = half + 1.4; stand <= half + 2.6 && shot == null; stand += 0.2) {
                double camX = cx + dir.getStepX() * stand, camZ = cz + dir.getStepZ() * stand;
                double eyeY = lidY + 2.0;
                if (!clearEye(level, camX, eyeY, camZ)
                        || !sees(level, camX, eyeY, camZ, cx, lidY, cz)
                        || !sees(level, camX, eyeY, camZ, cx - dir.getStepZ() * 1.5, lidY, cz + dir.getStepX() * 1.5)
                        || !sees(level, camX, eyeY, camZ, cx + dir.getStepZ() * 1.5, lidY, cz - dir.getStepX() * 1.5))
                    continue;
                // The eye is 2 blocks above the lid, so at stand 3 the pitch is about 33.7
                // degrees.
                double pitch = Math.atan2(eyeY - lidY, stand);
                shot = shot(camX, eyeY, camZ, cx, lidY, cz, (float) Math.toDegrees(pitch));
            }
            // No clear spot: fall back to one just outside the edge.
            if (shot == null) {
                double stand = half + 1.2, eyeY = lidY + 2.0;
                double pitch = Math.atan2(2.0, stand);
                shot = shot(cx + dir.getStepX() * stand, eyeY, cz + dir.getStepZ() * stand,
                        cx, lidY, cz, (float) Math.toDegrees(pitch));
            }
            shots.add(shot);
        }
        // Straight down onto the board, from as high as the air above it allows.
        double up = 1.5;
        while (up < 7.0 && level.getBlockState(net.minecraft.core.BlockPos.containing(
                cx, lidY + up + 0.4, cz)).isAir()) up += 0.25;
        // Yaw turns the overhead view so the board's long side runs across the frame.
        float raisedYaw = (maxX - minX > maxZ - minZ) ? 0 : 90;
        shots.add(new Shot(cx, lidY + up, cz, raisedYaw, 90));
        // A low shot from beyond the far corner, aimed back across the board.
        double southX = maxX + 1 + 1.0, southZ = maxZ + 1 + 1.0;
        double eyeY = lidY + 1.1;
        double aimX = maxX - 1.0, aimZ = maxZ - 1.0;
        double rise = 1.1;
        double run = Math.hypot(aimX - southX, aimZ - southZ);
        shots.add(shot(southX, eyeY, southZ, aimX, lidY, aimZ,
                (float) Math.toDegrees(Math.atan2(rise, run))));
        // The poses are logged only on the server side.
        if (!level.isClientSide())
            for (var s : shots) com.syrobex.murimcraft.Murimcraft.LOGGER.info(
                    "MURIM_WAR_TABLE sides eye={},{},{} yaw={} pitch={}",
                    s.x(), s.y(), s.z(), s.yaw(), s.pitch());
        return shots;
    }

    /** Searches the hall for camera seats that see the table and picks the one for capture {@code id}. */
    private static Shot viewpoint(ServerLevel level, String id,
                                  net.minecraft.core.BlockPos anchor, net.minecraft.core.Direction facing) {
        lightAlcove(level, anchor, facing);
        var far = WarMapTableBlock.partPos(anchor, facing, 3, 7);
        // This centre is half a block short of the one sides() uses, so the two methods frame
        // slightly different points.
        double cx = (anchor.getX() + far.getX()) / 2.0 + 0.5;
        double cz = (anchor.getZ() + far.getZ()) / 2.0 + 0.5;
        double lookY = anchor.getY() + 0.55;
        int minX = Math.min(anchor.getX(), far.getX()), maxX = Math.max(anchor.getX(), far.getX());
        int minZ = Math.min(anchor.getZ(), far.getZ()), maxZ = Math.max(anchor.getZ(), far.getZ());
        // The board's corners, inset a quarter block.
        var minX2 = minX + 0.25;
        var maxX2 = maxX + 0.75;
        var minZ2 = minZ + 0.25;
        var maxZ2 = maxZ + 0.75;
        // Close shots may stand over the table; all others must stand outside its footprint.
        boolean wantsInterior = id.equals("war_table_close") || id.equals("war_table_battle")
                || id.equals("war_table_realm") || id.equals("war_table_mid")
                || id.equals("war_table_fresh") || id.equals("war_table_holdings");
        // Orbit the table centre by distance, bearing and pitch, keeping every eye that sees the
        // centre and at least one corner.
        var seats = new java.util.ArrayList<Seat>();
        // This searches 30 radii, 36 bearings and 12 pitches, about 13,000 candidate eyes in
        // total, each with several line tests.
        for (double R = 2.4; R <= 14.0; R += 0.4)
            for (int di = 0; di < 36; di++) {
                double bearing = di * Math.PI * 2 / 36;
                for (double pitch = 20; pitch <= 64; pitch += 4) {
                    double dx = Math.cos(bearing), dz = Math.sin(bearing);
                    double px = cx + R * dx, pz = cz + R * dz;
                    // The eye is raised so the given pitch looks down at the centre, so at R 4 and
                    // pitch 45 it sits 4 blocks above lookY.
                    double py = lookY + R * Math.tan(Math.toRadians(pitch));
                    if (!clearEye(level, px, py, pz) || !sees(level, px, py, pz, cx, lookY, cz))
                        continue;
                    // Whether the eye stands over the table's footprint.
                    boolean interior = px >= minX - 0.2 && px <= maxX + 1.2
                            && pz >= minZ - 0.2 && pz <= maxZ + 1.2;
                    if (!wantsInterior && interior) continue;
                    int corners = 0;
                    if (sees(level, px, py, pz, minX2, lookY, minZ2)) corners++;
                    if (sees(level, px, py, pz, maxX2, lookY, minZ2)) corners++;
                    if (sees(level, px, py, pz, minX2, lookY, maxZ2)) corners++;
                    if (sees(level, px, py, pz, maxX2, lookY, maxZ2)) corners++;
                    if (corners < 1) continue;
                    // Open marks eyes with air three blocks above them, and distant picks favour
                    // these.
                    boolean open = level.getBlockState(
                            net.minecraft.core.BlockPos.containing(px, py + 3, pz)).isAir();
                    seats.add(new Seat(shot(px, py, pz, cx, lookY, cz, (float) pitch), R, pitch, corners, open));
                }
            }
        // The mid-distance shots prefer pickMid and fall back to the general pick.
        boolean midShot = id.equals("war_table_mid");
        boolean freshShot = id.equals("war_table_fresh");
        boolean holdingsShot = id.equals("war_table_holdings");
        // If no seat is between 4.3 and 7 blocks out, the general pick is used instead.
        Seat best = midShot || freshShot || holdingsShot ? pickMid(seats) : pick(seats, wantsInterior);
        if (best == null) best = pick(seats, wantsInterior);
        if (best == null) throw new IllegalStateException(
                "no clear view of the war table from inside the hall");
        com.syrobex.murimcraft.Murimcraft.LOGGER.info(
                "MURIM_WAR_TABLE camera id={} dist={} pitch={} corners={} open={} eye={},{},{}",
                id, best.dist, best.pitch, best.corners, best.open, best.shot.x, best.shot.y, best.shot.z);
        return best.shot;
    }

    /** The best seat between 4.3 and 7 blocks out, for the mid, fresh and holdings shots. */
    private static Seat pickMid(java.util.List<Seat> seats) {
        Seat best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (var s : seats) {
            if (s.dist < 4.3 || s.dist > 7.0) continue;
            // One extra visible corner is worth 40 points, which outweighs any difference in
            // distance or pitch within the band.
            double score = s.corners * 40 - Math.abs(s.dist - 5.4) * 6 - Math.abs(s.pitch - 38);
            if (score > bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    /**
     * The best seat for a close or a distant shot; if none passes the first filter, retries with a
     * looser one.
     */
    private static Seat pick(java.util.List<Seat> seats, boolean close) {
        Seat best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (var s : seats) {
            // Close picks need a seat within 4.2 blocks that sees two corners; distant picks need
            // one at least 6 blocks out.
            if (close ? s.dist > 4.2 || s.corners < 2 : s.dist < 6.0) continue;
            double sc = close ? s.corners * 40 - Math.abs(s.dist - 3.0) * 6 - Math.abs(s.pitch - 50)
                    : s.corners * 30 + (s.open ? 50 : 0) - Math.abs(s.dist - 9.0) * 2 - Math.abs(s.pitch - 28);
            if (sc > bestScore) { bestScore = sc; best = s; }
        }
        if (best != null) return best;
        // The second pass drops the corner rule and widens the distance range, so it only returns
        // null when no seat qualifies under either pass.
        for (var s : seats) {
            boolean keep = close ? s.dist <= 5.0 : s.dist >= 4.8;
            if (!keep) continue;
            double sc = close ? -s.dist + s.corners * 2 : s.dist + (s.open ? 4 : 0) + s.corners;
            if (sc > bestScore) { bestScore = sc; best = s; }
        }
        return best;
    }

    /** Sets sea lanterns into the ceiling above the table so the alcove is lit for the shots. */
    private static void lightAlcove(ServerLevel level, net.minecraft.core.BlockPos anchor,
                                    net.minecraft.core.Direction facing) {
        var far = WarMapTableBlock.partPos(anchor, facing, 3, 7);
        int minX = Math.min(anchor.getX(), far.getX()), maxX = Math.max(anchor.getX(), far.getX());
        int minZ = Math.min(anchor.getZ(), far.getZ()), maxZ = Math.max(anchor.getZ(), far.getZ());
        var lantern = net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState();
        // Lanterns are placed on a grid every 2 blocks in x and 3 in z across the footprint.
        for (int x = minX; x <= maxX; x += 2)
            for (int z = minZ; z <= maxZ; z += 3) {
                // Climb to the first solid block above the table, at most six blocks up.
                var cursor = new net.minecraft.core.BlockPos.MutableBlockPos(x, anchor.getY() + 1, z);
                for (int up = 0; up < 6 && level.getBlockState(cursor).isAir(); up++)
                    cursor.move(net.minecraft.core.Direction.UP);
                // A cursor that never moved means the block just above the table is solid, and in
                // that case nothing is placed.
                if (cursor.getY() > anchor.getY() + 1) {
                    var roof = level.getBlockState(cursor);
                    // Never replace the table itself.
                    if (!roof.isAir() && !roof.is(com.syrobex.murimcraft.war.WarBlocks.TABLE.get()))
                        level.setBlock(cursor, lantern, 3);
                }
            }
    }

    private record Seat(Shot shot, double dist, double pitch, int corners, boolean open) {}

    private static boolean clearEye(Level level, double x, double y, double z) {
        var eye = net.minecraft.core.BlockPos.containing(x, y, z);
        if (!level.getBlockState(eye).isAir()) return false;
        if (!passable(level, net.minecraft.core.BlockPos.containing(x, y - 0.3, z))) return false;
        var above = eye.above();
        // A solid block above the eye counts only if its bottom is under 0.2 blocks above the eye.
        if (!passable(level, above) && above.getY() - y < 0.2) return false;
        int enclosed = 0;
        for (var dir : net.minecraft.core.Direction.Plane.HORIZONTAL)
            if (!passable(level, eye.relative(dir))) enclosed++;
        // An eye walled in on three or four sides is rejected.
        return enclosed < 3;
    }

    /** A pose at the given point, turned to face the target, with the given pitch. */
    private static Shot shot(double x, double y, double z, double tx, double ty, double tz, float pitch) {
        double dx = tx - x;
        double dz = tz - z;
        // The yaw follows the game's convention, where 0 faces +Z and 90 faces -X.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return new Shot(x, y, z, yaw, pitch);
    }

    private static boolean sees(Level level, double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.1) return false;
        // The ray is sampled every quarter block, and the check stops at 82% of the way, so the
        // target block and anything just in front of it do not block the view.
        int steps = (int) (len / 0.25);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            if (t > 0.82) break;
            var at = net.minecraft.core.BlockPos.containing(x + dx * t, y + dy * t, z + dz * t);
            if (!passable(level, at)) return false;
        }
        return true;
    }

    private static boolean passable(Level level, net.minecraft.core.BlockPos pos) {
        var state = level.getBlockState(pos);
        if (state.isAir()) return true;
        // Blocks with no collision shape do not block the view.
        return state.getCollisionShape(level, pos).isEmpty();
    }

    private static net.minecraft.core.BlockPos findAnchor(ServerLevel level,
                                                          net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    pos.set(x, y, z);
                    var state = level.getBlockState(pos);
                    // The first anchor part found in x, y, z scan order is used.
                    if (state.is(com.syrobex.murimcraft.war.WarBlocks.TABLE.get())
                            && com.syrobex.murimcraft.war.WarMapTableBlock.anchor(state))
                        return pos.immutable();
                }
        return null;
    }
}
