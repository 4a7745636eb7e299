package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityModules;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.TunnelRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Where the law does not reach. A player trusted with the safe-houses perk who stands in a Black
 * Path den, or in one of its tunnels, is sheltered: the chase stands down and guards cool off.
 * Presence is remembered for a couple of seconds so a step outside is not an arrest.
 */
public final class SafeHouses {

    public static final String PERK = "safe_houses";

    private SafeHouses() {}

    /** player UUID -> game time the player was last seen in a safe house */
    private static final Map<UUID, Long> SEEN = new HashMap<>();

    /** The den tunnels of each city layout, built once per layout. */
    private static final Map<CityPlanner.Layout, List<TunnelRoute>> ROUTES =
            new WeakHashMap<>();

    /**
     * Is it safe ground — a Black Path den lot or one of its tunnels?
     */
    public static boolean at(ServerLevel level, BlockPos pos) {
        // The hook is copied to a local first so a concurrent reset to null between the check and
        // the call cannot throw.
        BiPredicate<ServerLevel, BlockPos> override = testPlace;
        if (override != null) {
            return override.test(level, pos);
        }
        var hit = CityIndex.at(level, pos.getX(), pos.getZ());
        if (hit == null) {
            return false;
        }
        var lot = hit.lot();
        // A negative lot means the position is in the city but on no lot; then only the tunnels
        // can make it safe ground.
        if (lot >= 0 && hit.layout().lots().get(lot).module().endsWith("black_path_den_13x15")) {
            return true;
        }
        // Tunnels are checked in three dimensions, unlike the lot test which uses only x and z.
        for (TunnelRoute route : routes(hit, level.getSeed())) {
            if (route.covers(pos.getX(), pos.getY(), pos.getZ())) {
                return true;
            }
        }
        return false;
    }

    /** Test hook: replaces {@link #at} when set; {@code null} restores the real check. */
    public static volatile @Nullable BiPredicate<ServerLevel, BlockPos> testPlace;

    /**
     * Routes are built outside the lock, so two threads may build the same list; the later put
     * wins and both lists are equal copies.
     */
    private static List<TunnelRoute> routes(CityIndex.Hit hit, long seed) {
        synchronized (ROUTES) {
            List<TunnelRoute> known = ROUTES.get(hit.layout());
            if (known != null) {
                return known;
            }
        }
        Map<String, CityLayout.Module> modules = CityModules.table();
        List<TunnelRoute> out = new ArrayList<>(1);
        for (var spec : hit.layout().specs()) {
            if (!spec.name().endsWith("black_path_den_13x15")) {
                continue;
            }
            TunnelRoute route = TunnelRoute.of(hit.site().plan(), hit.layout(), spec,
                    modules.get(spec.name()), seed);
            if (route != null) {
                out.add(route);
            }
        }
        // An unmodifiable copy is cached so callers cannot change the shared list.
        List<TunnelRoute> list = List.copyOf(out);
        synchronized (ROUTES) {
            ROUTES.put(hit.layout(), list);
        }
        return list;
    }

    /** Does this player hold the safe-houses perk? */
    public static boolean trusted(ServerPlayer p) {
        return BlackPath.perk(p, PERK);
    }

    /** Test-observable: was the player seen in a safe house within the last 40 ticks? */
    public static boolean sheltered(Player p) {
        Long seen = SEEN.get(p.getUUID());
        // Within 40 ticks counts as inside, so a player stepping out stays sheltered for about two
        // seconds at 20 ticks per second.
        return seen != null && p.level().getGameTime() - seen <= 40;
    }

    /**
     * The server-side watcher: inside a safe house the player is sheltered and the hunt stands down;
     * stepping out ends the shelter.
     */
    static boolean shelter(ServerPlayer p, ServerLevel level) {
        // Read before SEEN is updated, so it tells whether this tick is an entry.
        boolean was = sheltered(p);
        if (!trusted(p) || !at(level, p.blockPosition())) {
            if (!was && SEEN.containsKey(p.getUUID())) {
                // The entry is removed only once the grace window has run out, so a step outside
                // keeps the shelter for about two seconds.
                SEEN.remove(p.getUUID());
                p.sendSystemMessage(
                        Component.translatable("murimcraft.underworld.safe.out")
                                .withStyle(ChatFormatting.DARK_GRAY),
                        true);
            }
            return false;
        }
        long now = level.getGameTime();
        SEEN.put(p.getUUID(), now);
        // Guards stay cooled off for the configured time past the last moment seen inside.
        Guards.coolOff(p, now + CrimeRules.get(level.registryAccess()).underworld().safeHouse().coolTicks());
        if (!was) {
            // On entering, the chase ends and warriors hunting the player stand down.
            Pursuit.forget(p.getUUID());
            for (var v : level.getEntitiesOfClass(SectVillager.class,
                    p.getBoundingBox().inflate(48.0),
                    c -> c.getTarget() == p && c.isWarrior() && !Hunters.member(c))) {
                v.setTarget(null);
                v.getNavigation().stop();
            }
            // A hunter party loses the player too.
            Hunters.Party party = Hunters.of(p);
            if (party != null) {
                Hunters.lose(party, p);
            }
            p.sendSystemMessage(
                            Component.translatable("murimcraft.underworld.safe.in")
                                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return true;
    }

    static void forget(UUID player) {
        SEEN.remove(player);
    }

    static void clear() {
        SEEN.clear();
    }
}
