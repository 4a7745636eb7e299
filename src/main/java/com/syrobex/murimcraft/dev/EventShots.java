package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.MartialFestivalBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventRegistry;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.SettlementLocator;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.settlement.event.pub.FestivalContests;
import com.syrobex.murimcraft.settlement.event.pub.FestivalSquare;
import com.syrobex.murimcraft.settlement.event.pub.Flare;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CitySites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * The settlement-events captures: a martial festival started on the bell square
 * of a {@link CityPlanner} plaza through the production path, its contests driven
 * under the camera, and distress flares staged around it.
 *
 * The flares are held as packets in {@link #STAGED} and re-sent to the camera
 * every 20 ticks once the far pose is reached.
 */
final class EventShots {
    private EventShots() { }

    static final int DAY = 6000;

    static final int DUSK = 13000;

    private static @Nullable EventState festival;

    // Flares staged for the far poses, rebuilt on every call to poses.
    private static final List<Flare> STAGED = new ArrayList<>();

    /** Pose index of the lantern chase, or -1. */
    private static int runnerPose = -1;

    /** Pose index of the first far flare shot, or -1. */
    private static int farPose = -1;

    /**
     * Starts the festival on the site's bell square and queues its shots.
     * Returns the index of the dusk flare pose, or the shot count when the site
     * has no bell square.
     */
    static int poses(ServerLevel level, CitySites.Site site, LifeShots.Shot shot) {
        // Both cleared up front so a site without a bell square leaves no flares or festival from
        // an earlier call.
        STAGED.clear();
        festival = null;
        int n = LifeShots.squareOnly(level, site, shot);
        LifeShots.command(level, "time set " + DAY);

        var l = LifeShots.layout(level, site);
        FestivalSquare sq = FestivalSquare.of(l);
        int f = site.plan().floor();
        if (sq == null) {
            Murimcraft.LOGGER.warn("MURIM_LOOK event no bell square in {}",
                site.centreX() + "," + site.centreZ());
            return n;
        }
        int bx = site.plan().worldX(sq.bellX());
        int bz = site.plan().worldZ(sq.bellZ());

        // Production path from here on: start the festival at the bell, dress it and lay its contests.
        SettlementSite where = SettlementLocator.at(level, new BlockPos(bx, f, bz));
        // Pinned and tagged as a capture so its notes mark it apart from a festival begun in play.
        EventState st = SettlementEvents.start(level, where, MartialFestivalBehavior.ID, 20261024L);
        st.pinned = true;
        st.notes.put("capture", "1");
        ((MartialFestivalBehavior) SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow())
            .dress(st, level);
        FestivalContests.lay(level, st);
        festival = st;

        var targets = FestivalContests.targets(st);
        var roofs = FestivalContests.lanterns(st);
        Murimcraft.LOGGER.info("MURIM_LOOK event festival site={} kind={} bell={},{} lane={} targets={} roofs={} plaza={}",
            where.center(), where.kind(), bx, bz, sq.lane() != null,
            targets.size(), roofs.size(), sq.plaza());

        // The square from its first planned pose, looking at the bell.
        FestivalSquare.Pose best = sq.poses().isEmpty() ? null : sq.poses().getFirst();
        if (best != null) {
            shot.at(
                level, "event_festival_square",
                site.plan().worldX(best.x()) + 0.5, f + 9,
                site.plan().worldZ(best.z()) + 0.5, bx + 0.5, f + 16, bz + 0.5
            );
            n++;
        }

        // The archery lane, from behind its start towards the middle target; only when all three targets were laid.
        if (sq.lane() != null && targets.size() == 3) {
            var lane = sq.lane();
            // Camera 3.5 blocks behind the lane start along its direction, then 1.5 blocks
            // sideways.
            double lx = site.plan().worldX(lane.x()) + 0.5 - lane.dx() * 3.5;
            double lz = site.plan().worldZ(lane.z()) + 0.5 - lane.dz() * 3.5;
            // The middle of the three laid targets.
            BlockPos mid = targets.get(1);
            shot.at(
                level, "event_archery_lane",
                lx + lane.dz() * 1.5, f + 2.6, lz + lane.dx() * 1.5,
                mid.getX() + 0.5, mid.getY() + 1.5, mid.getZ() + 0.5
            );
            n++;
        }

        // The lantern chase from behind the first roof, looking at the second.
        if (roofs.size() >= 2) {
            BlockPos a = roofs.get(0);
            BlockPos b = roofs.get(1);
            double dx = b.getX() - a.getX();
            double dz = b.getZ() - a.getZ();
            // At least 1 so two roofs in the same column do not divide by zero.
            double len = Math.max(1, Math.hypot(dx, dz));
            // Recorded before n is counted so it indexes this shot; it stays -1 only if never set,
            // and otherwise keeps a value from an earlier call.
            runnerPose = n;
            shot.at(
                level, "event_lantern_chase",
                a.getX() + 0.5 - dx / len * 4, Math.max(a.getY(), b.getY()) + 3.5,
                a.getZ() + 0.5 - dz / len * 4,
                b.getX() + 0.5, b.getY() + 3, b.getZ() + 0.5
            );
            n++;
        }

        // Flare axis: against the archery lane when there is one, otherwise a fixed direction.
        double ax = sq.lane() == null ? 1.0 : -sq.lane().dx();
        double az = sq.lane() == null ? 0.4 : -sq.lane().dz();
        // Never zero: the fixed fallback axis (1, 0.4) is non-zero.
        double al = Math.hypot(ax, az);
        ax /= al; az /= al;
        // A far camera off the bell, looking up over it.
        double cx = bx - ax * 150 + az * 40;
        double cz = bz - az * 150 - ax * 40;
        farPose = n;
        shot.at(
            level, "event_flares_far_day",
            cx, f + 42, cz, bx + 0.5, f + 62, bz + 0.5
        );
        n++;

        // Three flare families staged around the bell.
        stage(level, Flare.Family.DANGER, bx + ax * 70 + az * 110, bz + az * 70 - ax * 110, f, 1);
        stage(level, Flare.Family.FIRE, bx - ax * 30 - az * 120, bz - az * 30 + ax * 120, f, 2);
        stage(level, Flare.Family.WONDER, bx + ax * 220 - az * 30, bz + az * 220 + ax * 30, f, 3);

        // The same far view again for the dusk shot.
        int dusk = n;
        shot.at(
            level, "event_flares_far_dusk",
            cx, f + 42, cz, bx + 0.5, f + 62, bz + 0.5
        );
        return dusk;
    }

    private static void stage(ServerLevel level, Flare.Family family, double x, double z, int floor, int i) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        // On the surface where the chunk is loaded, otherwise at the site's floor.
        int y = level.hasChunkAt(new BlockPos(ix, 0, iz))
            ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz)
            : floor;
        // Each flare id is the base plus i, so the three families stay distinct.
        STAGED.add(new Flare(1592590336L + i, new BlockPos(ix, y, iz), family.ordinal(), 400, 0, 0));
    }

    /**
     * Every 20 ticks: re-sends the staged flares from the far pose on, and drives
     * the lantern run while its pose is up.
     */
    static void tick(ServerLevel level, ServerPlayer camera, int pose, long elapsed) {
        // Runs only on whole seconds and only while a festival was started by poses.
        if (elapsed % 20 != 0 || festival == null) return;
        // farPose >= 0 holds back the flares until a far pose has been queued at all.
        if (pose >= farPose && farPose >= 0)
            for (Flare f : STAGED) Broadcast.send(camera, f);
        if (pose == runnerPose) {
            // The run is staged once: the ct.run note marks one already started, while guide is
            // called every second.
            if (!FestivalContests.lanterns(festival).isEmpty() && !festival.notes.containsKey("ct.run"))
                FestivalContests.stageRun(level, festival, camera, 1);
            FestivalContests.guide(level, festival, camera, 1);
        }
        // With elapsed a multiple of 20, this logs once per 400 ticks.
        if (elapsed % 400 == 380)
            Murimcraft.LOGGER.info("MURIM_LOOK event pose={} staged={} running={}",
                pose, pose >= farPose ? STAGED.size() : 0, festival.running());
    }
}
