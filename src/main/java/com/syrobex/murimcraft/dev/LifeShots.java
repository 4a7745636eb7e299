/*
 * Builds and logs a scripted set of camera poses for city life captures. poses, or squareOnly for
 * a single city, fills the static NAMES and PICK lists and freezes the world clock. It then calls
 * each pose builder in turn, and each builder passes an eye position and a look target to the
 * caller's Shot at most once. Daytime poses come first, in the first city, followed by a night
 * market pose and a gate pose and night watch pose in a walled city. report uses NAMES and PICK to
 * label a pose number and find the nearby city, so its output only means something after one of
 * those two entry methods has run.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.settlement.event.pub.FestivalSquare;
import com.syrobex.murimcraft.village.city.CityDistrict;
import com.syrobex.murimcraft.village.city.CityModules;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.life.CityHours;
import com.syrobex.murimcraft.village.city.life.DistrictLife;
import com.syrobex.murimcraft.village.city.life.LifeRules;
import com.syrobex.murimcraft.village.city.life.StreetRoutes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Day and night camera poses for the city life capture. */
final class LifeShots {

    /**
     * Receives one pose: a name, the eye position (ex, ey, ez) and the point to look at (lx, ly,
     * lz), all in world coordinates.
     */
    interface Shot {
        void at(ServerLevel level, String name, double ex, double ey, double ez, double lx, double ly, double lz);
    }

    /** World clock set for a day view and a night view. */
    static final int DAY = 4000;

    /**
     * Also used by watch as the clock value that sets how far a patrol has gone along its route.
     */
    static final int NIGHT = 14500;

    /** Eye height above the floor for the bird's-eye square shot. */
    static final int SQUARE_EYE = 10;

    /**
     * Pose names in shot order, so the index of a name is the pose number that report receives.
     * Cleared at the start of each run.
     */
    private static final List<String> NAMES = new ArrayList<>();
    /**
     * Cities that report searches for the one near the camera. Replaced on each run.
     */
    private static final List<CitySites.Site> PICK = new ArrayList<>();

    private LifeShots() {}

    /** Logs the city, hours and counts of life bodies in view for the current pose. */
    static void report(ServerLevel level, ServerPlayer cam, int pose) {
        // Counts per life kind are kept as {total, in view}. In view means within 64 blocks
        // horizontally, inside a 35 degree cone around the flat look direction, and with a clear
        // eye-to-eye line.
        Vec3 look = cam.getLookAngle();
        double lx = look.x, lz = look.z, ll = Math.hypot(lx, lz);
        Map<DistrictLife.Kind, int[]> seen = new EnumMap<>(DistrictLife.Kind.class);
        for (Map.Entry<Entity, DistrictLife.Kind> e : DistrictLife.live(level).entrySet()) {
            int[] c = seen.computeIfAbsent(e.getValue(), k -> new int[2]);
            c[0]++;
            double dx = e.getKey().getX() - cam.getX();
            double dz = e.getKey().getZ() - cam.getZ();
            double d = Math.hypot(dx, dz);
            // When ll is near zero the camera looks straight up or down, and then nothing counts
            // as in view. Bodies closer than one block skip the cone test. Example: a body 10
            // blocks east with the camera facing east gives a cosine of 1, above cos 35 of about
            // 0.82, so it counts when the line is clear.
            if (d < 64 && ll > 0.001 && (d < 1 || (dx * lx + dz * lz) / (d * ll) > Math.cos(Math.toRadians(35)))
                    && clear(level, cam.getEyePosition(), e.getKey().getEyePosition())) {
                c[1]++;
            }
        }
        String city = "-";
        int stands = 0, ring = 0;
        boolean walled = false;
        for (CitySites.Site s : PICK) {
            // Only the first picked city whose centre lies within 200 blocks on both axes is
            // reported; the break ends the search after it.
            if (Math.abs(cam.getX() - s.centreX()) > 200 || Math.abs(cam.getZ() - s.centreZ()) > 200) continue;
            var l = layout(level, s);
            city = s.centreX() + "," + s.centreZ();
            walled = l.walled();
            var st = StreetRoutes.stands(l);
            stands = st.size();
            for (int[] p : st) {
                double d = Math.hypot(s.plan().worldX(p[0]) + 0.5 - cam.getX(),
                        s.plan().worldZ(p[1]) + 0.5 - cam.getZ());
                // A stand counts toward the ring when its horizontal distance from the camera lies
                // between the crowd spawn minimum and the crowd radius, both ends included.
                if (d >= LifeRules.get().crowd().spawnMin() && d <= LifeRules.get().crowd().radius()) ring++;
            }
            break;
        }
        StringBuilder b = new StringBuilder();
        // Each kind is written as kind=total/in view followed by "_in_view", for example "
        // kind=5/2_in_view".
        seen.forEach((k, c) -> b.append(' ').append(k.name().toLowerCase())
                .append('=').append(c[0]).append('/').append(c[1]).append("_in_view"));
        // Pose numbers past the recorded names print "?". The night market and curfew flags come
        // from the current overworld clock and the walled flag of the reported city, which stays
        // false when no city is near.
        Murimcraft.LOGGER.info("MURIM_LOOK life pose={} name={} city={} walled={} night_market={} curfew={} "
                        + "stands={} stands_in_ring={} bodies:{}",
                pose, pose < NAMES.size() ? NAMES.get(pose) : "?", city, walled,
                CityHours.nightMarket(LifeRules.get().hours(), walled, level.getOverworldClockTime()),
                CityHours.curfew(LifeRules.get().hours(), walled, level.getOverworldClockTime()),
                stands, ring, b);
    }

    /** Up to two cities: an unwalled one and a walled one, topped up from the rest if either is missing. */
    static List<CitySites.Site> pick(ServerLevel level, List<CitySites.Site> all) {
        // Scans every site and rebuilds its layout to learn whether it is walled, keeping the
        // first site of each kind. The unwalled one is listed first, and the top-up adds sites in
        // their original order until two are listed. So an empty input gives an empty list, and a
        // single site gives a list of one.
        CitySites.Site open = null, walled = null;
        for (CitySites.Site s : all) {
            boolean w = layout(level, s).walled();
            if (w && walled == null) walled = s;
            if (!w && open == null) open = s;
        }
        List<CitySites.Site> out = new ArrayList<>();
        if (open != null) out.add(open);
        if (walled != null) out.add(walled);
        for (CitySites.Site s : all) if (out.size() < 2 && !out.contains(s)) out.add(s);
        return out;
    }

    /**
     * Returns the number of daytime shots, from 0 to 3. NAMES was just cleared and each shot adds
     * one name, so this is also the index of the first night pose. cities must not be empty,
     * because getFirst throws on an empty list.
     */
    static int poses(ServerLevel level, List<CitySites.Site> cities, Shot raw) {
        NAMES.clear();
        // The wrapper records each name before passing the pose on, so NAMES follows the exact
        // order in which the raw Shot is called.
        Shot shot = (lv, name, x, y, z, lx, ly, lz) -> {
            NAMES.add(name);
            raw.at(lv, name, x, y, z, lx, ly, lz);
        };
        PICK.clear();
        PICK.addAll(cities);
        for (CitySites.Site c : cities) {
            Murimcraft.LOGGER.info("MURIM_LOOK life city={} walled={} stands={}", c.centreX() + "," + c.centreZ(),
                    layout(level, c).walled(), StreetRoutes.stands(layout(level, c)).size());
        }
        // Stops the daylight cycle so the time set below holds while the shots are taken.
        command(level, "gamerule advance_time false");

        // Daytime shots in the first city.
        command(level, "time set " + DAY);
        LifeRules rules = LifeRules.get();
        CitySites.Site first = cities.getFirst();
        var a = layout(level, first);
        int n = 0;
        n += square(level, first, a, shot);
        n += watch(level, first, a, rules, false, DAY, shot);
        n += post(level, first, a, rules, shot);
        // Captured before the night shots are added, so it counts only the square, watch and post
        // shots.
        int night = n;

        // Night market in an unwalled city when one is available.
        CitySites.Site open = a.walled() && cities.size() > 1 && !layout(level, cities.get(1)).walled()
                ? cities.get(1) : first;
        stall(level, open, layout(level, open), shot);
        // The first walled city hosts the gate and night watch shots; when there is none, the last
        // city is used.
        CitySites.Site walledSite = cities.stream().filter(s -> layout(level, s).walled()).findFirst()
                .orElse(cities.getLast());
        var w = layout(level, walledSite);
        gate(level, walledSite, w, shot);
        // Its return value is ignored, and NIGHT serves here only as the clock for the route
        // position.
        watch(level, walledSite, w, rules, true, NIGHT, shot);
        return night;
    }

    /** Only the daytime square shot for a single city. */
    static int squareOnly(ServerLevel level, CitySites.Site site, Shot raw) {
        // Resets both lists to just this site and freezes the clock at DAY, as poses does. Returns
        // 1 when a square or street shot was taken and 0 when neither exists.
        NAMES.clear();
        PICK.clear();
        PICK.add(site);
        command(level, "gamerule advance_time false");
        command(level, "time set " + DAY);
        Shot shot = (lv, name, x, y, z, lx, ly, lz) -> {
            NAMES.add(name);
            raw.at(lv, name, x, y, z, lx, ly, lz);
        };
        return square(level, site, layout(level, site), shot);
    }

    /**
     * Rebuilds the layout from the world seed, the site's plan and the module table on every call.
     * Callers here call it again instead of keeping the result between methods.
     */
    static CityPlanner.Layout layout(ServerLevel level, CitySites.Site s) {
        return CityPlanner.of(level.getSeed(), s.plan(), CityModules.table());
    }

    /** Bird's-eye when the city has a square, otherwise the busiest long street. */
    private static int square(ServerLevel level, CitySites.Site site, CityPlanner.Layout l, Shot shot) {
        // Returns 1 for the square pose, else whatever street returns: 1 for a street shot, or 0
        // when no long street exists.
        if (squareShot(level, site, l, "life_day_square", shot)) return 1;
        return street(level, site, l, shot);
    }

    /**
     * Picks the square pose with the most open sight lines, at {@link #SQUARE_EYE} blocks above the
     * floor. Returns false when the city has no square poses.
     */
    private static boolean squareShot(ServerLevel level, CitySites.Site site, CityPlanner.Layout l,
                                      String name, Shot shot) {
        FestivalSquare sq = FestivalSquare.of(l);
        // A square with no poses is handled the same as no square.
        if (sq == null || sq.poses().isEmpty()) return false;
        int f = site.plan().floor();
        FestivalSquare.Pose best = null;
        int bestScore = Integer.MIN_VALUE;
        for (FestivalSquare.Pose p : sq.poses()) {
            Vec3 eye = new Vec3(site.plan().worldX(p.x()) + 0.5, f + SQUARE_EYE,
                    site.plan().worldZ(p.z()) + 0.5);
            // A fan of rays rather than a single one toward the look target.
            int rays = rays(level, eye, site.plan().worldX(p.lookX()) + 0.5,
                    site.plan().worldZ(p.lookZ()) + 0.5, f);
            // Ray totals move in steps of 10, so each step adds 10000 to the score, and the pose's
            // own score mostly separates poses with equal ray totals. On a full tie the earlier
            // pose is kept, because the test is strictly greater.
            int score = rays * 1000 + p.score();
            Murimcraft.LOGGER.info("MURIM_LOOK square_pose name={} at={},{} open={} clear_rays={}",
                    name, p.x(), p.z(), p.score(), rays / 10);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        // The look target is 1.5 above the floor at the pose's look tile, so the camera looks down
        // from 10 blocks up.
        shot.at(level, name,
                site.plan().worldX(best.x()) + 0.5, f + SQUARE_EYE, site.plan().worldZ(best.z()) + 0.5,
                site.plan().worldX(best.lookX()) + 0.5, f + 1.5, site.plan().worldZ(best.lookZ()) + 0.5);
        return true;
    }

    /** Rewards open forward lanes and penalises only hits close to the eye. */
    static int rays(ServerLevel level, Vec3 eye, double tx, double tz, int floor) {
        // Casts 15 rays: five directions at -28, -14, 0, 14 and 28 degrees around the flat
        // direction to the target, each ending 10, 18 and 26 blocks out at 1.6 above the floor, so
        // they slope down from the eye. A miss adds 10, a hit nearer than 8 blocks to the eye
        // takes away 10, and a farther hit adds nothing, so totals run from -150 to 150.
        double vx = tx - eye.x;
        double vz = tz - eye.z;
        // The 0.001 floor avoids dividing by zero when the target lies straight below the eye.
        double vl = Math.max(0.001, Math.hypot(vx, vz));
        vx /= vl;
        vz /= vl;
        int score = 0;
        for (int a = -2; a <= 2; a++) {
            double ang = Math.toRadians(a * 14);
            // A standard 2D rotation of the unit direction by ang.
            double cx = vx * Math.cos(ang) - vz * Math.sin(ang);
            double cz = vx * Math.sin(ang) + vz * Math.cos(ang);
            for (int d : new int[] {10, 18, 26}) {
                Vec3 to = new Vec3(eye.x + cx * d, floor + 1.6, eye.z + cz * d);
                BlockHitResult hit = level.clip(new ClipContext(eye, to,
                        ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (hit.getType() == HitResult.Type.MISS) score += 10;
                else if (hit.getLocation().distanceTo(eye) < 8) score -= 10;
            }
        }
        return score;
    }

    /** One line of sight against the visual block shapes. */
    static boolean clear(ServerLevel level, Vec3 from, Vec3 to) {
        // Only block visual shapes are tested; fluids are ignored.
        return level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    /** Fallback when there is no square: the long street with the most doors, looking along it. */
    private static int street(ServerLevel level, CitySites.Site site, CityPlanner.Layout l, Shot shot) {
        // Counts lots per street index, skipping indexes outside the street list.
        int[] doors = new int[l.streets().size()];
        for (var lot : l.lots()) {
            if (lot.street() >= 0 && lot.street() < doors.length) doors[lot.street()]++;
        }
        CityPlanner.Street best = null;
        for (var s : l.streets()) {
            // Only kind "street" with a longer side of at least 40 qualifies. When two streets
            // have the same door count, the earlier one wins.
            if (!s.kind().equals("street") || Math.max(s.w(), s.d()) < 40) continue;
            if (best == null || doors[s.id()] > doors[best.id()]) best = s;
        }
        if (best == null) return 0;
        boolean alongX = best.w() >= best.d();
        int mx = best.x() + best.w() / 2, mz = best.z() + best.d() / 2;
        int f = site.plan().floor();
        // The shot runs along the longer side, with ties going to x, on the street's centre line.
        // The eye is two tiles in from the start and looks at the tile 40 in. Example: x=10, w=60,
        // z=5, d=6 puts the eye at plan tile (12, 8) and the target at (50, 8).
        int x0 = alongX ? best.x() + 2 : mx, z0 = alongX ? mz : best.z() + 2;
        int x1 = alongX ? best.x() + 40 : mx, z1 = alongX ? mz : best.z() + 40;
        // Eye 2.6 above the street.
        shot.at(level, "life_day_street", site.plan().worldX(x0) + 0.5, f + 2.6, site.plan().worldZ(z0) + 0.5,
                site.plan().worldX(x1) + 0.5, f + 2.2, site.plan().worldZ(z1) + 0.5);
        return 1;
    }

    /** One shot from behind the first patrol route's position at the given clock, looking at it. */
    private static int watch(ServerLevel level, CitySites.Site site, CityPlanner.Layout l, LifeRules rules,
                             boolean night, long clock, Shot shot) {
        // Only the first route of the day or night set is shot; with no routes nothing is shot and
        // 0 is returned.
        var routes = StreetRoutes.of(l, rules).routes(night);
        if (routes.isEmpty()) return 0;
        var r = routes.getFirst();
        // Distance along the route is the time into the current shift times the patrol speed.
        double along = CityHours.intoShift(rules.hours(), clock) * rules.patrol().speed();
        double[] at = r.at(along);
        double[] back = r.at(Math.max(0, along - 10));
        int f = site.plan().floor();
        Murimcraft.LOGGER.info("MURIM_LOOK watch night={} route={} along={} at={},{}", night, r.id(),
                (int) along, (int) at[0], (int) at[1]);
        // The camera is placed 6 above the floor, beyond the point 10 units back along the route,
        // pushed a further 0.4 of that gap away from the current point. Example: at (30, 0) and
        // back (20, 0) give a camera at (16, 0). Near the route start, back clamps to 0 and the
        // gap shrinks; at along 0 the gap is zero and the camera sits right above the point.
        double bx = back[0] - (at[0] - back[0]) * 0.4, bz = back[1] - (at[1] - back[1]) * 0.4;
        // Route coordinates are relative to the plan origin, so they are shifted by the world
        // position of plan tile 0.
        shot.at(level, night ? "life_night_watch" : "life_day_watch",
                site.plan().worldX(0) + bx + 0.5, f + 6, site.plan().worldZ(0) + bz + 0.5,
                site.plan().worldX(0) + at[0] + 0.5, f + 1.5, site.plan().worldZ(0) + at[1] + 0.5);
        return 1;
    }

    private static int post(ServerLevel level, CitySites.Site site, CityPlanner.Layout l, LifeRules rules,
                            Shot shot) {
        // Frames the first post from 7 blocks out on both x and z, 3.5 above the floor. Returns 0
        // with no shot when there are no posts.
        var posts = StreetRoutes.of(l, rules).posts();
        if (posts.isEmpty()) return 0;
        var p = posts.getFirst();
        int f = site.plan().floor();
        double x = site.plan().worldX(p.x()) + 0.5, z = site.plan().worldZ(p.z()) + 0.5;
        shot.at(level, "life_post", x + 7, f + 3.5, z + 7, x, f + 1.4, z);
        return 1;
    }

    private static void stall(ServerLevel level, CitySites.Site site, CityPlanner.Layout l, Shot shot) {
        // Tries a square pose named life_night_market first. Next comes the first stand, seen from
        // 12 blocks out diagonally and 6 up. Failing both, a marker shot is taken high above the
        // city centre.
        if (squareShot(level, site, l, "life_night_market", shot)) return;
        var stands = StreetRoutes.stands(l);
        int f = site.plan().floor();
        if (stands.isEmpty()) {
            // The one-block z offset keeps the look vector from being purely vertical.
            shot.at(level, "life_night_market_missing", site.centreX(), f + 30, site.centreZ(),
                    site.centreX(), f, site.centreZ() + 1);
            return;
        }
        double x = site.plan().worldX(stands.getFirst()[0]) + 0.5;
        double z = site.plan().worldZ(stands.getFirst()[1]) + 0.5;
        shot.at(level, "life_night_market", x + 12, f + 6, z + 12, x, f + 1.2, z);
    }

    /**
     * Finds a gate tile outside the garrison without a pillar beside it and frames it from the
     * approach side, seven blocks out.
     */
    private static void gate(ServerLevel level, CitySites.Site site, CityPlanner.Layout l, Shot shot) {
        int f = site.plan().floor();
        // The scan covers plan tiles -36 to 451 on each axis, with z rows as the outer loop, so
        // the first qualifying tile in that order is used.
        int half = 244;
        for (int rz = -36; rz < half * 2 - 36; rz++) {
            for (int rx = -36; rx < half * 2 - 36; rx++) {
                // A candidate is a tile of value 20 outside the garrison district with no 16 among
                // its four neighbours.
                if (l.at(rx, rz) != 20 || l.districtAt(rx, rz) == CityDistrict.GARRISON) continue;
                int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                boolean pillar = false;
                for (int[] d : dirs) pillar |= l.at(rx + d[0], rz + d[1]) == 16;
                if (pillar) continue;
                // Sides are tried in the order +x, -x, +z, -z. The first match puts the camera 7
                // blocks out on that side, 2.8 up, looking back at the tile.
                for (int[] d : dirs) {
                    // The side whose tile five steps out is 4 or 13.
                    int px = rx + d[0] * 5, pz = rz + d[1] * 5;
                    byte out = l.at(px, pz);
                    if (out != 4 && out != 13) continue;
                    double x = site.plan().worldX(rx) + 0.5, z = site.plan().worldZ(rz) + 0.5;
                    shot.at(level, "life_curfew_gate", x + d[0] * 7, f + 2.8, z + d[1] * 7,
                            x, f + 1.6, z);
                    return;
                }
            }
        }
        // Reached only when no tile qualifies.
        shot.at(level, "life_curfew_gate_missing", site.centreX(), f + 30, site.centreZ(),
                site.centreX(), f, site.centreZ() + 1);
    }

    static void command(ServerLevel level, String c) {
        // Runs with suppressed output, so command feedback is not sent to the source.
        level.getServer().getCommands().performPrefixedCommand(
                level.getServer().createCommandSourceStack().withSuppressedOutput(), c);
    }
}
