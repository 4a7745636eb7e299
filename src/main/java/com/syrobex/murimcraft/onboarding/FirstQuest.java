package com.syrobex.murimcraft.onboarding;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.realm.quest.Quest;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.QuestText;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.realm.quest.SeekQuests;
import com.syrobex.murimcraft.site.JoinSectEvent;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.BiomeColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The first quest: a wandering guide, a villager commissioned as a courier,
 * stands on dry ground within {@link #radius} blocks of the world spawn and
 * sends players without a sect down one of the joining {@link Paths}.
 *
 * <p>Each time he is lost or killed, he stands at the next {@code step}-th
 * point of a seeded, scattered plan; players are told where he stands so the
 * client can show it.
 */
public final class FirstQuest {
  private FirstQuest() {
  }

  /** Persistent-data flag marking the guide's body. */
  public static final String TAG = "murimcraft.first_guide";

  /** The sect the guide's villager body belongs to. */
  public static final Identifier SECT = Identifier.fromNamespaceAndPath("murimcraft", "wandering_guide");

  /** The guide roams within this many blocks of {@link #spawnPoint}. */
  public static final int RADIUS = 300;

  /** Nearer than this, a step's spot is too much like the spawn point itself. */
  static final int MIN = 24;

  /** A guide stands when a player comes within this of his planned spot. */
  static final int NEAR = 96;

  /** Confirming checks a missing body must fail before he is presumed lost. */
  static final int MISSES = 3;

  /** How often the guide is checked, in ticks: every two seconds. */
  private static final int PERIOD = 40;

  /** Where the guide's walk is centred; overridable. */
  public static volatile Function<ServerLevel, BlockPos> spawnPoint = level -> level.getRespawnData().pos();

  /** The horizontal radius of the guide's walk; overridable. */
  public static volatile int radius = RADIUS;

  /** Consecutive checks that came up without his body, out of {@link #MISSES}. */
  private static int misses;

  /** Set while a sect join completes the held quest, so the leader's line is not said. */
  private static boolean kneeling;

  /** What each player last saw of the guide, so they are only told what has changed. */
  private static final Map<UUID, GuideAt> SENT = new HashMap<>();

  public static void register(IEventBus modBus) {
    FirstPath.register(modBus);
    // The version string "1" must match on both sides for these payloads to be accepted.
    modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
        .playToClient(Open.TYPE, Open.STREAM_CODEC)
        .playToClient(GuideAt.TYPE, GuideAt.STREAM_CODEC)
        .playToServer(Pick.TYPE, Pick.STREAM_CODEC, (p, ctx) -> {
          // The picked entity must be a mob in the sender's own level; anything else is ignored.
          if (ctx.player() instanceof ServerPlayer sp
              && sp.level().getEntity(p.entity()) instanceof Mob guide)
            pick(sp, guide, p.id());
        }));
    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
      // The check runs once every 40 ticks, on the tick where the count mod 40 is 17, not on tick
      // 0 of each period.
      if (e.getServer().getTickCount() % PERIOD != 17)
        return;
      // Game test servers get no guide.
      if (e.getServer() instanceof net.minecraft.gametest.framework.GameTestServer)
        return;
      ServerLevel level = e.getServer().overworld();
      if (level.players().isEmpty())
        return;
      check(level, level.players());
      tell(level, level.players());
    });
    NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStartedEvent e) -> {
      ServerLevel level = e.getServer().overworld();
      // Cult sites are placed only when the world generates structures.
      if (e.getServer().getWorldGenSettings().options().generateStructures())
        Paths.cultSites(level);
      BlockPos from = level.getRespawnData().pos();
      // Every non-cult path's join point, worked out once off the tick thread.
      Util.backgroundExecutor().execute(() -> {
        long t0 = System.nanoTime();
        for (Paths.Path p : Paths.ALL)
          if (p.kind() != Paths.Kind.CULT)
            Paths.target(level, p, from);
        Murimcraft.LOGGER.info("MURIM_FIRST_PATHS join points warmed in {} ms",
            (System.nanoTime() - t0) / 1_000_000);
      });
    });
    NeoForge.EVENT_BUS.addListener(FirstQuest::onDeath);
    NeoForge.EVENT_BUS.addListener(FirstQuest::onJoin);
    // Lowest priority lets every other listener cancel the join first. A cancelled join changes
    // nothing.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FirstQuest::onSectJoin);
    NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> SENT
        .remove(e.getEntity().getUUID()));
    Talk.onOpen(FirstQuest::spoke);
    // The guide's greeting depends on where the player stands with the paths.
    com.syrobex.murimcraft.talk.TalkLines.greeter((npc, p) -> is(npc)
        ? net.minecraft.network.chat.Component.translatable(greetKey(p))
        : null);
    SeekQuests.onEnd(FirstQuest::ended);
    SeekQuests.onArrive(FirstQuest::arrived);
    // Choosing a path, and changing the choice, while the player has no sect.
    com.syrobex.murimcraft.talk.TalkOptions.register(com.syrobex.murimcraft.talk.TalkOption.of("first_path", 12,
        (n, p) -> is(n) && !Paths.inSect(p) && !FirstPath.get(p).chosen(),
        (n, p) -> open(p, n)));
    com.syrobex.murimcraft.talk.TalkOptions.register(com.syrobex.murimcraft.talk.TalkOption.of("first_path_change",
        12,
        (n, p) -> is(n) && !Paths.inSect(p) && FirstPath.get(p).chosen(),
        (n, p) -> open(p, n)));
  }

  /** What the guide says at greeting -- before talk begins. */
  private static String greetKey(Player p) {
    // Sect membership is checked first, so it wins over a chosen path.
    if (Paths.inSect(p))
      return "murimcraft.first_guide.greet.member";
    return FirstPath.get(p).chosen() ? "murimcraft.first_guide.greet.chosen" : "murimcraft.first_guide.greet.new";
  }

  /** Whether the entity carries the guide's {@link #TAG}. */
  public static boolean is(Entity e) {
    // A missing flag reads as false.
    return e.getPersistentData().getBooleanOr(TAG, false);
  }

  /** Whether the entity is a villager of the guide's sect, tagged or not. */
  public static boolean looksLikeGuide(Entity e) {
    return e instanceof com.syrobex.murimcraft.village.SectVillager v && SECT.equals(v.sect());
  }

  /**
   * Where the guide stands his {@code step}-th time.
   *
   * <p>
   * Each spot is drawn from a seeded random, uniformly across the
   * {@link #radius} disc around the anchor, kept away from {@code avoid}, and
   * off ocean and river biomes where any of the draws allows it.
   */
  public static BlockPos planned(ServerLevel level, BlockPos anchor, int step, @Nullable BlockPos avoid) {
    // Every draw is reproducible from the world seed, the step, the try index k and the anchor's
    // column, so the same step always yields the same spot across restarts. Returns null only when
    // all 24 draws fall within the avoid distance.
    ServerChunkCache source = level.getChunkSource();
    int r = Math.max(2, radius);
    int min = Math.min(MIN, r / 4);
    BlockPos first = null;
    // Up to 24 tries; k changes the seed so each try is a different draw for the same step.
    for (int k = 0; k < 24; k++) {
      RandomSource rnd = RandomSource.create(level.getSeed()
          ^ 0x6A09E667F3BCC909L
          ^ step * 0x9E3779B97F4A7C15L
          ^ k * 0xBF58476D1CE4E5B9L
          ^ BlockPos.asLong(anchor.getX(), 0, anchor.getZ()));
      double a = rnd.nextDouble() * Math.PI * 2;
      // The square root spreads spots evenly by area rather than crowding the centre. With radius
      // 300, min is 24 and d runs from 24 to 300; a radius of 2 gives min 0.
      double d = min + Math.sqrt(rnd.nextDouble()) * (r - min);
      BlockPos p = new BlockPos(
          anchor.getX() + (int) Math.round(Math.cos(a) * d),
          anchor.getY(),
          anchor.getZ() + (int) Math.round(Math.sin(a) * d));
      // Draws too close to the last stand are dropped outright. With radius 300 that distance is
      // 50 blocks; the floor of 3 applies only to small radii.
      if (avoid != null && horizontal(p, avoid) < Math.max(3, r / 6))
        continue;
      // The first draw that is far enough from avoid is kept as a fallback, so an all-water disc
      // still yields a spot rather than null.
      if (first == null)
        first = p;
      // The biome is read from the generator, so unloaded spots can be judged too.
      Holder<Biome> biome = BiomeColumns.get(source.getGenerator().getBiomeSource(),
          source.randomState(), p.getX(), 64, p.getZ());
      if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN)
          || biome.is(BiomeTags.IS_RIVER))
        continue;
      return p;
    }
    return first;
  }

  /** Where the guide's walk stands right now; null before there is one. */
  public static @Nullable BlockPos spot(ServerLevel level) {
    FirstGuide g = FirstGuide.get(level.getServer());
    if (g.anchor() == null)
      return null;
    // A current stand is reported as is; otherwise the planned spot for this step, which may still
    // be unstood.
    return g.stand() != null ? g.stand() : planned(level, g.anchor(), g.step(), g.left());
  }

  /**
   * The guide's walk: re-anchors it when the world spawn has moved, notices a
   * lost body, and stands him at his planned spot once a player is near it.
   */
  public static void check(ServerLevel level, List<? extends Player> players) {
    FirstGuide g = FirstGuide.get(level.getServer());
    BlockPos spawn = spawnPoint.apply(level);
    // A walk planned around a spawn point that has since moved starts over.
    if (g.anchor() == null || horizontal(g.anchor(), spawn) > 8) {
      Entity old = g.body() == null ? null : level.getEntity(g.body());
      if (old != null)
        vanish(level, old);
      if (g.anchor() != null)
        Murimcraft.LOGGER.info("MURIM_FIRST_GUIDE the world spawn moved to {}: he walks to a new spot",
            spawn.toShortString());
      g.anchor(spawn);
      misses = 0;
    }
    if (g.body() != null) {
      Entity body = level.getEntity(g.body());
      // Finding him alive resets the count, so the misses must be consecutive.
      if (body != null && body.isAlive()) {
        misses = 0;
        return;
      }
      // Only a loaded stand with a player near counts as a miss.
      BlockPos at = g.stand();
      if (at == null || !level.isLoaded(at) || !anyNear(players, at, 48))
        return;
      // Three confirming misses at one check per 40 ticks means roughly six seconds of absence in
      // view before he is declared lost.
      if (++misses < MISSES)
        return;
      misses = 0;
      g.lost();
    }
    BlockPos plan = planned(level, g.anchor(), g.step(), g.left());
    // He is only placed once a player is within NEAR of a loaded plan, so nothing is spawned into
    // empty or unloaded country.
    if (!level.isLoaded(plan) || !anyNear(players, plan, NEAR))
      return;
    BlockPos ground = ground(level, plan);
    // Ground right where he last stood is skipped as well.
    if (ground != null && g.left() != null && horizontal(ground, g.left()) < 2)
      ground = null;
    if (ground == null) {
      Murimcraft.LOGGER.info("MURIM_FIRST_GUIDE no dry ground at {}: the next spot", plan.toShortString());
      // When no ground is usable, the walk moves on to the next step, and the next check plans a
      // new spot.
      g.skip();
      return;
    }
    SectVillager body = spawn(level, ground);
    if (body != null) {
      g.stood(ground, body.getUUID());
      Murimcraft.LOGGER.info("MURIM_FIRST_GUIDE stands at {} (step {})", ground.toShortString(), g.step());
    }
  }

  private static boolean anyNear(List<? extends Player> players, BlockPos at, int reach) {
    for (Player p : players) {
      // Only live players in the overworld count, measured horizontally.
      if (p.isAlive() && p.level().dimension() == Level.OVERWORLD
          && Math.hypot(p.getX() - at.getX(), p.getZ() - at.getZ()) <= reach)
        return true;
    }
    return false;
  }

  /**
   * Distance ignores height.
   */
  static double horizontal(BlockPos a, BlockPos b) {
    return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
  }

  /**
   * Surface spot for a guide standing at {@code near} — dry, sturdy ground with
   * headroom. Searches outward in rings; null if no loaded column nearby has
   * such ground.
   */
  static @Nullable BlockPos ground(ServerLevel level, BlockPos near) {
    // Each ring is the square border at Chebyshev distance ring, so columns are tried
    // nearest-first, up to a 17 by 17 area of 289 columns. Unloaded columns are skipped, never
    // loaded.
    for (int ring = 0; ring <= 8; ring++)
      for (int dx = -ring; dx <= ring; dx++)
        for (int dz = -ring; dz <= ring; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != ring)
            continue;
          int x = near.getX() + dx, z = near.getZ() + dz;
          if (!level.isLoaded(new BlockPos(x, 0, z)))
            continue;
          // Feet go on the top motion-blocking block, ignoring leaves, and the block below must be
          // solid, dry and sturdy on its upper face.
          int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
          BlockPos feet = new BlockPos(x, y, z);
          BlockState under = level.getBlockState(feet.below());
          // Ground, not foliage.
          if (!under.getFluidState().isEmpty() || under.is(BlockTags.LEAVES)
              || !under.isFaceSturdy(level, feet.below(), Direction.UP))
            continue;
          if (!level.getFluidState(feet).isEmpty())
            continue;
          // Both blocks of the body's height must have no collision.
          if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
              || !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty())
            continue;
          return feet;
        }
    return null;
  }

  /**
   * Spawns the guide: a named courier without AI that stays where he is put.
   */
  public static @Nullable SectVillager spawn(ServerLevel level, BlockPos at) {
    SectVillager body = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
    if (body == null)
      return null;
    float yaw = level.getRandom().nextFloat() * 360f;
    body.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
    // The sect is set before the spawn is finalized.
    body.setSect(SECT);
    // The sect must be set before finalizeSpawn, which runs with it already in place.
    body.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
    body.setProfession(VillageProfession.COURIER);
    body.setRank("");
    body.setCustomName(Component.translatable("npc.murimcraft.wandering_guide"));
    body.setCustomNameVisible(true);
    // Without AI he does not wander off his stand. Persistence keeps him from despawning.
    body.setNoAi(true);
    body.setPersistenceRequired();
    body.getPersistentData().putBoolean(TAG, true);
    body.setTalkTitle(Component.translatable("murimcraft.first_guide.title"));
    // Position and facing are applied again after setup, so the body ends at the block centre with
    // the random yaw.
    body.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
    body.setYHeadRot(yaw);
    body.setYBodyRot(yaw);
    // If the level refuses the entity, null is returned and the walk records no stand.
    if (!level.addFreshEntity(body))
      return null;
    // A puff on arrival.
    level.sendParticles(ParticleTypes.CLOUD, at.getX() + 0.5, at.getY() + 0.2, at.getZ() + 0.5, 6, 0.3, 0.1, 0.3,
        0.01);
    return body;
  }

  /** Removes the outgoing guide with a quiet puff — a farewell, not a death. */
  private static void vanish(ServerLevel level, Entity body) {
    level.sendParticles(ParticleTypes.CLOUD, body.getX(), body.getY() + 1, body.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
    // Discard removes him without a death, so onDeath does not fire and the step does not advance.
    body.discard();
  }

  // ---------------------------------------------------------------- death --

  /**
   * When the current guide's body dies, his stand is forgotten so the next
   * one is met at a new spot.
   */
  private static void onDeath(LivingDeathEvent e) {
    if (!is(e.getEntity()) || !(e.getEntity().level() instanceof ServerLevel level))
      return;
    FirstGuide g = FirstGuide.get(level.getServer());
    // Deaths of other tagged entities leave the walk alone.
    if (g.body() == null || !g.body().equals(e.getEntity().getUUID()))
      return;
    g.died();
    Murimcraft.LOGGER.info("MURIM_FIRST_GUIDE died at {}: he will stand elsewhere (step {})",
        e.getEntity().blockPosition().toShortString(), g.step());
  }

  // --------------------------------------------------------- one guide --

  /**
   * A tagged entity loaded from disk that is not the current guide's body is
   * kept out of the world; any tagged villager that joins gets the guide's
   * talk title.
   */
  private static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
    if (!(e.getLevel() instanceof ServerLevel level) || !is(e.getEntity()))
      return;
    java.util.UUID body = FirstGuide.get(level.getServer()).body();
    // Only the body whose UUID is recorded may load from disk. Any other tagged copy is cancelled,
    // so at most one guide is restored. Freshly spawned bodies pass.
    if (e.loadedFromDisk() && (body == null || !body.equals(e.getEntity().getUUID()))) {
      e.setCanceled(true);
      return;
    }
    if (e.getEntity() instanceof com.syrobex.murimcraft.village.SectVillager v)
      v.setTalkTitle(Component.translatable("murimcraft.first_guide.title"));
  }

  /**
   * Sends each player the guide's place, only when it has changed, and hidden
   * once they are in a sect or have chosen a path.
   */
  static void tell(ServerLevel level, List<ServerPlayer> players) {
    BlockPos at = spot(level);
    for (ServerPlayer p : players) {
      // A player in a sect, or one who has chosen a path, is told HIDDEN rather than the spot.
      GuideAt now = at != null && !Paths.inSect(p) && !FirstPath.get(p).chosen()
          ? new GuideAt(true, at.getX(), at.getY(), at.getZ())
          : GuideAt.HIDDEN;
      // Nothing is sent while a player's view is unchanged. The entry is stored only after a send,
      // so a player without the channel is retried on every check.
      if (now.equals(SENT.get(p.getUUID())))
        continue;
      if (p.connection == null || !p.connection.hasChannel(GuideAt.TYPE))
        continue;
      SENT.put(p.getUUID(), now);
      net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, now,
          new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
    }
  }

  /**
   * Stands the guide at the given place and facing, replacing any current body.
   * The step does not advance.
   */
  public static @Nullable SectVillager placeHere(ServerLevel level, BlockPos at, float yaw) {
    FirstGuide g = FirstGuide.get(level.getServer());
    Entity old = g.body() == null ? null : level.getEntity(g.body());
    if (old != null)
      old.discard();
    // The anchor is reset to the current spawn, so the next check does not treat the walk as moved
    // and discard this body.
    g.anchor(spawnPoint.apply(level));
    SectVillager body = spawn(level, at);
    if (body == null)
      return null;
    body.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
    body.setYHeadRot(yaw);
    body.setYBodyRot(yaw);
    g.stood(at, body.getUUID());
    // Clearing every record makes the next tell resend the new spot to all players.
    SENT.clear();
    tell(level, level.players());
    return body;
  }

  /** Clears the player's chosen path and what was last sent to them. */
  public static void forget(ServerPlayer p) {
    FirstPath.update(p, f -> FirstPath.NONE);
    SENT.remove(p.getUUID());
  }

  public static void openFor(ServerPlayer player, Mob guide) {
    open(player, guide);
  }

  /** Sends the player the paths the guide offers, or has him say there are none. */
  static TalkOption.Reply open(ServerPlayer player, Mob guide) {
    List<Entry> rows = new ArrayList<>();
    for (Paths.Offer o : Paths.offers(player, guide.blockPosition())) {
      BlockPos gate = o.target().gate();
      rows.add(new Entry(o.path().id(), o.path().align(), o.path().colour(), gate.getX(), gate.getZ(), o.closed()));
    }
    Murimcraft.LOGGER.info("MURIM_FIRST_PATHS for {} from {}: {}", player.getScoreboardName(),
        guide.blockPosition().toShortString(),
        rows.stream().map(r -> r.id() + "@" + r.x() + "," + r.z() + (r.closed() ? "(closed)" : "")).toList());
    if (rows.isEmpty())
      return TalkOption.Reply.say(Component.translatable("murimcraft.first_guide.no_paths"));
    // A client without the channel gets no screen, but talk still closes.
    if (player.connection != null && player.connection.hasChannel(Open.TYPE))
      PacketDistributor.sendToPlayer(player, new Open(guide.getId(), FirstPath.get(player).path(), rows),
          new CustomPacketPayload[0]);
    return TalkOption.Reply.leave();
  }

  public static boolean pick(ServerPlayer player, Mob guide, String id) {
    return pick(player, guide, id, true);
  }

  /** Like {@link #pick(ServerPlayer, Mob, String)}, without the reach check. */
  public static boolean pickFor(ServerPlayer player, Mob guide, String id) {
    return pick(player, guide, id, false);
  }

  /** Gives the player the seek quest for the chosen path, if the guide offers it open. */
  private static boolean pick(ServerPlayer player, Mob guide, String id, boolean reach) {
    // A player must be within 8 blocks of a live, tagged guide and have no sect. The packet
    // handler always checks this reach.
    if (!is(guide) || !guide.isAlive() || reach && guide.distanceTo(player) > 8 || Paths.inSect(player))
      return false;
    Paths.Path path = Paths.of(id);
    if (path == null)
      return false;
    Paths.Offer offer = Paths.offers(player, guide.blockPosition()).stream()
        .filter(o -> o.path() == path).findFirst().orElse(null);
    if (offer == null)
      return false;
    if (offer.closed()) {
      player.sendSystemMessage(Component.translatable("murimcraft.first_guide.closed",
          Component.translatable("sect.murimcraft." + id)).withStyle(ChatFormatting.GRAY));
      return false;
    }
    // A seek quest already held is given up for the new one.
    SeekQuests.held(player).ifPresent(q -> RealmQuests.abandon(player, q.id()));
    QuestPlace name = new QuestPlace(offer.target().gate(), "", "", "", "path." + id + ".name", "", "", "");
    QuestPlace gate = new QuestPlace(offer.target().gate(), "", "", "", "path." + id + ".gate", "", "", "");
    QuestPlace leader = new QuestPlace(offer.target().leader(), "", "", "", "path." + id + ".leader", "", "", "");
    int quest = SeekQuests.give(player, id, path.sect().toString(), guide.blockPosition(), name, gate, leader);
    FirstPath.update(player, f -> new FirstPath(id, quest));
    player.sendSystemMessage(Component.translatable("murimcraft.master.say",
        guide.getName(), Component.translatable(path.key("send"))).withStyle(ChatFormatting.GRAY));
    Murimcraft.LOGGER.debug("{} chose the path of {} (quest #{})", player.getScoreboardName(), id, quest);
    return true;
  }

  static void arrived(ServerPlayer player, Quest q) {
    Paths.Path path = Paths.of(SeekQuests.path(q));
    if (path == null)
      return;
    player.sendSystemMessage(Component.translatable(path.key("arrive")).withStyle(ChatFormatting.YELLOW));
  }

  /** Talking to the path's leader once the quest has reached him completes it. */
  static void spoke(ServerPlayer player, Mob npc) {
    Quest q = SeekQuests.held(player).orElse(null);
    // Stage 0 means the player has not yet reached the path's site, so talking to the leader then
    // completes nothing.
    if (q == null || q.stage() < 1)
      return;
    Paths.Path path = Paths.of(SeekQuests.path(q));
    if (path != null && leads(npc, path))
      SeekQuests.complete(player, q);
  }

  /** Whether the NPC is a master or elder of the path's sect. */
  static boolean leads(Mob npc, Paths.Path path) {
    return npc instanceof SectMaster m && m.sect().equals(path.sect()) && (m.isMaster() || m.isElder());
  }

  static void ended(ServerPlayer player, Quest q, boolean done) {
    Paths.Path path = Paths.of(SeekQuests.path(q));
    if (done) {
      // A finished quest keeps the chosen path and records quest 0.
      FirstPath.update(player, f -> new FirstPath(f.path(), 0));
      if (path != null && !kneeling)
        player.sendSystemMessage(Component.translatable(path.key("leader_says")).withStyle(ChatFormatting.GOLD));
      return;
    }
    // A quest given up clears the choice only if it is the quest recorded for that path, so an
    // unrelated seek quest leaves the choice alone.
    FirstPath.update(player, f -> f.quest() == q.id() ? FirstPath.NONE : f);
    player.sendSystemMessage(Component.translatable("murimcraft.first_guide.given_up",
        QuestText.title(q)).withStyle(ChatFormatting.GRAY));
  }

  /** Joining a sect completes any held seek quest and records the path joined. */
  private static void onSectJoin(JoinSectEvent e) {
    if (e.isCanceled())
      return;
    ServerPlayer player = e.player();
    // The flag suppresses the leader's line in ended while the join completes the quest. The
    // finally block clears it even if completion throws.
    kneeling = true;
    try {
      SeekQuests.held(player).ifPresent(q -> SeekQuests.complete(player, q));
    } finally {
      kneeling = false;
    }
    Paths.Path path = Paths.of(e.sect().getPath());
    if (path != null && e.sect().getNamespace().equals("murimcraft")) {
      FirstPath.update(player, f -> new FirstPath(path.id(), 0));
      joined(player, path);
    }
  }

  static void joined(ServerPlayer player, Paths.Path path) {
    path.afterJoin().ifPresent(line -> Murimcraft.LOGGER.debug("{} joined {}: line {} is not shipped yet",
        player.getScoreboardName(), path.id(), line));
  }

  /** One path row of the choosing screen. */
  public record Entry(String id, String align, int colour, int x, int z, boolean closed) {
    /**
     * The field order here is the wire format; the client codec reads in the same order.
     */
    public static final net.minecraft.network.codec.StreamCodec<
        net.minecraft.network.RegistryFriendlyByteBuf, Entry> STREAM_CODEC = net.minecraft.network.codec.StreamCodec
            .composite(
            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, Entry::id,
            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, Entry::align,
            net.minecraft.network.codec.ByteBufCodecs.INT, Entry::colour,
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Entry::x,
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Entry::z,
            net.minecraft.network.codec.ByteBufCodecs.BOOL, Entry::closed,
            Entry::new);
  }

  public record Open(int entity, String current, java.util.List<Entry> entries)
      implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
    public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Open> TYPE = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(
        net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "first_path_open"));
    public static final net.minecraft.network.codec.StreamCodec<
        net.minecraft.network.RegistryFriendlyByteBuf, Open> STREAM_CODEC = net.minecraft.network.codec.StreamCodec
            .composite(
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Open::entity,
            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, Open::current,
            Entry.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list(32)), Open::entries,
            Open::new);

    @Override
    public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Open> type() {
      return TYPE;
    }
  }

  public record Pick(int entity, String id) implements
      net.minecraft.network.protocol.common.custom.CustomPacketPayload {
    public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Pick> TYPE = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(
        net.minecraft.resources.Identifier.fromNamespaceAndPath("murimcraft", "first_path_pick"));
    public static final net.minecraft.network.codec.StreamCodec<
        net.minecraft.network.RegistryFriendlyByteBuf, Pick> STREAM_CODEC = net.minecraft.network.codec.StreamCodec
            .composite(
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Pick::entity,
            net.minecraft.network.codec.ByteBufCodecs.stringUtf8(64), Pick::id,
            Pick::new);

    @Override
    public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Pick> type() {
      return TYPE;
    }
  }

  /**
   * Tells the client where the guide stands.
   *
   * <p>
   * {@code shown} false hides him.
   */
  public record GuideAt(boolean shown, int x, int y, int z) implements
      net.minecraft.network.protocol.common.custom.CustomPacketPayload {
    public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<GuideAt> TYPE = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("murimcraft", "first_guide_at"));
    public static final net.minecraft.network.codec.StreamCodec<
        net.minecraft.network.RegistryFriendlyByteBuf, GuideAt> STREAM_CODEC = net.minecraft.network.codec.StreamCodec
            .composite(
            net.minecraft.network.codec.ByteBufCodecs.BOOL, GuideAt::shown,
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, GuideAt::x,
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, GuideAt::y,
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT, GuideAt::z,
            GuideAt::new);

    @Override
    public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<GuideAt> type() {
      return TYPE;
    }

    /**
     * Coordinates are zero and unused when shown is false.
     */
    static final GuideAt HIDDEN = new GuideAt(false, 0, 0, 0);
  }
}
