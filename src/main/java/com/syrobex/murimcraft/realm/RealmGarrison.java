package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.settlement.event.DefenseOrders;
import com.syrobex.murimcraft.settlement.event.EssentialResidents;
import com.syrobex.murimcraft.settlement.event.Garrisons;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.network.RoadBodies;
import com.syrobex.murimcraft.village.network.RoadWarRules;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarKit;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarTicker;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The posted guards of each overworld holding: the stored posts and morale, and the watch that
 * stands guards up near players, folds them away when unwatched, and trims them to the garrison pool.
 */
public final class RealmGarrison extends SavedData {

    /** Persistent-data key that marks a guard with the key of the holding it is posted to. */
    public static final String TAG = "MurimGarrison";

    /** Watches in a row a standing guard may go unseen before it is written down as folded. */
    static final int GHOST_SECONDS = 3;

    /** Smallest radius the watch uses around a holding. */
    static final int MIN_RADIUS = 112;

    /** Arrows given to a garrison archer. */
    static final int ARROWS = 24;

    /**
     * A stored guard. health is in thousandths of max health, 1..1000; x, y, z is its last known
     * block; folded means no body stands for it; horse only matters for cavalry. id is the entity
     * UUID as a string and is also the body's UUID when it stands.
     */
    public record Post(String id, String kind, String sect, int health, int x, int y, int z, boolean folded, boolean horse) {

        /**
         * Missing fields fall back to an empty sect, full health, folded and mounted, so an old or
         * partial entry loads as a healthy folded guard that will be stood up with its horse.
         */
        static final Codec<Post> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Post::id),
                Codec.STRING.fieldOf("kind").forGetter(Post::kind),
                Codec.STRING.optionalFieldOf("sect", "").forGetter(Post::sect),
                Codec.intRange(1, 1000).optionalFieldOf("health", 1000).forGetter(Post::health),
                Codec.INT.fieldOf("x").forGetter(Post::x),
                Codec.INT.fieldOf("y").forGetter(Post::y),
                Codec.INT.fieldOf("z").forGetter(Post::z),
                Codec.BOOL.optionalFieldOf("folded", true).forGetter(Post::folded),
                Codec.BOOL.optionalFieldOf("horse", true).forGetter(Post::horse)
        ).apply(i, Post::new));

        /**
         * Posts are immutable; every change builds a new record and must be written back with put
         * to reach the stored list.
         */
        Post folded(boolean f) { return new Post(id, kind, sect, health, x, y, z, f, horse); }
        /**
         * Seeing a body always marks the post standing and overwrites its health and position with
         * the live values.
         */
        Post seen(int hp, BlockPos at) { return new Post(id, kind, sect, hp, at.getX(), at.getY(), at.getZ(), false, horse); }
        /**
         * Healing caps at 1000, so a long catch-up never overflows the stored range.
         */
        Post healed(int by) { return new Post(id, kind, sect, Math.min(1000, health + by), x, y, z, folded, horse); }
        Post horse(boolean h) { return new Post(id, kind, sect, health, x, y, z, folded, h); }

        /** Whether this post is a cavalry soldier. */
        boolean cavalry() { return UnitType.CAVALRY.id().equals(kind); }
    }

    /**
     * Saves copies of both maps, so the encoder never holds the live lists while they are mutated.
     */
    public static final Codec<RealmGarrison> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Post.CODEC.listOf()).optionalFieldOf("posts", Map.of())
                    .forGetter(g -> Map.copyOf(g.posts)),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 100)).optionalFieldOf("morale", Map.of())
                    .forGetter(g -> Map.copyOf(g.morale))
    ).apply(i, RealmGarrison::new));

    /**
     * One instance lives in the overworld's data storage; get always reads it from there, whatever
     * level the caller is in.
     */
    public static final SavedDataType<RealmGarrison> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "holding_garrisons"),
                    RealmGarrison::new, CODEC);

    /** Holding key -> the guards posted there. Lists are the storage; mutate and {@code setDirty}. */
    private final Map<String, List<Post>> posts = new HashMap<>();

    /** Holding key -> garrison morale. Absence means full. */
    private final Map<String, Integer> morale = new HashMap<>();

    /** How many watches in a row a standing guard has not been found. */
    private static final Map<String, Integer> MISSING = new HashMap<>();

    /** Keys the watch runs for on a game test server — see {@link #active}. */
    private static final Set<String> TEST_KEYS = ConcurrentHashMap.newKeySet();

    public RealmGarrison() {}

    /**
     * Each saved list is copied into an ArrayList because the decoded lists may be immutable, and
     * the watch mutates them in place.
     */
    private RealmGarrison(Map<String, List<Post>> saved, Map<String, Integer> morale) {
        saved.forEach((k, v) -> posts.put(k, new ArrayList<>(v)));
        this.morale.putAll(morale);
    }

    public static RealmGarrison get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Keep this object, replace what it holds with {@code loaded}'s contents. */
    public void replaceWith(RealmGarrison loaded) {
        // Clears and refills rather than swapping objects, so callers still holding this instance
        // see the new contents; lists are copied so the two instances never share storage.
        posts.clear();
        loaded.posts.forEach((k, v) -> posts.put(k, new ArrayList<>(v)));
        morale.clear();
        morale.putAll(loaded.morale);
        setDirty();
    }

    /** @return the garrison's morale, 0–100. */
    public int morale(String key) { return morale.getOrDefault(key, 100); }

    /**
     * Full morale (100) is stored as absence, so the map only holds garrisons below full. Values
     * are clamped first, e.g. 130 becomes 100 and removes the entry.
     */
    void setMorale(String key, int value) {
        int v = Math.clamp(value, 0, 100);
        Integer old = v >= 100 ? morale.remove(key) : morale.put(key, v);
        // Marks dirty only on a real change; old is null when the key was absent before, or when
        // removing a key that was already full.
        if (old == null || old != v) setDirty();
    }

    /**
     * Returns a copy, so loops over it may safely put or remove posts for the same key.
     */
    public List<Post> posts(String key) { return List.copyOf(posts.getOrDefault(key, List.of())); }

    /**
     * Whether the watch runs for {@code key}. On a game test server it runs only for keys
     * enabled with {@link #enableForTest}.
     */
    static boolean active(MinecraftServer server, String key) {
        // A null server means no watch. On a normal server every key is active; a game test server
        // only runs keys added by enableForTest, so tests do not disturb each other.
        return server != null && (!(server instanceof GameTestServer) || TEST_KEYS.contains(key));
    }

    /** Whether {@code h} is an overworld holding the watch is {@link #active} for. */
    public static boolean garrisoned(MinecraftServer server, Holding h) {
        return h.id.dimension().equals(Level.OVERWORLD.identifier()) && active(server, h.id.key());
    }

    /** Let the watch run for {@code key} on a test server. */
    public static void enableForTest(String key) { TEST_KEYS.add(key); }

    /** Remove the guards, posts and morale of {@code key} and stop the watch for it. */
    public static void disableForTest(MinecraftServer server, String key) {
        // Bodies are dismounted before discard so a cavalry guard's horse is handled by WarKit
        // rather than left riderless.
        RealmGarrison w = get(server);
        for (Post p : w.posts(key)) {
            Entity e = entity(server.overworld(), p.id);
            if (e != null) { WarKit.dismountGarrison(server.overworld(), e); e.discard(); }
        }
        w.posts.remove(key);
        w.morale.remove(key);
        w.setDirty();
        TEST_KEYS.remove(key);
    }

    /**
     * Test hook: puts the holding into the ledger without any other setup.
     */
    public static void addHoldingForTest(MinecraftServer server, Holding h) {
        RealmLedger.get(server).add(h);
    }

    /** The garrison rules in force for a holding's faction. */
    static GarrisonRules rules(Holding h) { return GarrisonRules.of(h.faction()); }

    /** The settlement site at the holding's centre, with the settlement kind matching its tier. */
    public static SettlementSite site(ServerLevel overworld, Holding h) {
        // Tiers other than outpost, village and town all map to a city site.
        SettlementKind kind = switch (h.tier) {
            case OUTPOST -> SettlementKind.OUTPOST;
            case VILLAGE -> SettlementKind.VILLAGE;
            case TOWN -> SettlementKind.TOWN;
            default -> SettlementKind.CITY;
        };
        // The site sits at sea level, not at the surface, so its position does not depend on
        // loaded terrain.
        return new SettlementSite(h.id.dimension(), new BlockPos(h.x, overworld.getSeaLevel(), h.z),
                kind, h.tier.defaultTotemRadius(), h.name);
    }

    /** Radius of the ring the guards are posted on: a quarter of the totem radius, between 6 and 24. */
    static int ring(Holding h) { return Math.clamp(h.tier.defaultTotemRadius() / 4, 6, 24); }

    /** The holding's garrison pool, seeded with the starting garrison first when the watch runs for it. */
    public static Optional<Garrisons.Entry> pool(MinecraftServer server, Holding h) {
        // Seeding only runs when the watch is active for an overworld holding; otherwise this only
        // reads whatever pool already exists.
        ServerLevel ow = server.overworld();
        String key = h.id.key();
        if (active(server, key) && h.id.dimension().equals(Level.OVERWORLD.identifier())) {
            Garrisons.seed(ow, key, site(ow, h).key(), h.tier.defaultTotemRadius(), rules(h).start(h.tier));
        }
        return Garrisons.pool(ow, key);
    }

    /** Whether the holding's pool still has mortals in it. */
    public static boolean holds(MinecraftServer server, Holding h) {
        // Inactive keys never count as held, even if a pool exists.
        if (!active(server, h.id.key())) return false;
        return pool(server, h).map(e -> e.mortals() > 0).orElse(false);
    }

    /** Alliance guards stand under the holding's member sect. */
    public static String sectFor(Holding h) {
        // Alliance holdings post guards under a member sect instead of the alliance id.
        if (MurimAlliance.ID.toString().equals(h.faction())) {
            String member = h.stake().sect();
            if (!member.isEmpty()) return member;
            // No member recorded: pick one stably from the holding key.
            return MurimAlliance.MEMBERS.get(
                    Math.floorMod(h.id.key().hashCode(), MurimAlliance.MEMBERS.size())).toString();
        }
        return h.faction();
    }

    /** @return true when {@code sect} is a sect whose colours {@code h} carries. */
    private static boolean sectOf(Holding h, Identifier sect) {
        if (sect == null) return false;
        // For the alliance any member sect counts as its own colours.
        if (MurimAlliance.ID.toString().equals(h.faction())) return MurimAlliance.MEMBERS.contains(sect);
        return sect.toString().equals(h.faction());
    }

    /** Hooks the watch into the garrison pools, offscreen handling, the road war and the event bus. */
    public static void register() {
        // The pool reports deaths and departures back through this window only for keys the watch
        // manages, so its posts follow the pool's counts.
        Garrisons.window(new Garrisons.Window() {
            @Override public boolean manages(String key) {
                // The current server may be null, and active then returns false, so nothing is
                // managed.
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                return active(server, key) && RealmLedger.get(server).holdingByKey(key).isPresent();
            }
            @Override public void fallen(ServerLevel level, String key, String kind, int n) {
                RealmGarrison.get(level.getServer()).strikeDown(level.getServer().overworld(), key, kind, n);
            }
            @Override public void left(ServerLevel level, String key, String kind, int n) {
                // When men leave the pool, excess posts are trimmed; the kind and count are not
                // needed because trim rechecks every kind.
                RealmGarrison.get(level.getServer()).trim(level.getServer().overworld(), key);
            }
        });
        Offscreen.register(new OffscreenSystem() {
            @Override public String id() { return "garrison"; }

            // Folds every standing guard, recording its state and removing its body. The key set
            // is copied so the loop is not disturbed by map changes.
            @Override public void foldAll(MinecraftServer server) {
                RealmGarrison w = get(server);
                for (String key : List.copyOf(w.posts.keySet())) {
                    for (Post p : w.posts(key)) {
                        if (!p.folded) w.fold(server.overworld(), key, p);
                    }
                }
            }

            @Override public void onUnloaded(MinecraftServer server, Entity entity) {
                // Untagged entities are not guards and are ignored.
                String key = entity.getPersistentData().getStringOr(TAG, "");
                if (key.isEmpty()) return;
                RealmGarrison w = get(server);
                Post p = w.post(key, entity.getStringUUID());
                // Posts already folded were written down earlier, so a later unload must not
                // overwrite them with stale state.
                if (p == null || p.folded) return;
                // Record where and how hurt the guard was as it unloads.
                w.put(key, entity instanceof SectVillager mob
                        ? p.seen(health(mob), mob.blockPosition()).folded(true)
                        : p.folded(true));
                // Once folded the post is no longer missing, so its miss count is dropped.
                MISSING.remove(p.id);
            }

            @Override public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
                // Only sect villagers loaded from disk into the overworld are judged; everything
                // else is left alone.
                if (!fromDisk || !(entity instanceof SectVillager mob) || entity.level() != server.overworld()) {
                    return false;
                }
                String key = entity.getPersistentData().getStringOr(TAG, "");
                RealmGarrison w = get(server);
                if (!key.isEmpty()) {
                    // Keep a guard whose post is standing and not already loaded; any other tagged body is an orphan.
                    Post p = w.post(key, entity.getStringUUID());
                    // A second copy of an already loaded guard, or a body for a folded or removed
                    // post, is an orphan and gets removed.
                    if (p != null && !p.folded && server.overworld().getEntity(entity.getUUID()) == null) {
                        return false;
                    }
                    // Dismounted before being reported as orphan so the caller's removal does not
                    // leave the horse behind.
                    WarKit.dismountGarrison(server.overworld(), entity);
                    return true;
                }
                // An untagged defender may be taken into the garrison instead of being removed.
                w.adopt(server, mob);
                return false;
            }

            // Heals folded guards for the time spent offscreen. Standing guards are not healed
            // here.
            @Override public void catchUp(MinecraftServer server, int minutes) {
                RealmGarrison w = get(server);
                RealmLedger ledger = RealmLedger.get(server);
                for (Map.Entry<String, List<Post>> e : w.posts.entrySet()) {
                    Holding h = ledger.holdingByKey(e.getKey()).orElse(null);
                    if (h == null) continue;
                    // Computed in long and capped at 1000 so large gaps cannot overflow; e.g. 2
                    // minutes at 3 per second gives 360.
                    int by = (int) Math.min(1000L, minutes * 60L * rules(h).heal());
                    e.getValue().replaceAll(p -> p.folded ? p.healed(by) : p);
                }
                // Marked dirty unconditionally, even when no post changed.
                w.setDirty();
            }
        });
        WarCampaign.roadWatch(new WarCampaign.RoadWatch() {
            // Fully qualified because java.util.List is already imported; the two are the same
            // type.
            @Override public java.util.List<WarCampaign.Watched> watched(ServerLevel level) {
                return watchedGarrisons(level);
            }

            @Override public boolean member(MinecraftServer server, Entity body) {
                String key = body.getPersistentData().getStringOr(TAG, "");
                // A body counts as a member only while it still has a post; a tagged body whose
                // post was removed does not.
                return !key.isEmpty() && get(server).post(key, body.getStringUUID()) != null;
            }
        });

        // Once a second.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs on tick 13 of every 20, i.e. once a second, offset from tick 0 to spread load.
            if (e.getServer().getTickCount() % 20 == 13) tick(e.getServer());
        });

        // LOWEST priority and the cancel check ensure only deaths that really happen remove a
        // post.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDeathEvent e) -> {
            if (e.isCanceled() || !(e.getEntity().level() instanceof ServerLevel level)) return;
            String key = e.getEntity().getPersistentData().getStringOr(TAG, "");
            if (!key.isEmpty()) get(level.getServer()).died(level, key, e.getEntity());
        });

        // Listener type is inferred from the lambda parameter, so the handover event class must
        // match handOver's arguments.
        NeoForge.EVENT_BUS.addListener((HoldingCapturedEvent e) -> handOver(e.level().getServer(), e.holding(), e.loser()));
    }

    /**
     * A holding changed hands: remove its posted guards, posts and morale, re-seed an empty pool,
     * and send the disbanded men to the loser's side.
     */
    public static void handOver(MinecraftServer server, Holding h, Identifier loser) {
        // The key is read before the null check; h must never be null here.
        String key = h.id.key();
        if (server == null || !garrisoned(server, h)) return;
        ServerLevel ow = server.overworld();
        RealmGarrison w = get(server);
        for (Post p : w.posts(key)) {
            Entity body = entity(ow, p.id);
            if (body != null) { WarKit.dismountGarrison(ow, body); body.discard(); }
        }
        w.posts.remove(key);
        w.morale.remove(key);
        w.setDirty();
        // Disband returns the pool's men by kind before the pool is reseeded empty; passing an
        // empty start map keeps the new owner's pool empty.
        Map<String, Integer> home = Garrisons.disband(ow, key);
        Garrisons.seed(ow, key, site(ow, h).key(), h.tier.defaultTotemRadius(), Map.of());
        if (loser != null) {
            // The disbanded men join the loser's side pool; with no loser they are simply lost.
            home.forEach((kind, n) -> Garrisons.add(ow, Garrisons.side(loser.toString()), kind, n));
        }
    }

    /** The garrison by kind, or the starting garrison when the pool is not seeded yet. */
    public static Map<String, Integer> kinds(MinecraftServer server, Holding h) {
        if (server == null || !garrisoned(server, h)) return Map.of();
        return Garrisons.pool(server.overworld(), h.id.key())
                .map(Garrisons.Entry::kinds).orElseGet(() -> rules(h).start(h.tier));
    }

    /** A holding's fighting strength without spawning anything. */
    static int strength(Holding h) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Off the server thread, or without a running server, or for holdings the watch does not
        // run, the stored h.garrison is used, since pools may only be read on the server thread.
        if (server == null || !server.isSameThread() || !garrisoned(server, h)) return h.garrison;
        Optional<Garrisons.Entry> pool = Garrisons.pool(server.overworld(), h.id.key());
        if (pool.isPresent()) return pool.get().fighters();
        // Not seeded yet: sum the starting garrison.
        int n = 0;
        // Example: a starting garrison of 4 infantry and 2 archers gives a strength of 6.
        for (int v : rules(h).start(h.tier).values()) n += v;
        return n;
    }

    /** @param soldiers recruited; @param horses remounted; @param taelsMilli spent */
    public record Levy(int soldiers, int horses, long taelsMilli) {
        public static final Levy NONE = new Levy(0, 0, 0L);
    }

    /** The day's recruiting for every garrisoned holding, summed by faction. */
    public static Map<String, Levy> day(MinecraftServer server, RealmLedger ledger, long day) {
        if (server == null) return Map.of();
        // Upkeep is paid first, so recruiting spends only what is left.
        upkeep(server, ledger, day);
        ServerLevel ow = server.overworld();
        RealmGarrison w = get(server);
        Map<String, Levy> out = new TreeMap<>();
        for (Holding h : ledger.holdings()) {
            if (!garrisoned(server, h)) continue;
            Garrisons.Entry pool = pool(server, h).orElse(null);
            if (pool == null) continue;
            String key = h.id.key();
            RealmRules realm = Realm.rules(h.faction());
            GarrisonRules rules = rules(h);
            Treasury t = ledger.treasury(h.faction(), realm);
            // budget is a shared count: each remount and each recruit takes one, so horses use up
            // recruiting slots.
            int budget = rules.perDay(h.tier);
            int men = 0;
            int horses = 0;
            long paid = 0L;

            // Folded cavalry without a horse is remounted first, at the cavalry-over-infantry price difference.
            long remount = Math.max(0L, cost(ledger, h, realm, rules, UnitType.CAVALRY)
                    - cost(ledger, h, realm, rules, UnitType.INFANTRY));
            List<Post> book = w.posts.get(key);
            if (book != null) {
                for (int i = 0; i < book.size() && budget > 0; i++) {
                    Post p = book.get(i);
                    // Only folded cavalry without a horse is remounted; standing guards keep
                    // whatever horse they have.
                    if (!p.cavalry() || p.horse || !p.folded) continue;
                    // Stops at the first unaffordable remount; later posts are not tried at the
                    // same price.
                    if (!t.spendTaels(remount)) break;
                    // The list is mutated in place; this is the stored list, so setDirty follows.
                    book.set(i, p.horse(true));
                    w.setDirty();
                    paid += remount;
                    horses++;
                    budget--;
                }
            }

            // Recruit one man at a time into the kind furthest below its target.
            Map<String, Integer> have = new TreeMap<>(pool.kinds());
            Map<String, Integer> target = rules.target(h.tier);
            // Recruits come out of the holding's population, so recruiting stops when there is no
            // one left to take.
            while (budget > 0 && RealmArmies.recruitable(h, realm) > 0) {
                String kind = null;
                int most = 0;
                for (String k : Garrisons.KINDS) {
                    int lacking = target.getOrDefault(k, 0) - have.getOrDefault(k, 0);
                    // Ties keep the first kind in Garrisons.KINDS order, since only a strictly
                    // larger shortfall replaces the pick.
                    if (lacking > most) { most = lacking; kind = k; }
                }
                if (kind == null) break; // At target
                long c = cost(ledger, h, realm, rules, UnitType.byId(kind));
                if (!t.spendTaels(c)) break;
                // Population drops once per recruit, only after payment succeeded.
                h.population--;
                Garrisons.add(ow, key, kind, 1);
                have.merge(kind, 1, Integer::sum);
                paid += c;
                men++;
                budget--;
            }
            // h.garrison is refreshed from the pool even when no one was recruited, keeping it in
            // line with upkeep's desertions.
            int fighters = Garrisons.pool(ow, key).map(Garrisons.Entry::fighters).orElse(h.garrison);
            if (h.garrison != fighters) h.garrison = fighters;
            // Holdings that neither recruited nor remounted add no line to the summary.
            if (men + horses > 0) {
                Levy l = out.getOrDefault(h.faction(), Levy.NONE);
                out.put(h.faction(), new Levy(l.soldiers + men, l.horses + horses, l.taelsMilli + paid));
            }
        }
        out.forEach((faction, l) -> ledger.note("Day " + day + ": the " + Realm.factionName(faction)
                + "'s garrisons levied " + l.soldiers + " soldiers"
                + (l.horses > 0 ? " and " + l.horses + " horses" : "")
                + " for " + Math.floorDiv(l.taelsMilli, 1000) + " taels."));
        // Marked dirty unconditionally, since upkeep and population changes may have happened.
        ledger.setDirty();
        return out;
    }

    /**
     * @param men the headcount whose pay came due
     * @param deserted men who deserted
     */
    public record Pay(long taelsMilli, long unpaidMilli, long foodMilli, long shortMilli, int men, int deserted) {
        public static final Pay NONE = new Pay(0L, 0L, 0L, 0L, 0, 0);

        /**
         * Sums a bill into the running total; unpaid and shortfall are the amounts the treasury
         * could not cover.
         */
        Pay plus(GarrisonUpkeep.Bill b, long unpaid, long shortfall, int gone) {
            return new Pay(taelsMilli + b.taelsMilli(), unpaidMilli + unpaid,
                    foodMilli + b.foodMilli(), shortMilli + shortfall,
                    men + b.men(), deserted + gone);
        }
    }

    /** What is owed on {@code h}'s garrison, read from its pool. */
    public static GarrisonUpkeep.Bill bill(MinecraftServer server, Holding h) {
        // A holding with no watch or no pool owes nothing.
        if (!garrisoned(server, h)) return GarrisonUpkeep.Bill.NONE;
        Garrisons.Entry pool = Garrisons.pool(server.overworld(), h.id.key()).orElse(null);
        if (pool == null) return GarrisonUpkeep.Bill.NONE;
        // The bill is built from the pool's actual kinds against the tier target, so a garrison
        // above target can show extra men.
        return GarrisonUpkeep.bill(pool.kinds(), rules(h).target(h.tier), rules(h));
    }

    /** The garrison bills of all of {@code faction}'s holdings, summed. */
    public static GarrisonUpkeep.Bill bill(MinecraftServer server, RealmLedger ledger, String faction) {
        long taels = 0L;
        long food = 0L;
        int men = 0;
        int extra = 0;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            GarrisonUpkeep.Bill b = bill(server, h);
            taels += b.taelsMilli();
            food += b.foodMilli();
            men += b.men();
            extra += b.extra();
        }
        return new GarrisonUpkeep.Bill(taels, food, men, extra);
    }

    /**
     * Collects each garrison's food and pay from the treasury; shortfalls lower morale and
     * can cause desertion.
     */
    public static Map<String, Pay> upkeep(MinecraftServer server, RealmLedger ledger, long day) {
        if (server == null) return Map.of();
        ServerLevel ow = server.overworld();
        RealmGarrison w = get(server);
        Map<String, Pay> out = new TreeMap<>();
        for (Holding h : ledger.holdings()) {
            GarrisonUpkeep.Bill b = bill(server, h);
            // Holdings with no men due are skipped, so they add no line and no morale change.
            if (b.men() == 0) continue;
            String key = h.id.key();
            GarrisonRules rules = rules(h);
            Treasury t = ledger.treasury(h.faction(), Realm.rules(h.faction()));
            // changeFood returns the shortfall that could not be taken; payTaels returns what was
            // paid, so unpaid is the rest.
            long foodShort = t.changeFood(-b.foodMilli());
            long unpaid = b.taelsMilli() - t.payTaels(b.taelsMilli());
            // share is the unpaid fraction of the combined bill; it drives both the morale drop
            // and the number of deserters.
            double share = RealmArmies.unpaidShare(b.taelsMilli(), unpaid, b.foodMilli(), foodShort);
            GarrisonUpkeep.After after = GarrisonUpkeep.after(w.morale(key), b.men(), share, rules);
            w.setMorale(key, after.morale());
            int gone = 0;
            for (int i = 0; i < after.deserters(); i++) {
                // Each deserter leaves from the largest kind.
                Map<String, Integer> kinds = Garrisons.pool(ow, key).map(Garrisons.Entry::kinds).orElse(Map.of());
                String most = null;
                for (String k : Garrisons.KINDS) {
                    if (kinds.getOrDefault(k, 0) > 0
                            && (most == null || kinds.get(k) > kinds.get(most))) most = k;
                }
                // Stops when the pool is empty or take fails, so gone may be fewer than
                // after.deserters().
                if (most == null || Garrisons.take(ow, key, most, 1) == 0) break;
                gone++;
            }
            if (gone > 0) h.garrison = Garrisons.pool(ow, key).map(Garrisons.Entry::fighters).orElse(h.garrison);
            // Pay is summed per faction, not per holding.
            out.put(h.faction(), out.getOrDefault(h.faction(), Pay.NONE).plus(b, unpaid, foodShort, gone));
        }
        out.forEach((faction, pay) -> ledger.note("Day " + day + ": the " + Realm.factionName(faction)
                + "'s garrisons (" + pay.men + " men) ate " + RealmEconomy.taels(pay.foodMilli) + " rations"
                + (pay.taelsMilli > 0L ? " and drew " + RealmEconomy.taels(pay.taelsMilli) + " taels in pay" : "")
                + (pay.unpaidMilli <= 0L && pay.shortMilli <= 0L ? "" : "; they went short and their morale fell")
                + (pay.deserted > 0 ? "; " + pay.deserted + " deserted" : "") + "."));
        // Only marked dirty when some garrison was billed.
        if (!out.isEmpty()) ledger.setDirty();
        return out;
    }

    public enum Leave { OK, NOT_AT_HOLDING, NOT_OWN, NO_GARRISON, NONE }

    /** @param men left behind; @param holding they joined; @param whole the whole army was left */
    public record Left(Leave result, int men, Holding holding, boolean whole) {}

    /**
     * Leaves up to {@code count} of the army's garrison-kind men (all of them when {@code count <= 0})
     * as the garrison of the holding it stands at, merging its morale into the garrison's.
     */
    public static Left leave(MinecraftServer server, RealmLedger ledger, RealmArmy army, int count) {
        // An army not standing at a holding key, or at an unknown one, gets NOT_AT_HOLDING.
        Holding h = army.at().isEmpty() ? null : ledger.holdingByKey(army.at()).orElse(null);
        if (h == null) return new Left(Leave.NOT_AT_HOLDING, 0, null, false);
        if (!h.faction().equals(army.faction)) return new Left(Leave.NOT_OWN, 0, h, false);
        if (!garrisoned(server, h)) return new Left(Leave.NO_GARRISON, 0, h, false);
        int free = 0;
        // Only the kinds a garrison can hold count; other units stay with the army.
        for (String k : Garrisons.KINDS) free += army.men[UnitType.byId(k).ordinal()];
        // count of zero or less means every free man; otherwise at most the free count.
        int n = count <= 0 ? free : Math.min(count, free);
        if (n <= 0) return new Left(Leave.NONE, 0, h, false);

        ServerLevel ow = server.overworld();
        String key = h.id.key();
        Garrisons.Entry pool = pool(server, h).orElse(null);
        // The pool's mortal count before the men arrive weights the morale merge.
        int before = pool == null ? 0 : pool.mortals();
        // Take men one at a time from the army's largest kind.
        int[] moved = new int[army.men.length];
        for (int i = 0; i < n; i++) {
            int pick = -1;
            for (String k : Garrisons.KINDS) {
                int o = UnitType.byId(k).ordinal();
                // Ties keep the earlier kind in KINDS order, so the army's largest kind is drained
                // evenly one man at a time.
                if (army.men[o] > 0 && (pick < 0 || army.men[o] > army.men[pick])) pick = o;
            }
            if (pick < 0) break;
            army.men[pick]--;
            moved[pick]++;
        }
        // Men are added to the pool once per kind after picking, not once per man.
        for (UnitType t : UnitType.values()) {
            if (moved[t.ordinal()] > 0) Garrisons.add(ow, key, t.id(), moved[t.ordinal()]);
        }
        RealmGarrison w = get(server);
        // Morale is the merge of the garrison's morale over its former men and the army's morale
        // over the n arriving.
        w.setMorale(key, GarrisonUpkeep.merged(w.morale(key), before, army.morale(), n));
        h.garrison = Garrisons.pool(ow, key).map(Garrisons.Entry::fighters).orElse(h.garrison);
        // An army with no men left is removed from the ledger.
        boolean whole = army.size() == 0;
        if (whole) ledger.removeArmy(army.id);
        ledger.note("Army " + army.id + " of the " + Realm.factionName(army.faction) + " left " + n
                + " men as the garrison of " + h.name
                + (whole ? "; the army is no more." : "; " + army.size() + " march on."));
        ledger.setDirty();
        return new Left(Leave.OK, n, h, whole);
    }

    /** The player-facing message for a {@link #leave} result. */
    public static Component message(Left l, String armyId) {
        // Translation keys follow the enum name, e.g. NOT_OWN uses ...leave.not_own; a whole army
        // left uses ..._all.
        String key = "murimcraft.realm.garrison.leave." + l.result().name().toLowerCase(java.util.Locale.ROOT);
        return l.result() == Leave.OK
                ? Component.translatable(key + (l.whole() ? "_all" : ""), armyId, l.men(), l.holding().name)
                : Component.translatable(key, armyId);
    }

    private static long cost(RealmLedger ledger, Holding h, RealmRules realm, GarrisonRules rules, UnitType type) {
        // The milli cost of one unit, scaled by the faction's garrison cost factor and rounded.
        return Math.round(RealmArmies.recruitCostMilli(ledger, h.faction(), type, 1, realm.army()) * rules.costScale());
    }

    // -- The watch --------------------------------------------------------------------------------------------------------------

    static void tick(MinecraftServer server) {
        ServerLevel ow = server.overworld();
        RealmGarrison w = get(server);
        RealmLedger realm = RealmLedger.get(server);

        // Skips holding work when no player is in the overworld and no posts exist; war fights
        // still run every second.
        if (!ow.players().isEmpty() || !w.posts.isEmpty()) {
            // The radius never drops below MIN_RADIUS, whatever the offscreen sight radius.
            int radius = Math.max(MIN_RADIUS, Offscreen.sightRadius(server));
            for (Holding h : realm.holdings()) {
                if (h.id.dimension().equals(Level.OVERWORLD.identifier()) && active(server, h.id.key())) {
                    w.second(ow, h, radius);
                }
            }
        }
        // Game time in seconds is the second passed to the road rolls, so results depend on time,
        // not tick order.
        warFights(server, ow.getGameTime() / 20L);
    }

    static int radius(MinecraftServer server) {
        return Math.max(MIN_RADIUS, Offscreen.sightRadius(server));
    }

    /** Runs {@link #warFights} for {@code seconds} consecutive seconds starting at {@code from}. */
    public static int fightForTest(MinecraftServer server, long from, int seconds) {
        int n = 0;
        for (int s = 0; s < seconds; s++) n += warFights(server, from + s);
        return n;
    }

    public static void secondForTest(MinecraftServer server, Holding h) {
        get(server).second(server.overworld(), h, radius(server));
    }

    /**
     * One second of road war between each garrisoned holding and the nearest enemy road unit.
     * Returns the number of holdings that fought.
     */
    static int warFights(MinecraftServer server, long second) {
        // Without road units there is nothing to fight.
        if (WarLedger.get(server).campaign().units().isEmpty()) return 0;
        ServerLevel ow = server.overworld();
        RealmGarrison w = get(server);
        int battle = WarTicker.battleSize(server);
        int fought = 0;
        for (Holding h : RealmLedger.get(server).holdings()) {
            String key = h.id.key();
            if (!h.id.dimension().equals(Level.OVERWORLD.identifier())
                    || !active(server, key)) continue;
            Identifier side = Identifier.tryParse(h.faction());
            if (side == null) continue;
            WarCampaign.Unit foe = WarCampaign.roadFoe(server, side, h.x, h.z);
            if (foe == null) continue;
            // With guards standing, only a mass is fought here.
            boolean real = w.posts(key).stream().anyMatch(p -> !p.folded);
            if (real && !foe.isMass()) continue;
            Garrisons.Entry pool = pool(server, h).orElse(null);
            if (pool == null || pool.mortals() <= 0) continue;

            fought++;
            // Enemy numbers are capped at the battle size. dealt[0] is the chance to kill a foe,
            // dealt[1] the chance to lose a guard.
            long[] dealt = RoadWarRules.of(h.faction()).odds(pool.fighters(), Math.min(foe.troops(), battle));
            // Seed depends on the holding and the foe only, so the same fight at the same second
            // rolls the same.
            long seed = key.hashCode() * 31L + (foe.warId() + "|" + foe.sect()).hashCode();
            WarCampaign.roadEngaged(foe, side);
            // Roll streams 6 and 7 keep the two outcomes independent for the same seed and second.
            if (RoadBodies.roll(seed, second, 6) < dealt[0]) {
                WarCampaign.roadKill(server, foe, side);
            }
            // A foe is credited with a kill only if the garrison really lost a man.
            if (RoadBodies.roll(seed, second, 7) < dealt[1]
                    && Garrisons.lose(ow, site(ow, h), 1) > 0) WarCampaign.roadKilled(server, foe, side);
        }
        return fought;
    }

    /**
     * One watch over {@code h}: heals folded guards, records or folds standing ones, and when a
     * player is near, trims the posts to the pool and stands guards up.
     */
    void second(ServerLevel ow, Holding h, int radius) {
        String key = h.id.key();
        List<Post> posts = this.posts.get(key);
        // real widens the near check while bodies stand, so guards are not folded the moment the
        // player steps just outside.
        boolean real = posts != null && posts.stream().anyMatch(p -> !p.folded);
        BlockPos centre = new BlockPos(h.x, ow.getSeaLevel(), h.z);
        boolean near = Offscreen.near(ow, centre, radius, real);
        // Nothing to do for a holding with no posts and no player near.
        if (!near && posts == null) return;

        GarrisonRules rules = rules(h);
        if (posts != null) {
            // Iterates a copy because put, fold and remove replace entries in the stored list.
            for (Post p : List.copyOf(posts)) {
                if (p.folded) {
                    // Folded guards heal by the per-second rate, up to 1000.
                    if (p.health < 1000 && rules.heal() > 0) put(key, p.healed(rules.heal()));
                    continue;
                }
                Entity e = entity(ow, p.id);
                if (e instanceof SectVillager mob && mob.isAlive()) {
                    MISSING.remove(p.id);
                    Post seen = p.seen(health(mob), mob.blockPosition());
                    // A cavalry guard that lost its horse is written down without one, so it is
                    // not remounted when stood up.
                    if (seen.cavalry() && seen.horse && WarKit.lostGarrisonHorse(ow, mob)) {
                        seen = seen.horse(false);
                    }
                    put(key, seen);
                    // Out of range: state is recorded first, then the body is removed.
                    if (!near) fold(ow, key, seen);
                    continue;
                }
                // Body not found: fold it at once outside embodiable ground, else after GHOST_SECONDS misses.
                if (!Offscreen.embodiable(ow, p.x, p.z)
                        || MISSING.merge(p.id, 1, Integer::sum) >= GHOST_SECONDS) {
                    MISSING.remove(p.id);
                    put(key, p.folded(true));
                }
            }
        }
        // Trimming and standing only happen with a player near.
        if (!near) return;

        Garrisons.Entry pool = pool(ow.getServer(), h).orElse(null);
        if (pool == null) return;
        // Trim runs before embody so posts never outnumber the pool while new guards are posted.
        trim(ow, key);
        // Guards are only stood up while the holding centre itself is embodiable.
        if (Offscreen.embodiable(ow, h.x, h.z)) embody(ow, h, pool, rules);
    }

    /**
     * Stands up folded guards first, then posts new ones for kinds the pool has more of than the
     * book, both within the body cap and the per-second budget.
     */
    private void embody(ServerLevel ow, Holding h, Garrisons.Entry pool, GarrisonRules rules) {
        String key = h.id.key();
        // cap is the most bodies that may stand; budget is the most new bodies per second.
        int cap = rules.bodies(h.tier);
        int budget = rules.perSecond();
        List<Post> posts = this.posts.computeIfAbsent(key, k -> new ArrayList<>());

        int real = (int) posts.stream().filter(q -> !q.folded).count();
        // Sorted by id so the same folded guards are stood up first every time.
        List<Post> folded = posts.stream().filter(q -> q.folded)
                .sorted(Comparator.comparing(Post::id)).toList();
        for (Post p : folded) {
            // Return, not break: no new posts may be made once the cap or budget is used.
            if (real >= cap || budget <= 0) return;
            // Folded guards on unembodiable ground, or whose spawn failed, are skipped without
            // using budget.
            if (!Offscreen.embodiable(ow, p.x, p.z) || !stand(ow, h, key, p)) continue;
            real++;
            budget--;
        }

        Map<String, Integer> posted = new TreeMap<>();
        // posted counts every post of a kind, folded or standing, so new posts are only made for
        // kinds the pool holds more of than the book.
        for (Post p : posts) posted.merge(p.kind, 1, Integer::sum);
        while (real < cap && budget > 0) {
            String kind = null;
            int most = 0;
            for (String k : Garrisons.KINDS) {
                int left = pool.kinds().getOrDefault(k, 0) - posted.getOrDefault(k, 0);
                if (left > most) { most = left; kind = k; }
            }
            if (kind == null) return;
            // The index is the book's size, so each new post takes the next spiral spot.
            BlockPos at = spot(ow, h, posts.size());
            // The loop stops when the next spot cannot take a body, to retry next second.
            if (!Offscreen.embodiable(ow, at.getX(), at.getZ())) return;
            Post p = new Post(java.util.UUID.randomUUID().toString(), kind, sectFor(h),
                    1000, at.getX(), at.getY(), at.getZ(), true, true);
            posts.add(p);
            setDirty();
            posted.merge(kind, 1, Integer::sum);
            // Budget is spent even if the spawn fails; the post stays folded for a later watch.
            budget--;
            if (stand(ow, h, key, p)) real++;
        }
    }

    /** Where guard {@code index} is posted: a spiral over the holding's ring, starting at a bearing fixed by the holding key. */
    static BlockPos spot(ServerLevel ow, Holding h, int index) {
        // The key picks a starting bearing in whole degrees; each further index turns by about
        // 137.5 degrees, so posts spread evenly around the holding.
        double angle = Math.floorMod(h.id.key().hashCode(), 360) * Math.PI / 180.0 + index * 2.39996;
        // Every third step pulls the radius in by 2 or 4 blocks, e.g. ring 12 gives radii 12, 10,
        // 8, 12 and so on.
        int r = ring(h) - (index % 3) * 2;
        int x = h.x + (int) Math.round(Math.cos(angle) * r);
        int z = h.z + (int) Math.round(Math.sin(angle) * r);
        // Height comes from the surface at that spot, falling back to sea level.
        return new BlockPos(x, Offscreen.surface(ow, x, z, ow.getSeaLevel()), z);
    }

    /** Spawns the body of a folded guard. Returns whether a body now stands. */
    private boolean stand(ServerLevel ow, Holding h, String key, Post p) {
        // A post whose id is not a UUID can never be stood up.
        java.util.UUID uuid = parse(p.id);
        if (uuid == null) return false;
        // Discard any entity still using this guard's id.
        Entity stale = ow.getEntity(uuid);
        // A leftover entity with the guard's UUID would collide with the new body, so it is
        // discarded first.
        if (stale != null) stale.discard();

        SectVillager mob = MurimVillages.WARRIOR.get().create(ow, EntitySpawnReason.EVENT);
        if (mob == null) return false;
        int y = Offscreen.surface(ow, p.x, p.z, p.y);
        BlockPos at = new BlockPos(p.x, y, p.z);
        // The body reuses the post id so later lookups find it by UUID.
        mob.setUUID(uuid);
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);

        // Posts without a sect, or with an unparsable one, fall back to the holding's sect and
        // then to DivineCult.
        Identifier sect = Identifier.tryParse(p.sect.isEmpty() ? sectFor(h) : p.sect);
        mob.setSect(sect == null ? DivineCult.SECT : sect);
        // finalizeSpawn runs before profession, rank and cultivation are set, so these override
        // its defaults.
        mob.finalizeSpawn(ow, ow.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        boolean elite = UnitType.ELITES.id().equals(p.kind);
        mob.setProfession(elite ? VillageProfession.MARTIAL_ARTIST : VillageProfession.SOLDIER);
        if (!elite) {
            mob.setRank("");
        }
        MobCultivation.apply(mob, new MobRealm(elite ? 4 : 2, false));
        // Restores the stored health fraction, e.g. 500 with 40 max health gives 20, never below
        // 1.
        mob.setHealth(Math.max(1, mob.getMaxHealth() * p.health / 1000.0f));
        if (UnitType.ARCHERS.id().equals(p.kind)) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            WarKit.armGarrisonArcher(mob, ARROWS);
        }
        // Guards drop no hand items.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
        mob.setDropChance(EquipmentSlot.OFFHAND, 0f);
        // The tag and persistence let the body be recognised and kept across unloads.
        mob.getPersistentData().putString(TAG, key);
        mob.setPersistenceRequired();
        mob.setHomeTo(new BlockPos(h.x, at.getY(), h.z), h.tier.defaultTotemRadius());
        // If adding fails, the post stays folded and no state changes.
        if (!ow.addFreshEntity(mob)) return false;
        // Mounting needs the rider in the level.
        if (p.cavalry() && p.horse) {
            WarKit.mountGarrison(ow, mob);
        }
        // Marks the post standing only after the body is in the level.
        put(key, p.folded(false));
        MISSING.remove(p.id);
        return true;
    }

    /** Records a standing guard's state, removes its body and marks the post folded. */
    private void fold(ServerLevel ow, String key, Post p) {
        Entity e = entity(ow, p.id);
        // A dead or missing body keeps the post's last recorded state.
        Post seen = e instanceof SectVillager mob && mob.isAlive() ? p.seen(health(mob), mob.blockPosition()) : p;
        // Horse loss is checked before dismounting, while the rider is still on it.
        if (e != null && seen.cavalry() && seen.horse && WarKit.lostGarrisonHorse(ow, e)) {
            seen = seen.horse(false);
        }
        if (e != null) {
            WarKit.dismountGarrison(ow, e);
            e.discard();
        }
        put(key, seen.folded(true));
        MISSING.remove(p.id);
    }

    /** Removes posts beyond the pool's count for each kind, folded and weakest first. */
    void trim(ServerLevel ow, String key) {
        List<Post> posts = this.posts.get(key);
        Garrisons.Entry pool = Garrisons.pool(ow, key).orElse(null);
        if (posts == null || pool == null) return;
        for (String kind : Garrisons.KINDS) {
            // Order: folded before standing, then lowest health, then id, so folded and weak
            // guards are removed first and the choice is stable.
            List<Post> of = posts.stream().filter(q -> q.kind.equals(kind))
                    .sorted(Comparator.comparing((Post q) -> !q.folded)
                            .thenComparingInt(Post::health).thenComparing(Post::id)).toList();
            // Excess of zero or less removes nothing.
            int excess = of.size() - pool.kinds().getOrDefault(kind, 0);
            for (int i = 0; i < excess; i++) {
                Post p = of.get(i);
                // Folded posts have no body to discard.
                Entity e = p.folded ? null : entity(ow, p.id);
                if (e != null) {
                    WarKit.dismountGarrison(ow, e);
                    e.discard();
                }
                remove(key, p.id);
            }
        }
    }

    /** Strikes down up to {@code n} standing guards of {@code kind}, most hurt first, then trims. */
    void strikeDown(ServerLevel ow, String key, String kind, int n) {
        List<Post> posts = this.posts.get(key);
        if (posts != null) {
            List<SectVillager> standing = new ArrayList<>();
            for (Post p : posts) {
                if (p.folded || !p.kind.equals(kind)) continue;
                if (entity(ow, p.id) instanceof SectVillager mob && mob.isAlive()) standing.add(mob);
            }
            // Sorted by health fraction, most hurt first, with UUID to break ties stably.
            standing.sort(Comparator.comparingDouble((SectVillager m) -> m.getHealth() / Math.max(1.0f, m.getMaxHealth()))
                    .thenComparing(m -> m.getStringUUID()));
            for (int i = 0; i < Math.min(n, standing.size()); i++) {
                SectVillager mob = standing.get(i);
                // The post is removed before striking, so the death that follows finds no post and
                // is not counted twice.
                remove(key, mob.getStringUUID());
                WarKit.dismountGarrison(ow, mob);
                Garrisons.strike(ow, mob);
            }
        }
        // Trim runs even without posts matching, to bring the book down to the pool.
        trim(ow, key);
    }

    /** A posted guard's body died: drop its post and, unless deaths are already counted, take it off the pool. */
    void died(ServerLevel level, String key, Entity body) {
        Post p = post(key, body.getStringUUID());
        if (p == null) return;
        remove(key, p.id);
        // When the pool already counts deaths, removing it here would count the man twice.
        if (!Garrisons.numbersDeath()) {
            Garrisons.died(level.getServer().overworld(), key, p.kind);
        }
        WarKit.dismountGarrison(level, body);
    }

    /** Takes an untagged defender of the holding's sect into the garrison if its kind has room. */
    void adopt(MinecraftServer server, SectVillager mob) {
        // Only non-essential defenders are adopted.
        if (!DefenseOrders.isDefender(mob) || EssentialResidents.essential(mob)) return;
        // War units, patrols, caravan members and event mobs belong elsewhere.
        CompoundTag data = mob.getPersistentData();
        if (data.getBooleanOr("MurimWarUnit", false) || data.contains("MurimAlliancePatrol")
                || mob.entityTags().contains("murimcraft.caravan_member")
                || mob.entityTags().contains("murimcraft.event_foe")
                || mob.entityTags().contains("murimcraft.event_body")) {
            return;
        }
        if (WarCampaign.roadMember(server, mob)) return;
        Holding h = holdingAt(server, mob.getBlockX(), mob.getBlockZ());
        // Only defenders of the holding's own sect, inside its totem radius, on an active key.
        if (h == null || !active(server, h.id.key()) || !sectOf(h, mob.sect())) return;

        Garrisons.Entry pool = pool(server, h).orElse(null);
        if (pool == null) return;
        String key = h.id.key();
        String kind = Garrisons.kindOf(mob);
        List<Post> posts = this.posts.computeIfAbsent(key, k -> new ArrayList<>());
        long have = posts.stream().filter(p -> p.kind.equals(kind)).count();
        // A kind already as large in the book as in the pool has no room.
        if (have >= pool.kinds().getOrDefault(kind, 0)) return;

        posts.add(new Post(mob.getStringUUID(), kind, mob.sect().toString(), health(mob),
                mob.getBlockX(), mob.getBlockY(), mob.getBlockZ(), false,
                // Cavalry keeps its horse only if it is riding one.
                !UnitType.CAVALRY.id().equals(kind) || mob.getVehicle() != null));
        // Tagging makes later loads treat the body as a posted guard, not an orphan.
        data.putString(TAG, key);
        setDirty();
    }

    /** The nearest overworld holding whose totem radius covers (x, z), or null. */
    static Holding holdingAt(MinecraftServer server, int x, int z) {
        Holding best = null;
        long bestD = Long.MAX_VALUE;
        for (Holding h : RealmLedger.get(server).holdings()) {
            if (!h.id.dimension().equals(Level.OVERWORLD.identifier())) continue;
            // Distances in long so squaring cannot overflow for far coordinates.
            long dx = h.x - x;
            long dz = h.z - z;
            long d = dx * dx + dz * dz;
            long r = h.tier.defaultTotemRadius();
            // Ties keep the first holding in ledger order.
            if (d <= r * r && d < bestD) { bestD = d; best = h; }
        }
        return best;
    }

    /** The holdings with at least one standing guard, for the road war's watch. */
    static List<WarCampaign.Watched> watchedGarrisons(ServerLevel level) {
        // Only the overworld with players present is watched.
        if (level.dimension() != Level.OVERWORLD || level.players().isEmpty()) return List.of();
        RealmGarrison w = get(level.getServer());
        if (w.posts.isEmpty()) return List.of();
        RealmLedger realm = RealmLedger.get(level.getServer());
        List<WarCampaign.Watched> out = new ArrayList<>();
        for (Map.Entry<String, List<Post>> e : w.posts.entrySet()) {
            // Holdings whose guards are all folded are not watched.
            if (e.getValue().stream().allMatch(p -> p.folded)) continue;
            Holding h = realm.holdingByKey(e.getKey()).orElse(null);
            Identifier side = h == null ? null : Identifier.tryParse(h.faction());
            if (side != null) out.add(new WarCampaign.Watched(side, h.x, h.z));
        }
        return out;
    }

    // -- Helpers ---------------------------------------------------------------------------------------------------

    Post post(String key, String id) {
        List<Post> posts = this.posts.get(key);
        if (posts == null) return null;
        for (Post p : posts) if (p.id.equals(id)) return p;
        return null;
    }

    private void put(String key, Post p) {
        List<Post> posts = this.posts.get(key);
        if (posts == null) return;
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).id.equals(p.id)) {
                // Posts with an unknown id are ignored; an unchanged post does not mark dirty.
                if (!posts.get(i).equals(p)) { posts.set(i, p); setDirty(); }
                return;
            }
        }
    }

    private void remove(String key, String id) {
        List<Post> posts = this.posts.get(key);
        if (posts != null && posts.removeIf(p -> p.id.equals(id))) setDirty();
        // Miss count is dropped even if no post matched.
        MISSING.remove(id);
    }

    static int health(SectVillager mob) {
        // Health as thousandths of max, at least 1 so a living guard is never stored as dead; zero
        // max health counts as full.
        return mob.getMaxHealth() <= 0 ? 1000
                : Math.clamp(Math.round(1000.0 * mob.getHealth() / mob.getMaxHealth()), 1, 1000);
    }

    private static Entity entity(ServerLevel level, String id) {
        java.util.UUID uuid = parse(id);
        return uuid == null ? null : level.getEntity(uuid);
    }

    private static java.util.UUID parse(String id) {
        try {
            return java.util.UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
