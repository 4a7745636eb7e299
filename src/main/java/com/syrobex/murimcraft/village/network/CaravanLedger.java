package com.syrobex.murimcraft.village.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Every caravan on the roads: what it carries, the legs it travels, and how far along it is.
 * Out of sight a caravan is only numbers, moved along its legs at its pace; when a player comes
 * near, it is embodied as a party ({@link CaravanParty}) that walks the road itself, and folded
 * back into numbers when the players leave. On arrival the cargo is delivered and the owners are
 * told ({@link #network}, {@link #outcomes}); a party whose cargo beast dies is lost to robbers.
 */
public final class CaravanLedger extends SavedData {

    /** What a caravan is: the Cult's premium or supply run, or a merchant guild's shipment. */
    public enum Kind { PREMIUM, SUPPLY, GUILD }

    /**
     * One stretch of the way: {@code kind} is overworld, portal or nether; a portal leg has no
     * length and carries the caravan from one dimension to the other.
     */
    public record PlacedLeg(String kind, int blocks, String fromDim, BlockPos from, String toDim, BlockPos to) {
        public static final Codec<PlacedLeg> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("kind").forGetter(PlacedLeg::kind),
                Codec.INT.fieldOf("blocks").forGetter(PlacedLeg::blocks),
                Codec.STRING.fieldOf("from_dim").forGetter(PlacedLeg::fromDim),
                BlockPos.CODEC.fieldOf("from").forGetter(PlacedLeg::from),
                Codec.STRING.fieldOf("to_dim").forGetter(PlacedLeg::toDim),
                BlockPos.CODEC.fieldOf("to").forGetter(PlacedLeg::to)
        ).apply(i, PlacedLeg::new));
    }

    /**
     * A player's convoy: the caravan moves only while the player drives it. {@code delivered} is
     * -1 while on the road, -2 once lost, else the blocks delivered.
     */
    public record Contract(UUID player, int quest, long total, long delivered) {
        public static final Codec<Contract> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Contract::player),
                Codec.INT.fieldOf("quest").forGetter(Contract::quest),
                Codec.LONG.fieldOf("total").forGetter(Contract::total),
                Codec.LONG.fieldOf("delivered").forGetter(Contract::delivered)
        ).apply(i, Contract::new));
    }

    /**
     * A caravan on the road, as others see it: its kind's name, the items it carries, the leg it
     * is on out of how many.
     */
    public record Moving(String id, String kind, String faction, String dim, int x, int z,
                         int cargo, boolean embodied, boolean alerted, int leg, int legs) {
    }

    /** What the realm is told when a caravan arrives or is lost. */
    public interface Network {
        void arrived(MinecraftServer server, Kind kind, String dim, BlockPos to);

        void lost(MinecraftServer server, Kind kind, String dim, BlockPos to);
    }

    /** What the merchant guild is told about its own hauls, and the wagon it sends. */
    public interface Outcome {
        void arrived(MinecraftServer server, String haul, Map<String, Integer> goods);

        /** The haul was lost, to {@code robber} or, when null, to bandits. */
        void lost(MinecraftServer server, String haul, @Nullable ServerPlayer robber, BlockPos where);

        void robbed(MinecraftServer server, String haul, ServerPlayer robber);

        CaravanParty.@Nullable Wagon wagon(String faction);
    }

    /** The realm's hook; none until it is installed. */
    public static @Nullable Network network;
    /** The guild's hook; none until it is installed. */
    public static @Nullable Outcome outcomes;

    /** Blocks a caravan covers per tick out of sight. */
    static final double PACE = 0.08;
    /** Players within this many blocks embody a caravan; beyond {@link #FOLD} it folds away. */
    static final int EMBODY = 96;
    /**
     * The gap between 96 and 128 means a party embodied near a player is not folded again while
     * the player stays between the two distances.
     */
    static final int FOLD = 128;
    /** How far, across the ground, a store's granaries may stand from it. */
    static final int GRANARY_REACH = 8;
    /** How long a robbery keeps unsettling the markets, in ticks. */
    static final long ROBBERY_TICKS = 3 * 24000L;
    /** How long a delivery keeps the markets stocked, in ticks. */
    static final long DELIVERY_TICKS = 2 * 24000L;

    /** One haul: its manifest, its way and its progress. */
    static final class Haul {
        final Kind kind;
        final String faction;
        Map<String, Integer> cargo;
        final List<PlacedLeg> legs;
        /** Where the cargo is put down on arrival: a dimension and a store, or none. */
        final String destDim;
        final Optional<BlockPos> dest;
        final Optional<Identifier> wagon;
        final int horses;
        double progress;
        long drivenUntil;
        boolean driven;
        List<String> members;
        String mount;
        int escorts;
        boolean alerted;

        Haul(Kind kind, String faction, Map<String, Integer> cargo, List<PlacedLeg> legs, String destDim,
             Optional<BlockPos> dest, Optional<Identifier> wagon, int horses, double progress, long drivenUntil, boolean driven,
             List<String> members, String mount, int escorts, boolean alerted) {
            this.kind = kind;
            this.faction = faction;
            // The cargo is kept as a mutable, ordered copy, because fold and arrive replace it and
            // flush reads it in order.
            this.cargo = new LinkedHashMap<>(cargo);
            this.legs = List.copyOf(legs);
            this.destDim = destDim;
            this.dest = dest;
            this.wagon = wagon;
            this.horses = horses;
            this.progress = progress;
            this.drivenUntil = drivenUntil;
            this.driven = driven;
            this.members = new ArrayList<>(members);
            this.mount = mount;
            this.escorts = escorts;
            this.alerted = alerted;
        }

        /**
         * Missing optional fields read as defaults: no dest, no wagon, 0 horses, not driven, no
         * members, no mount. The kind must be an exact enum constant name.
         */
        static final Codec<Haul> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.xmap(Kind::valueOf, Kind::name).fieldOf("kind").forGetter(h -> h.kind),
                Codec.STRING.fieldOf("faction").forGetter(h -> h.faction),
                Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("cargo").forGetter(h -> h.cargo),
                PlacedLeg.CODEC.listOf().fieldOf("legs").forGetter(h -> h.legs),
                Codec.STRING.optionalFieldOf("dest_dim", "").forGetter(h -> h.destDim),
                BlockPos.CODEC.optionalFieldOf("dest").forGetter(h -> h.dest),
                Identifier.CODEC.optionalFieldOf("wagon").forGetter(h -> h.wagon),
                Codec.INT.optionalFieldOf("horses", 0).forGetter(h -> h.horses),
                Codec.DOUBLE.fieldOf("progress").forGetter(h -> h.progress),
                Codec.LONG.optionalFieldOf("driven_until", 0L).forGetter(h -> h.drivenUntil),
                Codec.BOOL.optionalFieldOf("driven", false).forGetter(h -> h.driven),
                Codec.STRING.listOf().optionalFieldOf("members", List.of()).forGetter(h -> h.members),
                Codec.STRING.optionalFieldOf("mount", "").forGetter(h -> h.mount),
                Codec.INT.optionalFieldOf("escorts", 0).forGetter(h -> h.escorts),
                Codec.BOOL.optionalFieldOf("alerted", false).forGetter(h -> h.alerted)
        ).apply(i, Haul::new));

        int total() {
            int t = 0;
            // Negative lengths count as zero.
            for (PlacedLeg l : legs) t += Math.max(0, l.blocks());
            return t;
        }

        /** The leg the progress lies in; a leg with no length (a gate) holds a haul standing at its start. */
        int legAt(double at) {
            double run = 0;
            for (int k = 0; k < legs.size(); k++) {
                int len = Math.max(0, legs.get(k).blocks());
                // Take legs of 100, 0 (a gate) and 50. At 50 the haul is on leg 0. At exactly 100
                // it is on leg 1, the gate. At 120 it is on leg 2. At or past the end it is on the
                // last leg.
                if (at < run + len || len == 0 && at == run) return k;
                run += len;
            }
            return legs.size() - 1;
        }

        /** The point on the way at {@code at} blocks. */
        BlockPos pointAt(double at) {
            double run = 0;
            for (PlacedLeg l : legs) {
                int len = Math.max(0, l.blocks());
                // The end point belongs to the leg that ends there. With legs of 100, 0 and 50, at
                // 100 this gives leg 0's end, while legAt already gives the gate.
                if (at <= run + len && (len > 0 || at == run)) {
                    // Progress is scaled by the leg's booked length, not its straight-line
                    // distance, when placing the point between from and to.
                    double t = len > 0 ? (at - run) / len : 0;
                    return BlockPos.containing(l.from().getX() + (l.to().getX() - l.from().getX()) * t,
                            l.from().getY() + (l.to().getY() - l.from().getY()) * t,
                            l.from().getZ() + (l.to().getZ() - l.from().getZ()) * t);
                }
                run += len;
            }
            // Past the end the haul stands at the last leg's end; with no legs it stands at the
            // origin.
            return legs.isEmpty() ? BlockPos.ZERO : legs.getLast().to();
        }

        /** The dimension the haul is in: a party at a gate stands on its near side until the crossing runs. */
        String dimAt(double at) {
            return legs.isEmpty() ? "minecraft:overworld" : legs.get(legAt(at)).fromDim();
        }
    }

    private record Stamp(long at, int count) {
        static final Codec<Stamp> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("at").forGetter(Stamp::at),
                Codec.INT.fieldOf("count").forGetter(Stamp::count)
        ).apply(i, Stamp::new));
    }

    private record Saved(Map<String, Haul> hauls, Map<String, Contract> contracts, List<Long> robberies,
                         Map<String, List<Stamp>> deliveries, Map<String, Map<String, Integer>> pending, int next) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Haul.CODEC).fieldOf("hauls").forGetter(Saved::hauls),
                Codec.unboundedMap(Codec.STRING, Contract.CODEC).optionalFieldOf("contracts", Map.of())
                        .forGetter(Saved::contracts),
                Codec.LONG.listOf().optionalFieldOf("robberies", List.of()).forGetter(Saved::robberies),
                Codec.unboundedMap(Codec.STRING, Stamp.CODEC.listOf()).optionalFieldOf("deliveries", Map.of())
                        .forGetter(Saved::deliveries),
                Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT))
                        .optionalFieldOf("pending", Map.of()).forGetter(Saved::pending),
                Codec.INT.optionalFieldOf("next", 0).forGetter(Saved::next)
        ).apply(i, Saved::new));
    }

    public static final Codec<CaravanLedger> CODEC = Saved.CODEC.xmap(CaravanLedger::new,
            l -> new Saved(Map.copyOf(l.hauls), Map.copyOf(l.contracts), List.copyOf(l.robberies),
                    Map.copyOf(l.deliveries), Map.copyOf(l.pending), l.next));

    public static final SavedDataType<CaravanLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "caravan_ledger"),
            CaravanLedger::new,
            CODEC
    );

    private final Map<String, Haul> hauls = new LinkedHashMap<>();
    private final Map<String, Contract> contracts = new LinkedHashMap<>();
    private final List<Long> robberies = new ArrayList<>();
    private final Map<String, List<Stamp>> deliveries = new HashMap<>();
    /** Cargo arrived at a store and not yet put into it, by "dimension|position". */
    private final Map<String, Map<String, Integer>> pending = new HashMap<>();
    private int next;
    /** The server this ledger belongs to, set on each {@link #get}. */
    private @Nullable MinecraftServer server;

    /** The ledger last read, for the steering asked by caravan members. */
    private static @Nullable CaravanLedger current;

    public CaravanLedger() {
    }

    private CaravanLedger(Saved s) {
        hauls.putAll(s.hauls());
        contracts.putAll(s.contracts());
        robberies.addAll(s.robberies());
        s.deliveries().forEach((k, v) -> deliveries.put(k, new ArrayList<>(v)));
        // These are copied into mutable collections because arrive and flush change them in place.
        s.pending().forEach((k, v) -> pending.put(k, new LinkedHashMap<>(v)));
        next = s.next();
    }

    /** The server's one ledger, kept with the overworld. */
    public static CaravanLedger get(Level level) {
        MinecraftServer server = level.getServer();
        // The ledger is always kept with the overworld, whichever level is passed in, so there is
        // one per server.
        CaravanLedger ledger = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        ledger.server = server;
        // The static steering methods read this; they see the ledger from the last get.
        current = ledger;
        return ledger;
    }

    /** Ticks the caravans once a second, and keeps stale copies of members out of the world. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) -> {
            if (!(e.getLevel() instanceof ServerLevel level) || !e.getEntity().entityTags().contains(CaravanParty.TAG)
                    && !e.getEntity().entityTags().contains(CaravanParty.MOUNT_TAG)) return;
            // Only a copy loaded from disk can be stale: a party being embodied joins fresh.
            if (!e.loadedFromDisk() || !get(level).orphan(e.getEntity())) return;
            if (e.getEntity() instanceof net.minecraft.world.entity.animal.equine.Donkey d) d.getInventory().clearContent();
            e.setCanceled(true);
        });
        // A cargo beast killed by a player is a robbery: the haul is lost to that player, and a valuable one drops its
        // robbery bonus beside its cargo.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) -> {
            if (!(e.getEntity().level() instanceof ServerLevel level)
                    || !(e.getSource().getEntity() instanceof ServerPlayer robber)) return;
            String id = e.getEntity().getPersistentData().getStringOr(CaravanParty.HAUL, "");
            if (id.isEmpty()) return;
            CaravanLedger ledger = get(level);
            Haul h = ledger.hauls.get(id);
            // Only the recorded cargo beast counts; killing an escort loses nothing.
            if (h == null || !e.getEntity().getUUID().toString().equals(h.mount)) return;
            // A premium haul counts as valuable cargo; every other kind counts as supply.
            int bonus = NetherRoute.robberyBonusScrap(h.kind == Kind.PREMIUM ? NetherRoute.Cargo.VALUABLE : NetherRoute.Cargo.SUPPLY);
            if (bonus > 0) e.getEntity().spawnAtLocation(level, new ItemStack(Items.NETHERITE_SCRAP, bonus));
            ledger.lost(id, h, robber);
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // This runs once per 20 ticks, at offset 13 in the second. It ticks the ledger only
            // from the overworld, and the ledger reaches the other dimensions itself.
            if (e.getServer().getTickCount() % 20 != 13) return;
            get(e.getServer().overworld()).tick(e.getServer().overworld());
        });
    }

    // ------------------------------------------------------------------ booking

    /**
     * Puts a caravan on the road and returns its handle. With a {@code dest}, the cargo waits
     * there on arrival as pending stock until {@link #flush}ed into the store.
     */
    public String schedule(Kind kind, String faction, Map<String, Integer> cargo, List<PlacedLeg> legs,
                           String destDim, @Nullable BlockPos dest) {
        // Ids are "c0", "c1" and so on. next is saved, so an id is not handed out twice.
        String id = "c" + next++;
        hauls.put(id, new Haul(kind, faction, cargo, legs, destDim, Optional.ofNullable(dest), Optional.empty(), 0,
                0.0, 0L, false, List.of(), "", 0, false));
        setDirty();
        return id;
    }

    /** Books a player's convoy: a supply caravan that moves only while the player drives it. */
    public String contract(UUID player, int quest, String faction, Map<String, Integer> cargo,
                           List<PlacedLeg> legs, @Nullable Identifier wagon, int horses) {
        String id = "c" + next++;
        // A contract has no store, so on arrival nothing waits as pending stock; only the contract
        // is marked delivered.
        Haul h = new Haul(Kind.SUPPLY, faction, cargo, legs, "", Optional.empty(), Optional.ofNullable(wagon), horses,
                0.0, 0L, true, List.of(), "", 0, false);
        hauls.put(id, h);
        // delivered starts at -1, on the road; arrive sets it to total, and lost sets it to -2.
        contracts.put(id, new Contract(player, quest, h.total(), -1L));
        setDirty();
        return id;
    }

    /** The contract of a player's quest, with its haul handle. */
    public Optional<Map.Entry<String, Contract>> contractOf(UUID player, int quest) {
        for (Map.Entry<String, Contract> e : contracts.entrySet()) {
            if (e.getValue().player().equals(player) && e.getValue().quest() == quest) return Optional.of(e);
        }
        return Optional.empty();
    }

    /** Lets a driven convoy move until {@code until}. */
    public void drive(String haul, long until) {
        Haul h = hauls.get(haul);
        if (h == null) return;
        // A driven haul moves while the game time is at or before until.
        h.drivenUntil = until;
        setDirty();
    }

    /** Drops a haul and its contract, folding away any party it has in the world. */
    public void forget(String haul) {
        // The contract goes too, so contractOf no longer finds this quest.
        Haul h = hauls.remove(haul);
        if (h != null) dismiss(h);
        contracts.remove(haul);
        setDirty();
    }

    /** Removes a haul without a word to anyone. */
    public void remove(String haul) {
        forget(haul);
    }

    /** Records the escorts riding with a haul. */
    public void escorts(String haul, int guards) {
        Haul h = hauls.get(haul);
        if (h == null) return;
        // Negative counts become 0, and 0 lets embody use the planned escort count for the way's
        // length.
        h.escorts = Math.max(0, guards);
        setDirty();
    }

    // ------------------------------------------------------------------ looking

    /** How far along its way a haul is, 0 to 1; -1 when it is no longer on the road. */
    public double fraction(String haul) {
        Haul h = hauls.get(haul);
        if (h == null) return -1.0;
        int total = h.total();
        // A way of zero length counts as done. Progress past the end is clamped to 1.
        return total <= 0 ? 1.0 : Math.clamp(h.progress / total, 0.0, 1.0);
    }

    /** Where a haul is now: its cargo beast when embodied, else its place on the way. */
    public @Nullable BlockPos where(String haul) {
        Haul h = hauls.get(haul);
        if (h == null) return null;
        Entity beast = mount(haul);
        return beast != null ? beast.blockPosition() : h.pointAt(h.progress);
    }

    /** Whether a haul walks the world as a party. */
    public boolean embodied(String haul) {
        Haul h = hauls.get(haul);
        return h != null && !h.members.isEmpty();
    }

    /** The haul's cargo beast, if it is in the world. */
    public @Nullable Entity mount(String haul) {
        Haul h = hauls.get(haul);
        if (h == null || h.mount.isEmpty() || server == null) return null;
        Entity e = find(h.mount);
        return e != null && e.isAlive() ? e : null;
    }

    /** The escorts of an embodied haul still alive. */
    public int escortsAlive(String haul) {
        Haul h = hauls.get(haul);
        if (h == null || server == null) return 0;
        int alive = 0;
        for (String m : h.members) {
            Entity e = find(m);
            // Riders, the cargo beast and anything carrying the mount tag are not counted as
            // escorts.
            if (e instanceof Mob mob && mob.isAlive() && mob.getVehicle() == null && !m.equals(h.mount)
                    && !mob.entityTags().contains(CaravanParty.MOUNT_TAG)) {
                alive++;
            }
        }
        // The count is capped at the recorded escorts; with none recorded there is no cap. With 5
        // alive and 3 recorded this gives 3.
        return Math.min(alive, h.escorts > 0 ? h.escorts : alive);
    }

    /** The cargo of a haul. */
    public Map<String, Integer> cargo(String haul) {
        Haul h = hauls.get(haul);
        return h == null ? Map.of() : Map.copyOf(h.cargo);
    }

    /** How much of an item all the hauls on the road carry. */
    public int stockOf(String item) {
        int n = 0;
        for (Haul h : hauls.values()) n += h.cargo.getOrDefault(item, 0);
        return n;
    }

    /** Every caravan on the road. */
    public List<Moving> moving() {
        List<Moving> out = new ArrayList<>();
        for (Map.Entry<String, Haul> e : hauls.entrySet()) {
            Haul h = e.getValue();
            BlockPos at = where(e.getKey());
            if (at == null) continue;
            int items = 0;
            for (int n : h.cargo.values()) items += n;
            out.add(new Moving(e.getKey(), h.kind.name().toLowerCase(java.util.Locale.ROOT), h.faction,
                    h.dimAt(h.progress), at.getX(), at.getZ(), items, !h.members.isEmpty(), h.alerted,
                    h.legAt(h.progress), h.legs.size()));
        }
        return out;
    }

    /** Robberies still unsettling the markets. */
    public int openRobberies() {
        long now = now();
        int n = 0;
        // Only robberies from the last three days count.
        for (long t : robberies) if (now - t < ROBBERY_TICKS) n++;
        return n;
    }

    /** How much of an item caravans have lately delivered. */
    public int delivered(String item) {
        List<Stamp> stamps = deliveries.get(item);
        if (stamps == null) return 0;
        long now = now();
        int n = 0;
        for (Stamp s : stamps) if (now - s.at() < DELIVERY_TICKS) n += s.count();
        return n;
    }

    // ------------------------------------------------------------------ moving

    /** Moves an unwatched haul on by {@code ticks}; true once it has arrived. */
    public boolean advanceUnwatched(String haul, long ticks) {
        Haul h = hauls.get(haul);
        // An embodied haul is not advanced here; its progress follows its beast in tick.
        if (h == null || !h.members.isEmpty()) return false;
        h.progress += PACE * ticks;
        setDirty();
        // A haul arrives once progress reaches its total length.
        if (h.progress < h.total()) return false;
        arrive(haul, h);
        return true;
    }

    /** How many ticks of its way, at the pace out of sight, a haul has come. */
    public long into(String haul) {
        Haul h = hauls.get(haul);
        // For example, 16 blocks at 0.08 a tick gives 200 ticks.
        return h == null ? -1L : Math.round(h.progress / PACE);
    }

    /** The index of the leg a haul is on; -1 when it is gone. */
    public int leg(String haul) {
        Haul h = hauls.get(haul);
        return h == null ? -1 : h.legAt(h.progress);
    }

    /** Cargo of an item waiting at a store. */
    public int stockOf(String dim, BlockPos store, String item) {
        Map<String, Integer> p = pending.get(storeKey(dim, store));
        return p == null ? 0 : p.getOrDefault(item, 0);
    }

    /**
     * Puts the cargo waiting at a store into the loaded granaries round it, nearest first (one
     * straight below or above counts as near); returns the items put in.
     */
    public int flush(ServerLevel level, String dim, BlockPos store) {
        Map<String, Integer> p = pending.get(storeKey(dim, store));
        // Nothing moves unless the store's chunk is loaded. With nothing pending, the ledger is
        // not marked dirty.
        if (p == null || p.isEmpty() || !level.hasChunkAt(store)) return 0;
        int moved = 0;
        for (BlockPos granary : NetherGranaryAccess.loadedAround(level, store, GRANARY_REACH)) {
            // The keys are copied because the loop removes items from p.
            for (String item : List.copyOf(p.keySet())) {
                int want = p.get(item);
                int put = NetherGranaryAccess.insert(level, granary, item, want);
                moved += put;
                // What a granary could not take stays pending for the next granary or the next
                // flush.
                if (put >= want) p.remove(item);
                else p.put(item, want - put);
            }
        }
        if (p.isEmpty()) pending.remove(storeKey(dim, store));
        setDirty();
        return moved;
    }

    private static String storeKey(String dim, BlockPos store) {
        // The position is packed with asLong, so the same block in the same dimension always gives
        // the same key.
        return dim + "|" + store.asLong();
    }

    /**
     * Whether an entity is a stale copy of a caravan member the ledger no longer lists; such a
     * copy is kept out of the level with its chest emptied.
     */
    public boolean orphan(Entity entity) {
        String id = entity.getPersistentData().getStringOr(CaravanParty.HAUL, "");
        if (id.isEmpty()) return false;
        Haul h = hauls.get(id);
        // An entity with no haul id is never an orphan. One whose haul is gone, or which is not in
        // its members, is an orphan.
        return h == null || !h.members.contains(entity.getUUID().toString());
    }

    /** Loses a haul to bandits: true when it was still on the road. */
    public boolean lose(String haul) {
        Haul h = hauls.get(haul);
        if (h == null) return false;
        // A null robber means bandits: the guild's lost hook gets null, and the robbery is still
        // counted.
        lost(haul, h, null);
        return true;
    }

    /** One second of the road: embody near players, fold away from them, move and arrive. */
    public void tick(ServerLevel level) {
        if (server == null) server = level.getServer();
        long now = now();
        for (String id : List.copyOf(hauls.keySet())) {
            Haul h = hauls.get(id);
            if (h == null) continue;
            Contract c = contracts.get(id);
            // A haul whose contract is settled, delivered or lost, is not moved.
            if (c != null && c.delivered() != -1L) continue;
            // A haul with no way to go has arrived already.
            if (h.legs.isEmpty()) {
                arrive(id, h);
                continue;
            }
            // An undriven haul always moves; a driven one moves only up to drivenUntil.
            boolean moves = !h.driven || now <= h.drivenUntil;
            ServerLevel here = levelOf(h.dimAt(h.progress));
            BlockPos at = h.pointAt(h.progress);
            if (h.members.isEmpty()) {
                // Embodying needs the dimension loaded, a player within 96 blocks and the chunk
                // loaded. Otherwise the haul moves on as numbers, or waits if it may not move.
                if (here != null && near(here, at, EMBODY) && here.hasChunkAt(at)) {
                    embody(here, id, h, at);
                } else if (moves) {
                    h.progress += PACE * 20;
                    setDirty();
                }
            } else {
                Entity beast = mount(id);
                // The beast is gone from every level, so the haul folds. It is found but dead, so
                // it is lost to bandits. A player's kill is handled by the death listener, which
                // removes the haul first.
                if (beast == null) {
                    // A beast in no level at all went with its unloaded chunk: nobody watches, so the haul folds.
                    if (find(h.mount) == null) {
                        dismiss(h);
                        setDirty();
                    } else {
                        lost(id, h, null);
                    }
                    continue;
                }
                boolean gate = "portal".equals(h.legs.get(h.legAt(h.progress)).kind());
                // A party never walks through a gate: it folds, and the crossing runs as numbers.
                if (gate && moves || !near((ServerLevel) beast.level(), beast.blockPosition(), FOLD)) {
                    fold(id, h, beast);
                    // The 1.6-block step carries progress off the gate's zero length and onto the
                    // next leg, in the far dimension.
                    if (gate && moves) h.progress += PACE * 20;
                } else if (moves) {
                    // The party's progress follows its beast along the way, never backwards.
                    h.progress = Math.max(h.progress, nearest(h, beast.blockPosition()));
                    setDirty();
                }
            }
            // The haul is read again because lost or arrive above may already have removed it.
            Haul still = hauls.get(id);
            if (still != null && still.progress >= still.total()) arrive(id, still);
        }
    }

    private void embody(ServerLevel level, String id, Haul h, BlockPos at) {
        boolean premium = h.kind == Kind.PREMIUM;
        int length = h.total();
        // A booked wagon gets at least one horse. Without one, a guild haul asks the guild's hook
        // for one; otherwise there is no wagon.
        CaravanParty.Wagon wagon = h.wagon.map(t -> new CaravanParty.Wagon(t, Math.max(1, h.horses)))
                .orElseGet(() -> h.kind == Kind.GUILD && outcomes != null ? outcomes.wagon(h.faction) : null);
        boolean nether = "minecraft:the_nether".equals(level.dimension().identifier().toString());
        // A party in the Nether, and a premium run (which takes the Nether where it is faster), brings a strider.
        CaravanParty.Spawned party = CaravanParty.spawn(level, at, premium, h.cargo, id,
                CaravanPlan.caravanCouriers(length), h.escorts > 0 ? h.escorts : CaravanPlan.caravanEscorts(length),
                nether || premium, wagon, 0F);
        // If spawning fails the haul stays unembodied and is tried again next second.
        if (party == null) return;
        List<String> members = new ArrayList<>();
        for (Entity e : party.all()) members.add(e.getUUID().toString());
        h.members = members;
        // With no cargo beast the mount stays empty, so on the next tick find fails and the party
        // folds.
        h.mount = party.cargoBeast() == null ? "" : party.cargoBeast().getUUID().toString();
        setDirty();
    }

    /** Takes a party out of the world, keeping what its cargo holds now and where its beast stands. */
    private void fold(String id, Haul h, Entity beast) {
        if (beast.level() instanceof ServerLevel level) {
            Container inv = CaravanParty.cargoOf(level, beast, h.members);
            // Cargo is read back from the party's container, so whatever left it while embodied is
            // gone from the haul.
            if (inv != null) h.cargo = new LinkedHashMap<>(CaravanParty.contents(inv));
            h.progress = Math.max(h.progress, nearest(h, beast.blockPosition()));
        }
        dismiss(h);
        setDirty();
    }

    private void dismiss(Haul h) {
        // Without a server no entities are removed, but the haul still forgets its members.
        if (server != null) for (String m : h.members) CaravanParty.dismiss(find(m));
        h.members = new ArrayList<>();
        h.mount = "";
    }

    private void arrive(String id, Haul h) {
        Entity beast = mount(id);
        if (beast != null && beast.level() instanceof ServerLevel level) {
            Container inv = CaravanParty.cargoOf(level, beast, h.members);
            // The cargo is read from the beast before dismissing, so deliveries and pending stock
            // record what actually arrived.
            if (inv != null) h.cargo = new LinkedHashMap<>(CaravanParty.contents(inv));
        }
        dismiss(h);
        hauls.remove(id);
        long now = now();
        h.cargo.forEach((item, n) -> deliveries.computeIfAbsent(item, k -> new ArrayList<>()).add(new Stamp(now, n)));
        Contract c = contracts.get(id);
        // For a contract, delivered is set to the total length of the way.
        if (c != null) contracts.put(id, new Contract(c.player(), c.quest(), c.total(), c.total()));
        if (h.dest.isPresent()) {
            Map<String, Integer> p = pending.computeIfAbsent(storeKey(h.destDim, h.dest.get()), k -> new LinkedHashMap<>());
            h.cargo.forEach((item, n) -> p.merge(item, n, Integer::sum));
        }
        PlacedLeg last = h.legs.isEmpty() ? null : h.legs.getLast();
        if (server != null && last != null) {
            // The place reported is the store when there is one, else the last leg's end.
            String dim = h.dest.isPresent() ? h.destDim : last.toDim();
            BlockPos to = h.dest.orElse(last.to());
            // A guild haul goes to the guild's hook when one is installed. Every other arrival
            // goes to the realm's hook.
            if (h.kind == Kind.GUILD && outcomes != null) outcomes.arrived(server, id, Map.copyOf(h.cargo));
            else if (network != null) network.arrived(server, h.kind, dim, to);
        }
        setDirty();
    }

    private void lost(String id, Haul h, @Nullable ServerPlayer robber) {
        // This is the ledger's point on the way, not the beast's position, taken before the party
        // is dismissed.
        BlockPos at = h.pointAt(h.progress);
        dismiss(h);
        hauls.remove(id);
        robberies.add(now());
        Contract c = contracts.get(id);
        if (c != null) contracts.put(id, new Contract(c.player(), c.quest(), c.total(), -2L));
        if (server != null) {
            if (h.kind == Kind.GUILD && outcomes != null) outcomes.lost(server, id, robber, at);
            else if (h.kind != Kind.GUILD && network != null) network.lost(server, h.kind, h.dimAt(h.progress), at);
        }
        setDirty();
    }

    /**
     * The distance along the way of the point nearest {@code pos}, on the current or next leg in the haul's
     * dimension (a position says nothing of a leg beyond a gate).
     */
    private static double nearest(Haul h, BlockPos pos) {
        double run = 0;
        double best = h.progress;
        double bestD = Double.MAX_VALUE;
        int from = h.legAt(h.progress);
        for (int k = 0; k < h.legs.size(); k++) {
            PlacedLeg l = h.legs.get(k);
            int len = Math.max(0, l.blocks());
            // Only the current leg and the next are tried, only those with length, and only in the
            // haul's present dimension. If none qualifies, progress stays as it is.
            if (k >= from && k <= from + 1 && len > 0 && l.fromDim().equals(h.dimAt(h.progress))) {
                double ax = l.from().getX(), az = l.from().getZ();
                double dx = l.to().getX() - ax, dz = l.to().getZ() - az;
                double dd = dx * dx + dz * dz;
                // The position is projected onto the leg across X and Z, and height is ignored.
                // For a leg from (0,0) to (100,0) of 100 blocks, position (30,5) gives t = 0.3,
                // which is 30 blocks into the leg.
                double t = dd <= 0 ? 0 : Math.clamp(((pos.getX() - ax) * dx + (pos.getZ() - az) * dz) / dd, 0.0, 1.0);
                double px = ax + dx * t - pos.getX(), pz = az + dz * t - pos.getZ();
                double d = px * px + pz * pz;
                if (d < bestD) {
                    bestD = d;
                    best = run + t * len;
                }
            }
            run += len;
        }
        return best;
    }

    // ------------------------------------------------------------------ steering

    /** The point a caravan member heads for: a little ahead of its haul on the way. */
    public static Optional<Vec3> steerTarget(Mob mob) {
        CaravanLedger ledger = current;
        String id = mob.getPersistentData().getStringOr(CaravanParty.HAUL, "");
        if (ledger == null || id.isEmpty()) return Optional.empty();
        Haul h = ledger.hauls.get(id);
        if (h == null) return Optional.empty();
        Contract c = ledger.contracts.get(id);
        // A driven haul past its time gives no target while its contract is open, so the party
        // stands.
        if (h.driven && ledger.now() > h.drivenUntil && (c == null || c.delivered() == -1L)) return Optional.empty();
        // The target is 8 blocks ahead, capped at the end of the way.
        BlockPos to = h.pointAt(Math.min(h.total(), h.progress + 8));
        return Optional.of(Vec3.atBottomCenterOf(to));
    }

    /** Whether the entity is the cargo beast its party follows. */
    public static boolean leads(Entity mover) {
        CaravanLedger ledger = current;
        if (ledger == null) return false;
        String id = mover.getUUID().toString();
        for (Haul h : ledger.hauls.values()) if (id.equals(h.mount)) return true;
        // An entity carrying the cargo beast as a passenger also leads.
        for (Entity p : mover.getPassengers()) {
            for (Haul h : ledger.hauls.values()) if (p.getUUID().toString().equals(h.mount)) return true;
        }
        return false;
    }

    /** The navigation speed of a caravan's lead: its pace out of sight. */
    public static double steerSpeed(Mob mover) {
        // PACE * 20 = 1.6 blocks per second.
        return modifierFor(mover, PACE * 20);
    }

    /**
     * The navigation speed modifier that makes {@code mob} walk about {@code blocksPerSecond}:
     * its movement attribute is taken as about a twentieth of its speed in blocks per second.
     */
    public static double modifierFor(Mob mob, double blocksPerSecond) {
        double attr = mob instanceof LivingEntity l && l.getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED)
                ? l.getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.25;
        // A zero or negative attribute falls back to the plain modifier, 1.0.
        if (attr <= 0) return 1.0;
        // With no movement attribute, 0.25 is taken. At 0.25, 1.6 / 5 = 0.32 is raised to 0.4; the
        // result always lies between 0.4 and 2.5.
        return Math.clamp(blocksPerSecond / (attr * 20.0), 0.4, 2.5);
    }

    // ------------------------------------------------------------------ helpers

    private long now() {
        // Before a server is known the time reads 0, so every window is measured from 0.
        return server == null ? 0L : server.overworld().getGameTime();
    }

    private @Nullable Entity find(String uuid) {
        if (server == null || uuid.isEmpty()) return null;
        try {
            return PortalTransit.find(server, UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private @Nullable ServerLevel levelOf(String dim) {
        if (server == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            // An unknown dimension gives null, so a haul there is never embodied but still moves
            // as numbers.
            if (level.dimension().identifier().toString().equals(dim)) return level;
        }
        return null;
    }

    private static boolean near(ServerLevel level, BlockPos at, int reach) {
        for (ServerPlayer p : level.players()) {
            // Spectators do not count. The distance is measured in three dimensions, with the edge
            // included.
            if (!p.isSpectator() && p.blockPosition().distSqr(at) <= (double) reach * reach) return true;
        }
        return false;
    }
}
