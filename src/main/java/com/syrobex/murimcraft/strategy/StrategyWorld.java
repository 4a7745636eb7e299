/*
 * Holds the whole strategy game state in flat lists and advances it one simulated day at a time.
 * The generate overloads build seats, settlements, cohorts, roads, caravans and spies from the
 * rules, and reseat or alignKnown can later move settlements onto real world positions. Each tick
 * runs oneDay, which updates every live settlement (player rules or NPC rules, chosen through the
 * seats) and then caravans, pay, spies, troops, projects, standing orders, seat notes and growth,
 * in that order. Player actions enter through apply, grant, order, orderAt and approveAt. Those
 * actions are judged by CareerLogic, written to the capped per-employer log, and queue notices
 * that callers collect with drainNotices. The package-private restore methods rebuild a world from
 * StrategySave records, one record at a time.
 */
package com.syrobex.murimcraft.strategy;

import com.syrobex.murimcraft.spy.SpyModel;
import com.syrobex.murimcraft.village.PlacementCache;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.world.geo.Geography;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The whole mutable strategy game: every site, road, caravan, spy, cohort, seat, log line, project and
 * work order, plus the warnings waiting to be read.
 *
 * <p>A player's seat is a {@link Seat} with {@code playerId} set. While that player is active the seat's
 * NPC stands down; once the player goes idle or offline the NPC resumes.
 */
public final class StrategyWorld {
    /**
     * Owner id handed to the cohorts of a dissolved employer, so they no longer count toward that
     * employer.
     */
    public static final String ROGUE = "murimcraft:rogue";
    /**
     * Per-employer cap on log lines. When one employer's 49th line arrives, log drops that
     * employer's oldest line and leaves other employers' history alone.
     */
    private static final int LOG_CAP = 48;

    /**
     * One settlement. Its id and owner never change, while every stat is a public mutable field
     * that the tick methods rewrite and clampStocks pulls back into range.
     */
    public static final class Site {
        public final String id;
        public final String owner;
        public String name;
        public int x, z;
        public String tier;
        public int population;
        public int food;
        public int granary;
        public int tax;
        public int trade;
        public int garrison;
        public int defence;
        public int morale;
        public int unrest;
        public int influence;
        public int qi;
        public int crime;
        public int prosperity;
        public int recruits;
        public int supply;
        public int trend;
        public int ruin;
        public int progress;
        public int distress;

        Site(String id, String owner, String name, int x, int z, String tier) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.x = x;
            this.z = z;
            this.tier = tier;
        }

        /**
         * Reads a stat by the same key names writeStat uses. Any other key, for example "wealth",
         * returns 0 instead of failing.
         */
        public int stat(String key) {
            return switch (key) {
                case "population" -> population;
                case "food" -> food;
                case "granary" -> granary;
                case "tax" -> tax;
                case "trade" -> trade;
                case "garrison" -> garrison;
                case "defence" -> defence;
                case "morale" -> morale;
                case "unrest" -> unrest;
                case "influence" -> influence;
                case "qi" -> qi;
                case "crime" -> crime;
                case "prosperity" -> prosperity;
                case "recruits" -> recruits;
                case "supply" -> supply;
                case "trend" -> trend;
                case "ruin" -> ruin;
                case "progress" -> progress;
                case "distress" -> distress;
                default -> 0;
            };
        }

        /**
         * Counts are floored at 0, percentage-like stats are held to 0..100, and ruin to 0..3.
         * Trend is deliberately left alone because player settlements may fall below zero. For
         * example, morale 104 becomes 100, and ruin 5 becomes 3.
         */
        void clampStocks() {
            population = Math.max(0, population);
            food = Math.max(0, food);
            granary = Math.max(0, granary);
            tax = Math.max(0, tax);
            trade = Math.max(0, trade);
            garrison = Math.max(0, garrison);
            defence = Math.max(0, defence);
            morale = Math.clamp(morale, 0, 100);
            unrest = Math.clamp(unrest, 0, 100);
            influence = Math.clamp(influence, 0, 100);
            qi = Math.max(0, qi);
            crime = Math.clamp(crime, 0, 100);
            prosperity = Math.clamp(prosperity, 0, 100);
            recruits = Math.max(0, recruits);
            supply = Math.max(0, supply);
            ruin = Math.clamp(ruin, 0, 3);
            progress = Math.clamp(progress, 0, 100);
            distress = Math.max(0, distress);
        }
    }

    /**
     * WARNING fires on the warnDays-th distressed day, DECLINE on each ruin step below 3, RUIN
     * when a site reaches 3, and COLLAPSE when an employer is dissolved.
     */
    public enum NoticeKind { WARNING, DECLINE, RUIN, COLLAPSE }

    /** One line for the ledger: whose settlement, where it stands, and what was said. */
    public record Notice(NoticeKind kind, String employer, String site, int x, int z, String text) { }

    /**
     * A road between two site ids, looked up in either direction by road(from, to). tickCaravans
     * compares a caravan's daily progress counter against minutes.
     */
    public static final class Road {
        public final String from;
        public final String to;
        public int condition;
        public int minutes;

        Road(String from, String to, int condition, int minutes) {
            this.from = from;
            this.to = to;
            this.condition = condition;
            // Minutes is floored at 1 so a caravan on this road never completes a trip with zero
            // days of progress.
            this.minutes = Math.max(1, minutes);
        }
    }

    /**
     * A supply run from one site to another. Progress counts days toward the road's minutes, and
     * cargo, escort and risk are stored but not read by the daily tick here.
     */
    public static final class Caravan {
        public final String id;
        public final String owner;
        public final String from;
        public final String to;
        public int cargo;
        public int escort;
        public int progress;
        public int risk;

        Caravan(String id, String owner, String from, String to, int cargo, int escort) {
            this.id = id;
            this.owner = owner;
            this.from = from;
            this.to = to;
            this.cargo = cargo;
            this.escort = escort;
            // Every new or restored caravan starts at risk 10 until restoreCaravan overwrites it.
            this.risk = 10;
        }
    }

    /**
     * A spy placed on a target site. Its cover climbs by one a day while it is not caught, and
     * seen() trusts it only once reported is set and caught is not.
     */
    public static final class Spy {
        public final String id;
        public final String owner;
        public final String target;
        public String mission;
        public int cover;
        public boolean caught;
        public boolean reported;

        Spy(String id, String owner, String target, String mission, int cover) {
            this.id = id;
            this.owner = owner;
            this.target = target;
            this.mission = mission;
            this.cover = cover;
        }
    }

    /**
     * A body of troops stationed at a site. Owner and site are mutable because dissolve turns them
     * into rogue cohorts with an empty site.
     */
    public static final class Cohort {
        public final String id;
        public String owner;
        public String site;
        public int count;
        public int morale;
        public int recovery;
        public boolean resting;

        Cohort(String id, String owner, String site, int count, boolean resting) {
            this.id = id;
            this.owner = owner;
            this.site = site;
            this.count = count;
            this.resting = resting;
            // Resting cohorts start fresher, at morale 70 and recovery 40. Field cohorts start at
            // morale 55 and recovery 0, just under the 60 morale that tickTroops treats as broken.
            this.morale = resting ? 70 : 55;
            this.recovery = resting ? 40 : 0;
        }
    }

    /**
     * One office of one employer. addEmployer creates one for each role in StrategyRules.ROLES,
     * and a player takes a seat through apply or grant.
     */
    public static final class Seat {
        public final String employer;
        public final String role;
        public final String npcName;
        /** Empty = no player holds the seat. */
        public String playerId = "";
        /** The seated player's name. */
        public String playerName = "";
        /**
         * World minutes of the holder's last order and last sighting, compared with the clock's
         * idle and offline limits in CareerLogic.npcActs.
         */
        public long lastOrder;
        public long lastSeen;
        /** Day of the last assault, supply or defend order; -1 when none yet. */
        public int assaultDay = -1;
        /**
         * Days already spent on supply and defend orders. orderAt refuses a second one while they
         * equal the current day.
         */
        public int supplyDay = -1;
        public int defendDay = -1;
        public int merit;
        public int pay;
        /**
         * For an occupied office_helper seat, delegate makes npcActs report the NPC acting and
         * lets tickTroops and standingOrders run as if the office were NPC-held.
         */
        public boolean delegate;
        /** False while the player is logged out. */
        public boolean online = true;

        Seat(String employer, String role, String npcName) {
            this.employer = employer;
            this.role = role;
            this.npcName = npcName;
        }

        /**
         * A seat counts as held purely by a non-empty playerId; clear resets it to empty.
         */
        public boolean occupied() { return !playerId.isEmpty(); }

        /** Who holds the seat: the player's name, or the NPC's. */
        public String holder() { return occupied() ? playerName : npcName; }
    }

    /**
     * One history entry stamped with the world day at the moment log was called.
     */
    public record LogLine(int day, String employer, String role, String actor, String text) { }

    /**
     * A facility proposal at one site. tickProjects builds ids as siteId#facility, and approved
     * only ever moves from false to true here.
     */
    public static final class Project {
        public final String id;
        public final String site;
        public final String facility;
        public boolean approved;

        Project(String id, String site, String facility, boolean approved) {
            this.id = id;
            this.site = site;
            this.facility = facility;
            this.approved = approved;
        }
    }

    /** One facility being built at one settlement, on one plot. */
    public static final class Work {
        /** Passed over: the plot had no room for it. */
        public static final int SKIPPED = 3;
        public final String id;
        public final String site;
        public final String facility;
        public final int x, z;
        /** Build progress; 0 means granted and not yet started, {@link #SKIPPED} passed over. */
        public int phase;
        /**
         * Carried unchanged through moveSite and restoreWork; nothing in this class changes it
         * after construction.
         */
        public int appliedRuin;
        /** Ground height at the plot; {@link Integer#MIN_VALUE} until it has been measured. */
        public int groundY = Integer.MIN_VALUE;

        public Work(String id, String site, String facility, int x, int z) {
            this.id = id;
            this.site = site;
            this.facility = facility;
            this.x = x;
            this.z = z;
        }
    }

    /**
     * A switchable standing order of an employer. While on, standingOrders logs it daily whenever
     * the office is NPC-run or delegated and its kind is not hard.
     */
    public static final class Standing {
        public final String id;
        public final String employer;
        public final String kind;
        public final String filter;
        public boolean on;

        Standing(String id, String employer, String kind, String filter, boolean on) {
            this.id = id;
            this.employer = employer;
            this.kind = kind;
            this.filter = filter;
            this.on = on;
        }
    }

    /**
     * Totals from batch, where refused counts both orders that could not be issued and orders that
     * were issued but not obeyed.
     */
    public record BatchResult(int issued, int obeyed, int refused, List<String> lines) { }

    /**
     * Insertion order matters: first() returns an employer's earliest site, and addEmployer reads
     * back the tail of this list to find the sites it just added.
     */
    private final List<Site> sites = new ArrayList<>();
    private final List<Road> roads = new ArrayList<>();
    private final List<Caravan> caravans = new ArrayList<>();
    private final List<Spy> spies = new ArrayList<>();
    private final List<Cohort> cohorts = new ArrayList<>();
    private final List<Seat> seats = new ArrayList<>();
    private final List<LogLine> log = new ArrayList<>();
    private final List<Project> projects = new ArrayList<>();
    /** The physical work queued for approved projects. */
    private final List<Work> works = new ArrayList<>();
    private final List<Standing> standing = new ArrayList<>();
    /**
     * Employers that have collapsed. Their sites, caravans and spies are skipped by the daily tick
     * and by growth.
     */
    private final Set<String> dissolved = new HashSet<>();
    /** Notices waiting for a player to read them; emptied by {@link #drainNotices}. */
    private final List<Notice> notices = new ArrayList<>();
    /**
     * Day counts completed oneDay calls. Minute advances by the clock's minutesPerDay each day and
     * is the time base for all seat idle checks.
     */
    private int day;
    private long minute;

    /** The world seed the layout is bound to, once it is known. */
    private long boundSeed;
    /**
     * Tells whether boundSeed holds a real world seed. Seeded layout, naming and growth all test
     * this flag rather than the seed value.
     */
    private boolean seeded;

    /** Build options passed to the site layout when settlements are placed. */
    private StrategySites.Builds builds = StrategySites.ANY;

    /** Every decline warning starts with this. */
    public static final String WARNING_PREFIX = "Warning: ";

    /** Watchers assumed when rolling a spy's risk of being caught. */
    static final int STRATEGY_WATCHERS = 2;

    // ---------------------------------------------------------------- generation

    public static StrategyWorld generate(StrategyRules rules) {
        // Unseeded world: every settlement falls on the synthetic grid until reseat binds a seed.
        return generate(rules, false, null);
    }

    public static StrategyWorld generate(StrategyRules rules, long seed) {
        // Seeded world with the default build options.
        return generate(rules, false, seed, StrategySites.ANY);
    }

    public static StrategyWorld generate(StrategyRules rules, long seed, StrategySites.Builds builds) {
        // Seeded world with explicit build options for the site layout.
        return generate(rules, false, seed, builds);
    }

    private static StrategyWorld generate(StrategyRules rules, boolean stress, Long seed) {
        return generate(rules, stress, seed, StrategySites.ANY);
    }

    /**
     * Builds a world employer by employer in rules order, which fixes the order of the sites list.
     * In stress mode the per-kind counts replace the rules' counts, and seeded placement and
     * alliance linking are skipped.
     */
    private static StrategyWorld generate(StrategyRules rules, boolean stress, Long seed,
                                          StrategySites.Builds builds) {
        StrategyWorld world = new StrategyWorld();
        world.builds = builds;
        // A null seed leaves seeded false, so addEmployer and placeName use the grid and the
        // numbered names.
        if (seed != null) {
            world.boundSeed = seed;
            world.seeded = true;
        }
        for (StrategyRules.Employer employer : rules.employers()) {
            int n = employer.place().settlements();
            if (stress) {
                n = switch (employer.kind()) {
                    case "cult" -> 240;
                    case "alliance" -> 0;
                    default -> 16;
                };
            }
            world.addEmployer(rules, employer, n, stress);
        }
        // Alliance links are only made for normal worlds, because a stress world gives the
        // alliance no sites and uses its own counts.
        if (!stress) {
            world.linkNeighbours(rules);
        }
        return world;
    }

    /** A stress world: 240 cult sites, 16 for every other faction, none for the alliance. */
    public static StrategyWorld stress(StrategyRules rules) {
        // A null seed keeps the stress world on the synthetic grid.
        return generate(rules, true, null);
    }

    /**
     * Adds one employer's seats, then its settlements with two cohorts each, road links, a caravan
     * and possibly a spy. Seats are added even when the employer has no settlements.
     */
    private void addEmployer(StrategyRules rules, StrategyRules.Employer employer, int settlements,
                             boolean stress) {
        for (String role : StrategyRules.ROLES) {
            StrategyRules.Npc npc = employer.npc(role);
            // An NPC missing from the rules leaves its role name as the seat's NPC name.
            seats.add(new Seat(employer.id(), role, npc == null ? role : npc.name()));
        }
        // Employers with zero or negative settlements get seats only: no sites, cohorts, roads or
        // caravans.
        if (settlements <= 0) return;
        // Seeded worlds place settlements from the seed; otherwise they fall on a synthetic grid.
        List<StrategySites.Point> points = (seeded && !stress)
                ? StrategySites.layout(employer, settlements, boundSeed, builds) : null;
        // When the seed yields a known seat for the employer, the count is cut to the points
        // placed. Otherwise the extra settlements beyond the points fall back to grid positions in
        // the loop below.
        if (points != null && StrategySites.seat(employer.id(), boundSeed) != null) {
            // With a known seat, keep no more settlements than were placed.
            settlements = Math.min(settlements, points.size());
        }
        // Grid width: the cult, and every faction in stress mode, uses 16 columns, while others
        // use 2. For example, a non-cult site with i = 3 lands at regionX + 48 and regionZ + 48.
        int columns = employer.kind().equals("cult") ? 16 : (stress ? 16 : 2);
        for (int i = 0; i < settlements; i++) {
            // See tierFor for how the index within the count chooses the tier.
            String tier = tierFor(employer, i, settlements);
            int x;
            int z;
            // Points may run out before settlements do, and those later sites use the grid
            // formula.
            if (points != null && i < points.size()) {
                x = points.get(i).x();
                z = points.get(i).z();
            } else {
                x = employer.place().regionX() + (i % columns) * 48;
                z = employer.place().regionZ() + (i / columns) * 48;
            }
            // Site ids take the form employerId/i. Grown outposts later use employerId/gN, which
            // is how reseat and onSyntheticGrid tell them apart.
            Site site = new Site(employer.id() + "/" + i, employer.id(),
                    placeName(employer, tier, i, seeded && !stress ? boundSeed : null, x, z), x, z, tier);
            fill(rules, site);
            // A new settlement starts with no trend, so the NPC band check holds before the first
            // tick.
            site.trend = 0;
            sites.add(site);
            // Split each settlement's garrison between a field cohort and a resting one.
            int total = Math.max(2, rules.tier(tier, "garrison"));
            int field = Math.max(1, total / 2);
            cohorts.add(new Cohort(site.id + "#field", employer.id(), site.id, field, false));
            cohorts.add(new Cohort(site.id + "#rest", employer.id(), site.id, total - field, true));
            // After this the site's garrison equals the two cohorts' total rather than the raw
            // tier value.
            syncGarrison(site);
            // A road from the nearest own settlement when placed, else from the previous one.
            if (i > 0) {
                Site previous = sites.get(sites.size() - 2);
                if (previous.owner.equals(employer.id())) {
                    // With seeded points the new site links to its nearest already-added sibling,
                    // which the loop guarantees exists. On the grid it chains to the previous
                    // site.
                    Site from = points != null ? nearest(employer.id(), site) : previous;
                    if (from != null && from != site) roads.add(road(from, site));
                }
            }
        }
        // The caravan runs from the employer's first new settlement to its last, found by counting
        // back from the end of the list. With more than 4 settlements a spy is planted on that
        // same last site, and because it belongs to the spy's own employer, tickSpies never rolls
        // its capture.
        if (settlements >= 2) {
            Site from = sites.get(sites.size() - settlements);
            Site to = sites.get(sites.size() - 1);
            caravans.add(new Caravan(employer.id() + "#caravan", employer.id(), from.id, to.id, 12, 2));
            if (settlements > 4) {
                spies.add(new Spy(employer.id() + "#spy", employer.id(), to.id, "report", 55));
            }
        }
    }

    /** Chains the alliance members' first settlements by road and plants the opening spies. */
    private void linkNeighbours(StrategyRules rules) {
        // Members the rules do not know are dropped, so a road can join two members that were not
        // adjacent in the member list.
        List<StrategyRules.Employer> members = new ArrayList<>();
        StrategyRules.Employer alliance = rules.employer("murimcraft:alliance");
        if (alliance == null) return;
        for (String member : alliance.members()) {
            StrategyRules.Employer e = rules.employer(member);
            if (e != null) members.add(e);
        }
        // Each consecutive pair of members is joined first site to first site. Members without
        // sites are skipped without a road.
        for (int i = 1; i < members.size(); i++) {
            Site a = first(members.get(i - 1).id());
            Site b = first(members.get(i).id());
            if (a != null && b != null) roads.add(road(a, b));
        }
        // A cult spy in Mount Hua, and a Mount Hua spy in Shaolin.
        Site cult = first("murimcraft:heavenly_demon");
        Site hua = first("murimcraft:mount_hua");
        Site hao = first("murimcraft:shaolin");
        if (cult != null && hua != null) {
            // The cult spy starts at cover 15 and the Mount Hua spy at 70. tickSpies raises cover
            // by one a day, and a spy is marked reported once cover reaches 40.
            spies.add(new Spy("cult#watch", "murimcraft:heavenly_demon", hua.id, "infiltrate", 15));
        }
        if (hua != null && hao != null) {
            spies.add(new Spy("hua#hao", "murimcraft:mount_hua", hao.id, "report", 70));
        }
    }

    /** The nearest other site with the same owner, or {@code null}. */
    private Site nearest(String owner, Site site) {
        // Squared distance in long arithmetic, so coordinates far apart cannot overflow int. On
        // equal distances the earlier site in the list wins.
        Site best = null;
        long bestD = Long.MAX_VALUE;
        for (Site other : sites) {
            if (other == site || !other.owner.equals(owner)) continue;
            long dx = (long) other.x - site.x;
            long dz = (long) other.z - site.z;
            long d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = other;
            }
        }
        return best;
    }

    /**
     * Reseats with the default build options.
     */
    public boolean reseat(StrategyRules rules, long seed) {
        return reseat(rules, seed, StrategySites.ANY);
    }

    /**
     * Binds the world to a seed and moves every faction still on the synthetic grid onto the seed's
     * placements; grown outposts are placed beside them again.
     *
     * @return whether any settlement moved
     */
    public boolean reseat(StrategyRules rules, long seed, StrategySites.Builds builds) {
        // The seed is bound even when nothing moves, so later growth and alignKnown use it.
        boundSeed = seed;
        seeded = true;
        boolean moved = false;
        for (StrategyRules.Employer employer : rules.employers()) {
            // Only employers whose originals still sit exactly on the grid are moved. A world
            // already seeded, or one moved by hand, is left alone.
            if (!onSyntheticGrid(employer)) continue;
            List<Site> originals = new ArrayList<>();
            List<Site> grown = new ArrayList<>();
            for (Site site : sites) {
                if (!site.owner.equals(employer.id())) continue;
                // Outposts from grow carry /g in their id. Originals are kept in list order so
                // that index i matches layout point i.
                if (site.id.contains("/g")) grown.add(site);
                else originals.add(site);
            }
            // Points are laid out for the originals only. Outposts get their own places from
            // StrategySites.growth below.
            List<StrategySites.Point> points = StrategySites.layout(employer, originals.size(), seed, builds);
            // Grid positions of the originals before they move, to find each outpost's settlement.
            List<int[]> before = new ArrayList<>();
            // Grid positions are captured before any move, because after the loop below the
            // originals no longer stand where the outposts grew beside them.
            for (Site original : originals) before.add(new int[]{original.x, original.z});
            // Only as many originals as there are points are moved. The rest keep their grid
            // positions.
            for (int i = 0; i < originals.size() && i < points.size(); i++) {
                moved |= moveSite(originals.get(i), points.get(i).x(), points.get(i).z());
            }
            for (Site site : grown) {
                // Occupied positions are rebuilt for each outpost, so an outpost placed in an
                // earlier iteration is already counted when the next one is placed.
                List<StrategySites.Point> occupied = new ArrayList<>();
                for (Site other : sites) {
                    if (other.owner.equals(employer.id())) occupied.add(new StrategySites.Point(other.x, other.z));
                }
                // The outpost grows beside the original that stood nearest to it on the grid.
                Site anchor = null;
                long bestD = Long.MAX_VALUE;
                // The anchor is the original whose pre-move position was closest to the outpost,
                // with ties going to the earlier original. Its new position is the centre for
                // growth.
                for (int j = 0; j < originals.size(); j++) {
                    long d = dist2(site.x, site.z, before.get(j)[0], before.get(j)[1]);
                    if (d < bestD) {
                        bestD = d;
                        anchor = originals.get(j);
                    }
                }
                // With no originals at all, the outpost grows around its own current spot.
                int ax = anchor == null ? site.x : anchor.x;
                int az = anchor == null ? site.z : anchor.z;
                StrategySites.Point at = StrategySites.growth(employer, seed, ax, az, occupied);
                moved |= moveSite(site, at.x(), at.z());
            }
        }
        // Road times depend on distance, so roads are re-timed only when something actually moved.
        if (moved) refreshRoads();
        return moved;
    }

    /**
     * Moves the cult's settlements onto the cities, palaces and towns already known for the bound seed.
     *
     * @return whether any settlement moved
     */
    public boolean alignKnown() {
        // Without a bound seed there is no city scan to match against, so nothing is aligned.
        if (!seeded) return false;
        List<int[]> cities = new ArrayList<>();
        // Prefer the cached city scan for this seed; otherwise use the cities seen this session.
        List<CitySites.Site> cached = CitySites.ifCached(boundSeed);
        if (!cached.isEmpty()) {
            for (CitySites.Site c : cached) {
                cities.add(new int[]{c.centreX(), c.centreZ()});
            }
        } else {
            for (CitySites.Site city : PlacementCache.knownCities()) {
                if (city.selection().seed() != boundSeed) continue;
                cities.add(new int[]{city.centreX(), city.centreZ()});
            }
        }
        List<int[]> palaces = new ArrayList<>();
        // Known palaces are taken without a seed filter.
        for (PalaceLayout.Plan palace : PlacementCache.knownPalaces()) {
            palaces.add(new int[]{palace.centreX(), palace.centreZ()});
        }
        List<int[]> towns = new ArrayList<>();
        // Packed chunk keys: x in the low 32 bits, z in the high; aim at the chunk centre.
        for (long key : PlacementCache.knownTownChunks()) {
            // Worked example: a key whose low 32 bits hold 3 and whose high 32 bits hold -2 gives
            // x = 3 * 16 + 8 = 56 and z = -2 * 16 + 8 = -24.
            towns.add(new int[]{((int) key << 4) + 8, ((int) (key >> 32) << 4) + 8});
        }
        return alignTo(cities, palaces, towns);
    }

    /**
     * The alignment against supplied places, so moves go through {@link #moveSite} and carry their work
     * orders along.
     */
    public boolean alignTo(List<int[]> cities, List<int[]> palaces, List<int[]> towns) {
        // Only cult (heavenly_demon) sites take part: city-tier sites go to palaces and cities,
        // town and village sites go to towns, and outposts never move here.
        List<Site> cultCities = new ArrayList<>();
        List<Site> cultTowns = new ArrayList<>();
        for (Site site : sites) {
            if (!site.owner.equals("murimcraft:heavenly_demon")) continue;
            if ("city".equals(site.tier)) cultCities.add(site);
            else if ("town".equals(site.tier) || "village".equals(site.tier)) cultTowns.add(site);
        }

        // The seed's palace point ranks candidate cities, so when several fall within range of a
        // palace, the one closest to the rolled seat takes it.
        StrategySites.Point seat = StrategySites.palace(boundSeed);
        Set<Site> used = new HashSet<>();
        boolean moved = false;
        for (int[] palace : palaces) {
            Site best = null;
            long bestSeat = Long.MAX_VALUE;
            // Among the cult cities within range of this palace, take the one closest to the rolled seat.
            long limit = 1536L * 1536L;
            for (Site site : cultCities) {
                if (used.contains(site)) continue;
                if (dist2(site.x, site.z, palace[0], palace[1]) > limit) continue;
                long toSeat = dist2(site.x, site.z, seat.x(), seat.z());
                if (toSeat < bestSeat) {
                    bestSeat = toSeat;
                    best = site;
                }
            }
            if (best != null) {
                // Marking the city as used keeps it from also being paired with an ordinary city
                // below.
                used.add(best);
                moved |= moveSite(best, palace[0], palace[1]);
            }
        }
        // The shared used set carries forward, so a site placed on a palace is skipped when cities
        // are paired, and both pairing passes use a 512-block radius.
        moved |= pair(cultCities, cities, 512, used);
        moved |= pair(cultTowns, towns, 512, used);
        if (moved) refreshRoads();
        return moved;
    }

    /**
     * Gives each settlement the nearest free place within {@code radius}. All pairs are sorted by distance
     * first, so a settlement does not take a worse place merely because it was walked first.
     */
    private boolean pair(List<Site> sites, List<int[]> places, int radius, Set<Site> used) {
        // Indices into the caller's lists plus their squared distance; one candidate per
        // site-place pair within range.
        record Pair(int site, int place, long d) { }
        List<Pair> pairs = new ArrayList<>();
        // For example, a radius of 512 gives a limit of 262144.
        long limit = (long) radius * radius;
        for (int i = 0; i < sites.size(); i++) {
            if (used.contains(sites.get(i))) continue;
            for (int j = 0; j < places.size(); j++) {
                long d = dist2(sites.get(i).x, sites.get(i).z, places.get(j)[0], places.get(j)[1]);
                if (d <= limit) pairs.add(new Pair(i, j, d));
            }
        }
        // List.sort is stable, so pairs at equal distance keep site-then-place order, and the
        // earlier site and place win ties.
        pairs.sort(Comparator.comparingLong(Pair::d));
        Set<Integer> usedPlace = new HashSet<>();
        boolean moved = false;
        for (Pair pair : pairs) {
            Site site = sites.get(pair.site());
            // Taking pairs shortest first means each accepted pair is the nearest still-free match
            // for both its site and its place.
            if (used.contains(site) || usedPlace.contains(pair.place())) continue;
            used.add(site);
            usedPlace.add(pair.place());
            int[] at = places.get(pair.place());
            moved |= moveSite(site, at[0], at[1]);
        }
        return moved;
    }

    /** Whether every original settlement of the employer still stands exactly on its synthetic grid point. */
    private boolean onSyntheticGrid(StrategyRules.Employer employer) {
        // Rebuilds each original's expected grid point in list order and compares exactly. It
        // always uses 2 columns for non-cult employers, so stress-sized grids of 16 columns do not
        // match for them.
        int expect = employer.place().settlements();
        if (expect <= 0) return false;
        int columns = employer.kind().equals("cult") ? 16 : 2;
        int i = 0;
        for (Site site : sites) {
            if (!site.owner.equals(employer.id()) || site.id.contains("/g")) continue;
            // More originals than the rules expect means the layout has changed, so the employer
            // is not treated as on the grid.
            if (i >= expect) return false;
            int x = employer.place().regionX() + (i % columns) * 48;
            int z = employer.place().regionZ() + (i / columns) * 48;
            if (site.x != x || site.z != z) return false;
            i++;
        }
        // Fewer originals than expected also counts as not on the grid.
        return i == expect;
    }

    /**
     * Move a settlement and carry along its work orders that are still in phase 0 and stand at the old
     * position.
     */
    private boolean moveSite(Site site, int x, int z) {
        // An unchanged position reports no move, which lets callers skip refreshRoads.
        if (site.x == x && site.z == z) return false;
        int oldX = site.x;
        int oldZ = site.z;
        // Work coordinates are final, so a matching order is replaced by a copy at the new spot in
        // the same list index. Only unstarted orders standing exactly on the old centre follow;
        // orders on offset plots keep their coordinates.
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            if (work.phase != 0 || !work.site.equals(site.id)) continue;
            if (work.x != oldX || work.z != oldZ) continue;
            Work moved = new Work(work.id, work.site, work.facility, x, z);
            moved.phase = work.phase;
            moved.appliedRuin = work.appliedRuin;
            moved.groundY = work.groundY;
            works.set(i, moved);
        }
        site.x = x;
        site.z = z;
        return true;
    }

    /** Re-times every road after its settlements have moved. */
    private void refreshRoads() {
        // Keeps each road's condition and recomputes minutes from the new positions with the same
        // formula road(a, b) uses. Roads naming a missing site are left untouched.
        for (Road road : roads) {
            Site a = site(road.from);
            Site b = site(road.to);
            if (a == null || b == null) continue;
            int distance = Math.max(1, Math.abs(a.x - b.x) + Math.abs(a.z - b.z));
            // Example: sites 300 blocks apart by Manhattan distance on a condition-75 road give
            // 300 / 15 = 20 minutes. A condition under 5 divides by 1.
            road.minutes = Math.max(1, distance / Math.max(1, road.condition / 5));
        }
    }

    /**
     * Squared Euclidean distance computed in long, used for every nearest-place comparison.
     */
    private static long dist2(int x, int z, int ox, int oz) {
        long dx = (long) x - ox;
        long dz = (long) z - oz;
        return dx * dx + dz * dz;
    }

    /**
     * Splits the settlement count into quarters by index. With 8 settlements, indexes 0-1 are
     * cities, 2-3 towns, 4-5 villages and 6-7 outposts. A non-cult employer with 2 or fewer gets
     * an outpost first and then a village.
     */
    static String tierFor(StrategyRules.Employer employer, int index, int count) {
        if (!employer.kind().equals("cult") && count <= 2) return index == 0 ? "outpost" : "village";
        // With count 3, indexes 0, 1 and 2 fall in bands 0, 1 and 2, so a three-site faction has
        // no outpost.
        int band = count <= 0 ? 0 : (index * 4) / count;
        return switch (band) {
            case 0 -> "city";
            case 1 -> "town";
            case 2 -> "village";
            default -> "outpost";
        };
    }

    /**
     * The settlement's name: a city standing on a supreme site takes that site's name, every other
     * settlement gets the faction-tier-number name.
     */
    private static String placeName(StrategyRules.Employer employer, String tier, int index,
                                    Long worldSeed, int x, int z) {
        // A city whose position CitySites reports as a supreme site takes that anchor's name.
        // Unseeded or stress worlds pass a null seed and always use the numbered name.
        if (worldSeed != null && "city".equals(tier)) {
            int god = CitySites.supremeAt(worldSeed, x, z);
            if (god >= 0) return Geography.supremeAnchor(god).name;
        }
        return placeName(employer, tier, index);
    }

    /**
     * Numbered from 1, so index 0 of a city tier becomes "<employer name> City 1".
     */
    private static String placeName(StrategyRules.Employer employer, String tier, int index) {
        String kind = switch (tier) {
            case "city" -> "City";
            case "town" -> "Town";
            case "village" -> "Village";
            default -> "Outpost";
        };
        return employer.name() + " " + kind + " " + (index + 1);
    }

    /**
     * Every stock is set from the tier table and then clamped. Trend, ruin, progress and distress
     * stay at 0.
     */
    private static void fill(StrategyRules rules, Site site) {
        site.population = rules.tier(site.tier, "population");
        site.food = rules.tier(site.tier, "food");
        site.granary = rules.tier(site.tier, "granary");
        site.tax = rules.tier(site.tier, "tax");
        site.trade = rules.tier(site.tier, "trade");
        site.garrison = rules.tier(site.tier, "garrison");
        site.defence = rules.tier(site.tier, "defence");
        site.morale = rules.tier(site.tier, "morale");
        site.unrest = rules.tier(site.tier, "unrest");
        site.influence = rules.tier(site.tier, "influence");
        site.qi = rules.tier(site.tier, "qi");
        site.crime = rules.tier(site.tier, "crime");
        site.prosperity = rules.tier(site.tier, "prosperity");
        site.recruits = rules.tier(site.tier, "recruits");
        site.supply = rules.tier(site.tier, "supply");
        site.clampStocks();
    }

    /**
     * Condition is 60 plus a mix of the two coordinates modulo 41, so the same pair of positions
     * always gives the same road. Example: Manhattan distance 480 with condition 80 takes 480 / 16
     * = 30 minutes.
     */
    private static Road road(Site a, Site b) {
        int distance = Math.max(1, Math.abs(a.x - b.x) + Math.abs(a.z - b.z));
        int condition = 60 + CareerLogic.mix(a.x, b.z) % 41;
        return new Road(a.id, b.id, condition, Math.max(1, distance / Math.max(1, condition / 5)));
    }

    // ------------------------------------------------------------------ ticking

    public void tick(StrategyRules rules, int days) {
        // Runs whole days only; zero or negative days does nothing.
        for (int n = 0; n < days; n++) oneDay(rules);
    }

    /**
     * Sites update first, so collapse, caravans, projects and growth all see today's stocks.
     * Minute advances before any seat check, so idle limits are measured against the new time.
     */
    private void oneDay(StrategyRules rules) {
        day += 1;
        minute += rules.clock().minutesPerDay();
        for (int i = 0; i < sites.size(); i++) {
            Site site = sites.get(i);
            // Sites of dissolved employers are frozen and no longer change day to day.
            if (dissolved.contains(site.owner)) continue;
            // The choice is made per site each day, so a player who goes idle hands the settlement
            // back to the NPC rules on the next tick.
            if (playerManaged(rules, site.owner)) tickPlayer(rules, site);
            else tickNpc(rules, site, day, i);
            // Re-derives the garrison from cohorts after tickNpc or tickPlayer has run
            // clampStocks.
            syncGarrison(site);
        }
        // An employer left with nothing habitable collapses.
        collapseDead(rules);
        tickCaravans(rules);
        paySeats(rules);
        tickSpies(rules);
        tickTroops(rules);
        tickProjects(rules);
        standingOrders(rules);
        noteSeats(rules);
        grow(rules);
    }

    /**
     * A settlement the NPC strategist runs: numbers drift within the 0..1 band and it never declines.
     */
    public void tickNpc(StrategyRules rules, Site site, int day, int siteIndex) {
        // When mix(day, siteIndex) % 5 is zero the site takes the rules' NPC minimum, otherwise
        // the maximum. Either value is then clamped to 0..1, so an NPC site never trends down.
        int base = CareerLogic.mix(day, siteIndex) % 5 == 0 ? rules.trends().npcMin() : rules.trends().npcMax();
        int trend = Math.clamp(base, 0, 1);
        site.trend = trend;
        site.population = Math.max(1, site.population + trend);
        site.prosperity = Math.min(100, site.prosperity + trend);
        site.progress = Math.min(100, site.progress + trend);
        // The NPC keeps its settlements fed and calm.
        site.food = Math.max(site.food, Math.max(1, site.population / 8));
        site.granary = Math.max(site.granary, site.food);
        site.morale = Math.min(100, Math.max(40, site.morale + trend));
        site.unrest = Math.max(0, site.unrest - trend);
        // NPC sites only recover from decline, never fall.
        if (trend > 0 && site.ruin > 0) site.ruin -= 1;
        site.distress = 0;
        site.clampStocks();
        // A second guard after clamping: an NPC site keeps at least one person and never reaches
        // the dead ruin level 3.
        if (site.population < 1) site.population = 1;
        if (site.ruin >= 3) site.ruin = 2;
    }

    /**
     * A settlement a player runs: the granary balance drives food, unrest, morale and population, and a
     * failing settlement declines through {@link #decline}.
     */
    public void tickPlayer(StrategyRules rules, Site site) {
        // Worked example: population 80, supply 6 and prosperity 30 give a need of 10 against
        // supply 9, so net is -1. A granary of 12 falls to 11, food gains nothing, morale rises
        // because 11 > 10, population drops by 1, and the trend is -2 before the rules' player
        // band clamps it.
        int food = Math.max(1, site.population / 8);
        int supply = site.supply + site.prosperity / 10;
        int net = supply - food;
        site.granary = Math.max(0, site.granary + net);
        // An empty granary eats one food a day. Otherwise food grows by the surplus, capped at 2 a
        // day.
        if (site.granary == 0) site.food = Math.max(0, site.food - 1);
        else site.food = Math.max(0, site.food + Math.min(2, Math.max(0, net)));
        if (site.granary == 0) site.unrest = Math.min(100, site.unrest + 4);
        else site.unrest = Math.max(0, site.unrest - 1);
        // Crime feeds unrest.
        site.unrest = Math.min(100, site.unrest + site.crime / 25);
        if (site.granary > 10) site.morale = Math.min(100, site.morale + 1);
        else site.morale = Math.max(0, site.morale - 2);
        int pop = 0;
        // Growth needs ruin under 3, and either a surplus above 4 with unrest under 40 (+2) or no
        // deficit with unrest under 50 (+1). A deficit or unrest over 70 costs a person; otherwise
        // the population holds.
        if (site.ruin < 3 && net > 4 && site.unrest < 40) pop = 2;
        else if (site.ruin < 3 && net >= 0 && site.unrest < 50) pop = 1;
        else if (net < 0 || site.unrest > 70) pop = -1;
        // Starvation with unrest over 85 costs at least two people that day.
        if (site.unrest > 85 && site.granary == 0) pop = Math.min(pop, -2);
        site.prosperity = Math.clamp(site.prosperity + (net > 0 ? 2 : -1), 0, 100);
        // The trend adds a bonus of 2 for a surplus above 6, or a penalty of 1 for any deficit, to
        // the population change.
        int trend = pop + (net > 6 ? 2 : (net < 0 ? -1 : 0));
        site.trend = Math.clamp(trend, rules.trends().playerMin(), rules.trends().playerMax());
        site.population = Math.max(0, site.population + pop);
        decline(rules, site);
        // A site that declined to dead today is emptied again after decline, and clampStocks keeps
        // it at zero rather than negative.
        if (site.ruin >= 3) site.population = 0;
        site.clampStocks();
    }

    /**
     * Counts days on the brink in {@code distress}: a warning on the day it reaches {@code warnDays}, one
     * ruin step each time it reaches {@code stepDays}. A day off the brink resets the count.
     */
    private void decline(StrategyRules rules, Site site) {
        // Called only for player-run sites. Whether a day counts as distress is decided by the
        // rules' failing test on granary and unrest.
        StrategyRules.Decline rule = rules.decline();
        // Dead sites and good days both reset the count, so distress only accumulates over
        // unbroken failing days.
        if (site.ruin >= 3 || !rule.failing(site.granary, site.unrest)) {
            site.distress = 0;
            return;
        }
        // Example with warnDays 2 and stepDays 5: a warning on the second failing day, one ruin
        // step on the fifth, then the count restarts. If warnDays is not below stepDays, the step
        // returns first and no warning is given.
        site.distress += 1;
        if (site.distress >= rule.stepDays()) {
            site.distress = 0;
            site.ruin = Math.min(3, site.ruin + 1);
            if (site.ruin >= 3) {
                site.population = 0;
                String was = site.name;
                // The ruin prefix is added only once, even if a site falls again after being
                // restored.
                if (!site.name.startsWith("Ruins of ")) site.name = "Ruins of " + site.name;
                notice(NoticeKind.RUIN, site, was + " has fallen to ruin. Nobody lives there now.");
            } else {
                notice(NoticeKind.DECLINE, site, site.name + " is now " + ruinWord(site.ruin)
                        + ". If the granary stays empty it will be " + nextWord(site.ruin) + " in "
                        + days(rule.stepDays()) + ".");
            }
            return;
        }
        if (site.distress == rule.warnDays()) notice(NoticeKind.WARNING, site, warning(rules, site));
    }

    /** Whether an alert line is a decline warning. */
    public static boolean isWarning(String alert) {
        // Matches the prefix that warning writes, so callers can separate decline warnings from
        // other alert lines.
        return alert.startsWith(WARNING_PREFIX);
    }

    /** The strategist's warning for {@code site} on its current course. */
    public static String warning(StrategyRules rules, Site site) {
        // Days left are stepDays minus distress, floored at 1. With stepDays 5 and distress 2 the
        // text says "3 days".
        int days = Math.max(1, rules.decline().stepDays() - site.distress);
        return "Warning: " + site.name + " will be " + nextWord(site.ruin) + " in " + days(days)
                + ". The granary holds " + site.granary + " and unrest is " + site.unrest
                + ". Fill the granary or calm the streets.";
    }

    /**
     * Names the state the site falls to next, so nextWord(0) matches ruinWord(1), "abandoned".
     */
    private static String nextWord(int ruin) {
        return switch (ruin) {
            case 0 -> "abandoned";
            case 1 -> "ruined";
            default -> "lost to ruin";
        };
    }

    /**
     * Singular only for exactly one day.
     */
    private static String days(int d) {
        return d == 1 ? "1 day" : d + " days";
    }

    /**
     * Every notice is also written to the owner's log under the strategist seat, so it stays in
     * history after drainNotices empties the queue.
     */
    private void notice(NoticeKind kind, Site site, String text) {
        notices.add(new Notice(kind, site.owner, site.id, site.x, site.z, text));
        log(site.owner, "strategist", "ledger", text);
    }

    /**
     * Returns an immutable snapshot and empties the queue, so each notice is handed out once.
     */
    public List<Notice> drainNotices() {
        List<Notice> out = List.copyOf(notices);
        notices.clear();
        return out;
    }

    /** Checks every owner with a dead site for collapse; the owners are collected before any dissolves. */
    private void collapseDead(StrategyRules rules) {
        // The set removes duplicate owners that have several dead sites. Collecting first means
        // collapseIfDead runs once per owner, after the sites loop has finished.
        Set<String> owners = new LinkedHashSet<>();
        for (Site s : sites) {
            if (s.ruin >= 3 && !dissolved.contains(s.owner)) owners.add(s.owner);
        }
        for (String owner : owners) collapseIfDead(rules, owner);
    }

    /** Cuts a settlement's stores to a quarter and costs it two people in one stroke. */
    public void shock(Site site) {
        // Example: granary 13 becomes 3 and food 9 becomes 2. Population is floored at 1, so a
        // shock never empties a settlement.
        site.granary = Math.max(0, site.granary / 4);
        site.food = Math.max(0, site.food / 4);
        site.population = Math.max(1, site.population - 2);
        site.trend = 0;
        site.clampStocks();
    }

    // --------------------------------------------------------------------- pay

    private void paySeats(StrategyRules rules) {
        // Pay builds up only while a player actively holds the seat. An idle, offline or absent
        // holder earns nothing that day.
        for (Seat seat : seats) {
            if (seat.occupied() && !npcActs(seat)) {
                seat.pay += rules.career().pay().getOrDefault(seat.role, 0);
            }
        }
    }

    /**
     * Each caravan gains one day of progress and delivers one grain when it reaches its road's
     * minutes, or 2 days when no road joins its ends, then starts over. Dissolved owners' caravans
     * are skipped.
     */
    private void tickCaravans(StrategyRules rules) {
        for (Caravan caravan : caravans) {
            if (dissolved.contains(caravan.owner)) continue;
            Road road = road(caravan.from, caravan.to);
            int need = road == null ? 2 : road.minutes;
            caravan.progress += 1;
            if (caravan.progress < need) continue;
            caravan.progress = 0;
            Site to = site(caravan.to);
            // Only an NPC-run destination is credited with the delivery.
            if (to != null && !playerManaged(rules, to.owner)) to.granary += 1;
            // The helper's log line appears only on delivery days and only while the NPC runs the
            // office.
            if (npcActs(caravan.owner, "office_helper")) {
                log(caravan.owner, "office_helper", "npc",
                        "Routed caravan " + caravan.id + " into " + (to == null ? caravan.to : to.name) + ".");
            }
        }
    }

    /**
     * A spy's capture is rolled only against an NPC-run target owned by someone else. Every other
     * uncaught spy, including one whose target no longer exists, gains a point of cover instead.
     */
    private void tickSpies(StrategyRules rules) {
        for (Spy spy : spies) {
            if (spy.caught || dissolved.contains(spy.owner)) continue;
            Site site = site(spy.target);
            // Only an NPC-run target runs counter-intelligence.
            boolean npcTarget = site == null || !playerManaged(rules, site.owner);
            if (npcTarget && site != null && !spy.owner.equals(site.owner)
                    && SpyModel.caught(spy.id, day, SpyModel.risk(spy.cover, STRATEGY_WATCHERS, false))) {
                spy.caught = true;
                if (npcActs(site.owner, "strategist")) {
                    log(site.owner, "strategist", "npc", "Counter-intelligence caught " + spy.id + ".");
                }
            } else {
                spy.cover = Math.min(100, spy.cover + 1);
                // Once cover reaches 40 the spy is reported, and seen() lets its owner read the
                // target's stats while it stays uncaught.
                if (spy.cover >= 40) spy.reported = true;
            }
        }
    }

    /** Rotation: the office swaps a tired field cohort for a rested one; resting cohorts recover. */
    private void tickTroops(StrategyRules rules) {
        // Rotation happens only when the office is NPC-run or delegated. It uses the last field
        // cohort below morale 60 in list order and the first resting cohort, even when those are
        // at different sites.
        for (StrategyRules.Employer employer : rules.employers()) {
            if (!npcActs(employer.id(), "office_helper")
                    && !delegateOffice(employer.id())) continue;
            Cohort broken = null;
            Cohort rested = null;
            for (Cohort cohort : cohorts) {
                if (!cohort.owner.equals(employer.id())) continue;
                if (!cohort.resting && cohort.morale < 60) broken = cohort;
                if (cohort.resting && rested == null) rested = cohort;
            }
            if (broken != null && rested != null) {
                broken.resting = true;
                rested.resting = false;
                log(employer.id(), "office_helper", "npc", "Rotated " + broken.id + " into barracks.");
            }
        }
        // Recovery runs for every resting cohort, including rogue ones, whether or not any office
        // acted.
        for (Cohort cohort : cohorts) {
            if (!cohort.resting) continue;
            cohort.morale = Math.min(100, cohort.morale + 1);
            cohort.recovery = Math.min(100, cohort.recovery + 1);
        }
    }

    /**
     * NPC strategists seal pending projects of their settlements; every settlement ready to grow asks for
     * its next facility, sealed at once when an NPC runs it.
     */
    private void tickProjects(StrategyRules rules) {
        // With no facilities there is nothing to propose, and this also keeps nextFacility from
        // taking a modulus by zero.
        if (rules.facilities().isEmpty()) return;
        // Goes over a snapshot; only pending projects at NPC-run, non-dissolved sites are sealed
        // here, and player-run sites wait for approveAt.
        for (Project project : List.copyOf(projects)) {
            if (project.approved) continue;
            Site site = site(project.site);
            if (site != null && !dissolved.contains(site.owner) && !playerManaged(rules, site.owner)) {
                approve(project.id, true);
            }
        }
        // A site proposes at most one facility a day, and readyToGrow blocks another until it is
        // sealed and built past phase 1.
        for (Site site : sites) {
            if (dissolved.contains(site.owner) || !readyToGrow(site)) continue;
            String facility = nextFacility(rules, site);
            if (facility == null) continue;
            boolean npc = !playerManaged(rules, site.owner);
            // Created already approved when an NPC runs the site, in which case its work order is
            // queued at once; otherwise it waits in the pending list.
            Project project = new Project(site.id + "#" + facility, site.id, facility, npc);
            projects.add(project);
            if (npc) {
                log(site.owner, "strategist", "npc", "Approved a " + facility + " at " + site.name + ".");
                queueWork(project);
            }
        }
    }

    /**
     * Standing orders only produce log lines here. Hard kinds and kinds CareerLogic does not
     * recognise are skipped.
     */
    private void standingOrders(StrategyRules rules) {
        for (Standing order : standing) {
            if (!order.on) continue;
            if (!npcActs(order.employer, "office_helper") && !delegateOffice(order.employer)) continue;
            CareerLogic.Kind kind = CareerLogic.kind(order.kind);
            // Standing orders never carry out hard orders.
            if (kind != null && kind.difficulty() != CareerLogic.Difficulty.HARD) {
                log(order.employer, "office_helper", "npc",
                        "Standing order: " + order.kind + " where " + order.filter + ".");
            }
        }
    }

    /** A daily line from every NPC-run seat; the office helper writes at most one a day. */
    private void noteSeats(StrategyRules rules) {
        // Runs after the day's other logging, so an office helper that already logged a caravan
        // route or rotation today writes no second line.
        for (Seat seat : seats) {
            if (!npcActs(seat)) continue;
            if (seat.role.equals("office_helper") && logToday(seat.employer, seat.role)) continue;
            String text = switch (seat.role) {
                case "grand_strategist" -> "Kept the seal on easy orders. Caution " + caution(rules, seat) + ".";
                case "strategist" -> "Scouted the near road and left the hard orders unsigned.";
                default -> "Tallied the granaries. Skill " + skill(rules, seat) + ".";
            };
            log(seat.employer, seat.role, "npc", seat.npcName + ": " + text);
        }
    }

    /** An NPC settlement at full progress founds an outpost beside it, up to the faction's cap. */
    private void grow(StrategyRules rules) {
        // New outposts are collected in born and appended after the loop. This keeps the loop off
        // a growing list and stops an outpost founded today from growing on the same day.
        List<Site> born = new ArrayList<>();
        for (Site site : sites) {
            if (site.progress < 100 || playerManaged(rules, site.owner) || dissolved.contains(site.owner)) continue;
            StrategyRules.Employer employer = rules.employer(site.owner);
            if (employer == null) continue;
            // Cap example: a non-cult employer with 3 starting settlements may hold 5, and a cult
            // with 16 may hold 24.
            int cap = employer.place().settlements() + (employer.kind().equals("cult") ? 8 : 2);
            // Outposts founded earlier today count too, so two in one day never share an id.
            int owned = count(site.owner);
            for (Site b : born) if (b.owner.equals(site.owner)) owned++;
            if (owned >= cap) continue;
            // Progress resets only when an outpost is actually founded. A site at the cap stays at
            // 100 and tries again every day.
            site.progress = 0;
            // The new outpost's number comes from the owner's site count: an employer holding 3
            // sites founds id employer/g3, named "Outpost 4".
            int index = owned;
            // Unseeded worlds put the outpost 48 blocks east of its parent. Seeded ones ask
            // StrategySites.growth for a free spot among the owner's occupied positions.
            int nx = site.x + 48;
            int nz = site.z;
            if (seeded) {
                List<StrategySites.Point> occupied = new ArrayList<>();
                for (Site other : sites) {
                    if (other.owner.equals(site.owner)) occupied.add(new StrategySites.Point(other.x, other.z));
                }
                StrategySites.Point at = StrategySites.growth(employer, boundSeed, site.x, site.z, occupied);
                nx = at.x();
                nz = at.z();
            }
            Site next = new Site(site.owner + "/g" + index, site.owner, employer.name() + " Outpost " + (index + 1),
                    nx, nz, "outpost");
            fill(rules, next);
            next.trend = 1;
            next.population = Math.max(1, next.population);
            born.add(next);
            // The road is made now from positions, even though the site joins the list later;
            // roads refer to sites only by id.
            roads.add(road(site, next));
            log(site.owner, "strategist", "npc", "A new outpost was marked beside " + site.name + ".");
        }
        sites.addAll(born);
    }

    // ------------------------------------------------------------------ seats

    /** A player runs the employer when either strategist seat is in a player's active hands. */
    public boolean playerManaged(StrategyRules rules, String employer) {
        // Either strategist seat in active player hands is enough. An office helper alone never
        // makes the employer player-managed.
        return !npcActs(employer, "strategist") || !npcActs(employer, "grand_strategist");
    }

    /**
     * A role without a seat counts as NPC-run.
     */
    public boolean npcActs(String employer, String role) {
        Seat seat = seat(employer, role);
        if (seat == null) return true;
        // A delegating office helper leaves the office to the NPC.
        if (seat.role.equals("office_helper") && seat.delegate && seat.occupied()) return true;
        // Every other case is decided by the holder's activity through the seat overload.
        return npcActs(seat);
    }

    /**
     * Public view of the activity check, for callers that already hold a Seat.
     */
    public boolean resumed(Seat seat) {
        return npcActs(seat);
    }

    /**
     * Timing always uses the shipped rules' clock rather than any rules passed elsewhere, and
     * minute is the world's own.
     */
    private boolean npcActs(Seat seat) {
        StrategyRules rules = StrategyRules.SHIPPED;
        return CareerLogic.npcActs(seat.occupied(), seat.online, minute, seat.lastOrder, seat.lastSeen,
                rules.clock().idleMinutes(), rules.clock().offlineMinutes());
    }

    /**
     * Seats a player as an employer's Office Helper.
     *
     * @return null on success, otherwise why not
     */
    public String apply(StrategyRules rules, String playerId, String playerName, String employerId,
                        Set<String> alignments) {
        // Eligibility is checked first, so an ineligible player gets that reason even when they
        // already hold a seat.
        String refused = CareerLogic.eligibility(rules, employerId, alignments);
        if (refused != null) return refused;
        // A player holds at most one seat across all employers through this path.
        Seat existing = findPlayer(playerId);
        if (existing != null) {
            return "You already serve " + pretty(rules, existing.employer) + " as " + label(existing.role) + ".";
        }
        Seat seat = seat(employerId, "office_helper");
        if (seat == null) return "That faction has no clerk's seat.";
        if (seat.occupied()) return "Another tactician already holds that seat.";
        seat.playerId = playerId;
        seat.playerName = playerName;
        seat.merit = 0;
        seat.pay = 0;
        // Starting both timestamps at now keeps the new holder from counting as idle on their
        // first tick.
        seat.lastOrder = minute;
        seat.lastSeen = minute;
        seat.online = true;
        String office = pretty(rules, employerId);
        // The literal name "You" produces a second-person log line.
        String sentence = "You".equals(playerName) ? "You are now the Office Helper of " + office + "."
                : playerName + " is now the Office Helper of " + office + ".";
        log(employerId, "office_helper", "player", sentence);
        return null;
    }

    /**
     * Awards merit for an event and promotes or dismisses by it.
     *
     * @return the role now held, or {@code "dismissed"}
     */
    public String grant(StrategyRules rules, String playerId, String event) {
        // Merit from the event, or 0 for an unknown event, is added before the checks, and the
        // grant also counts as the player's latest order.
        Seat seat = findPlayer(playerId);
        if (seat == null) return "You hold no seat.";
        seat.merit += rules.career().meritEvent().getOrDefault(event, 0);
        seat.lastOrder = minute;
        // At or below the rules' dismissal merit the seat is cleared and the dismissal logged with
        // the final merit.
        if (seat.merit <= rules.trends().dismissMerit()) {
            String employer = seat.employer;
            int merit = seat.merit;
            clear(seat);
            log(employer, "office_helper", "player", "Dismissed for merit " + merit + ".");
            return "dismissed";
        }
        // An empty promotion result also dismisses, but without a log line.
        String next = CareerLogic.promote(rules, seat.role, seat.merit);
        if (next.isEmpty()) {
            clear(seat);
            return "dismissed";
        }
        if (!next.equals(seat.role)) {
            Seat target = seat(seat.employer, next);
            // When the higher seat is missing or taken, the player stays put with the new merit,
            // and the current role is returned.
            if (target == null || target.occupied()) return seat.role;
            // Name, id, merit, pay and delegate are copied out first because clear wipes them from
            // the old seat.
            String name = seat.playerName;
            String id = seat.playerId;
            int merit = seat.merit;
            int pay = seat.pay;
            boolean delegate = seat.delegate;
            clear(seat);
            target.playerId = id;
            target.playerName = name;
            target.merit = merit;
            target.pay = pay;
            target.delegate = delegate;
            target.lastOrder = minute;
            target.lastSeen = minute;
            target.online = true;
            log(target.employer, next, "player", name + " is now " + label(next) + ".");
        }
        return next;
    }

    /**
     * Going offline leaves lastSeen alone. Coming online refreshes it, which restarts the offline
     * clock.
     */
    public void markOnline(String playerId, boolean online) {
        for (Seat seat : seats) {
            if (!playerId.equals(seat.playerId)) continue;
            seat.online = online;
            if (online) seat.lastSeen = minute;
        }
    }

    /** The player acted: online, seen and ordering now. */
    public void touch(String playerId) {
        // Refreshes both timestamps, so any action restarts the idle and offline countdowns.
        markOnline(playerId, true);
        for (Seat seat : seats) {
            if (playerId.equals(seat.playerId)) seat.lastOrder = minute;
        }
    }

    /**
     * An unknown player does nothing. Once cleared, npcActs makes the NPC resume at once.
     */
    public void resign(String playerId) {
        Seat seat = findPlayer(playerId);
        if (seat == null) return;
        String employer = seat.employer;
        String name = seat.playerName;
        clear(seat);
        log(employer, "office_helper", "player", name + " left the seat. The NPC resumes.");
    }

    /**
     * Always logged as the NPC grand strategist of the given employer.
     */
    public void logPress(String attacker) {
        log(attacker, "grand_strategist", "npc",
                "Pressed the war by one site and will offer white peace when the score allows.");
    }

    /** Backdates the player's last order past the idle limit so the NPC resumes at once. */
    public void idleOut(String playerId) {
        // Example: at minute 5000 with an idle limit of 60, lastOrder becomes 4939, one minute
        // past the limit.
        int idle = StrategyRules.SHIPPED.clock().idleMinutes();
        for (Seat seat : seats) {
            if (playerId.equals(seat.playerId)) seat.lastOrder = minute - idle - 1L;
        }
    }

    // ------------------------------------------------------------------ orders

    public CareerLogic.Verdict order(StrategyRules rules, String playerId, String targetEmployer,
                                     CareerLogic.Kind kind, int salt) {
        // No rank override, so the seat's own rank is used.
        return order(rules, playerId, "", targetEmployer, kind, salt);
    }

    public CareerLogic.Verdict order(StrategyRules rules, String playerId, String rankOverride,
                                     String targetEmployer, CareerLogic.Kind kind, int salt) {
        // Refuses without touching when the player has no seat or the NPC has already resumed it,
        // so these refusals do not count as activity.
        Seat seat = findPlayer(playerId);
        if (seat == null) return new CareerLogic.Verdict(false, false, 0, "You hold no seat.");
        if (npcActs(seat)) return new CareerLogic.Verdict(false, false, 0, "The NPC has resumed that seat.");
        // Touch happens before the command check, so even an order refused for lack of command
        // keeps the player active.
        touch(playerId);
        // A non-blank override replaces the rank the rules give the seat's role.
        String rank = rankOverride != null && !rankOverride.isBlank() ? rankOverride : authority(rules, seat);
        StrategyRules.Employer target = rules.employer(targetEmployer);
        // The issuer may command only itself or the members listed on its own employer in the
        // rules.
        if (!mayCommand(rules, seat.employer, targetEmployer)) {
            return new CareerLogic.Verdict(false, false, 0,
                    pretty(rules, seat.employer) + " cannot command " + pretty(rules, targetEmployer) + ".");
        }
        CareerLogic.Verdict verdict = CareerLogic.judge(rules, target, rank, kind, salt);
        String actor = seat.playerName.isEmpty() ? "player" : seat.playerName;
        log(seat.employer, seat.role, "player",
                actor + " ordered " + kind.name().toLowerCase(Locale.ROOT) + " on " + pretty(rules, targetEmployer)
                        + ": " + verdict.reason());
        // Effects apply only to obeyed orders. Every judged order is logged with its reason,
        // obeyed or not.
        if (verdict.obeyed()) applyEffect(rules, targetEmployer, kind);
        return verdict;
    }

    /** One order to every owner of the listed sites. */
    public BatchResult batch(StrategyRules rules, String playerId, CareerLogic.Kind kind, List<String> siteIds,
                             int salt) {
        // Site ids that do not resolve are ignored, and each owner gets one order however many of
        // its sites were listed.
        List<String> lines = new ArrayList<>();
        int issued = 0;
        int obeyed = 0;
        int refused = 0;
        // A HashSet gives no fixed owner order. Each owner still gets its own salt, salt plus its
        // position in the walk.
        Set<String> owners = new HashSet<>();
        for (String id : siteIds) {
            Site site = site(id);
            if (site != null) owners.add(site.owner);
        }
        int n = 0;
        for (String owner : owners) {
            CareerLogic.Verdict verdict = order(rules, playerId, owner, kind, salt + n++);
            lines.add(pretty(rules, owner) + ": " + verdict.reason());
            // An order that could not be issued counts as refused and not as issued, so issued
            // plus the refusals that were never issued equals the owner count.
            if (!verdict.mayIssue()) {
                refused++;
                continue;
            }
            issued++;
            if (verdict.obeyed()) obeyed++;
            else refused++;
        }
        return new BatchResult(issued, obeyed, refused, List.copyOf(lines));
    }

    /**
     * A supply or escort order sends 4 grain to the emptiest granary. Hold adds 2 defence
     * everywhere, scout plants a reporting scout, rotate rests one field cohort, and the three
     * sacrificial kinds halve granaries while hurting morale and unrest.
     */
    private void applyEffect(StrategyRules rules, String employer, CareerLogic.Kind kind) {
        if (kind == CareerLogic.Kind.SUPPLY || kind == CareerLogic.Kind.ESCORT) {
            // Grain goes to the employer's emptiest granary.
            Site poorest = null;
            for (Site site : sites) {
                if (!site.owner.equals(employer)) continue;
                // Strict less-than keeps the earliest site among equally empty granaries.
                if (poorest == null || site.granary < poorest.granary) poorest = site;
            }
            if (poorest != null) poorest.granary += 4;
        }
        if (kind == CareerLogic.Kind.HOLD) {
            for (Site site : sites) {
                if (site.owner.equals(employer)) site.defence = Math.min(100, site.defence + 2);
            }
        }
        if (kind == CareerLogic.Kind.SCOUT) scout(employer);
        // Rests the first marching cohort in list order, at any of the employer's sites, and
        // leaves the resting ones as they are.
        if (kind == CareerLogic.Kind.ROTATE) {
            for (Cohort cohort : cohorts) {
                if (cohort.owner.equals(employer) && !cohort.resting) {
                    cohort.resting = true;
                    break;
                }
            }
        }
        if (kind == CareerLogic.Kind.ABANDON || kind == CareerLogic.Kind.SACRIFICE
                || kind == CareerLogic.Kind.SUICIDE_HOLD) {
            for (Site site : sites) {
                if (!site.owner.equals(employer)) continue;
                site.granary = Math.max(0, site.granary / 2);
                site.morale = Math.max(0, site.morale - 8);
                site.unrest = Math.min(100, site.unrest + 6);
            }
        }
    }

    /**
     * Sends a scout to the nearest foreign site the employer has not seen yet.
     *
     * @return the scouted site, or {@code null} when nothing is left unseen
     */
    public Site scout(String employer) {
        // Distances are measured from the employer's first site. With no home every distance is 0,
        // so the first unseen foreign site in list order is chosen.
        Site home = first(employer);
        Site best = null;
        long bestD = Long.MAX_VALUE;
        for (Site site : sites) {
            if (site.owner.equals(employer) || seen(employer, site)) continue;
            long dx = home == null ? 0L : site.x - home.x;
            long dz = home == null ? 0L : site.z - home.z;
            long d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = site;
            }
        }
        if (best == null) return null;
        // The id uses the part of the employer id after its first colon (the whole id when there
        // is none) and the current spy count. Example: employer "murimcraft:shaolin" with 5 spies
        // gives "scout#shaolin#5".
        Spy spy = new Spy("scout#" + employer.substring(employer.indexOf(':') + 1) + "#" + spies.size(), employer,
                best.id, "report", 60);
        // Marked reported at once, so seen() treats the target as known immediately, before any
        // daily cover gain.
        spy.reported = true;
        spies.add(spy);
        return best;
    }

    /** An employer commands itself and the members it leads. */
    private static boolean mayCommand(StrategyRules rules, String issuer, String target) {
        // Self-command is always allowed. Otherwise the issuer must be a known employer whose
        // members include the target.
        if (issuer.equals(target)) return true;
        StrategyRules.Employer employer = rules.employer(issuer);
        return employer != null && employer.members().contains(target);
    }

    private String authority(StrategyRules rules, Seat seat) {
        // Rank is taken from the rules for the seat's role alone.
        return rules.roleRank(seat.role);
    }

    /**
     * The only kinds orderAt accepts. Others must go through order.
     */
    public static final List<CareerLogic.Kind> SITE_ORDERS =
            List.of(CareerLogic.Kind.SUPPLY, CareerLogic.Kind.DEFEND, CareerLogic.Kind.ROTATE);

    /** Translation keys for the once-a-day refusals. */
    public static final String ASSAULT_TODAY = "murimcraft.strategy.desk.assault_today";
    /**
     * Returned as the verdict's reason in place of text, for the caller to translate.
     */
    public static final String SUPPLY_TODAY = "murimcraft.strategy.desk.supply_today";
    public static final String DEFEND_TODAY = "murimcraft.strategy.desk.defend_today";

    /**
     * An order given to one settlement: grain sent, walls manned, or a marching cohort rested.
     */
    public CareerLogic.Verdict orderAt(StrategyRules rules, String playerId, String rankOverride,
                                       String settlementId, CareerLogic.Kind kind, int salt) {
        // Checks run in a fixed order (seat, site, kind, command, a marching cohort for rotate,
        // NPC resumption, daily limits), and none of those refusals counts as player activity.
        Seat seat = findPlayer(playerId);
        if (seat == null) return new CareerLogic.Verdict(false, false, 0, "You hold no seat. Apply first.");
        Site site = site(settlementId);
        if (site == null) return new CareerLogic.Verdict(false, false, 0, "Select a settlement first.");
        if (kind == null || !SITE_ORDERS.contains(kind)) {
            return new CareerLogic.Verdict(false, false, 0, "That order is not given to one settlement.");
        }
        if (!mayCommand(rules, seat.employer, site.owner)) {
            return new CareerLogic.Verdict(false, false, 0,
                    pretty(rules, seat.employer) + " cannot command " + site.name + ".");
        }
        // Rotate is refused early when no field cohort stands at the site, so the switch below
        // always finds one.
        if (kind == CareerLogic.Kind.ROTATE && marchingAt(site.id) == null) {
            return new CareerLogic.Verdict(false, false, 0, "No cohort is on the march at " + site.name + ". Nothing to rotate.");
        }
        if (npcActs(seat)) {
            return new CareerLogic.Verdict(false, false, 0, "The NPC has resumed that seat.");
        }
        // Supply and defend may each be ordered once a day.
        if (kind == CareerLogic.Kind.SUPPLY && seat.supplyDay == day) {
            // The daily limit is checked against the seat, so one player cannot supply two sites
            // on the same day.
            return new CareerLogic.Verdict(false, false, 0, SUPPLY_TODAY);
        }
        if (kind == CareerLogic.Kind.DEFEND && seat.defendDay == day) {
            return new CareerLogic.Verdict(false, false, 0, DEFEND_TODAY);
        }
        touch(playerId);
        // The verdict is judged against the site owner's employer, which may be a member the
        // player's employer leads.
        String who = rankOverride == null || rankOverride.isBlank() ? authority(rules, seat) : rankOverride;
        CareerLogic.Verdict verdict = CareerLogic.judge(rules, rules.employer(site.owner), who, kind, salt);
        String actor = seat.playerName.isEmpty() ? "player" : seat.playerName;
        log(seat.employer, seat.role, "player",
                actor + " ordered " + kind.name().toLowerCase(Locale.ROOT) + " at " + site.name + ": " + verdict.reason());
        // Not obeyed means the day is not spent, so the player may try the same kind again today.
        if (!verdict.obeyed()) return verdict;
        // The day is spent by the order that applies, not the one merely sent.
        String done = switch (kind) {
            // Supply adds 4 grain with no cap. Defend adds 3 defence, capped at 100.
            case SUPPLY -> { seat.supplyDay = day; site.granary += 4; yield "Grain sent: " + site.name + " granary " + site.granary + "."; }
            case DEFEND -> { seat.defendDay = day; site.defence = Math.min(100, site.defence + 3); yield "Walls manned: " + site.name + " defence " + site.defence + "."; }
            // Sets only the first marching cohort at the site to rest.
            case ROTATE -> {
                Cohort cohort = marchingAt(site.id);
                cohort.resting = true;
                yield "A cohort of " + cohort.count + " rests at " + site.name + ".";
            }
            default -> throw new IllegalArgumentException("not a site order: " + kind);
        };
        // Rebuilds the verdict as obeyed with the judged chance, putting the effect text before
        // the judge's reason.
        return new CareerLogic.Verdict(true, true, verdict.chance(), done + " " + verdict.reason());
    }

    /**
     * The first field cohort at the site in list order, or null.
     */
    private Cohort marchingAt(String settlementId) {
        for (Cohort cohort : cohorts) if (cohort.site.equals(settlementId) && !cohort.resting) return cohort;
        return null;
    }

    /** Records a facility proposal, not yet approved. */
    public Project propose(String id, String site, String facility) {
        // Appended as pending with no duplicate check on the id.
        Project project = new Project(id, site, facility, false);
        projects.add(project);
        return project;
    }

    /**
     * The earliest pending project at the site in list order.
     */
    public Project pendingAt(String site) {
        for (Project project : projects) if (project.site.equals(site) && !project.approved) return project;
        return null;
    }

    /**
     * A player seals the pending project at a settlement of their own employer.
     *
     * @return null on success, otherwise what stopped it
     */
    public String approveAt(StrategyRules rules, String playerId, String site) {
        // Ownership is checked against the site owner directly; leading an alliance does not let a
        // seat approve a member's projects.
        Seat seat = findPlayer(playerId);
        if (seat == null) return "You hold no seat. Apply first.";
        Site where = site(site);
        if (where == null) return "Select a settlement first.";
        if (!seat.employer.equals(where.owner)) {
            return where.name + " is not " + pretty(rules, seat.employer) + "'s to build.";
        }
        // Only the two strategist roles may seal. The office helper is refused before the project
        // is looked up.
        if ("office_helper".equals(seat.role)) {
            return "Only a Strategist or Grand Strategist seals a project. You are the Office Helper.";
        }
        Project project = pendingAt(site);
        if (project == null) return "No project at " + where.name + " is waiting for a seal.";
        // An idle or offline player is refused only after the other checks have passed.
        if (npcActs(seat)) return "The NPC has resumed that seat.";
        touch(playerId);
        approve(project.id, false);
        return null;
    }

    /** Approves a project, logs it and queues its work order. */
    public boolean approve(String projectId, boolean byNpc) {
        // Seals the first project with the id and logs it under the strategist seat. Queueing is
        // idempotent, so re-approving an id adds no second work order. An unknown id returns
        // false.
        for (Project project : projects) {
            if (!project.id.equals(projectId)) continue;
            project.approved = true;
            Site site = site(project.site);
            if (site != null) log(site.owner, "strategist", byNpc ? "npc" : "player", "Approved " + project.facility + " at " + site.name + ".");
            queueWork(project);
            return true;
        }
        return false;
    }

    /**
     * Collapses an employer: every settlement goes to ruin, its caravans, work orders and spies are
     * dropped, and its cohorts become rogue with no site.
     */
    public String dissolve(String employer) {
        // The employer is marked first, so the daily tick stops touching its sites even though
        // they stay in the list.
        dissolved.add(employer);
        for (Site site : sites) {
            if (!site.owner.equals(employer)) continue;
            site.ruin = 3;
            site.population = 0;
            site.trend = -1;
            if (!site.name.startsWith("Ruins of ")) site.name = "Ruins of " + site.name;
        }
        caravans.removeIf(caravan -> caravan.owner.equals(employer));
        // Work is matched to the employer through its site. Orders whose site no longer resolves
        // are kept.
        works.removeIf(work -> { Site s = site(work.site); return s != null && s.owner.equals(employer); });
        spies.removeIf(spy -> spy.owner.equals(employer));
        // Cohorts are kept but given the rogue owner and no site, so syncGarrison no longer counts
        // them for any settlement.
        for (Cohort cohort : cohorts) {
            if (!cohort.owner.equals(employer)) continue;
            cohort.owner = ROGUE;
            cohort.site = "";
        }
        // Uses the shipped rules for the display name, whichever rules the caller is running.
        String why = pretty(StrategyRules.SHIPPED, employer)
                + " has collapsed. Its schools are ruins and its fighters scatter.";
        log(employer, "grand_strategist", "player", why);
        // A collapse notice names no site and points at 0, 0.
        notices.add(new Notice(NoticeKind.COLLAPSE, employer, "", 0, 0, why));
        return why;
    }

    /**
     * Dissolves a player-managed employer whose every settlement is dead.
     *
     * @return the collapse line that was logged, or {@code null} when nothing fell
     */
    public String collapseIfDead(StrategyRules rules, String employer) {
        // Already dissolved or NPC-run employers never collapse through this path.
        if (dissolved.contains(employer)) return null;
        if (!playerManaged(rules, employer)) return null;
        boolean any = false;
        for (Site s : sites) {
            if (!s.owner.equals(employer)) continue;
            any = true;
            // A single site below ruin 3 or with anyone living there keeps the employer alive.
            if (s.ruin < 3 || s.population > 0) return null; // still a habitable settlement: do NOT collapse
        }
        // An employer with no sites at all is not collapsed here.
        if (!any) return null;
        return dissolve(employer);
    }

    /** Adds a settlement at the given position, stocked from its tier. */
    public Site placeSite(StrategyRules rules, String id, String employer, String name, int x, int z, String tier) {
        // Adds no cohorts, roads or caravan. With no cohorts at the site, syncGarrison leaves the
        // tier garrison in place.
        Site site = new Site(id, employer, name, x, z, tier);
        fill(rules, site);
        sites.add(site);
        return site;
    }

    /**
     * Appends with no duplicate check. queueWork is the path that skips ids already present.
     */
    public Work addWork(String id, String site, String facility, int x, int z) {
        Work work = new Work(id, site, facility, x, z);
        works.add(work);
        return work;
    }

    /** Queues the physical work for an approved project on the site's next plot. Idempotent. */
    private void queueWork(Project project) {
        // Only approved projects get work. An id already in the work list or a missing site adds
        // nothing.
        if (!project.approved) return;
        for (Work work : works) if (work.id.equals(project.id)) return;
        Site site = site(project.site);
        if (site == null) return;
        // One plot per work order already queued at this site.
        int slot = 0;
        // Each order already at the site takes a plot, so with two there the new one goes to
        // plot(2), offset 0, 24. Skipped orders still count.
        for (Work work : works) if (work.site.equals(project.site)) slot++;
        int[] at = plot(slot);
        works.add(new Work(project.id, project.site, project.facility, site.x + at[0], site.z + at[1]));
    }

    // ------------------------------------------------------------------ surfaces

    /** Every alert, for all employers. */
    public List<String> alerts() { return alertsFor(null); }

    /** The alerts for one employer, or for all when {@code employer} is null. */
    public List<String> alertsFor(String employer) {
        // Falls back to the shipped rules for names and warning timing.
        return alertsFor(StrategyRules.SHIPPED, employer);
    }

    /**
     * Lines come in a fixed order (decline warnings, collapses, stock alarms, caught spies, then
     * pending seals) and are cut to 24, so later kinds drop first.
     */
    public List<String> alertsFor(StrategyRules rules, String employer) {
        List<String> out = new ArrayList<>();
        for (Site s : sites) {
            if (employer != null && !s.owner.equals(employer)) continue;
            // Only sites with active distress that are still alive get the full warning text.
            if (s.distress > 0 && s.ruin < 3) out.add(warning(rules, s));
        }
        // Collapsed employers are listed even when filtering for one employer.
        for (String fallen : dissolved) out.add(pretty(rules, fallen) + " has collapsed.");
        for (Site s : sites) {
            if (employer != null && !s.owner.equals(employer)) continue;
            // Each alarm is independent, so one site can produce up to four lines.
            if (s.granary < 10) out.add("Granary low at " + s.name + " (" + s.granary + ").");
            if (s.unrest > 70) out.add("Unrest at " + s.name + " is " + s.unrest + ".");
            if (s.trend < 0) out.add(s.name + " trends " + s.trend + " a day.");
            if (s.ruin > 0) out.add(s.name + " is " + ruinWord(s.ruin) + ".");
        }
        for (Spy spy : spies) {
            if (employer != null && !spy.owner.equals(employer)) continue;
            if (spy.caught) out.add("Spy " + spy.id + " was caught.");
        }
        for (Project p : projects) {
            if (p.approved) continue;
            Site s = site(p.site);
            // With a filter set, a project whose site is missing is skipped. Without one, it shows
            // under its raw site id.
            if (employer != null && (s == null || !s.owner.equals(employer))) continue;
            out.add("Awaiting a seal: " + p.facility + " at " + (s == null ? p.site : s.name) + ".");
        }
        // At most 24 lines.
        return out.size() > 24 ? List.copyOf(out.subList(0, 24)) : out;
    }

    /**
     * Describes the current ruin state, with 0 and any unknown value reading as standing.
     */
    private static String ruinWord(int ruin) {
        return switch (ruin) {
            case 1 -> "abandoned";
            case 2 -> "ruined";
            case 3 -> "dead";
            default -> "standing";
        };
    }

    /** Filter and sort sites: by owner, tier and name text; sorted by a stat, or by name. */
    public List<Site> query(String owner, String tier, String nameContains, String sort) {
        // Null or empty owner, tier and name text each disable their filter, and the name match
        // ignores case.
        List<Site> out = new ArrayList<>();
        String needle = nameContains == null ? "" : nameContains.toLowerCase(Locale.ROOT);
        for (Site s : sites) {
            if (owner != null && !owner.isEmpty() && !s.owner.equals(owner)) continue;
            if (tier != null && !tier.isEmpty() && !s.tier.equals(tier)) continue;
            if (!needle.isEmpty() && !s.name.toLowerCase(Locale.ROOT).contains(needle)) continue;
            out.add(s);
        }
        // Stat sorts run highest first. Any other or null key sorts by name ascending, and
        // List.sort keeps equal keys in list order.
        Comparator<Site> order = switch (sort == null ? "" : sort) {
            case "prosperity" -> Comparator.<Site>comparingInt(s -> s.prosperity).reversed();
            case "unrest" -> Comparator.<Site>comparingInt(s -> s.unrest).reversed();
            case "population" -> Comparator.<Site>comparingInt(s -> s.population).reversed();
            default -> Comparator.comparing(s -> s.name);
        };
        out.sort(order);
        return out;
    }

    /**
     * Counts every cohort, rogue ones included.
     */
    public int troopCount() {
        int n = 0;
        for (Cohort c : cohorts) n += c.count;
        return n;
    }

    /** Overall trend of an employer: the first falling trend if any site falls, else its best. */
    public int factionTrend(String owner) {
        // Example: trends 1, 0, -2, -1 in list order return -2, the first falling one, not the
        // lowest. An owner with no sites returns 0.
        int best = 0;
        boolean any = false;
        for (Site s : sites) {
            if (!s.owner.equals(owner)) continue;
            any = true;
            if (s.trend < 0) return s.trend;
            best = Math.max(best, s.trend);
        }
        return any ? best : 0;
    }

    /** Whether viewer knows a site's stats: its own, or one an uncaught spy of theirs has reported on. */
    public boolean seen(String viewer, Site site) {
        // Own sites are always known. A foreign one is known only through an uncaught, reported
        // spy the viewer owns targeting it.
        if (site.owner.equals(viewer)) return true;
        for (Spy spy : spies) {
            if (spy.owner.equals(viewer) && spy.target.equals(site.id) && spy.reported && !spy.caught) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ helpers

    private void syncGarrison(Site site) {
        // With no cohorts at the site, the stored garrison is left as it was instead of being
        // zeroed.
        int sum = 0;
        for (Cohort c : cohorts) if (site.id.equals(c.site)) sum += c.count;
        if (sum > 0) site.garrison = sum;
    }

    /**
     * Every call scans the whole log to count this employer's lines, and the trim removes at most
     * one line, which is enough because each call adds only one.
     */
    private void log(String employer, String role, String actor, String text) {
        log.add(new LogLine(day, employer, role, actor, text));
        // Trim the oldest line of this employer only so history cannot grow without bound.
        int own = 0;
        for (LogLine l : log) if (l.employer().equals(employer)) own += 1;
        if (own <= LOG_CAP) return;
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).employer().equals(employer)) {
                log.remove(i);
                return;
            }
        }
    }

    /**
     * Checks whether this employer's seat role has logged anything on the current day.
     */
    private boolean logToday(String employer, String role) {
        for (LogLine line : log) {
            if (line.day() == day && line.employer().equals(employer) && line.role().equals(role)) return true;
        }
        return false;
    }

    /**
     * True only for an occupied office helper seat that has delegation switched on.
     */
    private boolean delegateOffice(String employer) {
        Seat office = seat(employer, "office_helper");
        return office != null && office.delegate && office.occupied();
    }


    // ------------------------------------------------------------------- lookups

    public Seat seat(String employer, String role) {
        // Linear search, returning the first seat matching both employer and role.
        for (Seat seat : seats) if (seat.employer.equals(employer) && seat.role.equals(role)) return seat;
        return null;
    }

    /**
     * First seat whose stored playerId equals the given id.
     */
    public Seat findPlayer(String playerId) {
        for (Seat seat : seats) if (playerId.equals(seat.playerId)) return seat;
        return null;
    }

    /**
     * Linear lookup by exact id, or null.
     */
    public Site site(String id) {
        for (Site site : sites) if (site.id.equals(id)) return site;
        return null;
    }

    /** The first site a faction holds, or {@code null} when it holds none. */
    public Site first(String employer) {
        // List order makes this the first settlement created for the employer unless sites were
        // restored in another order.
        for (Site site : sites) if (site.owner.equals(employer)) return site;
        return null;
    }

    /**
     * The first project at the site, approved or not.
     */
    public Project projectFor(String site) {
        for (Project project : projects) if (project.site.equals(site)) return project;
        return null;
    }

    /**
     * Counts every project at the site, pending ones included, which drives both the building bar
     * and the plot limit.
     */
    public int buildings(String site) {
        int n = 0;
        for (Project project : projects) if (project.site.equals(site)) n += 1;
        return n;
    }

    /** The prosperity a settlement needs for its next building: each building sited raises the bar. */
    public static final int FIRST_BUILDING_BAR = 20;
    public static final int BUILDING_BAR_STEP = 10;

    /**
     * Example: a site with two projects needs prosperity 20 + 10 * 2 = 40 before it may grow
     * again.
     */
    public int buildingBar(Site site) {
        return FIRST_BUILDING_BAR + BUILDING_BAR_STEP * buildings(site.id);
    }

    /**
     * A settlement may grow when it is not in ruin, clears its building bar, has no unsealed project and
     * no work order still short of phase 2.
     */
    public boolean readyToGrow(Site site) {
        // Any ruin, even 1, stops growth until the site recovers.
        if (site.ruin > 0 || site.prosperity < buildingBar(site)) return false;
        for (Project p : projects) if (p.site.equals(site.id) && !p.approved) return false;
        // Phase 2 or more, including SKIPPED (3), releases the site for its next project.
        for (Work w : works) if (w.site.equals(site.id) && w.phase < 2) return false;
        return true;
    }

    /**
     * The next facility for a settlement: walks the rules' facility list from a start fixed by the site's
     * position and takes the first one not yet sited there; none once every plot is taken.
     */
    private String nextFacility(StrategyRules rules, Site site) {
        // Once as many projects as plots exist, no further facility is proposed.
        if (buildings(site.id) >= PLOT_COUNT) return null;
        List<String> facilities = rules.facilities();
        // floorMod keeps the start index non-negative even when the mix value is negative, so a
        // site's first pick depends only on its position.
        int start = Math.floorMod(CareerLogic.mix(site.x, site.z), facilities.size());
        for (int i = 0; i < facilities.size(); i++) {
            String facility = facilities.get((start + i) % facilities.size());
            // Facilities are matched by the siteId#facility id format, so each facility is sited
            // at most once per site.
            if (project(site.id + "#" + facility) == null) return facility;
        }
        return null;
    }

    /**
     * Lookup by exact project id, or null.
     */
    private Project project(String id) {
        for (Project project : projects) if (project.id.equals(id)) return project;
        return null;
    }

    /** Plot offsets from a settlement's centre, one per building sited there. */
    private static final int[][] PLOTS = {{0, 0}, {24, 0}, {0, 24}, {24, 24}};
    /**
     * Four plots, so a site takes at most four buildings.
     */
    public static final int PLOT_COUNT = PLOTS.length;

    /** The offset of a plot; slots past the last reuse the last plot. */
    public static int[] plot(int buildingsOnSite) {
        // A clone so callers cannot alter the shared table. Example: plot(7) gives 24, 24, and a
        // negative count gives 0, 0.
        return PLOTS[Math.clamp(buildingsOnSite, 0, PLOTS.length - 1)].clone();
    }

    /** The first unapproved project at one of the employer's settlements, or {@code null}. */
    public Project oldestPending(String employer) {
        // Walks projects in list order, so the earliest pending one at any of the employer's sites
        // is returned.
        for (Project p : projects) {
            if (p.approved) continue;
            Site s = site(p.site);
            if (s != null && s.owner.equals(employer)) return p;
        }
        return null;
    }

    /**
     * && binds tighter than ||, so this matches either direction of travel.
     */
    private Road road(String from, String to) {
        for (Road road : roads) {
            if (road.from.equals(from) && road.to.equals(to) || road.from.equals(to) && road.to.equals(from)) {
                return road;
            }
        }
        return null;
    }

    /**
     * Counts committed sites only; grow adds outposts born today on top of this.
     */
    private int count(String owner) {
        int n = 0;
        for (Site site : sites) if (site.owner.equals(owner)) n += 1;
        return n;
    }

    /**
     * Keeps lastOrder, lastSeen and the day markers, which only matter to the next holder through
     * the timestamps apply resets.
     */
    private static void clear(Seat seat) {
        seat.playerId = "";
        seat.playerName = "";
        seat.merit = 0;
        seat.pay = 0;
        seat.delegate = false;
        seat.online = true;
    }

    /**
     * Zero when the employer or its NPC for the role is not in the rules.
     */
    private static int skill(StrategyRules rules, Seat seat) {
        StrategyRules.Employer employer = rules.employer(seat.employer);
        StrategyRules.Npc npc = employer == null ? null : employer.npc(seat.role);
        return npc == null ? 0 : npc.skill();
    }

    /**
     * Zero when the employer or its NPC for the role is not in the rules.
     */
    private static int caution(StrategyRules rules, Seat seat) {
        StrategyRules.Employer employer = rules.employer(seat.employer);
        StrategyRules.Npc npc = employer == null ? null : employer.npc(seat.role);
        return npc == null ? 0 : npc.caution();
    }

    /**
     * Unknown roles are shown as their raw id.
     */
    public static String label(String role) {
        return switch (role) {
            case "office_helper" -> "Office Helper";
            case "strategist" -> "Strategist";
            case "grand_strategist" -> "Grand Strategist";
            default -> role;
        };
    }

    /** The employer's display name, or the id itself when the rules do not know it. */
    public static String pretty(StrategyRules rules, String id) {
        // Unknown ids are shown as they are, for example a dissolved employer the rules no longer
        // list.
        StrategyRules.Employer employer = rules.employer(id);
        return employer == null ? id : employer.name();
    }

    // ----------------------------------------------------------------- accessors

    public int day() { return day; }

    public long minute() { return minute; }

    /**
     * Returns the live list, so changes by callers show up in the world immediately.
     */
    public List<Site> sites() { return sites; }

    public List<Road> roads() { return roads; }

    public List<Caravan> caravans() { return caravans; }

    public List<Spy> spies() { return spies; }

    public List<Cohort> cohorts() { return cohorts; }

    public List<Seat> seats() { return seats; }

    public List<LogLine> log() { return log; }

    public List<Project> projects() { return projects; }

    public List<Work> works() { return works; }

    public List<Standing> standing() { return standing; }

    public Set<String> dissolved() { return dissolved; }

    /**
     * Appended as given, with no check on its id or employer.
     */
    public void addStanding(Standing standing) {
        this.standing.add(standing);
    }

    /** Whether any site is empty or in ruin, or any employer has been dissolved. */
    public boolean anyDead() {
        // An empty site counts as dead even when its ruin is below 3.
        for (Site s : sites) {
            if (s.population <= 0 || s.ruin >= 3) return true;
        }
        return !dissolved.isEmpty();
    }

    /** Every settlement's trend inside the NPC band of 0..1. */
    public boolean trendsInNpcBand() {
        // The band is fixed at 0..1 here, whatever the rules set for NPC trends.
        for (Site s : sites) {
            int lo = 0;
            int hi = 1;
            if (s.trend < lo || s.trend > hi) return false;
        }
        return true;
    }

    /** No stock or cohort ever driven negative. */
    public boolean stocksSane() {
        // Checks only the plain counts and cohort sizes. Percentage stats and ruin are not
        // examined.
        for (Site s : sites) {
            if (s.population < 0 || s.food < 0 || s.granary < 0 || s.tax < 0 || s.trade < 0) return false;
            if (s.garrison < 0 || s.supply < 0 || s.recruits < 0 || s.qi < 0) return false;
        }
        for (Cohort c : cohorts) if (c.count < 0) return false;
        return true;
    }

    /** Marks a work order as passed over and logs why. */
    public void skipped(Work work) {
        // Logged as the NPC or the player depending on who currently runs the strategist seat. A
        // missing site still gets the phase change but no line.
        work.phase = Work.SKIPPED;
        Site site = site(work.site);
        if (site == null) return;
        log(site.owner, "strategist", npcActs(site.owner, "strategist") ? "npc" : "player",
                "No room for the " + work.facility + " at " + site.name
                + ": that plot holds the settlement's own buildings. The next building takes the next plot.");
    }

    /**
     * Changes no state; it only logs the finished building under the strategist seat.
     */
    public void built(Work work) {
        Site site = site(work.site);
        if (site == null) return;
        log(site.owner, "strategist", npcActs(site.owner, "strategist") ? "npc" : "player",
                "The " + work.facility + " at " + site.name + " is finished.");
    }

    // ------------------------------------------------------------ save/restore

    static StrategyWorld restore(int day, long minute) {
        // An empty world at the saved clock, unseeded and with default build options. Callers fill
        // it through the restore methods that follow.
        StrategyWorld world = new StrategyWorld();
        world.day = day;
        world.minute = minute;
        return world;
    }

    /**
     * Stats are read in StrategySave.STAT_KEYS order. A shorter list leaves the remaining stats at
     * 0, and extra values are ignored.
     */
    void restoreSite(StrategySave.SavedSite saved) {
        Site site = new Site(saved.id(), saved.owner(), saved.name(), saved.x(), saved.z(), saved.tier());
        List<Integer> stats = saved.stats();
        for (int i = 0; i < StrategySave.STAT_KEYS.size() && i < stats.size(); i++) {
            writeStat(site, StrategySave.STAT_KEYS.get(i), stats.get(i));
        }
        // Clamping brings saved values that are out of range back inside before the first tick.
        site.clampStocks();
        sites.add(site);
    }

    void restoreRoad(StrategySave.SavedRoad saved) {
        // The Road constructor raises a saved minutes of 0 or less to 1.
        roads.add(new Road(saved.from(), saved.to(), saved.condition(), saved.minutes()));
    }

    void restoreCaravan(StrategySave.SavedCaravan saved) {
        // Risk is set from the save after the constructor's default of 10.
        Caravan caravan = new Caravan(saved.id(), saved.owner(), saved.from(), saved.to(), saved.cargo(),
                saved.escort());
        caravan.progress = saved.progress();
        caravan.risk = saved.risk();
        caravans.add(caravan);
    }

    void restoreSpy(StrategySave.SavedSpy saved) {
        // Caught and reported come from the save rather than being recomputed from cover.
        Spy spy = new Spy(saved.id(), saved.owner(), saved.target(), saved.mission(), saved.cover());
        spy.caught = saved.caught();
        spy.reported = saved.reported();
        spies.add(spy);
    }

    void restoreCohort(StrategySave.SavedCohort saved) {
        // Saved morale and recovery replace the constructor's defaults for resting or field
        // cohorts.
        Cohort cohort = new Cohort(saved.id(), saved.owner(), saved.site(), saved.count(), saved.resting());
        cohort.morale = saved.morale();
        cohort.recovery = saved.recovery();
        cohorts.add(cohort);
    }

    void restoreSeat(StrategySave.SavedSeat saved) {
        // Online is not stored, so a restored seat starts online until markOnline says otherwise.
        Seat seat = new Seat(saved.employer(), saved.role(), saved.npc());
        seat.playerId = saved.playerId();
        seat.playerName = saved.playerName();
        seat.lastOrder = saved.lastOrder();
        seat.lastSeen = saved.lastSeen();
        seat.merit = saved.merit();
        seat.pay = saved.pay();
        seat.delegate = saved.delegate();
        seat.assaultDay = saved.assaultDay();
        seat.supplyDay = saved.supplyDay();
        seat.defendDay = saved.defendDay();
        seats.add(seat);
    }

    /** A saved log line: {@code day|employer|role|actor|text}; an unreadable day keeps the raw line. */
    void restoreLog(String line) {
        // The split limit of 5 keeps any further pipes inside the text, so a line of
        // "12|a|b|c|x|y" keeps "x|y" as its text.
        String[] parts = line.split("\\|", 5);
        // Lines with fewer than five fields are dropped.
        if (parts.length < 5) return;
        try {
            log.add(new LogLine(Integer.parseInt(parts[0]), parts[1], parts[2], parts[3], parts[4]));
        } catch (NumberFormatException ignored) {
            // The whole raw line is kept as text with the current day and no employer, so it is
            // never trimmed as a named employer's history.
            log.add(new LogLine(day, "", "", "npc", line));
        }
    }

    void restoreProject(StrategySave.SavedProject saved) {
        // Restored as saved, with no work order queued for it.
        projects.add(new Project(saved.id(), saved.site(), saved.facility(), saved.approved()));
    }

    void restoreWork(StrategySave.SavedWork saved) {
        // Phase, applied ruin and ground height come from the save, so an order saved as passed
        // over stays passed over.
        Work work = new Work(saved.id(), saved.site(), saved.facility(), saved.x(), saved.z());
        work.phase = saved.phase();
        work.appliedRuin = saved.appliedRuin();
        work.groundY = saved.groundY();
        works.add(work);
    }

    void restoreStanding(StrategySave.SavedStanding saved) {
        // Restored as saved, including whether it is switched on.
        standing.add(new Standing(saved.id(), saved.employer(), saved.kind(), saved.filter(), saved.on()));
    }

    void restoreDissolved(String employer) {
        // Only the mark is restored; the ruined sites and rogue cohorts come back through their
        // own records.
        dissolved.add(employer);
    }

    /**
     * Mirror of Site.stat for restoring. An unknown key writes nothing.
     */
    private static void writeStat(Site site, String key, int value) {
        switch (key) {
            case "population" -> site.population = value;
            case "food" -> site.food = value;
            case "granary" -> site.granary = value;
            case "tax" -> site.tax = value;
            case "trade" -> site.trade = value;
            case "garrison" -> site.garrison = value;
            case "defence" -> site.defence = value;
            case "morale" -> site.morale = value;
            case "unrest" -> site.unrest = value;
            case "influence" -> site.influence = value;
            case "qi" -> site.qi = value;
            case "crime" -> site.crime = value;
            case "prosperity" -> site.prosperity = value;
            case "recruits" -> site.recruits = value;
            case "supply" -> site.supply = value;
            case "trend" -> site.trend = value;
            case "ruin" -> site.ruin = value;
            case "progress" -> site.progress = value;
            case "distress" -> site.distress = value;
            default -> { }
        }
    }
}
