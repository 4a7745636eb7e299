package com.syrobex.murimcraft.encounter;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WanderingMaster;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.BanditPatrols;
import com.syrobex.murimcraft.faction.FactionWarrior;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.network.RoadNetwork;
import com.syrobex.murimcraft.village.network.WorldRoads;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Stages road encounters. Now and then it checks each walking player: on a
 * planned road, inside a region, and lucky enough for the road's chance. If so
 * it draws one encounter and stages it — actors spawn on the road ahead, a
 * sound plays, and the encounter resolves from what the player then does.
 */
public final class EncounterDirector {
  /** Marks every actor we spawn; despawned the moment their encounter ends. */
  public static final String TAG = "murimcraft.encounter";

  /** Message sent to orthodox players who cut down a demonic raid. */
  public static final String SECT_STANDING = "murimcraft.encounter.sect_standing";
  private static final int CHECK = 900; // 45s between a player's chances
  private static final int[] AHEAD = {40, 32, 48}; // centre points along the road, tried in this order
  private static final double LEAVE = 96.0; // drift this far and the encounter ends
  /** Prep a hermit's lesson adds. */
  public static final float HERMIT_PREP = 0.1F;

  private EncounterDirector() {}

  public static final class Active {
    public final Identifier id;
    public final Encounter encounter;
    public final UUID player;
    public final BlockPos at;
    public long started;
    public final List<UUID> actors = new ArrayList<>();
    /** Which side each actor stands on — empty for everything but battles. */
    public final Map<UUID, Integer> sides = new HashMap<>();
    public boolean engaged; // a duel only counts once the player has touched steel
    public boolean resolved;
    /** Every player seen striking an actor of this encounter. */
    public final Set<UUID> participants = new LinkedHashSet<>();
    boolean rewarded;

    /** The level they were staged in. */
    public final net.minecraft.server.level.ServerLevel level;

    Active(Identifier id, Encounter e, UUID player, BlockPos at, long now, net.minecraft.server.level.ServerLevel level) {
      this.id = id;
      this.encounter = e;
      this.player = player;
      this.at = at;
      this.started = now;
      this.level = level;
    }

    long lifetime() {
      return switch (encounter.kind()) {
        case AMBUSH -> 6000;
        case MERCHANT -> 4000;
        case DUEL, PATROL -> 2400;
        case WOUNDED, HERMIT, BATTLE, OLD_MAN -> 3000;
      };
    }
  }

  private static final class PlayerState {
    long nextCheck;
    Active active;
    final Map<Identifier, Long> lastUsed = new HashMap<>();
  }

  private static final Map<UUID, PlayerState> PLAYERS = new HashMap<>();
  /** Actor uuid → their encounter, across all players. */
  private static final Map<UUID, Active> ACTORS = new HashMap<>();

  public static void register() {
    NeoForge.EVENT_BUS.addListener(
        (PlayerTickEvent.Post e) -> {
          // This runs once per second per player, offset to tick 13 of every 20.
          if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 13) {
            long t0 = TickTimings.open();
            tick(p);
            TickTimings.close(Section.ENCOUNTERS, t0);
          }
        });
    NeoForge.EVENT_BUS.addListener(EncounterDirector::onDamage);
    NeoForge.EVENT_BUS.addListener(
        (net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) -> {
          if (e.getEntity() instanceof ServerPlayer p) {
            PlayerState s = PLAYERS.get(p.getUUID());
            if (s != null && s.active != null) end(p.level(), s);
          } else if (ACTORS.containsKey(e.getEntity().getUUID())) actorDied(e.getEntity());
        });
    // Right-click a wounded traveller with a healing item: mend them. We take
    // the interaction (cancel + success) so an offered golden apple isn't eaten
    // out of their hand by vanilla's food handling.
    NeoForge.EVENT_BUS.addListener(EncounterDirector::onInteract);
    // While the player duels, sect villagers outside the encounter don't join in.
    NeoForge.EVENT_BUS.addListener(
        (net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent e) -> {
          if (e.getNewAboutToBeSetTarget() instanceof ServerPlayer p
              && e.getEntity() instanceof SectVillager
              && !ACTORS.containsKey(e.getEntity().getUUID())
              && dueling(p)) {
            e.setCanceled(true);
          }
        });
    // Changing dimension ends the player's encounter.
    NeoForge.EVENT_BUS.addListener(
        (net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e) -> {
          PlayerState s = PLAYERS.get(e.getEntity().getUUID());
          if (s != null && s.active != null
              && e.getEntity().level() instanceof ServerLevel level) end(level, s);
        });
    // Tagged actors no encounter owns any more (e.g. loaded from a save) are
    // kept out of the world.
    NeoForge.EVENT_BUS.addListener(
        (EntityJoinLevelEvent e) -> {
          // Client levels are left alone; only the server decides which actors exist.
          if (!e.getLevel().isClientSide() && e.getEntity().entityTags().contains(TAG)
              && !ACTORS.containsKey(e.getEntity().getUUID()))
            e.setCanceled(true);
        });
    NeoForge.EVENT_BUS.addListener(
        (net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> {
          // All state lives only in memory, so it is dropped when the server stops. Saved actors
          // are then refused when they rejoin.
          PLAYERS.clear();
          ACTORS.clear();
        });
  }

  public static Optional<Active> active(ServerPlayer p) {
    PlayerState s = PLAYERS.get(p.getUUID());
    return s == null ? Optional.empty() : Optional.ofNullable(s.active);
  }

  /** Is this player in the middle of a duel, facing a rival? */
  static boolean dueling(ServerPlayer p) {
    PlayerState s = PLAYERS.get(p.getUUID());
    return s != null
        && s.active != null
        && s.active.encounter.kind() == Encounter.Kind.DUEL
        && s.active.engaged
        && !s.active.resolved;
  }

  /** Is this entity one of our encounter actors? */
  public static boolean isActor(Entity e) {
    return ACTORS.containsKey(e.getUUID());
  }

  static void tick(ServerPlayer p) {
    ServerLevel level = p.level();
    PlayerState s = PLAYERS.computeIfAbsent(p.getUUID(), u -> new PlayerState());
    long now = level.getGameTime();
    if (s.active != null) {
      manage(level, p, s, now);
      return;
    }
    // This is reached only with no active encounter. The next chance is set before the early
    // returns below, so a failed roll still waits the full CHECK interval.
    if (now < s.nextCheck) return;
    s.nextCheck = now + CHECK;
    // Creative, spectator and dead players still use up their check.
    if (p.isCreative() || p.isSpectator() || !p.isAlive()) return;

    WorldRoads.Road road = onRoad(level, p);
    if (road == null) return; // not on a road
    // Hunters on the player's trail take the road's turn instead.
    if (com.syrobex.murimcraft.crime.Hunters.onRoad(level, p, () -> ahead(level, p, road))) return;
    int region = RoadNetwork.region(level.getSeed(), p.getX(), p.getZ());
    if (region < 0) return;
    double dist = RoadNetwork.fromCentre(level.getSeed(), region, p.getX(), p.getZ());
    RandomSource rng = p.getRandom();
    // The roll needs to come in under the distance-based chance. A chance of 0 or below never
    // passes, and a chance of 1 or above always passes.
    if (rng.nextDouble() >= EncounterRules.chance(dist)) return;

    EncounterRules.Context ctx =
        new EncounterRules.Context(
            region == 0 ? "cult" : "plains",
            road.tier.ordinal(),
            dist,
            level.isDarkOutside(),
            MurimAttachments.get(p).realm(),
            MurimAttachments.get(p).sect().map(Object::toString).orElse(""),
            hatedBy(level, p));
    // A player the wandering master has already fed doesn't draw the old man.
    boolean fed = WanderingMaster.fed(p);
    List<EncounterRules.Entry> options =
        fed
            ? all(level).stream()
                .filter(e -> e.encounter().kind() != Encounter.Kind.OLD_MAN)
                .toList()
            : all(level);
    // lastUsed is passed so the rules can weigh cooldowns per encounter id.
    var picked = EncounterRules.pick(options, ctx, s.lastUsed, now, rng.nextDouble());
    if (picked == null) return;
    BlockPos at = ahead(level, p, road);
    if (at == null) return;
    start(level, p, picked.id(), picked.encounter(), at);
  }

  public static List<EncounterRules.Entry> all(ServerLevel level) {
    // Entries are sorted by id so that the same roll picks the same encounter no matter how the
    // registry orders them.
    return level.registryAccess().lookupOrThrow(MurimRegistries.ENCOUNTER).listElements()
        .map(h -> new EncounterRules.Entry(h.key().identifier(), h.value()))
        .sorted(Comparator.comparing(e -> e.id().toString()))
        .toList();
  }

  /** The road the player is standing on, if it's one of ours and it's planned. */
  static WorldRoads.Road onRoad(ServerLevel level, ServerPlayer p) {
    Optional<WorldRoads.Graph> g = WorldRoads.ready(level);
    if (g.isEmpty()) return null;
    int px = p.getBlockX(), pz = p.getBlockZ();
    // Only cells in the player's own chunk are checked. A cell just across a chunk border is not
    // seen.
    long key = net.minecraft.world.level.ChunkPos.pack(px >> 4, pz >> 4);
    for (WorldRoads.Road r : g.get().roads) {
      WorldRoads.Planned plan = r.plannedOrNull();
      if (plan == null) continue;
      List<WorldRoads.Cell> here = plan.byChunk().get(key);
      if (here == null) continue;
      for (WorldRoads.Cell c : here)
        if (c.kind() <= 1
            && Math.abs(c.x() - px) <= 3
            && Math.abs(c.z() - pz) <= 3
            && Math.abs(c.y() - p.getBlockY()) <= 4) return r;
    }
    return null;
  }

  /** A clear standing spot on the road ahead of the player, or behind them
   *  if nothing ahead is free. */
  static BlockPos ahead(ServerLevel level, ServerPlayer p, WorldRoads.Road road) {
    // Callers pass only a road that onRoad returned, and onRoad returns only a road with a plan,
    // so plannedOrNull is not null here.
    List<BlockPos> centre = road.plannedOrNull().centre();
    int nearest = 0;
    double best = Double.MAX_VALUE;
    for (int i = 0; i < centre.size(); i++) {
      double d = centre.get(i).distToCenterSqr(p.position());
      if (d < best) {
        best = d;
        nearest = i;
      }
    }
    Vec3 look = p.getLookAngle();
    // Look ahead first; only if nothing there is free, look behind.
    for (boolean backwards : new boolean[] {false, true})
      for (int k : AHEAD)
        for (int dir : new int[] {1, -1}) { // one way along the road, then the other
          // Candidate indices are tried in the order nearest+40, nearest-40, nearest+32,
          // nearest-32, nearest+48, nearest-48. Indices outside the centre list are skipped.
          int i = nearest + dir * k;
          if (i < 0 || i >= centre.size()) continue;
          BlockPos c = centre.get(i);
          Vec3 to = Vec3.atCenterOf(c).subtract(p.position());
          // A dot product below zero means the spot lies behind the player's facing on the
          // horizontal plane. In the first pass, spots behind are skipped; in the second pass,
          // spots ahead are skipped.
          if ((to.x * look.x + to.z * look.z < 0) != backwards) continue;
          BlockPos stand = c.above();
          if (!level.isLoaded(stand)) continue;
          if (level.getBlockState(stand).isAir() && level.getBlockState(stand.above()).isAir())
            return stand;
        }
    return null;
  }

  public static Active start(
      ServerLevel level, ServerPlayer p, Identifier id, Encounter e, BlockPos at) {
    PlayerState s = PLAYERS.computeIfAbsent(p.getUUID(), u -> new PlayerState());
    // Starting a new encounter ends any current one first, which despawns its actors.
    if (s.active != null) end(level, s);
    long now = level.getGameTime();
    Active a = new Active(id, e, p.getUUID(), at, now, level);
    s.active = a;
    // The cooldown is recorded when an encounter is staged, even for one started directly rather
    // than drawn by tick.
    s.lastUsed.put(id, now);

    int realm = MurimAttachments.get(p).realm();
    int region = RoadNetwork.region(level.getSeed(), at.getX(), at.getZ());
    RandomSource rng = level.getRandom();
    for (int side = 0; side < e.actors().size(); side++) {
      Encounter.Actor spec = e.actors().get(side);
      int n =
          spec.minCount()
              + rng.nextInt(Math.max(1, spec.maxCount() - spec.minCount() + 1));
      for (int i = 0; i < n; i++) {
        // A failed spawn only lowers the count; the encounter still starts, even with no actors at
        // all.
        Mob m = spawn(level, spec, at, i, region, rng, rivalsOf(e, p));
        if (m == null) continue;
        int mr =
            EncounterRules.actorRealm(
                realm,
                spec.minRealmOffset()
                    + rng.nextInt(Math.max(1, spec.maxRealmOffset() - spec.minRealmOffset() + 1)));
        MobCultivation.apply(m, new MobRealm(mr, false));
        if (e.kind() == Encounter.Kind.WOUNDED) {
          m.setHealth(m.getMaxHealth() * 0.25F);
          m.setNoAi(true); // lying down until tended
        }
        if (e.kind() == Encounter.Kind.HERMIT) {
          m.setNoAi(true);
          m.setPermanentlyInvulnerable(true); // cannot be harmed
        }
        if (e.kind() == Encounter.Kind.OLD_MAN && m instanceof SectVillager v) {
          m.setNoAi(true); // stays where he is
          WanderingMaster.appoint(v);
        }
        m.addTag(TAG);
        ACTORS.put(m.getUUID(), a);
        a.actors.add(m.getUUID());
        // A battle has two fronts: side 0 to the west, side 1 to the east,
        // facing each other.
        if (e.kind() == Encounter.Kind.BATTLE) {
          a.sides.put(m.getUUID(), side);
          m.snapTo(
              m.getX() + (side == 0 ? -4 : 4),
              m.getY(),
              m.getZ(),
              side == 0 ? -90F : 90F,
              0);
        }
        // Realm, flags, tag and registration in ACTORS are all set before the entity joins the
        // level. Otherwise the join listener would cancel an actor that carries TAG but is not yet
        // owned.
        level.addFreshEntity(m);
        m.getLookControl().setLookAt(p);
      }
    }
    if (e.kind() == Encounter.Kind.BATTLE) {
      engage(level, a, actors(level, a));
    }
    // A duel whose rival is already hostile counts as engaged from the start.
    if (e.kind() == Encounter.Kind.DUEL
        && actors(level, a).stream().anyMatch(m -> attacks(a, m, p))) a.engaged = true;
    if (e.aggressive() && !p.isCreative() && !p.isSpectator())
      for (Mob m : actors(level, a)) if (attacks(a, m, p)) m.setTarget(p);
    announce(level, p, a);
    Murimcraft.LOGGER.info(
        "Encounter {} for {} at {} ({} actors)",
        id,
        p.getName().getString(),
        at,
        a.actors.size());
    // A merchant has nothing to resolve.
    if (e.kind() == Encounter.Kind.MERCHANT) a.resolved = true;
    return a;
  }

  /** Every faction whose standing with the player is HATED or worse. */
  static Set<String> hatedBy(ServerLevel level, ServerPlayer p) {
    Standing standing = Factions.get(p);
    java.util.HashSet<String> out = new java.util.HashSet<>();
    for (Identifier f : Factions.all(level.registryAccess()).keySet())
      if (standing.tier(f).compareTo(Standing.Tier.HATED) <= 0) out.add(f.toString());
    return out;
  }

  /** For a rival encounter, the sects its actors may be drawn from against this
   *  player; null when there are none or the encounter isn't a rival one. */
  private static @Nullable List<Identifier> rivalsOf(Encounter e, ServerPlayer p) {
    if (!e.rival()) return null;
    List<String> out =
        EncounterRules.rivals(e, MurimAttachments.get(p).sect().map(Object::toString).orElse(""));
    // An empty rival list falls back to null, so spawn then uses the actor spec's own sects.
    return out.isEmpty() ? null : out.stream().map(Identifier::parse).toList();
  }

  private static Mob spawn(
      ServerLevel level, Encounter.Actor spec, BlockPos at, int index, int region, RandomSource rng, @Nullable List<Identifier> rivals) {
    EntityType<?> type =
        BuiltInRegistries.ENTITY_TYPE.getValue(spec.entity());
    // An id that is missing, or that names something other than a mob, skips that actor with a
    // warning.
    if (type == null || !(type.create(level, EntitySpawnReason.EVENT) instanceof Mob m)) {
      Murimcraft.LOGGER.warn("Encounter actor {} is not a mob", spec.entity());
      return null;
    }
    // A loose spread around the meeting point — a pair, a trio — not a knot.
    double angle = index * 2.4 + rng.nextDouble() * 0.6;
    // The first actor stands on the meeting point. Each later actor is placed 1.5 to 2.5 blocks
    // out, with angles about 2.4 radians apart so they spread instead of stacking.
    double r = index == 0 ? 0 : 1.5 + rng.nextDouble();
    m.snapTo(
        at.getX() + 0.5 + Math.cos(angle) * r,
        at.getY(),
        at.getZ() + 0.5 + Math.sin(angle) * r,
        rng.nextFloat() * 360F,
        0);
    if (m instanceof SectVillager v) {
      List<Identifier> sects = rivals != null ? rivals : spec.sects();
      Identifier sect =
          !sects.isEmpty()
              ? sects.get(rng.nextInt(sects.size()))
              : region == 0
                  ? DivineCult.SECT
                  : Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");
      v.setSect(sect);
      spec.profession().ifPresent(id -> v.setProfession(VillageProfession.parse(id)));
    }
    m.finalizeSpawn(
        level,
        level.getCurrentDifficultyAt(m.blockPosition()),
        EntitySpawnReason.EVENT,
        m instanceof net.minecraft.world.entity.AgeableMob
            ? new net.minecraft.world.entity.AgeableMob.AgeableMobGroupData(false)
            : null);
    return m;
  }

  private static void announce(ServerLevel level, ServerPlayer p, Active a) {
    String base = a.encounter.message();
    String key = base;
    var sound = net.minecraft.sounds.SoundEvents.VILLAGER_AMBIENT;
    switch (a.encounter.kind()) {
      case PATROL -> {
        // A patrol announces itself as hostile or friendly by how its men regard the player.
        boolean hostile =
            actors(level, a).stream().anyMatch(m -> attacks(a, m, p));
        key = base + (hostile ? ".hostile" : ".friendly");
        sound =
            hostile
                ? net.minecraft.sounds.SoundEvents.VINDICATOR_AMBIENT
                : net.minecraft.sounds.SoundEvents.VILLAGER_YES;
      }
      case AMBUSH ->
          // An ambush where nobody means the player harm is a friendly meeting,
          // resolved on arrival.
          {
            if (actors(level, a).stream().noneMatch(m -> attacks(a, m, p))) {
              key = "murimcraft.encounter.ambush.brothers";
              // A peaceful ambush resolves here. This is why the chat colour below turns gold
              // instead of red.
              a.resolved = true;
            } else sound = net.minecraft.sounds.SoundEvents.VINDICATOR_CELEBRATE;
          }
      case DUEL -> sound = net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP;
      case WOUNDED -> sound = net.minecraft.sounds.SoundEvents.VILLAGER_HURT;
      default -> {}
    }
    p.sendSystemMessage(
        net.minecraft.network.chat.Component.translatable(key)
            .withStyle(a.encounter.kind() == Encounter.Kind.AMBUSH && !a.resolved ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.GOLD));
    level.playSound(
        null,
        a.at,
        sound,
        net.minecraft.sounds.SoundSource.NEUTRAL,
        1.5F,
        1.0F);
  }

  /**
   * Does this actor mean harm to the player? Faction warriors only in an
   * ambush on a player they hunt; sect villagers when hostile, or when the
   * encounter is aggressive and they aren't friendly; anything else only in
   * an ambush.
   */
  public static boolean attacks(Active a, Mob m, ServerPlayer p) {
    if (m instanceof FactionWarrior w)
      return a.encounter.kind() == Encounter.Kind.AMBUSH
              && w.hunts(p);
    if (m instanceof SectVillager v) {
      Standing.Attitude regard = v.regard(p);
      return regard == Standing.Attitude.HOSTILE
          || (a.encounter.aggressive() && regard != Standing.Attitude.FRIENDLY);
    }
    return a.encounter.kind() == Encounter.Kind.AMBUSH;
  }

  public static List<Mob> actors(ServerLevel level, Active a) {
    List<Mob> out = new ArrayList<>();
    for (UUID u : a.actors)
      if (level.getEntity(u) instanceof Mob m && m.isAlive()) out.add(m);
    return out;
  }

  private static void manage(ServerLevel level, ServerPlayer p, PlayerState s, long now) {
    Active a = s.active;
    // An encounter staged in another level ends.
    if (a.level != level) {
      end(level, s);
      return;
    }
    List<Mob> alive = actors(level, a);
    boolean far =
        p.position().distanceTo(Vec3.atCenterOf(a.at)) > LEAVE;
    // Lifetimes are 6000 ticks for an ambush, 4000 for a merchant, 2400 for a duel or patrol, and
    // 3000 for the rest.
    boolean old = now - a.started > a.lifetime();
    // An overdue encounter lingers while an actor is still fighting the player.
    boolean retire = old && !fighting(alive, p);
    if (alive.isEmpty() || far || retire) {
      end(level, s);
      return;
    }
    // Living actors re-find their quarry if they lost it.
    if (a.encounter.aggressive() && !a.resolved)
      for (Mob m : alive)
        if (m.getTarget() == null && attacks(a, m, p))
          if (!p.isCreative() && !p.isSpectator()) m.setTarget(p);
    switch (a.encounter.kind()) {
      case DUEL -> {
        // 1200 ticks is one minute for the player to strike the rival.
        if (!a.engaged && now - a.started > 1200) {
          // An untaken duel lapses.
          p.sendSystemMessage(
              net.minecraft.network.chat.Component.translatable("murimcraft.encounter.duel.lapsed")
                  .withStyle(net.minecraft.ChatFormatting.GRAY));
          end(level, s);
        }
      }
      case WOUNDED -> {
        if (!a.resolved && now - a.started > 2400) {
          p.sendSystemMessage(
              net.minecraft.network.chat.Component.translatable(
                      "murimcraft.encounter.wounded.lapsed")
                  .withStyle(net.minecraft.ChatFormatting.GRAY));
          end(level, s);
        }
      }
      case HERMIT -> {
        if (!a.resolved && now - a.started > 2400) {
          p.sendSystemMessage(
              net.minecraft.network.chat.Component.translatable("murimcraft.encounter.hermit.lapsed")
                  .withStyle(net.minecraft.ChatFormatting.GRAY));
          end(level, s);
        }
      }
      case BATTLE -> {
        // Returning here skips nothing else, because this is the last step of manage.
        if (a.resolved) return;
        int[] sides = new int[2];
        // An actor with no recorded side counts as side 0. The array index is always 0 or 1
        // because only those sides are ever stored.
        for (Mob m : alive) sides[a.sides.getOrDefault(m.getUUID(), 0)]++;
        // Both fronts still stand, so any actor whose foe has died picks a new one. Once a side is
        // empty, the battle resolves exactly once, because the guard above returns on later ticks.
        if (sides[0] != 0 && sides[1] != 0) engage(level, a, alive);
        else {
          a.resolved = true;
          // Both sides can be empty only when every actor is gone, and that case already ended the
          // encounter above. So here the winner is whichever side still has someone.
          int winner = sides[0] > 0 ? 0 : 1;
          p.sendSystemMessage(
              net.minecraft.network.chat.Component.translatable(a.encounter.message() + ".won." + (winner == 0 ? "first" : "second"))
                  .withStyle(net.minecraft.ChatFormatting.GOLD));
          // The survivors stand down.
          for (Mob m : alive) {
            m.setTarget(null);
            m.getNavigation().stop();
          }
          // Wind the clock down so the encounter ends ten seconds from now.
          a.started = Math.min(a.started, now - a.lifetime() + 200);
        }
      }
      case OLD_MAN -> {
        // The old man leaves after two minutes even once resolved, unlike the wounded or the
        // hermit.
        if (now - a.started > 2400) {
          p.sendSystemMessage(
              net.minecraft.network.chat.Component.translatable("murimcraft.encounter.old_man.lapsed")
                  .withStyle(net.minecraft.ChatFormatting.GRAY));
          end(level, s);
        }
      }
      default -> {}
    }
  }

  /** Is any of these actors targeting the player — is the fight still on? */
  private static boolean fighting(List<Mob> alive, ServerPlayer p) {
    // This compares identity: only a mob targeting this very player entity counts.
    for (Mob m : alive) if (m.getTarget() == p) return true;
    return false;
  }

  /** Caps blows from actors and bandits on players, records who fights an
   *  encounter, and lets a duel rival yield instead of falling. */
  private static void onDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
    LivingEntity target = e.getEntity();
    Entity culprit = e.getSource().getEntity();
    if (target instanceof ServerPlayer p
        && (culprit != null && ACTORS.containsKey(culprit.getUUID()))) {
      float dealt = hitOnPlayer(p, culprit, e.getAmount());
      // Nothing left of the blow: it was turned into a yielding.
      if (dealt <= 0) e.setCanceled(true); else e.setAmount(dealt);
      return;
    }
    // Bandit patrol blows are capped too.
    if (target instanceof ServerPlayer bp && (culprit != null && BanditPatrols.isMember(culprit))) {
      e.setAmount(EncounterRules.capHit(e.getAmount(), bp.getMaxHealth()));
      return;
    }
    // From here on the target is an actor. Blows from any player count them as a participant, but
    // only the encounter's own player engages it.
    if (!ACTORS.containsKey(target.getUUID())) return;
    Active a = ACTORS.get(target.getUUID());
    if (culprit instanceof ServerPlayer attacker) a.participants.add(attacker.getUUID());
    // A duel rival who is struck turns on the player even if it was not hostile before.
    if (culprit instanceof ServerPlayer player && player.getUUID().equals(a.player)) {
      a.engaged = true;
      if (a.encounter.kind() == Encounter.Kind.DUEL && !a.resolved) {
        if (target instanceof Mob m) m.setTarget(player);
        // The rival yields before the blow would bring him below 30% health.
        if (target.getHealth() - e.getAmount() < target.getMaxHealth() * 0.3F) {
          e.setCanceled(true);
          duelOver(player, a, true);
        }
      }
    }
  }

  /** Caps an actor's blow on the player; in a duel, a blow that would leave the
   *  player below a quarter of their health ends the duel instead. */
  public static float hitOnPlayer(ServerPlayer p, Entity culprit, float dealt) {
      Active a = ACTORS.get(culprit.getUUID());
      if (a == null) return dealt;
      float incoming = EncounterRules.capHit(dealt, p.getMaxHealth());
      if (a.encounter.kind() == Encounter.Kind.DUEL
              && p.getHealth() - incoming < p.getMaxHealth() * 0.25f) {
          duelOver(p, a, false); // the killing blow becomes a yielding
          return 0;
      }
      return incoming;
  }

  /** The duel resolves: one of them has yielded and the rivals stand down. */
  static void duelOver(ServerPlayer p, Active a, boolean jongseolWon) {
      // This guard keeps the rewards and messages from running twice when a yielding happens more
      // than once.
      if (a.resolved) return;
      a.resolved = true;
      ServerLevel level = p.level();
      for (Mob m : actors(level, a)) {
          m.setTarget(null);
          m.getNavigation().stop();
      }
      p.sendSystemMessage(
              net.minecraft.network.chat.Component.translatable(
                              jongseolWon ? "murimcraft.encounter.duel.won" : "murimcraft.encounter.duel.lost")
                      .withStyle(net.minecraft.ChatFormatting.GOLD));
      if (jongseolWon) {
          net.minecraft.world.entity.ExperienceOrb.award(
                  level, p.position(), 20 + 10 * MurimAttachments.get(p).realm());
          com.syrobex.murimcraft.founding.Founding.noteEncounter(p, "duellist");
          com.syrobex.murimcraft.faction.Factions.deed(
                  p, "honourable_duel", com.syrobex.murimcraft.faction.Factions.RIGHTEOUS);
          rewardDefeat(level, a);
          // The first living actor stands for the rival. If none is left, no manual is dropped.
          actors(level, a).stream()
              .findFirst()
              .ifPresent(rival -> com.syrobex.murimcraft.cultivation.ManualDrops.duelWon(p, rival, a.encounter.rival()));
      }
      // A lost duel also pays nothing later: rewardDefeat returns at once once this flag is set.
      a.rewarded = true; // either way, nothing more is paid out
      // Wind the clock down so the encounter ends ten seconds from now.
      a.started = Math.min(a.started, level.getGameTime() - a.lifetime() + 200);
  }

  /**
   * An actor died. Once the last one has fallen, an ambush is cleared, the
   * defeat is credited, a beaten ambush or hostile patrol pays out its loot
   * if the player fought it, and the encounter ends.
   */
  private static void actorDied(LivingEntity actor) {
    // Removing the actor first means a second death event for the same entity finds nothing and
    // returns.
    Active a = ACTORS.remove(actor.getUUID());
    if (a == null || !(actor.level() instanceof ServerLevel level)) return;
    // The dying actor may still report as alive during its death event, so it is excluded here.
    // Any other living actor means the encounter goes on.
    if (actors(level, a).stream().anyMatch(m -> m != actor)) return;
    if (a.encounter.kind() == Encounter.Kind.AMBUSH
        && level.getPlayerByUUID(a.player) instanceof ServerPlayer p) {
      a.resolved = true;
      p.sendSystemMessage(
          net.minecraft.network.chat.Component.translatable(
                  "murimcraft.encounter.ambush.cleared")
              .withStyle(net.minecraft.ChatFormatting.GOLD));
    }
    rewardDefeat(level, a);
    boolean beaten =
        a.encounter.kind() == Encounter.Kind.AMBUSH
            || (a.encounter.kind() == Encounter.Kind.PATROL && a.encounter.aggressive());
    if (beaten
        && a.engaged
        && level.getPlayerByUUID(a.player) instanceof ServerPlayer p)
      reward(level, p, a, actor.position());
    PlayerState s = PLAYERS.get(a.player);
    if (s != null && s.active == a) end(level, s);
  }

  /** Credits the participants of a defeated encounter — once: cult merit for
   *  patrols and duels, and a standing notice to orthodox players who cut down
   *  a demonic raid. */
  private static void rewardDefeat(ServerLevel level, Active a) {
    // This runs once per encounter, whether it is reached from a duel's end or from the last
    // actor's death.
    if (a.rewarded) return;
    a.rewarded = true;
    // With no participants there is nobody to credit, but the encounter is still marked as
    // rewarded.
    if (a.participants.isEmpty()) return;
    boolean merit =
        (a.encounter.kind() == Encounter.Kind.PATROL
                || a.encounter.kind() == Encounter.Kind.DUEL)
            && a.encounter.merit() > 0;
    boolean blame = cultBreak(level, a.encounter);
    // Plain ambushes or duels without merit still end here, after the rewarded flag is set.
    if (!merit && !blame) return;
    for (UUID id : a.participants)
      if (level.getPlayerByUUID(id) instanceof ServerPlayer pp) {
        if (merit)
          CultMerit.awardAgainst(
              pp,
              a.encounter.merit(),
              actorFactions(level, a.encounter),
              CultMerit.REASON_ENCOUNTER);
        if (blame && orthodox(pp))
          pp.sendSystemMessage(
              net.minecraft.network.chat.Component.translatable(SECT_STANDING)
                  .withStyle(net.minecraft.ChatFormatting.GOLD));
      }
  }

  /** The factions of the sects an encounter's actors can come from. */
  static Set<Identifier> actorFactions(ServerLevel level, Encounter e) {
    Set<Identifier> out = new HashSet<>();
    for (Encounter.Actor a : e.actors())
      for (Identifier sect : a.sects()) Factions.ofSect(level.registryAccess(), sect).ifPresent(out::add);
    return out;
  }

  /** Is this a raid (an ambush or aggressive patrol) with actors from a
   *  demonic sect? */
  static boolean cultBreak(ServerLevel level, Encounter e) {
    boolean raid =
        e.kind() == Encounter.Kind.AMBUSH
            || (e.kind() == Encounter.Kind.PATROL && e.aggressive());
    if (!raid) return false;
    for (Encounter.Actor a : e.actors())
      for (Identifier sect : a.sects())
        if (Factions.ofSect(level.registryAccess(), sect).filter(Factions.DEMONIC::equals).isPresent())
          return true;
    return false;
  }

  /** Is the player in a righteous sect? */
  private static boolean orthodox(ServerPlayer player) {
    return MurimAttachments.get(player).sect()
        .flatMap(sect -> Factions.ofSect(player.level().registryAccess(), sect))
        .filter(Factions.RIGHTEOUS::equals)
        .isPresent();
  }

  private static void onInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract e) {
    Active a = ACTORS.get(e.getTarget().getUUID());
    if (a == null || a.encounter.kind() != Encounter.Kind.WOUNDED) return;
    if (!(e.getEntity() instanceof ServerPlayer p)) return;
    // Offer whichever held item heals, main hand first.
    net.minecraft.world.item.ItemStack stack =
        heals(p.getMainHandItem()) ? p.getMainHandItem() : p.getOffhandItem();
    if (heals(stack)) {
      // The interaction is taken even when the encounter is already resolved, so a healing item is
      // never used on the actor.
      e.setCanceled(true);
      e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
      if (!a.resolved) help(p, a, (LivingEntity) e.getTarget(), stack);
    }
  }

  /** Is this actor a hermit still waiting to teach? */
  public static boolean hermitWaiting(Entity e) {
    Active a = ACTORS.get(e.getUUID());
    return a != null && a.encounter.kind() == Encounter.Kind.HERMIT && !a.resolved;
  }

  /** Lets a waiting hermit teach the player. */
  public static void hermitTeach(ServerPlayer p, Entity e) {
    Active a = ACTORS.get(e.getUUID());
    if (a != null && a.encounter.kind() == Encounter.Kind.HERMIT && !a.resolved) teach(p, a);
  }

  /** Is this actor the encounter's wounded party, lying where they fell? */
  public static boolean woundedWaiting(Entity e) {
    Active a = ACTORS.get(e.getUUID());
    return a != null && a.encounter.kind() == Encounter.Kind.WOUNDED && !a.resolved;
  }

  /** Is the player holding something that could heal this waiting wounded actor? */
  public static boolean tendable(Player p, Entity e) {
    return woundedWaiting(e)
        && (heals(p.getMainHandItem()) || heals(p.getOffhandItem()));
  }

  /** Tend the wounded with the first healing item in the player's inventory. */
  public static void tendWounded(ServerPlayer p, LivingEntity e) {
    Active a = ACTORS.get(e.getUUID());
    if (a == null || a.encounter.kind() != Encounter.Kind.WOUNDED || a.resolved) return;
    net.minecraft.world.entity.player.Inventory inv = p.getInventory();
    for (int i = 0; i < inv.getContainerSize(); i++)
      if (heals(inv.getItem(i))) {
        help(p, a, e, inv.getItem(i));
        return;
      }
    p.sendSystemMessage(
        net.minecraft.network.chat.Component.translatable("murimcraft.encounter.wounded.need")
            .withStyle(net.minecraft.ChatFormatting.GRAY));
  }

  /** What can heal the wounded: golden apples, potions and elixirs. */
  public static boolean heals(net.minecraft.world.item.ItemStack stack) {
    return stack.is(net.minecraft.world.item.Items.GOLDEN_APPLE)
        || stack.is(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE)
        || stack.is(net.minecraft.world.item.Items.POTION)
        || stack.getItem() instanceof com.syrobex.murimcraft.alchemy.ElixirItem;
  }

  static void help(ServerPlayer p, Active a, LivingEntity wounded, net.minecraft.world.item.ItemStack stack) {
    // Creative players keep their item.
    if (!p.hasInfiniteMaterials()) stack.shrink(1);
    a.resolved = true;
    wounded.setHealth(wounded.getMaxHealth());
    // This undoes the no-AI set at spawn, so the traveller can move again.
    if (wounded instanceof Mob m) m.setNoAi(false);
    p.sendSystemMessage(
        net.minecraft.network.chat.Component.translatable("murimcraft.encounter.wounded.helped")
            .withStyle(net.minecraft.ChatFormatting.GOLD));
    net.minecraft.world.entity.ExperienceOrb.award(
        p.level(), p.position(), 15 + 5 * MurimAttachments.get(p).realm());
    com.syrobex.murimcraft.faction.Factions.deed(
        p, "protect_villager", com.syrobex.murimcraft.faction.Factions.RIGHTEOUS);
    com.syrobex.murimcraft.founding.Founding.noteEncounter(p, "rescued");
    p.level().playSound(
        null,
        wounded.blockPosition(),
        net.minecraft.sounds.SoundEvents.VILLAGER_CELEBRATE,
        net.minecraft.sounds.SoundSource.NEUTRAL,
        1,
        1);
  }

  /**
   * Each battle actor without a living target picks the nearest actor from
   * the other side.
   */
  static void engage(ServerLevel level, Active a, List<Mob> alive) {
    for (Mob m : alive) {
      // An actor that already has a living target keeps it. Only idle actors re-pick.
      if (m.getTarget() != null && m.getTarget().isAlive()) continue;
      int side = a.sides.getOrDefault(m.getUUID(), 0);
      Mob foe = null;
      double best = Double.MAX_VALUE;
      for (Mob o : alive) {
        // Actors without a recorded side count as side 0, so they never target each other.
        if (a.sides.getOrDefault(o.getUUID(), 0) == side) continue;
        double d = o.distanceToSqr(m);
        if (d < best) {
          best = d;
          foe = o;
        }
      }
      if (foe != null) m.setTarget(foe);
    }
  }

  /** The loot table an encounter pays out from — {@code <namespace>:encounters/<path>}. */
  public static net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> rewardTable(Identifier encounter) {
    return net.minecraft.resources.ResourceKey.create(
        net.minecraft.core.registries.Registries.LOOT_TABLE,
        Identifier.fromNamespaceAndPath(
            encounter.getNamespace(), "encounters/" + encounter.getPath()));
  }

  /** Drops the encounter's loot at the given spot and tells the player. */
  static List<net.minecraft.world.item.ItemStack> reward(ServerLevel level, ServerPlayer p, Active a, Vec3 at) {
    net.minecraft.world.level.storage.loot.LootTable table =
        level.getServer().reloadableRegistries().getLootTable(rewardTable(a.id));
    // A missing table comes back as EMPTY, so nothing drops and the player gets no message.
    if (table == net.minecraft.world.level.storage.loot.LootTable.EMPTY) return List.of();
    net.minecraft.world.level.storage.loot.LootParams params =
        new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
            .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, at)
            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
    List<net.minecraft.world.item.ItemStack> items =
        table.getRandomItems(params);
    for (net.minecraft.world.item.ItemStack s : items)
      level.addFreshEntity(
          new net.minecraft.world.entity.item.ItemEntity(level, at.x, at.y + 0.5, at.z, s));
    if (!items.isEmpty())
      p.sendSystemMessage(
          net.minecraft.network.chat.Component.translatable("murimcraft.encounter.reward")
              .withStyle(net.minecraft.ChatFormatting.GOLD));
    return items;
  }

  /** Teach: raise the player's prep a little, then hand over the encounter's {@link #gift}. */
  static void teach(ServerPlayer p, Active a) {
    a.resolved = true;
    float before = MurimAttachments.progress(p).prep();
    // At realm 8 or above, or with prep already at 0.3, there is nothing left to learn here.
    boolean useless = MurimAttachments.get(p).realm() >= 8 || before >= 0.3F;
    if (!useless)
      MurimAttachments.updateProgress(
          p, x -> x.withPrep(Math.min(0.3F, x.prep() + HERMIT_PREP)));
    p.sendSystemMessage(
        net.minecraft.network.chat.Component.translatable(
                useless ? "murimcraft.encounter.hermit.nothing" : "murimcraft.encounter.hermit.taught")
            .withStyle(net.minecraft.ChatFormatting.GOLD));
    gift(p, a);
    p.level().playSound(
        null,
        a.at,
        net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
        net.minecraft.sounds.SoundSource.NEUTRAL,
        1,
        0.8F);
    // Wind the clock down so the encounter ends ten seconds from now.
    a.started = Math.min(a.started, p.level().getGameTime() - a.lifetime() + 200);
  }

  /** Hands the encounter's loot straight to the player. */
  static List<net.minecraft.world.item.ItemStack> gift(ServerPlayer p, Active a) {
    net.minecraft.world.level.storage.loot.LootTable table =
        p.level().getServer().reloadableRegistries().getLootTable(rewardTable(a.id));
    if (table == net.minecraft.world.level.storage.loot.LootTable.EMPTY) return List.of();
    net.minecraft.world.level.storage.loot.LootParams params =
        new net.minecraft.world.level.storage.loot.LootParams.Builder(p.level())
            .withParameter(
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                p.position())
            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
    List<net.minecraft.world.item.ItemStack> items =
        table.getRandomItems(params);
    for (net.minecraft.world.item.ItemStack s : items) {
      p.sendSystemMessage(
          net.minecraft.network.chat.Component.translatable(
                  "murimcraft.encounter.hermit.gift", s.getHoverName())
              .withStyle(net.minecraft.ChatFormatting.GOLD));
      com.syrobex.murimcraft.cultivation.ManualDrops.give(p, s.copy());
    }
    return items;
  }

  static void end(ServerLevel level, PlayerState s) {
    Active a = s.active;
    s.active = null;
    // 3600 ticks is three minutes. This replaces any sooner check, even when the encounter was
    // only ended by starting a new one.
    s.nextCheck = level.getGameTime() + 3600; // three minutes of quiet before the next check
    // Actors are looked up in the level they were staged in, not in the player's current level.
    if (a != null) despawn(a.level, a);
  }

  static void despawn(ServerLevel level, Active a) {
    for (UUID u : a.actors) {
      // Actors are unregistered even when their entity is not loaded. If that entity loads later,
      // its TAG with no owner keeps it out of the world.
      ACTORS.remove(u);
      Entity e = level.getEntity(u);
      if (e != null) e.discard();
    }
  }

  public static void tickForTest(ServerPlayer p) {
    tick(p);
  }

  public static void stop(ServerPlayer p) {
    PlayerState s = PLAYERS.get(p.getUUID());
    if (s != null && s.active != null) end(p.level(), s);
  }
}
