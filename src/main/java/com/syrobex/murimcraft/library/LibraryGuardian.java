package com.syrobex.murimcraft.library;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.TurtleBreathing;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Keeps a sect's library. He perceives outsiders by qi, sight or hearing,
 * warns them once, and strikes those still there after the grace.
 */
public final class LibraryGuardian {

  /** The entity tag every guardian carries. */
  public static final String TAG = "library_guardian";

  /** The city role of a guardian. */
  public static final String ROLE = "library_guardian";

  /**
   * Seat ids are this prefix plus the sect path, for example "library_guardian/" followed by the
   * path.
   */
  public static final String SEAT_PREFIX = ROLE + "/";

  /** Qi reach. */
  public static final double QI_RANGE = 10.0;

  /** Sight reach; sight also needs a line of sight. */
  public static final double SIGHT_RANGE = 16.0;

  /** Hearing reach. */
  public static final double HEAR_RANGE = 12.0;

  /** How far from a shelf a living guardian protects it. */
  public static final double GUARD_RANGE = 24.0;

  /** How far from a shelf a guardian or his seat keeps the hall. */
  static final double KEPT_RANGE = 48.0;

  /** Home radius; farther than this and he is put back. */
  public static final int LEASH = 8;

  /** His mob realm. */
  public static final int REALM = 8;

  /** Ticks of grace between the warning and the strike. */
  public static final int STRIKE_TICKS = 40;

  /** When each guardian first warned each player. */
  private static final Map<UUID, Map<UUID, Long>> WARNED = new HashMap<>();

  /**
   * Where each player last was, for walking. {@code PlayerTickEvent} carries no
   * deltas of its own, and motion is a hearing event no block reports.
   */
  private static final Map<UUID, Vec3> STEPS = new HashMap<>();

  /** How a guardian can perceive a player. */
  public enum Sense {
    QI,
    SIGHT,
    HEARING
  }

  public enum Verdict {
    /** A member, out of range, or nothing reaching him: he did not see you. */
    QUIET,
    /** Every sense was blocked. */
    HIDDEN,
    WARNED,
    STRUCK
  }

  private LibraryGuardian() {}

  public static void register() {
    EssentialCatalog.family(SEAT_PREFIX, LibraryGuardian::definition);
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ev) -> reset());
    NeoForge.EVENT_BUS.addListener(
        (PlayerEvent.PlayerLoggedOutEvent ev) -> STEPS.remove(ev.getEntity().getUUID()));
    // Footfalls: a player who moved since the last check may be heard.
    NeoForge.EVENT_BUS.addListener(
        (PlayerTickEvent.Post ev) -> {
          // Checks every 5 ticks, so the 0.04 squared threshold means moving at least 0.2 blocks
          // in that window.
          if (!(ev.getEntity() instanceof ServerPlayer player)
              || player.level().isClientSide()
              || player.tickCount % 5 != 0) {
            return;
          }
          Vec3 now = player.position();
          // The first sample after login or reset only records the position, so a player is never
          // heard on the tick they appear.
          Vec3 was = STEPS.put(player.getUUID(), now);
          if (was != null && was.distanceToSqr(now) >= 0.04
              && !player.isShiftKeyDown()
              && !muffled(player)) {
            hear(player, true, false);
          }
        });
    // Touching a door or a technique shelf is always heard.
    NeoForge.EVENT_BUS.addListener(
        (PlayerInteractEvent.RightClickBlock ev) -> {
          if (!(ev.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
          }
          BlockState state = player.level().getBlockState(ev.getPos());
          if (state.is(BlockTags.DOORS) || state.getBlock() instanceof TechniqueBookshelfBlock) {
            hear(player, false, true);
          }
        });
  }

  public static boolean is(SectVillager villager) {
    return villager.entityTags().contains(ROLE);
  }

  /** The one mark every appointed guardian carries. */
  public static void appoint(SectVillager villager) {
    villager.addTag(ROLE);
    villager.setHomeTo(villager.blockPosition(), LEASH);
    villager.setData(WorldContent.MOB_REALM, new MobRealm(REALM, false));
  }

  private static @Nullable EssentialCatalog definition(String id) {
    String base = EssentialCatalog.base(id);
    // A bare prefix with nothing after it is not a seat id.
    if (!base.startsWith(SEAT_PREFIX) || base.length() == SEAT_PREFIX.length()) {
      return null;
    }
    return new EssentialCatalog(
        base,
        EssentialCatalog.Kind.VILLAGER,
        base.substring(SEAT_PREFIX.length()),
        false,
        "",
        "martial_artist",
        LEASH,
        REALM,
        false,
        "npc.murimcraft.library_guardian");
  }

  /** Spawns a guardian of the sect in front of the chest, facing out, and appoints him. */
  public static @Nullable SectVillager seat(
      ServerLevelAccessor level, Identifier sect, BlockPos chest, Direction facing) {
    // Create can return null. In that case nothing is seated and the caller gets null.
    SectVillager guardian = MurimVillages.VILLAGER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
    if (guardian == null) {
      return null;
    }
    BlockPos stand = chest.relative(facing);
    float yaw = facing.toYRot();
    guardian.setSect(sect);
    guardian.setProfession(VillageProfession.parse("martial_artist"));
    guardian.setCityRole(ROLE);
    // Centres the guardian on the block in front of the chest, facing the way of the given
    // direction.
    guardian.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, yaw, 0.0f);
    guardian.setYHeadRot(yaw);
    guardian.setPersistenceRequired();
    NpcTiers.note(
        guardian, EssentialCatalog.sited(SEAT_PREFIX + sect.getPath(), stand));
    // appoint sets the home to the snapped position, so the leash is centred on his stand.
    appoint(guardian);
    level.addFreshEntityWithPassengers(guardian);
    return guardian;
  }

  public static void reset() {
    WARNED.clear();
    STEPS.clear();
  }

  /** Records that the guardian warned the player at the given game time. */
  public static void warned(SectVillager guardian, ServerPlayer player, long at) {
    WARNED.computeIfAbsent(guardian.getUUID(), ignored -> new HashMap<>()).put(player.getUUID(), at);
  }

  public static boolean hasWarned(SectVillager guardian, ServerPlayer player) {
    Map<UUID, Long> page = WARNED.get(guardian.getUUID());
    return page != null && page.containsKey(player.getUUID());
  }

  /** Returns to his post every 10 ticks and scans for players every 20. */
  public static void tick(SectVillager villager) {
    if (!is(villager)) {
      return;
    }
    if (villager.tickCount % 10 == 0) {
      post(villager);
    }
    if (villager.tickCount % 20 == 0) {
      scan(villager);
    }
  }

  /**
   * Put him back on his stand if anything moved him more than eight blocks
   * off, and drop his target.
   */
  public static void post(SectVillager villager) {
    if (!villager.hasHome()) {
      villager.setHomeTo(villager.blockPosition(), LEASH);
    }
    BlockPos home = villager.getHomePosition();
    if (villager.distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) <= LEASH * LEASH) {
      return;
    }
    villager.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
    villager.setTarget(null);
  }

  public static void scan(SectVillager guardian) {
    if (!is(guardian) || !(guardian.level() instanceof ServerLevel level)) {
      return;
    }
    // The box lets the entity lookup do the work; the sphere is the real range.
    Set<UUID> near = new HashSet<>();
    for (ServerPlayer player :
        level.getEntitiesOfClass(
            ServerPlayer.class,
            guardian.getBoundingBox().inflate(SIGHT_RANGE),
            p -> p.isAlive() && !p.isSpectator() && p.distanceToSqr(guardian) <= SIGHT_RANGE * SIGHT_RANGE)) {
      near.add(player.getUUID());
      judge(guardian, player, false, false);
    }
    // Players who have left his range, or died, are warned afresh when they return.
    Map<UUID, Long> page = WARNED.get(guardian.getUUID());
    if (page != null) {
      page.keySet().retainAll(near);
    }
  }

  /** Lets every guardian in earshot judge a player who made a sound. */
  public static void hear(ServerPlayer player, boolean stepping, boolean touching) {
    // Silent actions return early before any guardian lookup.
    if (!alerts(player, stepping, touching)
        || !(player.level() instanceof ServerLevel level)) {
      return;
    }
    for (SectVillager guardian :
        level.getEntitiesOfClass(
            SectVillager.class,
            player.getBoundingBox().inflate(HEAR_RANGE),
            v -> is(v) && v.isAlive() && v.distanceToSqr(player) <= HEAR_RANGE * HEAR_RANGE)) {
      judge(guardian, player, stepping, touching);
    }
  }

  /** Which senses can still pick up the player. */
  public static Set<Sense> senses(ServerPlayer player, boolean stepping, boolean touching) {
    EnumSet<Sense> open = EnumSet.noneOf(Sense.class);
    if (!TurtleBreathing.active(player)) {
      open.add(Sense.QI);
    }
    if (!unseen(player)) {
      open.add(Sense.SIGHT);
    }
    if (alerts(player, stepping, touching)) {
      open.add(Sense.HEARING);
    }
    return open;
  }

  /**
   * Whether a living guardian of the sect is near the shelf. A player both in
   * Turtle Breathing and unseen is never guarded against.
   */
  public static boolean guards(ServerPlayer reader, BlockPos bookshelf, Identifier family) {
    // Both hidden senses must be closed. Turtle Breathing alone or invisibility alone still leaves
    // the shelf guarded.
    if (TurtleBreathing.active(reader) && unseen(reader)) {
      return false;
    }
    return !reader
        .level()
        .getEntitiesOfClass(
            SectVillager.class,
            new AABB(bookshelf).inflate(GUARD_RANGE),
            v -> is(v) && v.isAlive() && family.equals(v.sect()))
        .isEmpty();
  }

  /**
   * Whether the hall is kept: a guardian of the sect is near the shelf, or a
   * seat of his or of a librarian is recorded near it.
   */
  public static boolean kept(ServerPlayer reader, BlockPos bookshelf, Identifier family) {
    if (!reader
        .level()
        .getEntitiesOfClass(
            SectVillager.class,
            new AABB(bookshelf).inflate(KEPT_RANGE),
            v -> is(v) && family.equals(v.sect()))
        .isEmpty()) {
      return true;
    }
    // The keeper may be unloaded; his recorded seat still counts.
    if (!(reader.level() instanceof ServerLevel level)) {
      return false;
    }
    NpcSeats seats = NpcSeats.existing(level);
    if (seats == null) {
      return false;
    }
    String dim = level.dimension().identifier().toString();
    for (NpcSeats.Seat seat : seats.list()) {
      String identity = seat.identity();
      boolean keeper =
          identity.startsWith(SEAT_PREFIX + family.getPath()) || identity.endsWith("librarian");
      // Seats in other dimensions do not count, even at the same coordinates.
      if (keeper && dim.equals(seat.dimension()) && seat.home().distSqr(bookshelf) <= 48 * 48) {
        return true;
      }
    }
    return false;
  }

  /** Invisible, by flag or by effect. */
  public static boolean unseen(LivingEntity player) {
    return player.isInvisible() || player.hasEffect(MobEffects.INVISIBILITY);
  }

  /** Standing on or over a wool carpet muffles footfalls. */
  public static boolean muffled(Player player) {
    BlockPos at = player.blockPosition();
    return player.level().getBlockState(at).is(BlockTags.WOOL_CARPETS)
        || player.level().getBlockState(at.below()).is(BlockTags.WOOL_CARPETS);
  }

  /**
   * Whether he can hear you. Touching always can; walking can unless you sneak
   * or walk on carpet.
   */
  public static boolean alerts(ServerPlayer player, boolean stepping, boolean touching) {
    if (touching) {
      return true;
    }
    return stepping && !player.isShiftKeyDown() && !muffled(player);
  }

  /** Judge one player against one guardian's senses. */
  public static Verdict judge(SectVillager guardian, ServerPlayer player, boolean stepping, boolean touching) {
    if (!is(guardian) || !player.isAlive()) {
      return Verdict.QUIET;
    }
    // Members of his own sect are left alone.
    Identifier family = guardian.sect();
    // A guardian with no sect treats every player as an outsider.
    if (family != null && MurimAttachments.get(player).sect().filter(family::equals).isPresent()) {
      return Verdict.QUIET;
    }
    Set<Sense> open = senses(player, stepping, touching);
    // HIDDEN is returned before any range check, so a fully hidden player reports HIDDEN even when
    // far off.
    if (open.isEmpty()) {
      return Verdict.HIDDEN;
    }
    if (!inRange(guardian, player, open)) {
      return Verdict.QUIET;
    }
    return note(guardian, player);
  }

  /** Whether any open sense reaches the player; sight also needs a line of sight. */
  private static boolean inRange(SectVillager guardian, ServerPlayer player, Set<Sense> open) {
    // Compares squared distances to avoid a square root, so each range is squared below.
    double distance = guardian.distanceToSqr(player);
    for (Sense sense : open) {
      double range =
          switch (sense) {
            case QI -> QI_RANGE;
            case SIGHT -> SIGHT_RANGE;
            case HEARING -> HEAR_RANGE;
          };
      if (distance > range * range) {
        continue;
      }
      if (sense == Sense.SIGHT && !guardian.hasLineOfSight(player)) {
        continue;
      }
      return true;
    }
    return false;
  }

  /** Warn, then strike. The grace is per-guardian and the warning is spoken once. */
  private static Verdict note(SectVillager guardian, ServerPlayer player) {
    long now = player.level().getGameTime();
    Map<UUID, Long> page = WARNED.computeIfAbsent(guardian.getUUID(), ignored -> new HashMap<>());
    Long first = page.get(player.getUUID());
    // A recorded time later than now is treated as no warning. This covers game time going
    // backwards, and the player is warned afresh.
    if (first == null || now < first) {
      page.put(player.getUUID(), now);
      player.sendSystemMessage(Component.translatable("murimcraft.guardian.warn"));
      return Verdict.WARNED;
    }
    // Players are removed from WARNED when they leave his range or on reset. Once the 40-tick
    // grace has passed, every later judgement strikes again.
    if (now - first >= STRIKE_TICKS) {
      ServerLevel level = player.level();
      // Damage is at least 20 and always 20 above current health, so it is meant to kill outright
      // whatever the health, with armour and effects still applying.
      player.hurtServer(level, level.damageSources().mobAttack(guardian), Math.max(20, player.getHealth() + 20));
      return Verdict.STRUCK;
    }
    return Verdict.WARNED;
  }
}
