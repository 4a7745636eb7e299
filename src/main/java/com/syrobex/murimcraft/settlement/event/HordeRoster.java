/*
 * Builds the seeded 30-mob roster for each of the ten horde waves, and offers counting and string
 * round-trip helpers for those rosters. wave combines per-wave elite and giant quotas with a pool
 * of unlocked elite roles and fills the rest with fodder. It then shuffles with a seeded Random
 * and appends the giants. The same seed and wave always give the same list, which lets
 * campaignStrength total the weights of all waves from a seed alone.
 */
package com.syrobex.murimcraft.settlement.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class HordeRoster {
    public static final int WAVES = 10;
    public static final int WAVE_SIZE = 30;

    private static final List<HordeRole> FODDER = List.of(
            HordeRole.ZOMBIE, HordeRole.BABY_ZOMBIE, HordeRole.ZOMBIE_VILLAGER,
            HordeRole.HUSK, HordeRole.DROWNED, HordeRole.SKELETON);

    private HordeRoster() {
    }

    public static int giants(int wave) {
        if (wave >= 10) return 2;
        if (wave == 9) return 1;
        return 0;
    }

    /**
     * Counts include giants: wave 9 gives 16 (15 drawn elites plus 1 giant), and wave 10 jumps to
     * 22 rather than 18.
     */
    public static int elites(int wave) {
        if (wave <= 1) return 0;
        if (wave >= 10) return 22;
        return (wave - 1) * 2;
    }

    public static List<HordeRole> wave(int wave, long seed) {
        if (wave < 1 || wave > WAVES) {
            throw new IllegalArgumentException("wave " + wave);
        }
        // Mixing the wave number into the seed gives each wave its own random stream, so one
        // campaign seed yields different but repeatable waves.
        Random random = new Random(seed ^ (wave * -7046029254386353131L));
        List<HordeRole> body = new ArrayList<>(WAVE_SIZE);
        List<HordeRole> pool = elitePool(wave);
        int eliteLeft = elites(wave) - giants(wave);
        // Each unlocked elite is taken once, in unlock order, before any random picks; wave 5 with
        // 8 elite slots gets the 4 pool roles and then 4 random ones.
        for (HordeRole role : pool) {
            if (eliteLeft <= 0) {
                break;
            }
            body.add(role);
            eliteLeft--;
        }
        for (; eliteLeft > 0 && !pool.isEmpty(); eliteLeft--) {
            body.add(pool.get(random.nextInt(pool.size())));
        }
        for (HordeRole role : FODDER) {
            if (body.size() >= WAVE_SIZE - giants(wave)) {
                break;
            }
            body.add(role);
        }
        while (body.size() < WAVE_SIZE - giants(wave)) {
            body.add(FODDER.get(random.nextInt(FODDER.size())));
        }
        // Fisher-Yates shuffle over the non-giant body only; giants are appended afterwards and so
        // always end the list.
        for (int i = body.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            HordeRole swap = body.get(i);
            body.set(i, body.get(j));
            body.set(j, swap);
        }
        for (int i = 0; i < giants(wave); i++) {
            body.add(HordeRole.GIANT);
        }
        return List.copyOf(body);
    }

    public static int countElites(List<HordeRole> roles) {
        int n = 0;
        for (HordeRole role : roles) {
            if (role.elite()) {
                n++;
            }
        }
        return n;
    }

    public static int campaignStrength(long seed) {
        int sum = 0;
        for (int wave = 1; wave <= WAVES; wave++) {
            for (HordeRole role : wave(wave, seed)) {
                sum += role.weight();
            }
        }
        return sum;
    }

    public static int headsRemaining(int wave, int unspawned, int living) {
        // Example: wave 7 with 5 unspawned and 12 living gives 5 + 12 + 3 * 30 = 107; negative
        // counts count as 0.
        int later = Math.max(0, WAVES - wave) * WAVE_SIZE;
        return Math.max(0, unspawned) + Math.max(0, living) + later;
    }

    public static String encode(List<HordeRole> roles) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < roles.size(); i++) {
            if (i > 0) out.append(',');
            out.append(roles.get(i).name());
        }
        return out.toString();
    }

    public static List<HordeRole> decode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return List.of();
        }
        // split drops trailing empty parts, but an empty or space-padded part in the middle makes
        // valueOf throw IllegalArgumentException.
        String[] parts = encoded.split(",");
        List<HordeRole> roles = new ArrayList<>(parts.length);
        for (String part : parts) {
            roles.add(HordeRole.valueOf(part));
        }
        return List.copyOf(roles);
    }

    private static List<HordeRole> elitePool(int wave) {
        List<HordeRole> pool = new ArrayList<>();
        if (wave >= 2) pool.add(HordeRole.CHICKEN_JOCKEY);
        if (wave >= 3) pool.add(HordeRole.STRAY);
        if (wave >= 4) pool.add(HordeRole.ZOMBIE_HORSE);
        if (wave >= 5) pool.add(HordeRole.BOGGED);
        if (wave >= 6) pool.add(HordeRole.SKELETON_HORSEMAN);
        if (wave >= 7) pool.add(HordeRole.WITHER_SKELETON);
        return pool;
    }
}
