/*
 * Keeps one world seed's town, palace and large-city placements in static concurrent maps shared
 * by the whole process, and mirrors them into an overworld SavedData for persistence. On level
 * load, attach reads the saved instance and wipes it if the format version, seed or mod version
 * differs. It then rebuilds the static maps and restores the verdict and orthodox stores from the
 * saved data. Lookups and remember calls act only when the caller's seed equals the attached seed.
 * On level save or server stop, flush compares a count-based stamp with the last saved one and, if
 * it changed, absorb copies the static state into the SavedData fields; the nested records and
 * Snapshot define the NBT layout through Mojang codecs, copying arrays both ways.
 */
package com.syrobex.murimcraft.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.strategy.SiteVerdicts;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CitySite;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.village.town.OrthodoxSettlements;
import com.syrobex.murimcraft.village.town.TownLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 정착지·궁전·큰도시 배치 결과를 씨앗별로 메모리에 캐시하고, 오버월드 SavedData
 * ({@code murimcraft:placement_cache})로 저장·복원한다. 씨앗·형식 버전·모드 버전이 달라지면 비운다.
 */
public final class PlacementCache extends SavedData {

    /** 저장 형식 버전 — 다르면 {@link #attach}가 캐시를 비운다. */
    public static final int VERSION = 6;

    /** 정수 배열 코덱. */
    private static final Codec<int[]> INTS = Codec.INT_STREAM.xmap(IntStream::toArray, Arrays::stream);

    /** 정수 배열 목록 코덱. */
    private static final Codec<List<int[]>> ROWS = INTS.listOf();

    /** 긴 정수 배열 코덱. */
    private static final Codec<long[]> LONGS = Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream);

    /** 저장된 집합 하나의 판정(stand/fail). */
    private record SavedVerdicts(String set, long[] stand, long[] fail) {
        /**
         * All three keys are required here, unlike most Snapshot keys, which fall back to
         * defaults.
         */
        static final Codec<SavedVerdicts> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("set").forGetter(SavedVerdicts::set),
                LONGS.fieldOf("stand").forGetter(SavedVerdicts::stand),
                LONGS.fieldOf("fail").forGetter(SavedVerdicts::fail))
                .apply(i, SavedVerdicts::new));
    }

    /** 저장된 경사로 하나. */
    private record SavedRamp(int gate, int[] tops) {
        /**
         * Both the gate and the tops keys are required for each ramp.
         */
        static final Codec<SavedRamp> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("gate").forGetter(SavedRamp::gate),
                INTS.fieldOf("tops").forGetter(SavedRamp::tops))
                .apply(i, SavedRamp::new));

        /**
         * Clones tops so the saved record does not share its array with the live ramp.
         */
        static SavedRamp from(CityLayout.Ramp r) {
            return new SavedRamp(r.gate(), r.tops().clone());
        }

        /**
         * Clones again so each rebuilt ramp owns its own array, independent of the decoded record.
         */
        CityLayout.Ramp toRamp() {
            return new CityLayout.Ramp(gate, tops.clone());
        }
    }

    /** 저장된 큰도시 하나. 반경과 선택은 불러올 때 씨앗으로 다시 계산한다. */
    private record SavedCity(int sector, int centreX, int centreZ, int chunkX, int chunkZ,
                             int originX, int originZ,
                             int[] floors, int[] lots, List<SavedRamp> ramps, int grade) {
        /**
         * The lots key defaults to an empty array and grade to -1 when missing, so saves written
         * without them still decode; every other key is required.
         */
        static final Codec<SavedCity> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("sector").forGetter(SavedCity::sector),
                Codec.INT.fieldOf("cx").forGetter(SavedCity::centreX),
                Codec.INT.fieldOf("cz").forGetter(SavedCity::centreZ),
                Codec.INT.fieldOf("chunk_x").forGetter(SavedCity::chunkX),
                Codec.INT.fieldOf("chunk_z").forGetter(SavedCity::chunkZ),
                Codec.INT.fieldOf("origin_x").forGetter(SavedCity::originX),
                Codec.INT.fieldOf("origin_z").forGetter(SavedCity::originZ),
                INTS.fieldOf("floors").forGetter(SavedCity::floors),
                INTS.optionalFieldOf("lots", new int[0]).forGetter(SavedCity::lots),
                SavedRamp.CODEC.listOf().fieldOf("ramps").forGetter(SavedCity::ramps),
                Codec.INT.optionalFieldOf("grade", -1).forGetter(SavedCity::grade))
                .apply(i, SavedCity::new));

        /**
         * Flattens a site: the chunk becomes two ints, the plan's arrays are cloned, ramps are
         * converted, and only the selection's grade is kept; radius and the rest of the selection
         * are dropped.
         */
        static SavedCity from(CitySites.Site s) {
            CityLayout.Plan p = s.plan();
            return new SavedCity(s.sector(), s.centreX(), s.centreZ(),
                    s.chunk().x(), s.chunk().z(),
                    p.originX(), p.originZ(),
                    p.floors().clone(), p.lots().clone(), p.ramps().stream().map(SavedRamp::from).toList(),
                    s.selection().grade());
        }

        /**
         * The seed is needed because the plan's radius and the CitySite selection are recomputed
         * from the seed and centre, so decoding under another seed would yield different values;
         * attach avoids this by wiping data whose seed differs.
         */
        CitySites.Site toSite(long seed) {
            CityLayout.Plan p = new CityLayout.Plan(originX, originZ, floors.clone(),
                    ramps.stream().map(SavedRamp::toRamp).toList(), lots.clone(),
                    CitySites.radius(seed, centreX, centreZ));
            // The stored grade, or -1 when it was absent on disk, is handed to CitySite.of
            // together with the seed and centre.
            return new CitySites.Site(sector, centreX, centreZ, new ChunkPos(chunkX, chunkZ), p,
                    CitySite.of(seed, centreX, centreZ, grade));
        }
    }

    /** 저장된 정착지 하나(청크 좌표와 배치). */
    private record SavedTown(int cx, int cz,
                             int originX, int originZ, int floor, int rotation, boolean cold,
                             List<int[]> ground, int[] floors, List<int[]> decks, int[] exits,
                             int columns, int grid) {
        /**
         * Only grid is optional, defaulting to 0; all other town keys must be present.
         */
        static final Codec<SavedTown> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("cx").forGetter(SavedTown::cx),
                Codec.INT.fieldOf("cz").forGetter(SavedTown::cz),
                Codec.INT.fieldOf("origin_x").forGetter(SavedTown::originX),
                Codec.INT.fieldOf("origin_z").forGetter(SavedTown::originZ),
                Codec.INT.fieldOf("floor").forGetter(SavedTown::floor),
                Codec.INT.fieldOf("rotation").forGetter(SavedTown::rotation),
                Codec.BOOL.fieldOf("cold").forGetter(SavedTown::cold),
                ROWS.fieldOf("ground").forGetter(SavedTown::ground),
                INTS.fieldOf("floors").forGetter(SavedTown::floors),
                ROWS.fieldOf("decks").forGetter(SavedTown::decks),
                INTS.fieldOf("exits").forGetter(SavedTown::exits),
                Codec.INT.fieldOf("columns").forGetter(SavedTown::columns),
                Codec.INT.optionalFieldOf("grid", 0).forGetter(SavedTown::grid))
                .apply(i, SavedTown::new));

        /**
         * Unpacks the packed chunk key into x and z so the record holds plain ints; fromSnapshot
         * packs them again to rebuild the map key. Row lists are deep-copied and flat arrays
         * cloned.
         */
        static SavedTown from(long chunk, TownLayout.Plan p) {
            ChunkPos pos = ChunkPos.unpack(chunk);
            return new SavedTown(pos.x(), pos.z(),
                    p.originX(), p.originZ(), p.floor(), p.rotation(), p.cold(),
                    copyRows(p.ground()), p.floors().clone(), copyRows(p.decks()), p.exits().clone(),
                    p.columns(), p.grid());
        }

        TownLayout.Plan toPlan() {
            // 배열을 다시 복사한다 — 반환된 배치가 저장 데이터의 배열을 공유하지 않게.
            return new TownLayout.Plan(originX, originZ, floor, rotation, cold,
                    copyRows(ground), floors.clone(), copyRows(decks), exits.clone(),
                    columns, grid);
        }
    }

    /** 저장된 궁전 하나(청크 좌표와 배치). */
    private record SavedPalace(int cx, int cz,
                               int centreX, int centreZ, int rotation, int floor, int foot, int[] tops) {
        /**
         * Every palace key is required; there is no default for any of them.
         */
        static final Codec<SavedPalace> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("cx").forGetter(SavedPalace::cx),
                Codec.INT.fieldOf("cz").forGetter(SavedPalace::cz),
                Codec.INT.fieldOf("centre_x").forGetter(SavedPalace::centreX),
                Codec.INT.fieldOf("centre_z").forGetter(SavedPalace::centreZ),
                Codec.INT.fieldOf("rotation").forGetter(SavedPalace::rotation),
                Codec.INT.fieldOf("floor").forGetter(SavedPalace::floor),
                Codec.INT.fieldOf("foot").forGetter(SavedPalace::foot),
                INTS.fieldOf("tops").forGetter(SavedPalace::tops))
                .apply(i, SavedPalace::new));

        /**
         * Same packing scheme as SavedTown.from; tops is cloned so later edits to the live plan do
         * not reach the saved record.
         */
        static SavedPalace from(long chunk, PalaceLayout.Plan p) {
            ChunkPos pos = ChunkPos.unpack(chunk);
            return new SavedPalace(pos.x(), pos.z(),
                    p.centreX(), p.centreZ(), p.rotation(), p.floor(), p.foot(), p.tops().clone());
        }

        /**
         * Clones tops so the returned plan and the stored record never share an array.
         */
        PalaceLayout.Plan toPlan() {
            return new PalaceLayout.Plan(centreX, centreZ, rotation, floor, foot, tops.clone());
        }
    }

    /** 디스크 형식 전체를 한 레코드로 묶는다. */
    private record Snapshot(int version, long seed, boolean citiesKnown,
                            List<SavedCity> cities,
                            List<Long> absentTowns, List<SavedTown> towns, List<SavedPalace> palaces,
                            String mod, List<SavedVerdicts> verdicts, List<long[]> orthodox) {
        /**
         * Only version and seed are required; every other key falls back to false, an empty list
         * or an empty string, so a partial save still decodes and attach then decides whether to
         * keep it.
         */
        static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("version").forGetter(Snapshot::version),
                Codec.LONG.fieldOf("seed").forGetter(Snapshot::seed),
                Codec.BOOL.optionalFieldOf("cities_known", false).forGetter(Snapshot::citiesKnown),
                SavedCity.CODEC.listOf().optionalFieldOf("cities", List.of()).forGetter(Snapshot::cities),
                Codec.LONG.listOf().optionalFieldOf("absent_towns", List.of()).forGetter(Snapshot::absentTowns),
                SavedTown.CODEC.listOf().optionalFieldOf("towns", List.of()).forGetter(Snapshot::towns),
                SavedPalace.CODEC.listOf().optionalFieldOf("palaces", List.of()).forGetter(Snapshot::palaces),
                Codec.STRING.optionalFieldOf("mod", "").forGetter(Snapshot::mod),
                SavedVerdicts.CODEC.listOf().optionalFieldOf("verdicts", List.of()).forGetter(Snapshot::verdicts),
                LONGS.listOf().optionalFieldOf("orthodox", List.of()).forGetter(Snapshot::orthodox))
                .apply(i, Snapshot::new));
    }

    /**
     * The SavedData's disk form is exactly the Snapshot layout, converted through fromSnapshot and
     * toSnapshot.
     */
    public static final Codec<PlacementCache> CODEC = Snapshot.CODEC.xmap(PlacementCache::fromSnapshot, PlacementCache::toSnapshot);
    /**
     * PlacementCache::new supplies a fresh instance when nothing is stored; its version is 0,
     * which never equals VERSION, so the first attach always resets and marks it dirty.
     */
    public static final SavedDataType<PlacementCache> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "placement_cache"),
            PlacementCache::new, CODEC);

    /** 청크(packed) → 정착지. 빈 Optional = 본 청크에 정착지가 없음. */
    private static final ConcurrentHashMap<Long, Optional<TownLayout.Plan>> TOWNS = new ConcurrentHashMap<>();
    /**
     * Packed chunk to palace plan. Unlike TOWNS there is no negative entry: a missing key just
     * means not yet known, and null plans are never stored.
     */
    private static final ConcurrentHashMap<Long, PalaceLayout.Plan> PALACES = new ConcurrentHashMap<>();

    /** 알려진 큰도시 목록. */
    private static volatile List<CitySites.Site> CITIES = List.of();
    /** 큰도시 목록이 확정되었는가(빈 목록이어도). */
    private static volatile boolean citiesKnown;

    /** 메모리 캐시가 어느 씨앗의 것인지(없으면 이 값). */
    private static volatile long memSeed = Long.MIN_VALUE;
    /** 붙은 오버월드의 생성기. */
    private static volatile ChunkGenerator generator;
    /** 붙은 오버월드. */
    private static volatile ServerLevel current;

    /** 마지막으로 저장한 내용의 지문. 같은 지문이면 저장을 건너뛴다. */
    private static volatile long savedStamp = Long.MIN_VALUE;

    /**
     * 0 in a new instance; compared against VERSION (6) in attach.
     */
    private int version;
    /**
     * Compared with the level seed in attach; absorb sets it from memSeed.
     */
    private long seed;
    /** 저장된 큰도시 목록이 확정된 것인가. */
    private boolean citiesKnownField;
    /**
     * absorb replaces this only while citiesKnown is true; otherwise the previously loaded list
     * stays.
     */
    private List<SavedCity> cities = List.of();
    /** 정착지가 없다고 확인된 청크(packed). */
    private final Set<Long> absentTowns = new HashSet<>();
    /**
     * Keyed by packed chunk. fromSnapshot removes a key from absentTowns when a town has it, and
     * absorb fills both from TOWNS entries that are either empty or present, so a key is never in
     * both.
     */
    private final Map<Long, SavedTown> towns = new HashMap<>();
    /**
     * Keyed by packed chunk, rebuilt from PALACES by each absorb.
     */
    private final Map<Long, SavedPalace> palaces = new HashMap<>();
    /** 저장한 모드 버전 — 다르면 {@link #attach}가 판정 기록까지 모두 비운다. */
    private String mod = "";
    /** 집합별 판정 기록. */
    private List<SavedVerdicts> verdicts = List.of();
    /** {@link OrthodoxSettlements}의 스냅샷. */
    private List<long[]> orthodox = List.of();

    /** 이벤트를 건다 — 로드 시 오버월드를 붙이고, 저장·서버 정지 시 쓰고, 언로드 시 놓는다. */
    public static void register() {
        // Only a server-side overworld with a noise generator is attached; any other level leaves
        // the static state untouched.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Load e) -> {
            if (e.getLevel() instanceof ServerLevel sl && attachable(sl)) attach(sl);
        });
        // Fires for every server level; flush itself returns early for any level other than the
        // attached one.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Save e) -> {
            if (e.getLevel() instanceof ServerLevel sl) flush(sl);
        });
        // Flushes the overworld at shutdown; the same guards in flush apply, so nothing is written
        // unless it is attached and changed.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> flush(e.getServer().overworld()));
        // detach ignores levels other than the attached one.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel sl) detach(sl);
        });
    }

    /** 노이즈 생성기를 쓰는 오버월드에만 붙는다. */
    static boolean attachable(ServerLevel level) {
        // An overworld with any other generator type stays unattached, so flush and detach then
        // ignore it.
        return level.dimension() == Level.OVERWORLD
                && level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator;
    }

    /** 이 모드 버전(모드 목록이 없으면 빈 문자열). */
    static String modVersion() {
        // Also empty when no container with the mod id is found, so both cases compare the same
        // way in attach.
        return ModList.get() == null
                ? ""
                : ModList.get().getModContainerById("murimcraft")
                        .map(c -> c.getModInfo().getVersion().toString()).orElse("");
    }

    /** 캐시 내용의 대략적인 지문. 달라졌을 때만 저장한다. */
    private static long stamp() {
        // Built only from counts. Example: 10 town entries, 2 palaces, cities known, 3 learned
        // verdicts and no orthodox entries give 10 + 62 + 2^40 + 3·2^20; adding one town changes
        // the sum to 11 + ….
        return TOWNS.size()
                + 31L * PALACES.size()
                + (citiesKnown ? 1L << 40 : 0)
                + ((long) SiteVerdicts.learned() << 20)
                + ((long) OrthodoxSettlements.learned() << 50);
    }

    public static PlacementCache get(ServerLevel level) {
        // Returns the stored instance for TYPE, decoding it from disk or creating it with the
        // no-arg constructor.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public static ChunkGenerator generator() {
        // null before the first attach and after the attached level unloads.
        return generator;
    }

    /** 오버월드가 올라오면 저장된 캐시를 메모리로 복원한다. */
    public static void attach(ServerLevel level) {
        PlacementCache data = get(level);
        // 형식 버전·씨앗·모드 버전 중 하나라도 다르면 비운다.
        String mod = modVersion();
        // Example: a freshly created instance has version 0, so it is always reset here. A world
        // loaded with a different seed or mod build is reset the same way.
        if (data.version != VERSION || data.seed != level.getSeed() || !data.mod.equals(mod)) {
            data.version = VERSION;
            data.seed = level.getSeed();
            data.mod = mod;
            // Learned verdicts and orthodox data are dropped too, so a mod version change discards
            // everything, not just placements.
            data.verdicts = List.of();
            data.orthodox = List.of();
            data.citiesKnownField = false;
            data.cities = List.of();
            data.absentTowns.clear();
            data.towns.clear();
            data.palaces.clear();
            // Marks the reset data for writing even if nothing new is learned afterwards.
            data.setDirty();
        }
        // From here on, remember and lookup calls are accepted only for this seed.
        memSeed = data.seed;
        citiesKnown = data.citiesKnownField;
        // Each saved city is rebuilt with the stored seed, recomputing radius and selection.
        CITIES = data.cities.stream().map(c -> c.toSite(data.seed)).toList();
        // Cleared first so entries from an earlier attached world do not survive. Absence markers
        // go in before real plans, so a plan would win for any key present in both.
        TOWNS.clear();
        for (Long c : data.absentTowns) TOWNS.put(c, Optional.empty());
        for (var e : data.towns.entrySet()) TOWNS.put(e.getKey(), Optional.of(e.getValue().toPlan()));
        PALACES.clear();
        for (var e : data.palaces.entrySet()) PALACES.put(e.getKey(), e.getValue().toPlan());
        // generator and current are set after the maps are filled.
        generator = level.getChunkSource().getGenerator();
        current = level;
        // 확정된 큰도시 목록(빈 목록 포함)을 설치한다.
        if (citiesKnown) com.syrobex.murimcraft.village.city.CitySites.install(memSeed, CITIES);
        // Maps each set name to its {stand, fail} pair for SiteVerdicts.restore; verdictCount sums
        // both array lengths for the log only.
        java.util.HashMap<String, long[][]> verdictsOf = new java.util.HashMap<>();
        int verdictCount = 0;
        for (SavedVerdicts v : data.verdicts) {
            verdictsOf.put(v.set(), new long[][]{v.stand(), v.fail()});
            verdictCount += v.stand().length + v.fail().length;
        }
        // Both stores are restored under the same seed as the maps.
        SiteVerdicts.restore(memSeed, verdictsOf);
        OrthodoxSettlements.restore(memSeed, data.orthodox.toArray(new long[0][]));
        // tiers counts entries across all orthodox rows, used only in the log line.
        int tiers = 0;
        for (long[] a : data.orthodox) tiers += a.length;
        // Baselines the stamp on the restored state, so the next flush writes only after something
        // new is learned; a reset was already marked dirty above.
        savedStamp = stamp();
        Murimcraft.LOGGER.info("Placement cache: restored cities={} known={} towns={} empty_towns={} palaces={} site_verdicts={} orthodox_sites={}",
                CITIES.size(), citiesKnown, data.towns.size(), data.absentTowns.size(), data.palaces.size(), verdictCount, tiers);
    }

    /** 붙은 월드가 내려가면 놓는다. */
    public static void detach(ServerLevel level) {
        // Clears only the attached level's references. memSeed and the maps are kept, so lookups
        // for the same seed still hit after unload.
        if (current == level) {
            current = null;
            generator = null;
        }
    }

    /** 본 적이 있으면 반환(빈 Optional 포함), 씨앗이 다르거나 본 적 없으면 {@code null}. */
    public static Optional<TownLayout.Plan> townIfKnown(long seed, ChunkPos chunk) {
        // Returns null, not an empty Optional, for a seed mismatch or an unseen chunk; an empty
        // Optional means the chunk was checked and has no town.
        if (seed != memSeed) return null;
        // Same pack(x, z) key used by absorb and fromSnapshot, so saved and remembered entries
        // line up.
        return TOWNS.get(ChunkPos.pack(chunk.x(), chunk.z()));
    }

    public static PalaceLayout.Plan palaceIfKnown(long seed, ChunkPos chunk) {
        // null covers both a seed mismatch and an unknown chunk; palaces have no known-empty
        // state.
        if (seed != memSeed) return null;
        return PALACES.get(ChunkPos.pack(chunk.x(), chunk.z()));
    }

    public static void rememberTown(long seed, ChunkPos chunk, Optional<TownLayout.Plan> plan) {
        // A null Optional is ignored, while an empty one is stored as a known no-town marker. An
        // existing entry is overwritten.
        if (seed != memSeed || plan == null) return;
        TOWNS.put(ChunkPos.pack(chunk.x(), chunk.z()), plan);
    }

    public static void rememberPalace(long seed, ChunkPos chunk, PalaceLayout.Plan plan) {
        // A null plan is ignored, so palace absence is never cached.
        if (seed != memSeed || plan == null) return;
        PALACES.put(ChunkPos.pack(chunk.x(), chunk.z()), plan);
    }

    /** 큰도시 목록을 기억하고 확정으로 표시한다. */
    public static void rememberCities(long seed, List<CitySites.Site> sites) {
        // The list is copied so later changes to the caller's list are not seen; it is marked
        // confirmed even when empty.
        if (seed != memSeed || sites == null) return;
        CITIES = List.copyOf(sites);
        citiesKnown = true;
    }

    public static int townCount() {
        // Counts both real towns and known-empty chunks.
        return TOWNS.size();
    }

    public static int palaceCount() {
        return PALACES.size();
    }

    public static int cityCount() {
        return CITIES.size();
    }

    /** 알려진 큰도시. */
    public static List<CitySites.Site> knownCities() {
        // Returns an unmodifiable copy of the current list.
        return List.copyOf(CITIES);
    }

    /** 연합 도시 — 캐시 씨앗이 있으면 그것으로, 없으면 현재 서버 오버월드의 씨앗으로 계산한다(서버가 없으면 {@code null}). */
    public static int[] allianceCity() {
        // Long.MIN_VALUE means no world has been attached since startup; after detach the last
        // attached seed is still used.
        if (memSeed != Long.MIN_VALUE) {
            return CitySites.alliance(memSeed);
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Falls back to the running server's overworld seed, or null with no server.
        return server == null ? null : CitySites.alliance(server.overworld().getSeed());
    }

    /** 알려진 궁전. */
    public static List<PalaceLayout.Plan> knownPalaces() {
        // Copies the values at call time into an unmodifiable list; order follows map iteration
        // and is unspecified.
        return List.copyOf(PALACES.values());
    }

    /** 정착지가 있는 청크들(packed). */
    public static List<Long> knownTownChunks() {
        // Unlike townCount, this skips known-empty chunks and returns only chunks with a plan.
        java.util.ArrayList<Long> out = new java.util.ArrayList<>();
        TOWNS.forEach((packed, plan) -> {
            if (plan.isPresent()) out.add(packed);
        });
        return out;
    }

    /** 붙은 월드이고 내용이 바뀌었을 때만 SavedData로 옮긴다. */
    public static void flush(ServerLevel level) {
        // Writes only for the attached level, and only if its seed still matches the cached one.
        if (current != level || level.getSeed() != memSeed) return;
        long now = stamp();
        if (now == savedStamp) return;
        get(level).absorb();
        // Updated only after absorb returns, so if absorb throws the stamp stays old and the next
        // flush tries again.
        savedStamp = now;
    }

    /**
     * {@link #flush}를 서버 스레드에서 실행하고 끝날 때까지 기다린다. 이미 서버 스레드면 그 자리에서 한다.
     */
    public static void flushAndWait(ServerLevel level) {
        // Running directly avoids blocking the server thread on a task that only the server thread
        // could run.
        if (level.getServer().isSameThread()) {
            flush(level);
            return;
        }
        // The task completes the future, or completes it exceptionally, so join rethrows any
        // failure wrapped in a CompletionException.
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        level.getServer().execute(() -> {
            try {
                flush(level);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // Blocks the calling thread until the server thread has run the flush.
        done.join();
    }

    /** 메모리 캐시를 SavedData 필드로 옮긴다. */
    private void absorb() {
        // Rebuilt from scratch from the static maps on every absorb, not merged with what was
        // loaded.
        absentTowns.clear();
        towns.clear();
        for (var e : TOWNS.entrySet()) {
            // Empty Optionals go to absentTowns and present plans to towns, keeping the two
            // disjoint.
            if (e.getValue().isEmpty()) absentTowns.add(e.getKey());
            else towns.put(e.getKey(), SavedTown.from(e.getKey(), e.getValue().get()));
        }
        palaces.clear();
        for (var e : PALACES.entrySet()) {
            palaces.put(e.getKey(), SavedPalace.from(e.getKey(), e.getValue()));
        }
        citiesKnownField = citiesKnown;
        // An unconfirmed in-memory list leaves the saved list as it was.
        if (citiesKnown) cities = CITIES.stream().map(SavedCity::from).toList();
        List<SavedVerdicts> v = new ArrayList<>();
        // Each set name maps to a pair whose first array is stand and second is fail.
        SiteVerdicts.snapshot(memSeed)
                .forEach((set, pair) -> v.add(new SavedVerdicts(set, pair[0], pair[1])));
        verdicts = List.copyOf(v);
        // The snapshot array is spread into one list element per row.
        orthodox = List.of(OrthodoxSettlements.snapshot(memSeed));
        // Stamps version, seed and mod so the next attach with the same world and build keeps this
        // data.
        version = VERSION;
        seed = memSeed;
        mod = modVersion();
        // Marks the instance so level storage writes it on its next save.
        setDirty();
    }

    /** 저장된 큰도시를 씨앗으로 되살린다. */
    private List<CitySites.Site> citySites() {
        // Uses the saved seed, so radius and selection come from that seed.
        return cities.stream().map(c -> c.toSite(seed)).toList();
    }

    /** 큰도시 목록을 코덱 왕복시킨다(테스트용). */
    public static List<CitySites.Site> roundTripCities(List<CitySites.Site> sites) {
        // Seed 1 is used both for the snapshot and for recomputing radius and selection in toSite,
        // so those parts of the result come from seed 1, not from the input sites.
        Snapshot s = new Snapshot(VERSION, 1L, true, sites.stream().map(SavedCity::from).toList(),
                List.of(), List.of(), List.of(), "", List.of(), List.of());
        return decode(s).citySites();
    }

    /** 정착지 배치 하나를 코덱 왕복시킨다(테스트용). */
    public static TownLayout.Plan roundTripTown(TownLayout.Plan plan) {
        // Stores the plan under chunk (0, 0); any key would do since only the plan is read back.
        Snapshot s = new Snapshot(VERSION, 1L, false, List.of(), List.of(),
                List.of(SavedTown.from(ChunkPos.pack(0, 0), plan)), List.of(), "", List.of(), List.of());
        // The decoded map holds exactly one town, so the first value is the one written.
        return decode(s).towns.values().iterator().next().toPlan();
    }

    /** 빈 청크 기록이 코덱 왕복을 견디는가. */
    public static boolean roundTripTownAbsent(ChunkPos chunk) {
        long key = ChunkPos.pack(chunk.x(), chunk.z());
        Snapshot s = new Snapshot(VERSION, 1L, false, List.of(), List.of(key), List.of(), List.of(), "",
                List.of(), List.of());
        PlacementCache back = decode(s);
        // Passes only if the key stayed in the absence set and no town was created from it.
        return back.absentTowns.contains(key) && back.towns.isEmpty();
    }

    /** 궁전 배치 하나를 코덱 왕복시킨다(테스트용). */
    public static PalaceLayout.Plan roundTripPalace(ChunkPos chunk, PalaceLayout.Plan plan) {
        long key = ChunkPos.pack(chunk.x(), chunk.z());
        Snapshot s = new Snapshot(VERSION, 1L, false, List.of(), List.of(), List.of(),
                List.of(SavedPalace.from(key, plan)), "", List.of(), List.of());
        // Looks up the same packed key used for encoding.
        return decode(s).palaces.get(key).toPlan();
    }

    /** 모드 버전·판정 기록·orthodox 스냅샷이 코덱 왕복을 견디는가. */
    public static boolean roundTripVerdicts(String set, long[] stand, long[] fail, long[][] orthodox) {
        // The literal mod string is compared after decoding to confirm the key survives.
        Snapshot s = new Snapshot(VERSION, 1L, false, List.of(), List.of(), List.of(), List.of(), "1.2.3",
                List.of(new SavedVerdicts(set, stand, fail)), List.of(orthodox));
        PlacementCache back = decode(s);
        // orthodox is spread into rows, so the decoded list's size must equal the array's row
        // count.
        if (!back.mod.equals("1.2.3") || back.verdicts.size() != 1 || back.orthodox.size() != orthodox.length) return false;
        SavedVerdicts v = back.verdicts.getFirst();
        if (!v.set().equals(set) || !Arrays.equals(v.stand(), stand) || !Arrays.equals(v.fail(), fail)) return false;
        // Compares each decoded row with the matching input row element by element.
        for (int i = 0; i < orthodox.length; i++) {
            if (!Arrays.equals(back.orthodox.get(i), orthodox[i])) return false;
        }
        return true;
    }

    /** 스냅샷을 NBT로 인코딩했다가 다시 디코딩한다. */
    private static PlacementCache decode(Snapshot s) {
        // Converts to a PlacementCache, encodes to NBT and parses it back; getOrThrow throws on
        // any encoding or decoding error.
        return CODEC.parse(NbtOps.INSTANCE, CODEC.encodeStart(NbtOps.INSTANCE, fromSnapshot(s)).getOrThrow()).getOrThrow();
    }

    private static PlacementCache fromSnapshot(Snapshot s) {
        PlacementCache data = new PlacementCache();
        data.version = s.version();
        data.seed = s.seed();
        data.citiesKnownField = s.citiesKnown();
        // Lists are copied into unmodifiable lists, detaching them from the decoded snapshot.
        data.cities = List.copyOf(s.cities());
        data.absentTowns.addAll(s.absentTowns());
        for (SavedTown t : s.towns()) {
            long key = ChunkPos.pack(t.cx(), t.cz());
            data.towns.put(key, t);
            // A chunk that has a town is removed from the absence set, so a key is never both.
            data.absentTowns.remove(key);
        }
        // If two palaces share a chunk key, the later one replaces the earlier.
        for (SavedPalace p : s.palaces()) data.palaces.put(ChunkPos.pack(p.cx(), p.cz()), p);
        data.mod = s.mod();
        data.verdicts = List.copyOf(s.verdicts());
        data.orthodox = List.copyOf(s.orthodox());
        return data;
    }

    private static Snapshot toSnapshot(PlacementCache data) {
        // Map keys are not written since each record carries its own chunk x and z; list order
        // follows HashMap iteration and is unspecified.
        return new Snapshot(data.version, data.seed, data.citiesKnownField, List.copyOf(data.cities),
                List.copyOf(data.absentTowns), new ArrayList<>(data.towns.values()),
                new ArrayList<>(data.palaces.values()),
                data.mod, data.verdicts, data.orthodox);
    }

    /** 배열 목록의 깊은 복사. */
    private static List<int[]> copyRows(List<int[]> rows) {
        // Clones each row and returns an unmodifiable list, so neither side shares row arrays.
        List<int[]> out = new ArrayList<>(rows.size());
        for (int[] r : rows) out.add(r.clone());
        return List.copyOf(out);
    }
}
