package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;
import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlock;
import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlockEntity;
import com.syrobex.murimcraft.forge.artifact.ArtifactSitePiece;
import com.syrobex.murimcraft.forge.artifact.ArtifactSites;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.artifact.LongquanLotPiece;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dev harness for artifact captures: builds the artifact sites near the stage, lays the artifacts
 * on their racks, stages the site's residents and names the camera poses for the stills.
 */
public final class ArtifactCapture {
  private ArtifactCapture() {}

  /** Where the camera stands for a capture and where it looks; night poses are shot at night. */
  public record Pose(
      String name, double x, double eye, double z, float yaw, float pitch, boolean night) {}

  static final String PREFIX = "artifact_";

  /** Tour over the Longquan site, with the armoury built alongside it. */
  public static final String TOUR = PREFIX + "tour";

  /** Tour around the armoury site. */
  public static final String ARMOURY_TOUR = PREFIX + "armoury_tour";

  /** Z offset of the armoury site when it is built next to the Longquan site for the tour. */
  static final int ARMOURY_Z = -240;

  /** Height of the site floor above the stage level. */
  private static final int RAISE = 8;

  // ── Camera poses ──

  /** Poses of the Longquan tour; eye heights are relative to the site floor. */
  private static final List<Pose> POSES =
      List.of(
          new Pose("longquan", 0.5, 62, 132.5, 180f, 30f, false),

          new Pose("longquan_corner", 104.5, 66, 104.5, 135f, 30f, false),

          new Pose("road", 7.5, 7, 86.5, 168f, 6f, false),

          new Pose("street", 0.5, 1.7, 47.5, 180, 4f, false),

          new Pose("market", -46.5, 2.2, 32.5, -90f, 6f, false),

          new Pose("smithy", -15.5, 1.7, 40.5, -28f, 14f, false),

          new Pose("hall", 0.5, 2.4, -15.3, 180f, 6f, false),

          new Pose("hall_side", 3.5, 3, -16.5, 128f, 12f, false),

          new Pose("well", 1.5, 5.5, 25.5, 215f, 24f, false),

          new Pose("forge", -11.5, 2.8, 3.5, 118f, 14f, false),
          // Ou Yezi at the anvil
          new Pose("ou_yezi", -18.5, 2.1, 1.6, 180f, 16f, false),

          new Pose("house", -39.5, 1.7, -40.5, 140f, 16f, false),

          // ── the armoury, built at ARMOURY_Z ──
          new Pose("armoury", 3.5, 2.2, ARMOURY_Z + 2.5, 135f, 12f, false),

          // ── same spots, night ──
          new Pose("armoury+night", -3.5, 2.2, ARMOURY_Z + 2.5, 225f, 12f, true),
          new Pose("well+night", 1.5, 5.5, 25.5, 215f, 24f, true),
          new Pose("hall+night", 0.5, 2.4, -15.3, 180f, 6f, true),
          new Pose("longquan+night", 0.5, 62, 132.5, 180f, 30f, true));

  /** Poses of the armoury tour, around the armoury site. */
  private static final List<Pose> ARMOURY_POSES =
      List.of(
          new Pose("south", 0.5, 7, 32.5, 180f, 8f, false),
          new Pose("east", 32.5, 7, -3.5, 90f, 8f, false),
          new Pose("north", 0.5, 7, -38.5, 0f, 8f, false),
          new Pose("west", -31.5, 7, -3.5, -90f, 8f, false),
          // high view over the site
          new Pose("top", 22.5, 34, 18.5, 135f, 45f, false),

          new Pose("eave", 13.5, 2.5, 10.5, 135f, -22f, false),
          new Pose("inside", 3.5, 2.2, 2.5, 135f, 12f, false),
          // looking up from inside
          new Pose("inside_up", 0.5, 1.8, 0.5, 90f, -35f, false),

          // the same three by night
          new Pose("south+night", 1.5, 7, 32.5, 180f, 8f, true),
          new Pose("eave+night", 13.5, 2.5, 10.5, 135f, -22f, true),
          new Pose("inside+night", -3.5, 2.2, 2.5, 225f, 12f, true));

  /** Pose list of the running tour; its first night pose cues night. */
  private static List<Pose> active = POSES;

  /** Spots, as x/z offsets from the site centre, where residents are staged. */
  private static final int[][] TOWNSFOLK = {
    {-2, 12},
    {2, 17},
    {-1, 22},
    {2, 27},
    {-2, 36},
    {1, 41},
    {3, 44},
    {-3, 30},
    {-41, 33},
    {-35, 32},
    {-29, 33},
    {-23, 32},
    {-16, 33},
    {-10, 32},
    {-6, 33},
    {-38, 34}
  };

  /**
   * Both flags are plain statics touched from the server thread; touring is armed by a tour place
   * and cleared once a player reaches the first night pose.
   */
  private static boolean touring = false;
  /**
   * Guards the tick listener so repeated tours never register it twice.
   */
  private static boolean listening = false;

  /**
   * While touring, freezes the site residents every ten ticks, and once a player stands at the
   * tour's first night pose, sets the time to night and ends the tour.
   */
  private static void nightCue(net.minecraft.server.MinecraftServer server) {
    if (!touring) return;
    // Residents are frozen every ten ticks rather than once, so mobs staged after the tour starts
    // are caught too; isNoAi skips those already frozen.
    if (server.getTickCount() % 10 == 0) {
      for (var entity : server.overworld().getAllEntities())
        if (entity instanceof net.minecraft.world.entity.Mob mob
            && !mob.isNoAi()
            && mob.getPersistentData().contains("murimcraft.site_resident")) mob.setNoAi(true);
    }
    // Both pose lists hold a night pose, so orElseThrow cannot fire for them; a list without one
    // would throw every tick while touring.
    var night = active.stream().filter(Pose::night).findFirst().orElseThrow();
    for (var player : server.overworld().players())
      if (Math.abs(player.getX() - night.x()) < 1.0 && Math.abs(player.getZ() - night.z()) < 1.0) {
        // Cleared before the command so the cue fires once per tour, even with several players on
        // the spot.
        touring = false;
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 18000");
      }
  }

  /** A pose of the Longquan tour. */
  public static Pose pose(int stage) {
    return pose(TOUR, stage);
  }

  /** The camera spot for {@code stage}, by the id's own pose set (armoury vs the Longquan one). */
  public static Pose pose(String id, int stage) {
    // The armoury check comes first because both tour ids share the prefix but not each other's;
    // any other id falls back to the Longquan poses.
    var poses = id.startsWith(ARMOURY_TOUR) ? ARMOURY_POSES : POSES;
    // Stage is clamped into the list, so a negative stage gives the first pose and a large one the
    // last instead of throwing.
    return poses.get(Math.max(0, Math.min(poses.size() - 1, stage)));
  }

  /** Whether this harness handles the capture id. */
  static boolean matches(String id) {
    return id.startsWith(PREFIX);
  }

  /** The site kind an id builds. */
  private static ArtifactSites.Kind kind(String id) {
    // Racks captures are built on the armoury site; every other id builds Longquan.
    return id.startsWith(PREFIX + "armoury") || id.startsWith(PREFIX + "racks")
        ? ArtifactSites.Kind.ARMOURY
        : ArtifactSites.Kind.LONGQUAN;
  }

  /** Builds the site for the capture id and stages it. */
  static void place(ServerLevel level, int stage, String id) {
    // tours: the armoury site is built too, offset along z for the Longquan tour
    if (id.startsWith(ARMOURY_TOUR) || id.startsWith(TOUR)) {
      // The Longquan tour builds both sites, the armoury shifted to ARMOURY_Z so its poses at
      // ARMOURY_Z + 2.5 land inside it; the armoury tour builds only the armoury at the origin.
      var armoury = id.startsWith(ARMOURY_TOUR);
      active = armoury ? ARMOURY_POSES : POSES;
      if (!armoury)
        build(level, stage, ArtifactSites.Kind.LONGQUAN, 0);
      build(level, stage, ArtifactSites.Kind.ARMOURY, armoury ? 0 : ARMOURY_Z);
      var server = level.getServer();
      // Movement checks are off so a camera flying between poses is not pulled back by the server.
      level.getGameRules().set(GameRules.PLAYER_MOVEMENT_CHECK, false, server); // tour fly
      touring = true;
      if (!listening) {
        listening = true;
        NeoForge.EVENT_BUS.addListener(
            (ServerTickEvent.Post tick) -> nightCue(tick.getServer())); // registered once; idle cost is one flag read
      }
    } else build(level, stage, kind(id), 0);
    if (id.startsWith(PREFIX + "racks")) {
      // The racks sit on the site floor, RAISE blocks above the stage; the stone brick layer goes
      // one block below and four blocks above are cleared.
      int floor = stage + RAISE;
      for (int x = -3; x <= 3; x++)
        for (int z = -9; z <= -5; z++) { // stone brick floor under the racks
          level.setBlock(new BlockPos(x, floor - 1, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
          for (int y = 0; y < 4; y++) // clear the space above it
          level.setBlock(new BlockPos(x, floor + y, z), Blocks.AIR.defaultBlockState(), 2);
        }
      var pistes = new net.minecraft.world.item.Item[] {
        net.minecraft.world.item.Items.IRON_SWORD,
        net.minecraft.world.item.Items.MACE,
        net.minecraft.world.item.Items.DIAMOND_SWORD
      };
      for (int i = 0; i < 3; i++) { // three racks facing south, one weapon each
        var at = new BlockPos(i - 1, floor, -7);
        level.setBlock(
            at,
            Artifacts.RACK.get().defaultBlockState().setValue(ArtifactRackBlock.FACING, Direction.SOUTH),
            2);
        // The rack is filled only if the block entity came up as a rack; otherwise that weapon is
        // skipped.
        if (level.getBlockEntity(at) instanceof ArtifactRackBlockEntity rack)
          com.syrobex.murimcraft.forge.artifact.ArtifactHomes.layForCapture(
              rack, new ItemStack(pistes[i]));
      }
    }
    // Applies to any id carrying +night, tours included, in addition to the tour's own night cue.
    if (id.contains("+night")) {
      // same spot as the day still, at night
      var server = level.getServer();
      server
          .getCommands()
          .performPrefixedCommand(server.createCommandSourceStack(), "time set 18000");
    }
  }

  // ── the site: ground, structure pieces, trees past the margin, then the dressing ──

  private static void build(ServerLevel level, int stage, ArtifactSites.Kind kind, int cz) {
    int floor = stage + RAISE;
    // Example: a site radius of 40 with margin 10 gives site 50 and ground reach 98.
    int site = kind.radius + ArtifactSitePiece.margin(kind);
    int reach = site + 48; // the ground reaches past the site
    var air = Blocks.AIR.defaultBlockState();
    var at = new BlockPos.MutableBlockPos();
    for (int x = -reach; x <= reach; x++)
      for (int z = cz - reach; z <= cz + reach; z++) {
        // shaped ground, see land()
        int floorY = land(x, z - cz, reach, stage, floor);
        // Clears up to 30 blocks above the floor, reading first so air columns cost no writes.
        for (int y = floorY + 1;
            y < floor + 30;
            y++) // clear this column above the ground
        if (!level.getBlockState(at.set(x, y, z)).isAir())
            level.setBlock(at, air, 2);
        // Stone fills from one below stage up to three below the surface; dirt takes the top
        // three, cut off at stage - 1 where the ground dips low.
        for (int y =
                stage
                    - 1; y < floorY - 3; y++) // stone below, dirt under the surface
        level.setBlock(at.set(x, y, z), Blocks.STONE.defaultBlockState(), 2);
        for (int y = Math.max(stage - 1, floorY - 3); y < floorY; y++)
          level.setBlock(at.set(x, y, z), Blocks.DIRT.defaultBlockState(), 2);
        // grass on the surface; coarse dirt for the armoury ground
        level.setBlock(
            at.set(x, floorY, z),
            (kind == ArtifactSites.Kind.ARMOURY ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK)
                .defaultBlockState(),
            2);
      }
    // the site's structure pieces, placed over the whole area
    var all =
        new BoundingBox(-reach, level.getMinY(), cz - reach, reach, level.getMaxY(), cz + reach);
    var templates = level.getServer().getStructureTemplateManager();
    var context = StructurePieceSerializationContext.fromLevel(level);
    var generator = level.getChunkSource().getGenerator();
    // Each piece is saved to its tag and rebuilt from it, so placement runs on the same data a
    // saved structure would load; LongquanLotPiece needs the template manager to rebuild.
    for (var piece : ArtifactSitePiece.pieces(templates, kind, 0, floor, cz)) {
      var tag = piece.createTag(context); // the real piece, round-tripped through its own tag
      (switch (piece) {
            case LongquanLotPiece ignored -> new LongquanLotPiece(templates, tag);
            default -> new ArtifactSitePiece(tag);
          })
          .postProcess(
              level, level.structureManager(), generator, level.getRandom(), all, new ChunkPos(0, cz >> 4), BlockPos.ZERO);
    }
    // scattered trees outside the site
    for (int x = -reach + 4; x <= reach - 4; x += 5)
      for (int z = cz - reach + 4; z <= cz + reach - 4; z += 5) {
        // Jitter moves each tree by -2..+1 blocks on the 5-block grid, always the same per grid
        // point.
        int jx = x + (int) (hash(x, z, 1) * 4) - 2;
        int jz = z + (int) (hash(x, z, 2) * 4) - 2;
        // Trees stay at least three blocks outside the site square; the armoury keeps about 15% of
        // grid points, Longquan about 32%.
        if (Math.max(Math.abs(jx), Math.abs(jz - cz)) <= site + 3 || hash(x, z, 3) > (kind == ArtifactSites.Kind.ARMOURY ? 0.15 : 0.32))
          continue;
        int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, jx, jz) - 1;
        // Trees grow only on the ground this method laid, not on structure blocks or paths.
        if (!level.getBlockState(at.set(jx, top, jz)).is(Blocks.GRASS_BLOCK) && !level.getBlockState(at).is(Blocks.COARSE_DIRT)) continue;
        tree(level, jx, top, jz, hash(x, z, 4), kind == ArtifactSites.Kind.ARMOURY);
      }

    var c = new BlockPos(0, floor, cz);

    // each site is dressed with its own artifacts
    if (kind == ArtifactSites.Kind.ARMOURY) {
      // ten racks, five per side
      var chi = new String[] {"chixiao", "yinghuo", "miezheng", "shexin", "bengshan"};
      var shi = new String[] {"shenyuan", "fentian", "liuhuo", "guiku", "shenhao"};
      for (int i = 0; i < 5; i++) {
        // Racks sit three blocks apart along z, from -9 to +3, at x -8 and +8.
        lay(level, c.offset(-8, 0, -9 + 3 * i), chi[i]);
        lay(level, c.offset(8, 0, -9 + 3 * i), shi[i]);
      }
    } else {
      lay(level, c.offset(6, 0, 8), "zhanlu");
      String[] left = {"zhanlu", "chunjun", "shengxie", "yuchang", "juque"},
          right = {"longyuan", "", "gongbu", "gan_jiang", "mo_ye"};
      for (int i = 0; i < 5; i++) {
        if (!left[i].isEmpty())
          lay(level, c.offset(-9, 0, -24 + 2 * i), left[i]);
        if (!right[i].isEmpty())
          lay(level, c.offset(9, 0, -24 + 2 * i), right[i]);
      }
      lay(level, c.offset(0, 1, -28), "tai_e");
      lay(level, c.offset(-23, 0, 2), "longyuan");
      lay(level, c.offset(-19, 0, 5), "mo_ye");
      // Ou Yezi at his anvil, the smith's hammer in hand
      var smith = OuYezi.spawn(level, OuYezi.atAnvil(c.offset(ArtifactSitePiece.OU_YEZI_ANVIL)), -90f, 25f);
      // Spawning can return null; the hammer is given only when the smith exists.
      if (smith != null)
        smith.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
            new net.minecraft.world.item.ItemStack(com.syrobex.murimcraft.forge.SmithyBlocks.SMITH_HAMMER.get()));

      // residents staged at the townsfolk spots
      java.util.List<BlockPos> haunts = new java.util.ArrayList<>();
      for (var t : TOWNSFOLK) haunts.add(c.offset(t[0], 0, t[1]));
      // The yard spans the site square, 40 below and 24 above the floor, for staging residents.
      var yard = new BoundingBox(-site, floor - 40, cz - site, site, floor + 24, cz + site);
      com.syrobex.murimcraft.site.SiteResidents.stageForCapture(level, "longquan", yard, haunts);
    }

  }

  /** Ground height: noisy hills near the site, blending to flat stage level at the rim. */
  private static int land(int x, int dz, int reach, int stage, int floor) {
    double edge = Math.max(Math.abs(x), Math.abs(dz)); // square rim
    // t runs 0 at the rim to 1 once 36 blocks inside, so the outer 36-block ring blends to flat.
    double t = Math.clamp((reach - edge) / 36.0, 0, 1);
    double w = t * t * (3 - 2 * t); // smoothstep: outer ring reads flat
    double noise = 0.65 * vnoise(x, dz, 41, 7) + 0.35 * vnoise(x, dz, 17, 8);
    // rel is the floor lift plus noise spread ±about 12 blocks around 0.45; with RAISE 8 and noise
    // 0.45 it is 7, giving ground at stage + 6 fully inside.
    double rel = (floor - 1 - stage) + (noise - 0.45) * 26.0;
    // Depth is floored at -2 before blending, so valleys never drop more than two below stage - 1.
    return stage - 1
        + (int) Math.round(Math.max(-2.0, rel) * w);
  }

  /** Smoothed bilinear value noise. */
  private static double vnoise(int x, int z, int scale, int salt) {
    // floorDiv keeps cells correct for negative coordinates, where plain division rounds toward
    // zero.
    int ix = Math.floorDiv(x, scale), iz = Math.floorDiv(z, scale);
    double tx = (x - ix * (double) scale) / scale, tz = (z - iz * (double) scale) / scale;
    tx = tx * tx * (3 - 2 * tx);
    tz = tz * tz * (3 - 2 * tz);
    double a = hash(ix, iz, salt), b = hash(ix + 1, iz, salt),
        c = hash(ix, iz + 1, salt), d = hash(ix + 1, iz + 1, salt);
    return (a + (b - a) * tx) * (1 - tz) + (c + (d - c) * tx) * tz;
  }

  /** Deterministic per-XZ hash in [0, 1): the ground reads the same every shot. */
  private static double hash(int x, int z, int salt) {
    long h = x * -7046029254386353131L ^ z * -4417276706812531889L ^ salt * 1609587929392839161L;
    h = (h ^ (h >>> 31)) * -7723592293110705685L;
    h ^= h >>> 29;
    // The top 24 bits over 2^24 give a value in [0, 1) with 24-bit resolution.
    return (h >>> 40) / (double) (1 << 24);
  }

  /** A single-log trunk under a leaf dome. */
  private static void tree(
      ServerLevel level, int x, int top, int z, double roll, boolean pines) {
    var log =
        (pines
                ? Blocks.DARK_OAK_LOG
                : roll < 0.5
                    ? Blocks.BIRCH_LOG
                    : Blocks.OAK_LOG)
            .defaultBlockState();
    var leaves =
        (pines ? Blocks.DARK_OAK_LEAVES : roll < 0.5 ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES)
            .defaultBlockState()
            .setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true);
    // Height is 5, 6 or 7, chosen by roll so the same tree grows the same every shot.
    int h = 5 + (int) (roll * 7) % 3;
    var at = new BlockPos.MutableBlockPos();
    for (int y = 1; y <= h; y++)
      level.setBlock(at.set(x, top + y, z), log, 2);
    for (int ly = h - 2; ly <= h + 1; ly++) {
      // The two lower leaf layers are radius 2 with corners cut; the top two are radius 1, the
      // very top a plus shape.
      int rad = ly >= h ? 1 : 2;
      for (int ax = -rad; ax <= rad; ax++)
        for (int az = -rad; az <= rad; az++) {
          if (rad == 2 && Math.abs(ax) == 2 && Math.abs(az) == 2) continue;
          if (ly == h + 1 && Math.abs(ax) + Math.abs(az) > 1) continue;
          // Leaves fill only air, so they never overwrite logs or neighbouring blocks.
          if (!level.getBlockState(at.set(x + ax, top + ly, z + az)).isAir()) continue;
            level.setBlock(at, leaves, 2);
        }
    }
  }

  /**
   * Issues a ledger row for the named artifact and lays it on the rack at {@code pos}, if there is
   * one.
   */
  private static void lay(ServerLevel level, BlockPos pos, String glyph) {
    // Without a rack at pos nothing is issued, so no ledger row is left without its item.
    if (!(level.getBlockEntity(pos) instanceof ArtifactRackBlockEntity rack)) return;
    var id = Artifacts.id(glyph);
    var ledger = ArtifactLedger.get(level.getServer());
    var row =
        ledger.issue(
            id, "", level.getGameTime(), ArtifactLedger.State.IN_CONTAINER, "minecraft:overworld", pos);
    var stack = Artifacts.create(level.registryAccess(), row);
    com.syrobex.murimcraft.forge.artifact.ArtifactHomes.layForCapture(rack, stack);
  }

  /**
   * The camera pose for {@code stage}.
   *
   * @return {x, eye-y, z, pitch, yaw}
   */
  static double[] camera(int stage, String id) {
    int floor = stage + RAISE;
    // Tours start the camera at their first pose, with eye height lifted by the floor.
    if (id.startsWith(TOUR) || id.startsWith(ARMOURY_TOUR)) {
      var pose = pose(id, 0);
      return new double[] {pose.x(), floor + pose.eye(), pose.z(), pose.pitch(), pose.yaw()};
    }
    if (id.startsWith(PREFIX + "armoury"))
      return new double[] {
        id.contains("+night") ? -3.5 : 3.5, floor + 2.2, 2.5, 12, id.contains("+night") ? 225 : 135
      };
    if (id.startsWith(PREFIX + "racks"))
      return new double[] {0.5, floor + 1.5, -3.5, 8, 180}; // square in front of the middle rack
    if (id.startsWith(PREFIX + "hall"))
      return new double[] {0.5, floor + 2.4, -15.3, 6, 180};
    if (id.startsWith(PREFIX + "well"))
      return new double[] {1.5, floor + 5.5, 25.5, 24, 215};
    if (id.startsWith(PREFIX + "street"))
      return new double[] {0.5, floor + 1.7, 45.5, 4, 180};
    if (id.startsWith(PREFIX + "smithy"))
      return new double[] {-15.5, floor + 1.7, 40.5, 14, -28};
    if (id.startsWith(PREFIX + "longquan_corner"))
      return new double[] {104.5, floor + 66, 104.5, 30, 135};
    return new double[] {0.5, floor + 62, 132.5, 30, 180};
  }

  /** Every capture id this harness takes by request. */
  static List<String> ids() {
    return List.of(
        PREFIX + "longquan",
        PREFIX + "longquan_corner",
        PREFIX + "street",
        PREFIX + "smithy",
        PREFIX + "well",
        PREFIX + "hall",
        PREFIX + "armoury");
  }
}
