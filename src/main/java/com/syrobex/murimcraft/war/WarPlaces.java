/*
 * Gathers the named places that war text can refer to: each holding in the realm ledger that has a
 * name, plus two fixed sites whose positions come from the overworld seed. A shared set of names
 * makes the first holding with a given name win, and a fixed site is skipped if a holding already
 * uses its name. near sorts a copy of that list by distance to a point and keeps at most 64.
 */
package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.strategy.StrategySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Named places for war text: every named holding in the realm ledger,
 * plus the palace and the alliance hall.
 */
public final class WarPlaces {

    private WarPlaces() {}

    /**
     * Places nearest to the given point first, capped at 64.
     */
    public static List<PlaceText.Place> near(MinecraftServer server, int x, int z) {
        List<PlaceText.Place> all = new ArrayList<>(all(server));
        // Squared distance ranks places the same as true distance, so no square root is taken.
        all.sort(Comparator.comparingDouble(p ->
                Math.pow(p.x() - (double) x, 2) + Math.pow(p.z() - (double) z, 2)));
        // When there are 64 or fewer places the whole sorted list is copied; otherwise only the
        // nearest 64 are kept. The result is unmodifiable.
        return List.copyOf(all.size() <= 64 ? all : all.subList(0, 64));
    }

    public static List<PlaceText.Place> all(MinecraftServer server) {
        List<PlaceText.Place> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Holding h : RealmLedger.get(server).holdings()) {
            // Null or blank names are skipped, and seen.add returns false for a repeated name, so
            // only the first holding with that name is kept.
            if (h.name != null && !h.name.isBlank() && seen.add(h.name)) {
                all.add(new PlaceText.Place(h.name, h.x, h.z));
            }
        }
        long seed = server.overworld().getSeed();
        StrategySites.Point palace = StrategySites.palace(seed);
        if (seen.add("Divine Mountain Palace")) {
            all.add(new PlaceText.Place("Divine Mountain Palace", palace.x(), palace.z()));
        }
        StrategySites.Point hall = StrategySites.allianceHall(seed);
        if (seen.add("Alliance Hall")) {
            all.add(new PlaceText.Place("Alliance Hall", hall.x(), hall.z()));
        }
        return all;
    }
}
