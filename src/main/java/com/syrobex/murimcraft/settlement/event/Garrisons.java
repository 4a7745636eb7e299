package com.syrobex.murimcraft.settlement.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmEvents;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.war.UnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent garrison counts per settlement pool: essential residents as a spared count,
 * mortal fighters broken down by unit kind, plus deaths ({@code owed}) and departures
 * ({@code away}) still to be applied to the villagers standing at the site.
 *
 * <p>A pool may be managed by a registered {@link Window}; such pools report deaths and
 * departures to the window instead of settling them against the villagers.
 */
public final class Garrisons extends SavedData {

    /** The unit kinds, in the fixed order used when settling and picking the largest kind. */
    public static final List<String> KINDS =
            List.of(UnitType.INFANTRY.id(), UnitType.ARCHERS.id(), UnitType.CAVALRY.id(), UnitType.ELITES.id());

    /**
     * One pool's recorded state.
     *
     * @param site   the settlement site key the pool was read from
     * @param radius the radius read with it
     * @param spared essential fighters, not counted by kind
     * @param kinds  mortal fighters by unit kind
     * @param owed   deaths not yet applied to the villagers, by kind
     * @param away   fighters taken from the pool but not yet removed from the site, by kind
     * @param seen   the game time of the last write
     */
    public record Entry(String site, int radius, int spared, Map<String, Integer> kinds,
                        Map<String, Integer> owed, Map<String, Integer> away, long seen) {

        /**
         * Counts decode only as non-negative ints, so a saved negative count fails to load rather
         * than entering a pool.
         */
        static final Codec<Map<String, Integer>> COUNTS =
                Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE));
        /**
         * Every field is optional with an empty or zero default, so a pool saved with fewer fields
         * still loads.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("site", "").forGetter(Entry::site),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("radius", 0).forGetter(Entry::radius),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("spared", 0).forGetter(Entry::spared),
                COUNTS.optionalFieldOf("kinds", Map.of()).forGetter(Entry::kinds),
                COUNTS.optionalFieldOf("owed", Map.of()).forGetter(Entry::owed),
                COUNTS.optionalFieldOf("away", Map.of()).forGetter(Entry::away),
                Codec.LONG.optionalFieldOf("seen", 0L).forGetter(Entry::seen)).apply(i, Entry::new));

        /** Sanitised copies, so a pool never references a mutable caller map. */
        public Entry {
            // Runs for both decoded and constructed entries, so zero or null counts never survive
            // into a pool and equality checks compare only positive counts.
            kinds = clean(kinds);
            owed = clean(owed);
            away = clean(away);
        }

        /** The mortal fighters (sum of the kinds). */
        public int mortals() {
            return sum(kinds);
        }

        /** The whole garrison: spared plus the mortal kinds. */
        public int fighters() {
            return spared + mortals();
        }

        /** The total of deaths still owed. */
        public int owedTotal() {
            return sum(owed);
        }
    }

    /** An external keeper of pools, told about deaths and departures instead of settling them here. */
    public interface Window {

        /** Whether this pool is kept by the window. */
        boolean manages(String key);

        /** {@code n} fighters of {@code kind} fell in the managed pool. */
        void fallen(ServerLevel level, String key, String kind, int n);

        /** {@code n} fighters of {@code kind} left the managed pool. */
        void left(ServerLevel level, String key, String kind, int n);
    }

    /**
     * Encoding copies the live map, so the encoder never iterates the map that later writes
     * change.
     */
    public static final Codec<Garrisons> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Entry.CODEC).optionalFieldOf("pools", Map.of())
                    .forGetter(g -> Map.copyOf(g.pools))).apply(i, Garrisons::new));

    public static final SavedDataType<Garrisons> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "garrisons"), Garrisons::new, CODEC);

    private final Map<String, Entry> pools = new HashMap<>();

    public Garrisons() {
    }

    private Garrisons(Map<String, Entry> pools) {
        this.pools.putAll(pools);
    }

    public static Garrisons get(ServerLevel level) {
        // Always stored on the overworld, so every dimension reads and writes the same pools.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The pool key for a site: its holding's key if one stands there, else the site's own key. */
    public static String key(ServerLevel level, SettlementSite site) {
        // Sites under one holding share that holding's key and so share one pool.
        Optional<Holding> h = RealmEvents.holdingAt(level.getServer(), site);
        return h.map(holding -> holding.id.key()).orElse(site.key());
    }

    /** The pool key of a sect's whole side. */
    public static String side(String sect) {
        return "side:" + sect;
    }

    // --- war window ------------------------------------------------------------

    private static volatile Window window;

    /** Install the window; {@code null} clears it. */
    public static void window(Window w) {
        window = w;
    }

    /** Whether the pool is kept by the window. */
    public static boolean managed(String key) {
        // Read once into a local, so a concurrent window change cannot slip in between the null
        // check and the call.
        Window w = window;
        return w != null && w.manages(key);
    }

    /** Whether the pool at {@code site} is kept by the window. */
    public static boolean managed(ServerLevel level, SettlementSite site) {
        return managed(key(level, site));
    }

    /** Set while {@link #strike} kills a body, so death handlers can tell a count-driven death apart. */
    private static boolean numbersDeath;

    /**
     * A plain static flag, only meaningful on the thread running strike.
     */
    public static boolean numbersDeath() {
        return numbersDeath;
    }

    // --- capture ---------------------------------------------------------------

    /**
     * The unit kind of a villager: mounted &rarr; cavalry; a projectile weapon in hand &rarr;
     * archers; a martial artist or a ranked villager &rarr; elites; the rest &rarr; infantry.
     */
    public static String kindOf(SectVillager v) {
        if (v.getVehicle() != null) return UnitType.CAVALRY.id();
        if (v.getMainHandItem().getItem() instanceof ProjectileWeaponItem) return UnitType.ARCHERS.id();
        // A martial artist counts as elite even without a rank, and a ranked villager counts as
        // elite in any profession.
        if (v.profession() != VillageProfession.MARTIAL_ARTIST && v.rank().isEmpty()) return UnitType.INFANTRY.id();
        return UnitType.ELITES.id();
    }

    /**
     * Record the fighters standing at a site, overwriting the counts: essential fighters become
     * the spared count, the rest are classified by {@link #kindOf}. A managed pool keeps its
     * kinds and only takes the spared count. The pool is dirtied only when something changed.
     */
    public static void observe(ServerLevel level, SettlementSite site, List<SectVillager> fighters) {
        int spared = 0;
        Map<String, Integer> kinds = new TreeMap<>();
        for (SectVillager v : fighters) {
            if (EssentialResidents.essential(v)) spared++;
            else kinds.merge(kindOf(v), 1, Integer::sum);
        }
        Garrisons g = get(level);
        String key = key(level, site);
        Entry old = g.pools.get(key);
        // A managed pool's kinds belong to the window, so a local head count must not overwrite
        // them; only spared and the site data are refreshed.
        if (old != null && managed(key)) {
            // An empty stored site (as from add) is filled from this site, and the radius only
            // ever grows.
            Entry next = new Entry(old.site.isEmpty() ? site.key() : old.site,
                    Math.max(old.radius, site.radius()), spared, old.kinds, old.owed, old.away,
                    level.getGameTime());
            g.pools.put(key, next);
            if (!same(old, next)) g.setDirty();
            return;
        }
        // Owed and away carry over, since they describe bodies not yet removed and the fresh count
        // may still include them.
        Entry next = new Entry(site.key(), site.radius(), spared, kinds,
                old == null ? Map.of() : old.owed, old == null ? Map.of() : old.away,
                level.getGameTime());
        g.pools.put(key, next);
        if (old == null || !same(old, next)) g.setDirty(); // unchanged: don't dirty every pass
    }

    /**
     * Record a fighter count at a site with no classification, overwriting the counts; all
     * mortals land on infantry.
     *
     * @param mortal how many of {@code fighters} are mortals (not essential)
     */
    public static void observe(ServerLevel level, SettlementSite site, int fighters, int mortal) {
        // Clamps mortal into 0..fighters, so spared is never negative. Example: fighters 5, mortal
        // 8 gives 5 infantry and 0 spared.
        int m = Math.max(0, Math.min(mortal, fighters));
        Garrisons g = Garrisons.get(level);
        String key = key(level, site);
        Entry old = g.pools.get(key);
        g.pools.put(key, new Entry(site.key(), site.radius(), Math.max(0, fighters - m),
                m > 0 ? Map.of(UnitType.INFANTRY.id(), m) : Map.of(),
                old == null ? Map.of() : old.owed, old == null ? Map.of() : old.away,
                level.getGameTime()));
        // Unlike the classified overload, this always dirties.
        g.setDirty();
    }

    /** Record a total fighter count at a site, every body a mortal. */
    public static void observe(ServerLevel level, SettlementSite site, int fighters) {
        observe(level, site, fighters, fighters);
    }

    // --- losses ----------------------------------------------------------------

    /**
     * Take {@code fallen} deaths off a site's pool, largest kind first. An unknown pool starts
     * from the site kind's background defenders as infantry. Unmanaged pools owe the deaths and
     * settle them at once; managed pools report them to the window.
     *
     * @return how many deaths were taken.
     */
    public static int lose(ServerLevel level, SettlementSite site, int fallen) {
        if (fallen <= 0) return 0;
        Garrisons g = get(level);
        String key = key(level, site);
        Entry old = g.pools.get(key);
        // A site never observed is assumed to hold its kind's background defenders, all infantry
        // and none spared; the assumed pool is stored below.
        if (old == null) {
            old = new Entry(site.key(), site.radius(), 0,
                    Map.of(UnitType.INFANTRY.id(), site.kind().backgroundDefenders), Map.of(), Map.of(),
                    level.getGameTime());
        }
        Map<String, Integer> kinds = new TreeMap<>(old.kinds);
        Map<String, Integer> owed = new TreeMap<>(old.owed);
        Map<String, Integer> fellBy = new TreeMap<>();
        int fell = 0;
        // Each death comes off whichever kind is currently largest. Example: infantry 3, archers
        // 3, fallen 2 takes one infantry (earlier kind wins the tie), then one archer.
        for (int i = 0; i < fallen; i++) {
            String kind = largest(kinds);
            if (kind == null) break;
            kinds.merge(kind, -1, Integer::sum);
            fellBy.merge(kind, 1, Integer::sum);
            fell++;
        }
        // Nothing was left to lose, so the pool is not written.
        if (fell <= 0) return 0;
        Window w = window;
        boolean managed = w != null && w.manages(key);
        if (!managed) {
            fellBy.forEach((kind, n) -> owed.merge(kind, n, Integer::sum));
        }
        // The pool is written before the window is told or settle runs, since settle reads owed
        // back from the stored pool.
        g.pools.put(key, new Entry(old.site.isEmpty() ? site.key() : old.site,
                Math.max(old.radius, site.radius()), old.spared, kinds, owed, old.away, level.getGameTime()));
        g.setDirty();
        if (managed) {
            fellBy.forEach((kind, n) -> w.fallen(level, key, kind, n));
        } else {
            settle(level, site);
        }
        return fell;
    }

    /**
     * Apply a pool's {@code owed} and {@code away} to the non-essential defenders at the site,
     * kind by kind, weakest first: owed ones are killed, away ones discarded. Does nothing when
     * the site cannot be embodied. Both maps are cleared afterwards.
     *
     * @return how many villagers were killed or removed.
     */
    public static int settle(ServerLevel level, SettlementSite site) {
        Garrisons g = Garrisons.get(level);
        String key = key(level, site);
        Entry e = g.pools.get(key);
        // Nothing pending: returns without looking at entities.
        if (e == null || (e.owed.isEmpty() && e.away.isEmpty())) return 0;
        BlockPos c = site.center();
        // Bodies are only touched where the site can be embodied; the owed and away counts stay
        // stored for a later settle.
        if (!Offscreen.embodiable(level, c.getX(), c.getZ())) return 0;
        // Inflated by 8 so defenders standing just outside the site area still count.
        List<SectVillager> all = level.getEntitiesOfClass(SectVillager.class, site.area().inflate(8),
                v -> v.isAlive() && DefenseOrders.isDefender(v));
        Map<String, List<SectVillager>> byKind = new HashMap<>();
        for (SectVillager v : all) {
            if (EssentialResidents.essential(v)) continue;
            byKind.computeIfAbsent(kindOf(v), k -> new ArrayList<>()).add(v);
        }
        Comparator<SectVillager> weakest = Comparator
                .comparingDouble((SectVillager v) -> v.getHealth() / Math.max(1, v.getMaxHealth()))
                .thenComparing(v -> v.getUUID().toString()); // stable order across calls
        for (List<SectVillager> list : byKind.values()) list.sort(weakest);

        int done = 0;
        for (String kind : KINDS) {
            List<SectVillager> list = byKind.getOrDefault(kind, List.of());
            int i = 0;
            // Deaths take the weakest bodies first; the away loop then continues from the next
            // index so no body is both killed and discarded.
            for (int n = Math.min(e.owed.getOrDefault(kind, 0), list.size()); n > 0; n--) {
                fall(level, list.get(i));
                i++;
                done++;
            }
            for (int n = Math.min(e.away.getOrDefault(kind, 0), list.size() - i); n > 0; n--) {
                SectVillager v = list.get(i);
                v.discard();
                i++;
                done++;
            }
        }
        // Both maps are cleared even when fewer bodies stood than were owed; the shortfall is
        // dropped, not carried.
        Entry after = new Entry(e.site, e.radius, e.spared, e.kinds, Map.of(), Map.of(), level.getGameTime());
        g.pools.put(key, after);
        g.setDirty();
        return done;
    }

    private static void fall(ServerLevel level, SectVillager v) {
        strike(level, v);
    }

    /** Kill a body outright, with {@link #numbersDeath} set for the duration. */
    public static void strike(ServerLevel level, LivingEntity v) {
        // The previous value is restored, so a nested strike from a death handler does not clear
        // the flag early.
        boolean was = numbersDeath;
        numbersDeath = true;
        try {
            v.setHealth(0.0f);
            v.die(level.damageSources().genericKill());
        } finally {
            numbersDeath = was;
        }
    }

    /** Settle every pool with pending owed or away entries whose site lies in this level. */
    public static void settleLoaded(ServerLevel level) {
        Garrisons g = get(level);
        if (g.pools.isEmpty()) return;
        // Compared as strings against the dimension parsed from each pool's site key.
        String dim = level.dimension().identifier().toString();
        // Collected first, since settle rewrites pools.
        List<SettlementSite> due = new ArrayList<>();
        for (Entry e : g.pools.values()) {
            if (e.owed.isEmpty() && e.away.isEmpty()) continue;
            // Pools without a parseable site key, such as those made by add, are never settled
            // here.
            SettlementSite site = parse(e.site, e.radius);
            if (site != null && site.dimension().toString().equals(dim)) due.add(site);
        }
        for (SettlementSite site : due) settle(level, site);
    }

    /** Rebuild a site from a {@code dimension@x,y,z} key; {@code null} if it does not parse. */
    private static SettlementSite parse(String key, int radius) {
        // The last '@' splits, so a dimension id containing '@' still parses; an empty dimension
        // part is rejected.
        int at = key.lastIndexOf('@');
        if (at <= 0) return null;
        String[] xyz = key.substring(at + 1).split(",");
        if (xyz.length != 3) return null;
        try {
            Identifier dim = Identifier.parse(key.substring(0, at));
            BlockPos c = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            // The rebuilt site is always a village with radius at least 4; its kind and name are
            // not recovered from the key.
            return new SettlementSite(dim, c, SettlementKind.VILLAGE, Math.max(4, radius), "");
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // --- queries ---------------------------------------------------------------

    public static Optional<Entry> pool(ServerLevel level, String key) {
        return Optional.ofNullable(get(level).pools.get(key));
    }

    public static Optional<Entry> pool(ServerLevel level, SettlementSite site) {
        return pool(level, key(level, site));
    }

    public static OptionalInt fighters(ServerLevel level, SettlementSite site) {
        return pool(level, site).map(e -> OptionalInt.of(e.fighters())).orElse(OptionalInt.empty());
    }

    /** The total of deaths still owed at this site's pool. */
    public static int owed(ServerLevel level, SettlementSite site) {
        return pool(level, site).map(Entry::owedTotal).orElse(0);
    }

    /** The recorded fighters, or the site kind's background defenders when no pool exists. */
    public static int strength(ServerLevel level, SettlementSite site) {
        OptionalInt known = fighters(level, site);
        // An unknown pool reports background defenders without creating a pool; lose does create
        // one.
        return known.isPresent() ? known.getAsInt() : site.kind().backgroundDefenders;
    }

    // --- admin -----------------------------------------------------------------

    /** Create a pool keyed directly, unless one already exists. */
    public static void seed(ServerLevel level, String key, String siteKey, int radius, Map<String, Integer> kinds) {
        Garrisons g = Garrisons.get(level);
        // Never overwrites, so repeated seeding keeps any counts already recorded.
        if (g.pools.containsKey(key)) return;
        g.pools.put(key, new Entry(siteKey, radius, 0, kinds, Map.of(), Map.of(), level.getGameTime()));
        g.setDirty();
    }

    /** One fighter of {@code kind} died; takes it off the pool if the pool holds any of that kind. */
    public static void died(ServerLevel level, String key, String kind) {
        Garrisons g = Garrisons.get(level);
        Entry old = g.pools.get(key);
        // Deaths of a kind the pool no longer holds are ignored, so counts never go negative.
        if (old == null || old.kinds.getOrDefault(kind, 0) <= 0) return;
        Map<String, Integer> kinds = new TreeMap<>(old.kinds);
        kinds.merge(kind, -1, Integer::sum);
        g.pools.put(key, new Entry(old.site, old.radius, old.spared, kinds,
                old.owed, old.away, level.getGameTime()));
        g.setDirty();
    }

    /** Test admin: drop a keyed pool. */
    public static void forgetForTest(ServerLevel level, String key) {
        Garrisons g = get(level);
        if (g.pools.remove(key) != null) g.setDirty();
    }

    /** Clear a pool's kinds, keeping owed and away. Returns the kinds cleared. */
    public static Map<String, Integer> disband(ServerLevel level, String key) {
        Garrisons g = get(level);
        Entry old = g.pools.get(key);
        // Returns the old immutable kinds map, so callers see what was cleared.
        if (old == null || old.kinds.isEmpty()) return Map.of();
        g.pools.put(key, new Entry(old.site, old.radius, old.spared, Map.of(),
                old.owed, old.away, level.getGameTime()));
        g.setDirty();
        return old.kinds;
    }

    /** Add fighters of a known kind straight to a pool, creating it if needed. */
    public static void add(ServerLevel level, String key, String kind, int n) {
        // Unknown kinds are rejected, since settle and largest only walk KINDS.
        if (n <= 0 || !KINDS.contains(kind)) return;
        Garrisons g = get(level);
        // A new pool gets an empty site and time zero; with no site, take cannot record departures
        // as away.
        Entry old = g.pools.getOrDefault(key, new Entry("", 0, 0, Map.of(), Map.of(), Map.of(), 0L));
        Map<String, Integer> kinds = new TreeMap<>(old.kinds);
        kinds.merge(kind, n, Integer::sum);
        g.pools.put(key, new Entry(old.site, old.radius, old.spared, kinds, old.owed, old.away, level.getGameTime()));
        g.setDirty();
    }

    /**
     * Take up to {@code n} fighters of a kind off a pool, clamped to what it holds. A managed
     * pool reports the departure to the window; an unmanaged pool with a site records them as
     * away and settles the site at once if its level is present.
     *
     * @return how many were taken.
     */
    public static int take(ServerLevel level, String key, String kind, int n) {
        Garrisons g = get(level);
        Entry old = g.pools.get(key);
        if (old == null || n <= 0) return 0;
        int have = old.kinds.getOrDefault(kind, 0);
        int took = Math.min(n, have);
        if (took <= 0) return 0;
        Map<String, Integer> kinds = new TreeMap<>(old.kinds);
        Map<String, Integer> away = new TreeMap<>(old.away);
        kinds.merge(kind, -took, Integer::sum);
        Window w = window;
        boolean managed = w != null && w.manages(key);
        // Without a site there is nowhere to settle, so the departure only lowers the count.
        if (!old.site.isEmpty() && !managed) {
            away.merge(kind, took, Integer::sum);
        }
        g.pools.put(key, new Entry(old.site, old.radius, old.spared, kinds,
                old.owed, away, level.getGameTime()));
        g.setDirty();
        if (managed) {
            w.left(level, key, kind, took);
            return took;
        }
        SettlementSite site = parse(old.site, old.radius);
        if (site != null) {
            // Settles in the pool's own dimension, which may differ from the level passed in.
            ServerLevel there = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, site.dimension()));
            if (there != null) settle(there, site);
        }
        return took;
    }

    // --- helpers ---------------------------------------------------------------

    /** The kind with the most fighters, earlier kinds winning ties; {@code null} when all are empty. */
    private static String largest(Map<String, Integer> kinds) {
        String best = null;
        // Starting at 0 means a kind needs at least one fighter to be chosen.
        int most = 0;
        for (String kind : KINDS) {
            int n = kinds.getOrDefault(kind, 0);
            if (n > most) {
                most = n;
                best = kind;
            }
        }
        return best;
    }

    /** An unmodifiable sorted copy without null or non-positive counts. */
    private static Map<String, Integer> clean(Map<String, Integer> m) {
        Map<String, Integer> out = new TreeMap<>();
        m.forEach((k, v) -> {
            if (v != null && v > 0) out.put(k, v);
        });
        return Collections.unmodifiableMap(out);
    }

    private static int sum(Map<String, Integer> m) {
        int s = 0;
        for (int v : m.values()) s += v;
        return s;
    }

    /** Whether two entries match, ignoring radius and time. */
    private static boolean same(Entry a, Entry b) {
        // Radius and time are left out so a routine observe of an unchanged site does not mark the
        // data dirty.
        return a.spared == b.spared && a.kinds.equals(b.kinds) && a.owed.equals(b.owed) && a.away.equals(b.away)
                && a.site.equals(b.site);
    }

    public static String describe(ServerLevel level, String key) {
        Entry e = get(level).pools.get(key);
        if (e == null) return key + ": none";
        return key + ": spared " + e.spared + " " + e.kinds + (e.owed.isEmpty() ? "" : " owed " + e.owed)
                + (e.away.isEmpty() ? "" : " away " + e.away);
    }
}
