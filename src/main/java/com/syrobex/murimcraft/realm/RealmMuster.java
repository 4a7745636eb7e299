package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.war.WarSurface;

import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * Picks the holding a faction musters at on the war map.
 *
 * Confirmed holdings come before unconfirmed ones. With an enemy cell the
 * holding nearest to it wins; without one the highest tier wins. Ties are
 * broken by the holding key's hash so the choice stays stable.
 */
public final class RealmMuster {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private RealmMuster() {}

    /**
     * The war-map cell of the faction's muster holding, or null when the
     * faction is unknown or holds nothing.
     */
    public static int @Nullable [] cell(MinecraftServer server, String faction, int @Nullable [] enemy) {
        Holding best = best(server, faction, enemy);
        if (best == null) {
            return null;
        }
        return new int [] {WarSurface.cellOf(best.x), WarSurface.cellOf(best.z)};
    }

    /**
     * The faction's muster holding in block coordinates rather than war-map cells, or null when
     * the faction is unknown or holds nothing.
     */
    public static int @Nullable [] block(MinecraftServer server, String faction, int @Nullable [] enemy) {
        Holding best = best(server, faction, enemy);
        if (best == null) {
            return null;
        }
        return new int [] {best.x, best.z};
    }

    private static @Nullable Holding best(MinecraftServer server, String faction, int @Nullable [] enemy) {
        // An unknown faction yields null before any holding is looked at.
        if (RealmFactions.get(faction).isEmpty()) {
            return null;
        }
        Holding best = null;
        // The starting key is above any real key, so the first matching holding is always taken.
        long bestKey = Long.MAX_VALUE;
        for (Holding h : RealmLedger.get(server).holdings()) {
            if (!h.faction().equals(faction)) {
                continue;
            }
            long distance;
            if (enemy != null) {
                distance = Math.max(
                        Math.abs(WarSurface.cellOf(h.x) - enemy[0]),
                        Math.abs(WarSurface.cellOf(h.z) - enemy[1]));
            } else {
                // Reversed tier ordinal, so a higher tier gives a smaller figure. With five tiers
                // the top tier scores 1 and the lowest scores 5.
                distance = HoldingTier.values().length - h.tier.ordinal();
            }
            // Unconfirmed first in the high bits, then distance, then an 8-bit hash tiebreak.
            long key = (h.confirmed ? 0L : 1L << 40) + (distance << 8)
                    + Math.floorMod(h.id.key().hashCode(), 256);
            // A strict comparison keeps the holding seen first when two keys are equal.
            if (key < bestKey) {
                bestKey = key;
                best = h;
            }
        }
        return best;
    }
}
