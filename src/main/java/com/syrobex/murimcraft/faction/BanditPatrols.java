package com.syrobex.murimcraft.faction;

import com.syrobex.murimcraft.BlockMotion;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.village.network.WorldRoads;
import com.syrobex.murimcraft.village.seat.SectTerritory;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Patrols of green forest bandits at roads, camps and forest edges near players.
 *
 * <p>Patrols are spawned around players, march along their route or around
 * their home, and are disbanded when all are dead, no player is near, or they
 * are old and nobody is close.
 */
public final class BanditPatrols {

    public static final String TAG = "murimcraft.bandit_patrol";
    public static final String CAPTAIN_TAG = "murimcraft.bandit_captain";
    public static final TagKey<Biome> BIOMES = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("murimcraft", "has_green_forest_bandits"));
    /** Ticks between spawn attempts for each player. */
    public static final int ATTEMPT_EVERY = 40;
    /** Spots sampled per attempt before the player waits for the next one. */
    public static final int CANDIDATES = 6;
    /** Minimum distance of a sampled spot from the player. */
    public static final int CANDIDATE_MIN = 24;
    public static final int CANDIDATE_MAX = 96;
    /** Patrols farther than this from every player are disbanded. */
    public static final int FAR = 176;
    /** Ticks after which a patrol with no player within 64 blocks is disbanded. */
    public static final int LIFETIME = 12000;
    /** Cooldowns and caps are tracked per 128x128-block region and site kind. */
    public static final int REGION_SHIFT = 7;
    public static final int MIN_SIZE = 3;
    public static final int MAX_SIZE = 8;
    /** At most this many of a party ride horses; only the captain's horse
     *  wears armour. */
    public static final int RIDERS = 3;

    private static final List<Patrol> PATROLS = new ArrayList<>();
    /** Region reservations of rolled and spawned patrols. */
    private static final List<Live> LIVE = new ArrayList<>();
    /** World lookups, replaceable so tests can supply their own. */
    public static volatile BiomeCheck biome = (l, p, tag) -> l.getBiome(p).is(tag);

    public static volatile BiPredicate<ServerLevel, BlockPos> loaded = (l, p) -> l.hasChunkAt(p);
    public static volatile Ground ground = BanditPatrols::groundAt;
    public static volatile BiPredicate<ServerLevel, BlockPos> clear = BanditPatrols::standable;
    /** The site rules in their order. Production reads the registry. */
    public static volatile Function<ServerLevel, List<BanditSiteRule>> rules = l ->
            l.registryAccess().lookupOrThrow(MurimRegistries.BANDIT_SITE).listElements()
                    .map(Holder.Reference::value)
                    .sorted(java.util.Comparator.comparingInt(BanditSiteRule::order))
                    .toList();

    /** Restores the production lookups. */
    public static void resetHooks() {
        biome = (l, p, tag) -> l.getBiome(p).is(tag);
        loaded = (l, p) -> l.hasChunkAt(p);
        ground = BanditPatrols::groundAt;
        clear = BanditPatrols::standable;
        roads = l -> WorldRoads.ready(l).map(g -> g.roads).orElse(List.of());
        camps = BanditPatrols::campsNear;
        spawnPoint = l -> l.getRespawnData().pos();
        rules = BanditPatrols::shipped;
    }
    public static volatile Function<ServerLevel, BlockPos> spawnPoint = l -> l.getRespawnData().pos();

    /** Kind of site a patrol starts at. */
    public enum Where { ROAD, CAMP, FOREST_EDGE }

    /** A starting point for a patrol; road sites carry the road's centre line
     *  and the index on it. */
    public record Site(Where where, BlockPos at, List<BlockPos> route, int index) {}

    /** A rolled site with its party size and region reservation. */
    public record Hit(Site site, int size, Live live) {}

    /** A region reservation: same level, same kind and same region count
     *  against one another. */
    public record Live(ServerLevel level, Where where, BlockPos home) {
        boolean sameRegion(Live o) {
            // Regions are compared by their packed coordinates, so two homes in the same 128-block
            // square count as one region even if they are far apart inside it.
            return level == o.level && where == o.where && region(home) == region(o.home);
        }
    }

    public static final class Patrol {
        public final ServerLevel level;
        public final Where where;
        public final UUID captain;
        public final List<UUID> riders = new ArrayList<>();
        public final List<UUID> onFoot = new ArrayList<>();
        public final List<UUID> horses = new ArrayList<>();
        final List<BlockPos> route;
        final Live live;
        int index;
        int dir = 1;
        final long born;
        final BlockPos home;

        Patrol(ServerLevel level, Site site, UUID captain, long born) {
            this.level = level;
            this.where = site.where();
            this.captain = captain;
            this.born = born;
            this.route = site.route();
            this.index = site.index();
            this.home = site.at();
            this.live = new Live(level, site.where(), site.at());
            LIVE.add(this.live);
        }

        public int size() { return riders.size() + onFoot.size(); }
    }

    private static final Map<Long, Long> NEXT = new HashMap<>();

    private BanditPatrols() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // The offset of 17 spreads attempts away from the server-wide sweep, which runs at
            // tick 7 of every 40.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % ATTEMPT_EVERY == 17) {
                long t0 = TickTimings.open();
                attempt(p, p.level().getGameTime());
                TickTimings.close(Section.ENCOUNTERS, t0);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (!PATROLS.isEmpty() && e.getServer().getTickCount() % 40 == 7) {
                long t0 = TickTimings.open();
                sweep();
                TickTimings.close(Section.ENCOUNTERS, t0);
            }
        });
        // Tagged patrol entities that are not tracked members, such as ones
        // loaded back from disk, are kept out of the level.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Members are tracked only in memory, so after a restart every saved entity with the
            // tag is refused here.
            if (!e.getLevel().isClientSide()
                    && e.getEntity().entityTags().contains(TAG)
                    && !MEMBERS.contains(e.getEntity().getUUID())) {
                // Cancelling keeps orphans with the tag from staying in the world, since they
                // would belong to no patrol and never be disbanded.
                e.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Patrol state refers to levels of the stopped server and must not carry over into the
            // next one.
            PATROLS.clear();
            LIVE.clear();
            MEMBERS.clear();
            NEXT.clear();
        });
    }

    // ----------------------------------------------------------------- rules

    /** Party size drawn evenly from the rule's size range. */
    public static int sizeIn(BanditSiteRule r, double roll) {
        // The min guards the roll of exactly 1.0; with a range of 3 to 8 a roll of 0.5 gives 3 + 3
        // = 6.
        return Math.min(r.maxSize(), r.minSize() + (int) (roll * (r.maxSize() - r.minSize() + 1)));
    }

    public static int ridersIn(int size) { return Math.min(RIDERS, size); }

    public static long region(BlockPos p) {
        // The shift turns block coordinates into 128-block cells, so blocks 0 to 127 on an axis
        // share cell 0 and block -1 falls in cell -1.
        return ChunkPos.pack(p.getX() >> REGION_SHIFT, p.getZ() >> REGION_SHIFT);
    }

    /** One cooldown per region and site kind. */
    private static long cooldownKey(Where kind, BlockPos p) {
        // Multiplying by three leaves room for the three site kinds, so a road, a camp and a
        // forest edge in one region each keep their own cooldown.
        return region(p) * 3L + kind.ordinal();
    }

    /** UUIDs of the bandits and horses of live patrols. */
    private static final Set<UUID> MEMBERS = new HashSet<>();

    /** Whether an entity belongs to a live patrol. */
    public static boolean isMember(Entity e) { return MEMBERS.contains(e.getUUID()); }

    public static List<Patrol> patrols() { return PATROLS; }

    public static int count() { return PATROLS.size(); }

    public static List<BanditSiteRule> shipped(ServerLevel level) {
        return level.registryAccess().lookupOrThrow(MurimRegistries.BANDIT_SITE).listElements()
                .map(Holder.Reference::value)
                .sorted(java.util.Comparator.comparingInt(BanditSiteRule::order))
                .toList();
    }

    /** Living players outside creative and spectator, in a world where mobs
     *  may spawn. */
    private static boolean eligible(ServerPlayer p) {
        ServerLevel level = p.level();
        GameType mode = p.gameMode.getGameModeForPlayer();
        return mode != GameType.CREATIVE && mode != GameType.SPECTATOR
                && p.isAlive()
                && level.getDifficulty() != Difficulty.PEACEFUL
                && level.getGameRules().get(GameRules.SPAWN_MOBS);
    }

    public static Patrol attempt(ServerPlayer p, long now) {
        Hit hit = attemptDry(p, now, p.getRandom());
        return hit == null ? null : start(p.level(), hit, p.getRandom());
    }

    /** Samples loaded spots around the player and rolls the rules at each;
     *  a hit starts the region's cooldown and holds a reservation. */
    public static Hit attemptDry(ServerPlayer p, long now, RandomSource random) {
        if (!eligible(p)) return null;
        ServerLevel level = p.level();
        for (int i = 0; i < CANDIDATES; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = CANDIDATE_MIN + random.nextDouble() * (CANDIDATE_MAX - CANDIDATE_MIN);
            int x = (int) Math.floor(p.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(p.getZ() + Math.sin(angle) * dist);
            // Spots in unloaded chunks are skipped without rolling, and each of the six candidates
            // lies 24 to 96 blocks away.
            if (!loaded.test(level, new BlockPos(x, p.getBlockY(), z))) continue;
            Hit hit = roll(p, x, z, now, random);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Spawns the party of a hit and lifts the hit's reservation; a spawned
     *  patrol holds its own. */
    public static Patrol start(ServerLevel level, Hit hit, RandomSource random) {
        Patrol patrol = spawn(level, hit.site(), hit.size(), random);
        // The patrol built in spawn has already added its own reservation, so removing the hit's
        // one leaves the region count unchanged; it is lifted even when no bandit could be made.
        LIVE.remove(hit.live());
        return patrol;
    }

    public static Hit roll(ServerPlayer p, int x, int z, long now, RandomSource random) {
        ServerLevel level = p.level();
        for (BanditSiteRule rule : rules.apply(level)) {
            Site site = site(level, rule, x, z, random);
            if (site == null || !suits(level, p, rule, site.at())) continue;
            long key = cooldownKey(rule.kind(), site.at());
            Long next = NEXT.get(key);
            if (next != null && now < next) continue;
            // Reservations of rolled hits and of spawned patrols both count here.
            if (liveIn(level, rule.kind(), site.at()) >= rule.regionCap()) continue;
            // The rule's chance is scaled by the territory's bandit factor at the site; a factor
            // of zero means no patrol can start there.
            double bandits = rule.chance() * SectTerritory.bandits(level, site.at());
            if (random.nextDouble() >= bandits) continue;
            // The region's clock starts here, true branch only: an encounter
            // was taken.
            NEXT.put(key, now + rule.cooldown());
            // This reservation counts against the region cap until start or release lifts it, so
            // two hits in one tick cannot both pass the cap.
            Live live = new Live(level, rule.kind(), site.at());
            LIVE.add(live);
            return new Hit(site, sizeIn(rule, random.nextDouble()), live);
        }
        return null;
    }

    /** Lifts a reservation whose party was never made. */
    public static void release(Hit hit) { LIVE.remove(hit.live()); }

    /** Number of reservations of this kind in the region of a spot. */
    private static int liveIn(ServerLevel level, Where kind, BlockPos at) {
        Live probe = new Live(level, kind, at);
        int n = 0;
        for (Live l : LIVE) if (l.sameRegion(probe)) n++;
        return n;
    }

    /** Biome, player distance, spawn distance and settlement distance checks
     *  for a site. */
    private static boolean suits(ServerLevel level, ServerPlayer p, BanditSiteRule rule, BlockPos at) {
        TagKey<Biome> tag = TagKey.create(Registries.BIOME, rule.biomes());
        if (!biome.test(level, at, tag)) return false;
        // The player's height is replaced with the site's, so this is a horizontal distance.
        double d2 = at.distToCenterSqr(p.getX(), at.getY(), p.getZ());
        if (d2 < sq(rule.minPlayerDistance()) || d2 > sq(rule.maxPlayerDistance())) return false;
        BlockPos spawn = spawnPoint.apply(level);
        // A null spawn point skips the spawn distance check.
        if (spawn != null && horizontal2(at, spawn.getX(), spawn.getZ()) < sq(rule.minSpawnDistance())) return false;
        if (rule.minSettlementDistance() > 0) {
            // Road ends other than sites and obstacles count as settlements.
            for (WorldRoads.Road road : roads.apply(level)) {
                for (WorldRoads.Node n : new WorldRoads.Node[]{road.a, road.b}) {
                    // Only road ends that are not sites or obstacles stop a patrol from forming
                    // near them.
                    if (n.kind() == WorldRoads.Kind.SITE || n.kind() == WorldRoads.Kind.OBSTACLE) continue;
                    if (horizontal2(at, n.x(), n.z()) < sq(rule.minSettlementDistance())) return false;
                }
            }
        }
        return true;
    }

    /** Roads of the level's road network, empty until it is ready. */
    public static volatile Function<ServerLevel, List<WorldRoads.Road>> roads = l ->
            WorldRoads.ready(l).map(g -> g.roads).orElse(List.of());
    public static volatile Camps camps = BanditPatrols::campsNear;

    @FunctionalInterface
    public interface BiomeCheck { boolean test(ServerLevel level, BlockPos pos, TagKey<Biome> tag); }

    @FunctionalInterface
    public interface Ground { BlockPos at(ServerLevel level, int x, int z); }

    @FunctionalInterface
    public interface Camps { List<BlockPos> near(ServerLevel level, BlockPos at, int reach); }

    private static double sq(double v) { return v * v; }

    /** Squared horizontal distance from a block's centre to a column. */
    private static double horizontal2(BlockPos a, double x, double z) {
        double dx = a.getX() + 0.5 - x, dz = a.getZ() + 0.5 - z;
        return dx * dx + dz * dz;
    }

    // -------------------------------------------------------------- settling

    /** Air at the spot and above it. */
    private static boolean standable(ServerLevel level, BlockPos stand) {
        return level.getBlockState(stand).isAir() && level.getBlockState(stand.above()).isAir();
    }

    /** Returns the spot above motion-blocking, dry ground in a loaded column;
     *  null where there is none or where the spot and the block above it
     *  are not free of collision. */
    static BlockPos groundAt(ServerLevel level, int x, int z) {
        // The chunk is checked first so that the heightmap and block reads never load or generate
        // a chunk.
        if (!level.hasChunkAt(new BlockPos(x, 0, z))) return null;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos at = new BlockPos(x, y, z);
        BlockState below = level.getBlockState(at.below());
        // The ground must be a dry, solid block that blocks motion, so patrols are not placed on
        // water, lava or thin blocks.
        if (below.isAir() || !below.getFluidState().isEmpty()
                || !BlockMotion.blocksMotion(below)) return null;
        if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                || !level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()) return null;
        return at;
    }

    private static List<BlockPos> campsNear(ServerLevel level, BlockPos at, int reach) {
        Structure camp = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getValue(Identifier.fromNamespaceAndPath("murimcraft", "bandit_camp"));
        if (camp == null) return List.of();
        List<BlockPos> out = new ArrayList<>();
        // Chunks within reach are scanned with a two-chunk margin, for example reach 40 gives r =
        // 4, a 9 by 9 chunk square.
        int r = reach / 16 + 2;
        ChunkPos centre = new ChunkPos(at.getX() >> 4, at.getZ() >> 4);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            ChunkPos cp = new ChunkPos(centre.x() + dx, centre.z() + dz);
            if (!level.hasChunk(cp.x(), cp.z())) continue;
            for (StructureStart start : level.structureManager().startsForStructure(cp.x(), cp.z(), s -> s == camp)) {
                // A camp whose start chunk is not this one is skipped, so a camp spanning several
                // chunks is listed only once.
                if (!start.isValid() || start.getChunkPos().x() != cp.x() || start.getChunkPos().z() != cp.z()) continue;
                BoundingBox box = start.getBoundingBox();
                // Only the x and z of the camp centre are used, and y is set to 0.
                out.add(new BlockPos(box.getCenter().getX(), 0, box.getCenter().getZ()));
            }
        }
        return out;
    }

    /** Finds a site of the rule's kind near a column. */
    static Site site(ServerLevel level, BanditSiteRule rule, int x, int z, RandomSource random) {
        return switch (rule.kind()) {
            case ROAD -> roadSite(level, rule, x, z);
            case CAMP -> campSite(level, rule, x, z, random);
            case FOREST_EDGE -> edgeSite(level, rule, x, z);
        };
    }

    /** The nearest clear centre point within reach on a planned road of the
     *  rule's tiers. */
    private static Site roadSite(ServerLevel level, BanditSiteRule rule, int x, int z) {
        // orElseThrow means that a rule of the road kind that has no road block is an error in the
        // data.
        BanditSiteRule.Road cond = rule.road().orElseThrow();
        Site best = null;
        // Starting at reach squared means points beyond reach are never chosen.
        double bestD = sq(rule.reach());
        for (WorldRoads.Road road : roads.apply(level)) {
            int tier = road.tier.ordinal();
            if (tier < cond.minTier() || tier > cond.maxTier()) continue;
            WorldRoads.Planned planned = road.plannedOrNull();
            if (planned == null) continue;
            List<BlockPos> centre = planned.centre();
            // Every second centre point is tried.
            for (int i = 0; i < centre.size(); i += 2) {
                BlockPos c = centre.get(i);
                // The half block offset measures from the centre of the sampled column, the same
                // way horizontal2 does for the point.
                double d = horizontal2(c, x + 0.5, z + 0.5);
                if (d > bestD) continue;
                // The stand spot is one block above the road's centre line.
                BlockPos stand = c.above();
                if (!loaded.test(level, stand) || !clear.test(level, stand)) continue;
                bestD = d;
                // The site keeps the whole centre line and this index, so the patrol marches from
                // its starting point.
                best = new Site(Where.ROAD, stand, centre, i);
            }
        }
        return best;
    }

    private static Site campSite(ServerLevel level, BanditSiteRule rule, int x, int z, RandomSource random) {
        BanditSiteRule.Camp cond = rule.camp().orElseThrow();
        BlockPos nearest = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos mid : camps.near(level, new BlockPos(x, 0, z), rule.reach())) {
            double d = horizontal2(mid, x + 0.5, z + 0.5);
            // Only camps within reach count, and the nearest one wins.
            if (d <= sq(rule.reach()) && d < bestD) { bestD = d; nearest = mid; }
        }
        if (nearest == null) return null;
        // Up to six tries for ground on the nearest camp's rim.
        for (int k = 0; k < 6; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            // The spot lies between rimMin and rimMax blocks from the camp centre, in a random
            // direction.
            double r = cond.rimMin() + random.nextDouble() * (cond.rimMax() - cond.rimMin());
            BlockPos at = ground.at(level, nearest.getX() + (int) Math.round(Math.cos(a) * r),
                    nearest.getZ() + (int) Math.round(Math.sin(a) * r));
            if (at != null) return new Site(Where.CAMP, at, List.of(), 0);
        }
        return null;
    }

    private static Site edgeSite(ServerLevel level, BanditSiteRule rule, int x, int z) {
        int probe = rule.edge().orElseThrow().probe();
        BlockPos at = ground.at(level, x, z);
        if (at == null) return null;
        TagKey<Biome> tag = TagKey.create(Registries.BIOME, rule.biomes());
        if (!biome.test(level, at, tag)) return null;
        // A site is an edge if at least one loaded spot a probe's distance away along an axis lies
        // outside the biome tag.
        for (int[] d : new int[][]{{probe, 0}, {-probe, 0}, {0, probe}, {0, -probe}}) {
            BlockPos o = new BlockPos(x + d[0], at.getY(), z + d[1]);
            if (loaded.test(level, o) && !biome.test(level, o, tag)) {
                return new Site(Where.FOREST_EDGE, at, List.of(), 0);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ life

    /** Lowest realm of a party's captain by party size. */
    public static int captainFloor(int size) {
        // Parties of 7 or more get a captain of at least realm 6, parties of 5 or 6 at least realm
        // 4, smaller ones at least realm 2.
        return size >= 7 ? 6 : size >= 5 ? 4 : 2;
    }

    static void cultivate(ServerLevel level, FactionWarrior bandit, boolean captain, int size) {
        if (!MurimServerConfig.MOB_CULTIVATION.get()) return;
        // With mob cultivation turned off, bandits keep the stats that finalizeSpawn gave them.
        MobRealm roll = MobRealm.roll(
                MobCultivation.place(level, bandit.blockPosition()),
                MobCultivation.nearbyPlayerRealm(level, bandit),
                MurimServerConfig.MOB_REALM_CAP.get(), bandit.getRandom());
        // The captain is one realm above the rolled one, raised to the party's floor and capped at
        // 8.
        MobRealm realm = captain
                ? new MobRealm(Math.min(8, Math.max(roll.realm() + 1, captainFloor(size))), true)
                : roll;
        MobCultivation.apply(bandit, realm);
    }

    public static Patrol spawn(ServerLevel level, Site site, int size, RandomSource random) {
        Patrol patrol = null;
        int riders = ridersIn(size);
        for (int i = 0; i < size; i++) {
            boolean rides = i < riders;
            FactionWarrior bandit = FactionMobs.GREEN_FOREST_BANDIT.get().create(level, EntitySpawnReason.EVENT);
            if (bandit == null) continue;
            // A step of 2.4 radians spreads members around the site, and the captain (i == 0)
            // stands on the centre.
            double angle = i * 2.4 + random.nextDouble() * 0.5;
            double r = i == 0 ? 0.0 : 1.6 + random.nextDouble() * 1.4;
            double x = site.at().getX() + 0.5 + Math.cos(angle) * r;
            double z = site.at().getZ() + 0.5 + Math.sin(angle) * r;
            bandit.snapTo(x, site.at().getY(), z, random.nextFloat() * 360, 0);
            if (i == 0) bandit.addTag(CAPTAIN_TAG);
            bandit.finalizeSpawn(level, level.getCurrentDifficultyAt(bandit.blockPosition()), EntitySpawnReason.EVENT, null);
            cultivate(level, bandit, i == 0, size);
            bandit.setPersistenceRequired();
            bandit.addTag(TAG);
            // The patrol is created with the first bandit that was actually made, so if creation
            // fails for the first one the next one becomes the recorded captain, even though it
            // lacks the captain tag.
            if (patrol == null) {
                patrol = new Patrol(level, site, bandit.getUUID(), level.getGameTime());
            }
            // Membership is recorded before the entity is added, or the join listener would cancel
            // it.
            MEMBERS.add(bandit.getUUID());

            Horse horse = null;
            if (rides) {
                horse = horse(level, i == 0, random);
                horse.snapTo(x, site.at().getY(), z, bandit.getYRot(), 0);
                MEMBERS.add(horse.getUUID());
                // patrol is never null here, because it is set in this same pass before the horse
                // is made.
                patrol.horses.add(horse.getUUID());
                level.addFreshEntity(horse);
            }
            // Horse and bandit are both in the level before the bandit mounts.
            level.addFreshEntity(bandit);
            // Mounting needs both entities in the level, so the horse is added first.
            if (horse != null) bandit.startRiding(horse, true, true);

            (rides ? patrol.riders : patrol.onFoot).add(bandit.getUUID());
        }
        if (patrol == null) return null;
        PATROLS.add(patrol);
        Murimcraft.LOGGER.info("Bandit patrol of {} ({} mounted) at {} ({})",
                patrol.size(), patrol.riders.size(), site.at(), site.where());
        return patrol;
    }

    /** A tamed, saddled horse; the captain's is faster, stronger and wears
     *  iron armour. */
    private static Horse horse(ServerLevel level, boolean captain, RandomSource random) {
        Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.EVENT);
        horse.setAge(0);
        horse.setTamed(true);
        horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        horse.setPersistenceRequired();
        horse.addTag(TAG);
        set(horse, Attributes.MOVEMENT_SPEED, captain ? 0.3375 : 0.19 + random.nextDouble() * 0.08);
        set(horse, Attributes.JUMP_STRENGTH, captain ? 0.95 : 0.5 + random.nextDouble() * 0.25);
        set(horse, Attributes.MAX_HEALTH, captain ? 30.0 : 16 + random.nextInt(6));
        // Health is refilled after the maximum changes, or the horse would start below its new
        // maximum.
        horse.setHealth(horse.getMaxHealth());
        if (captain) horse.setItemSlot(EquipmentSlot.BODY, new ItemStack(Items.IRON_HORSE_ARMOR));
        return horse;
    }

    private static void set(Mob mob, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ------------------------------------------------------------- the round

    private static void sweep() {
        Iterator<Patrol> it = PATROLS.iterator();
        while (it.hasNext()) {
            Patrol patrol = it.next();
            ServerLevel level = patrol.level;
            List<Mob> alive = new ArrayList<>();
            for (UUID u : patrol.riders) if (level.getEntity(u) instanceof Mob m && m.isAlive()) alive.add(m);
            for (UUID u : patrol.onFoot) if (level.getEntity(u) instanceof Mob m && m.isAlive()) alive.add(m);
            // If the captain is dead, the first living rider, or else the first one on foot, leads
            // for this sweep.
            Mob leader = level.getEntity(patrol.captain) instanceof Mob c && c.isAlive() ? c
                    : alive.isEmpty() ? null : alive.getFirst();

            double nearest = Double.MAX_VALUE;
            if (leader != null) for (ServerPlayer pl : level.players()) {
                // Players of every game mode, spectators included, count towards nearness here.
                nearest = Math.min(nearest, pl.distanceTo(leader));
            }
            // A patrol leaves when nobody is left, no player is near, or it is
            // old and no player is within 64 blocks.
            boolean old = level.getGameTime() - patrol.born > LIFETIME && nearest > 64;
            if (leader == null || nearest > FAR || old) {
                Murimcraft.LOGGER.info("Bandit patrol at {} leaves ({}; {} within reach)",
                        patrol.home, leader == null ? "nobody left" : old ? "old" : "abandoned",
                        (int) nearest);
                disband(patrol);
                it.remove();
                continue;
            }
            // A leader that has a target is left to fight instead of marching.
            if (leader.getTarget() == null) march(patrol, leader, alive);
        }
    }

    private static void march(Patrol patrol, Mob leader, List<Mob> alive) {
        Vec3 goal = null;
        if (!patrol.route.isEmpty()) {
            // The index is clamped when read, so a route index outside the list cannot throw here.
            BlockPos here = patrol.route.get(Math.clamp(patrol.index, 0, patrol.route.size() - 1));
            // Once the leader is within 16 blocks of its current point, the target moves 10 centre
            // points on.
            if (here.distToCenterSqr(leader.position()) < 16 * 16) {
                int next = patrol.index + 10 * patrol.dir;
                // At either end of the route the direction flips, so the patrol paces back and
                // forth; the clamp keeps a route shorter than 10 points in range.
                if (next < 0 || next >= patrol.route.size()) {
                    patrol.dir = -patrol.dir;
                    next = Math.clamp(patrol.index + 10 * patrol.dir, 0, patrol.route.size() - 1);
                }
                patrol.index = next;
            }
            goal = Vec3.atBottomCenterOf(patrol.route.get(patrol.index).above());
        } else if (leader.getNavigation().isDone()) {
            // Without a route the leader wanders around the patrol's home.
            var r = leader.getRandom();
            // The wander goal is up to 18 blocks from home on each axis, and a new one is picked
            // only once the last path is finished.
            goal = Vec3.atBottomCenterOf(patrol.home).add((r.nextDouble() - 0.5) * 36, 0, (r.nextDouble() - 0.5) * 36);
        }
        if (goal != null) leader.getNavigation().moveTo(goal.x, goal.y, goal.z, 0.9);
        for (Mob m : alive) {
            // Only idle members more than 5 blocks from the leader (25 squared) are drawn back, so
            // a fight is never interrupted.
            if (m != leader && m.getTarget() == null && m.distanceToSqr(leader) > 25) {
                m.getNavigation().moveTo(leader, 1.1);
            }
        }
    }

    private static void disband(Patrol patrol) {
        List<UUID> all = new ArrayList<>(patrol.riders);
        all.addAll(patrol.onFoot);
        all.addAll(patrol.horses);
        for (UUID u : all) {
            Entity e = patrol.level.getEntity(u);
            // Entities in unloaded chunks are not found and are not discarded, but their UUIDs are
            // still removed, so the join listener refuses them when they load again.
            if (e != null) e.discard();
            MEMBERS.remove(u);
        }
        LIVE.remove(patrol.live);
    }

    public static void clear() {
        // A copy is iterated because disband is run on every patrol before the list itself is
        // cleared.
        for (Patrol p : new ArrayList<>(PATROLS)) disband(p);
        PATROLS.clear();
        LIVE.clear();
    }

    public static void forgetCooldowns() { NEXT.clear(); }
}
