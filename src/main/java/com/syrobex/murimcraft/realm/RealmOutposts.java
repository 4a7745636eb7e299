package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.war.WarSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * World-outposts: an outpost is a {@link Holding} of tier {@code OUTPOST} pinned to a
 * world position. {@link RealmReach} decides where one may stand and what it costs in taels.
 */
public final class RealmOutposts {

    private RealmOutposts() {}

    public enum Result {
        OK, NO_REALM, NO_SEAT, OFF_MAP, TOO_FAR, TOO_CLOSE, ENEMY_LAND, NO_TAELS, RANK
    }

    /** A flag wherever {@link #where} and the founding look: faction + world site. */
    public record Place(String faction, int x, int z) {}

    public record Founded(Result result, Holding holding, long price) {}

    /**
     * A site is foundable iff it is on the map, within reach of the governing seat, clear
     * of every standing holding by the outpost spacing, and not on another faction's ground.
     */
    public static Result where(String faction, int x, int z, List<Place> places, Place seat,
                               RealmReach.Rules reach, int territory) {
        if (!WarSurface.inWorld(WarSurface.cellOf(x), WarSurface.cellOf(z))) return Result.OFF_MAP;
        if (seat == null) return Result.NO_SEAT;
        // Reach is measured as straight-line distance from the governing seat, not per axis, so a
        // site 300 east and 400 north of the seat is 500 blocks away.
        if (Math.hypot(x - seat.x(), z - seat.z()) > reach.maxWorldBlocks()) return Result.TOO_FAR;
        // Distances are compared squared to avoid a square root per holding; the spacing is
        // widened to double before multiplying so large spacings cannot overflow int.
        double spacing2 = (double) reach.outpostSpacing() * reach.outpostSpacing();
        double nearest = Double.MAX_VALUE;
        Place near = null;
        for (Place p : places) {
            double dx = p.x() - x, dz = p.z() - z, d2 = dx * dx + dz * dz;
            // Any holding inside the spacing blocks the site, whatever its faction, and the loop
            // stops at the first one found.
            if (d2 < spacing2) return Result.TOO_CLOSE;
            if (d2 < nearest) {
                nearest = d2;
                near = p;
            }
        }
        // the nearest flag being foreign and within its territory radius makes this enemy land
        if (near != null && !near.faction().equals(faction) && nearest <= (double) territory * territory) {
            return Result.ENEMY_LAND;
        }
        return Result.OK;
    }

    /** The standing holdings as places, for {@link #where}. */
    static List<Place> places(List<Holding> holdings) {
        List<Place> out = new ArrayList<>(holdings.size());
        for (Holding h : holdings) out.add(new Place(h.faction, h.x, h.z));
        return out;
    }

    /** What the faction's next outpost costs, given the outposts it already holds. */
    public static long price(RealmLedger ledger, String faction) {
        return RealmReach.outpostPrice(RealmReach.outposts(ledger.holdings(), faction),
                RealmReach.rules(faction));
    }

    /** Establish an outpost, working on the ledger alone. */
    public static Founded found(RealmLedger ledger, String faction, int x, int z, long seed) {
        Optional<RealmFaction> f = RealmFactions.get(faction);
        if (f.isEmpty() || !ledger.isFounded(faction)) {
            return new Founded(Result.NO_REALM, null, 0);
        }
        RealmReach.Rules reach = RealmReach.rules(faction);
        List<Holding> all = ledger.holdings();
        // The seat is the governor chosen for this site, so reach is checked against that governor
        // and not necessarily the realm's capital.
        Holding seat = RealmReach.governor(RealmReach.governors(all, faction), x, z);
        // The price is worked out before validation so that every failure after this point can
        // still report it.
        long price = RealmReach.outpostPrice(RealmReach.outposts(all, faction), reach);
        Result r = where(faction, x, z, places(all), seat == null ? null
                        : new Place(faction, seat.x, seat.z), reach,
                f.get().rules().army().march().territoryRadius());
        HoldingId id = HoldingId.overworld(x, z);
        // A holding already at this exact id means a flag on the site, which is reported as too
        // close even when the spacing check passed.
        if (r == Result.OK && ledger.holding(id).isPresent()) r = Result.TOO_CLOSE; // one flag per site
        if (r != Result.OK) return new Founded(r, null, price);
        RealmRules rules = f.get().rules();
        // Taels are spent in thousandths, so a price of 5 takes 5000 from the treasury; on a
        // failed spend nothing is added to the ledger.
        if (!ledger.treasury(faction, rules).spendTaels(price * 1000L)) {
            return new Founded(Result.NO_TAELS, null, price);
        }
        Holding h = new Holding(id, HoldingNames.name(f.get().names(), seed, id,
                HoldingTier.OUTPOST, ledger.names()), HoldingTier.OUTPOST, x, z, faction);
        RealmRules.Tier t = rules.tier(HoldingTier.OUTPOST);
        h.population = t.population();
        h.loyalty = t.loyalty();
        // An outpost is confirmed at once, so other factions see it on their overview right away.
        h.confirmed = true;
        ledger.add(h);
        ledger.note("The " + Realm.factionName(faction) + " founded the outpost " + h.name
                + " for " + price + " taels.");
        return new Founded(Result.OK, h, price);
    }

    /** As above on the server's ledger, then the totem at the flag and the camp seen to.
     *  A failed founding touches no world state. */
    public static Founded found(MinecraftServer server, String faction, int x, int z) {
        // The world seed feeds the name, so the same site in the same world gets the same name.
        Founded out = found(Realm.found(server), faction, x, z, server.overworld().getSeed());
        if (out.result() == Result.OK) {
            // The totem is only ensured when the chunk is already loaded; getChunkNow does not
            // load or generate one.
            LevelChunk chunk = server.overworld().getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk != null) HoldingTotems.ensure(server.overworld(), Realm.found(server), chunk);
            // The camp is owed even under game tests, where only its placement is skipped.
            RealmCamps.owe(server, out.holding());
            // no camp entities are placed while running game tests
            if (!(server instanceof GameTestServer)) {
                RealmCamps.place(server.overworld(), Realm.found(server), out.holding());
            }
        }
        return out;
    }

    /** Found on a player's order for their realm. Rank-gated, and named in the chronicle. */
    public static Founded byPlayer(ServerPlayer player, int x, int z) {
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) return new Founded(Result.NO_REALM, null, 0);
        String faction = realm.get();
        MinecraftServer server = player.level().getServer();
        if (!RealmGovernance.atLeast(player, faction,
                RealmFactions.rules(faction).governanceRank(HoldingTier.OUTPOST))) {
            // A rank refusal still carries the price so the message can show what the outpost
            // would cost.
            return new Founded(Result.RANK, null, price(Realm.found(server), faction));
        }
        Founded out = found(server, faction, x, z);
        if (out.result() == Result.OK) Realm.found(server).note(player.getGameProfile().name()
                + " gave the order to found " + out.holding().name + ".");
        return out;
    }

    /** The command's answer, translated per result with the figures that result needs. */
    public static Component message(Founded f, String faction) {
        // The translation key is the result name in lower case, so every Result constant needs a
        // matching entry, for example murimcraft.realm.outpost.too_far.
        String key = "murimcraft.realm.outpost." + f.result().name().toLowerCase(Locale.ROOT);
        RealmReach.Rules reach = RealmReach.rules(faction);
        return switch (f.result()) {
            case OK -> Component.translatable(key, f.holding().name, f.price());
            case TOO_FAR -> Component.translatable(key, reach.maxWorldBlocks());
            case TOO_CLOSE -> Component.translatable(key, reach.outpostSpacing());
            case NO_TAELS, RANK -> Component.translatable(key, f.price());
            default -> Component.translatable(key);
        };
    }
}
