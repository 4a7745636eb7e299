package com.syrobex.murimcraft.client.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.item.RopeDart;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the rope dart: the {@link RopeDart} head turned along its heading, and the rope from it to the hand,
 * drawn by the leash renderer.
 */
public final class RopeDartRenderer extends ChainWeaponRenderer<RopeDart> {

    /** The scale of the dart model. */
    private static final float SCALE = 0.55f;

    public RopeDartRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.scale(SCALE, SCALE, SCALE);
        // Point the model's x axis along the heading, with its face turned as far toward the camera as it goes.
        Vector3f fly = state.heading;
        // state.x, y, z are the entity position from extraction, so this points from the dart to
        // the camera.
        Vector3f toward = new Vector3f((float) (camera.pos.x - state.x),
                (float) (camera.pos.y - state.y),
                (float) (camera.pos.z - state.z));
        // The camera direction with the heading component removed, leaving the part at right
        // angles to it.
        Vector3f up = toward.sub(new Vector3f(fly).mul(toward.dot(fly)), new Vector3f());
        // Heading is either unit or zero, so 0.5 separates the two.
        if (fly.lengthSquared() < 0.5f || up.lengthSquared() < 1.0e-4f) {
            // No heading, or the camera looks straight along it: face the camera.
            pose.rotate(camera.orientation);
        } else {
            up.normalize();
            Vector3f side = up.cross(fly, new Vector3f());
            // Columns x, y, z become heading, side and up; the three are orthonormal, as
            // setFromNormalized requires.
            pose.rotate(new Quaternionf().setFromNormalized(new Matrix3f(
                    fly.x, fly.y, fly.z,
                    side.x, side.y, side.z,
                    up.x, up.y, up.z)));
            // Roll the item a further 45 degrees about its face normal.
            pose.rotate(Axis.ZP.rotationDegrees(-45));
        }
        state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();

        super.submit(state, pose, collector, camera);
    }

    @Override
    public void extractRenderState(RopeDart dart, State state, float partial) {
        super.extractRenderState(dart, state, partial);
        if (!state.hasLine) {
            // No owner, no rope.
            state.leashStates = null;
            return;
        }
        // Reuses the existing list when it already holds one link, so no new state is made each
        // frame.
        if (state.leashStates == null || state.leashStates.size() != 1) {
            state.leashStates = List.of(new EntityRenderState.LeashState());
        }
        EntityRenderState.LeashState link = state.leashStates.getFirst();
        // start and end are world positions, so no offset from the entity is added.
        link.offset = Vec3.ZERO;
        link.start = state.at;
        link.end = state.hand;
        // The leash renderer blends from the head end to the hand end using these.
        link.startBlockLight = state.headBlock;
        link.endBlockLight = state.handBlock;
        link.startSkyLight = state.headSky;
        link.endSkyLight = state.handSky;
        link.slack = state.slack;
    }
}
