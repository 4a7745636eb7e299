package com.syrobex.murimcraft.dev;

import com.mojang.math.Transformation;
import com.syrobex.murimcraft.forge.artifact.ArtifactHomes;
import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlock;
import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlockEntity;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Builds one bay per weapon so each can be looked at in-world: five item displays (four turned
 * about the vertical and one seen from the top), an artifact rack, an item frame, a dropped stack
 * and a villager holding it. Each weapon has four camera poses.
 * An id of the form weapons3d+from+n builds only a slice of the list.
 */
public final class WeaponModelCapture {
  /**
   * Bay ids are this exact string or it followed by "+", as checked in matches; slice reads the
   * numbers after each "+".
   */
  public static final String ID = "weapons3d";
  public static final int FRAMES_PER = 4; // views / use / first-person / third-person
  /**
   * Bays are laid out in rows of COLS along x, starting at (X0, Z0), DX apart in x and DZ apart in
   * z; for example, bay 9 sits in column 1 of row 1, centred at x 52.5, z -21.5.
   */
  private static final int COLS = 8;
  private static final int X0 = 40;
  private static final int Z0 = -40;
  private static final int DX = 12;
  private static final int DZ = 18;

  private WeaponModelCapture() {
  }

  /**
   * eye is a height above the floor, not a world y (camera adds the floor), weapon is the index
   * within the slice, and kind is the frame's position within its group of FRAMES_PER.
   */
  public record Pose(String name, double x, double eye, double z, float yaw, float pitch, int weapon, int kind) {
  }

  public static boolean matches(String id) {
    return id.equals(ID) || id.startsWith(ID + "+");
  }

  /**
   * Indices 0 to 3 are turned displays and index 4 is the top view, matching the loop in bay.
   */
  private static final String[] VIEWS = {"S", "E", "N", "W", "top"};
  /**
   * Entries take three forms: a bare path in the murimcraft namespace, a full "minecraft:" id, or
   * a "divine_" species:variant pair, and stackOf handles each.
   */
  private static final java.util.List<String> ORDER = java.util.List.of(
      "minecraft:iron_sword",
      "jian", "dao", "qiang", "staff", "monk_staff", "iron_fan", "iron_gauntlets", "shaolin_gauntlets",
      "mount_hua_jian", "namgung_jian", "wudang_jian",
      "heavenly_demon_jian", "heavenly_demon_dao", "throwing_needle", "throwing_dagger", "iron_pellet",
      "smoke_bomb",
      "zhanlu", "chunjun", "juque", "tai_e", "chixiao", "yinghuo", "shengxie", "longyuan",
      "gongbu", "gan_jiang", "mo_ye", "miezheng", "shexin", "yuchang", "fentian", "guiku",
      "shenhao", "shenyuan", "bengshan", "liuhuo",
      "divine_sword:qingfeng", "divine_sword:seven_stars", "divine_sword:dragon_guard",
      "divine_sword:lotus", "divine_sword:cloud_edge", "divine_sword:black_ink",
      "divine_saber:crescent", "divine_saber:ox_tail", "divine_saber:ring_pommel",
      "divine_saber:tiger_head", "divine_saber:wild_goose", "divine_saber:willow_leaf",
      "divine_spear:dragon_mouth", "divine_spear:moon_crest", "divine_spear:plum_tassel",
      "divine_spear:snake_spear",
      "divine_mace:eight_edges", "divine_mace:lotus_bud", "divine_mace:melon_hammer",
      "divine_mace:tiger_tooth",
      "divine_hidden:crescent_knife", "divine_hidden:plum_dart",
      "divine_hidden:swallow_knife", "divine_hidden:willow_dart",
      "minecraft:trident");

  /**
   * Returns {start, count}, with count cut so start plus count never passes the list's end; for
   * example, "weapons3d+10+5" gives {10, 5}, and a start past the end gives a count of 0. A part
   * that is not a number makes parseInt throw.
   */
  private static int[] slice(String id) {
    String[] p = id.split("\\+");
    int from = p.length > 1 ? Integer.parseInt(p[1]) : 0;
    int n = p.length > 2 ? Integer.parseInt(p[2]) : ORDER.size() - from;
    return new int[] {Math.max(0, from), Math.max(0, Math.min(n, ORDER.size() - from))};
  }

  public static int count(String id) {
    return slice(id)[1];
  }

  /**
   * i is relative to the slice start, so index 0 of "weapons3d+10" is the list's eleventh entry.
   */
  public static String name(String id, int i) {
    return ORDER.get(slice(id)[0] + i);
  }

  /** The item for a bare id or a divine "species:variant". */
  public static ItemStack stack(String id, int i) {
    return stackOf(name(id, i));
  }

  public static ItemStack stackOf(String e) {
    // The species before the colon names the item, and the variant after it becomes the single
    // string in its custom model data, together with one colour entry.
    if (e.startsWith("divine_")) {
      String[] p = e.split(":");
      ItemStack s = new ItemStack(BuiltInRegistries.ITEM
          .getValue(Identifier.fromNamespaceAndPath("murimcraft", p[0])));
      s.set(DataComponents.CUSTOM_MODEL_DATA,
          new CustomModelData(List.of(), List.of(), List.of(p[1]),
              List.of(0xFF9AC8F0)));
      return s;
    }
    // An id that already has a namespace is parsed as it is; otherwise the murimcraft namespace is
    // added.
    Identifier key = e.contains(":") ? Identifier.parse(e)
        : Identifier.fromNamespaceAndPath("murimcraft", e);
    return new ItemStack(BuiltInRegistries.ITEM.getValue(key));
  }

  private static double bx(int i) {
    // The + 0.5 puts the point at the centre of a block, and bay floors it back to a block
    // coordinate.
    return X0 + (i % COLS) * DX + 0.5;
  }

  private static double bz(int i) {
    return Z0 + (i / COLS) * DZ + 0.5;
  }

  /**
   * Each weapon owns FRAMES_PER consecutive frames, so frame 9 is weapon 2 with kind 1 ("use"),
   * and frames past the end clamp to the last weapon.
   */
  public static Pose pose(String id, int frame) {
    int i = Math.min(count(id) - 1, Math.max(0, frame / FRAMES_PER));
    int k = frame % FRAMES_PER;
    double x = bx(i);
    double z = bz(i);
    return switch (k) {
      // Camera poses inside the bay, all facing north toward its back wall.
      case 0 -> new Pose("views", x, 2.1, z + 6.2, 180.0f, 2.0f, i, k);
      // These three poses stand one block north of the display row, so they look toward the rack,
      // frame, drop and villager near the back wall.
      case 1 -> new Pose("use", x, 1.9, z - 1.0, 180.0f, 14.0f, i, k);
      case 2 -> new Pose("fp", x, 1.62, z - 1.0, 180.0f, 10.0f, i, k);
      default -> new Pose("tp", x, 1.62, z - 1.0, 180.0f, 0.0f, i, k);
    };
  }

  /** The first pose as {x, y, z, pitch, yaw}, with the eye height measured from the floor. */
  public static double[] camera(int floor, String id) {
    Pose p = pose(id, 0);
    // The result puts pitch before yaw, the reverse of the Pose record's field order.
    return new double[] {p.x(), floor + p.eye(), p.z(), p.pitch(), p.yaw()};
  }

  static void place(ServerLevel level, int floor, String id) {
    // This switches off the player movement check gamerule for the whole level, and nothing here
    // switches it back on.
    level.getGameRules().set(GameRules.PLAYER_MOVEMENT_CHECK, false, level.getServer());
    for (int i = 0; i < count(id); i++) {
      bay(level, floor, id, i);
    }
  }

  private static void bay(ServerLevel level, int floor, String id, int i) {
    int x0 = (int) Math.floor(bx(i));
    int z0 = (int) Math.floor(bz(i));
    // Checkered floor with the space above it cleared.
    for (int x = x0 - 6; x <= x0 + 5; x++) {
      for (int z = z0 - 9; z <= z0 + 7; z++) {
        level.setBlock(new BlockPos(x, floor - 1, z),
            (x + z & 1) == 0 ? Blocks.SMOOTH_STONE.defaultBlockState()
                : Blocks.POLISHED_ANDESITE.defaultBlockState(), 2);
        for (int y = 0; y < 7; y++) {
          level.setBlock(new BlockPos(x, floor + y, z), Blocks.AIR.defaultBlockState(), 2);
        }
      }
    }
    for (int x = x0 - 5; x <= x0 + 5; x++) {
      for (int y = 0; y < 4; y++) {
        // The back wall stands at z0-8, four blocks high, one block north of the rack row.
        level.setBlock(new BlockPos(x, floor + y, z0 - 8), Blocks.MUD_BRICKS.defaultBlockState(), 2);
      }
    }
    ItemStack w = stack(id, i);
    // Spears lean one way, everything else the other.
    boolean spear = name(id, i).contains("spear") || name(id, i).equals("qiang") || name(id, i).equals("liuhuo");
    float lean = (float) Math.toRadians(spear ? 45.0 : -45.0);
    // Flat items are shown without a lean.
    boolean flat = java.util.List.of("iron_fan", "iron_gauntlets", "shaolin_gauntlets", "iron_pellet",
        "smoke_bomb").contains(name(id, i));
    // One display per view, spaced 2 apart: four turned about the vertical, the last pitched to show the top.
    for (int v = 0; v < VIEWS.length; v++) {
      org.joml.Quaternionf q = new org.joml.Quaternionf();
      if (v < 4) {
        // The yaw is applied before the lean, so each display leans within its own turned frame.
        // The top view (v 4) gets no yaw and is tipped instead by the entity pitch passed below.
        q.rotateY((float) Math.toRadians(-90 * v));
      }
      if (!flat) {
        q.rotateZ(lean);
      }
      // Displays sit at -4, -2, 0, 2 and 4 blocks from the bay centre, in the same order as VIEWS.
      display(level, w, bx(i) - 4 + 2 * v, floor + 1.9, bz(i), q, 1.45f, v == 4 ? 90.0f : 0.0f);
    }
    // Artifact rack in front of the back wall.
    BlockPos rack = new BlockPos(x0 - 3, floor, z0 - 7);
    level.setBlock(rack, Artifacts.RACK.get().defaultBlockState().setValue(ArtifactRackBlock.FACING, Direction.SOUTH),
        2);
    // The rack block entity is used only if the block placed above created one of the expected
    // type.
    if (level.getBlockEntity(rack) instanceof ArtifactRackBlockEntity r) {
      // Each holder gets its own copy of the stack, so the displays, rack, frame, drop and
      // villager never share one stack.
      ArtifactHomes.layForCapture(r, w.copy());
    }
    // Item frame holding the weapon.
    ItemFrame frame = new ItemFrame(level, new BlockPos(x0 - 1, floor + 1, z0 - 7), Direction.SOUTH);
    frame.setItem(w.copy(), false);
    frame.setPermanentlyInvulnerable(true);
    level.addFreshEntity(frame);
    // Dropped stack that is never picked up and never despawns.
    ItemEntity drop = new ItemEntity(level, x0 + 1.5, floor, z0 - 6.5, w.copy(), 0, 0, 0);
    drop.setNeverPickUp();
    drop.setUnlimitedLifetime();
    drop.setNoGravity(true);
    level.addFreshEntity(drop);
    // A motionless villager holding the weapon.
    Mob npc = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
    if (npc != null) {
      // A yaw of 0 faces south, toward the camera poses.
      npc.snapTo(x0 + 3.5, floor, z0 - 6.0, 0, 0);
      npc.setYHeadRot(0);
      npc.setYBodyRot(0);
      npc.setNoAi(true);
      npc.setSilent(true);
      npc.setPersistenceRequired();
      npc.setPermanentlyInvulnerable(true);
      npc.setItemSlot(EquipmentSlot.MAINHAND, w.copy());
      // Keep the weapon drawn for the whole capture.
      if (npc instanceof SectVillager v) {
        v.drawWeapon(1_000_000);
      }
      level.addFreshEntity(npc);
    }
  }

  private static void display(ServerLevel level, ItemStack item, double x, double y, double z,
      org.joml.Quaternionf rot, float scale, float pitch) {
    CompoundTag tag = new CompoundTag();
    RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    // The item is encoded with registry-aware ops, which its components need; the transformation
    // below uses plain NBT ops.
    tag.put("item", ItemStack.CODEC.encodeStart(ops, item).getOrThrow());
    // Render the item with no display-context transform.
    tag.putString("item_display", "none");
    // This has no translation and no right rotation, only the given left rotation and a uniform
    // scale.
    tag.put("transformation", Transformation.EXTENDED_CODEC
        .encodeStart(NbtOps.INSTANCE, new Transformation(null, rot, new org.joml.Vector3f(scale), null))
        .getOrThrow());
    // The entity is built from the tag, in the way a summon command does it. If creation fails,
    // nothing is spawned and the view is silently missing.
    var e = EntityType.create(EntityTypes.ITEM_DISPLAY,
        TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag), level,
        EntitySpawnReason.COMMAND);
    if (e.isEmpty()) {
      return;
    }
    var d = e.get();
    // The entity yaw is 0, and only the pitch varies, so that the top view can be seen from above.
    d.snapTo(x, y, z, 0, pitch);
    level.addFreshEntity(d);
  }

  /**
   * Labels follow the slice order, so a Pose's weapon index picks its label from this list.
   */
  public static java.util.List<String> labels(String id) {
    java.util.List<String> out = new java.util.ArrayList<>();
    for (int i = 0; i < count(id); i++) {
      out.add(name(id, i));
    }
    return out;
  }
}
