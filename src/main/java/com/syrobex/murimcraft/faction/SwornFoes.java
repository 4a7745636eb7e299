package com.syrobex.murimcraft.faction;

import com.syrobex.murimcraft.data.Faction;
import com.syrobex.murimcraft.tang.TangRivals;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Decides which Sects are enemies: those at active war, those in a feud, and
 * those whose factions' relation is at or below {@link #HOSTILE_RELATION},
 * unless a truce holds between them.
 */
public final class SwornFoes {
    /** Relation at or below which two factions count as hostile. */
    public static final float HOSTILE_RELATION = -0.5f;

    private SwornFoes() {}

    /**
     * Should this villager fight the target? Only when both are living warrior
     * {@link SectVillager}s whose Sects are foes.
     */
    public static boolean engage(SectVillager self, LivingEntity target) {
        if (target instanceof SectVillager other && other != self
                && self.isWarrior() && other.isWarrior() && other.isAlive()
                && self.level() instanceof ServerLevel level) {
            Identifier a = self.sect();
            Identifier b = other.sect();
            // A villager without a Sect never engages anyone.
            return a != null && b != null && foes(level, a, b);
        }
        return false;
    }

    /**
     * Are these two Sects enemies? Never the same or allied Sects; then active
     * war, truce, feud and faction relation are checked in that order.
     */
    public static boolean foes(ServerLevel level, Identifier a, Identifier b) {
        // The allied check comes first, so war or a feud between two Alliance members never makes
        // them foes.
        if (a.equals(b) || Factions.allied(a, b)) return false;
        WarState war = WarLedger.get(level.getServer()).state();
        // Each side includes the Alliance a Sect belongs to.
        List<Identifier> as = sides(a);
        List<Identifier> bs = sides(b);
        for (Identifier x : as) for (Identifier y : bs) {
            // Because of sides(), a war declared against the Alliance as a whole reaches every
            // member Sect.
            if (war.activeBetween(x, y).isPresent()) return true;
        }
        // A truce between any of the sides outranks feuds and relations.
        for (Identifier x : as) for (Identifier y : bs) {
            // War is checked first, so an active war still counts even while a truce holds.
            if (war.truce(x, y) > 0) return false;
        }
        if (TangRivals.feud(a, b)) return true;
        // Relations only count between two different factions.
        RegistryAccess access = level.registryAccess();
        Optional<Identifier> fa = Factions.ofSect(access, a);
        Optional<Identifier> fb = Factions.ofSect(access, b);
        // Two Sects in the same faction, or a Sect with no faction, are never foes on relation
        // alone.
        if (fa.isEmpty() || fb.isEmpty() || fa.get().equals(fb.get())) return false;
        var all = Factions.all(access);
        // Either direction is enough, so a relation that points one way only still makes both
        // Sects foes.
        return relation(all, fa.get(), fb.get()) <= HOSTILE_RELATION
                || relation(all, fb.get(), fa.get()) <= HOSTILE_RELATION;
    }

    /** A sect and, when it belongs to the Alliance, the Alliance as well. */
    private static List<Identifier> sides(Identifier sect) {
        return MurimAlliance.of(sect)
                .filter(al -> !al.equals(sect))
                .map(al -> List.of(sect, al))
                .orElse(List.of(sect));
    }

    private static float relation(Map<Identifier, Faction> all, Identifier from, Identifier to) {
        Faction f = all.get(from);
        return f == null ? 0f : f.relations().getOrDefault(to, 0f);
    }
}
