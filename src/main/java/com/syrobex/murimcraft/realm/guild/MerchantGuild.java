package com.syrobex.murimcraft.realm.guild;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.faction.FactionWarrior;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmArmies;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmChains;
import com.syrobex.murimcraft.realm.RealmEconomy;
import com.syrobex.murimcraft.realm.RealmFaction;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGarrison;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmMarch;
import com.syrobex.murimcraft.realm.RealmRules;
import com.syrobex.murimcraft.realm.Treasury;
import com.syrobex.murimcraft.settlement.event.Garrisons;
import com.syrobex.murimcraft.village.network.CaravanLedger;
import com.syrobex.murimcraft.village.network.CaravanParty;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.route.Pt;
import com.syrobex.murimcraft.war.route.RoadClass;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The merchant guilds' long-haul trade. A shipment is bought out of the realm
 * treasury, routed along a {@link RealmMarch} leg chain (or the straight line
 * when no route is found) and carried as a {@link CaravanLedger.Kind#GUILD}
 * caravan. Out of sight it may be robbed once it reaches a pre-drawn point of
 * the road; in sight, bandits are spawned to ambush it after a delay.
 *
 * <p>The guild keeps a ledger of its own work — shipments in flight, the goods
 * delivered into each faction's stores, and the raids its caravans suffered
 * (and whether they were avenged).
 */
public final class MerchantGuild extends SavedData implements RealmChains.Stock {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The raid ledger a faction's ruler reads; older ones are forgotten. */
    public static final int RAIDS = 32;
    /** A leg is planned out in way-points no further apart than this. */
    static final double WAYPOINT_STEP = 48.0;
    /** Ticks advanced per step when travelling unwatched caravans. */
    static final int STEP_TICKS = 100;

    public static final class Shipment {
        /** Dense and increasing, so two shipments never share an id. */
        final String id;
        final String faction;
        final String from;
        final String to;
        final String fromName;
        final String toName;
        final String goods;
        final int items;
        final long paidMilli;
        final long day;
        /** 0..1, computed when the leg chain is placed. */
        double risk;
        /** The route fraction a bandit posts up at, or negative once resolved. */
        double raidAt;
        /** The {@link CaravanLedger} handle carrying it, or empty while planning. */
        String haul;
        /** Who robbed it ({@link #BANDITS} for the green forest's), or empty. */
        String raider;
        /**
         * The guards riding the wagon, by unit kind id. Empty when none were
         * drawn from a garrison. They are counted back into the garrison when
         * the caravan arrives or is lost.
         */
        Map<String, Integer> escorts = new java.util.LinkedHashMap<>();

        /** Everything a restart needs to resume this caravan where it stood. */
        Shipment(String id, String faction, String from, String to, String fromName, String toName,
                 String goods, int items, long paidMilli, long day, double risk, double raidAt,
                 String haul, String raider, Map<String, Integer> escorts) {
            this(id, faction, from, to, fromName, toName, goods, items, paidMilli, day,
                    risk, raidAt, haul, raider);
            this.escorts.putAll(escorts);
        }

        Shipment(String id, String faction, String from, String to, String fromName, String toName,
                 String goods, int items, long paidMilli, long day, double risk, double raidAt,
                 String haul, String raider) {
            this.id = id;
            this.faction = faction;
            this.from = from;
            this.to = to;
            this.fromName = fromName;
            this.toName = toName;
            this.goods = goods;
            this.items = items;
            this.paidMilli = paidMilli;
            this.day = day;
            this.risk = risk;
            this.raidAt = raidAt;
            // Null haul or raider becomes empty, since planned() and the raider checks test for
            // emptiness.
            this.haul = haul == null ? "" : haul;
            this.raider = raider == null ? "" : raider;
        }

        public String id() { return id; }
        public String faction() { return faction; }
        public String goods() { return goods; }
        public int items() { return items; }
        public String haul() { return haul; }
        public double risk() { return risk; }
        public String fromName() { return fromName; }
        public String toName() { return toName; }

        public boolean planned() { return !haul.isEmpty(); }

        /** The riders, by unit kind id. */
        public Map<String, Integer> escorts() { return Map.copyOf(escorts); }

        static final Codec<Shipment> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(s -> s.id),
                Codec.STRING.fieldOf("faction").forGetter(s -> s.faction),
                Codec.STRING.fieldOf("from").forGetter(s -> s.from),
                Codec.STRING.fieldOf("to").forGetter(s -> s.to),
                Codec.STRING.optionalFieldOf("from_name", "").forGetter(s -> s.fromName),
                Codec.STRING.optionalFieldOf("to_name", "").forGetter(s -> s.toName),
                Codec.STRING.fieldOf("goods").forGetter(s -> s.goods),
                Codec.INT.fieldOf("items").forGetter(s -> s.items),
                Codec.LONG.optionalFieldOf("paid_milli", 0L).forGetter(s -> s.paidMilli),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(s -> s.day),
                Codec.DOUBLE.optionalFieldOf("risk", 0.0).forGetter(s -> s.risk),
                Codec.DOUBLE.optionalFieldOf("raid_at", -1.0).forGetter(s -> s.raidAt),
                Codec.STRING.optionalFieldOf("haul", "").forGetter(s -> s.haul),
                Codec.STRING.optionalFieldOf("raider", "").forGetter(s -> s.raider),
                Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 64))
                        .optionalFieldOf("escorts", Map.of()).forGetter(s -> Map.copyOf(s.escorts))
        ).apply(i, (id, faction, from, to, fromName, toName, goods, items, paidMilli, day, risk,
                raidAt, haul, raider, escorts) -> new Shipment(id, faction, from, to,
                fromName, toName, goods, items, paidMilli, day, risk, raidAt, haul, raider, escorts)));
    }

    /** A caravan that was taken — by bandits, or by a player. */
    public record Raid(long day, String faction, String from, String to, String goods,
                       int items, String raider, String raiderFaction, int x, int z, boolean avenged) {
        static final Codec<Raid> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("day").forGetter(Raid::day),
                Codec.STRING.fieldOf("faction").forGetter(Raid::faction),
                Codec.STRING.fieldOf("from").forGetter(Raid::from),
                Codec.STRING.fieldOf("to").forGetter(Raid::to),
                Codec.STRING.fieldOf("goods").forGetter(Raid::goods),
                Codec.INT.fieldOf("items").forGetter(Raid::items),
                Codec.STRING.fieldOf("raider").forGetter(Raid::raider),
                Codec.STRING.optionalFieldOf("raider_faction", "").forGetter(Raid::raiderFaction),
                Codec.INT.fieldOf("x").forGetter(Raid::x),
                Codec.INT.fieldOf("z").forGetter(Raid::z),
                Codec.BOOL.optionalFieldOf("avenged", false).forGetter(Raid::avenged)
        ).apply(i, Raid::new));

        /** True when bandits, not a named raider, took the caravan. */
        public boolean byBandits() { return BANDITS.equals(raider); }
    }

    /** The raider name recorded when the green forest's bandits take a caravan. */
    public static final String BANDITS = "bandits";

    public static final Codec<MerchantGuild> CODEC = RecordCodecBuilder.create(i -> i.group(
            Shipment.CODEC.listOf().optionalFieldOf("shipments", List.of())
                    .forGetter(g -> List.copyOf(g.shipments.values())),
            Raid.CODEC.listOf().optionalFieldOf("raids", List.of()).forGetter(g -> List.copyOf(g.raids)),
            Codec.unboundedMap(Codec.STRING,
                            Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .optionalFieldOf("materials", Map.of()).forGetter(g -> Map.copyOf(g.materials)),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("delivered", Map.of()).forGetter(g -> Map.copyOf(g.delivered)),
            Codec.LONG.optionalFieldOf("last_day", Long.MIN_VALUE).forGetter(g -> g.lastDay),
            Codec.INT.optionalFieldOf("next", 1).forGetter(g -> g.next)
    ).apply(i, (shipments, raids, materials, delivered, day, next) ->
            new MerchantGuild(shipments, raids, materials, delivered, day, next)));
    public static final SavedDataType<MerchantGuild> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "realm_guild"), MerchantGuild::new, CODEC);

    final Map<String, Shipment> shipments = new LinkedHashMap<>();
    final List<Raid> raids = new ArrayList<>();
    /** Goods held in each faction's guild stores, by goods id. */
    final Map<String, Map<String, Integer>> materials = new LinkedHashMap<>();
    final Map<String, Integer> delivered = new HashMap<>();
    long lastDay = Long.MIN_VALUE;
    int next = 1;
    /** When, by game time, each shipment's wagon came into sight — the ambush clock. */
    final Map<String, Long> watchedSince = new HashMap<>();
    /** Shipments whose route is being planned — the planner is asked once, not every tick. */
    final Set<String> planning = new HashSet<>();

    public MerchantGuild() {}

    private MerchantGuild(List<Shipment> shipments, List<Raid> raids,
                          Map<String, Map<String, Integer>> materials, Map<String, Integer> delivered,
                          long lastDay, int next) {
        shipments.forEach(s -> this.shipments.put(s.id, s));
        this.raids.addAll(raids);
        materials.forEach((f, m) -> this.materials.put(f, new LinkedHashMap<>(m)));
        this.delivered.putAll(delivered);
        this.lastDay = lastDay;
        // A saved counter below 1 is raised to 1, so the first id is never g0 or negative.
        this.next = Math.max(1, next);
    }

    public static MerchantGuild get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Register the guild as the caravan ledger's resolver, and tick the guild
     * once a second on the server tick.
     */
    public static void register() {
        CaravanLedger.outcomes = new CaravanLedger.Outcome() {
            @Override
            public void arrived(MinecraftServer server, String haul, Map<String, Integer> goods) {
                get(server).arrived(server, haul, goods);
            }

            @Override
            public void lost(MinecraftServer server, String haul, ServerPlayer robber, BlockPos where) {
                get(server).lost(server, haul, robber, where);
            }

            @Override
            public void robbed(MinecraftServer server, String haul, ServerPlayer robber) {
                get(server).robbed(haul, robber);
            }

            @Override
            public CaravanParty.Wagon wagon(String faction) {
                GuildRules rules = GuildRules.of(faction);
                return rules.wagon()
                        .map(type -> new CaravanParty.Wagon(type, rules.wagonHorses()))
                        .orElse(null);
            }
        };
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            MinecraftServer server = e.getServer();
            // Runs once every 20 server ticks, about once a second; the offset of 7 sets which
            // tick in each second it runs on.
            if (server.getTickCount() % 20 == 7) get(server).tick(server);
        });
    }

    public List<Shipment> shipments(String faction) {
        List<Shipment> out = new ArrayList<>();
        for (Shipment s : shipments.values()) if (s.faction.equals(faction)) out.add(s);
        return out;
    }

    public Optional<Shipment> shipment(String id) { return Optional.ofNullable(shipments.get(id)); }

    public List<Raid> raids(String faction) {
        List<Raid> out = new ArrayList<>();
        for (Raid r : raids) if (r.faction.equals(faction)) out.add(r);
        return out;
    }

    /** Raids on the faction's caravans not yet avenged, from the given day on. */
    public List<Raid> unavenged(String faction, long sinceDay) {
        List<Raid> out = new ArrayList<>();
        for (Raid r : raids) if (r.faction.equals(faction) && !r.avenged && r.day >= sinceDay) out.add(r);
        return out;
    }

    /** Mark a raid avenged; false when it is no longer in the ledger. */
    public boolean avenge(Raid raid) {
        // The raid is found by record equality, so an already avenged copy, or one pushed out of
        // the ledger, is not matched.
        int at = raids.indexOf(raid);
        if (at < 0) return false;
        raids.set(at, new Raid(raid.day, raid.faction, raid.from, raid.to, raid.goods,
                raid.items, raid.raider, raid.raiderFaction, raid.x, raid.z, true));
        setDirty();
        return true;
    }

    /** An immutable copy of every recorded raid. */
    public List<Raid> raids() { return List.copyOf(raids); }

    public int material(String faction, String goods) {
        return materials.getOrDefault(faction, Map.of()).getOrDefault(goods, 0);
    }

    /** Exactly {@link #material}, as {@link RealmChains} reads it. */
    @Override
    public int get(String faction, String goods) { return material(faction, goods); }

    /** Put goods into a faction's stores. */
    @Override
    public void add(String faction, String goods, int n) {
        // Adding zero or less does nothing, so the stores never shrink through this method.
        if (n <= 0) return;
        materials.computeIfAbsent(faction, f -> new LinkedHashMap<>()).merge(goods, n, Integer::sum);
        setDirty();
    }

    /** Spend goods a faction's stores hold, if they hold them. */
    @Override
    public boolean take(String faction, String goods, int n) {
        // Negative amounts are refused, and zero always succeeds without changing the stores.
        if (n < 0 || material(faction, goods) < n) return false;
        if (n == 0) return true;
        materials.computeIfAbsent(faction, f -> new LinkedHashMap<>()).merge(goods, -n, Integer::sum);
        setDirty();
        return true;
    }

    public int deliveredCount(String faction) { return delivered.getOrDefault(faction, 0); }

    /** The outcome of an order. */
    public enum Order { OK, UNKNOWN_GOODS, NO_ITEMS, TOO_MANY, NO_HOLDING, NO_MARKET, NO_TAELS }

    public record Placed(Order result, Shipment shipment) {
        static Placed fail(Order result) { return new Placed(result, null); }
    }

    /**
     * The market a guild buys from: the nearest overworld holding of the faction
     * of at least the rules' market tier, else the highest-tier holding, nearest
     * first. Never the destination itself; null when the faction has no other
     * overworld holding.
     */
    public static Holding market(RealmLedger ledger, String faction, Holding dest, GuildRules rules) {
        Holding best = null;
        double bestD = Double.MAX_VALUE;
        // The second pass runs only when no holding reached the market tier, and it drops the tier
        // floor.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Holding h : ledger.holdings()) {
                if (h == dest || !h.faction().equals(faction)) continue;
                if (!h.id.dimension().equals(Level.OVERWORLD.identifier())) continue;
                if (pass == 0 && h.tier.ordinal() < rules.marketTier().ordinal()) continue;
                // On the second pass the tier term outweighs any distance: a tier two steps higher
                // takes 2e12 off, so the highest tier always wins and distance only breaks ties
                // within a tier.
                double d = (pass == 0 ? 0.0 : -h.tier.ordinal() * 1e12)
                        + Math.hypot(h.x - dest.x, h.z - dest.z);
                if (d < bestD) {
                    bestD = d;
                    best = h;
                }
            }
        }
        return best;
    }

    /** The capital a guild ships food to by default: the realm's palace, else its largest holding. */
    public static Holding capital(RealmLedger ledger, String faction) {
        Optional<Holding> palace = ledger.first(faction, HoldingTier.PALACE);
        if (palace.isPresent()) return palace.get();
        Holding best = null;
        for (Holding h : ledger.holdings()) {
            if (h.faction().equals(faction) && (best == null || h.tier.ordinal() > best.tier.ordinal())) best = h;
        }
        return best;
    }

    /**
     * Place an order for a long-haul shipment: charge its price to the realm
     * treasury, plan the road, and leave the rest to arrive.
     */
    public Placed order(MinecraftServer server, String faction, String goods, int items,
                        Holding from, Holding dest) {
        return order(server, faction, goods, items, from, dest, null, OptionalDouble.empty());
    }

    /**
     * As {@link #order}, but on a leg chain the caller already holds, and
     * optionally with a fixed raid point: a band posts up on the caravan once it
     * is {@code raidAtFraction} of the way down the road.
     */
    public Placed order(MinecraftServer server, String faction, String goods, int items,
                        Holding from, Holding dest, List<RealmMarch.Leg> legs,
                        OptionalDouble raidAtFraction) {
        GuildRules rules = GuildRules.of(faction);
        GuildRules.Goods g = rules.goods().get(goods);
        if (g == null) return Placed.fail(Order.UNKNOWN_GOODS);
        if (items <= 0) return Placed.fail(Order.NO_ITEMS);
        if (items > rules.cargoMax()) return Placed.fail(Order.TOO_MANY);
        if (dest == null || !dest.faction().equals(faction)) return Placed.fail(Order.NO_HOLDING);

        RealmLedger ledger = Realm.found(server);
        Holding market = from != null ? from : market(ledger, faction, dest, rules);
        if (market == null || market == dest) return Placed.fail(Order.NO_MARKET);

        Optional<Treasury> treasury = ledger.treasury(faction);
        // The order is refused before any shipment exists when the treasury cannot pay, so a
        // failed order leaves no shipment and takes no money.
        long cost = GuildMath.costMilli(g.price(), items);
        if (treasury.isEmpty() || !treasury.get().spendTaels(cost)) return Placed.fail(Order.NO_TAELS);
        ledger.setDirty();

        // The id counter is moved on before the shipment is stored and is saved with the guild, so
        // ids are never reused after a restart.
        String id = "g" + next++;
        Shipment s = new Shipment(id, faction, market.id.key(), dest.id.key(),
                market.name, dest.name, goods, items, cost, ledger.lastDay(), 0,
                raidAtFraction.isPresent() ? raidAtFraction.getAsDouble() : Double.NaN, "", "");
        shipments.put(id, s);
        setDirty();
        if (legs != null) place(server, s, legs);
        else plan(server, s);
        return new Placed(Order.OK, s);
    }

    /**
     * Ask the route planner for the road once, so a caravan follows the real
     * holding-to-holding road. When no route is found it walks the straight
     * line; a shipment whose holdings are gone is refunded.
     */
    private void plan(MinecraftServer server, Shipment s) {
        RealmLedger ledger = RealmLedger.get(server);
        Holding a = ledger.holdingByKey(s.from).orElse(null);
        Holding b = ledger.holdingByKey(s.to).orElse(null);
        if (a == null || b == null) {
            refund(server, s, "its holding is gone");
            return;
        }
        // The planning set keeps the once-a-second tick from asking the planner again while an
        // answer is still pending; it is not saved, so a restart asks again.
        if (!planning.add(s.id)) return;
        // The route is placed on the server thread — it mutates persisted guild
        // and ledger state, and must find the shipment still standing when it lands.
        String id = s.id;
        double sx = a.x, sz = a.z, gx = b.x, gz = b.z;
        // The planner answers off the server thread; its result is handed back through
        // server.execute so the guild and ledger are only changed on the server thread.
        WarCampaign.planRealmRoute(server.overworld(), sx, sz, gx, gz).thenAccept(route -> server.execute(() -> {
            // The guild is fetched again rather than captured, and the shipment looked up again by
            // id, because it may have been refunded, landed or cleared while the route was being
            // planned.
            MerchantGuild guild = get(server);
            guild.planning.remove(id);
            Shipment again = guild.shipments.get(id);
            // A shipment already placed by another path is left alone, so one shipment never opens
            // two hauls.
            if (again == null || again.planned()) return;
            List<RealmMarch.Leg> legs = route.map(RealmMarch::legs).filter(l -> !l.isEmpty())
                    .orElseGet(() -> RealmMarch.straight(sx, sz, gx, gz));
            guild.place(server, again, legs);
        }));
    }

    /**
     * Open the caravan's haul down a leg chain, in way-points. Its risk is priced
     * once, here, from the blocks of proper road and of open wild the chain keeps,
     * the escort, and whether the faction is at war ({@link GuildMath#raidChance}).
     */
    void place(MinecraftServer server, Shipment s, List<RealmMarch.Leg> road) {
        GuildRules rules = GuildRules.of(s.faction);
        GuildRules.Goods g = rules.goods().get(s.goods);
        if (g == null) {
            refund(server, s, "the guild no longer deals in " + s.goods);
            return;
        }
        // Ground each way-point on the surface, and tally the two kinds of road
        // the caravan keeps — proper roads and the open wild — by route distance
        // (the way-points' straight-line run scaled to the leg's length).
        int y = server.overworld().getSeaLevel();
        double roadBlocks = 0;
        double wildBlocks = 0;
        List<CaravanLedger.PlacedLeg> legs = new ArrayList<>();
        for (RealmMarch.Leg leg : road) {
            if (proper(leg.cls())) roadBlocks += leg.length();
            else wildBlocks += leg.length();
            List<Pt> pts = GuildMath.thin(leg.pts(), WAYPOINT_STEP);
            double straight = 0;
            for (int i = 1; i < pts.size(); i++) {
                straight += Math.hypot(pts.get(i).x() - pts.get(i - 1).x(), pts.get(i).z() - pts.get(i - 1).z());
            }
            // Way-points are spaced in straight lines, but the leg's length is the road distance;
            // each piece is scaled up so the pieces add to the leg's length. For example, a
            // 120-block leg whose thinned points run 100 blocks straight gives a scale of 1.2, and
            // a 48-block piece then counts as 58 blocks.
            double scale = straight <= 0 ? 1.0 : leg.length() / straight;
            for (int i = 1; i < pts.size(); i++) {
                Pt p = pts.get(i - 1);
                Pt q = pts.get(i);
                // Every piece counts at least one block, so points that lie on top of each other
                // still make a leg of nonzero length.
                int blocks = (int) Math.max(1, Math.round(Math.hypot(q.x() - p.x(), q.z() - p.z()) * scale));
                legs.add(new CaravanLedger.PlacedLeg("overworld", blocks,
                        "minecraft:overworld", ground(server, p, y), "minecraft:overworld", ground(server, q, y)));
            }
        }
        if (legs.isEmpty()) {
            refund(server, s, "no road was found");
            return;
        }
        // Draw the escort from the market's garrison as units; a market no one
        // garrisons still ships, priced as if the rules' escort rode.
        Map<String, Integer> drawn = drawEscorts(server, s, rules.escorts());
        // With no garrison the rules' escort count is used only to price the risk; no riders are
        // recorded and the caravan ledger is given no escort.
        int guards = drawn == null ? rules.escorts() : drawn.values().stream().mapToInt(Integer::intValue).sum();
        s.risk = GuildMath.raidChance(roadBlocks, wildBlocks, atWar(server, s.faction), guards, rules.raid());
        // Only a shipment without a given raid point draws one.
        if (Double.isNaN(s.raidAt)) {
            s.raidAt = GuildMath.raidAt(s.risk, seed(server, s));
        }
        CaravanLedger caravans = CaravanLedger.get(server.overworld());
        s.haul = caravans.schedule(CaravanLedger.Kind.GUILD, s.faction,
                Map.of(g.item(), s.items), legs, "", null);
        // The escort is recorded only after the haul exists, because the caravan ledger needs the
        // haul handle.
        if (drawn != null) {
            s.escorts.putAll(drawn);
            caravans.escorts(s.haul, guards);
        }
        setDirty();
    }

    /**
     * Take the escort from the market's garrison, by unit kind, as far as it
     * holds them. Null when the market is gone or not garrisoned.
     */
    @org.jetbrains.annotations.Nullable
    private static Map<String, Integer> drawEscorts(MinecraftServer server, Shipment s, int n) {
        Holding market = RealmLedger.get(server).holdingByKey(s.from).orElse(null);
        if (market == null || !RealmGarrison.garrisoned(server, market)) return null;
        RealmGarrison.pool(server, market);
        Map<String, Integer> drawn = new LinkedHashMap<>();
        // One unit is taken at a time, each from the first kind in ESCORT_KINDS that still has
        // any, so the escort fills from infantry up and stops short when the garrison runs out.
        for (int i = 0; i < n; i++) {
            boolean took = false;
            for (String kind : ESCORT_KINDS) {
                if (Garrisons.take(server.overworld(), s.from, kind, 1) > 0) {
                    drawn.merge(kind, 1, Integer::sum);
                    took = true;
                    break;
                }
            }
            if (!took) break;
        }
        return drawn;
    }

    private static final List<String> ESCORT_KINDS =
            List.of("infantry", "archers", "elites", "cavalry");

    /** Return the surviving escorts to the market's garrison. */
    private static void homeEscorts(MinecraftServer server, Shipment s, int alive) {
        if (s.escorts.isEmpty()) return;
        Map<String, Integer> back = new LinkedHashMap<>(s.escorts);
        // Riders beyond those still alive are dead. An alive count above the number drawn makes
        // this negative, and the loop below then takes none.
        int dead = s.escorts.values().stream().mapToInt(Integer::intValue).sum() - Math.max(0, alive);
        // Lose units from the largest kind first, deterministically.
        while (dead-- > 0) {
            String most = null;
            for (var e : back.entrySet()) {
                // Ties keep the first kind in insertion order, so the same escort always loses the
                // same units.
                if (e.getValue() > 0 && (most == null || e.getValue() > back.get(most))) most = e.getKey();
            }
            if (most == null) break;
            back.merge(most, -1, Integer::sum);
        }
        // The escort is cleared before units are added back, so a second call for the same
        // shipment returns nothing twice.
        s.escorts.clear();
        back.forEach((kind, k) -> Garrisons.add(server.overworld(), s.from, kind, k));
    }

    /** The surface under a way-point, or sea level where its chunk is not loaded. */
    private static BlockPos ground(MinecraftServer server, Pt p, int seaLevel) {
        BlockPos at = new BlockPos((int) Math.floor(p.x()), seaLevel, (int) Math.floor(p.z()));
        ServerLevel level = server.overworld();
        return level.hasChunkAt(at)
                ? level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at) : at;
    }

    /** The road classes counted as proper road rather than open wild. */
    private static boolean proper(RoadClass cls) {
        return cls == RoadClass.GRAND || cls == RoadClass.STONE
                || cls == RoadClass.ROAD || cls == RoadClass.BRIDGE;
    }

    /** A reproducible seed for one shipment: the world, its identity, and its day. */
    private static long seed(MinecraftServer server, Shipment s) {
        // Mixes the world seed, the id's hash spread by a large odd multiplier, and the day, so
        // one shipment always draws the same raid point while two shipments on one day draw apart.
        return server.overworld().getSeed() ^ (long) s.id.hashCode() * 0x9E3779B97F4A7C15L ^ s.day * 31L;
    }

    /** Cancel a caravan that could not leave, returning its price to the treasury. */
    private void refund(MinecraftServer server, Shipment s, String why) {
        shipments.remove(s.id);
        RealmLedger ledger = RealmLedger.get(server);
        ledger.treasury(s.faction).ifPresent(t -> t.addTaels(s.paidMilli));
        ledger.note("The " + Realm.factionName(s.faction) + " guild's caravan to " + s.toName
                + " did not leave: " + why + "; the taels were returned.");
        setDirty();
    }

    /** Whether the faction is attacker or defender in an active war. */
    static boolean atWar(MinecraftServer server, String faction) {
        for (WarState.War war : WarLedger.get(server).state().wars()) {
            if (war.end() != WarEnd.ACTIVE) continue;
            if (war.attacker().toString().equals(faction) || war.defender().toString().equals(faction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The guild's tick.
     *
     * <p>A shipment with no route is planned; one the caravan ledger no longer
     * tracks is cleared from the guild's books; the rest are watched for raids.
     * Outside GameTests, when a new realm day begins every faction's steward
     * may order food.
     */
    void tick(MinecraftServer server) {
        CaravanLedger caravans = CaravanLedger.get(server.overworld());
        for (Shipment s : new ArrayList<>(shipments.values())) {
            if (!s.planned()) {
                plan(server, s);
                continue;
            }
            // A negative fraction means the caravan ledger no longer tracks the haul; the shipment
            // is dropped without a refund or a raid record.
            if (caravans.fraction(s.haul) < 0) {
                shipments.remove(s.id);
                watchedSince.remove(s.id);
                setDirty();
                continue;
            }
            watch(server, caravans, s);
        }
        // GameTests skip the daily steward, so tests see only the shipments they order.
        if (server instanceof GameTestServer) return;
        long day = RealmLedger.get(server).lastDay();
        // The first tick after loading with no saved day only takes note of the day, so no steward
        // runs for days that passed before the guild existed.
        if (lastDay == Long.MIN_VALUE) {
            lastDay = day;
        } else if (day > lastDay) {
            lastDay = day;
            for (RealmFaction f : RealmFactions.ALL) steward(server, f.id(), day);
            setDirty();
        }
    }

    /**
     * One shipment, one pass of the clock, with the wagon seen or not.
     *
     * <p>A wagon in sight for the rules' ambush delay is ambushed by spawned
     * bandits. One out of sight is robbed the moment its fraction reaches the
     * planned raid point.
     */
    private void watch(MinecraftServer server, CaravanLedger caravans, Shipment s) {
        // A negative raid point means the shipment is already resolved or will never be raided.
        if (s.raidAt < 0) return;
        if (caravans.embodied(s.haul)) {
            long now = server.overworld().getGameTime();
            // The ambush clock starts the first time the wagon is seen and is dropped whenever it
            // leaves sight, so a wagon that goes in and out of view restarts its delay.
            long since = watchedSince.computeIfAbsent(s.id, k -> now);
            if (now - since >= GuildRules.of(s.faction).raid().ambushDelayTicks()) {
                ambush(server, caravans, s);
                // The spawned bandits do not end the shipment; the raid point is cleared so it is
                // ambushed only once, and the raider is named in case the cargo is later lost or
                // arrives short.
                s.raidAt = -1;
                s.raider = BANDITS;
                watchedSince.remove(s.id);
                setDirty();
            }
            return;
        }
        watchedSince.remove(s.id);
        if (GuildMath.raidReached(s.raidAt, caravans.fraction(s.haul))) {
            BlockPos at = caravans.where(s.haul);
            // The raid is booked only when the caravan ledger agrees to lose the haul, so a haul
            // that has just landed is not also recorded as robbed.
            if (caravans.lose(s.haul)) record(server, s, s.items, BANDITS, "", at);
        }
    }

    /**
     * Advance every unwatched shipment across [ticks], step by step, applying
     * the same raid checks as the live tick. Wagons in sight are left to walk
     * themselves.
     */
    public void travel(MinecraftServer server, long ticks) {
        CaravanLedger caravans = CaravanLedger.get(server.overworld());
        // Time passes in steps of at most STEP_TICKS so the raid point is checked along the way
        // rather than only at the end. For example, 250 ticks runs as 100, 100 and 50.
        for (long done = 0; done < ticks; done += STEP_TICKS) {
            long step = Math.min(STEP_TICKS, ticks - done);
            for (Shipment s : new ArrayList<>(shipments.values())) {
                // Wagons in sight are not fast-forwarded here.
                if (!s.planned() || caravans.embodied(s.haul)) continue;
                caravans.advanceUnwatched(s.haul, step);
                // The landing fires inside the call, and can erase the books.
                Shipment still = shipments.get(s.id);
                if (still != null) watch(server, caravans, still);
            }
        }
    }

    /** Spawn a ring of bandits around a watched wagon's mount. */
    private void ambush(MinecraftServer server, CaravanLedger caravans, Shipment s) {
        Entity mount = caravans.mount(s.haul);
        int n = GuildRules.of(s.faction).raid().ambushBandits();
        // Nothing is spawned when the mount is gone, is not a living entity, is outside a server
        // level, or the rules ask for no bandits.
        if (!(mount instanceof LivingEntity beast) || !(mount.level() instanceof ServerLevel level) || n <= 0) return;
        for (int i = 0; i < n; i++) {
            // The bandits are spaced evenly on a 10-block ring; with 4 bandits they stand at 0,
            // 90, 180 and 270 degrees.
            double angle = i * (Math.PI * 2 / n);
            int x = (int) Math.floor(beast.getX() + Math.cos(angle) * 10);
            int z = (int) Math.floor(beast.getZ() + Math.sin(angle) * 10);
            BlockPos at = new BlockPos(x, beast.getBlockY(), z);
            // Points in unloaded chunks are skipped, so fewer bandits may appear than the log line
            // reports.
            if (!level.hasChunkAt(at)) continue;
            at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
            FactionWarrior bandit = FactionMobs.GREEN_FOREST_BANDIT.get().create(level, EntitySpawnReason.EVENT);
            if (bandit == null) continue;
            bandit.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
            bandit.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
            bandit.addTag(AMBUSH_TAG);
            if (level.addFreshEntity(bandit)) bandit.setTarget(beast);
        }
        LOGGER.info("Guild caravan {} of {} ambushed by {} bandits at {}",
                s.id, s.faction, n, beast.blockPosition());
    }

    /** Tag on bandits spawned to ambush guild caravans. */
    static final String AMBUSH_TAG = "murimcraft.guild_ambush";

    private Shipment byHaul(String haul) {
        for (Shipment s : shipments.values()) if (s.haul.equals(haul)) return s;
        return null;
    }

    /**
     * A caravan landed. Food goes into the treasury's granary, other goods into
     * the guild's stores; the escort comes home; anything missing from the
     * cargo is recorded as a raid.
     */
    void arrived(MinecraftServer server, String haul, Map<String, Integer> goods) {
        Shipment s = byHaul(haul);
        if (s == null) return;
        // The escort is sent home before the shipment is removed, while its escort record and haul
        // can still be read.
        homeEscorts(server, s, CaravanLedger.get(server.overworld()).escortsAlive(haul));
        shipments.remove(s.id);
        watchedSince.remove(s.id);
        GuildRules.Goods g = GuildRules.of(s.faction).goods().get(s.goods);
        // Delivery is capped at the ordered amount, so extra cargo on the wagon is never credited;
        // goods the guild no longer deals in count as nothing delivered.
        int got = g == null ? 0 : Math.min(s.items, goods.getOrDefault(g.item(), 0));
        RealmLedger ledger = RealmLedger.get(server);
        if (g != null && got > 0) {
            if (g.target() == GuildRules.Into.STORE) {
                // Granary food is kept in thousandths: 5 items at 4 rations each add 20,000.
                ledger.treasury(s.faction).ifPresent(t -> t.changeFood((long) got * g.rations() * 1000));
            } else {
                materials.computeIfAbsent(s.faction, f -> new LinkedHashMap<>()).merge(s.goods, got, Integer::sum);
            }
            ledger.setDirty();
        }
        // A landed caravan counts as delivered even when part of its cargo went missing.
        delivered.merge(s.faction, 1, Integer::sum);
        ledger.note("Day " + ledger.lastDay() + ": the " + Realm.factionName(s.faction)
                + " guild's caravan brought " + amount(g, s.goods, got)
                + " from " + s.fromName + " to " + s.toName + ".");
        if (got < s.items) {
            // A shortfall is booked at the destination's x and z, or at 0, 0 when that holding is
            // gone.
            BlockPos at = new BlockPos(ledger.holdingByKey(s.to).map(h -> h.x).orElse(0), 0,
                    ledger.holdingByKey(s.to).map(h -> h.z).orElse(0));
            record(server, s, s.items - got, s.raider.isEmpty() ? "thieves" : s.raider,
                    raiderFaction(server, s.raider), at);
        }
        setDirty();
    }

    /**
     * A caravan was lost. The robber is booked to their realm
     * ({@link RealmGovernance#realmOf}) unless they have none.
     */
    void lost(MinecraftServer server, String haul, ServerPlayer robber, BlockPos where) {
        Shipment s = byHaul(haul);
        if (s == null) return;
        // A robbing player is named first, then any raider noted earlier, and bandits otherwise.
        String raider = robber != null ? robber.getGameProfile().name()
                : !s.raider.isEmpty() ? s.raider : BANDITS;
        String side = robber != null ? RealmGovernance.realmOf(robber).orElse("") : raiderFaction(server, s.raider);
        record(server, s, s.items, raider, side, where);
    }

    /** Remember the player who robbed a caravan. */
    void robbed(String haul, ServerPlayer robber) {
        Shipment s = byHaul(haul);
        if (s == null || robber == null) return;
        s.raider = robber.getGameProfile().name();
        setDirty();
    }

    /** The realm of an online player raider, else empty. */
    private static String raiderFaction(MinecraftServer server, String name) {
        if (name == null || name.isEmpty() || BANDITS.equals(name)) return "";
        var p = server.getPlayerList().getPlayerByName(name);
        return p == null ? "" : RealmGovernance.realmOf(p).orElse("");
    }

    private void record(MinecraftServer server, Shipment s, int items, String raider,
                        String raiderFaction, BlockPos where) {
        CaravanLedger caravans = CaravanLedger.get(server.overworld());
        // Escorts only come home alive from a wagon still in sight.
        homeEscorts(server, s, caravans.embodied(s.haul) ? caravans.escortsAlive(s.haul) : 0);
        shipments.remove(s.id);
        watchedSince.remove(s.id);
        RealmLedger ledger = RealmLedger.get(server);
        long day = ledger.lastDay();
        int x = where == null ? 0 : where.getX();
        int z = where == null ? 0 : where.getZ();
        raids.add(new Raid(day, s.faction, s.fromName, s.toName, s.goods, items,
                raider, raiderFaction, x, z, false));
        while (raids.size() > RAIDS) raids.removeFirst();
        GuildRules.Goods g = GuildRules.of(s.faction).goods().get(s.goods);
        String who = BANDITS.equals(raider) ? "Bandits" : raider;
        ledger.note("Day " + day + ": " + who + " raided the " + Realm.factionName(s.faction)
                + " guild's caravan from " + s.fromName + " to " + s.toName + " near " + x + ", " + z
                + "; " + amount(g, s.goods, items)
                + (BANDITS.equals(raider) ? " were lost." : " were taken."));
        LOGGER.info("Guild caravan {} of {} raided by {} at {}, {}: {} {}",
                s.id, s.faction, raider, x, z, items, s.goods);
        setDirty();
    }

    static String amount(GuildRules.Goods g, String goods, int items) {
        if (g != null && g.target() == GuildRules.Into.STORE) return (items * g.rations()) + " rations";
        return items + " " + goods.replace('_', ' ');
    }

    // ----- The ruler's steward -----------------------------------------------

    /**
     * Order any food caravan the realm's granaries need, and return it — or null
     * when the steward is disabled, the realm is not founded or has no treasury,
     * the guild deals in no food, too many caravans are already on the road, no
     * food is needed, or the order fails. Called once a day by {@link #tick} for
     * every faction.
     *
     * <p>The need counts what the holdings eat beyond what they grow and what the
     * armies eat, against the granary and the food already on the road.
     */
    public Shipment steward(MinecraftServer server, String faction, long day) {
        GuildRules rules = GuildRules.of(faction);
        if (!rules.steward().enabled()) return null;
        RealmLedger ledger = RealmLedger.get(server);
        if (!ledger.isFounded(faction)) return null;
        Optional<Treasury> treasury = ledger.treasury(faction);
        if (treasury.isEmpty()) return null;

        // The staple it brings: the first goods that go into the granaries.
        String food = null;
        for (Map.Entry<String, GuildRules.Goods> e : rules.goods().entrySet()) {
            if (e.getValue().target() == GuildRules.Into.STORE && e.getValue().rations() > 0) {
                food = e.getKey();
                break;
            }
        }
        if (food == null) return null;
        GuildRules.Goods g = rules.goods().get(food);

        // What is already coming in on the road is counted, so a second convoy is
        // not ordered while the first is still travelling.
        List<Shipment> mine = shipments(faction);
        if (mine.size() >= rules.steward().maxCaravans()) return null;
        long coming = 0;
        // Every food shipment still on the road counts, even one that is only being planned.
        for (Shipment s : mine) if (s.goods.equals(food)) coming += (long) s.items * g.rations();

        // Everything the people eat: the realm's holdings and its armies.
        RealmRules realmRules = Realm.rules(faction);
        long deficit = 0;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            // A holding that grows more than it eats lowers the deficit, so surplus holdings make
            // up for others.
            deficit += RealmEconomy.eatenMilli(h, realmRules) - RealmEconomy.grownMilli(h, realmRules);
        }
        for (RealmArmy a : RealmArmies.of(ledger, faction)) {
            deficit += RealmArmies.foodMilli(a.men(), realmRules.army());
        }

        // Only the rules' share of the treasury may be spent on the steward's order.
        long budgetMilli = treasury.get().taelsMilli() * rules.steward().budgetPercent() / 100;
        int items = GuildMath.foodOrder(treasury.get().foodMilli(), deficit, coming,
                rules.steward().foodDays(), budgetMilli, g.price(), g.rations(), rules.cargoMax());
        if (items <= 0) return null;

        Holding dest = capital(ledger, faction);
        if (dest == null) return null;
        Placed placed = order(server, faction, food, items, null, dest);
        if (placed.result() != Order.OK) return null;
        ledger.note("Day " + day + ": the " + Realm.factionName(faction) + " guild sent a caravan for "
                + amount(g, food, items) + " to " + dest.name + " (" + taels(placed.shipment().paidMilli) + " taels).");
        return placed.shipment();
    }

    /** A readable summary of what the faction's guild is doing. */
    public String status(MinecraftServer server, String faction) {
        CaravanLedger caravans = CaravanLedger.get(server.overworld());
        GuildRules rules = GuildRules.of(faction);
        StringBuilder out = new StringBuilder("The " + Realm.factionName(faction) + " merchant guild: ");
        List<Shipment> mine = shipments(faction);
        out.append(mine.size()).append(mine.size() == 1 ? " caravan" : " caravans").append(" on the road, ")
           .append(deliveredCount(faction)).append(" arrived, ").append(raids(faction).size()).append(" raided.");
        for (Shipment s : mine) {
            GuildRules.Goods g = rules.goods().get(s.goods);
            out.append("\n  ").append(s.id).append(": ")
               .append(amount(g, s.goods, s.items)).append(", ")
               .append(s.fromName).append(" -> ").append(s.toName);
            if (!s.planned()) {
                out.append(", planning the road");
                continue;
            }
            // A haul the ledger has just lost would show a negative fraction; it is shown as 0%.
            out.append(", ").append(Math.round(Math.max(0, caravans.fraction(s.haul)) * 100)).append("% of the way");
            if (caravans.embodied(s.haul)) out.append(", on the road in sight");
            out.append(", raid risk ").append(Math.round(s.risk * 100)).append('%');
        }
        Map<String, Integer> stock = materials.getOrDefault(faction, Map.of());
        if (!stock.isEmpty()) {
            out.append("\n  Stock:");
            stock.forEach((k, v) -> out.append(' ').append(v).append(' ').append(k.replace('_', ' ')).append(','));
            // Removes the trailing comma.
            out.setLength(out.length() - 1);
        }
        List<Raid> mineRaids = raids(faction);
        for (int i = Math.max(0, mineRaids.size() - 3); i < mineRaids.size(); i++) {
            Raid r = mineRaids.get(i);
            out.append("\n  Raid, day ").append(r.day).append(": ")
               .append(r.byBandits() ? BANDITS : r.raider).append(" took ")
               .append(amount(rules.goods().get(r.goods), r.goods, r.items))
               .append(" near ").append(r.x).append(", ").append(r.z)
               .append(r.avenged ? " (avenged)" : "");
        }
        out.append("\n  Goods: ");
        List<String> names = new ArrayList<>(rules.goods().keySet());
        Collections.sort(names);
        for (String n : names) out.append(n).append(" ").append(rules.goods().get(n).price()).append(" taels, ");
        // Removes the trailing ", "; this assumes the guild deals in at least one kind of goods.
        out.setLength(out.length() - 2);
        return out.toString();
    }

    /** Milli-taels, as the coins a player reads: whole numbers when they are. */
    static String taels(long milli) {
        // For example, 2500 milli-taels reads 2.5, and 3000 reads 3.
        return milli % 1000 == 0 ? Long.toString(milli / 1000)
                : BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString();
    }

    public void clearForTest() {
        shipments.clear();
        raids.clear();
        materials.clear();
        delivered.clear();
        watchedSince.clear();
        planning.clear();
        setDirty();
    }
}
