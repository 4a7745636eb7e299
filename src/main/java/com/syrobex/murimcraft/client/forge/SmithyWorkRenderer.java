/*
 * Draws the work item held by an anvil or hearth block entity, lying flat on top of the block.
 * Each frame extractRenderState copies the item model, the block's facing and a hot flag into a
 * reusable State, and submit then draws from that State alone. Heat comes from the work's forge
 * data at the current game time and the smithy cooling setting; above 55 the item ignores world
 * light.
 */
package com.syrobex.murimcraft.client.forge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.forge.ForgeWork;
import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithingHearthBlockEntity;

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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The work, lying on the anvil or at the hearth. Work above 55 degrees of heat renders
 * at full brightness.
 */
public final class SmithyWorkRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, SmithyWorkRenderer.State> {

    /**
     * One instance is reused across frames; every extract clears the item first, so a stale item
     * never lingers.
     */
    public static final class State extends BlockEntityRenderState {
        final ItemStackRenderState item = new ItemStackRenderState();
        Direction facing = Direction.NORTH;
        boolean hot;
    }

    /**
     * Packed light with both block and sky light at their maximum of 15.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private final ItemModelResolver items;
    /**
     * Height in block units above the block's base at which the work lies.
     */
    private final float height;

    private SmithyWorkRenderer(BlockEntityRendererProvider.Context ctx, float height) {
        this.items = ctx.itemModelResolver();
        this.height = height;
    }

    public static SmithyWorkRenderer<MurimAnvilBlockEntity> anvil(BlockEntityRendererProvider.Context ctx) {
        return new SmithyWorkRenderer<>(ctx, 0.81875f);       // the anvil's working face
    }

    public static SmithyWorkRenderer<SmithingHearthBlockEntity> hearth(BlockEntityRendererProvider.Context ctx) {
        return new SmithyWorkRenderer<>(ctx, 0.70f);          // the hearth's grate
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            T be,
            State state,
            float partialTick,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPosition, breakProgress);
        // Any other block entity type is treated as holding nothing.
        ItemStack work = be instanceof MurimAnvilBlockEntity anvil
                ? anvil.work()
                : be instanceof SmithingHearthBlockEntity hearth ? hearth.work() : ItemStack.EMPTY;
        // Clearing before the early return means a removed work stops rendering on the next frame.
        state.item.clear();
        if (work.isEmpty() || be.getLevel() == null) return;
        // The block position, truncated to an int, serves as the model seed.
        items.updateForTopItem(state.item, work, ItemDisplayContext.FIXED,
                be.getLevel(), null, (int) be.getBlockPos().asLong());
        // Blocks without a horizontal facing property fall back to north.
        state.facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        ForgeWork w = Smithing.work(work);
        // Work without forge data is never hot.
        state.hot = w != null && w.heatAt(be.getLevel().getGameTime(),
                Smithing.smithy(be.getLevel().registryAccess()).cooling()) > 55f;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // An empty item state means there is no work, or no level, this frame.
        if (state.item.isEmpty()) return;
        pose.pushPose();
        pose.translate(0.5f, height, 0.5f);
        // The yaw is negated so the item's orientation follows the block's facing.
        pose.rotate(Axis.YP.rotationDegrees(-state.facing.toYRot()));
        pose.rotate(Axis.XP.rotationDegrees(90f));            // lie flat on the work face
        pose.rotate(Axis.ZP.rotationDegrees(45f));            // ...as if just thrown down
        // Scales the item to 62 percent of its full size.
        pose.scale(0.62f, 0.62f, 0.62f);
        // Hot work uses full brightness; otherwise the light sampled for the block is used.
        state.item.submit(pose, collector, state.hot ? FULL_BRIGHT : state.lightCoords,
                OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }
}
