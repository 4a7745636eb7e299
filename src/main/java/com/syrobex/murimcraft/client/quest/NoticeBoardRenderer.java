/*
 * Draws a notice board block entity's slips in two phases. extractRenderState copies the facing,
 * the seal colours and the current day's taken mask into a State. submit lays the slips out on the
 * board face and queues two textured quads per visible slip: one for the paper and one for the
 * seal square. A slot whose seal is 0, or whose bit is set in the taken mask, keeps its grid cell
 * but is not drawn, so the other slips do not shift.
 */
package com.syrobex.murimcraft.client.quest;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the slips pinned to a notice board: one paper quad per non-empty seal, with the
 * seal's colour in its corner. Slips taken today are left out.
 */
public final class NoticeBoardRenderer implements BlockEntityRenderer<NoticeBoardBlockEntity,
        NoticeBoardRenderer.State> {

    private static final Identifier SLIP =
            Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/notice_board/slip.png");
    private static final Identifier SEAL =
            Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/notice_board/seal.png");

    /**
     * Per-frame snapshot filled by extractRenderState: seals holds one colour per slot, and bit i
     * of taken marks slot i as taken.
     */
    public static final class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int[] seals = new int[0];
        int taken;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(NoticeBoardBlockEntity be, State state, float partial, Vec3 camera,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partial, camera, crumbling);
        state.facing = be.getBlockState().getValue(NoticeBoardBlock.FACING);
        state.seals = be.seals();
        // Days are 24000-tick blocks of game time, using floor division; -2 is used as the day
        // when the block entity has no level.
        long day = be.getLevel() == null ? -2 : Math.floorDiv(be.getLevel().getGameTime(), 24000L);
        // The taken mask only applies on the day it was recorded
        state.taken = be.takenDay() == day ? be.takenMask() : 0;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        int n = s.seals.length;
        if (n == 0) {
            return;
        }
        pose.pushPose();
        pose.translate(0.5F, 0.5F, 0.5F);
        pose.rotate(Axis.YP.rotationDegrees(-s.facing.toYRot()));
        // After centring and turning to the board's facing, moves the drawing plane 0.3085 blocks
        // along local -z onto the board face.
        pose.translate(0.0F, 0.0F, -0.3085F);

        // Up to three slips sit in one row; more are split over two rows
        int cols = n <= 3 ? n : (n + 1) / 2;
        // Rows are the ceiling of n / cols: for n = 5 there are 3 columns and 2 rows, and for n =
        // 4 there are 2 columns and 2 rows.
        int rows = (n + cols - 1) / cols;
        float cellW = 0.8125F / cols;
        float cellH = 0.75F / rows;
        float sw = Math.min(cellW * 0.82F, 0.20F);
        // Slip width is 82% of the cell, capped at 0.20, and slip height is 86% of the cell,
        // capped at twice the width. For n = 5, cellW ≈ 0.271 gives sw 0.20 and cellH 0.375 gives
        // sh ≈ 0.3225; a single slip gets 0.20 by 0.40.
        float sh = Math.min(cellH * 0.86F, sw * 2.0F);

        int light = s.lightCoords;
        for (int i = 0; i < n; i++) {
            if (s.seals[i] == 0 || (s.taken & (1 << i)) != 0) {
                continue;
            }
            int c = i % cols;
            int r = i / cols;
            // Cell centres are measured from the board's left edge at -0.40625 and top edge at
            // 0.375, filling each row left to right.
            float cx = -0.40625F + cellW * (c + 0.5F);
            float cy = 0.375F - cellH * (r + 0.5F);
            // Each slip gets a small fixed tilt
            float tilt = (((i * 37) % 7) - 3) * 0.9F;
            int seal = s.seals[i];

            pose.pushPose();
            pose.translate(cx, cy, 0.0F);
            pose.rotate(Axis.ZP.rotationDegrees(tilt));
            float hw = sw / 2.0F;
            float hh = sh / 2.0F;
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(SLIP),
                    (p, b) -> quad(p, b, -hw, -hh, hw, hh, 0.0F, 0xFFFFFFFF, light));
            // The seal colour in the slip's upper corner
            float ss = sw * 0.32F;
            // The seal quad sits 0.002 in front of the paper so the two surfaces do not fight for
            // depth, and setting its alpha byte makes the seal colour opaque.
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(SEAL),
                    (p, b) -> quad(p, b, hw - ss - 0.012F, hh - ss - 0.03F,
                            hw - 0.012F, hh - 0.03F, 0.002F, seal | 0xFF000000, light));
            pose.popPose();
        }
        pose.popPose();
    }

    private static void quad(PoseStack.Pose p, VertexConsumer b, float x0, float y0, float x1, float y1,
                             float z, int colour, int light) {
        // Corners run bottom-left, bottom-right, top-right, top-left, with v going from 1 to 0
        // upwards so the texture's top is at y1; all four share the +z normal set in vertex.
        vertex(p, b, x0, y0, z, colour, 0.0F, 1.0F, light);
        vertex(p, b, x1, y0, z, colour, 1.0F, 1.0F, light);
        vertex(p, b, x1, y1, z, colour, 1.0F, 0.0F, light);
        vertex(p, b, x0, y1, z, colour, 0.0F, 0.0F, light);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer b, float x, float y, float z,
                               int colour, float u, float v, int light) {
        b.addVertex(p, x, y, z)
                .setColor(colour)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, 0.0F, 0.0F, 1.0F);
    }
}
