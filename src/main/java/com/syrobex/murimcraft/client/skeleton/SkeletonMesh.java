package com.syrobex.murimcraft.client.skeleton;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

/**
 * The skeleton model in player space: boxes per bone, grouped by the player-model part they ride
 * so they follow its pose. Built from plain {@link ModelPart.Cube}s so any vertex consumer can
 * draw them.
 */
final class SkeletonMesh {
  /** One bone's geometry (ALL six faces: it must read as a skeleton from any angle). */
  private record Box(BoneStates.Bone bone, ModelPart.Cube cube) {}

  /** Player-model parts, in the order of the per-part lists. */
  private enum Part {
    HEAD,
    BODY,
    RIGHT_ARM,
    LEFT_ARM,
    RIGHT_LEG,
    LEFT_LEG
  }

  /** Solid bone plates, per part.*/
  private final List<List<Box>> parts = new ArrayList<>();

  /** Slightly-swollen duplicates: the glow shell around each plate.*/
  private final List<List<Box>> halo = new ArrayList<>();

  /** How far each halo box grows past its bone. */
  static final float HALO = 0.35f;
  /** How far the body shell grows past the player's body and limbs. */
  private static final float LAYER_GROW = 0.30f;
  /** How far the body shell grows past the player's head. */
  private static final float HAT_GROW = 0.55f;

  /** Body shell boxes, one per model part, slightly grown around the player's outline. */
  private final List<List<Box>> body = new ArrayList<>();

  /**
   * Units are model pixels in each part's own space, y growing downward.
   */
  SkeletonMesh(boolean slim) {
    // One list per Part for each pass, so a part's ordinal indexes all three lists.
    for (int i = 0; i < Part.values().length; i++) {
      parts.add(new ArrayList<>());
      halo.add(new ArrayList<>());
      body.add(new ArrayList<>());
    }
    // Slim arms are one pixel narrower; the right arm shell starts one pixel further right to keep
    // its outer edge.
    var armW = slim ? 3f : 4f;

    // Slightly-swollen body layers (the shell)
    body(Part.HEAD, -4, -8, -4, 8, 8, 8, HAT_GROW);
    // The Bone given to shell boxes only picks a slot in an all-zero colour array, so which bone
    // it is does not matter.
    body(Part.BODY, -4, 0, -2, 8, 12, 4, LAYER_GROW);
    body(Part.RIGHT_ARM, slim ? -2 : -3, -2, -2, armW, 12, 4, LAYER_GROW);
    body(Part.LEFT_ARM, -1, -2, -2, armW, 12, 4, LAYER_GROW);
    body(Part.RIGHT_LEG, -2, 0, -2, 4, 12, 4, LAYER_GROW);
    body(Part.LEFT_LEG, -2, 0, -2, 4, 12, 4, LAYER_GROW);

    // --- Head: skull and jaw

    box(Part.HEAD, BoneStates.Bone.SKULL, -3.2f, -7.6f, -3.0f, 6.4f, 3.0f, 6.2f); // crown dome
    box(Part.HEAD, BoneStates.Bone.SKULL, -3.0f, -4.6f, -1.0f, 6.0f, 2.4f, 4.0f); // throat plate (back)
    box(Part.HEAD, BoneStates.Bone.SKULL, -3.0f, -4.9f, -3.2f, 6.0f, 0.6f, 2.4f); // visor lip (underside)
    box(Part.HEAD, BoneStates.Bone.SKULL, -3.0f, -4.3f, -3.2f, 1.4f, 1.9f, 2.2f); // left sunken cheek
    box(Part.HEAD, BoneStates.Bone.SKULL, 1.6f, -4.3f, -3.2f, 1.4f, 1.9f, 2.2f); // right sunken cheek
    box(Part.HEAD, BoneStates.Bone.SKULL, -0.5f, -4.3f, -3.3f, 1.0f, 1.3f, 1.0f); // nasal bridge
    box(Part.HEAD, BoneStates.Bone.SKULL, -2.4f, -2.4f, -3.2f, 4.8f, 0.8f, 3.0f); // brow ridge
    box(Part.HEAD, BoneStates.Bone.JAW, -2.3f, -1.3f, -3.0f, 4.6f, 1.0f, 3.4f); // tapered chin
    box(Part.HEAD, BoneStates.Bone.JAW, -2.7f, -2.4f, -0.6f, 0.6f, 2.0f, 1.2f); // left jaw hinge
    box(Part.HEAD, BoneStates.Bone.JAW, 2.1f, -2.4f, -0.6f, 0.6f, 2.0f, 1.2f); // right jaw hinge

    // --- Body: spine, ribs and pelvis
    for (int i = 0; i < 7; i++) {
      box(
          Part.BODY,
          BoneStates.Bone.SPINE,
          -0.5f,
          0.2f + i * 1.65f,
          0.4f,
          1.0f,
          1.1f,
          1.0f); // 7 cervical/thoracic plates down the back
    }
    box(Part.BODY, BoneStates.Bone.RIBS, -3.6f, 0.5f, -1.2f, 7.2f, 0.6f, 0.8f); // collarbones
    box(Part.BODY, BoneStates.Bone.RIBS, -0.4f, 1.6f, -1.8f, 0.8f, 4.4f, 0.5f); // sternum
    for (int i = 0; i < 4; i++) {
      // Each lower rib pair sits 1.4 lower and 0.25 narrower: 2.6, 2.35, 2.1, 1.85.
      float gy = 1.8f + i * 1.4f, w = 2.6f - i * 0.25f;
      // Ribs start 0.7 from centre on each side, leaving room for the sternum.
      box(Part.BODY, BoneStates.Bone.RIBS, -0.7f - w, gy, -1.6f, w, 0.6f, 3.0f); // left rib
      box(Part.BODY, BoneStates.Bone.RIBS, 0.7f, gy, -1.6f, w, 0.6f, 3.0f); // right rib
    }
    box(Part.BODY, BoneStates.Bone.PELVIS, -3.0f, 9.4f, -1.5f, 2.4f, 2.0f, 2.8f); // hip L
    box(Part.BODY, BoneStates.Bone.PELVIS, 0.6f, 9.4f, -1.5f, 2.4f, 2.0f, 2.8f); // hip R
    box(Part.BODY, BoneStates.Bone.PELVIS, -0.6f, 9.6f, 0.4f, 1.2f, 2.2f, 0.8f); // sacrum

    // --- Arms (x is the arm's bone centre within its part)

    arm(Part.RIGHT_ARM, slim ? -0.5f : -1.0f);
    arm(Part.LEFT_ARM, slim ? 0.5f : 1.0f);

    // --- Legs

    leg(Part.RIGHT_LEG);
    leg(Part.LEFT_LEG);
  }

  /** Upper arm, forearm and hand bones around centre x {@code c}. */
  private void arm(Part p, float c) {
    box(
        p,
        BoneStates.Bone.UPPER_ARM,
        c - 0.9f,
        -1.8f,
        -0.9f,
        1.8f,
        1.0f,
        1.8f); // shoulder yoke
    box(p, BoneStates.Bone.UPPER_ARM, c - 0.6f, -1.2f, -0.6f, 1.2f, 5.6f, 1.2f); // humerus
    box(
        p,
        BoneStates.Bone.FOREARM,
        c - 0.8f,
        4.7f,
        -0.5f,
        0.6f,
        4.1f,
        1.0f); // radius + ulna (paired)
    box(p, BoneStates.Bone.FOREARM, c + 0.25f, 4.7f, -0.5f, 0.55f, 4.1f, 1.0f);
    box(p, BoneStates.Bone.HAND, c - 0.9f, 8.9f, -0.9f, 1.8f, 0.9f, 1.8f); // carpus (wrist)
    // Finger starts step by 0.65 from c-0.85, so the three 0.45-wide fingers span c-0.85 to c+0.90
    // under the wrist.
    for (int k = 0; k < 3; k++) { // three fingers below the wrist
      box(
          p,
          BoneStates.Bone.HAND,
          c - 0.85f + k * 0.65f,
          9.9f,
          -0.6f,
          0.45f,
          0.9f,
          0.6f);
    }
  }

  private void leg(Part p) {
    box(p, BoneStates.Bone.THIGH, -0.9f, 0.0f, -0.9f, 1.8f, 0.8f, 1.8f); // hip cup
    box(p, BoneStates.Bone.THIGH, -0.6f, 0.3f, -0.6f, 1.2f, 5.6f, 1.2f); // femur
    // The patella sticks 0.4 further forward than the tibia so it shows over the knee.
    box(p, BoneStates.Bone.SHIN, -0.6f, 6.0f, -1.0f, 1.2f, 0.8f, 0.6f); // patella (over the knee)
    box(p, BoneStates.Bone.SHIN, -0.7f, 6.2f, -0.4f, 0.7f, 4.8f, 0.9f); // tibia
    box(p, BoneStates.Bone.SHIN, 0.25f, 6.4f, -0.2f, 0.45f, 4.4f, 0.7f); // fibula
    box(p, BoneStates.Bone.FOOT, -1.0f, 11.0f, -2.0f, 2.0f, 0.9f, 2.8f); // tali + cuneiform + toes
  }

  /** One body-shell box for a part, grown by {@code grow} on every side. */
  private void body(Part p, float x, float y, float z, float w, float h, float d, float grow) {
    // Shell boxes reuse the player part sizes, grown by grow on every side, e.g. the head 8 wide
    // becomes 9.1 with HAT_GROW.
    body
        .get(p.ordinal())
        .add(
            new Box(
                BoneStates.Bone.SPINE,
                new ModelPart.Cube(
                    0,
                    0,
                    x,
                    y,
                    z,
                    w,
                    h,
                    d,
                    grow,
                    grow,
                    grow,
                    false,
                    16,
                    16,
                    EnumSet.allOf(Direction.class))));
  }

  /** One solid plate plus its swollen glow shell (texture-less: any pipeline draws it). */
  private void box(Part p, BoneStates.Bone bone, float x, float y, float z, float w, float h, float d) {
    parts
        .get(p.ordinal())
        .add(
            new Box(
                bone,
                new ModelPart.Cube(
                    0, 0, x, y, z, w, h, d, 0, 0, 0, false, 16, 16, EnumSet.allOf(Direction.class))));
    // Each plate gets a halo twin with the same bone, so colours[bone] tints both.
    halo
        .get(p.ordinal())
        .add(
            new Box(
                bone,
                new ModelPart.Cube(
                    0,
                    0,
                    x,
                    y,
                    z,
                    w,
                    h,
                    d,
                    HALO,
                    HALO,
                    HALO,
                    false,
                    16,
                    16,
                    EnumSet.allOf(Direction.class))));
  }

  int quads() {
    // Six faces per box; counts solid plates only, and the halo pass adds the same count again.
    return parts.stream().mapToInt(List::size).sum() * 6;
  }

  void emit(PoseStack pose, PlayerModel model, int[] colors, VertexConsumer out) {
    emit(pose, model, parts, colors, out);
  }

  void emitHalo(PoseStack pose, PlayerModel model, int[] colors, VertexConsumer out) {
    emit(pose, model, halo, colors, out);
  }

  /** The body-shell pass, drawn with every colour zero. */
  void emitBody(PoseStack pose, PlayerModel model, VertexConsumer out) {
    // A fresh zeroed array, one slot per bone, gives every shell box colour 0.
    emit(pose, model, body, new int[BoneStates.Bone.values().length], out);
  }

  int bodyQuads() {
    return body.stream().mapToInt(List::size).sum() * 6;
  }

  private static void emit(
      PoseStack pose,
      PlayerModel model,
      List<List<Box>> boxes,
      int[] colors,
      com.mojang.blaze3d.vertex.VertexConsumer out) {
    // Must follow Part's declaration order, since Part ordinals index both this array and the box
    // lists.
    var modelParts =
        new ModelPart[] {
          model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg
        };
    pose.pushPose();
    // The root transform is applied once, then each part's pose inside its own push and pop, so
    // parts don't stack on each other.
    model.root().translateAndRotate(pose);
    for (var p : Part.values()) {
      pose.pushPose();
      modelParts[p.ordinal()].translateAndRotate(pose);
      for (var b : boxes.get(p.ordinal())) {
        // Full brightness light 0xF000F0, so bones glow the same in darkness.
        b.cube().compile(pose.last(), out, 0xF000F0, OverlayTexture.NO_OVERLAY, colors[b.bone().ordinal()]);
      }
      pose.popPose();
    }
    pose.popPose();
  }
}
