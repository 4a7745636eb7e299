/*
 * Converts the strategy world into a tree of plain records that Mojang's DataFixerUpper codecs can
 * encode, and rebuilds a world from such a tree. `of` walks each collection the world exposes and
 * copies its fields into a matching Saved record. Along the way it flattens site stats into a
 * positional integer list and joins each log entry into one string. `world()` reverses this by
 * starting from `StrategyWorld.restore(day, minute)` and feeding every saved entry to the world's
 * matching restore method, in a fixed order. Most codec fields are required; only `works` and
 * three seat day fields may be absent on decode.
 */
package com.syrobex.murimcraft.strategy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Codec-backed snapshot of the strategy world, built with {@link #of} and turned back
 * into a world with {@link #world()}.
 */
public record StrategySave(int day, long minute, long lastWarMinute, List<SavedSite> sites,
        List<SavedRoad> roads, List<SavedCaravan> caravans, List<SavedSpy> spies,
        List<SavedCohort> cohorts, List<SavedSeat> seats, List<String> log,
        List<SavedProject> projects, List<SavedStanding> standing, List<String> dissolved,
        List<SavedWork> works) {

    /**
     * Stats carry no names on disk; `stats()` writes value i for the key at index i of STAT_KEYS,
     * so position alone ties a number to its stat.
     */
    public record SavedSite(String id, String owner, String name, int x, int z, String tier,
            List<Integer> stats) {
        /**
         * Each string passed to fieldOf is the key stored on disk; because fieldOf is required,
         * renaming a key makes saves written under the old name fail to decode.
         */
        static final Codec<SavedSite> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SavedSite::id),
                Codec.STRING.fieldOf("owner").forGetter(SavedSite::owner),
                Codec.STRING.fieldOf("name").forGetter(SavedSite::name),
                Codec.INT.fieldOf("x").forGetter(SavedSite::x),
                Codec.INT.fieldOf("z").forGetter(SavedSite::z),
                Codec.STRING.fieldOf("tier").forGetter(SavedSite::tier),
                Codec.INT.listOf().fieldOf("stats").forGetter(SavedSite::stats))
                .apply(i, SavedSite::new));
    }

    /**
     * Roads have no id of their own and are identified only by their `from` and `to` strings.
     */
    public record SavedRoad(String from, String to, int condition, int minutes) {
        static final Codec<SavedRoad> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("from").forGetter(SavedRoad::from),
                Codec.STRING.fieldOf("to").forGetter(SavedRoad::to),
                Codec.INT.fieldOf("condition").forGetter(SavedRoad::condition),
                Codec.INT.fieldOf("minutes").forGetter(SavedRoad::minutes))
                .apply(i, SavedRoad::new));
    }

    /**
     * Holds the caravan's id, owner and its from and to endpoints, plus four integer counters
     * copied unchanged from the live caravan.
     */
    public record SavedCaravan(String id, String owner, String from, String to, int cargo,
            int escort, int progress, int risk) {
        static final Codec<SavedCaravan> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SavedCaravan::id),
                Codec.STRING.fieldOf("owner").forGetter(SavedCaravan::owner),
                Codec.STRING.fieldOf("from").forGetter(SavedCaravan::from),
                Codec.STRING.fieldOf("to").forGetter(SavedCaravan::to),
                Codec.INT.fieldOf("cargo").forGetter(SavedCaravan::cargo),
                Codec.INT.fieldOf("escort").forGetter(SavedCaravan::escort),
                Codec.INT.fieldOf("progress").forGetter(SavedCaravan::progress),
                Codec.INT.fieldOf("risk").forGetter(SavedCaravan::risk))
                .apply(i, SavedCaravan::new));
    }

    /**
     * Both flags are stored as booleans, so the caught and reported states survive a save
     * independently of each other.
     */
    public record SavedSpy(String id, String owner, String target, String mission, int cover,
            boolean caught, boolean reported) {
        static final Codec<SavedSpy> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SavedSpy::id),
                Codec.STRING.fieldOf("owner").forGetter(SavedSpy::owner),
                Codec.STRING.fieldOf("target").forGetter(SavedSpy::target),
                Codec.STRING.fieldOf("mission").forGetter(SavedSpy::mission),
                Codec.INT.fieldOf("cover").forGetter(SavedSpy::cover),
                Codec.BOOL.fieldOf("caught").forGetter(SavedSpy::caught),
                Codec.BOOL.fieldOf("reported").forGetter(SavedSpy::reported))
                .apply(i, SavedSpy::new));
    }

    /**
     * `site` holds a site id string rather than a nested site record, so the link to the site is
     * kept only by that string.
     */
    public record SavedCohort(String id, String owner, String site, int count, int morale,
            int recovery, boolean resting) {
        static final Codec<SavedCohort> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SavedCohort::id),
                Codec.STRING.fieldOf("owner").forGetter(SavedCohort::owner),
                Codec.STRING.fieldOf("site").forGetter(SavedCohort::site),
                Codec.INT.fieldOf("count").forGetter(SavedCohort::count),
                Codec.INT.fieldOf("morale").forGetter(SavedCohort::morale),
                Codec.INT.fieldOf("recovery").forGetter(SavedCohort::recovery),
                Codec.BOOL.fieldOf("resting").forGetter(SavedCohort::resting))
                .apply(i, SavedCohort::new));
    }

    /** The day fields default to -1 when missing from older saves. */
    public record SavedSeat(String employer, String role, String npc, String playerId,
            String playerName, long lastOrder, long lastSeen, int merit, int pay, boolean delegate,
            int assaultDay, int supplyDay, int defendDay) {
        /**
         * Several on-disk keys differ from the component names: `playerId` is stored as "player",
         * and the others use snake_case. With optionalFieldOf and a default of -1, a missing day
         * key decodes as -1. On encode, a value equal to -1 is left out rather than written.
         */
        static final Codec<SavedSeat> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("employer").forGetter(SavedSeat::employer),
                Codec.STRING.fieldOf("role").forGetter(SavedSeat::role),
                Codec.STRING.fieldOf("npc").forGetter(SavedSeat::npc),
                Codec.STRING.fieldOf("player").forGetter(SavedSeat::playerId),
                Codec.STRING.fieldOf("player_name").forGetter(SavedSeat::playerName),
                Codec.LONG.fieldOf("last_order").forGetter(SavedSeat::lastOrder),
                Codec.LONG.fieldOf("last_seen").forGetter(SavedSeat::lastSeen),
                Codec.INT.fieldOf("merit").forGetter(SavedSeat::merit),
                Codec.INT.fieldOf("pay").forGetter(SavedSeat::pay),
                Codec.BOOL.fieldOf("delegate").forGetter(SavedSeat::delegate),
                Codec.INT.optionalFieldOf("assault_day", -1).forGetter(SavedSeat::assaultDay),
                Codec.INT.optionalFieldOf("supply_day", -1).forGetter(SavedSeat::supplyDay),
                Codec.INT.optionalFieldOf("defend_day", -1).forGetter(SavedSeat::defendDay))
                .apply(i, SavedSeat::new));
    }

    /**
     * `approved` is the only state saved for a project besides its id, site and facility strings.
     */
    public record SavedProject(String id, String site, String facility, boolean approved) {
        static final Codec<SavedProject> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SavedProject::id),
                Codec.STRING.fieldOf("site").forGetter(SavedProject::site),
                Codec.STRING.fieldOf("facility").forGetter(SavedProject::facility),
                Codec.BOOL.fieldOf("approved").forGetter(SavedProject::approved))
                .apply(i, SavedProject::new));
    }

    /**
     * Unlike SavedSite, works keep their extra values as named integer fields rather than a
     * positional list.
     */
    public record SavedWork(String id, String site, String facility, int x, int z, int phase,
            int appliedRuin, int groundY) {
        static final Codec<SavedWork> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SavedWork::id),
                Codec.STRING.fieldOf("site").forGetter(SavedWork::site),
                Codec.STRING.fieldOf("facility").forGetter(SavedWork::facility),
                Codec.INT.fieldOf("x").forGetter(SavedWork::x),
                Codec.INT.fieldOf("z").forGetter(SavedWork::z),
                Codec.INT.fieldOf("phase").forGetter(SavedWork::phase),
                Codec.INT.fieldOf("applied_ruin").forGetter(SavedWork::appliedRuin),
                Codec.INT.fieldOf("ground_y").forGetter(SavedWork::groundY))
                .apply(i, SavedWork::new));
    }

    /**
     * `on` is kept as its own flag, so an order that is switched off is still saved.
     */
    public record SavedStanding(String id, String employer, String kind, String filter, boolean on) {
        static final Codec<SavedStanding> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(SavedStanding::id),
                Codec.STRING.fieldOf("employer").forGetter(SavedStanding::employer),
                Codec.STRING.fieldOf("kind").forGetter(SavedStanding::kind),
                Codec.STRING.fieldOf("filter").forGetter(SavedStanding::filter),
                Codec.BOOL.fieldOf("on").forGetter(SavedStanding::on))
                .apply(i, SavedStanding::new));
    }

    /**
     * Top-level codec with fourteen fields, which is close to the sixteen that one
     * RecordCodecBuilder group accepts. Only "works" is optional and falls back to an empty list;
     * any other missing key makes decoding fail.
     */
    public static final Codec<StrategySave> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.fieldOf("day").forGetter(StrategySave::day),
                    Codec.LONG.fieldOf("minute").forGetter(StrategySave::minute),
                    Codec.LONG.fieldOf("last_war_minute").forGetter(StrategySave::lastWarMinute),
                    SavedSite.CODEC.listOf().fieldOf("sites").forGetter(StrategySave::sites),
                    SavedRoad.CODEC.listOf().fieldOf("roads").forGetter(StrategySave::roads),
                    SavedCaravan.CODEC.listOf().fieldOf("caravans").forGetter(StrategySave::caravans),
                    SavedSpy.CODEC.listOf().fieldOf("spies").forGetter(StrategySave::spies),
                    SavedCohort.CODEC.listOf().fieldOf("cohorts").forGetter(StrategySave::cohorts),
                    SavedSeat.CODEC.listOf().fieldOf("seats").forGetter(StrategySave::seats),
                    Codec.STRING.listOf().fieldOf("log").forGetter(StrategySave::log),
                    SavedProject.CODEC.listOf().fieldOf("projects").forGetter(StrategySave::projects),
                    SavedStanding.CODEC.listOf().fieldOf("standing").forGetter(StrategySave::standing),
                    Codec.STRING.listOf().fieldOf("dissolved").forGetter(StrategySave::dissolved),
                    SavedWork.CODEC.listOf().optionalFieldOf("works", List.of())
                            .forGetter(StrategySave::works))
                    .apply(i, StrategySave::new));

    /** Order of the values stored in {@link SavedSite#stats()}. */
    static final List<String> STAT_KEYS = List.of("population", "food", "granary", "tax",
            "trade", "garrison", "defence", "morale", "unrest", "influence", "qi", "crime",
            "prosperity", "recruits", "supply", "trend", "ruin", "progress", "distress");

    /**
     * `lastWarMinute` comes from the caller rather than from the world, and is stored alongside
     * the world's own day and minute. Each collection is copied into a new ArrayList in the order
     * the world returns it.
     */
    public static StrategySave of(StrategyWorld world, long lastWarMinute) {
        List<SavedSite> sites = new ArrayList<>();
        for (StrategyWorld.Site site : world.sites()) {
            // `stats(site)` captures the site's values in STAT_KEYS order at the moment of saving.
            sites.add(new SavedSite(site.id, site.owner, site.name, site.x, site.z, site.tier, stats(site)));
        }
        List<SavedRoad> roads = new ArrayList<>();
        for (StrategyWorld.Road road : world.roads()) {
            roads.add(new SavedRoad(road.from, road.to, road.condition, road.minutes));
        }
        List<SavedCaravan> caravans = new ArrayList<>();
        for (StrategyWorld.Caravan caravan : world.caravans()) {
            caravans.add(new SavedCaravan(caravan.id, caravan.owner, caravan.from, caravan.to,
                    caravan.cargo, caravan.escort, caravan.progress, caravan.risk));
        }
        List<SavedSpy> spies = new ArrayList<>();
        for (StrategyWorld.Spy spy : world.spies()) {
            spies.add(new SavedSpy(spy.id, spy.owner, spy.target, spy.mission, spy.cover,
                    spy.caught, spy.reported));
        }
        List<SavedCohort> cohorts = new ArrayList<>();
        for (StrategyWorld.Cohort cohort : world.cohorts()) {
            cohorts.add(new SavedCohort(cohort.id, cohort.owner, cohort.site, cohort.count,
                    cohort.morale, cohort.recovery, cohort.resting));
        }
        List<SavedSeat> seats = new ArrayList<>();
        for (StrategyWorld.Seat seat : world.seats()) {
            // The live seat's `npcName` becomes the record's `npc` component, which is stored
            // under the key "npc".
            seats.add(new SavedSeat(seat.employer, seat.role, seat.npcName, seat.playerId,
                    seat.playerName, seat.lastOrder, seat.lastSeen, seat.merit, seat.pay, seat.delegate,
                    seat.assaultDay, seat.supplyDay, seat.defendDay));
        }
        // Log lines are stored as "day|employer|role|actor|text".
        List<String> log = new ArrayList<>();
        // For example, a line with day 3, employer "a", role "b", actor "c" and text "d" is saved
        // as "3|a|b|c|d".
        for (StrategyWorld.LogLine line : world.log()) {
            log.add(line.day() + "|" + line.employer() + "|" + line.role() + "|"
                    + line.actor() + "|" + line.text());
        }
        List<SavedProject> projects = new ArrayList<>();
        for (StrategyWorld.Project project : world.projects()) {
            projects.add(new SavedProject(project.id, project.site, project.facility, project.approved));
        }
        List<SavedStanding> standing = new ArrayList<>();
        for (StrategyWorld.Standing order : world.standing()) {
            standing.add(new SavedStanding(order.id, order.employer, order.kind, order.filter, order.on));
        }
        List<SavedWork> works = new ArrayList<>();
        for (StrategyWorld.Work work : world.works()) {
            works.add(new SavedWork(work.id, work.site, work.facility, work.x, work.z, work.phase,
                    work.appliedRuin, work.groundY));
        }
        // Only `dissolved` goes through List.copyOf, which yields an unmodifiable list and throws
        // if any element is null; every other list here is a mutable ArrayList.
        return new StrategySave(world.day(), world.minute(), lastWarMinute, sites, roads, caravans,
                spies, cohorts, seats, log, projects, standing, List.copyOf(world.dissolved()),
                works);
    }

    /**
     * The restore calls run in a fixed order: sites, roads, caravans, spies, cohorts, seats, log,
     * projects, works, standing orders, then dissolved employers. Works come before standing
     * orders here even though the record declares them in the opposite order. `lastWarMinute` is
     * not handed to the world and stays on the record for the caller.
     */
    public StrategyWorld world() {
        StrategyWorld world = StrategyWorld.restore(day, minute);
        for (SavedSite site : sites) {
            world.restoreSite(site);
        }
        for (SavedRoad road : roads) {
            world.restoreRoad(road);
        }
        for (SavedCaravan caravan : caravans) {
            world.restoreCaravan(caravan);
        }
        for (SavedSpy spy : spies) {
            world.restoreSpy(spy);
        }
        for (SavedCohort cohort : cohorts) {
            world.restoreCohort(cohort);
        }
        for (SavedSeat seat : seats) {
            world.restoreSeat(seat);
        }
        // Each log entry is passed on in the joined "day|employer|role|actor|text" form that `of`
        // wrote.
        for (String line : log) {
            world.restoreLog(line);
        }
        for (SavedProject project : projects) {
            world.restoreProject(project);
        }
        // `works` may be an empty list when the key was absent from the save, in which case this
        // loop does nothing.
        for (SavedWork work : works) {
            world.restoreWork(work);
        }
        for (SavedStanding order : standing) {
            world.restoreStanding(order);
        }
        // Dissolved employers are plain strings and are restored last, after every other kind of
        // entry.
        for (String employer : dissolved) {
            world.restoreDissolved(employer);
        }
        return world;
    }

    /**
     * Produces one value per STAT_KEYS entry, which is nineteen values in all, so every saved site
     * carries a stats list of that length.
     */
    private static List<Integer> stats(StrategyWorld.Site site) {
        List<Integer> stats = new ArrayList<>();
        for (String key : STAT_KEYS) {
            // Each int that `site.stat` returns is boxed into an Integer so that
            // Codec.INT.listOf() can encode the list.
            stats.add(site.stat(key));
        }
        return stats;
    }
}
