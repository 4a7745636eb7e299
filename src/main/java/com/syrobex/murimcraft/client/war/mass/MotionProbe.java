/*
 * Collects per-window motion statistics for squad figures and loose puppet entities, only when the
 * murimcraft.harness system property is set; otherwise every entry point returns at once. Each
 * client tick, callers report moved bodies through sample or loose and events through died,
 * snapped, ghost and age, then call endTick. endTick finds figures that vanished and, every EVERY
 * ticks, logs one MURIM_MOTION line (plus a MURIM_NET line when ClientNetTally is on) and zeroes
 * the counters. All state is static and shared, and endTick relies on every sample for a tick
 * arriving before it.
 */
package com.syrobex.murimcraft.client.war.mass;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.perf.ClientNetTally;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** 운동성 계측 — -Dmurimcraft.harness 아래서만 켜진다. */
final class MotionProbe {
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    static final boolean ON =
            System.getProperty("murimcraft.harness") != null;
    /** 이 간격(틱)마다 한 줄을 남긴다. */
    static final int EVERY = 100;
    /** 카메라에서 이 거리 안의 샘플만 근거리 집계에 넣는다. */
    static final double NEAR = 80.0;

    /**
     * Maps each figure, by identity, to the last tick it was sampled; endTick drops any entry not
     * refreshed in the current tick.
     */
    private static final Map<SquadStore.Fig, Long> SEEN =
            new IdentityHashMap<>();
    /** 이번 틱에 죽은 figure — endTick이 소비한다. */
    private static final Set<SquadStore.Fig> DIED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Per-window counters, zeroed after each report; samples and the over counters include near
     * samples only.
     */
    private static long samples, over03, over06, over1, popIn, popOut, ghosts, snaps;
    /**
     * Start tick of the current window; stays MIN_VALUE until the first endTick sets it.
     */
    private static long since = Long.MIN_VALUE;
    private static double max, sum;
    private static String worst = "";
    /** 카메라 거리와 무관한 전체 집계. */
    private static double maxAll;
    private static long samplesAll;
    /** 도착 패킷 수와 뒤처진 패킷 수 — 나이 분포는 ageMin..ageMax. */
    private static long packets, ageBehind;
    /**
     * Sentinels so the first age() call sets both; the report prints 0..0 instead when no packet
     * arrived in the window.
     */
    private static int ageMin = Integer.MAX_VALUE, ageMax = Integer.MIN_VALUE;

    private MotionProbe() {}

    static void died(SquadStore.Fig f) {
        if (ON) DIED.add(f);
    }

    /** 순간이동 스냅 횟수를 센다. */
    static void snapped() {
        if (ON) snaps++;
    }

    /** 도착 패킷의 나이 관측 — 음수는 뒤처짐. */
    static void age(int signed) {
        if (!ON) return;
        packets++;
        // For example, ages -2, 0 and 3 give packets=3, age_behind=1 and age=-2..3.
        if (signed < 0) ageBehind++;
        ageMin = Math.min(ageMin, signed);
        ageMax = Math.max(ageMax, signed);
    }

    static void ghost() {
        if (ON) ghosts++;
    }

    /** 틱 사이 위치차를 기록한다 — 처음 보인 figure는 근거리면 신규 입장으로 센다. */
    static void sample(SquadStore.Fig f, String studio, Vec3 cam, long tick) {
        // Unplaced figures are ignored entirely, including for pop-in and vanish tracking.
        if (!ON || !f.placed) return;
        // Horizontal distance only; a change in Y alone records a step of zero.
        double step = Math.hypot(f.x - f.px, f.z - f.pz);
        // Without a camera every sample counts as near.
        boolean near = cam == null
                || Math.hypot(f.x - cam.x, f.z - cam.z) < NEAR;
        Long firstSeen = SEEN.put(f, tick);
        // A first sighting counts as pop-in only when it is near and more than 40 ticks past the
        // window start, so figures first seen in a window's opening 40 ticks are not counted.
        if (firstSeen == null && near && tick - since > 40) popIn++;
        if (firstSeen == null) return; // 첫 관측은 위치차를 기록하지 않는다
        record(step, near, studio + " id=" + f.id, f.x, f.z, tick);
    }

    /** puppet 엔티티의 틱 사이 위치차를 기록한다. */
    static void loose(Entity e, Vec3 cam, long tick) {
        if (!ON) return;
        // Uses the entity's own previous-tick position, so there is no first-sighting skip and no
        // SEEN entry; near here is a 3D distance, unlike the horizontal test for figures.
        double step = Math.hypot(
                e.getX() - e.xOld, e.getZ() - e.zOld);
        boolean near = cam == null
                || e.position().distanceTo(cam) < NEAR;
        record(step, near,
                "loose puppet " + e.getId(), e.getX(), e.getZ(), tick);
    }

    private static void record(double step, boolean near, String who,
                               double x, double z, long tick) {
        // Every sample feeds the all-distance max before the near filter.
        samplesAll++;
        maxAll = Math.max(maxAll, step);
        if (!near) return;
        samples++;
        sum += step;
        // Thresholds are cumulative: a step of 0.7 bumps over03 and over06 but not over1.
        if (step > 0.3) over03++;
        if (step > 0.6) over06++;
        if (step > 1.0) over1++;
        // The strict comparison keeps the earliest of equal maxima as worst.
        if (step > max) {
            max = step;
            worst = String.format(Locale.ROOT,
                    "%s at %.1f,%.1f tick %d", who, x, z, tick);
        }
    }

    /** 매 클라 틱 끝에서 호출 — 유실 감지, 창 단위 보고와 리셋. */
    static void endTick(long tick, Vec3 cam) {
        if (!ON) return;
        if (since == Long.MIN_VALUE) since = tick;
        Iterator<Map.Entry<SquadStore.Fig, Long>> it = SEEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SquadStore.Fig, Long> e = it.next();
            // Entries refreshed by sample() this tick survive; any other entry was not seen and is
            // removed.
            if (e.getValue() == tick) continue; // 이번 틱에 다시 보임 → 생존
            SquadStore.Fig f = e.getKey();
            // A vanished figure counts as pop-out only if it did not die this tick and its last
            // known position is near the camera.
            if (!DIED.contains(f) && (cam == null
                    || Math.hypot(f.x - cam.x, f.z - cam.z) < NEAR)) popOut++;
            it.remove();
        }
        // Deaths only excuse a vanish within the same tick.
        DIED.clear();
        // Reports once at least EVERY ticks have passed; a window opened at tick 200 reports at
        // tick 300.
        if (tick - since < EVERY) return;
        // The mean uses near samples only; the guard stops a window of only far samples from
        // dividing by zero.
        if (samplesAll > 0) Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                "MURIM_MOTION ticks=%d near_samples=%d max_step=%.3f mean_step=%.4f "
                        + "over_0.3=%d over_0.6=%d over_1.0=%d pop_in=%d pop_out=%d "
                        + "ghosts=%d snaps=%d max_step_all=%.3f "
                        + "packets=%d age_behind=%d age=%d..%d worst=\"%s\"",
                tick - since, samples, max,
                samples == 0 ? 0.0 : sum / samples,
                over03, over06, over1, popIn, popOut, ghosts, snaps,
                maxAll, packets, ageBehind,
                packets == 0 ? 0 : ageMin, packets == 0 ? 0 : ageMax, worst));
        if (ClientNetTally.ON) {
            // With no connection, both packet rates print as 0.
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            Murimcraft.LOGGER.info(String.format(Locale.ROOT,
                    "MURIM_NET ticks=%d rx_avg=%.0f tx_avg=%.0f fps=%d screen=%s %s",
                    tick - since,
                    conn == null ? 0f : conn.getConnection().getAverageReceivedPackets(),
                    conn == null ? 0f : conn.getConnection().getAverageSentPackets(),
                    Minecraft.getInstance().getFps(),
                    Minecraft.getInstance().gui.screen() == null
                            ? "none" : Minecraft.getInstance().gui.screen().getClass().getSimpleName(),
                    ClientNetTally.drain()));
        }
        // The reporting tick opens the next window. SEEN is not cleared, so figures sampled again
        // are not counted as new.
        since = tick;
        packets = ageBehind = samplesAll = 0;
        ageMin = Integer.MAX_VALUE; ageMax = Integer.MIN_VALUE;
        maxAll = 0; ghosts = snaps = popOut = popIn = over1 = over06
                = over03 = samples = 0;
        max = sum = 0;
        worst = "";
    }
}
