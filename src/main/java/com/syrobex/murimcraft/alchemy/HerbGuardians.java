package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.world.BeastCore;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Guardians for rare herbs.
 *
 * <p>Approaching a rare plant can spawn a guardian bound to it through a
 * {@link GuardianTie}: the mob is leashed to the herb's coordinates, walked back past
 * {@value LEASH} blocks and teleported back past {@value LEASH_HARD}.
 */
public final class HerbGuardians {
  /** Guardian upkeep cadence, ticks; the scan shares it. */
  public static final int PERIOD = 20;

  /** Base range at which a player notices a rare plant, blocks. */
  public static final int TRIGGER = 16;

  /** How far a guardian may stray from its herb before being walked back. */
  public static final int LEASH = 20;

  /** Past this the guardian is teleported home instead of walked. */
  public static final int LEASH_HARD = 26;

  /** Guardians only attack someone this close to their plant. */
  public static final int AGGRO = 14;

  /** Loaded chunks resolved per level per pass. */
  private static final int CHUNKS_PER_PASS = 8;

  private static final DeferredRegister<AttachmentType<?>> TYPES =
      DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

  public static final DeferredHolder<AttachmentType<?>, AttachmentType<GuardianTie>> TIE =
      TYPES.register("herb_guardian", () -> AttachmentType.builder(() -> new GuardianTie(0L, 0, false))
          .serialize(GuardianTie.MAP_CODEC).build());

  /** Tracked rare plants, per level, by chunk. */
  private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<LongOpenHashSet>> RARE =
      new HashMap<>();

  /** Chunks that loaded with pending regrowth, drained a few at a time. */
  private static final Map<ResourceKey<Level>, Set<ChunkPos>> LOADED = new HashMap<>();

  private HerbGuardians() {}

  static void register(IEventBus modBus) {
    TYPES.register(modBus);
    NeoForge.EVENT_BUS.addListener(HerbGuardians::onServerTick);
    NeoForge.EVENT_BUS.addListener(HerbGuardians::onChunkLoad);
    NeoForge.EVENT_BUS.addListener(HerbGuardians::onEntityTick);
    NeoForge.EVENT_BUS.addListener(HerbGuardians::onDrops);
  }

  /** Registers a rare plant for approach checks. */
  static void track(Level level, BlockPos pos) {
    RARE.computeIfAbsent(level.dimension(), k -> new Long2ObjectOpenHashMap<>())
        .computeIfAbsent(HerbRegrowth.key(pos), k -> new LongOpenHashSet())
        .add(pos.asLong());
  }

  static void untrack(Level level, BlockPos pos) {
    var chunks = RARE.get(level.dimension());
    if (chunks == null) return;
    long chunk = HerbRegrowth.key(pos);
    var set = chunks.get(chunk);
    if (set == null) return;
    set.remove(pos.asLong());
    // Empty chunk sets are removed so the chunk is not scanned for plants.
    if (set.isEmpty()) chunks.remove(chunk);
  }

  /** How many rare plants are tracked in a level. */
  public static int listed(ServerLevel level) {
    var chunks = RARE.get(level.dimension());
    if (chunks == null) return 0;
    int n = 0;
    for (var set : chunks.values()) n += set.size();
    return n;
  }

  /** Approach check + deferred regrowth, once a second, for every level. */
  private static void onServerTick(ServerTickEvent.Post event) {
    MinecraftServer server = event.getServer();
    // Uses the server tick count modulo PERIOD, so every level is scanned once per second.
    if (server.getTickCount() % PERIOD != 0) return;
    long t0 = TickTimings.open();
    try {
      for (ServerLevel level : server.getAllLevels()) scan(level);
    } finally {
      TickTimings.close(Section.HERBS, t0);
    }
  }

  private static void onChunkLoad(ChunkEvent.Load event) {
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    ChunkPos chunk = event.getChunk().getPos();
    if (HerbRegrowth.get(level).has(HerbRegrowth.key(chunk))) {
      LOADED.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(chunk);
    }
  }

  /** One pass: regrowth for the players' own chunks, guardians for the plants within
   *  notice range of a player, regrowth for newly loaded chunks. */
  public static void scan(ServerLevel level) {
    scan(level, level.players());
  }

  /** Variant over a given set of players. */
  public static void scan(ServerLevel level, Collection<ServerPlayer> players) {
    if (players.isEmpty()) return;
    long now = level.getGameTime();
    var random = level.getRandom();
    var regrowth = HerbRegrowth.get(level);
    var chunks = RARE.get(level.dimension());

    for (var player : players) {
      if (player.isSpectator()) continue;
      ChunkPos at = player.chunkPosition();
      // Nothing to do where there is no pending regrowth, and no plant scan
      // when the level has no rare plants at all.
      if (regrowth.has(HerbRegrowth.key(at))) regrowth.resolve(level, at, now, random);
      if (chunks == null || chunks.isEmpty()) continue;
      // Mastery shrinks the notice radius; if a reduction exceeds TRIGGER the radius goes
      // negative, but the squared test still treats it by magnitude.
      int notice = TRIGGER - HerbalistMastery.noticeReduction(
          HerbalistAttachments.mastery(player).tier());
      // Only the 3x3 chunks around the player are looked at, so a plant up to 16 blocks off can be
      // missed when it sits two chunks away.
      for (int dx = -1; dx <= 1; dx++)
        for (int dz = -1; dz <= 1; dz++) {
          var set = chunks.get(ChunkPos.pack(at.x() + dx, at.z() + dz));
          if (set == null) continue;
          // The set is copied to an array because approach may untrack a stale plant and remove it
          // from this set during the loop.
          for (long packed : set.toLongArray()) {
            BlockPos pos = BlockPos.of(packed);
            // Compared squared to avoid a square root; with notice 16 a plant 16 blocks away still
            // counts.
            if (pos.distSqr(player.blockPosition()) <= notice * notice) {
              approach(level, pos);
            }
          }
        }
    }

    // Drain the chunks that loaded with pending regrowth, a few per pass.
    var pending = LOADED.get(level.dimension());
    if (pending == null || pending.isEmpty()) return;
    var iter = pending.iterator();
    // At most CHUNKS_PER_PASS entries are removed per pass; the rest wait for the next second.
    for (int n = 0; iter.hasNext() && n < CHUNKS_PER_PASS; n++) {
      ChunkPos cp = iter.next();
      // The entry is removed even if the chunk has since unloaded, so regrowth for that chunk
      // waits for its next load event.
      iter.remove();
      if (level.hasChunk(cp.x(), cp.z())) regrowth.resolve(level, cp, now, random);
    }
  }

  /** Standing near a listed rare plant can wake its guardian.
   *
   *  <p>The plant is re-verified first; a stale entry is dropped here.
   *
   *  @return the guardian, if one was born this call */
  public static Mob approach(ServerLevel level, BlockPos pos) {
    // A tracked position whose block is no longer a wild herb is dropped from tracking here.
    if (!(level.getBlockState(pos).getBlock() instanceof WildHerbBlock)) {
      untrack(level, pos);
      return null;
    }
    // A missing block entity or an already bound guardian blocks a new spawn; the bound UUID is
    // not checked for being alive here.
    if (!(level.getBlockEntity(pos) instanceof RareHerbBlockEntity herb)
        || herb.guardian().isPresent()) return null;

    int bracket = level.getBlockState(pos).getValue(WildHerbBlock.BRACKET);
    // Brackets 0 to 2 never get a guardian.
    if (bracket < 3) return null;
    // Only one bracket-5 guardian may be alive per level.
    if (bracket >= 5 && bossAlive(level)) return null;
    return spawn(level, pos, herb, bracket);
  }

  /** Places a bracket-5 wild ginseng at pos or up to two blocks above it.
   *  @return where it stands, or null */
  public static BlockPos placeTreasure(ServerLevel level, BlockPos pos) {
    var ginseng = WildHerbs.of(Identifier.fromNamespaceAndPath(
        "murimcraft", "wild_ginseng")).orElseThrow();
    BlockState plant = ginseng.block().get().defaultBlockState()
        .setValue(WildHerbBlock.BRACKET, 5);
    for (int dy = 0; dy <= 2; dy++) {
      BlockPos p = pos.above(dy);
      // Each of the three heights must be air and able to hold the plant; the lowest that fits is
      // used.
      if (level.getBlockState(p).isAir() && plant.canSurvive(level, p)) {
        level.setBlock(p, plant, Block.UPDATE_ALL);
        return p;
      }
    }
    return null;
  }

  public static void removeTreasure(ServerLevel level, BlockPos pos) {
    if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof WildHerbBlock) {
      level.removeBlock(pos, false);
    }
  }

  private static boolean bossAlive(ServerLevel level) {
    // Walks every entity in the level, so this costs more as the level grows; it runs only for
    // bracket-5 approaches.
    for (var e : level.getAllEntities()) {
      GuardianTie tie = e.getExistingDataOrNull(TIE);
      if (tie != null && tie.bracket() >= 5 && e.isAlive()) return true;
    }
    return false;
  }

  /** What guards the plant, chosen from its bracket and surroundings. */
  static EntityType<? extends Mob> pick(ServerLevel level, BlockPos pos, int bracket,
                                        RandomSource random) {
    if (bracket >= 5) return EntityTypes.RAVAGER;
    if (level.dimension() == Level.NETHER) return EntityTypes.HOGLIN;
    if (level.getFluidState(pos).is(FluidTags.WATER)) return EntityTypes.DROWNED;
    if (level.getBlockState(pos).getBlock() instanceof WildHerbBlock b
        && b.form() == Herb.Form.CAVE_DRIP) return EntityTypes.SPIDER;
    if (level.getBiome(pos).value().getBaseTemperature() <= 0.05f) return EntityTypes.POLAR_BEAR;
    return random.nextBoolean() ? EntityTypes.WOLF : EntityTypes.SPIDER;
  }

  private static Mob spawn(ServerLevel level, BlockPos pos, RareHerbBlockEntity herb, int bracket) {
    var random = level.getRandom();
    EntityType<? extends Mob> type = pick(level, pos, bracket, random);
    // The guardian's realm sits above its zone's: tier 3 +1, tier 4 +2, tier 5 +3.
    int steps = bracket >= 5 ? 3 : (bracket >= 4 ? 2 : 1);
    int realm = Math.clamp(MobRealm.geographic(MobCultivation.place(level, pos)) + steps, 0, 8);
    Mob leader = create(level, type, pos, bracket, realm, true, random);
    if (leader == null) return null;
    // Only the leader's UUID is bound to the herb; escorts are tied to the home position but not
    // recorded on the block entity.
    herb.bindGuardian(leader.getUUID());
    // A bracket-4 leader comes with two escorts one realm lower.
    if (bracket >= 4 && bracket < 5) {
      for (int i = 0; i < 2; i++) {
        // An escort that fails to create is skipped without affecting the leader.
        create(level, type, pos, bracket, Math.max(0, realm - 1), false, random);
      }
    }
    return leader;
  }

  private static Mob create(ServerLevel level, EntityType<? extends Mob> type, BlockPos home,
                            int bracket, int realm, boolean leader,
                            RandomSource random) {
    Mob mob = (Mob) type.create(level, EntitySpawnReason.EVENT);
    if (mob == null) return null;

    // Aquatic and cave-drip plants keep their guardian on the plant itself;
    // others spawn it a few blocks to the side.
    boolean pinned = level.getBlockState(home).getBlock() instanceof AquaticHerbBlock
        || (level.getBlockState(home).getBlock() instanceof WildHerbBlock b
            && b.form() == Herb.Form.CAVE_DRIP);
    // Unpinned offsets are 3 to 5 blocks in each horizontal axis with a random sign, so the spawn
    // lands 3 to 5 blocks off along both x and z.
    int x = home.getX() + (pinned ? 0 : (random.nextBoolean() ? 1 : -1) * (3 + random.nextInt(3)));
    int z = home.getZ() + (pinned ? 0 : (random.nextBoolean() ? 1 : -1) * (3 + random.nextInt(3)));
    // The heightmap is only read when that column's chunk is loaded; otherwise the plant's own
    // height is used.
    int y = pinned || !level.hasChunkAt(new BlockPos(x, home.getY(), z)) ? home.getY() :
        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    // A surface far above or below the plant (a roof, a cliff) is not used;
    // spawn level with the plant instead.
    if (pinned || Math.abs(y - home.getY()) > 6) y = home.getY();
    mob.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360f, 0f);

    MobCultivation.apply(mob, new MobRealm(realm, true));
    mob.setPersistenceRequired();
    // The home radius matches LEASH so vanilla home logic agrees with enforce.
    mob.setHomeTo(home, LEASH);
    mob.setData(TIE, new GuardianTie(home.asLong(), bracket, leader));
    mob.setCustomName(Component.translatable("murimcraft.herb.guardian", type.getDescription()));
    level.addFreshEntity(mob);
    return mob;
  }

  /** True while the herb's bound guardian is loaded and alive. */
  public static boolean guardianAlive(ServerLevel level, BlockEntity entity) {
    if (!(entity instanceof RareHerbBlockEntity herb) || herb.guardian().isEmpty()) return false;
    Entity guardian = level.getEntity(herb.guardian().get());
    return guardian != null && guardian.isAlive();
  }

  private static void onEntityTick(EntityTickEvent.Post event) {
    if (!(event.getEntity() instanceof Mob mob)) return;
    if (!(mob.level() instanceof ServerLevel level)) return;
    // Once per period per mob, staggered by entity id; only tied mobs are enforced.
    if ((mob.tickCount + mob.getId()) % PERIOD != 0 || !mob.hasData(TIE)) return;
    enforce(level, mob);
  }

  /** Keeps a guardian by its herb: past {@value LEASH_HARD} blocks it is teleported
   *  home, past {@value LEASH} it walks back with its target dropped, otherwise it
   *  targets the nearest player within {@value AGGRO} blocks of the herb. */
  public static void enforce(ServerLevel level, Mob mob) {
    enforce(level, mob, level.getNearestPlayer(mob, 48.0) != null);
  }

  /** @param watched whether a player is nearby; a guardian whose herb is gone is only
   *  discarded while nobody is watching. */
  public static void enforce(ServerLevel level, Mob mob, boolean watched) {
    GuardianTie tie = mob.getExistingDataOrNull(TIE);
    // Only mobs carrying a tie are handled; a dead mob is left alone so a dying guardian is not
    // teleported or retargeted.
    if (tie == null || !mob.isAlive()) return;

    // The herb the tie points at is gone (checked only where its chunk is loaded).
    BlockPos home = BlockPos.of(tie.home());
    // The herb check runs only where its chunk is loaded, so a guardian whose home chunk is
    // unloaded keeps its tie and is still leashed by distance.
    if (level.isLoaded(home)
        && !(level.getBlockState(home).getBlock() instanceof WildHerbBlock)) {
      // With a player near, the orphaned guardian is kept and returns before any leash or target
      // logic; it is discarded on a later pass once nobody is within 48 blocks.
      if (!watched) {
        mob.discard();
      }
      return;
    }

    double dx = mob.getX() - (home.getX() + 0.5);
    double dz = mob.getZ() - (home.getZ() + 0.5);
    // Distance is full 3D from the block centre horizontally and the block floor vertically; a mob
    // at dx 20, dy 0, dz 15 is 25 blocks out, past LEASH but under LEASH_HARD, so it walks back.
    double dist = Math.sqrt(dx * dx + dz * dz + Math.pow(mob.getY() - home.getY(), 2));

    // The hard leash is tested first so a far guardian is teleported rather than sent on a long
    // path; its target is dropped so it does not immediately chase away again.
    if (dist > LEASH_HARD) {
      mob.setTarget(null);
      mob.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
      return;
    }
    if (dist > LEASH) {
      mob.setTarget(null);
      mob.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.2);
      return;
    }
    // Without a live target: attack a player near the herb, or drift back if it strayed.
    if (mob.getTarget() == null || !mob.getTarget().isAlive()) {
      var near = level.getNearestPlayer(home.getX() + 0.5, home.getY(), home.getZ() + 0.5,
          AGGRO, EntitySelector.NO_CREATIVE_OR_SPECTATOR);
      if (near != null) mob.setTarget(near);
      else if (dist > 6) {
        mob.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.0);
      }
    }
  }

  /** Leaders of bracket 4 and up drop a beast core for their realm, unless the
   *  drops already hold one. */
  private static void onDrops(LivingDropsEvent event) {
    if (!(event.getEntity() instanceof Mob mob)) return;
    if (!(mob.level() instanceof ServerLevel level)) return;
    GuardianTie tie = mob.getExistingDataOrNull(TIE);
    if (tie == null || !tie.leader() || tie.bracket() < 4) return;
    for (var drop : event.getDrops()) {
      // A core already in the drops stops a second one being added.
      if (drop.getItem().is(MurimItems.BEAST_CORE.get())) return; // already dropped
    }
    MobRealm realm = mob.getExistingDataOrNull(WorldContent.MOB_REALM);
    event.getDrops().add(new ItemEntity(level, mob.getX(), mob.getY(), mob.getZ(),
        BeastCore.stack(realm == null ? 1 : Math.max(1, realm.realm()))));
  }

  /** The guardians bound to one herb, searched within 36 blocks of it. */
  public static List<Mob> guardiansOf(ServerLevel level, BlockPos home) {
    List<Mob> out = new ArrayList<>();
    // The box reaches LEASH plus 16 blocks each way from the herb, wide enough to catch guardians
    // that wander past LEASH before being walked back.
    for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(home).inflate(LEASH + 16.0))) {
      GuardianTie tie = m.getExistingDataOrNull(TIE);
      if (tie != null && tie.home() == home.asLong()) out.add(m);
    }
    return out;
  }

  /** Clears all tracked plants and pending chunks, for tests. */
  public static void clearForTest() {
    RARE.clear();
    LOADED.clear();
  }
}
