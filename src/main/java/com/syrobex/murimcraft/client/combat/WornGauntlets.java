package com.syrobex.murimcraft.client.combat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders a worn gauntlet (an item tagged {@code murimcraft:weapons/hand}) on
 * the fighter's arm.
 */
public final class WornGauntlets {
  private static final TagKey<Item> HAND = TagKey.create(Registries.ITEM,
      Identifier.fromNamespaceAndPath("murimcraft", "weapons/hand"));

  private WornGauntlets() {}

  public static boolean worn(ItemStack hand) {
    // Empty stacks are rejected before the tag lookup.
    return !hand.isEmpty() && hand.is(HAND);
  }

  /** Placement on the arm, in model pixels: side offset, distance along the
   *  arm, and the widening applied across it. */
  static final float SIDE = 1f;
  static final float ALONG = 7f;
  static final float GIRTH = 1.08f;

  /** Renders the gauntlet in the arm-local space {@code pose} already sits in.
   *  Nothing renders when the item has no model. */
  public static void submit(ItemStack stack, HumanoidArm arm, PoseStack pose,
      SubmitNodeCollector collector, int light, int outline) {
    ItemStackRenderState item = new ItemStackRenderState();
    Minecraft mc = Minecraft.getInstance();
    // The model is resolved without an entity, with seed 0, in the NONE display context, so it is
    // unaffected by who wears it.
    mc.getItemModelResolver().updateForTopItem(item, stack,
        ItemDisplayContext.NONE, mc.level, null, 0);
    // An item with no model leaves the pose untouched: the early return happens before pushPose.
    if (item.isEmpty()) return;
    // The push/pop pair keeps the offsets below from leaking into the caller's pose stack.
    pose.pushPose();
    // Shift sideways by arm, down the arm, turn to face outward, then widen.
    pose.translate((arm == HumanoidArm.LEFT ? SIDE : -SIDE) / 16f, ALONG / 16f, 0f);
    pose.rotateDegrees(Axis.YP, 180f);
    // Only the cross-section widens, by 8% in x and z. The length along the arm is unchanged.
    pose.scale(GIRTH, 1f, GIRTH);
    item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, outline);
    pose.popPose();
  }

  /** The same placement relative to an arm model part: the part's transform
   *  is applied first, then {@link #submit}. */
  public static void submitOn(ModelPart part, ItemStack stack, HumanoidArm arm,
      PoseStack pose, SubmitNodeCollector collector, int light, int outline) {
    // The arm part's transform is scoped to this call, so later parts are not rotated by it.
    pose.pushPose();
    part.translateAndRotate(pose);
    submit(stack, arm, pose, collector, light, outline);
    pose.popPose();
  }
}
