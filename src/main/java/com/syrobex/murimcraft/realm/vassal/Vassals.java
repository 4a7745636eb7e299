package com.syrobex.murimcraft.realm.vassal;

import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingId;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmAbsence;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmEconomy;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmMarch;
import com.syrobex.murimcraft.realm.RealmOutlook;
import com.syrobex.murimcraft.realm.Treasury;
import com.syrobex.murimcraft.realm.ai.RealmAi;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.network.RoadNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * The vassal sects sworn to each faction. Strategy sites near a faction's
 * holdings swear fealty and pay a daily tribute; their loyalty moves with
 * the overlord's power, pay and losses, and a vassal whose loyalty breaks
 * rises in rebellion, stops paying and raids the nearest holding until an
 * overlord army puts it down.
 */
public final class Vassals {
    private Vassals() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Find the vassal sites in an area and swear them to a faction. A site
     * already owned or already sworn is left alone, as is one beyond reach
     * of the faction's nearest holding. Returns how many swore.
     */
    public static int discover(MinecraftServer server, RealmLedger ledger,
                               String faction, StrategySites.Area area, StrategySites.Builds builds) {
        // Vassals are never sworn on a game-test server, so discovery leaves test worlds untouched
        // and reports zero.
        if (server instanceof GameTestServer) return 0;
        VassalRules r = VassalRules.of(faction);
        // A faction whose rules list no candidate sets can never gain vassals, so the world scan
        // is skipped entirely.
        if (r.candidates().isEmpty()) return 0;

        VassalBook book = VassalBook.get(server);
        long seed = server.overworld().getSeed();
        long today = ledger.lastDay();
        int sworn = 0;
        // The per-set counts feed only the log line; a linked map keeps the sets in candidate
        // order.
        Map<String, Integer> bySet = new LinkedHashMap<>();

        for (VassalRules.Candidate c : r.candidates()) {
            for (StrategySites.Point p : StrategySites.sitesIn(c.set(), seed, area, builds)) {
                // An empty result means the site was refused by one of swear's rules, so it is
                // neither counted nor logged.
                if (swear(book, ledger, faction, c, p.x(), p.z(), seed, today).isEmpty()) continue;
                sworn++;
                bySet.merge(c.set(), 1, Integer::sum);
            }
        }
        if (sworn > 0) {
            ledger.note(sworn + (sworn == 1 ? " minor sect swore" : " minor sects swore")
                + " fealty to the " + Realm.factionName(faction) + ".");
            LOGGER.info("Realm: {} vassal sites swore to {} in {}: {}", sworn, faction, area, bySet);
        }
        return sworn;
    }

    /**
     * Take one site as the faction's vassal, or do nothing and say nothing.
     */
    public static Optional<Vassal> swear(VassalBook book, RealmLedger ledger,
                                         String faction, VassalRules.Candidate c, int x, int z,
                                         long seed, long day) {
        VassalRules r = VassalRules.of(faction);
        String key = HoldingId.overworld(x, z).key();
        // A site is keyed by its overworld coordinates, the same key holdings use, so one spot can
        // be either a holding or a vassal but never both, and never sworn twice.
        if (book.has(key) || ledger.holdingByKey(key).isPresent()) return Optional.empty();

        // Villages in road-network region 1 are not taken as vassals.
        if (c.set().equals("minecraft:villages")) {
            if (RoadNetwork.region(seed, x, z) == 1) return Optional.empty();
        }

        Holding near = nearest(ledger, faction, x, z);
        // With no holding the faction has nothing to measure reach from, so a faction without
        // holdings swears nothing.
        if (near == null || distance(near, x, z) > r.reach()) return Optional.empty();

        Vassal v = new Vassal(key, c.set(), c.sect(),
            String.format(Locale.ROOT, c.name(), near.name),
            faction, x, z, c.strength(), c.tribute(), r.startLoyalty());
        v.since = day;
        book.add(v);
        return Optional.of(v);
    }

    /** The night's tribute, and who rose, who bent the knee, who was put down. */
    public record Report(Map<String, Long> tributeMilli, List<Vassal> rose, List<Vassal> submitted,
                         List<Vassal> suppressed) {
        /** Tribute received from a faction's vassals, in milli-taels. */
        public long tribute(String faction) {
            return tributeMilli.getOrDefault(faction, 0L);
        }
    }

    /**
     * Resolve the day for every vassal sect, credit the tribute to the
     * absence tracker, and let AI overlords answer any rebels.
     */
    public static Report daily(MinecraftServer server, RealmLedger ledger, RealmEconomy.Report economy, long day) {
        VassalBook book = VassalBook.get(server);
        // With no vassals at all the day is skipped, so neither the absence tracker nor the AI
        // response runs and nothing is marked dirty.
        if (book.vassals.isEmpty()) return new Report(Map.of(), List.of(), List.of(), List.of());
        Report report = day(ledger, book, economy, day);
        RealmAbsence.get(server).tribute(report.tributeMilli());
        // The AI answer runs after the day is resolved, so it sees rebels that rose tonight and
        // skips those already put down.
        if (!RealmAi.pausedForTest) respond(server, ledger, book, day);
        return report;
    }

    /** The simulation, with no command-source dependency so a test can run a week. */
    public static Report day(RealmLedger ledger, VassalBook book, RealmEconomy.Report economy, long day) {
        // Grouping by overlord lets power, pay state, losses and treasury be worked out once per
        // faction rather than once per vassal.
        Map<String, List<Vassal>> byOverlord = new LinkedHashMap<>();
        for (Vassal v : book.vassals.values())
            byOverlord.computeIfAbsent(v.overlord, f -> new ArrayList<>()).add(v);

        Map<String, Long> tribute = new LinkedHashMap<>();
        List<Vassal> rose = new ArrayList<>();
        List<Vassal> submitted = new ArrayList<>();
        List<Vassal> suppressed = new ArrayList<>();

        for (var entry : byOverlord.entrySet()) {
            String f = entry.getKey();
            VassalRules r = VassalRules.of(f);
            long power = power(ledger, f, r);
            // Either unpaid upkeep or an unpaid army counts as the vassals
            // going unpaid.
            boolean unpaid = false;
            // Without an economy report the vassals are treated as paid, which lets a test run
            // days without an economy.
            if (economy != null) {
                RealmEconomy.FactionDay fd = economy.of(f);
                unpaid = fd.unpaidMilli() > 0 || fd.army().unpaid();
            }
            // Losses are taken here, so each recorded loss weighs on loyalty for one day only; the
            // forecast reads them without taking them.
            int losses = book.takeLosses(f);
            Treasury t = ledger.treasury(f, RealmFactions.rules(f));

            long paid = 0;
            int paying = 0;
            List<String> raided = new ArrayList<>();

            for (Vassal v : entry.getValue()) {
                // A rebel is put down first if an overlord army can suppress it.
                if (v.rebel) {
                    String by = suppressor(ledger, v, r);
                    if (by != null) {
                        putDown(ledger, v, r, day, by);
                        suppressed.add(v);
                    }
                }

                VassalMath.Day d = VassalMath.day(power, v.strength, v.rate, v.rebel, unpaid, losses, r);
                // The delta passes through apply, which keeps loyalty in the range VassalMath
                // allows.
                v.loyalty = VassalMath.apply(v.loyalty, d.delta());
                v.why = d.why();

                switch (VassalMath.status(v.rebel, v.loyalty, r)) {
                    case ROSE -> {
                        v.rebel = true;
                        v.since = day;
                        rose.add(v);
                        ledger.note("Day " + day + ": " + v.name + " rose against the "
                            + Realm.factionName(f) + " (" + d.why() + "; loyalty " + v.loyalty + ").");
                    }
                    case SUBMITTED -> {
                        v.rebel = false;
                        v.since = day;
                        submitted.add(v);
                        ledger.note("Day " + day + ": " + v.name + " bent the knee to the "
                            + Realm.factionName(f) + " again (loyalty " + v.loyalty + ").");
                    }
                    default -> {}
                }

                // Tribute is reckoned after the status change, so a sect that rose tonight pays
                // nothing and may raid at once, while one that submitted pays today.
                v.paidMilli = VassalMath.tributeMilli(v.tribute, v.rate, v.rebel, r);
                if (v.paidMilli > 0) {
                    t.addTaels(v.paidMilli);
                    paid += v.paidMilli;
                    paying++;
                } else if (v.rebel) {
                    Holding target = nearest(ledger, f, v.x, v.z);
                    if (target != null && distance(target, v.x, v.z) <= r.reach()) {
                        target.shaken(r.raidLoyalty());
                        // Raid losses are set in whole taels and the treasury works in
                        // milli-taels, so 3 taels becomes 3000.
                        t.payTaels(r.raidTaels() * 1000L);
                        raided.add(target.name);
                    }
                }
            }
            tribute.put(f, paid);

            // Every vassal that did not pay counts here, including loyal ones whose tribute came
            // to zero, so the line can appear with no rebel at all.
            int rebels = entry.getValue().size() - paying;
            if (paying > 0 || rebels > 0) {
                var line = new StringBuilder("Day ").append(day).append(": ");
                if (paying == 0) line.append("no vassal sect paid the ").append(Realm.factionName(f))
                    .append(" tribute");
                else line.append(paying).append(paying == 1 ? " vassal sect paid the " : " vassal sects paid the ")
                    .append(Realm.factionName(f)).append(' ').append(RealmEconomy.taels(paid)).append(" taels in tribute");
                if (!raided.isEmpty()) line.append("; rebels raided ").append(String.join(", ", raided));
                ledger.note(line.append('.').toString());
            }
        }

        // Both stores are marked dirty even when nothing changed, since loyalty and reasons were
        // rewritten for every vassal.
        book.setDirty();
        ledger.setDirty();
        // The report holds copies, so later changes to the working lists cannot leak into it; the
        // vassals inside are still the live objects.
        return new Report(Map.copyOf(tribute), List.copyOf(rose), List.copyOf(submitted), List.copyOf(suppressed));
    }

    /**
     * The tribute an overlord can expect from its vassals on the next day,
     * projected by running the day's rules without touching the treasury,
     * the book or the holdings. Raids show as negative flows and as the
     * loyalty each targeted holding would lose.
     */
    public static RealmOutlook.Tribute forecast(RealmLedger ledger, VassalBook book, String faction,
                                                boolean protectionUnpaid) {
        List<Vassal> mine = new ArrayList<>();
        for (Vassal v : book.vassals.values()) if (v.overlord.equals(faction)) mine.add(v);
        // A faction with no vassals gets the shared empty forecast rather than a fresh zero
        // record.
        if (mine.isEmpty()) return RealmOutlook.Tribute.NONE;

        VassalRules r = VassalRules.of(faction);
        long power = power(ledger, faction, r);
        // The losses are only read here, since taking them would wipe them before the real day
        // uses them.
        int losses = book.losses.getOrDefault(faction, 0);

        List<Long> flows = new ArrayList<>();
        Map<String, Integer> shaken = new LinkedHashMap<>();
        int paying = 0;
        int rebels = 0;
        for (Vassal v : mine) {
            // Rebel state and loyalty are copied into locals so the projection never changes the
            // vassal itself.
            boolean rebel = v.rebel;
            int loyalty = v.loyalty;
            // A rebel an overlord army would suppress is projected as put
            // down, at the suppressed loyalty.
            if (rebel && suppressor(ledger, v, r) != null) {
                rebel = false;
                loyalty = r.suppressedLoyalty();
            }
            VassalMath.Day d = VassalMath.day(power, v.strength, v.rate, rebel, protectionUnpaid, losses, r);
            loyalty = VassalMath.apply(loyalty, d.delta());
            switch (VassalMath.status(rebel, loyalty, r)) {
                case ROSE -> rebel = true;
                case SUBMITTED -> rebel = false;
                default -> {}
            }
            long paid = VassalMath.tributeMilli(v.tribute, v.rate, rebel, r);
            if (paid > 0) {
                flows.add(paid);
                paying++;
            } else if (rebel) {
                Holding target = nearest(ledger, faction, v.x, v.z);
                if (target != null && distance(target, v.x, v.z) <= r.reach()) {
                    // Raid loyalty is clamped at zero, so a negative rule value never shows as a
                    // gain; several raids on one holding add up.
                    shaken.merge(target.id.key(), Math.max(0, r.raidLoyalty()), Integer::sum);
                    // The raid is shown as a negative flow in milli-taels, matching the tribute
                    // flows.
                    flows.add(-r.raidTaels() * 1000L);
                }
            }
            // Rebels are counted after the projected status change, so a rebel expected to be put
            // down is not counted and one expected to rise is.
            if (rebel) rebels++;
        }
        return new RealmOutlook.Tribute(List.copyOf(flows), Map.copyOf(shaken), paying, rebels);
    }

    /**
     * A faction's war strength: holdings plus raised companies
     * (see {@link VassalMath#power}).
     */
    public static long power(RealmLedger ledger, String faction, VassalRules r) {
        List<HoldingTier> tiers = new ArrayList<>();
        List<Integer> garrisons = new ArrayList<>();
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            tiers.add(h.tier);
            garrisons.add(h.garrison());
        }
        List<Integer> men = new ArrayList<>();
        for (RealmArmy a : ledger.armies())
            if (a.faction.equals(faction)) men.add(a.size());
        return VassalMath.power(tiers, garrisons, men, r);
    }

    /**
     * The overlord army able to suppress a rebel vassal, named for the
     * ledger, or null. An idle army posted at the overlord holding nearest
     * the vassal counts as standing on it; any other army is judged by its
     * distance to the vassal.
     */
    private static String suppressor(RealmLedger ledger, Vassal v, VassalRules r) {
        Holding post = nearest(ledger, v.overlord, v.x, v.z);
        for (RealmArmy a : ledger.armies()) {
            if (!a.faction.equals(v.overlord)) continue;
            // A posted army must sit on the very holding nearest the rebel and have no order; a
            // marching army is measured from where it stands now.
            boolean posted = post != null && post.id.key().equals(a.at()) && a.order().isEmpty();
            double d = posted ? 0 : Math.hypot(a.x() - v.x, a.z() - v.z);
            // The first army that qualifies is named, in the ledger's army order, not the
            // strongest or the closest.
            if (VassalMath.suppresses(a.size(), d, v.strength, r)) return "army #" + a.id;
        }
        return null;
    }

    /** Bring a rebel back to heel at the suppressed loyalty and note who did it. */
    private static void putDown(RealmLedger ledger, Vassal v, VassalRules r, long day, String by) {
        v.rebel = false;
        // Suppression sets loyalty to a fixed level instead of adding to it, whatever the rebel's
        // loyalty was before.
        v.loyalty = r.suppressedLoyalty();
        v.since = day;
        v.why = "put down by " + by;
        ledger.note("Day " + day + ": " + v.name + " was brought to heel by the "
            + Realm.factionName(v.overlord) + "'s " + by + ".");
    }

    /**
     * An AI-governed overlord answers each rebel by marching its nearest
     * idle army strong enough to suppress it to the holding nearest the
     * rebel, unless an army is already there or on its way.
     */
    public static void respond(MinecraftServer server, RealmLedger ledger, VassalBook book, long day) {
        for (Vassal v : book.vassals.values()) {
            if (!v.rebel) continue;
            if (!RealmGovernance.governor(ledger, v.overlord, day).isAi()) continue;
            if (!RealmAi.rules(ledger, v.overlord).enabled()) continue;

            VassalRules r = VassalRules.of(v.overlord);
            Holding post = nearest(ledger, v.overlord, v.x, v.z);
            if (post == null) continue;

            RealmArmy pick = null;
            double best = Double.MAX_VALUE;
            boolean sent = false;
            for (RealmArmy a : ledger.armies()) {
                if (!a.faction.equals(v.overlord)) continue;
                // An army whose order ends at the post, or an idle one already at it, counts as
                // answering, so no second army is sent; the check comes before the idle test so
                // marching armies still count.
                if (post.id.key().equals(a.order().map(RealmMarch.Order::dest).orElse(a.at()))) {
                    sent = true;
                    break;
                }
                if (a.order().isPresent()) continue;
                // Too small to suppress this rebel.
                if (a.size() < v.strength * r.suppressRatio()) continue;
                // Distance is measured to the post, not to the rebel, because the post is where
                // the army is sent.
                double d = Math.hypot(a.x() - post.x, a.z() - post.z);
                if (d < best) {
                    best = d;
                    pick = a;
                }
            }
            if (sent || pick == null) continue;

            // If the march order is refused, nothing is noted and another try is made on the next
            // daily pass.
            if (RealmMarch.order(server, pick, post)) {
                ledger.note("Day " + day + ": the " + Realm.factionName(v.overlord)
                    + " sent army #" + pick.id + " to " + post.name
                    + " to put down " + v.name + ".");
            }
        }
    }

    /** Record a lost fight for the faction in the vassal book. */
    public static void lost(MinecraftServer server, String faction) {
        VassalBook.get(server).lost(faction);
    }

    /**
     * Put down the rebel at the given key, outside the daily pass.
     * Returns false when there is no rebel vassal at that key.
     */
    public static boolean suppress(MinecraftServer server, String key, String by) {
        VassalBook book = VassalBook.get(server);
        Vassal v = book.vassals.get(key);
        if (v == null || !v.rebel) return false;
        RealmLedger ledger = RealmLedger.get(server);
        // The put-down is dated on the ledger's last resolved day, as this runs outside the daily
        // pass.
        putDown(ledger, v, VassalRules.of(v.overlord), ledger.lastDay(), by);
        book.setDirty();
        return true;
    }

    /** The overlord's holding nearest this sect, or null. */
    public static Holding post(RealmLedger ledger, Vassal v) {
        return nearest(ledger, v.overlord, v.x, v.z);
    }

    public static Optional<Vassal> at(MinecraftServer server, int x, int z) {
        return VassalBook.get(server).get(HoldingId.overworld(x, z).key());
    }

    public static List<Vassal> rebels(MinecraftServer server, String faction) {
        List<Vassal> out = new ArrayList<>();
        for (Vassal v : VassalBook.get(server).of(faction)) if (v.rebel) out.add(v);
        return out;
    }

    /** Whether any of the faction's vassals of this sect is in rebellion. */
    public static boolean hostile(MinecraftServer server, String faction, String sect) {
        for (Vassal v : VassalBook.get(server).of(faction))
            if (v.rebel && v.sect.equals(sect)) return true;
        return false;
    }

    /** Direct setters that mark the book dirty. */
    public static void setRate(VassalBook book, Vassal v, VassalRules.Rate rate) {
        v.rate = rate;
        book.setDirty();
    }

    public static void setLoyalty(VassalBook book, Vassal v, int loyalty) {
        // Applying the value to zero runs it through the same range rule as daily changes, so a
        // value out of range is clamped rather than stored.
        v.loyalty = VassalMath.apply(0, loyalty);
        book.setDirty();
    }

    /** Readable board of a faction's vassal sects. */
    public static String summary(MinecraftServer server, RealmLedger ledger, String faction) {
        List<Vassal> list = VassalBook.get(server).of(faction);
        if (list.isEmpty()) return Realm.factionName(faction) + ": no vassal sects.";
        VassalRules r = VassalRules.of(faction);
        long power = power(ledger, faction, r);
        var out = new StringBuilder(Realm.factionName(faction)).append(": ").append(list.size())
            .append(list.size() == 1 ? " vassal sect" : " vassal sects")
            .append(", power ").append(power);
        int n = 0;
        for (Vassal v : list) {
            out.append("\n  ").append(++n).append(". ").append(v.name).append(" (").append(v.sect)
                .append(", ").append(v.strength).append(" men) ")
                .append(v.rebel ? "IN REBELLION since day " + v.since
                    : "loyal, " + v.rate.getSerializedName() + " tribute "
                        + RealmEconomy.taels(VassalMath.tributeMilli(v.tribute, v.rate, false, r)) + " taels a day")
                .append(", loyalty ").append(v.loyalty)
                .append(v.why.isEmpty() ? "" : " (" + v.why + ")");
        }
        return out.toString();
    }

    /** The nearest holding the faction owns, or null when it owns none. */
    static Holding nearest(RealmLedger ledger, String faction, int x, int z) {
        Holding best = null;
        double bestD = Double.MAX_VALUE;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            double d = distance(h, x, z);
            // On an exact tie the holding met first in the ledger wins, since only a strictly
            // smaller distance replaces it.
            if (d < bestD) {
                bestD = d;
                best = h;
            }
        }
        return best;
    }

    private static double distance(Holding h, int x, int z) {
        return Math.hypot(h.x - x, h.z - z);
    }
}
