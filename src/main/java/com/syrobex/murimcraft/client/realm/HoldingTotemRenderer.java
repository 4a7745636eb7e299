package com.syrobex.murimcraft.client.realm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.client.map.MapUi;
import com.syrobex.murimcraft.realm.HoldingTotemBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Renders the holding totem as a floating, tilted cube in its faction's colour:
 * two nested frame shells, a glowing core with a halo, cracks that deepen as the
 * totem loses health, and name tags for the holding and its owning sect.
 *
 * <p>On capture the frame bursts apart, then reassembles while the colour turns
 * from the previous owner's to the new one's.
 */
public final class HoldingTotemRenderer
        implements BlockEntityRenderer<HoldingTotemBlockEntity, HoldingTotemRenderer.State> {

    private static final String DIR = "textures/entity/holding_totem/";
    private static final Identifier FRAME = Identifier.fromNamespaceAndPath("murimcraft", DIR + "frame.png");
    private static final Identifier CORE = Identifier.fromNamespaceAndPath("murimcraft", DIR + "core.png");
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("murimcraft", DIR + "glow.png");
    private static final Identifier CRACKS = Identifier.fromNamespaceAndPath("murimcraft", DIR + "cracks.png");

    private static final float LANDMARK = 1.5f;
    private static final int FULL_BRIGHT = 0xF000F0;
    /** sin 45°, the components of the diagonal tilt axis. */
    private static final float SIN_45 = (float) Math.sin(Math.PI / 4);

    // Timings below are in game ticks.

    /** Hover height of the shells above the totem's block. */
    private static final float HOVER = 1.6f;
    /** Flash decay after a hit, in ticks. */
    private static final float FLASH = 8f;
    /** Ticks after capture during which the frame bursts apart. */
    private static final float BREAK = 10f;
    /** Ticks over which the frame reassembles and the colour turns to the new owner's. */
    private static final float TURN = 30f;

    /** Extra blocks beyond the holding radius within which the name tags show. */
    private static final int SIGN_MARGIN = 8;
    /** Height of the sect tag; the holding name sits {@link #NAME_RISE} above it. */
    private static final double SIGN_Y = 2.95;
    private static final double NAME_RISE = 0.3;

    public static final class State extends BlockEntityRenderState {
        float age;
        int colour = -0x464D5C;
        float flash;
        float fraction = 1f;
        float captured = 1000f;
        int light;
        String name = "";
        String faction = "";
        double distSq = Double.MAX_VALUE;
        /** Distance within which the name tags show. */
        int reach = 24;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Runs once per frame; the state carries everything submit needs, so submit never reads the
     * block entity.
     */
    @Override
    public void extractRenderState(HoldingTotemBlockEntity totem, State state, float partialTicks,
                                   Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(totem, state, partialTicks, cameraPosition, breakProgress);
        // Without a level the state keeps its defaults: captured at 1000 is past BREAK + TURN, so
        // the frame is whole and tags stay hidden at maximum distance.
        if (totem.getLevel() == null) {
            return;
        }
        state.age = totem.getLevel().getGameTime() + partialTicks;
        // Flash is 1 on the tick of a hit and falls linearly to 0 after FLASH ticks; e.g. 4 ticks
        // after a hit it is 0.5.
        state.flash = Mth.clamp(1f - (state.age - totem.lastHit()) / FLASH, 0f, 1f);
        state.fraction = totem.fraction();
        // Clamped at zero so a capture time ahead of the interpolated age cannot run the burst
        // backwards.
        state.captured = Math.max(0, state.age - totem.capturedAt());
        // Once the frame has burst, blend from the previous owner's colour to the new one's.
        int now = MapUi.faction(totem.faction());
        // With no previous owner both ends of the blend are the current colour, so no turn is
        // visible.
        int then = totem.previousFaction().isEmpty()
                ? now : MapUi.faction(totem.previousFaction());
        // The blend stays at the old colour for the first BREAK ticks, then runs over TURN; e.g.
        // 25 ticks after capture it is halfway.
        state.colour = lerp(then, now, Mth.clamp((state.captured - BREAK) / TURN, 0f, 1f));
        // Light is sampled one block up, where the shells float, since the totem's own block is
        // solid.
        state.light = LightCoordsUtil.getLightCoords(totem.getLevel(), totem.getBlockPos().above());
        state.name = totem.holdingName();
        state.faction = totem.faction();
        state.reach = totem.radius() + SIGN_MARGIN;
        BlockPos p = totem.getBlockPos();
        state.distSq = cameraPosition.distanceToSqr(p.getX() + 0.5, p.getY() + SIGN_Y, p.getZ() + 0.5);
    }

    /** The floating shells reach beyond the block, so keep rendering off screen. */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /** Covers the floating shells above the block. */
    @Override
    public AABB getRenderBoundingBox(HoldingTotemBlockEntity totem) {
        BlockPos p = totem.getBlockPos();
        // Spans x and z from -2 to +3 around the block and 4 blocks up, enough for the landmark
        // scale and the burst growth.
        return new AABB(p.getX() - 2, p.getY(), p.getZ() - 2,
                p.getX() + 3, p.getY() + 4, p.getZ() + 3);
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        float hurt = 1f - s.fraction;
        // The frame turns faster as the totem weakens.
        float spin = (s.age * (3f + 5f * hurt)) * Mth.DEG_TO_RAD;
        // Slow vertical bob.
        float hh = Mth.sin(s.age * 0.1f) * 0.5f + 0.5f;
        // Squaring the bob phase plus itself keeps it within 0..2, so the lift stays between 0 and
        // 0.14 blocks.
        float bob = ((hh * hh) + hh) * 0.07f;
        // A hit shakes the whole body, settling as the flash fades.
        float shake = s.flash * s.flash * 0.05f;

        float frameScale = 1f;
        float frameAlpha = 1f;
        // Burst: scale goes 1 to 1.9 while alpha fades to 0. Reassembly then restarts from 0.3 at
        // alpha 0, which is a deliberate jump hidden by the zero alpha.
        if (s.captured < BREAK) {
            float k = s.captured / BREAK;
            frameScale = 1f + k * 0.9f;              // bursts apart
            frameAlpha = 1f - k;
        } else if (s.captured < BREAK + TURN) {
            float k = (s.captured - BREAK) / TURN;
            frameScale = 0.3f + 0.7f * k;            // re-assembles
            frameAlpha = k;
        }

        // The core swells while the frame bursts, then settles.
        float coreScale = s.captured < BREAK ? 1f + 0.25f * Mth.sin(s.captured / BREAK * Mth.PI) : 1f;
        // Near death the heart sputters.
        float flicker = hurt > 0.75f ? 0.75f + 0.25f * Mth.sin(s.age * 1.7f) * Mth.sin(s.age * 0.6f) : 1f;
        // The core flashes white on a hit and at the moment of capture.
        float white = Math.max(s.flash, s.captured < BREAK ? 1f - s.captured / BREAK : 0f);

        pose.pushPose();
        // Lift above the block, bobbing and shaking, scaled up as a landmark.
        pose.translate(0.5 + Mth.sin(s.age * 3.1f) * shake, HOVER + bob, 0.5 + Mth.cos(s.age * 2.7f) * shake);
        pose.scale(LANDMARK, LANDMARK, LANDMARK);
        // A 60° tilt about the horizontal diagonal.
        Quaternionf tilt = new Quaternionf().setAngleAxis(Mth.PI / 3f, SIN_45, 0f, SIN_45);

        // Two nested frame cubes, fading with capture and whitening on a hit.
        int frameColour = argb(lerp(s.colour, 0xFFFFFFFF, s.flash * 0.7f), frameAlpha * flicker);
        pose.pushPose();
        pose.rotate(Axis.YP.rotation(spin).rotateAxis(Mth.PI / 3f, SIN_45, 0f, SIN_45));
        pose.scale(frameScale, frameScale, frameScale);
        // Nearly invisible frames are not submitted, but the inner rotation and scale still apply
        // so the core keeps the same pose either way.
        if (frameAlpha > 0.02f) {
            cube(collector, pose, RenderTypes.entityTranslucent(FRAME), 0.41f, frameColour, s.light, 0f, 1f);
            pose.rotate(new Quaternionf(tilt).rotateY(spin * 0.9f));
            pose.scale(0.875f, 0.875f, 0.875f);
            cube(collector, pose, RenderTypes.entityTranslucent(FRAME), 0.41f, frameColour, s.light, 0f, 1f);
        } else {
            pose.rotate(new Quaternionf(tilt).rotateY(spin * 0.9f));
            pose.scale(0.875f, 0.875f, 0.875f);
        }

        // The core turns once more inside the inner frame; its size is compensated
        // so it does not shrink with the reassembling frame.
        pose.rotate(new Quaternionf(tilt).rotateY(spin * 0.9f));
        // Undoes most of the frame scale; e.g. at frameScale 0.3 the factor is 0.825 / 0.3 = 2.75,
        // leaving the core at 0.825 of its usual size rather than 0.3.
        float core = 0.30f * coreScale
                * (frameScale < 1f ? (0.75f + 0.25f * frameScale) / frameScale : 1f);
        int coreColour = argb(lerp(s.colour, 0xFFFFFFFF, white * 0.8f), 1f);
        // The core is always full bright and drawn cutout, so it ignores world light and the
        // frame's fading alpha.
        cube(collector, pose, RenderTypes.entityCutout(CORE), core, coreColour, FULL_BRIGHT, 0f, 1f);
        // Cracks deepen in four stages as health falls.
        int stage = Mth.clamp((int) (hurt * 5f), 0, 4);
        if (stage > 0) {
            // Slightly larger than the core so the cracks do not z-fight with its faces.
            cube(collector, pose, RenderTypes.entityTranslucent(CRACKS), core * 1.04f, -1, FULL_BRIGHT,
                    (stage - 1) / 4f, stage / 4f);
        }

        // A pulsing glow halo that swells on a hit.
        float halo = 0.42f * coreScale * (1f + 0.12f * Mth.sin(s.age * 0.25f) + 0.25f * s.flash);
        // The eyes type draws emissive, so the halo glows in the dark; alpha is 0.8 at rest,
        // reaching 1 on a fresh hit.
        cube(collector, pose, RenderTypes.eyes(GLOW), halo,
                argb(s.colour, Math.min(1f, 0.80f + 0.20f * s.flash) * flicker), FULL_BRIGHT, 0f, 1f);

        // Both pops must match the two pushes above, or the ground cracks and tags would inherit
        // the landmark transform.
        pose.popPose(); // shells

        pose.popPose(); // landmark

        if (stage > 0) {
            // The same cracks on the top face of the block itself.
            pose.pushPose();
            // Just above the top face to avoid z-fighting; 0.44 half-size keeps the quad inside
            // the block edge.
            pose.translate(0.5, 0.504, 0.5);
            collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(CRACKS), (p, b) -> {
                float h = 0.44f, v0 = (stage - 1) / 4f, v1 = stage / 4f;
                vertex(p, b, -h, 0f, h, -1, 0f, v1, s.light, 0f, 1f, 0f);
                vertex(p, b, h, 0f, h, -1, 1f, v1, s.light, 0f, 1f, 0f);
                vertex(p, b, h, 0f, -h, -1, 1f, v0, s.light, 0f, 1f, 0f);
                vertex(p, b, -h, 0f, -h, -1, 0f, v0, s.light, 0f, 1f, 0f);
            });
            pose.popPose();
        }

        sign(s, pose, collector, camera);
    }

    /** The name tags: the holding's name above, the owning sect below. */
    private static void sign(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Comparing squared distances avoids a square root; no name means no tags at all.
        if (s.name.isEmpty() || s.distSq > (double) s.reach * s.reach) {
            return;
        }
        // An unparsable faction id still shows the holding name, only without the sect tag.
        Identifier owner = Identifier.tryParse(s.faction);
        Component holding = Component.literal(s.name)
                .withColor(0xF2DCA0);
        collector.submitNameTag(pose, new Vec3(0.5, SIGN_Y + NAME_RISE, 0.5),
                0, holding, true, FULL_BRIGHT, camera);
        if (owner == null) {
            return;
        }
        String sect = Component.translatable("sect."
                + owner.getNamespace() + "." + owner.getPath()).getString();
        // Capitalises a leading article in the translated sect name, since it starts the tag.
        if (sect.startsWith("the ")) {
            sect = "The " + sect.substring(4);
        }
        Component faction = Component.literal(sect)
                .withColor(MapUi.faction(s.faction) & 0xFFFFFF);
        collector.submitNameTag(pose, new Vec3(0.5, SIGN_Y, 0.5),
                0, faction, true, FULL_BRIGHT, camera);
    }

    /** A cube of half-size h centred on the pose; every face maps the texture's
     *  v0..v1 band. */
    private static void cube(SubmitNodeCollector collector, PoseStack pose, RenderType type, float h,
                             int colour, int light, float v0, float v1) {
        collector.submitCustomGeometry(pose, type, (p, b) -> {
            // Each face lists corners anticlockwise seen from outside along its normal, so
            // back-face culling keeps the outer sides.
            quad(p, b, colour, light, v0, v1, 0, 1, 0, -h, h, -h, -h, h, h, h, h, h, h, h, -h);     // +y
            quad(p, b, colour, light, v0, v1, 0, -1, 0, -h, -h, h, -h, -h, -h, h, -h, -h, h, -h, h); // -y
            quad(p, b, colour, light, v0, v1, 0, 0, -1, h, -h, -h, -h, -h, -h, -h, h, -h, h, h, -h); // -z
            quad(p, b, colour, light, v0, v1, 0, 0, 1, -h, -h, h, h, -h, h, h, h, h, -h, h, h);    // +z
            quad(p, b, colour, light, v0, v1, -1, 0, 0, -h, -h, -h, -h, -h, h, -h, h, h, -h, h, -h); // -x
            quad(p, b, colour, light, v0, v1, 1, 0, 0, h, -h, h, h, -h, -h, h, h, -h, h, h, h);    // +x
        });
    }

    /** One face; u runs 0 to 1 across its corners and v from v1 to v0. */
    private static void quad(PoseStack.Pose p, VertexConsumer b, int colour, int light, float v0, float v1,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        vertex(p, b, x0, y0, z0, colour, 0, v1, light, nx, ny, nz);
        vertex(p, b, x1, y1, z1, colour, 1, v1, light, nx, ny, nz);
        vertex(p, b, x2, y2, z2, colour, 1, v0, light, nx, ny, nz);
        vertex(p, b, x3, y3, z3, colour, 0, v0, light, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer b, float x, float y, float z,
                               int colour, float u, float v, int light, float nx, float ny, float nz) {
        b.addVertex(p, x, y, z).setColor(colour).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..255 so values above 1 or below 0 cannot spill into the colour
        // bits.
        return Mth.clamp((int) (alpha * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /** Per-channel RGB blend; the result is always fully opaque. */
    private static int lerp(int a, int b, float k) {
        int out = 0xFF000000;
        // Walks blue, green and red at shifts 0, 8 and 16; the alpha byte of both inputs is
        // ignored.
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = a >> shift & 0xFF, cb = b >> shift & 0xFF;
            out |= Mth.clamp(Math.round(ca + (cb - ca) * k), 0, 255) << shift;
        }
        return out;
    }
}
