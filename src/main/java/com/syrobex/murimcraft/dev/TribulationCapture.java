package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.cultivation.Tribulations;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Plays a {@link Tribulations#send real} tribulation for a capture frame: a throwaway
 * {@link Mannequin} standing on the framed spot is tribulated, so the strikes land near the camera.
 * The {@code +clear}/{@code +far}/{@code +up} suffixes choose the moment and the framing.
 */
public final class TribulationCapture {

    /** The capture id prefix; what follows is the tribulation type, then optional {@code +} suffixes. */
    public static final String PREFIX = "trib_";

    private TribulationCapture() {}

    /** Camera {x, y, z, yaw, pitch} for a tribulation capture id, or null for any other id. */
    public static double @Nullable [] pose(String id, int floorY) {
        if (!id.startsWith(PREFIX)) return null;
        if (id.contains("+far")) return new double[]{0.5, floorY + 8.0, 160.5, 180, -16};
        if (id.contains("+up")) return new double[]{2.5, floorY + 1.6, 3.5, 150, -88};
        return new double[]{18.5, floorY + 1.6, 24.5, 143, -28};
    }

    /** Spawns the mannequin to tribulate and starts the capture run. */
    public static void arm(ServerLevel level, String id, int floorY) {
        if (!id.startsWith(PREFIX)) return;
        // The text between the prefix and the first "+" names the tribulation, so "trib_x+clear"
        // gives "x".
        var type = id.substring(PREFIX.length()).split("\\+")[0];
        var mob = Mannequin.create(EntityTypes.MANNEQUIN, level);
        // A null mannequin leaves no run armed and no listener registered.
        if (mob == null) return;
        mob.snapTo(0.5, floorY, 0.5, 0, 0);
        mob.setNoGravity(true);
        mob.setPermanentlyInvulnerable(true);
        level.addFreshEntity(mob);

        boolean clear = id.contains("+clear");
        long now = level.getGameTime();
        // With "+clear" the run starts already under way, strikes three times and ends in
        // success at END_AGE; otherwise it keeps striking.
        run = new Run(level, mob.getId(), Identifier.fromNamespaceAndPath("murimcraft", type),
                new Vec3(0.5, floorY, 0.5), clear ? now + 200 - END_AGE : now,
                clear ? 3 : 9999, clear ? END_AGE : -1);
        com.syrobex.murimcraft.Murimcraft.LOGGER.info(
                "MURIM_TRIBULATION capture type={} clear={}", type, clear);

        // The listener is added only once for the life of the server; later arms just replace the
        // run it reads.
        if (!listening) {
            listening = true;
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                    (net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) -> tick());
        }
    }

    private static final int END_AGE = 220;
    /**
     * Only one run is kept, so arming again replaces a run still in progress.
     */
    private static @Nullable Run run;
    private static boolean listening;

    private record Run(ServerLevel level, int entity, Identifier type, Vec3 seat,
                       long start, int strikes, int endAt) {}

    private static void tick() {
        var r = run;
        if (r == null) return;
        long now = r.level.getGameTime();
        // Age is the number of ticks since start; it is negative while a "+clear" run is still
        // waiting.
        int age = (int) (now - r.start);
        if (age < 0) return;
        // A run with endAt -1 never matches, so it never sends SUCCESS and never clears itself.
        if (age == r.endAt) {
            Tribulations.send(r.level, r.entity, r.type, r.seat, r.start,
                    r.strikes, com.syrobex.murimcraft.net.TribulationSky.Event.SUCCESS, r.strikes);
            run = null;
            return;
        }
        // Each strike takes a 40-tick slot: START or TELEGRAPH at its beginning and STRIKE 30
        // ticks in, so strike n lands at age 40n+30.
        if (age % 40 == 0 && age < r.strikes * 40)
            Tribulations.send(r.level, r.entity, r.type, r.seat, r.start, r.strikes,
                    age == 0 ? com.syrobex.murimcraft.net.TribulationSky.Event.START
                            : com.syrobex.murimcraft.net.TribulationSky.Event.TELEGRAPH, age / 40);
        if (age % 40 == 30 && age < r.strikes * 40)
            Tribulations.send(r.level, r.entity, r.type, r.seat, r.start, r.strikes,
                    com.syrobex.murimcraft.net.TribulationSky.Event.STRIKE, age / 40);
        // After the last strike, a run that ends keeps re-sending START every two seconds until it does.
        if (r.endAt >= 0 && age > r.strikes * 40 && age % 40 == 0)
            Tribulations.send(r.level, r.entity, r.type, r.seat, r.start, r.strikes,
                    com.syrobex.murimcraft.net.TribulationSky.Event.START, r.strikes);
    }
}
