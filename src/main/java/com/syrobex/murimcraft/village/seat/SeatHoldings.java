/*
 * Resolves per-holding data for sect seats: a display name, a totem spot and the quest giver's
 * position. Each lookup maps the holding's site to a sect through StrategySites, then the sect to
 * a seat index through SectSeatSites. The seed-derived seat centre and the floor height from
 * SectMountain.levels then give the positions. If there is no sect, the index is negative, there
 * are no levels or the quest_hall module is missing, the result is null or an empty Optional.
 */
package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.strategy.StrategySites;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Имена и точки подворий сект, принадлежащих владениям.
 */
public final class SeatHoldings {
    private SeatHoldings() {}

    /** Отображаемые имена подворий по секте. */
    private static final Map<String, String> NAMES = Map.of(
            "mount_hua", "Mount Hua Sect", "shaolin", "Shaolin Temple", "wudang", "Wudang Mountain",
            "namgung", "Namgung Clan Seat", "emei", "Emei Sect", "qingcheng", "Qingcheng Sect",
            "kunlun", "Kunlun Sect");

    /**
     * Null when the site has no seat sect or the sect has no entry in NAMES.
     */
    public static String name(String site) {
        String sect = StrategySites.seatSect(site);
        return sect == null ? null : NAMES.get(sect);
    }

    /** Точка поручителя внутри модуля quest_hall. */
    static final int GIVER_X = 20;
    static final int GIVER_Y = 2;
    static final int GIVER_Z = 8;

    /**
     * Negative when the site has no seat sect; callers treat any negative value as having no seat.
     */
    static int index(Holding h) {
        String sect = StrategySites.seatSect(h.site());
        return sect == null ? -1 : SectSeatSites.index(sect);
    }

    /**
     * First value in the seat's row of the seed-derived mountain levels; Integer.MIN_VALUE means
     * no levels exist, and both callers check for it before use.
     */
    private static int floor(ServerLevel level, int i) {
        int[][] levels = SectMountain.levels(level.getSeed(), level.getChunkSource().randomState());
        return levels == null ? Integer.MIN_VALUE : levels[i][0];
    }

    /**
     * Место для тотема в чанке центра подворья: заменяемый блок с двумя блоками воздуха над ним
     * и прочным полом под ним.
     */
    public static Optional<BlockPos> totem(ServerLevel level, Holding h) {
        int i = index(h);
        if (i < 0) return Optional.empty();
        int floor = floor(level, i);
        if (floor == Integer.MIN_VALUE) return Optional.empty();
        int[] c = SectSeatSites.positions(level.getSeed())[i];
        // Block origin of the chunk holding the seat centre: the right-then-left shift by four
        // clears the low four bits, so x 37 gives 32 and x -5 gives -16.
        int x0 = (c[0] >> 4) << 4, z0 = (c[1] >> 4) << 4;
        // Rows run from dz 7 down to -8, and each row tries the offsets 3, -3, 4, -4, 2, -2, 5, -5
        // in that order; the first spot that fits wins.
        for (int dz = 7; dz >= -8; dz--) for (int dx : new int[] { 3, -3, 4, -4, 2, -2, 5, -5 }) {
            int x = c[0] + dx, z = c[1] + dz;
            // Keeps only columns inside the centre's chunk, so the totem always lands in that
            // chunk.
            if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15) continue;
            // высота пола: по модулю плана, иначе по склону холма
            SeatPlan.Module m = SeatPlan.of(i).at(dx, dz);
            // A negative hill lift is clamped to zero, so columns outside any module start no
            // lower than floor + 1.
            int lift = m != null ? m.y() : Math.max(0, SectHill.lift(level.getSeed(), i, floor, floor - 60, dx, dz));
            // Scans eight heights upward from just above the expected ground.
            for (int y = floor + lift + 1; y <= floor + lift + 8; y++) {
                BlockPos at = new BlockPos(x, y, z);
                // A fit needs a replaceable block, air in the two blocks above it and a block
                // below with a sturdy top face.
                if (!level.getBlockState(at).canBeReplaced() || !level.getBlockState(at.above()).isAir()
                        || !level.getBlockState(at.above(2)).isAir()
                        || !level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) continue;
                return Optional.of(at);
            }
        }
        return Optional.empty();
    }

    /** Позиция поручителя в модуле quest_hall. */
    public static Optional<BlockPos> questGiver(ServerLevel level, Holding h) {
        int i = index(h);
        if (i < 0) return Optional.empty();
        int floor = floor(level, i);
        if (floor == Integer.MIN_VALUE) return Optional.empty();
        int[] c = SectSeatSites.positions(level.getSeed())[i];
        SeatPlan.Module m = SeatPlan.of(i).module("quest_hall");
        if (m == null) return Optional.empty();
        // m.at maps the module-local point (20, 8) to an x/z offset from the seat centre.
        int[] at = m.at(GIVER_X, GIVER_Z);
        // The height is the seat floor plus the module's y plus GIVER_Y, which is 2.
        return Optional.of(new BlockPos(c[0] + at[0], floor + m.y() + GIVER_Y, c[1] + at[1]));
    }
}
