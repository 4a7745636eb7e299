/*
 * Measures a player against the lord seat's bars and reports which ones are unmet. The ground
 * under the player is classified first by the Kaifeng layout, then by the city index. That
 * classification picks the faction whose standing counts. Guild ranks, ledger breadth, income days
 * and realm are gathered into a LordSeat.Merit, while the datapack's Own numbers become
 * LordSeat.Bars. The two meet in LordSeat.gaps.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.realm.quest.Employer;
import com.syrobex.murimcraft.realm.quest.EmployerStanding;
import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.KaifengLayout;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The offer behind the lord seat: measures the player against the
 * seat's bars, read from the player's standings and the ledger.
 */
public final class LordOffer {

    /**
     * The seven guilds whose rank counts toward the seat's guild bar in merit. An id with no
     * registered employer is skipped there.
     */
    static final List<Identifier> GUILDS = List.of(
            LivingPerks.GUILD,
            LivingPerks.YAMEN,
            LivingPerks.ESCORT,
            LivingPerks.BEGGARS,
            Identifier.fromNamespaceAndPath("murimcraft", "justice_hall"),
            Identifier.fromNamespaceAndPath("murimcraft", "blood_pavilion"),
            Identifier.fromNamespaceAndPath("murimcraft", "black_path"));

    private LordOffer() {}

    /** The faction the ground under the player belongs to; outside any
     *  city it is the demonic one. */
    public static Identifier faction(ServerPlayer player) {
        // A level that is not a ServerLevel skips both city checks and falls to the demonic
        // default.
        if (player.level() instanceof ServerLevel level) {
            // The Kaifeng layout is tested first, so a spot inside it is righteous whatever the
            // city index would report.
            if (KaifengLayout.inCity(level.getSeed(),
                    player.getBlockX(), player.getBlockZ())) {
                return Factions.RIGHTEOUS;
            }
            CityIndex.Hit city = CityIndex.at(level,
                    player.getBlockX(), player.getBlockZ());
            if (city != null) {
                // Cult-style cities belong to the demonic faction; every other style is righteous.
                return city.style() == CityStyle.CULT
                        ? Factions.DEMONIC : Factions.RIGHTEOUS;
            }
        }
        return Factions.DEMONIC;
    }

    /** The sect the ground under the player belongs to. */
    public static Identifier sect(ServerPlayer player) {
        // Follows the same order as faction: the Kaifeng layout, then the city index, then the
        // heavenly demon fallback.
        if (player.level() instanceof ServerLevel level) {
            if (KaifengLayout.inCity(level.getSeed(),
                    player.getBlockX(), player.getBlockZ())) {
                return MurimAlliance.ID;
            }
            CityIndex.Hit city = CityIndex.at(level,
                    player.getBlockX(), player.getBlockZ());
            if (city != null) {
                if (city.style() == CityStyle.CULT) {
                    return Identifier.fromNamespaceAndPath(
                            "murimcraft", "heavenly_demon");
                }
                // A non-cult city's sect is chosen by the city's dx and dz through CityStyle.sect.
                return CityStyle.sect(city.dx(), city.dz());
            }
        }
        return Identifier.fromNamespaceAndPath(
                "murimcraft", "heavenly_demon");
    }

    /** The bars as datapack numbers. */
    public static LordSeat.Bars bars(LivingRules rules) {
        LivingRules.Own own = rules.own();
        // The faction bar is the lower bound of the REVERED tier. The jobs bar is the full mask,
        // so every JobKind must have been worked. The other four bars come from the datapack.
        return new LordSeat.Bars(Standing.Tier.REVERED.from, own.guilds(),
                own.incomeDays(), LordSeat.JOBS, own.quests(), own.realm());
    }

    /** The player's current measurement against the seat. */
    public static LordSeat.Merit merit(ServerPlayer player, String city) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        // Without rules, a guild counts once its rank reaches 2.
        int guildRank = rules == null ? 2 : rules.own().guildRank();
        EmployerStanding standing = EmployerStanding.get(player);
        int good = 0;
        for (Identifier id : GUILDS) {
            Employer guild = Employer.of(player.level().registryAccess(), id)
                    .orElse(null);
            // A guild counts only when its employer resolves and the player's rank there reaches
            // guildRank. With guildRank 2, ranks 2 and 3 count and rank 1 does not.
            if (guild != null && guild.rank(standing.of(id)) >= guildRank) {
                good++;
            }
        }
        // Income days are looked up by the UUID string and breadth by the UUID; both are scoped to
        // the named city.
        LivingLedger ledger = LivingBook.get(player.level().getServer())
                .ledger();
        LivingLedger.Breadth breadth = ledger.breadth(player.getUUID(), city);
        // The faction score is the player's standing with whichever faction owns the ground
        // underfoot, so the same player can measure differently in different cities.
        return new LordSeat.Merit(Factions.get(player).get(faction(player)),
                good,
                ledger.incomeDays(player.getUUID().toString(), city),
                breadth.jobs(),
                breadth.guilds().size(),
                breadth.threat(),
                breadth.elders(),
                MurimAttachments.get(player).realm());
    }

    /** Every bar the player hasn't reached. Without the rules every bar
     *  counts as unmet. */
    public static List<LordSeat.Gap> gaps(ServerPlayer player, String city) {
        LivingRules rules = LivingRules.get(player.level().registryAccess());
        // Without rules every Gap is returned, even though merit alone could still be measured
        // with its fallback rank.
        if (rules == null) return List.of(LordSeat.Gap.values());
        return LordSeat.gaps(merit(player, city), bars(rules));
    }
}
