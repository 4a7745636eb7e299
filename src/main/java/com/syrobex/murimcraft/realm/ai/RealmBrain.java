package com.syrobex.murimcraft.realm.ai;

import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.RealmArmies;
import com.syrobex.murimcraft.realm.RealmBuilds;
import com.syrobex.murimcraft.realm.RealmEconomy;
import com.syrobex.murimcraft.realm.RealmFarms;
import com.syrobex.murimcraft.realm.RealmOutposts;
import com.syrobex.murimcraft.war.CasusBelli;
import com.syrobex.murimcraft.war.HierarchyCommanderGate;
import com.syrobex.murimcraft.war.WarSize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The strategic pass of a kingdom AI.
 *
 * <p>{@link #decide} turns a {@link Snapshot} into {@link Intent}s: peace first, then a declaration
 * (a counter-declaration for an attacked ally before a new attack), then the orders for the armies
 * in the wars still running. {@link #build}, {@link #army} and {@link #expand} each pick one more
 * intent for building, recruiting and founding outposts.
 */
public final class RealmBrain {

    /** Range in blocks within which a target's sister holdings support it. */
    static final int SUPPORT_BLOCKS = 1500;
    /** A mine is bought only when the missing iron would take longer than this many days to dig. */
    static final int IRON_DAYS = 10;

    /** Blocks per side of a cell. */
    private static final int CELL = 64;
    /** Days within which an outpost must pay back its price. */
    static final int PAYBACK_DAYS = 60;

    private RealmBrain() {}

    /** Distance from the origin to the centre of the kingdom's own holdings, in blocks. */
    static double ownRadius(List<Snapshot.Site> own) {
        // Precondition: own is not empty. With no holdings the divisions give NaN.
        double x = 0;
        double z = 0;
        for (Snapshot.Site o : own) {
            x += o.x();
            z += o.z();
        }
        x /= own.size();
        z /= own.size();
        return Math.hypot(x, z);
    }

    /** A target's relative value to take. */
    static int value(HoldingTier tier) {
        return switch (tier) {
            case PALACE -> 10;
            case CITY -> 7;
            case TOWN -> 4;
            case VILLAGE -> 2;
            case OUTPOST -> 1;
        };
    }

    /** Whether the grace period is over and a strategic pass is due. */
    public static boolean strategicDue(Snapshot s, RealmAiRules r) {
        if (s.daysSeen() < r.graceDays()) return false;
        // Long.MIN_VALUE marks a kingdom that has never had a strategic pass; it is tested first
        // so the subtraction below cannot overflow.
        return s.lastStrategicDay() == Long.MIN_VALUE
                || s.day() - s.lastStrategicDay() >= r.strategicEveryDays();
    }

    /** The intents for one war-AI pass; {@code strategic} enables the declaration passes. */
    public static List<Intent> decide(Snapshot s, RealmAiRules r, long seed, boolean strategic) {
        return decide(s, r, seed, strategic, null);
    }

    /** One scored target, for the log. */
    public record Score(String name, double utility, double ratio) {
        public String line() {
            return name + String.format(java.util.Locale.ROOT, " u=%.2f ratio=%.1f", utility, ratio);
        }
    }

    /**
     * The same pass, also handing the top scored targets to {@code topScores} when one is given.
     */
    public static List<Intent> decide(Snapshot s, RealmAiRules r, long seed, boolean strategic,
                                      List<Score> topScores) {
        List<Intent> out = new ArrayList<>();
        Set<String> ended = new HashSet<>();
        peace(s, r, out, ended);
        if (strategic) {
            // Peace intents are sent before the declaration pass, so a war that has just reached
            // its goal does not count toward the war limit in the same way as one still running.
            for (Snapshot.WarView w : s.wars()) { // offensive wars whose goal site is still the foe's and affordable
                if (!ended.contains(w.id()) && w.attacker() && !w.goalKey().isEmpty()
                        && !w.goalHeld() && w.siteAffordable()) {
                    out.add(new Intent.Peace(w.id(), w.goalValue()));
                }
            }
            // An attacked ally is answered first; otherwise a new target is looked for.
            Intent counter = counter(s, r);
            // At most one declaration per strategic pass; an Idle takes its place when nothing is
            // declared.
            out.add(counter != null ? counter : attack(s, r, seed, topScores));
        }
        operate(s, r, out, ended);
        return out;
    }

    // ---- peace -----------------------------------------------------------------

    private static void peace(Snapshot s, RealmAiRules r, List<Intent> out, Set<String> ended) {
        RealmAiRules.Peace p = r.peace();
        for (Snapshot.WarView w : s.wars()) {
            Snapshot.PeaceView pv = null;
            // When several peace views share a war id, the last one found is used.
            for (Snapshot.PeaceView v : s.peace()) if (v.warId().equals(w.id())) pv = v;
            if (pv == null) continue;
            boolean worn = pv.exhaustion() >= p.exhaustion();

            for (Snapshot.Offer o : s.incoming()) {
                if (!o.warId().equals(w.id()) || ended.contains(w.id())) continue;
                // A white peace is judged here by score or exhaustion; other offer kinds carry
                // their own verdict in acceptable().
                boolean ok = o.kind().equals("white") ? pv.score() <= p.acceptWhiteBelow() || worn
                        : o.acceptable();
                if (ok) {
                    out.add(new Intent.AcceptPeace(w.id(), o.kind(), o.siteValue()));
                    // Marking the war ended keeps later offers for it from being accepted twice
                    // and stops operate from giving its army orders.
                    ended.add(w.id());
                }
            }
            if (ended.contains(w.id())) continue;

            boolean losing = pv.score() <= -p.losingScore() || worn;
            Long sent = s.offersSent().get(w.id());
            // Peace is proposed again only after offerEveryMinutes since the last offer; a war
            // with no recorded offer proposes at once.
            if (losing && (sent == null || s.nowMinute() - sent >= p.offerEveryMinutes())) {
                out.add(new Intent.ProposePeace(w.id(),
                        String.format(Locale.ROOT, "score %.1f, exhaustion %.0f", pv.score(), pv.exhaustion())));
            }
        }
    }

    // ---- counter (an attacked ally is called to at once) ------------------------

    /**
     * A small war on a foe of an attacked ally, against that foe's holding nearest to ours (palaces
     * excluded). Null when the grace period, the war limit, the treasury, the cooldown or the leader's
     * rank forbid it, or when no such foe can be declared on.
     */
    private static Intent counter(Snapshot s, RealmAiRules r) {
        if (s.attackedAllies().isEmpty() || s.own().isEmpty() || s.day() < 0) return null;
        if (s.daysSeen() < r.graceDays()) return null;
        int offensive = 0;
        Set<String> atWarWith = new HashSet<>();
        for (Snapshot.WarView w : s.wars()) {
            atWarWith.add(w.enemy());
            if (w.attacker()) offensive++;
        }
        if (offensive >= r.maxOffensiveWars()) return null;
        if (!affordable(s, r, WarSize.SMALL)) return null;
        // Long.MIN_VALUE means no declaration yet, so there is no cooldown to wait out.
        if (s.lastDeclareDay() != Long.MIN_VALUE
                && s.day() - s.lastDeclareDay() < r.cooldownDays()) return null;
        if (!HierarchyCommanderGate.INSTANCE.mayCommand(java.util.Optional.of(s.leaderRank()), WarSize.SMALL)) {
            return null;
        }
        // Foes in name order; the first one that can be declared on is answered.
        for (String foe : s.attackedAllies().stream().sorted().toList()) {
            if (atWarWith.contains(foe) || s.truceMinutes().getOrDefault(foe, 0) > 0) continue;
            Snapshot.Site best = null; // the foe's holding nearest to ours; ties go to the lower key
            double bestD = Double.MAX_VALUE;
            for (Snapshot.Site t : s.enemy()) {
                if (!t.faction().equals(foe) || t.tier() == HoldingTier.PALACE) continue;
                double d = nearestOwn(s.own(), t);
                // The best != null guard only matters on the first match, where bestD is still
                // MAX_VALUE.
                if (d < bestD || (d == bestD && best != null && t.key().compareTo(best.key()) < 0)) {
                    best = t;
                    bestD = d;
                }
            }
            if (best != null) {
                return new Intent.Declare(foe, best.key(), best.name(), WarSize.SMALL,
                        CasusBelli.CLAIM_SITE, s.leaderRank(), "counter-declaration for an attacked ally");
            }
        }
        return null;
    }

    // ---- war ---------------------------------------------------------------------

    private static Intent attack(Snapshot s, RealmAiRules r, long seed, List<Score> topScores) {
        if (!strategicDue(s, r)) {
            return new Intent.Idle("not due (day " + s.day() + ", seen " + s.daysSeen() + ")");
        }
        int offensive = 0;
        Set<String> atWarWith = new HashSet<>();
        for (Snapshot.WarView w : s.wars()) {
            atWarWith.add(w.enemy());
            if (w.attacker()) offensive++;
        }
        if (offensive >= r.maxOffensiveWars()) {
            return new Intent.Idle("already fighting " + offensive + " offensive war(s)");
        }
        if (s.lastDeclareDay() != Long.MIN_VALUE && s.day() - s.lastDeclareDay() < r.cooldownDays()) {
            return new Intent.Idle("cooling down after the last declaration");
        }
        if (s.taels() < r.reserveTaels()) {
            return new Intent.Idle("treasury " + s.taels() + " below the reserve " + r.reserveTaels());
        }
        if (!affordable(s, r, WarSize.SMALL)) {
            return new Intent.Idle("treasury " + s.taels() + " below the reserve " + r.reserveTaels()
                    + " plus the war chest " + s.economy().chest(WarSize.SMALL));
        }
        if (s.own().isEmpty()) return new Intent.Idle("no holding");
        double own = 0;
        for (Snapshot.Site o : s.own()) own += value(o.tier());

        // Hard eligibility.
        List<Snapshot.Site> pool = new ArrayList<>();
        for (Snapshot.Site t : s.enemy()) {
            if (t.tier() == HoldingTier.PALACE) continue;      // palaces are never targets
            if (atWarWith.contains(t.faction())) continue;     // never stack wars on one faction
            if (s.truceMinutes().getOrDefault(t.faction(), 0) > 0) continue;
            if (r.requireDefenderOnline() && !s.defenderOnline().getOrDefault(t.faction(), false)) continue;
            pool.add(t);
        }
        if (pool.isEmpty()) return new Intent.Idle("no target the rules allow");

        // Only the targets nearest to our holdings are scored.
        record Near(Snapshot.Site site, double d2) {}
        List<Near> near = new ArrayList<>(pool.size());
        for (Snapshot.Site t : pool) near.add(new Near(t, nearestOwn(s.own(), t)));
        // Ties on distance are broken by key so that the same snapshot always scores the same
        // targets.
        near.sort(Comparator.comparingDouble(Near::d2).thenComparing(e -> e.site().key()));
        // subList is a view of near; near is only read after this, so no copy is needed.
        if (near.size() > r.maxTargetsScored()) near = near.subList(0, r.maxTargetsScored());

        // Score.
        record Scored(Snapshot.Site site, double utility, double ratio) {}
        List<Scored> scored = new ArrayList<>(near.size());
        for (Near n : near) {
            Snapshot.Site t = n.site();
            double support = 0;
            boolean isolated = true;
            for (Snapshot.Site e : s.enemy()) {
                if (e == t || !e.faction().equals(t.faction())) continue;
                // Sister holdings within SUPPORT_BLOCKS add a quarter of their value to the
                // estimate; a town (4) with a city (7) nearby is estimated at 4 + 1.75 = 5.75.
                if (dist2(e, t) <= SUPPORT_BLOCKS * SUPPORT_BLOCKS) { support += 0.25 * value(e.tier()); isolated = false; }
            }
            double est = value(t.tier()) + support;
            // n.d2() is a squared distance, so the root gives blocks and the division gives
            // thousands of blocks: 2500 blocks away costs 2.5 times the distance weight.
            double d = Math.sqrt(n.d2()) / 1000.0;
            // Noise lies in [-noise, +noise): unit maps to [0,1), then times 2 minus 1. Mixing the
            // target key's hash into the seed gives each target its own draw, stable across
            // repeated passes with the same seed.
            double noise = r.noise() * (unit(seed ^ t.key().hashCode()) * 2 - 1);
            RealmAiRules.Weights w = r.weights();
            // What holding the target would cost per day.
            double upkeep = upkeepTaels(s, t);
            // How much nearer the origin than the centre of our holdings the target lies, in
            // thousands of blocks; skipped at zero weight.
            double inward = w.inward() == 0 ? 0
                    : (ownRadius(s.own()) - Math.hypot(t.x(), t.z())) / 1000.0;
            double u = w.value() * value(t.tier())
                    - w.distance() * d
                    - w.strength() * (est / own)  // stronger targets score lower
                    + (isolated ? w.isolated() : 0)
                    - w.upkeep() * upkeep
                    + w.inward() * inward
                    + noise;                      // seeded per target
            // ratio is our summed value over the target's estimate; with own = 12 and est = 5.75
            // it is about 2.1, and attackRatio is compared against it below.
            scored.add(new Scored(t, u, own / est));
        }
        // Highest utility first; equal utilities fall back to key order for a stable choice.
        scored.sort(Comparator.comparingDouble(Scored::utility).reversed()
                .thenComparing(e -> e.site().key()));
        StringBuilder top = new StringBuilder(); // for the log and the rejection line
        for (int i = 0; i < Math.min(3, scored.size()); i++) {
            Scored x = scored.get(i);
            Score s0 = new Score(x.site().name(), x.utility(), x.ratio());
            if (topScores != null) topScores.add(s0);
            top.append(i == 0 ? "" : "; ").append(s0.line());
        }

        for (Scored x : scored) {
            // Targets are tried in utility order and the first one that passes the ratio, rank and
            // treasury checks is declared on; a high-utility city can be passed over when the
            // leader may not command a medium war.
            if (x.ratio() < r.attackRatio()) continue;
            Snapshot.Site t = x.site();
            // A city is taken with a medium war for supremacy; anything else with a small claim.
            boolean city = t.tier() == HoldingTier.CITY;
            WarSize size = city ? WarSize.MEDIUM : WarSize.SMALL;
            CasusBelli casus = city ? CasusBelli.SUPREMACY : CasusBelli.CLAIM_SITE;
            if (!HierarchyCommanderGate.INSTANCE.mayCommand(
                    java.util.Optional.of(s.leaderRank()), size) || !affordable(s, r, size)) {
                continue;
            }
            return new Intent.Declare(t.faction(), t.key(), t.name(), size, casus, s.leaderRank(),
                    top.toString());
        }
        return new Intent.Idle("no target strong enough to attack: " + top);
    }

    /** Whether the treasury covers the reserve plus the war chest for a war of this size. */
    public static boolean affordable(Snapshot s, RealmAiRules r, WarSize size) {
        return s.taels() >= r.reserveTaels() + s.economy().chest(size);
    }

    // ---- building ------------------------------------------------------------------

    /**
     * The next building to raise or upgrade, or null: food first when it runs short, then the forge
     * or a mine for the soldiers' gear.
     */
    public static Intent build(Snapshot s, RealmAiRules r) {
        Snapshot.Economy e = s.economy();
        RealmFarms.Needs n = e.needs();
        // Only what is above the reserve may be spent.
        long budget = s.taels() - r.reserveTaels();

        if (e.foodDays() < r.farmBelowFoodDays()) {
            RealmFarms.Option farm = e.farm();
            RealmFarms.Option granary = n.granary();
            RealmFarms.Option up = n.granaryUp();
            if (farm.present() || granary.present() || up.present()) {
                String days = String.format(Locale.ROOT, "food lasts %.1f days", e.foodDays());
                // The affordable option with the most food per tael.
                RealmFarms.Option pick = null;
                String kind = "";
                for (int i = 0; i < 3; i++) {
                    // The options are tried in the order farm, granary, granary upgrade. A
                    // strictly better score is needed to replace the pick, so on a tie the earlier
                    // option wins.
                    RealmFarms.Option o = i == 0 ? farm : i == 1 ? granary : up;
                    if (!o.present() || o.cost() > budget) continue;
                    if (pick == null || foodScore(o) > foodScore(pick)) {
                        pick = o;
                        kind = i == 0 ? "farm" : "granary";
                    }
                }
                // With food short and nothing affordable, no gear building is considered either.
                if (pick == null) return null; // nothing affordable
                String why = days + (pick.gain() > 0
                        ? String.format(Locale.ROOT, "; +%s rations a day for %d taels (%.2f a tael)",
                        milli(pick.gain()), pick.cost(), foodScore(pick)) : "")
                        + others(pick, farm, granary, up, true);
                return order(pick, kind, why);
            }
        }

        // Gear: the forge refits the men when the iron is in store, otherwise a mine digs more.
        int men = n.menShort();
        int need = n.ironNeed();
        int target = n.gearTarget();
        RealmFarms.Option forge = n.forge();
        // menShort of zero or less means the current cap is met, so the numbers switch to the next
        // forge level.
        if (men <= 0) {
            // Everyone is geared to the current cap: look at the next forge level.
            if (!n.forgeUp().present() || n.menNext() <= 0) return null;
            forge = n.forgeUp();
            men = n.menNext();
            need = n.ironNext();
            target = n.forgeLevel() + 1;
        }
        String gear = men + " men below gear " + target
                + ", refit costs " + need + " iron, " + n.iron() + " in store";
        // The forge is used only when the stored iron already covers the refit; otherwise a mine
        // is the answer.
        if (forge.present() && n.iron() >= need) {
            if (forge.cost() <= budget) {
                if (forge.upgrade()) {
                    return order(forge, "forge", gear
                            + String.format(Locale.ROOT,
                            "; forge %s lifts the gear cap for %d taels (%.2f men a tael), a new forge"
                            + " adds nothing",
                            RealmBuilds.roman(forge.level()), forge.cost(),
                            (double) forge.gain() / forge.cost()));
                }
                return new Intent.Build(forge.holdingKey(), "forge", gear + "; no forge");
            }
            return null; // the forge is not affordable
        }
        if (n.iron() >= need) return null; // the iron is in store but no forge can use it
        final String mineWhy = gear;
        // A mine only when the current dig would take too long to cover the missing iron.
        if (ironDays(need - n.iron(), n.ironDug()) > IRON_DAYS) {
            RealmFarms.Option pick = null;
            for (RealmFarms.Option o : List.of(n.mine(), n.mineUp())) {
                // an upgrade that adds no iron is not worth buying
                if (!o.present() || o.gain() <= 0 && o.upgrade() || o.cost() > budget) continue;
                if (pick == null || ironScore(o) > ironScore(pick)) pick = o;
            }
            if (pick == null) return null;
            return order(pick, "mine", mineWhy
                    + "; mines dig " + n.ironDug() + " a day; " + describe(pick, "mine")
                    + String.format(Locale.ROOT, " adds %d iron a day for %d taels (%.3f a tael)",
                    pick.gain(), pick.cost(), ironScore(pick))
                    + others(pick, n.mine(), n.mineUp(), RealmFarms.Option.NONE, false));
        }
        return null; // the mines will cover the gap soon enough
    }

    private static Intent order(RealmFarms.Option o, String building, String why) {
        return o.upgrade()
                ? new Intent.Upgrade(o.holdingKey(), building, o.level(), why)
                : new Intent.Build(o.holdingKey(), building, why);
    }

    /** The building with its level in roman numerals for an upgrade, "a new ..." otherwise. */
    private static String describe(RealmFarms.Option o, String building) {
        return o.upgrade() ? building + " " + RealmBuilds.roman(o.level()) : "a new " + building;
    }

    private static String others(RealmFarms.Option pick, RealmFarms.Option a, RealmFarms.Option b,
                                 RealmFarms.Option c, boolean food) {
        StringBuilder out = new StringBuilder();
        for (RealmFarms.Option o : new RealmFarms.Option[]{a, b, c}) {
            if (o == pick || !o.present()) continue;
            String name = food ? (o == a ? "the farm" : describe(o, "granary")) : describe(o, "mine");
            out.append(out.isEmpty() ? "; over " : ", ").append(name)
                    .append(String.format(Locale.ROOT, food ? " %.2f" : " %.3f",
                            food ? foodScore(o) : ironScore(o)));
        }
        return out.toString();
    }

    /** Rations a day an option adds per tael of its cost; zero when it costs nothing. */
    public static double foodScore(RealmFarms.Option o) {
        // The gain is kept in thousandths of a ration, so 1500 for 300 taels scores 1.5 / 300 =
        // 0.005.
        return o.cost() <= 0 ? 0 : (o.gain() / 1000.0) / o.cost();
    }

    /** Iron a day an option adds per tael of its cost; zero when it costs nothing. */
    public static double ironScore(RealmFarms.Option o) {
        return o.cost() <= 0 ? 0 : (double) o.gain() / o.cost();
    }

    /**
     * Days the realm's mines need to close the remaining gear requirement.
     *
     * <p>Zero means the iron is already there; {@link Integer#MAX_VALUE} means nothing is being dug.
     */
    public static int ironDays(RealmFarms.Needs n) {
        return ironDays(n.ironNeed() - n.iron(), n.ironDug());
    }

    /** {@link #ironDays} from the missing iron and the daily dig. */
    static int ironDays(int missing, int dug) {
        if (missing <= 0) return 0;
        // Rounded up: 25 missing iron at 10 a day takes 3 days.
        return dug <= 0 ? Integer.MAX_VALUE : Math.ceilDiv(missing, dug);
    }

    // ---- the army ---------

    /**
     * Whether the kingdom should recruit or disband.
     *
     * <p>At peace with no foreign soldiers near, an army is disbanded when the treasury is below the
     * reserve and the upkeep exceeds the income. Otherwise men are recruited toward what the threat or
     * the wars need, limited by the batch size, the share of income given to the army, the treasury
     * over the reserve and the people that can be recruited; when those allow too few, the limit is
     * reported as an Idle.
     */
    public static Intent army(Snapshot s, RealmAiRules r, AiArmyRules a) {
        RealmArmies.Books b = s.economy().books();
        if (b.unit().isEmpty()) return null;  // nothing to recruit
        boolean war = !s.wars().isEmpty();
        long income = b.incomeMilli();
        if (!war) {
            if (b.nearMen() > 0) {   // foreign soldiers near: no disbanding, fall through to the threat
            } else if (s.taels() < r.reserveTaels() && b.upkeepMilli() > 0 && income < b.upkeepMilli()) {
                // Disband the cheapest army that closes the upkeep gap, or else the costliest one.
                long gap = b.upkeepMilli() - income;
                RealmArmies.Held pick = null;
                for (RealmArmies.Held c : b.armies()) {
                    boolean closes = c.upkeepMilli() >= gap;
                    if (pick == null) { pick = c; continue; }
                    // Among armies that close the gap, the cheapest is kept. While none closes it,
                    // the costliest so far is kept, since it comes nearest.
                    if (closes && (pick.upkeepMilli() < gap || c.upkeepMilli() < pick.upkeepMilli()))
                        pick = c;
                    else if (!closes && pick.upkeepMilli() < gap && c.upkeepMilli() > pick.upkeepMilli())
                        pick = c;
                }
                if (pick == null) return null;
                return new Intent.Disband(pick.id(), String.format(Locale.ROOT,
                        "peace; treasury %d below the reserve %d and the armies cost %s of %s taels a day",
                        s.taels(), r.reserveTaels(), milli(b.upkeepMilli()), milli(income)));
            } else return null;
        }
        int seen = 0; // revealed enemy troops
        for (Snapshot.Seen e : s.seen()) if (e.revealed()) seen += e.troops();
        // Foreign soldiers near our holdings call for men even at peace; at war the wars' needs and
        // the enemy seen count too.
        int threat = (int) Math.ceil(a.needRatio() * b.nearMen() - 1e-9);
        int need = war
                ? Math.max(threat, Math.max(b.warMen(), (int) Math.ceil(a.needRatio() * seen - 1e-9)))
                : threat;
        String cause = war
                ? s.wars().size() + (s.wars().size() == 1 ? " war" : " wars")
                  + (seen > 0 ? ", " + seen + " enemy seen" : "")
                : b.nearMen() + " foreign soldiers near our holdings";
        int shortMen = need - b.men();
        if (shortMen <= 0) return null;
        String wants = cause + ": need " + need + " men, have " + b.men();
        // No recruiting at peace while food is short.
        if (!war && s.economy().foodDays() < r.farmBelowFoodDays()) {
            return new Intent.Idle(wants + "; no levy while hungry");
        }
        if (b.recruitAt().isEmpty()) return new Intent.Idle(wants + "; no barracks can raise them");
        double share = war ? a.warShare() : a.threatShare();
        // Men the army's share of income can still pay for after the current upkeep.
        double room = share * income - b.upkeepMilli();
        // Each new man costs his upkeep and also takes his tax share off the army's budget. A
        // perMan of zero or less leaves the cap open.
        double perMan = b.manUpkeepMilli() + share * b.manTaxMilli();
        long capMen = room <= 0 ? 0 : perMan <= 0 ? Long.MAX_VALUE : (long) Math.floor(room / perMan);

        // Men the treasury above the reserve can pay for.
        long spend = (s.taels() - r.reserveTaels()) * 1000;
        long payMen = spend <= 0 ? 0 : b.manCostMilli() <= 0 ? Long.MAX_VALUE : spend / b.manCostMilli();
        long n = Math.min(Math.min(shortMen, a.maxBatch()),
                          Math.min(Math.min(capMen, payMen), b.recruitable()));
        String books = String.format(Locale.ROOT, "pay %s of %s taels a day income, cap %d%%",
                milli(b.upkeepMilli()), milli(income), Math.round(share * 100));
        // Too few for a batch: report what limited it.
        if (n < Math.min(a.minBatch(), shortMen)) {
            // Reports the first limit that is down to the batch size. People to spare is the
            // remaining cause when neither money cap is the limit.
            String limit = capMen <= n ? "the pay cap"
                : payMen <= n ? "the treasury over the reserve"
                : "the people to spare";
            return new Intent.Idle(wants + "; " + limit + " allows " + Math.max(0, n) + " (" + books + ")");
        }
        return new Intent.Recruit(b.recruitAt(), b.unit(), (int) n, wants + "; " + books);
    }

    private static String milli(long m) { return RealmEconomy.taels(m); }

    // ---- operations ------------------------------------------------------------------

    /** The cell a block coordinate falls in. */
    private static int cell(int block) { return Math.floorDiv(block, CELL); }

    private static void operate(Snapshot s, RealmAiRules r, List<Intent> out, Set<String> ended) {
        for (Snapshot.WarView w : s.wars()) {
            if (ended.contains(w.id())) continue; // peace accepted this pass
            Snapshot.ArmyView army = null;
            for (Snapshot.ArmyView a : s.armies()) if (a.warId().equals(w.id())) army = a;
            // Hysteresis: a retreating army stays out until its morale reaches the resume morale;
            // any other army retreats below the retreat morale.
            if (army != null) {
                boolean retreating = army.order().equals("retreat");
                // A retreating army stays out until morale reaches resumeMorale. This gap keeps an
                // army from flipping between retreat and attack at one threshold.
                if (retreating ? army.morale() < r.resumeMorale() : army.morale() < r.retreatMorale()) {
                    if (!retreating) out.add(new Intent.Order(w.id(), "retreat", army.cellX(), army.cellZ()));
                    continue;  // no push orders for a broken army, retreating or already out
                }
            }
            // Defend before attack.
            Intent.Order want = defend(s, r, w);
            if (want == null && w.attacker() && !w.goalKey().isEmpty() && !w.goalHeld()) {
                // march on the war's goal site
                want = new Intent.Order(w.id(), "attack", w.goalCellX(), w.goalCellZ());
            }
            if (want == null) continue;
            boolean standing = army != null && army.order().equals(want.kind())
                    && army.targetX() == want.cellX() && army.targetZ() == want.cellZ();
            // An order the army already stands under is not sent again.
            if (!standing) out.add(want);
        }
    }

    /**
     * An attack on the revealed enemy host of this war nearest to our holdings, else reinforcement of
     * this war's worthiest threatened cell (goal threats first), or null.
     */
    private static Intent.Order defend(Snapshot s, RealmAiRules r, Snapshot.WarView w) {
        // The nearest revealed host within threat range of one of our holdings, by Chebyshev distance
        // in cells; ties go to the lower cell key.
        Snapshot.Seen nearest = null;
        long best = Long.MAX_VALUE;
        for (Snapshot.Seen e : s.seen()) {
            if (!e.revealed() || !e.warId().equals(w.id()) || e.troops() <= 0) continue;
            for (Snapshot.Site o : s.own()) {
                long dx = cell(o.x()) - e.cellX();
                long dz = cell(o.z()) - e.cellZ();
                long d = Math.max(Math.abs(dx), Math.abs(dz));
                if (d > r.threatCells()) continue;
                // Sort key: distance dominates, then cell X and Z each folded into 0..999 so the
                // lower cell key wins a tie. Cells further apart than 1000 on an axis can fold
                // onto the same key; a distance of 2 with cell (5, -1) gives 2_005_999.
                long key = d * 1_000_000L
                        + Math.floorMod(e.cellX(), 1000) * 1000L
                        + Math.floorMod(e.cellZ(), 1000);
                if (key < best) { best = key; nearest = e; }
            }
        }
        if (nearest != null) {
            return new Intent.Order(w.id(), "attack", nearest.cellX(), nearest.cellZ());
        }
        // No host near: reinforce a threatened cell, goal threats first, then by worth.
        Snapshot.Threat pick = null;
        double pickWorth = 0;
        for (Snapshot.Threat t : s.threats()) {
            if (!t.warId().equals(w.id())) continue;
            double worth = worthAt(s, r, t.cellX(), t.cellZ());
            boolean goal = t.kind().equals("goal");
            boolean pickGoal = pick != null && pick.kind().equals("goal");
            // A goal threat always beats a non-goal one; within the same kind, only a strictly
            // higher worth replaces the pick, so the first one seen wins a tie.
            if (pick == null || goal && !pickGoal || (goal == pickGoal && worth > pickWorth)) {
                pick = t;
                pickWorth = worth;
            }
        }
        return pick == null ? null : new Intent.Order(w.id(), "reinforce", pick.cellX(), pick.cellZ());
    }

    /**
     * What holding a site costs per day in taels, read from the ledger's distance cost
     * ({@link Snapshot.Reach#distanceMilli}).
     */
    static double upkeepTaels(Snapshot s, Snapshot.Site t) {
        Snapshot.Reach k = s.economy().reach();
        return k.distanceMilli(t.tier(), t.x(), t.z(), k.road(t.key())) / 1000.0;
    }

    /** The value of our holding on a cell net of its upkeep; zero when we hold none there. */
    private static double worthAt(Snapshot s, RealmAiRules r, int cx, int cz) {
        for (Snapshot.Site o : s.own()) {
            if (cell(o.x()) == cx && cell(o.z()) == cz) {
                return value(o.tier()) - r.weights().upkeep() * upkeepTaels(s, o);
            }
        }
        return 0;
    }

    // ---- expansion ---------------------------------------------------------------------

    /** A candidate outpost spot and its daily distance cost. */
    private record Spot(int x, int z, long distanceMilli) {}

    /**
     * The one outpost to found this pass, an Idle saying why not, or null.
     *
     * <p>First, for an offensive war whose goal lies beyond supply reach, a spot on the line from our
     * nearest holding toward the goal. Then, when every building slot is full and food or iron is
     * short, a spot on a ring around one of our holdings for a farm or a mine.
     *
     * <p>In both, the outpost is founded only when its price is paid back within
     * {@link #PAYBACK_DAYS}; the treasury is saved for it when the price is above the budget.
     */
    public static Intent expand(Snapshot s, RealmAiRules r) {
        Snapshot.Reach k = s.economy().reach();
        if (k.seat() == null || s.own().isEmpty()) return null;

        List<RealmOutposts.Place> places = new ArrayList<>(s.own().size() + s.enemy().size());
        for (Snapshot.Site o : s.own()) places.add(new RealmOutposts.Place(o.faction(), o.x(), o.z()));
        for (Snapshot.Site e : s.enemy()) places.add(new RealmOutposts.Place(e.faction(), e.x(), e.z()));
        long budget = s.taels() - r.reserveTaels();
        long price = k.outpostPrice();

        // Front supply.
        String note = null;
        List<Snapshot.WarView> wars = new ArrayList<>(s.wars());
        wars.sort(Comparator.comparing(Snapshot.WarView::id)); // a fixed order
        for (Snapshot.WarView w : wars) {
            if (!w.attacker() || w.goalKey().isEmpty() || w.goalHeld()) continue;
            Snapshot.Site goal = null;
            for (Snapshot.Site e : s.enemy()) if (e.key().equals(w.goalKey())) goal = e;
            if (goal == null) continue;
            Snapshot.Site from = null;
            double d2 = Double.MAX_VALUE;
            for (Snapshot.Site o : sortedOwn(s)) {
                double x = dist2(o, goal);
                if (x < d2) { d2 = x; from = o; }
            }
            double d = Math.sqrt(d2);
            // d is the straight-line distance to our nearest holding. Within supply reach, no
            // front outpost is needed.
            if (from == null || d <= k.supplyReach()) continue; // already within supply reach

            Spot spot = null;
            // Step back from three quarters of the reach toward the goal, a cell at a time, until a
            // spot is allowed.
            for (int step = k.supplyReach() * 3 / 4; step >= k.rules().outpostSpacing() && spot == null; step -= CELL) {
                int x = centre(from.x() + (int) Math.round((goal.x() - from.x()) * step / d));
                int z = centre(from.z() + (int) Math.round((goal.z() - from.z()) * step / d));
                if (RealmOutposts.where(s.faction(), x, z, places, place(k), k.rules(), k.territory())
                        == RealmOutposts.Result.OK) {
                    spot = new Spot(x, z, k.distanceMilli(HoldingTier.OUTPOST, x, z, k.road(from.key())));
                }
            }
            if (spot == null) continue;
            long goalDay = k.tax(goal.tier()) - k.distanceMilli(goal.tier(), goal.x(), goal.z(), k.road(goal.key()));
            long gain = goalDay - (k.outpostNetMilli() + spot.distanceMilli());
            String why = String.format(Locale.ROOT,
                    "supply toward %s, %.0f blocks from %s (reach %d); outpost %s taels a day,"
                            + " the goal %s; price %d",
                    goal.name(), d, from.name(), k.supplyReach(), milli(-(k.outpostNetMilli() + spot.distanceMilli())),
                    milli(goalDay), price);
            // Payback check in thousandths: price is in taels and gain in thousandths a day, so
            // price 300 needs a gain of at least 5000 (5 taels a day) over 60 days.
            if (gain > 0 && price * 1000 <= PAYBACK_DAYS * gain) {
                // A paying outpost over budget returns an Idle at once, so later wars and the farm
                // or mine outpost are not considered this pass.
                if (price > budget) return new Intent.Idle("saving for an outpost: " + why);
                return new Intent.Found(spot.x(), spot.z(), why);
            }
            note = "no outpost: " + why + " does not pay";
        }

        // A kingdom with free slots builds in them instead; only the note from the supply pass is
        // reported.
        if (!k.slotsFull()) return note == null ? null : new Intent.Idle(note); // a free slot is filled by building, not by buying

        // No free slot: an outpost for a farm or a mine.
        RealmFarms.Needs n = s.economy().needs();
        String building;
        Snapshot.Reach.Yield want;
        if (s.economy().foodDays() < r.farmBelowFoodDays()) {
            building = "farm"; want = k.farm();
        } else if (n.menShort() > 0 && n.iron() < n.ironNeed() && ironDays(n) > IRON_DAYS && !n.mineUp().present()) {
            building = "mine"; want = k.mine();
        } else {
            return note == null ? null : new Intent.Idle(note);
        }
        if (want.valueMilli() <= 0) return note == null ? null : new Intent.Idle(note);

        Spot best = null;
        for (Snapshot.Site o : sortedOwn(s)) {
            // Spots lie one and a half spacings out, at 45 degree steps, each snapped to a cell
            // centre.
            int ring = k.rules().outpostSpacing() * 3 / 2; // eight candidate spots on a ring around each holding
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                int x = centre(o.x() + (int) Math.round(Math.cos(a) * ring));
                int z = centre(o.z() + (int) Math.round(Math.sin(a) * ring));
                if (RealmOutposts.where(s.faction(), x, z, places, place(k), k.rules(), k.territory())
                        != RealmOutposts.Result.OK) continue;
                long dist = k.distanceMilli(HoldingTier.OUTPOST, x, z, k.road(o.key()));
                // The strict less-than keeps the first cheapest spot, in key order of our holdings
                // and then by angle.
                if (best == null || dist < best.distanceMilli()) best = new Spot(x, z, dist);
            }
        }
        if (best == null) return note == null ? null : new Intent.Idle(note);

        long gain = want.valueMilli() - (k.outpostNetMilli() + best.distanceMilli());
        long total = price + want.cost();
        String why = String.format(Locale.ROOT,
                "no free slot for a %s; it yields %s taels a day, the outpost costs %s a day (%s distance);"
                        + " price %d + %d",
                building, milli(want.valueMilli()), milli(k.outpostNetMilli() + best.distanceMilli()),
                milli(best.distanceMilli()), price, want.cost());
        // The building's own cost is added to the outpost price before the same 60-day payback
        // test.
        if (gain > 0 && total * 1000 <= PAYBACK_DAYS * gain) {
            if (total > budget) return new Intent.Idle("saving for an outpost: " + why);
            return new Intent.Found(best.x(), best.z(), why);
        }
        return new Intent.Idle("no outpost: " + why + " does not pay");
    }

    private static RealmOutposts.Place place(Snapshot.Reach k) {
        // The seat is passed with an empty faction name.
        return new RealmOutposts.Place("", k.seat().x(), k.seat().z());
    }

    /** Own holdings in a fixed order for tie-breaking. */
    private static List<Snapshot.Site> sortedOwn(Snapshot s) {
        List<Snapshot.Site> out = new ArrayList<>(s.own());
        out.sort(Comparator.comparing(Snapshot.Site::key));
        return out;
    }

    /** The block at the middle of the cell a block falls in. */
    private static int centre(int block) {
        // Same as Math.floorDiv(block, 64) * 64 + 32, since an arithmetic shift by 6 floors toward
        // negative infinity; -1 falls in cell -1 and gives -32, 65 gives 96. The shift is tied to
        // CELL being 64.
        return (block >> 6) * CELL + CELL / 2;
    }

    private static double nearestOwn(List<Snapshot.Site> own, Snapshot.Site t) {
        double best = Double.MAX_VALUE;
        for (Snapshot.Site o : own) best = Math.min(best, dist2(o, t));
        return best;
    }

    private static double dist2(Snapshot.Site a, Snapshot.Site b) {
        double dx = a.x() - b.x();
        double dz = a.z() - b.z();
        return dx * dx + dz * dz;
    }

    /** splitmix64 mapped to [0,1): a pure function of the seed. */
    static double unit(long x) {
        // splitmix64 finaliser; the final shift keeps the top 53 bits so the quotient is an exact
        // double in [0,1) and never reaches 1.
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ x >>> 30) * 0xBF58476D1CE4E5B9L;
        x = (x ^ x >>> 27) * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return (x >>> 11) / (double) (1L << 53);
    }

    /** Seed from the world seed, the faction, the day and the kind of pass. */
    public static long seed(long worldSeed, String faction, long day, int kind) {
        // The faction hash is shifted up so it does not cancel against the small kind value, and
        // the day is spread by the golden-ratio constant so neighbouring days give distant seeds.
        return worldSeed ^ ((long) faction.hashCode() << 20) ^ (day * 0x9E3779B97F4A7C15L) ^ kind;
    }
}
