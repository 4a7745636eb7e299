/*
 * Draws each street plaque as a six-faced textured board, with the street name and its pinyin on
 * both broad faces. extractRenderState runs first and copies everything submit needs into a State:
 * the names looked up by city and street id in the client name cache, the style, the axis, the
 * light and the squared camera distance. submit then builds the board and its lettering from that
 * State alone, using quad for each face and lettering for each line of text. Until the city's name
 * table arrives the names stay empty, so only the blank board is drawn.
 */
package com.syrobex.murimcraft.client.city;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.names.CityNamePack;
import com.syrobex.murimcraft.village.city.names.CityNamesNet;
import com.syrobex.murimcraft.village.city.names.StreetPlaqueBlock;
import com.syrobex.murimcraft.village.city.names.StreetPlaqueBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The street plaque: a textured board with the street name and its pinyin
 *  lettered on both faces, drawn only within READ blocks of the camera. */
public final class StreetPlaqueRenderer implements BlockEntityRenderer<StreetPlaqueBlockEntity, StreetPlaqueRenderer.State> {
    // Board textures per city style.
    private static final Identifier CULT =
        Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/street_plaque/cult.png");
    private static final Identifier ALLIANCE =
        Identifier.fromNamespaceAndPath("murimcraft", "textures/entity/street_plaque/alliance.png");

    /**
     * Per-frame snapshot filled by extractRenderState. en and py default to empty, so a plaque
     * with no street found draws no text.
     */
    public static final class State extends BlockEntityRenderState {
        String en = "", py = "";
        /**
         * alliance chooses both the texture and the name pack. normalX means the block's AXIS is
         * X, which turns the board a quarter turn about Y.
         */
        boolean alliance, normalX;
        int light;
        double distSq;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StreetPlaqueBlockEntity be, State s, float partialTicks,
                                   Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTicks, camera, crumbling);
        // This is null when the city's table hasn't arrived yet or the id is out of range. Both
        // cases leave en and py empty.
        CityNamesNet.StreetName name = CityNamesClient.street(be.city(), be.street());
        s.en = name == null ? "" : name.en();
        s.py = name == null ? "" : name.py();
        // Any style other than the alliance key falls back to the cult texture and pack.
        s.alliance = CityStyle.ALLIANCE.key().equals(be.style());
        // The hasProperty check covers states without AXIS. Those, like Z-axis plaques, stay
        // unrotated with their broad faces along ±Z.
        s.normalX = be.getBlockState().hasProperty(StreetPlaqueBlock.AXIS)
            && be.getBlockState().getValue(StreetPlaqueBlock.AXIS) == Direction.Axis.X;
        // Distance is measured to the point submit translates to. For example, a camera 48 blocks
        // away at that height gives 2304, which fails the strict READ * READ test.
        BlockPos p = be.getBlockPos();
        // Light is sampled from the block above; full bright without a level.
        s.light = be.getLevel() == null ? 15728880
            : LightCoordsUtil.getLightCoords(be.getLevel(), p.above());
        // Squared camera distance to the board centre, used to skip the lettering.
        s.distSq = camera.distanceToSqr(p.getX() + 0.5, p.getY() + MID_Y, p.getZ() + 0.5);
    }

    @Override
    public AABB getRenderBoundingBox(StreetPlaqueBlockEntity be) {
        BlockPos p = be.getBlockPos();
        // The board's half-width of 0.8 reaches 0.3 past the block edges, and its top sits at 1.58
        // + 0.27 = 1.85. This box, half a block wider on each side and two blocks tall, contains
        // it.
        return new AABB(p.getX() - 0.5, p.getY(), p.getZ() - 0.5,
            p.getX() + 1.5, p.getY() + 2, p.getZ() + 1.5);
    }

    // Board half-extents and centre height, in blocks.
    static final float HALF_W = 0.80f;
    /**
     * The board measures 1.6 by 0.54 by 0.18 blocks and spans y 1.31 to 1.85 above the block.
     */
    static final float HALF_H = 0.27f;
    static final float HALF_T = 0.09f;
    static final float MID_Y  = 1.58f;
    // Widest a line of text may be, in blocks; maximum scales of the name and
    // pinyin lines; distance in blocks up to which the lettering is drawn.
    static final float TEXT_W = 1.38f;
    /**
     * At this scale a name may be up to 1.38 / 0.024 = 57.5 font units wide before lettering
     * shrinks it.
     */
    static final float TEXT_SCALE = 0.024f;
    /**
     * Pinyin is about half the name's size and fits up to 120 font units before shrinking.
     */
    static final float PY_SCALE = 0.0115f;
    static final double READ = 48.0;

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Only the pack's text colour is used here, for both lines.
        CityNamePack pack = CityNamePack.of(s.alliance ? CityStyle.ALLIANCE : CityStyle.CULT);
        pose.pushPose();
        // Geometry below is built symmetric about the board centre.
        pose.translate(0.5, MID_Y, 0.5);
        // X-axis plaques turn 90 degrees so the broad faces point along ±X.
        if (s.normalX) pose.rotate(Axis.YP.rotationDegrees(90));
        // The six faces of the board, UV-mapped onto the style texture.
        collector.submitCustomGeometry(pose,
            RenderTypes.entityCutout(
                s.alliance ? ALLIANCE : CULT), (p, b) -> {
            // Front and back faces sample u 0..1, v 0..0.8. Top and bottom sample the strip v
            // 0.8..1, and the two ends take only u 0..0.1 of that strip.
            float x = HALF_W, y = HALF_H, z = HALF_T;
            // Corners go counter-clockwise seen from outside, starting bottom-left. quad gives the
            // first two corners the v1 row, so the texture sits upright.
            quad(p, b, s.light, 0, 0, 1,  -x, -y,  z,   x, -y,  z,   x,  y,  z,  -x,  y,  z, 0, 1, 0, 0.8f);
            quad(p, b, s.light, 0, 0, -1,  x, -y, -z,  -x, -y, -z,  -x,  y, -z,   x,  y, -z, 0, 1, 0, 0.8f);
            quad(p, b, s.light, 0, 1, 0,  -x,  y,  z,   x,  y,  z,   x,  y, -z,  -x,  y, -z, 0, 1, 0.8f, 1);
            quad(p, b, s.light, 0, -1, 0, -x, -y, -z,   x, -y, -z,   x, -y,  z,  -x, -y,  z, 0, 1, 0.8f, 1);
            quad(p, b, s.light, 1, 0, 0,   x, -y,  z,   x, -y, -z,   x,  y, -z,   x,  y,  z, 0, 0.1f, 0.8f, 1);
            quad(p, b, s.light, -1, 0, 0, -x, -y, -z,  -x, -y,  z,  -x,  y,  z,  -x,  y, -z, 0, 0.1f, 0.8f, 1);
        });
        // The board is always submitted; only the lettering depends on a non-empty name and
        // distance.
        if (!s.en.isEmpty() && s.distSq < READ * READ) {
            Font font = Minecraft.getInstance().font;
            for (int side = 0; side < 2; side++) { // face ±Z
                pose.pushPose();
                // The second pass turns half a turn, so the -Z face reads correctly instead of
                // mirrored.
                if (side == 1) pose.rotate(Axis.YP.rotationDegrees(180));
                // The small offset keeps the text off the face surface so the two do not z-fight.
                pose.translate(0, 0, HALF_T + 0.004f); // just in front of the face
                // The name sits 0.06 above centre and the pinyin 0.15 below, both within the 0.27
                // half-height.
                lettering(pose, collector, font, s.en, TEXT_SCALE, 0.06f, pack.text, s.light);
                // Pinyin keeps the pack's RGB but replaces its alpha with 0xC0, so it draws
                // slightly translucent.
                if (!s.py.isEmpty()) lettering(pose, collector, font, s.py, PY_SCALE,
                    -0.15f, (pack.text & 0x00FFFFFF) | 0xC0000000, s.light);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    // One line of text centred at y, scaled down if needed to fit TEXT_W.
    private static void lettering(PoseStack pose, SubmitNodeCollector collector, Font font,
                                  String text, float maxScale, float y, int colour, int light) {
        // Width is measured on the same visual-order sequence that is drawn, so the centring
        // matches.
        var seq = Component.literal(text).getVisualOrderText();
        int w = font.width(seq);
        // Math.max(1, w) prevents division by zero for empty text. For example, w = 80 gives 1.38
        // / 80 = 0.01725, below 0.024, so the line shrinks to exactly TEXT_W.
        float scale = Math.min(maxScale, TEXT_W / Math.max(1, w));
        pose.pushPose();
        pose.translate(0, y, 0);
        // The negative Y scale flips font space, where y grows downward, into world space, where y
        // grows upward.
        pose.scale(scale, -scale, scale);
        // Offsetting by half the width and half the line height centres the text on the origin.
        // The +1 moves it one font unit lower.
        collector.submitText(pose, -w / 2f, -font.lineHeight / 2f + 1,
            seq, false, Font.DisplayMode.POLYGON_OFFSET, light, colour, 0, 0);
        pose.popPose();
    }

    // One face as a quad: four vertices in order around the perimeter.
    private static void quad(PoseStack.Pose p, VertexConsumer b, int light,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float u0, float u1, float v0, float v1) {
        // Vertices take UVs (u0,v1), (u1,v1), (u1,v0), (u0,v0) in order. Each is white with no
        // overlay and uses the plaque's sampled light.
        b.addVertex(p, x0, y0, z0).setColor(0xFFFFFFFF).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        b.addVertex(p, x1, y1, z1).setColor(0xFFFFFFFF).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        b.addVertex(p, x2, y2, z2).setColor(0xFFFFFFFF).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
        b.addVertex(p, x3, y3, z3).setColor(0xFFFFFFFF).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }
}
