/*
 * Decides whether a settlement has a rumour source, meaning a tavern keeper or a villager tagged
 * as beggar, and sums intel points from extra sources registered at runtime.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

public final class IntelSources {
    public static final String BEGGAR = "murimcraft.beggar";

    /**
     * Copy-on-write lets sources be registered while extra iterates; a source registered twice is
     * counted twice.
     */
    private static final List<Source> EXTRA = new CopyOnWriteArrayList<>();

    private IntelSources() {
    }

    public static void register(Source source) {
        EXTRA.add(source);
    }

    public static boolean rumourNearby(ServerLevel level, SettlementSite site) {
        for (SectVillager villager : LifeActors.residents(level, site)) {
            if (villager.isAlive() && (villager.profession() == VillageProfession.TAVERN_KEEPER
                    || villager.entityTags().contains(BEGGAR))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as rumourNearby for one villager, without the alive check.
     */
    public static boolean rumour(SectVillager villager) {
        return villager.profession() == VillageProfession.TAVERN_KEEPER
                || villager.entityTags().contains(BEGGAR);
    }

    public static int extra(ServerLevel level, EventState state) {
        int total = 0;
        for (Source source : EXTRA) {
            // Negative results are clamped to 0, so one source cannot cancel others.
            total += Math.max(0, source.gather(level, state));
        }
        return total;
    }

    @FunctionalInterface
    public interface Source {
        int gather(ServerLevel level, EventState state);
    }
}
