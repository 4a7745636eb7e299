package com.syrobex.murimcraft.site;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.realm.HoldingId;
import com.syrobex.murimcraft.village.Footing;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.seat.SeatPlan;
import com.syrobex.murimcraft.village.seat.SectHill;
import com.syrobex.murimcraft.village.seat.SectMountain;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Who lives in the generated sect halls and seats. Each structure start is
 * noted when its chunk loads and given a roster of residents. While no player
 * is near, a resident is only a record (folded: position and health); when
 * one comes close she is stood up as an entity, and folded back when the
 * player leaves. A resident whose entity dies is removed for good.
 */
public final class SiteResidents extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** {@link net.minecraft.world.entity.Entity#getPersistentData} marker: the site key a resident belongs to. */
    public static final String TAG = "murimcraft.site_resident";

    /** Structure path → number of residents the hall keeps. */
    static final Map<String, Integer> HALLS = Map.of(
            "emei", 8, "qingcheng", 8, "kunlun", 8, "longquan", 16,
            "north_sea_ice_palace", 16, "beast_palace", 16, "eastern_sea_palace", 16);

    /** Town sites: the trades their residents are drawn from. */
    static final Map<String, List<VillageProfession>> TOWNS = Map.of(
            "longquan", List.of(VillageProfession.BLACKSMITH, VillageProfession.BLACKSMITH,
                    VillageProfession.MINER, VillageProfession.BLACKSMITH, VillageProfession.MERCHANT,
                    VillageProfession.CARPENTER, VillageProfession.BLACKSMITH, VillageProfession.PORTER,
                    VillageProfession.WEAVER, VillageProfession.BREWER, VillageProfession.BLACKSMITH,
                    VillageProfession.BAKER, VillageProfession.MINER, VillageProfession.SOLDIER,
                    VillageProfession.BLACKSMITH, VillageProfession.TAVERN_KEEPER));

    /** Height above a town's box floor where the floor search starts. */
    static final int TOWN_FLOOR = 40;

    /** The trades of a town site — empty for a path with no roster. */
    public static List<VillageProfession> townRoster(String path) {
        List<VillageProfession> list = TOWNS.get(path);
        // Returns a copy so callers cannot change the roster.
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Half-width of the square around the site centre that new residents are spread over. */
    static final Map<String, Integer> TOWN_HALF = Map.of(
            "longquan", 46, "north_sea_ice_palace", 15, "beast_palace", 15);
    /** Residents a sect seat keeps. */
    static final int SEAT_KEEPS = 24;
    /** Residents stood up per site per second at most. */
    static final int PER_SECOND = 4;
    /** Smallest radius at which a player counts as near a site. */
    static final int MIN_RADIUS = 112;
    /** Seconds a standing resident may be missing from a loaded chunk before she is folded. */
    static final int GHOST_SECONDS = 5;
    /** Health (out of 1000) a folded resident regains per second while nobody is near. */
    static final int HEAL = 2;
    /** Ticks between two regrown residents. */
    static final long REGROW = 24000L;
    /** One in this many hall residents is a senior. */
    private static final int SENIOR = 4;

    /** This site's town roster, or {@code null} when it is not a town. */
    private static @Nullable List<VillageProfession> town(Site s) {
        Identifier id = Identifier.tryParse(s.sect);
        return id == null ? null : TOWNS.get(id.getPath());
    }

    /** One resident. Position is where she was last seen; {@code folded} says
     *  whether she is only a record right now. Health is out of 1000. */
    public record Resident(String id, int health, int x, int y, int z, boolean folded) {
        static final Codec<Resident> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Resident::id),
                Codec.INT.fieldOf("health").forGetter(Resident::health),
                Codec.INT.fieldOf("x").forGetter(Resident::x),
                Codec.INT.fieldOf("y").forGetter(Resident::y),
                Codec.INT.fieldOf("z").forGetter(Resident::z),
                Codec.BOOL.fieldOf("folded").forGetter(Resident::folded))
                .apply(i, Resident::new));

        Resident folded(boolean f) { return new Resident(id, health, x, y, z, f); }
        Resident seen(int hp, BlockPos at) { return new Resident(id, hp, at.getX(), at.getY(), at.getZ(), folded); }
        Resident healed(int by) { return new Resident(id, Math.min(1000, health + by), x, y, z, folded); }
    }

    /** One settlement as found: its sect, the box its start claims, how many
     *  it keeps, and its residents. */
    public static final class Site {
        static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("sect").forGetter(s -> s.sect),
                Codec.INT.listOf().fieldOf("box").forGetter(s -> List.of(
                        s.minX, s.minY, s.minZ, s.maxX, s.maxY, s.maxZ)),
                Codec.INT.fieldOf("keeps").forGetter(s -> s.keeps),
                Codec.LONG.optionalFieldOf("grown", 0L).forGetter(s -> s.grown),
                Resident.CODEC.listOf().optionalFieldOf("people", List.of()).forGetter(s -> List.copyOf(s.people)),
                Codec.BOOL.optionalFieldOf("seat", false).forGetter(s -> s.seat))
                .apply(i, (sect, box, keeps, grown, people, seat) ->
                        new Site(sect, box, keeps, grown, people).seat(seat)));

        public final String sect;
        final int minX, minY, minZ, maxX, maxY, maxZ;
        final int keeps;
        long grown;
        boolean seat;
        final List<Resident> people = new ArrayList<>();

        Site seat(boolean seat) { this.seat = seat; return this; }

        Site(String sect, List<Integer> box, int keeps, long grown, List<Resident> people) {
            this.sect = sect;
            this.minX = box.get(0); this.minY = box.get(1); this.minZ = box.get(2);
            this.maxX = box.get(3); this.maxY = box.get(4); this.maxZ = box.get(5);
            this.keeps = keeps;
            this.grown = grown;
            this.people.addAll(people);
        }

        public int x() { return (minX + maxX) / 2; }
        public int z() { return (minZ + maxZ) / 2; }
        public int keeps() { return keeps; }
        public List<Resident> people() { return List.copyOf(people); }
    }

    public static final Codec<SiteResidents> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Site.CODEC).optionalFieldOf("sites", Map.of())
                    .forGetter(d -> Map.copyOf(d.sites)))
            .apply(i, SiteResidents::new));

    public static final SavedDataType<SiteResidents> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "site_residents"),
                    SiteResidents::new, CODEC);

    private final Map<String, Site> sites = new HashMap<>();
    /** Resident id → seconds in a row her entity was not found although her
     *  chunk could hold it. */
    private static final Map<String, Integer> MISSING = new HashMap<>();
    /** Random columns the floor search tries after the fixed offsets. */
    static final int SEARCH = 64;
    /** How far above its start height the floor search climbs. */
    public static final int RISE = 6;
    /** How many blocks above a found floor a standing spot may be. */
    static final int CLIMB = 3;

    public SiteResidents() {
    }

    private SiteResidents(Map<String, Site> saved) {
        sites.putAll(saved);
    }

    public static SiteResidents get(MinecraftServer server) {
        // Kept in the overworld's storage, the one level whose keys this class builds.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Replace this ledger's sites with a loaded copy's; the instance itself
     *  stays the one the server holds. */
    public void replaceWith(SiteResidents loaded) {
        sites.clear();
        sites.putAll(loaded.sites);
        setDirty();
    }

    public Optional<Site> site(String key) {
        return Optional.ofNullable(sites.get(key));
    }

    /** The site is known and all its residents have died. */
    public boolean abandoned(String key) {
        Site s = sites.get(key);
        return s != null && s.people.isEmpty();
    }
    // ---------------------------------------------------------------- hooks

    public static void register() {
        // Sites are noted from the structure starts of loaded overworld chunks.
        NeoForge.EVENT_BUS.<ChunkEvent.Load>addListener(e -> {
            if (e.getLevel() instanceof ServerLevel level) {
                boolean gametest = level.getServer() instanceof GameTestServer;
                if (!gametest && e.getChunk() instanceof LevelChunk chunk) {
                    onLoaded(level, chunk);
                }
            }
        });

        // Once a second.
        NeoForge.EVENT_BUS.<ServerTickEvent.Post>addListener(e -> {
            // Runs on one tick in twenty; the 17 only places that tick within the second.
            if (e.getServer().getTickCount() % 20 != 17) {
                return;
            }
            tick(e.getServer());
        });

        // A resident whose entity dies leaves the roster for good.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                (LivingDeathEvent e) -> {
            // LOWEST priority lets every other listener cancel the death first. A cancelled death
            // must not remove her from the roster.
            if (e.isCanceled() || !(e.getEntity().level() instanceof ServerLevel level)) {
                return;
            }
            String key = e.getEntity().getPersistentData().getStringOr(TAG, "");
            if (!key.isEmpty()) {
                get(level.getServer()).died(key, e.getEntity().getStringUUID());
            }
        });

        Offscreen.register(new OffscreenSystem() {
            @Override
            public String id() { return "site_residents"; }

            @Override
            public void foldAll(MinecraftServer server) {
                SiteResidents data = get(server);
                // Copies the keys because fold can change the site data while this loop runs.
                for (String key : List.copyOf(data.sites.keySet())) {
                    for (Resident r : data.sites.get(key).people()) {
                        if (!r.folded) {
                            data.fold(server.overworld(), key, r);
                        }
                    }
                }
            }

            @Override
            public void onUnloaded(MinecraftServer server, Entity entity) {
                // An unloading resident is folded with her last health and position.
                String key = entity.getPersistentData().getStringOr(TAG, "");
                if (key.isEmpty()) {
                    return;
                }
                SiteResidents data = get(server);
                Resident r = data.resident(key, entity.getStringUUID());
                if (r == null || r.folded) {
                    return;
                }
                data.put(key, entity instanceof SectVillager mob
                        ? r.seen(health(mob), mob.blockPosition()).folded(true)
                        : r.folded(true));
                MISSING.remove(r.id);
            }

            @Override
            public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
                if (fromDisk && entity.level() == server.overworld()) {
                    // A resident loaded from disk is an orphan unless the roster
                    // still has her standing and no other copy of her exists.
                    String key = entity.getPersistentData().getStringOr(TAG, "");
                    if (key.isEmpty()) {
                        return false;
                    }
                    Resident r = get(server).resident(key, entity.getStringUUID());
                    // Also an orphan when an entity with her UUID is already in the world. A
                    // second copy loaded from disk must not stand next to the live one.
                    return r == null || r.folded || server.overworld().getEntity(entity.getUUID()) != null;
                }
                return false;
            }
        });
    }

    // ----------------------------------------------------------------- found

    /** Notes the murimcraft halls and seats started in this overworld chunk.
     *  Returns the keys of the sites newly noted. */
    public static List<String> onLoaded(ServerLevel level, LevelChunk chunk) {
        // Sites exist only in the overworld. Their keys are built with Level.OVERWORLD, so a start
        // seen in another dimension would get a wrong key.
        if (level.dimension() != Level.OVERWORLD || chunk.getAllStarts().isEmpty()) {
            return List.of();
        }
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        List<String> carved = new ArrayList<>();
        chunk.getAllStarts().forEach((structure, start) -> {
            Identifier id = structures.getKey(structure);
            if ((id == null || !id.getNamespace().equals("murimcraft"))
                    || !(HALLS.containsKey(id.getPath()) || id.getPath().startsWith("seat_"))) {
                return;
            }
            String key = note(level, id.getPath(), start);
            if (key != null) {
                carved.add(key);
            }
        });
        return carved;
    }

    /** The site key of an overworld chunk. */
    public static String key(int chunkX, int chunkZ) {
        return new HoldingId(Level.OVERWORLD.identifier(), chunkX, chunkZ).key();
    }

    /** Records a site for a structure start with a fresh roster. A seat uses
     *  the start's whole box, a hall its first piece's box. */
    private static String note(ServerLevel level, String hall, StructureStart start) {
        if (!start.isValid() || start.getPieces().isEmpty()) {
            return null;
        }
        SiteResidents data = get(level.getServer());
        String key = key(start.getChunkPos().x(), start.getChunkPos().z());
        // Chunks load many times, so a start already keyed keeps its roster and is not given a new
        // one.
        if (data.sites.containsKey(key)) {
            return null; // already noted
        }
        boolean seat = hall.startsWith("seat_");
        BoundingBox box = seat ? start.getBoundingBox() : start.getPieces().get(0).getBoundingBox();
        // Any path here that is not "seat_" was checked against HALLS in onLoaded, so this
        // unboxing finds a value.
        int keeps = seat ? SEAT_KEEPS : HALLS.get(hall);
        Site site = new Site("murimcraft:" + (seat ? hall.substring("seat_".length()) : hall),
                List.of(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()),
                keeps, level.getGameTime(), List.of()).seat(seat);
        for (int i = 0; i < keeps; i++) {
            site.people.add(fresh(site, key, i));
        }
        data.sites.put(key, site);
        data.setDirty();
        PerfLog.log("Site residents: {} hall at {},{} keeps {} people", hall, site.x(), site.z(), keeps);
        return key;
    }

    /** A new folded resident at full health. Her spot is derived from the
     *  site key and index, kept 3 blocks inside the box. */
    private static Resident fresh(Site s, String key, int index) {
        // The key's hash fills the high 32 bits and the index the low bits, so each index gives a
        // different but repeatable spot for the same site; only the UUID is random.
        long mixed = HashCommon.murmurHash3(((long) key.hashCode() << 32) ^ index);
        // Folds the 64-bit hash to 32 bits. The X offset uses its low bits and the Z offset uses h
        // >>> 11, so the two axes draw on partly different bits.
        int h = (int) mixed ^ (int) (mixed >>> 32);
        Identifier id = Identifier.tryParse(s.sect);
        Integer half = id == null ? null : TOWN_HALF.get(id.getPath());
        if (half != null) {
            // Spread over the square around the site centre.
            int x = s.x() - half + Math.floorMod(h, 2 * half + 1);
            int z = s.z() - half + Math.floorMod(h >>> 11, 2 * half + 1);
            return new Resident(UUID.randomUUID().toString(), 1000, x, s.minY, z, true);
        }
        // The span leaves CLIMB blocks on each side, and at least 1 so floorMod never divides by
        // zero. A 10-wide box gives span 4, so x runs from minX+3 to minX+6.
        int spanX = Math.max(1, (s.maxX - s.minX) - CLIMB * 2);
        int spanZ = Math.max(1, (s.maxZ - s.minZ) - CLIMB * 2);
        int x = s.minX + CLIMB + Math.floorMod(h, spanX);
        int z = s.minZ + CLIMB + Math.floorMod(h >>> 11, spanZ);
        return new Resident(UUID.randomUUID().toString(), 1000, x, s.minY, z, true);
    }

    /** Writes a site for the given box with one folded resident per spot,
     *  replacing any site under the same key. Returns the key. */
    public static String stageForCapture(ServerLevel level, String hall, BoundingBox box,
            List<BlockPos> spots) {
        SiteResidents data = get(level.getServer());
        // The box centre is (min+max)/2, and >>4 turns that block into a chunk, which together is
        // >>5. This is the key of the chunk holding the box centre.
        String key = key((box.minX() + box.maxX()) >> 5, (box.minZ() + box.maxZ()) >> 5);
        forgetForTest(level.getServer(), key);
        Site site = new Site("murimcraft:" + hall,
                List.of(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()),
                spots.size(), level.getGameTime(), List.of());
        for (BlockPos p : spots) {
            site.people.add(new Resident(UUID.randomUUID().toString(), 1000, p.getX(), p.getY(), p.getZ(), true));
        }
        data.sites.put(key, site);
        data.setDirty();
        return key;
    }

    // ------------------------------------------------------------------ tick

    static void tick(MinecraftServer server) {
        SiteResidents data = get(server);
        if (data.sites.isEmpty()) {
            return;
        }
        ServerLevel ow = server.overworld();
        // Standing residents still need folding even when no player is online, so the tick only
        // returns early when no site has a standing resident.
        boolean anyReal = data.sites.values().stream()
                .anyMatch(s -> s.people.stream().anyMatch(r -> !r.folded));
        if (ow.players().isEmpty() && !anyReal) {
            return; // nobody to stand up, nobody to fold
        }
        int radius = Math.max(MIN_RADIUS, Offscreen.sightRadius(server));
        for (String key : List.copyOf(data.sites.keySet())) {
            data.second(ow, key, radius);
        }
    }

    /** Runs one site's second directly. */
    public static void secondForTest(MinecraftServer server, String key) {
        get(server).second(server.overworld(), key, Math.max(MIN_RADIUS, Offscreen.sightRadius(server)));
    }

    /** Removes a site and discards any of its residents' entities. */
    public static void forgetForTest(MinecraftServer server, String key) {
        SiteResidents data = get(server);
        Site s = data.sites.remove(key);
        if (s == null) {
            return;
        }
        for (Resident r : s.people) {
            Entity e = entity(server.overworld(), r.id);
            if (e != null) {
                e.discard();
            }
        }
        data.setDirty();
    }

    void second(ServerLevel ow, String key, int radius) {
        Site s = sites.get(key);
        if (s == null) {
            return;
        }
        boolean real = s.people.stream().anyMatch(r -> !r.folded);
        // Passes whether any resident stands, which can change how Offscreen judges nearness.
        boolean near = Offscreen.near(ow, new BlockPos(s.x(), ow.getSeaLevel(), s.z()), radius, real);

        // Loops over a copy because put replaces entries in s.people.
        for (Resident r : List.copyOf(s.people)) {
            if (r.folded) {
                // Heals only while nobody is near. It adds 2 per second, so going from 0 to full
                // takes about 500 seconds.
                if (!near && r.health < 1000) {
                    put(key, r.healed(2));
                }
                continue;
            }
            Entity e = entity(ow, r.id);
            if (e instanceof SectVillager mob && mob.isAlive()) {
                MISSING.remove(r.id);
                Resident seen = r.seen(health(mob), place(mob, r));
                put(key, seen);
                if (!near) {
                    fold(ow, key, seen);
                }
                continue;
            }
            // A standing resident with no entity: wait a few seconds while her
            // chunk can hold her, then fold her.
            if (Offscreen.embodiable(ow, r.x, r.z) && MISSING.merge(r.id, 1, Integer::sum) < GHOST_SECONDS) {
                continue;
            }
            MISSING.remove(r.id);
            put(key, r.folded(true));
        }

        if (!near) {
            regrow(ow, key, s);
            return;
        }
        // Stand folded residents up, a few per second.
        if (!Offscreen.embodiable(ow, s.x(), s.z())) {
            return;
        }
        // Stands at most PER_SECOND residents per site per second.
        int budget = PER_SECOND;
        for (Resident r : List.copyOf(s.people)) {
            if (budget <= 0) {
                return;
            }
            if (r.folded && Offscreen.embodiable(ow, r.x, r.z)
                    && stand(ow, key, s, r)) {
                budget--;
            }
        }
    }

    /** While nobody is near, a site that has lost some (but not all) of its
     *  residents gains one back per {@link #REGROW} ticks. */
    private void regrow(ServerLevel ow, String key, Site s) {
        long now = ow.getGameTime();
        // A site with no residents left never regrows, so abandoned stays true. A full site only
        // moves its clock forward.
        if (!s.people.isEmpty() && s.people.size() < s.keeps) {
            if (now - s.grown < REGROW) {
                return;
            }
            s.grown = now;
            // Adds now/REGROW to the index so a regrown resident is not given the same derived
            // spot as an earlier one with the same roster size.
            s.people.add(fresh(s, key, s.people.size() + (int) (now / REGROW)));
            setDirty();
            return;
        }
        // Resetting the clock while full or empty means a later loss waits a full REGROW before
        // anyone regrows.
        s.grown = now;
    }

    /** Spawns a folded resident as an entity on a floor near her spot. */
    private boolean stand(ServerLevel ow, String key, Site s, Resident r) {
        UUID uuid = parse(r.id);
        if (uuid == null) {
            return false;
        }
        BlockPos at = floor(ow, s, r.x, r.z, r.y);
        if (at == null) {
            return false;
        }
        // A leftover entity with her UUID would block the new one.
        Entity stale = ow.getEntity(uuid);
        if (stale != null) {
            stale.discard();
        }
        List<VillageProfession> town = town(s);
        SectVillager mob = (SectVillager) ((EntityType<?>) (town != null ? MurimVillages.VILLAGER : MurimVillages.WARRIOR)
                .get()).create(ow, EntitySpawnReason.EVENT);
        if (mob == null) {
            return false;
        }
        // Reuses the roster id as the entity UUID. This is how the tick, the fold and the death
        // hooks find her again.
        mob.setUUID(uuid);
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, Math.floorMod(r.id.hashCode(), 360), 0.0F);
        Identifier sect = Identifier.tryParse(s.sect);
        if (sect != null) {
            mob.setSect(sect);
        }
        mob.finalizeSpawn(ow, ow.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        // Town residents are never seniors. About one in SENIOR hall residents is one, chosen by
        // the id hash so the same resident always gets the same rank.
        boolean senior = town == null && Math.floorMod(r.id.hashCode(), SENIOR) == 0;
        if (town != null) {
            mob.setProfession(town.get(Math.floorMod(r.id.hashCode(), town.size())));
            mob.setRank("");
            MobCultivation.apply(mob, new MobRealm(Math.floorMod(r.id.hashCode() >>> 5, 3) == 0 ? 1 : 0, false));
        } else {
            mob.setProfession(VillageProfession.MARTIAL_ARTIST);
            if (!senior) {
                mob.setRank("");
            }
            MobCultivation.apply(mob, new MobRealm(senior ? 4 : 2, false));
        }
        // Turns her stored health out of 1000 back into the mob's scale, with at least 1. For
        // example, 500 with max 20 gives 10.
        mob.setHealth(Math.max(1.0F, mob.getMaxHealth() * r.health / 1000.0F));
        mob.getPersistentData().putString(TAG, key);
        mob.setPersistenceRequired();
        mob.setHomeTo(new BlockPos(s.x(), at.getY(), s.z()),
                Math.max(12, Math.max(s.maxX - s.minX, s.maxZ - s.minZ) / 2));
        // If the level does not take her, she stays folded and keeps her old record.
        if (!ow.addFreshEntity(mob)) {
            return false;
        }
        put(key, new Resident(r.id, r.health, at.getX(), at.getY(), at.getZ(), false));
        MISSING.remove(r.id);
        return true;
    }

    /** A floor to stand a resident on: her last spot if it still holds, else
     *  a few fixed offsets around it, else random columns in the box. A
     *  settled footing wins; failing that, the first plain floor found. */
    static BlockPos floor(ServerLevel ow, Site s, int x, int z, int lastY) {
        // lastY equal to minY marks a fresh resident who has never stood. Her old spot is reused
        // only if the column still gives that same height.
        if (lastY > s.minY && Offscreen.loaded(ow, x, z)) {
            BlockPos spot = column(ow, s, x, z);
            if (spot != null && spot.getY() == lastY) {
                return spot;
            }
        }
        BlockPos plain = null;
        int[][] tries = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {4, 4}, {-4, -4}, {4, -4}, {-4, 4}};
        for (int[] d : tries) {
            // Clamps the try to one block inside the box on each side.
            int cx = Math.clamp(x + d[0], s.minX + 1, s.maxX - 1);
            int cz = Math.clamp(z + d[1], s.minZ + 1, s.maxZ - 1);
            if (Offscreen.loaded(ow, cx, cz)) {
                BlockPos p = column(ow, s, cx, cz);
                if (p != null) {
                    if (Footing.settled(ow, p)) {
                        return p;
                    }
                    if (plain == null) {
                        plain = p;
                    }
                }
            }
        }
        // The seed depends only on the spot, so the same resident at the same spot searches the
        // same random columns each time.
        long seed = ((long) x << 32) ^ (z & 0xffffffffL);
        int spanX = Math.max(1, s.maxX - s.minX - 1);
        int spanZ = Math.max(1, s.maxZ - s.minZ - 1);
        for (int i = 0; i < SEARCH; i++) {
            long h = HashCommon.murmurHash3(seed + i);
            // Columns stay within minX+1 .. maxX-1. The span is at least 1, so floorMod never
            // divides by zero.
            int cx = s.minX + 1 + (int) Math.floorMod(h, (long) spanX);
            int cz = s.minZ + 1 + (int) Math.floorMod(h >>> 32, (long) spanZ);
            if (Offscreen.loaded(ow, cx, cz)) {
                BlockPos p = column(ow, s, cx, cz);
                if (p != null) {
                    if (Footing.settled(ow, p)) {
                        return p;
                    }
                    if (plain == null) {
                        plain = p;
                    }
                }
            }
        }
        return plain;
    }

    /** The standing spot in one column of a site. Towns search from their
     *  street floor, seats from the seat plan's or hill's height. */
    private static BlockPos column(ServerLevel ow, Site s, int x, int z) {
        int y0 = town(s) != null ? s.minY + TOWN_FLOOR : s.minY + 1;
        if (s.seat) {
            Identifier id = Identifier.tryParse(s.sect);
            int i = id == null ? -1 : SectSeatSites.index(id.getPath());
            // Returns null before reading lv[i] when the seat's path has no index.
            int[][] lv = i < 0 ? null : SectMountain.levels(ow.getSeed(), ow.getChunkSource().randomState());
            if (lv == null) {
                return null;
            }
            int[] c = SectSeatSites.positions(ow.getSeed())[i];
            SeatPlan plan = SeatPlan.of(i);
            SeatPlan.Module m = plan.at(x - c[0], z - c[1]);
            // Inside a plan module, its height is used; outside one, the hill's lift. MIN_VALUE
            // means no height is known at this column.
            int lift = m != null ? m.y() : SectHill.lift(ow.getSeed(), i, lv[i][0], lv[i][1], x - c[0], z - c[1]);
            if (lift == Integer.MIN_VALUE) {
                return null;
            }
            y0 = lv[i][0] + lift + 1;
        }
        // Passes y1 of at least y0, so the search can run even when y0 is above the box top.
        return spot(ow, x, z, y0, Math.max(y0, s.maxY), RISE);
    }

    /** The first solid floor at or above {@code y0} (at most {@code rise}
     *  up, never past {@code y1}), then a standable spot up to {@link #CLIMB}
     *  blocks above it that is near the start height or under cover. */
    public static BlockPos spot(Level ow, int x, int z, int y0, int y1, int rise) {
        int y = y0;
        // Stops at y1 or at rise blocks above y0, whichever comes first.
        while (y <= y1 && y <= y0 + rise) {
            BlockPos feet = new BlockPos(x, y, z);
            // Skips a height unless there is a solid block below and no block in the feet space.
            if (ow.getBlockState(feet.below()).getCollisionShape(ow, feet.below()).isEmpty()
                    || !ow.getBlockState(feet).getCollisionShape(ow, feet).isEmpty()) {
                y++;
                continue;
            }
            for (int k = 0; k <= CLIMB && y + k <= y1; k++) {
                BlockPos p = feet.above(k);
                // Above y0+2, a spot counts only if it is under cover, which keeps her from being
                // set on a roof.
                if ((p.getY() <= y0 + 2 || !ow.canSeeSky(p)) && standable(ow, p)) {
                    return p;
                }
            }
            // Only the first floor found is tried. If no spot above it works, the column gives up.
            return null;
        }
        return null;
    }

    private static boolean standable(Level ow, BlockPos feet) {
        return Footing.standable(ow, feet);
    }

    /** Where a standing resident is now: her block when on dry ground, else
     *  her last recorded spot. */
    private static BlockPos place(SectVillager mob, Resident r) {
        // When she is in the air or in water, her last record is kept so that fold does not save a
        // spot she cannot stand on.
        return mob.onGround() && !mob.isInWater() ? mob.getOnPos().above() : new BlockPos(r.x, r.y, r.z);
    }

    /** Records a standing resident's health and spot, removes her entity and
     *  marks her folded. */
    private void fold(ServerLevel ow, String key, Resident r) {
        Entity e = entity(ow, r.id);
        // A dead or missing entity leaves the record as it was, apart from the folded flag.
        Resident seen = e instanceof SectVillager mob && mob.isAlive() ? r.seen(health(mob), place(mob, r)) : r;
        if (e != null) {
            e.discard();
        }
        put(key, seen.folded(true));
        MISSING.remove(r.id);
    }

    void died(String key, String id) {
        Site s = sites.get(key);
        if (s != null && s.people.removeIf(r -> r.id.equals(id))) {
            MISSING.remove(id);
            setDirty();
            if (s.people.isEmpty()) {
                LOGGER.info("Site residents: the {} hall at {},{} stands abandoned", s.sect, s.x(), s.z());
            }
        }
    }

    Resident resident(String key, String id) {
        Site s = sites.get(key);
        if (s == null) {
            return null;
        }
        for (Resident r : s.people) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** Replaces the resident with the same id, marking the data dirty only on change. */
    private void put(String key, Resident r) {
        Site s = sites.get(key);
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.people.size(); i++) {
            if (s.people.get(i).id.equals(r.id)) {
                // Records compare by value, so rewriting an unchanged resident every second does
                // not mark the data dirty.
                if (!s.people.get(i).equals(r)) {
                    s.people.set(i, r);
                    setDirty();
                }
                return;
            }
        }
    }

    /** The mob's health out of 1000, at least 1. */
    static int health(SectVillager mob) {
        // A max health of 0 would divide by zero, so it counts as full health. Otherwise the value
        // is clamped to 1..1000, so a living mob is never saved at 0.
        return mob.getMaxHealth() <= 0.0F ? 1000
                : Math.clamp(Math.round(1000.0 * mob.getHealth() / mob.getMaxHealth()), 1, 1000);
    }

    private static Entity entity(ServerLevel level, String id) {
        UUID uuid = parse(id);
        return uuid == null ? null : level.getEntity(uuid);
    }

    private static UUID parse(String id) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
