package com.syrobex.murimcraft.client.forge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlock;
import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlockEntity;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.divine.CustomDivineItem;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the item on an artifact rack: the blade if one hangs there, otherwise
 * the waiting item, with its fixed-display model tilted on the rack; long
 * weapons tilt the other way.
 */
public final class ArtifactRackRenderer implements BlockEntityRenderer<ArtifactRackBlockEntity, ArtifactRackRenderer.State> {

    /** Scale of an upright item. */
    private static final float RACK_SCALE = 1.2f;
    /** Scale of a lying long weapon. */
    private static final float LONG_SCALE = 1.0f;

    /** Long weapons, laid the other way on the rack. */
    private static final TagKey<Item> SPEAR =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("murimcraft", "weapons/spear"));
    private static final TagKey<Item> STAFF =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("murimcraft", "weapons/staff"));

    /**
     * Custom divine spears count as long weapons even without the spear tag.
     */
    static boolean isLong(ItemStack s) {
        return s.is(SPEAR) || s.is(STAFF)
                || s.getItem() instanceof CustomDivineItem d && d.path().equals("spear");
    }

    /** The snapshot the submit reads: the shown item's model and where it faces.
     *  Submission touches no live state. */
    public static final class State extends BlockEntityRenderState {
        final ItemStackRenderState item = new ItemStackRenderState();
        Direction facing = Direction.NORTH;
        boolean divine;
        /** whether the item is drawn as a long weapon */
        boolean lying;
    }

    private final ItemModelResolver items;

    public ArtifactRackRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ArtifactRackBlockEntity be, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumblingOverlay);
        // The render state is reused between frames, so the old item is cleared before the new one
        // is read.
        state.item.clear();
        // the blade when the rack has it; the waiting item, otherwise
        ItemStack shown = !be.blade().isEmpty() ? be.blade() : be.waiting();
        // Without a shown item or a level, facing and flags keep their previous values; submit
        // then skips because the item is empty.
        if (!shown.isEmpty() && be.getLevel() != null) {
            // The block position is passed as the model seed so each rack shows a stable variant.
            items.updateForTopItem(state.item, shown, ItemDisplayContext.FIXED, be.getLevel(), null, (int) be.getBlockPos().asLong());
            state.facing = be.getBlockState().getValue(ArtifactRackBlock.FACING);
            state.divine = Artifacts.mark(shown) != null; // marked items render brighter
            state.lying = isLong(shown);
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (s.item.isEmpty()) {
            return;
        }
        pose.pushPose();
        // Centred on the block and raised to the rack's hanging height.
        pose.translate(0.5f, 0.62f, 0.5f);
        // face the rack's front, then nudge the item slightly outwards
        pose.rotate(Axis.YP.rotationDegrees(-s.facing.toYRot() + 180f));
        pose.translate(0f, 0f, 0.08f);
        // long weapons tilt the other way, each at its own scale
        if (s.lying) {
            // Long weapons lean 45 degrees one way and upright items 45 degrees the other, at
            // different scales.
            pose.rotate(Axis.ZP.rotationDegrees(45f));
            pose.scale(LONG_SCALE, LONG_SCALE, LONG_SCALE);
        } else {
            pose.rotate(Axis.ZP.rotationDegrees(-45f));
            pose.scale(RACK_SCALE, RACK_SCALE, RACK_SCALE);
        }
        // Raise block light to a floor, higher for marked items; sky light is kept.
        int light = Math.max(s.lightCoords & 0xFFFF, (s.divine ? 12 : 7) << 4) | (s.lightCoords & ~0xFFFF);
        s.item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }

}
