package com.syrobex.murimcraft.client.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.item.MeteorWeight;

import java.util.TreeSet;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the meteor hammer: the {@link MeteorWeight} head, and the chain down to the hand.
 *
 * <p>The head points away from the hand and spins about that axis. Its size follows the length of the chain,
 * shrinking as the head comes close to the hand.
 */
public final class MeteorWeightRenderer extends ChainWeaponRenderer<MeteorWeight> {

    /** The texture the chain is drawn with. */
    private static final Identifier CHAIN = Identifier.withDefaultNamespace("textures/block/iron_chain.png");

    /** The head's scale at full size. */
    private static final float SCALE = 0.75f;

    /** How far from the head's centre the chain starts, at full size. */
    private static final float RING = 0.375f * SCALE;
    /** The chain length used for sizing when there is no line. */
    private static final float SHRINK = 2.2f;

    /** The width of each chain strip. */
    private static final float WIDTH = 0.13125f;

    /** The length of chain covered by one repeat of the texture. */
    private static final float TILE = 0.7f;

    /** Degrees per tick. */
    private static final float SPIN = 23f;

    /** The axis the head spins around. */
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    public MeteorWeightRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Away from the hand, or straight up when there is no heading.
        Vector3f away = state.heading.lengthSquared() > 0.5f ? new Vector3f(state.heading).negate() : new Vector3f(UP);
        // Without a line, 2.2 gives full size.
        float length = state.hasLine ? state.toHand.length() : SHRINK;
        // Full size from 2.2 blocks of chain, shrinking below that down to 35%.
        float size = SCALE * Mth.clamp((length - 0.6f) / 1.6f, 0.35f, 1f);

        pose.pushPose();
        pose.rotate(new Quaternionf().rotationTo(UP, away));
        pose.rotate(Axis.YP.rotationDegrees(state.age * SPIN));
        pose.scale(size, size, size);
        state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();

        // With a chain no longer than the ring radius, the chain would start beyond the hand and
        // is not drawn.
        if (state.hasLine && length > RING) {
            // The chain starts at the edge of the head, on the side facing the hand.
            Vector3f start = new Vector3f(away).mul(RING * size / SCALE);
            Vector3f end = new Vector3f(state.toHand);
            int near = LightCoordsUtil.pack(state.headBlock, state.headSky);
            int far = LightCoordsUtil.pack(state.handBlock, state.handSky);
            boolean slack = state.slack;
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(CHAIN),
                    (p, buffer) -> chain(p, buffer, start, end, slack, near, far));
        }
        super.submit(state, pose, collector, camera);
    }

    /** The sag at the middle of the chain, relative to its length; a returning chain sags more. */
    static float sag(float length, boolean slack) {
        // For example, 4 blocks of chain sags 0.1 taut and 0.64 returning.
        return length * (slack ? 0.16f : 0.025f);
    }

    private static Vector3f point(Vector3f a, Vector3f b, float t, float sag) {
        // A parabola in t: zero at both ends and lowered by exactly sag at the middle.
        return new Vector3f(a).lerp(b, t).sub(0, sag * 4 * t * (1 - t), 0);
    }

    /**
     * The chain from {@code a} to {@code b} as two crossed textured strips along a sagging curve, lit by
     * blending the light at both ends.
     */
    private static void chain(PoseStack.Pose pose, VertexConsumer out, Vector3f a, Vector3f b, boolean slack, int near,
            int far) {
        float length = a.distance(b);
        if (length < 1.0e-3f) {
            return;
        }
        float sag = sag(length, slack);
        // At least three segments to the block, so the curve stays smooth.
        int rings = Math.max(6, Mth.ceil(length * 3));
        float eyes = length / TILE;
        // Cut the curve both at the segment ends and at every texture tile boundary, so no quad spans two tiles.
        TreeSet<Float> rows = new TreeSet<>();
        for (int i = 0; i <= rings; i++) {
            rows.add((float) i / rings);
        }
        // i / eyes marks each place where the texture wraps; the set drops duplicates from both
        // loops.
        for (int i = 1; i < eyes; i++) {
            rows.add(i / eyes);
        }
        Float[] taken = rows.toArray(new Float[0]);
        for (int pair = 0; pair < 2; pair++) {
            // Each strip samples its own column of the texture.
            float textureLow = pair * 3f / 16f;
            float textureHigh = textureLow + 3f / 16f;
            for (int i = 0; i + 1 < taken.length; i++) {
                float t0 = taken[i];
                float t1 = taken[i + 1];
                // Rows from the two loops that nearly coincide would give degenerate quads.
                if (t1 - t0 < 1.0e-5f) {
                    continue;
                }
                Vector3f centreLow = point(a, b, t0, sag);
                Vector3f centreHigh = point(a, b, t1, sag);
                Vector3f axis = new Vector3f(centreHigh).sub(centreLow);
                // A segment too short to have a direction is skipped.
                if (axis.lengthSquared() < 1.0e-10f) {
                    continue;
                }
                axis.normalize();
                // The first strip lies flat across the axis; a vertical axis falls back to x.
                Vector3f out1 = new Vector3f(axis).cross(0, 1, 0);
                if (out1.lengthSquared() < 1.0e-4f) {
                    out1.set(1, 0, 0);
                }
                out1.normalize();
                // The second strip is turned a quarter turn about the axis from the first.
                Vector3f out2 = pair == 0 ? out1 : new Vector3f(axis).cross(out1).normalize();
                out2.mul(WIDTH / 2);

                // The texture's v restarts at the tile the segment's midpoint lies in.
                float eye = (float) Math.floor((t0 + t1) / 2 * eyes);
                // v runs from 0 to at most 1 within the tile, so v0 and v1 stay in one texture
                // repeat.
                float v0 = t0 * eyes - eye;
                float v1 = t1 * eyes - eye;

                // Block and sky light are blended separately and rounded, since packed values
                // cannot be interpolated directly.
                int light0 = blend(near, far, t0);
                int light1 = blend(near, far, t1);
                vertex(out, pose, centreLow.x - out2.x, centreLow.y - out2.y, centreLow.z - out2.z, textureLow, v0, light0);
                vertex(out, pose, centreLow.x + out2.x, centreLow.y + out2.y, centreLow.z + out2.z, textureHigh, v0, light0);
                vertex(out, pose, centreHigh.x + out2.x, centreHigh.y + out2.y, centreHigh.z + out2.z, textureHigh, v1, light1);
                vertex(out, pose, centreHigh.x - out2.x, centreHigh.y - out2.y, centreHigh.z - out2.z, textureLow, v1, light1);
            }
        }
    }

    /** Light along the chain, blended between the light at its two ends. */
    private static int blend(int near, int far, float t) {
        int block = Math.round(Mth.lerp(t, LightCoordsUtil.block(near), LightCoordsUtil.block(far)));
        int sky = Math.round(Mth.lerp(t, LightCoordsUtil.sky(near), LightCoordsUtil.sky(far)));
        return LightCoordsUtil.pack(block, sky);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, float u, float v,
            int light) {
        // Every normal points up, so shading does not follow the strip's facing.
        out.addVertex(pose, x, y, z).setColor(0xFFFFFFFF).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
