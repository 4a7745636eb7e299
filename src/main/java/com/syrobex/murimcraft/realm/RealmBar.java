package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.realm.decree.RealmDecrees;
import com.syrobex.murimcraft.realm.guild.MerchantGuild;
import com.syrobex.murimcraft.realm.quest.QuestRules;
import com.syrobex.murimcraft.realm.vassal.VassalBook;
import com.syrobex.murimcraft.realm.vassal.Vassals;
import com.syrobex.murimcraft.settlement.event.Garrisons;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarState;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The realm's state for the HUD: the ledger's readings and their trend, the active decree,
 * the war in progress, the day's account lines ({@link RealmOutlook}), how long until the
 * books are kept at dawn, and the holdings and armies inside the requested bounds.
 *
 * <p>Money and food are carried in milli-units.
 *
 * <p>{@link #of(MinecraftServer, String, int, int, int, int)} assembles it from the server's
 * {@link RealmLedger}.
 */
public record RealmBar(
        String faction,
        long day,
        int ticksToDawn,
        long taelsMilli,
        long taelsNetMilli,
        long foodMilli,
        long foodNetMilli,
        int men,
        int loyalty,
        int loyaltyNext,
        int holdings,
        String decree,
        String war,
        List<RealmOutlook.Line> lines,
        int supplyReach,
        int territory,
        List<Mark> marks,
        List<ArmyMark> armies,
        int iron,
        int ironNet,
        int gear,
        int forgeLevel) {

    /** Nothing to show — a player under no realm. */
    public static final RealmBar NONE = new RealmBar(
            "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            "", "", List.of(), 0, 0, List.of(), List.of(), 0, 0, 0, 0);

    /** The most lines one bar carries; the rest are cut. */
    public static final int MAX_LINES = 48;

    /** The most holding marks one bar carries. */
    public static final int MAX_MARKS = 384;

    /** The most army marks one bar carries. */
    public static final int MAX_ARMIES = 64;

    /**
     * The decree text's source, pluggable. The default gives the empty string, so the
     * ledger's own active decree is shown instead.
     */
    public static volatile BiFunction<MinecraftServer, String, String> decreeSource =
            (server, faction) -> "";

    /** The route limit passed to {@link RealmMarch#ahead}; the wire list allows twice as many ints. */
    public static final int MAX_ROUTE = 48;
    /**
     * Routes and roads share this codec; it accepts up to MAX_ROUTE * 2 ints (96), and encoding a
     * longer list fails.
     */
    private static final StreamCodec<ByteBuf, List<Integer>> ROUTE =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_ROUTE * 2));

    /**
     * Short fields are capped at 64 characters on the wire; clip keeps names, ids and decree text
     * at 60 so they stay inside it.
     */
    private static final StreamCodec<ByteBuf, String> SHORT = ByteBufCodecs.stringUtf8(64);
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(160);
    /**
     * A line is written as stat, label, value, and read back in the same order; changing one side
     * alone misaligns every field after it.
     */
    private static final StreamCodec<ByteBuf, RealmOutlook.Line> LINE = StreamCodec.of(
            (buf, l) -> {
                SHORT.encode(buf, l.stat());
                TEXT.encode(buf, l.label());
                ByteBufCodecs.VAR_LONG.encode(buf, l.value());
            },
            buf -> new RealmOutlook.Line(SHORT.decode(buf), TEXT.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf)));
    /**
     * The bar's field order lives in write and read, which must stay in step.
     */
    public static final StreamCodec<ByteBuf, RealmBar> CODEC = StreamCodec.of(RealmBar::write, RealmBar::read);

    /**
     * One holding on the map: its shown name, position, owning faction and tier. The viewer's
     * own holdings also carry loyalty, population, food net, garrison words and the road to
     * their seat; {@code loyalty < 0} marks a foreign holding whose details are not known.
     */
    public record Mark(String name, int x, int z, String faction, String tier, int loyalty,
                       int population, long foodNetMilli, String garrison, List<Integer> road) {

        /**
         * The encoder and decoder walk the same ten fields in the same order; the road goes last
         * through ROUTE.
         */
        static final StreamCodec<ByteBuf, Mark> CODEC = StreamCodec.of(
                (buf, m) -> {
                    SHORT.encode(buf, m.name);
                    ByteBufCodecs.VAR_INT.encode(buf, m.x);
                    ByteBufCodecs.VAR_INT.encode(buf, m.z);
                    SHORT.encode(buf, m.faction);
                    SHORT.encode(buf, m.tier);
                    ByteBufCodecs.VAR_INT.encode(buf, m.loyalty);
                    ByteBufCodecs.VAR_INT.encode(buf, m.population);
                    ByteBufCodecs.VAR_LONG.encode(buf, m.foodNetMilli);
                    SHORT.encode(buf, m.garrison);
                    ROUTE.encode(buf, m.road);
                },
                buf -> new Mark(SHORT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), SHORT.decode(buf), SHORT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf), SHORT.decode(buf), ROUTE.decode(buf)));

        /** A mark with no garrison words and no road. */
        public Mark(String name, int x, int z, String faction, String tier, int loyalty,
                    int population, long foodNetMilli) {
            this(name, x, z, faction, tier, loyalty, population, foodNetMilli, "", List.of());
        }

        /** A place with its garrison, no road. */
        public Mark(String name, int x, int z, String faction, String tier, int loyalty,
                    int population, long foodNetMilli, String garrison) {
            this(name, x, z, faction, tier, loyalty, population, foodNetMilli, garrison, List.of());
        }

        /** Whether a road of at least four entries is attached. */
        public boolean roadLinked() {
            // Shorter roads count as not linked, so one or two points never draw as a road.
            return road.size() >= 4;
        }
    }

    /**
     * One of the realm's armies: its id, position, men and supply, and {@code route}, the
     * points ahead of a planned march, empty otherwise.
     */
    public record ArmyMark(String id, int x, int z, int men, int supply, List<Integer> route) {

        /**
         * The field order here must match the decoder below, with the route last.
         */
        static final StreamCodec<ByteBuf, ArmyMark> CODEC = StreamCodec.of(
                (buf, a) -> {
                    SHORT.encode(buf, a.id);
                    ByteBufCodecs.VAR_INT.encode(buf, a.x);
                    ByteBufCodecs.VAR_INT.encode(buf, a.z);
                    ByteBufCodecs.VAR_INT.encode(buf, a.men);
                    ByteBufCodecs.VAR_INT.encode(buf, a.supply);
                    ROUTE.encode(buf, a.route);
                },
                buf -> new ArmyMark(SHORT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ROUTE.decode(buf)));

        public ArmyMark {
            // The route is copied into an unmodifiable list when the mark is built.
            route = List.copyOf(route);
        }

        /** An army mark with no route. */
        public ArmyMark(String id, int x, int z, int men, int supply) {
            this(id, x, z, men, supply, List.of());
        }

        /** Whether a route of at least four entries lies ahead. */
        public boolean marching() {
            // Fewer than four entries count as not marching.
            return route.size() >= 4;
        }
    }

    /**
     * False only for a bar with an empty faction, such as NONE.
     */
    public boolean present() {
        return !faction.isEmpty();
    }

    /** Only the lines of one stat. */
    public List<RealmOutlook.Line> of(String stat) {
        // Keeps the lines' order, and gives an empty list when no line has that stat.
        return lines.stream().filter(l -> l.stat().equals(stat)).toList();
    }

    /** The bar for a player, against the realm they serve, or {@link #NONE} for a loose one. */
    public static RealmBar of(MinecraftServer server, ServerPlayer player,
                              int minX, int minZ, int maxX, int maxZ) {
        // A player who serves no realm gets NONE rather than an empty bar for some faction.
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) {
            return NONE;
        }
        return of(server, realm.get(), minX, minZ, maxX, maxZ);
    }

    /** The bar for a named realm, no player needed. */
    public static RealmBar of(MinecraftServer server, String faction,
                              int minX, int minZ, int maxX, int maxZ) {
        RealmLedger ledger = RealmLedger.get(server);
        RealmRules rules = Realm.rules(faction);
        int unrest = QuestRules.of(faction).needs().unrestLoyalty();
        var active = ledger.decree(faction);
        var effects = RealmDecrees.effects(ledger, faction);
        String decreeName = active.map(d -> RealmDecrees.name(faction, d.id())).orElse("");

        // Vassal and spy costs feed the outlook alongside the decree effects.
        var book = VassalBook.get(server);
        int spies = RealmSpies.get(server).spies(faction).size();
        // The spies' wage in milli-taels.
        long spyWages = Math.round(SpyRules.of(faction).wageTaels() * 1000.0) * spies;
        var extras = new RealmOutlook.Extras(effects, decreeName,
                unpaid -> Vassals.forecast(ledger, book, faction, unpaid), spyWages, spies,
                // The garrison's upkeep.
                RealmGarrison.bill(server, ledger, faction));

        var o = RealmOutlook.of(faction, ledger.holdings(), ledger.armies(),
                ledger.treasury(faction).orElse(null), rules, unrest, extras);
        List<RealmOutlook.Line> lines = new ArrayList<>(o.lines());

        // The supply chain: iron stock and net, gear and forge level, with their lines.
        int ironStock = MerchantGuild.get(server).material(faction, ChainRules.of(rules.faction()).iron());
        var chains = RealmOutlook.chains(faction, ledger.holdings(), ledger.armies(), rules,
                ironStock);
        lines.addAll(chains.lines());

        // The calendar: the current day, ticks until dawn and days not yet counted.
        int perDay = Math.max(1, Realm.rules().clock().ticksPerDay());
        long clock = server.overworld().getOverworldClockTime();
        long day = RealmClock.day(clock, perDay);
        // floorMod keeps this positive even for a negative clock. At exactly dawn it gives perDay,
        // never 0. With 24000 ticks a day and clock 30000: 24000 - 6000 = 18000.
        int toDawn = perDay - Math.floorMod(clock, perDay);
        // Text-only lines carry Long.MIN_VALUE where a numeric line carries its value.
        lines.add(new RealmOutlook.Line("day",
                "The books are kept at dawn: tax, food, upkeep and loyalty", Long.MIN_VALUE));
        // Only a positive gap is reported; a ledger that is already current adds no line.
        long behind = day - ledger.lastDay();
        if (behind > 0) {
            lines.add(new RealmOutlook.Line("day",
                    behind + " day(s) still to be counted", Long.MIN_VALUE));
        }

        // The decree: the source's text if it gives one, else the active decree's name and
        // days left, with its effects and issuer.
        String decree = decreeSource.apply(server, faction);
        // A pluggable source may return null; it is treated the same as no text.
        if (decree == null) {
            decree = "";
        }
        // An empty text from the source lets the ledger's active decree show instead. Any other
        // text replaces it, and the effects and issuer lines are then left out.
        if (decree.isEmpty() && active.isPresent()) {
            long left = active.get().daysLeft(day);
            // Zero or negative days left read as the last day, and 1 takes the singular.
            decree = decreeName + (left <= 0 ? ", last day"
                    : ", " + left + (left == 1 ? " day left" : " days left"));
            // The effects line, and who gave the order.
            lines.add(new RealmOutlook.Line("decree", RealmDecrees.describe(effects), Long.MIN_VALUE));
            // An empty issuer is shown as the steward.
            String by = active.get().issuer().isEmpty() ? "the steward" : active.get().issuer();
            lines.add(new RealmOutlook.Line("decree", "Decreed by " + by, Long.MIN_VALUE));
        } else if (!decree.isEmpty()) {
            lines.add(new RealmOutlook.Line("decree", decree, Long.MIN_VALUE));
        }

        // The war lines are appended after the day and decree lines, so the cut to MAX_LINES below
        // drops war lines first.
        String war = war(server, ledger, faction, lines);

        // Places: holdings inside the bounds, own ones and confirmed foreign ones.
        List<Mark> marks = new ArrayList<>();
        // The seats are looked up once, before the loop, and each own holding is then matched to
        // its governor.
        List<Holding> seats = RealmReach.governors(ledger.holdings(), faction);
        for (Holding h : ledger.holdings()) {
            // The cap is checked before each add, so no more than MAX_MARKS marks are built and
            // the list codec never exceeds its limit.
            if (marks.size() >= MAX_MARKS) {
                break;
            }
            // The bounds include the minimum and exclude the maximum on both axes.
            if (h.x >= minX && h.z >= minZ && h.x < maxX && h.z < maxZ) {
                boolean own = h.faction.equals(faction);
                // Foreign holdings show only once confirmed.
                if (own || h.confirmed) {
                    String tier = h.tier.getSerializedName();
                    // Own holdings carry their details; foreign ones only position, faction
                    // and tier.
                    marks.add(own
                            ? new Mark(shownName(h), h.x, h.z, h.faction, tier, h.loyalty,
                                    h.population, RealmOutlook.foodNetMilli(h, rules),
                                    garrisonWords(server, h),
                                    // The road to its governing seat, if linked.
                                    road(h, RealmReach.governor(seats, h)))
                            : new Mark(shownName(h), h.x, h.z, h.faction, tier, -1, 0, 0L));
                }
            }
        }

        // Only this realm's armies inside the same half-open bounds are listed, up to MAX_ARMIES.
        List<ArmyMark> armies = new ArrayList<>();
        for (RealmArmy a : ledger.armies()) {
            if (armies.size() >= MAX_ARMIES) {
                break;
            }
            if (a.faction.equals(faction) && a.x >= minX && a.z >= minZ && a.x < maxX && a.z < maxZ) {
                // The route points ahead of a planned march.
                armies.add(new ArmyMark(clip(a.id), a.x, a.z, a.size(), a.supply,
                        a.order().filter(RealmMarch.Order::planned)
                        .map(march -> RealmMarch.ahead(march.legs(), march.progress(), MAX_ROUTE))
                        .orElse(List.of())));
            }
        }

        RealmRules.March m = rules.army().march();
        // The supply reach is shown scaled down by 1.25.
        int reach = (int) Math.round(m.supplyReach() / 1.25);
        // The list codec fails on more than MAX_LINES entries, so the surplus is dropped here,
        // keeping the first ones.
        if (lines.size() > MAX_LINES) {
            lines = new ArrayList<>(lines.subList(0, MAX_LINES));
        }
        return new RealmBar(faction, day, toDawn,
                o.taelsMilli(), o.taelsNetMilli(), o.foodMilli(), o.foodNetMilli(), o.men(),
                o.loyalty(), o.loyaltyNext(), o.holdings(), clip(decree), clip(war),
                List.copyOf(lines), reach, m.territoryRadius(), List.copyOf(marks),
                List.copyOf(armies), chains.iron(), chains.ironNet(), chains.gear(), chains.forgeLevel());
    }

    /** The at-war line from the war state — what the realm is fighting, and with which foes. */
    static String war(MinecraftServer server, RealmLedger ledger, String faction, List<RealmOutlook.Line> lines) {
        WarState state = WarLedger.get(server).state();
        List<String> foes = new ArrayList<>();
        List<String> warIds = new ArrayList<>();
        for (WarState.War w : state.wars()) {
            // Only active wars are counted; ended ones add neither a foe nor a line.
            if (w.end() != WarEnd.ACTIVE) {
                continue;
            }
            // Wars where neither side is this realm are skipped.
            boolean attacker = mine(w.attacker(), faction);
            boolean defender = mine(w.defender(), faction);
            if (!attacker && !defender) {
                continue;
            }
            // The foe is the side that is not ours. A war where both sides resolve to this realm
            // names the defender.
            String foe = Realm.factionName((attacker ? w.defender() : w.attacker()).toString());
            foes.add(foe);
            warIds.add(w.id());
            String side = attacker ? "We attack " : "Attacked by ";
            lines.add(new RealmOutlook.Line("war",
                    side + foe + ", " + w.size().name().toLowerCase(Locale.ROOT)
                            + " war, " + w.elapsedMinutes() + " min"
                            + (w.goalHeld() ? ", goal held" : ""), Long.MIN_VALUE));
        }
        // Peace offers from the other side in any of our wars.
        for (var offer : ledger.peaceOffers()) {
            // Offers are matched against the ids of this realm's active wars; offers made by this
            // realm itself are not listed.
            if (warIds.contains(offer.warId()) && !offer.from().equals(faction)) {
                lines.add(new RealmOutlook.Line("war", "Peace offered by "
                        + Realm.factionName(offer.from()) + " (" + offer.kind() + ")", Long.MIN_VALUE));
            }
        }
        // Truces this realm is party to, with the minutes left.
        state.truceMinutes().forEach((pair, minutes) -> {
            // Truce keys hold two faction names separated by "|"; a key of any other shape, and a
            // truce with no minutes left, is skipped.
            String[] two = pair.split("\\|");
            if (two.length != 2 || minutes <= 0) {
                return;
            }
            // This realm may sit on either side of the pair; the other name is the one shown.
            String other = two[0].equals(faction) ? two[1] : two[1].equals(faction) ? two[0] : null;
            if (other != null) {
                lines.add(new RealmOutlook.Line("war", "Truce with " + Realm.factionName(other)
                        + ", " + minutes + " min left", Long.MIN_VALUE));
            }
        });
        // With no active war the line gives "Peace", whatever truces or offers were listed.
        if (foes.isEmpty()) {
            lines.add(new RealmOutlook.Line("war",
                    "No war. Declaring one needs the realm rank.", Long.MIN_VALUE));
            return "Peace";
        }
        return "At war: " + String.join(", ", foes);
    }

    /**
     * The road's points when the holding is linked to its own governing seat; empty for the
     * seat itself or when unlinked.
     */
    static List<Integer> road(Holding h, Holding seat) {
        Holding.RoadLink link = h.roadLink;
        // Empty for a holding with no seat, for the seat itself, for a link that is not live, and
        // for a link that points to a different seat than the governor found.
        if (seat == null || h == seat || link == null || !link.linked()
                || !link.seat().equals(seat.id.key())) {
            return List.of();
        }
        return link.road();
    }

    /**
     * The garrison as "n kind" parts joined by commas; "" when ungarrisoned, "none" when no
     * kind is counted.
     */
    static String garrisonWords(MinecraftServer server, Holding h) {
        // The empty string tells an ungarrisoned holding apart from a garrison with nothing
        // counted in it, which gives "none".
        if (!RealmGarrison.garrisoned(server, h)) {
            return "";
        }
        Map<String, Integer> kinds = RealmGarrison.kinds(server, h);
        List<String> parts = new ArrayList<>();
        // Kinds are listed in the order of Garrisons.KINDS, and kinds with a zero count are left
        // out.
        for (String k : Garrisons.KINDS) {
            int n = kinds.getOrDefault(k, 0);
            if (n > 0) {
                parts.add(n + " " + k);
            }
        }
        return parts.isEmpty() ? "none" : clip(String.join(", ", parts));
    }

    static String shownName(Holding h) {
        // The name is clipped before the suffix is added, so the suffix is never cut off.
        return abandoned(h.population(), h.garrison())
                ? h.name.substring(0, Math.min(h.name.length(), 60 - " (abandoned)".length()))
                        + " (abandoned)" : clip(h.name);
    }

    /** Whether a war side is this realm, directly or through the realm it belongs to. */
    static boolean mine(Identifier side, String faction) {
        // A side matches when it is this faction itself, or when WarSides places it inside this
        // realm.
        return side.toString().equals(faction)
                || WarSides.realmOf(side).map(r -> r.toString().equals(faction)).orElse(false);
    }

    /** A place with no population and no garrison. */
    public static boolean abandoned(int population, int garrison) {
        // Both counts must be zero or below; either one being positive keeps the place from
        // counting as abandoned.
        return population <= 0 && garrison <= 0;
    }

    private static String clip(String s) {
        // Cuts at 60 chars; shorter strings come back unchanged.
        return s.length() <= 60 ? s : s.substring(0, 60);
    }

    /**
     * The four supply-chain ints are written last so that read can treat them as optional.
     */
    private static void write(ByteBuf buf, RealmBar b) {
        SHORT.encode(buf, b.faction);
        ByteBufCodecs.VAR_LONG.encode(buf, b.day);
        ByteBufCodecs.VAR_INT.encode(buf, b.ticksToDawn);
        ByteBufCodecs.VAR_LONG.encode(buf, b.taelsMilli);
        ByteBufCodecs.VAR_LONG.encode(buf, b.taelsNetMilli);
        ByteBufCodecs.VAR_LONG.encode(buf, b.foodMilli);
        ByteBufCodecs.VAR_LONG.encode(buf, b.foodNetMilli);
        ByteBufCodecs.VAR_INT.encode(buf, b.men);
        ByteBufCodecs.VAR_INT.encode(buf, b.loyalty);
        ByteBufCodecs.VAR_INT.encode(buf, b.loyaltyNext);
        ByteBufCodecs.VAR_INT.encode(buf, b.holdings);
        SHORT.encode(buf, b.decree);
        SHORT.encode(buf, b.war);
        // Lines, marks and armies are each sent as a list capped at its MAX constant; of() trims
        // them to those caps first.
        LINE.apply(ByteBufCodecs.list(MAX_LINES)).encode(buf, b.lines);
        ByteBufCodecs.VAR_INT.encode(buf, b.supplyReach);
        ByteBufCodecs.VAR_INT.encode(buf, b.territory);
        Mark.CODEC.apply(ByteBufCodecs.list(MAX_MARKS)).encode(buf, b.marks);
        ArmyMark.CODEC.apply(ByteBufCodecs.list(MAX_ARMIES)).encode(buf, b.armies);
        ByteBufCodecs.VAR_INT.encode(buf, b.iron);
        ByteBufCodecs.VAR_INT.encode(buf, b.ironNet);
        ByteBufCodecs.VAR_INT.encode(buf, b.gear);
        ByteBufCodecs.VAR_INT.encode(buf, b.forgeLevel);
    }

    private static RealmBar read(ByteBuf buf) {
        String faction = SHORT.decode(buf);
        long day = ByteBufCodecs.VAR_LONG.decode(buf);
        int toDawn = ByteBufCodecs.VAR_INT.decode(buf);
        long taels = ByteBufCodecs.VAR_LONG.decode(buf);
        long taelsNet = ByteBufCodecs.VAR_LONG.decode(buf);
        long food = ByteBufCodecs.VAR_LONG.decode(buf);
        long foodNet = ByteBufCodecs.VAR_LONG.decode(buf);
        int men = ByteBufCodecs.VAR_INT.decode(buf);
        int loyalty = ByteBufCodecs.VAR_INT.decode(buf);
        int loyaltyNext = ByteBufCodecs.VAR_INT.decode(buf);
        int holdings = ByteBufCodecs.VAR_INT.decode(buf);
        String decree = SHORT.decode(buf);
        String war = SHORT.decode(buf);
        // The decode caps match the encode caps, so a longer list from the other side fails to
        // read.
        List<RealmOutlook.Line> lines = LINE.apply(ByteBufCodecs.list(MAX_LINES)).decode(buf);
        int reach = ByteBufCodecs.VAR_INT.decode(buf);
        int territory = ByteBufCodecs.VAR_INT.decode(buf);
        List<Mark> marks = Mark.CODEC.apply(ByteBufCodecs.list(MAX_MARKS)).decode(buf);
        List<ArmyMark> armies = ArmyMark.CODEC.apply(ByteBufCodecs.list(MAX_ARMIES)).decode(buf);
        // The trailing economy fields default to 0 when absent, so a shorter payload still reads.
        int iron = tail(buf);
        int ironNet = tail(buf);
        int gear = tail(buf);
        int forge = tail(buf);
        return new RealmBar(faction, day, toDawn, taels, taelsNet, food, foodNet, men, loyalty,
                loyaltyNext, holdings, decree, war, lines, reach, territory, marks, armies,
                iron, ironNet, gear, forge);
    }

    private static int tail(ByteBuf buf) {
        // Reads a var-int only when bytes remain, and gives 0 otherwise.
        return buf.isReadable() ? ByteBufCodecs.VAR_INT.decode(buf) : 0;
    }
}
