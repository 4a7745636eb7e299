/*
 * Builds and carries one viewer's snapshot of the strategy world as a network payload. The `of`
 * method walks the world's seats, sites, roads, caravans, spies, cohorts, log and projects, plus
 * the rules' templates and employers. It keeps what the viewer owns or has seen and flattens each
 * record into a '|'-joined row string. The `write` and `read` methods stream the seventeen
 * components in one fixed order, so the two must change together. Client-side helpers split rows
 * back with `cells` and read them by fixed cell index, so the column order built in `of` must
 * match the indexes used by `compareSites` and `threat`.
 */
package com.syrobex.murimcraft.strategy;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Every List component holds '|'-joined rows, and `me` is a single such row or empty. The `notice`
 * component starts with REFUSED when an order was turned down.
 */
public record StrategyView(String tab, String selected, String notice, String viewer,
        List<String> seats, List<String> sites, List<String> roads, List<String> caravans,
        List<String> spies, List<String> troops, List<String> log, List<String> alerts,
        List<String> templates, String me, List<String> projects,
        List<String> employers, List<String> unplaced) implements CustomPacketPayload {

    /** A notice for a refused order carries this lead. */
    public static final String REFUSED = "!";
    /**
     * A null notice counts as not refused.
     */
    public static boolean refused(String notice) {
        return notice != null && notice.startsWith(REFUSED);
    }
    /**
     * Gives the notice ready to show, never null: "!Denied" becomes "Denied", and null becomes "".
     */
    public static String plain(String notice) {
        return refused(notice) ? notice.substring(REFUSED.length()) : notice == null ? "" : notice;
    }

    /** The viewer's own seat split into cells, empty if they hold none. */
    public String[] mine() {
        // The `of` method sets `me` to "" when no seat is found, so this yields an empty array
        // rather than one empty cell.
        return me.isEmpty() ? new String[0] : cells(me);
    }

    /** The display label for a seat's role. */
    public static String roleLabel(String role) {
        return StrategyWorld.label(role);
    }

    /**
     * The `murimcraft:strategy_view` identifier names this payload on the wire.
     */
    public static final Type<StrategyView> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "strategy_view"));

    /**
     * Caps each encoded string at 400 characters; `join` keeps rows at 390 or fewer so they stay
     * under this cap.
     */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(400);
    /**
     * Lists are capped at 512 entries when encoded and decoded, which is one reason `of` trims
     * several lists.
     */
    private static final StreamCodec<ByteBuf, List<String>> LINES =
            TEXT.apply(ByteBufCodecs.list(512));
    public static final StreamCodec<ByteBuf, StrategyView> STREAM_CODEC =
            StreamCodec.of(StrategyView::write, StrategyView::read);

    /**
     * The field order here is the wire format; `read` must decode in exactly this order.
     */
    private static void write(ByteBuf buf, StrategyView view) {
        TEXT.encode(buf, view.tab);
        TEXT.encode(buf, view.selected);
        TEXT.encode(buf, view.notice);
        TEXT.encode(buf, view.viewer);
        LINES.encode(buf, view.seats);
        LINES.encode(buf, view.sites);
        LINES.encode(buf, view.roads);
        LINES.encode(buf, view.caravans);
        LINES.encode(buf, view.spies);
        LINES.encode(buf, view.troops);
        LINES.encode(buf, view.log);
        LINES.encode(buf, view.alerts);
        LINES.encode(buf, view.templates);
        TEXT.encode(buf, view.me);
        LINES.encode(buf, view.projects);
        LINES.encode(buf, view.employers);
        LINES.encode(buf, view.unplaced);
    }

    private static StrategyView read(ByteBuf buf) {
        // Java evaluates constructor arguments left to right, so each decode lines up with the
        // matching encode in `write`, with `me` as the fourteenth value.
        return new StrategyView(TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf),
                TEXT.decode(buf), LINES.decode(buf), LINES.decode(buf), LINES.decode(buf),
                LINES.decode(buf), LINES.decode(buf), LINES.decode(buf), LINES.decode(buf),
                LINES.decode(buf), LINES.decode(buf), TEXT.decode(buf), LINES.decode(buf),
                LINES.decode(buf), LINES.decode(buf));
    }

    @Override
    public Type<StrategyView> type() {
        return TYPE;
    }

    /** The most log lines a view carries; older ones are dropped. */
    private static final int VIEW_LOG = 48;

    /**
     * A freshly generated world, advanced a few days, shown as the given tab. Some tabs get
     * extra setup so that they have something to show.
     */
    public static StrategyView sample(String tab) {
        // Every sample starts from the shipped rules and a fresh world ticked four days, so the
        // views differ only through the per-tab setup below.
        StrategyRules rules = StrategyRules.SHIPPED;
        StrategyWorld world = StrategyWorld.generate(rules);
        world.tick(rules, 4);
        // The refuse sample seats nobody, so the view is the seats tab for Mount Hua with an empty
        // player row and a REFUSED-led notice.
        if ("refuse".equals(tab)) {
            // A demonic manual asking to serve Mount Hua, with the eligibility verdict in the notice.
            String verdict = CareerLogic.eligibility(rules, "murimcraft:mount_hua", java.util.Set.of("demonic"));
            String notice = "Mount Hua is orthodox. An orthodox-aligned manual is required. " + verdict;
            StrategyWorld.Site mount = world.first("murimcraft:mount_hua");
            // The selected site falls back to "" when Mount Hua has no first site.
            return of(world, rules, "murimcraft:mount_hua", "seats",
                    mount == null ? "" : mount.id, REFUSED + notice, "you");
        }
        // The cult sample seats the player in the cult with a demonic manual, then asks for an
        // assault at strength 1 to obtain a refusal.
        if ("cult".equals(tab)) {
            // Seated in the cult, then refused an assault order.
            world.apply(rules, "you", "You", "murimcraft:heavenly_demon", java.util.Set.of("demonic"));
            CareerLogic.Verdict denied = world.order(rules, "you",
                    "murimcraft:heavenly_demon", CareerLogic.Kind.ASSAULT, 1);
            String rank = CareerLogic.rankTitle(rules.roleRank("office_helper"));
            // The "You are the ..., rank ..." wording is what `cultHeader` reads back, so the two
            // must stay in step.
            String notice = "You are the Office Helper, rank " + rank
                    + ". Order refused. " + denied.reason();
            return of(world, rules, "murimcraft:heavenly_demon", "cult", "", REFUSED + notice, "you");
        }
        // Every other tab: an orthodox player seated at Mount Hua.
        world.apply(rules, "you", "You", "murimcraft:mount_hua", java.util.Set.of("orthodox"));
        // Map and alerts setup runs after seating and before the selected site is read, so the
        // extra sites and the decline are in the view.
        if ("map".equals(tab)) enrichMap(world);
        if ("alerts".equals(tab)) declining(world, rules);
        StrategyWorld.Site mount = world.first("murimcraft:mount_hua");
        String selected = mount == null ? "" : mount.id;
        // Only the seats tab carries an explanatory notice; every other tab gets "".
        String notice = "seats".equals(tab)
                ? "Mount Hua is orthodox. An orthodox-aligned manual is required. "
                        + "You are now the Office Helper of Mount Hua. "
                        + "A demonic manual cannot serve Mount Hua."
                : "";
        // The player id "you" matches the id passed to `apply`, so the view's `me` row is filled.
        return of(world, rules, "murimcraft:mount_hua", tab, selected, notice, "you");
    }

    /**
     * Fills the map: reports on other factions, three Demonic Cult camps with roads between them,
     * and a caravan on the way.
     */
    private static void enrichMap(StrategyWorld world) {
        // Every report and camp spy belongs to Mount Hua, the viewer the sample view is built for.
        String viewer = "murimcraft:mount_hua";
        // Reports on other factions so their sites show on the map.
        report(world, viewer, "murimcraft:namgung");
        report(world, viewer, "murimcraft:shaolin");
        report(world, viewer, "murimcraft:wudang");

        // Each camp also adds a spy with a report in, so the new sites count as seen from Mount
        // Hua.
        camp(world, viewer, "murimcraft:heavenly_demon/camp-city", "Demonic Cult City", 820, 500, "city");
        camp(world, viewer, "murimcraft:heavenly_demon/camp-town", "Demonic Cult Town", 1000, 780, "town");
        camp(world, viewer, "murimcraft:heavenly_demon/camp-outpost", "Demonic Cult Outpost", 620, 500, "outpost");

        StrategyWorld.Site city = world.site("murimcraft:heavenly_demon/camp-city");
        StrategyWorld.Site town = world.site("murimcraft:heavenly_demon/camp-town");
        StrategyWorld.Site outpost = world.site("murimcraft:heavenly_demon/camp-outpost");
        // Roads and the caravan are added only when both of their ends exist.
        if (city != null && town != null) {
            world.roads().add(new StrategyWorld.Road(city.id, town.id, 72, 6));
            StrategyWorld.Caravan load = new StrategyWorld.Caravan("cult#forward",
                    "murimcraft:heavenly_demon", city.id, town.id, 9, 4);
            // Progress 3 lies inside the 72-minute road, so the loop below leaves this caravan
            // alone.
            load.progress = 3;
            world.caravans().add(load);
        }
        if (city != null && outpost != null) {
            world.roads().add(new StrategyWorld.Road(outpost.id, city.id, 64, 5));
        }
        // Mark the cult's watcher as caught.
        for (StrategyWorld.Spy spy : world.spies()) if ("cult#watch".equals(spy.id)) spy.caught = true;
        // Caravans not yet under way are moved to the middle of their road.
        for (StrategyWorld.Caravan entry : world.caravans()) {
            // With no road between its ends, `roadMinutes` answers 4, so such a caravan lands at
            // progress 2.
            int span = roadMinutes(world, entry.from, entry.to);
            // A caravan at 0 on a 64-minute road moves to 32; the floor of 1 keeps a 1-minute span
            // from giving progress 0.
            if (entry.progress <= 0 || entry.progress >= span) entry.progress = Math.max(1, span / 2);
        }
    }

    /**
     * Lets Mount Hua decline and dissolves a faction so the alerts tab has something in it.
     */
    private static void declining(StrategyWorld world, StrategyRules rules) {
        // Grants war_won twice to the player's seat before the decline is staged.
        world.grant(rules, "you", "war_won");
        world.grant(rules, "you", "war_won");
        // The query's empty filters leave only the Mount Hua employer as a condition; each site it
        // returns loses its stores and prosperity and gets unrest 88, and the following tick lets
        // the world react.
        for (StrategyWorld.Site section : world.query("murimcraft:mount_hua", "", "", "")) {
            section.granary = 0;
            section.food = 0;
            section.supply = 0;
            section.prosperity = 0;
            section.unrest = 88;
        }
        world.tick(rules, 1);
        // The village is left ruined with distress one day short of the rules' decline step
        // length.
        StrategyWorld.Site village = world.site("murimcraft:mount_hua/1");
        if (village != null) {
            village.ruin = 1;
            village.distress = rules.decline().stepDays() - 1;
        }
        world.dissolve("murimcraft:green_forest");
        world.drainNotices();
    }

    /** A spy watching the enemy's ground, with a report already in, so the site shows under cover. */
    private static void report(StrategyWorld world, String viewer, String enemy) {
        // Skips factions with no site, and targets that already have a live reported spy, so a
        // repeat call adds no duplicate spy.
        StrategyWorld.Site theirs = world.first(enemy);
        if (theirs == null || reported(world, viewer, theirs.id)) return;
        // The spy id takes the part after the last ':', so "murimcraft:shaolin" gives
        // "map#shaolin".
        StrategyWorld.Spy eye = new StrategyWorld.Spy("map#" + enemy.substring(enemy.lastIndexOf(':') + 1),
                viewer, theirs.id, "report", 80);
        // A report already in is what `reported` and the spies list look for.
        eye.reported = true;
        world.spies().add(eye);
    }

    /**
     * Adds a cult site the viewer can already see, with fixed stores and a garrison sized by tier.
     */
    private static void camp(StrategyWorld world, String viewer, String id, String name,
            int x, int z, String tier) {
        StrategyWorld.Site site = new StrategyWorld.Site(id, "murimcraft:heavenly_demon", name, x, z, tier);
        // "city" gets 80, "town" 36, and any other tier, "outpost" included, gets 12.
        site.population = switch (tier) {
            case "city" -> 80;
            case "town" -> 36;
            default -> 12;
        };
        site.food = 20;
        site.granary = 16;
        site.garrison = switch (tier) {
            case "city" -> 24;
            case "town" -> 12;
            default -> 6;
        };
        site.defence = 40;
        site.morale = 55;
        site.prosperity = 30;
        site.trend = 1;
        world.sites().add(site);
        // The spy id takes the part after the last '/', so the camp-city site gives
        // "map#camp-city".
        StrategyWorld.Spy eye = new StrategyWorld.Spy("map#" + id.substring(id.lastIndexOf('/') + 1),
                viewer, site.id, "report", 80);
        eye.reported = true;
        world.spies().add(eye);
    }

    /**
     * A caught spy no longer counts, even with a report in.
     */
    private static boolean reported(StrategyWorld world, String viewer, String theirs) {
        for (StrategyWorld.Spy entry : world.spies()) {
            if (entry.owner.equals(viewer) && entry.target.equals(theirs) && entry.reported
                    && !entry.caught) return true;
        }
        return false;
    }

    /**
     * Without a player id, the view's `me` row is empty.
     */
    public static StrategyView of(StrategyWorld world, StrategyRules rules,
            String viewer, String tab, String selected, String notice) {
        return of(world, rules, viewer, tab, selected, notice, "");
    }

    public static StrategyView of(StrategyWorld world, StrategyRules rules,
            String viewer, String tab, String selected, String notice, String playerId) {
        // When the rules lack an alliance employer, the alliance viewer treats every other
        // employer's seat as allied.
        StrategyRules.Employer alliance = rules.employer("murimcraft:alliance");
        List<String> seats = new ArrayList<>();
        for (StrategyWorld.Seat seat : world.seats()) {
            boolean own = seat.employer.equals(viewer);
            // Only the alliance viewer sees other employers' seats; any other viewer sees only its
            // own.
            boolean alliedSeat = viewer.equals("murimcraft:alliance") && !seat.employer.equals(viewer)
                    && (alliance == null || alliance.members().contains(seat.employer));
            if (!own && !alliedSeat) continue;
            boolean dummy = world.npcActs(seat.employer, seat.role);
            // A seat the NPC acts for shows the NPC name; a player seat with no stored name shows
            // "You".
            String who = dummy ? seat.npcName : seat.playerName.isEmpty() ? "You" : seat.playerName;
            seats.add(join(StrategyWorld.label(seat.role), who, dummy ? "NPC" : "Player",
                    StrategyWorld.pretty(rules, seat.employer), Integer.toString(seat.merit),
                    seat.npcName));
        }
        // A fresh copy is made because a subList view would keep the whole backing list alive.
        if (seats.size() > 36) {
            // Cap the roster at 36 rows.
            seats = new ArrayList<>(seats.subList(0, 36));
        }

        List<String> sites = new ArrayList<>();
        for (StrategyWorld.Site site : world.sites()) {
            boolean seen = world.seen(viewer, site);
            // Columns are 0 id, 1 name, 3 tier, 14 morale, 15 unrest, 24 owner id and 25 tooltip;
            // `compareSites` and `threat` read these indexes.
            if (!seen) continue; // a site the viewer has not seen is not sent at all
            String glance = tooltip(site);
            // The tooltip is the last cell, so an over-long row loses only its tooltip in `join`.
            sites.add(join(site.id, site.name, StrategyWorld.pretty(rules, site.owner), site.tier,
                    Integer.toString(site.x), Integer.toString(site.z), seen ? "1" : "0",
                    Integer.toString(seen ? site.population : 0), Integer.toString(seen ? site.food : 0),
                    Integer.toString(seen ? site.granary : 0), Integer.toString(seen ? site.tax : 0),
                    Integer.toString(seen ? site.trade : 0), Integer.toString(seen ? site.garrison : 0),
                    Integer.toString(seen ? site.defence : 0), Integer.toString(seen ? site.morale : 0),
                    Integer.toString(seen ? site.unrest : 0), Integer.toString(seen ? site.influence : 0),
                    Integer.toString(seen ? site.qi : 0), Integer.toString(seen ? site.crime : 0),
                    Integer.toString(seen ? site.prosperity : 0), Integer.toString(seen ? site.recruits : 0),
                    Integer.toString(seen ? site.supply : 0), Integer.toString(seen ? site.trend : 0),
                    Integer.toString(site.ruin), site.owner, glance));
        }
        List<String> roads = new ArrayList<>();
        for (StrategyWorld.Road road : world.roads()) {
            StrategyWorld.Site from = world.site(road.from);
            StrategyWorld.Site to = world.site(road.to);
            // A road is sent only when both of its ends exist and the viewer has seen both.
            if (from == null || to == null || !world.seen(viewer, from) || !world.seen(viewer, to)) continue;
            roads.add(join(from.name, to.name, Integer.toString(from.x), Integer.toString(from.z),
                    Integer.toString(to.x), Integer.toString(to.z), Integer.toString(road.condition),
                    Integer.toString(road.minutes)));
        }
        List<String> caravans = new ArrayList<>();
        for (StrategyWorld.Caravan entry : world.caravans()) {
            StrategyWorld.Site from = world.site(entry.from);
            StrategyWorld.Site to = world.site(entry.to);
            // A caravan shows if the viewer owns it or has seen either end, and its span is the
            // road length that its progress counts toward.
            boolean seen = from != null && to != null && (entry.owner.equals(viewer)
                    || world.seen(viewer, to) || world.seen(viewer, from));
            if (!seen) continue;
            int span = roadMinutes(world, entry.from, entry.to);
            caravans.add(join(entry.id, Integer.toString(from.x), Integer.toString(from.z),
                    Integer.toString(to.x), Integer.toString(to.z), Integer.toString(entry.progress),
                    Integer.toString(entry.cargo), Integer.toString(entry.escort),
                    Integer.toString(span)));
        }
        List<String> spies = new ArrayList<>();
        for (StrategyWorld.Spy entry : world.spies()) {
            // The viewer's own spies, plus enemy spies caught at the viewer's sites.
            StrategyWorld.Site site = world.site(entry.target);
            boolean own = entry.owner.equals(viewer);
            // An enemy spy appears only once caught at a site the viewer owns; a spy whose target
            // is missing is placed at 0,0 and named by its raw target id.
            boolean found = !own && entry.caught && site != null && site.owner.equals(viewer);
            if (!own && !found) continue;
            int x = site == null ? 0 : site.x;
            int z = site == null ? 0 : site.z;
            spies.add(join(entry.id, entry.mission, Integer.toString(entry.cover),
                    entry.caught ? "caught" : "at large", entry.reported ? "report in" : "no report yet",
                    site == null ? entry.target : site.name, own ? "own" : "enemy",
                    Integer.toString(x), Integer.toString(z)));
        }
        List<String> troops = new ArrayList<>();
        for (StrategyWorld.Cohort cohort : world.cohorts()) {
            if (!cohort.owner.equals(viewer)) continue;
            StrategyWorld.Site home = world.site(cohort.site);
            int x = home == null ? 0 : home.x;
            int z = home == null ? 0 : home.z;
            // A resting cohort sits beside its site; a marching one a third of the way to the next site on a road.
            if (home != null && cohort.resting) { x -= 16; z += 16; }
            else if (home != null) {
                // The first road in list order that touches the home site sets the direction; from
                // home (600,500) toward (900,800) the cohort is drawn at (700,600).
                StrategyWorld.Site toward = marchToward(world, home);
                if (toward != null) {
                    x = home.x + (toward.x - home.x) / 3;
                    z = home.z + (toward.z - home.z) / 3;
                }
            }
            // A cohort whose home site is missing shows as "barracks" at 0,0.
            troops.add(join(cohort.id, home == null ? "barracks" : home.name,
                    Integer.toString(cohort.count), cohort.resting ? "resting" : "marching",
                    Integer.toString(cohort.morale), Integer.toString(cohort.recovery),
                    Integer.toString(x), Integer.toString(z)));
        }
        // The viewer's log lines, keeping only the newest VIEW_LOG.
        List<String> log = new ArrayList<>();
        for (StrategyWorld.LogLine line : world.log()) {
            // The alliance viewer sees every employer's log lines.
            if (!line.employer().equals(viewer) && !viewer.equals("murimcraft:alliance")) continue;
            log.add("Day " + line.day() + "  " + StrategyWorld.label(line.role())
                    + "  " + line.actor() + "  " + line.text());
        }
        // Clears the leading entries so only the last VIEW_LOG remain; 60 lines leave the final
        // 48.
        if (log.size() > VIEW_LOG) log.subList(0, log.size() - VIEW_LOG).clear();

        List<String> templates = new ArrayList<>();
        for (StrategyRules.Template template : rules.templates()) {
            templates.add(join(template.id(), template.label(), template.kind()));
        }
        // The player row's cells are employer, role, merit, pay, the delegate flag and the resumed
        // flag, with the flags as "1" or "0".
        StrategyWorld.Seat mine = playerId == null || playerId.isEmpty() ? null : world.findPlayer(playerId);
        String myLine = mine == null ? "" : join(mine.employer, mine.role,
                Integer.toString(mine.merit), Integer.toString(mine.pay),
                mine.delegate ? "1" : "0", world.resumed(mine) ? "1" : "0");
        List<String> pending = new ArrayList<>();
        for (StrategyWorld.Project entry : world.projects()) {
            // Unapproved projects at sites the viewer currently owns.
            if (entry.approved) continue;
            StrategyWorld.Site site = world.site(entry.site);
            if (site == null || !site.owner.equals(viewer)) continue;
            pending.add(join(entry.id, entry.site, entry.facility));
            // Stops at 128 pending rows.
            if (pending.size() >= 128) break;
        }
        List<String> products = new ArrayList<>();
        // Every employer in the rules is listed, whatever the viewer.
        for (StrategyRules.Employer sect : rules.employers()) {
            products.add(join(sect.id(), sect.name(), sect.kind()));
        }
        // Seen sites whose owner has no worldgen-backed settlement.
        List<String> unplaced = new ArrayList<>();
        for (StrategyWorld.Site site : world.sites()) {
            if (!world.seen(viewer, site)) continue;
            // Sites whose owner has a worldgen-backed settlement are left out.
            if (StrategySites.worldgenBacked(rules.employer(site.owner))) continue;
            unplaced.add(join(site.id, site.name));
            // Stops at 256 rows.
            if (unplaced.size() >= 256) break;
        }
        // Each built list is copied into an unmodifiable list before the view is made.
        return new StrategyView(tab, selected, notice, viewer,
                List.copyOf(seats), List.copyOf(sites), List.copyOf(roads), List.copyOf(caravans),
                List.copyOf(spies), List.copyOf(troops), List.copyOf(log),
                world.alertsFor(rules, viewer), List.copyOf(templates), myLine, List.copyOf(pending),
                List.copyOf(products), List.copyOf(unplaced));
    }

    /**
     * Matches a road in either direction and never answers below 1; 4 stands in when no road joins
     * the two sites.
     */
    private static int roadMinutes(StrategyWorld world, String from, String to) {
        for (StrategyWorld.Road road : world.roads()) {
            if (road.from.equals(from) && road.to.equals(to)
                    || road.to.equals(from) && road.from.equals(to)) return Math.max(1, road.minutes);
        }
        return 4;
    }

    /**
     * Takes the far end of the first road, in list order, that touches the site, or null when none
     * does.
     */
    private static StrategyWorld.Site marchToward(StrategyWorld world, StrategyWorld.Site from) {
        for (StrategyWorld.Road road : world.roads()) {
            if (road.from.equals(from.id)) return world.site(road.to);
            if (road.to.equals(from.id)) return world.site(road.from);
        }
        return null;
    }

    /** One site's quick-look text: its daily trend, food, granary and mouths to feed. */
    public static String tooltip(StrategyWorld.Site site) {
        // A trend of 2 shows "+2", while 0 and -1 show as "0" and "-1".
        String trend = site.trend > 0 ? "+" + site.trend : Integer.toString(site.trend);
        // Mouths are population divided by 8, at least 1, so 80 gives 10 and 5 gives 1.
        return site.name + " trends " + trend + " a day. Food " + site.food
                + ", granary " + site.granary + ", mouths about " + Math.max(1, site.population / 8)
                + ". NPC days stay at 0 or +1. A player can go past either.";
    }

    /** The cult sheet's header, with seat and rank read back out of the refusal notice. */
    public static String cultHeader(int sites, String refusal) {
        // From "You are the Office Helper, rank X. Order refused." this reads seat "Office Helper"
        // and rank "X", taking the rank up to the first period after "rank ".
        String seat = between(refusal, "You are the ", ", rank ");
        String rank = between(refusal, "rank ", ".");
        // A notice without the expected phrasing falls back to Office Helper and the mortal rank
        // title.
        if (seat.isEmpty()) seat = "Office Helper";
        if (rank.isEmpty()) rank = CareerLogic.rankTitle("mortal");
        return "Demonic Cult ledger. " + sites + " settlements. Seat " + seat
                + ", rank " + rank + ". A hard order needs " + CareerLogic.rankTitle("elder") + ".";
    }

    /**
     * The first row to show in the settlement ledger: two rows for every ten pixels scrolled,
     * never past the last full window.
     */
    public static int cultWindowStart(int rows, int slots, int scroll) {
        // With 30 rows, 10 slots and scroll 57: last is 20, rung is 5, and the start is 10. Scroll
        // 200 gives 40, which is capped to 20. A negative scroll counts as 0, and zero slots count
        // as 1.
        int window = Math.max(1, slots);
        int last = Math.max(0, rows - window);
        int rung = Math.max(0, scroll) / 10;
        return Math.min(last, rung * 2);
    }

    /** The sites sorted by tier, unrest or threat, with names compared naturally as a tiebreak. */
    public static List<String> orderSites(List<String> sites, String by) {
        // Sorts a copy, so the caller's list is untouched; a null key sorts by tier.
        List<String> ordered = new ArrayList<>(sites);
        ordered.sort((a, b) -> compareSites(a, b, by == null ? "tier" : by));
        return ordered;
    }

    private static int compareSites(String left, String right, String by) {
        String[] a = cells(left);
        String[] b = cells(right);
        int rank = switch (by) {
            // Unrest and threat compare b before a, so the highest comes first; tier sorts city
            // first, and unknown tiers go last.
            case "unrest" -> Integer.compare(stat(b, 15), stat(a, 15));
            case "threat" -> Integer.compare(threat(b), threat(a));
            default -> Integer.compare(tierRank(cellAt(a, 3)), tierRank(cellAt(b, 3)));
        };
        // Equal keys fall back to the name cell compared naturally.
        return rank != 0 ? rank : naturalName(cellAt(a, 1), cellAt(b, 1));
    }

    /** Orders two names as a person would count them, so "Village2" comes before "Village10". */
    static int naturalName(String left, String right) {
        int a = 0;
        int b = 0;
        while (a < left.length() && b < right.length()) {
            char x = left.charAt(a);
            char y = right.charAt(b);
            if (Character.isDigit(x) && Character.isDigit(y)) {
                // A run of digits counts as a run, or "20" would lose to "3" and "9" beat "10".
                int i = a;
                int j = b;
                while (a < left.length() && Character.isDigit(left.charAt(a))) a++;
                while (b < right.length() && Character.isDigit(right.charAt(b))) b++;
                String runA = left.substring(i, a).replaceFirst("^0+", "");
                String runB = right.substring(j, b).replaceFirst("^0+", "");
                if (runA.isEmpty()) runA = "0";
                if (runB.isEmpty()) runB = "0";
                // Runs without leading zeros compare by length first, and equal lengths compare
                // character by character, which matches numeric order without parsing; so
                // "Village2" against "Village10" compares runs "2" and "10" and sorts first.
                int shape = Integer.compare(runA.length(), runB.length());
                if (shape != 0) return shape;
                int value = runA.compareTo(runB);
                if (value != 0) return value;
                continue;
            }
            // Other characters compare by char code, so uppercase letters sort before lowercase
            // ones.
            if (x != y) return Character.compare(x, y);
            a++;
            b++;
        }
        // When one name is a prefix of the other, or they differ only in leading zeros, the
        // shorter name comes first, so "a7" precedes "a007".
        return Integer.compare(left.length(), right.length());
    }

    /** Higher unrest and lower morale make a higher threat. */
    private static int threat(String[] cells) {
        // Unrest 88 with morale 55 gives 88 + 45 = 133.
        return stat(cells, 15) + (100 - stat(cells, 14));
    }

    private static int stat(String[] cells, int index) {
        try {
            // A missing or non-numeric cell counts as 0, so malformed rows sort as calm.
            return Integer.parseInt(cellAt(cells, index));
        } catch (NumberFormatException miss) {
            return 0;
        }
    }

    private static int tierRank(String tier) {
        return switch (tier) {
            case "city" -> 0;
            case "town" -> 1;
            case "village" -> 2;
            case "outpost" -> 3;
            default -> 4;
        };
    }

    private static String cellAt(String[] cells, int index) {
        // An index past the end gives "", which `tierRank` treats as the last tier.
        return index < cells.length ? cells[index] : "";
    }

    /** The text between a lead and a mark, and nothing when either is missing. */
    private static String between(String text, String lead, String mark) {
        // `between("rank A. x", "rank ", ".")` gives "A"; a missing lead or mark gives "".
        if (text == null) return "";
        int from = text.indexOf(lead);
        if (from < 0) return "";
        from += lead.length();
        int to = text.indexOf(mark, from);
        return to < 0 ? "" : text.substring(from, to);
    }

    /** Cells are split on '|' and never trimmed; empty cells are kept. */
    public static String[] cells(String line) {
        // The limit of -1 keeps trailing empty cells, so "a||" gives three cells.
        return line.split("\\|", -1);
    }

    private static String join(String... cells) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) out.append('|');
            // A null cell becomes "", and a '|' inside a cell becomes '/' so that `cells` splits
            // the row back into the same columns.
            out.append(cells[i] == null ? "" : cells[i].replace('|', '/'));
        }
        // An over-long row drops its last cell rather than being cut mid-cell.
        String line = out.toString();
        // A longer row is cut at its last separator; a row with no separator is cut hard at 390
        // characters.
        if (line.length() <= 390) return line;
        int cut = line.lastIndexOf('|');
        return cut < 0 ? line.substring(0, 390) : line.substring(0, cut);
    }
}
