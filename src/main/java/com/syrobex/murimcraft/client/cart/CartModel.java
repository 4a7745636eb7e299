package com.syrobex.murimcraft.client.cart;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * A wooden cart, built in a 128&times;128 texture sheet.
 *
 * <p>The three styles are composed, not alternative models: canopy, armour and cargo are
 * toggled via {@link ModelPart#visible}, so all styles share one model and one texture.
 */
public final class CartModel extends EntityModel<CartRenderer.State> {

    /**
     * This identifies the baked layer that CartRenderer looks up and that CartClient registers.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("murimcraft", "cart"), "main");

    private final ModelPart shafts, canopy, armour;
    private final ModelPart wheelFL, wheelFR, wheelRL, wheelRR;
    private final ModelPart sack1, sack2, sack3, sack4;

    /**
     * Each name passed to getChild must match a root child added in createBodyLayer, or the model
     * cannot be built.
     */
    public CartModel(ModelPart root) {
        super(root);
        shafts = root.getChild("shafts");
        canopy = root.getChild("canopy");
        armour = root.getChild("armour");
        wheelFL = root.getChild("wheel_fl");
        wheelFR = root.getChild("wheel_fr");
        wheelRL = root.getChild("wheel_rl");
        wheelRR = root.getChild("wheel_rr");
        sack1 = root.getChild("sack1");
        sack2 = root.getChild("sack2");
        sack3 = root.getChild("sack3");
        sack4 = root.getChild("sack4");
    }

    /** A faceted wheel ring's segment count and spoke count. */
    static final int RIM_SEGMENTS = 12;
    static final int SPOKES = 8;

    /** Ring outer radius and section, measured in pixels. */
    static final float RIM_OUTER = 7.5F, RIM_THICK = 1.5F;

    /**
     * Part names here must match the getChild calls in the constructor.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // ---- body --------------------------------------------------------------
        // Every part here is attached to the body group, whose pose is (0, 24, 0);
        // positive y is down. The wheels are their own root children at y = 17, which
        // centres them on the axle line.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create(), PartPose.offset(0, 24, 0));

        // Three floor planks.
        for (int i = 0; i < 3; i++) {
            // Three 12-deep planks placed 14 apart start at z -18, -4 and 10, so 2-pixel gaps
            // separate them.
            float z = -18 + i * 14;
            body.addOrReplaceChild("plank" + i, wood().addBox(-11, -16, z, 22, 3, 12), PartPose.ZERO);
        }
        body.addOrReplaceChild("sill_l", wood().addBox(-12, -18, -18, 2, 3, 40), PartPose.ZERO);
        body.addOrReplaceChild("sill_r", wood().addBox(10, -18, -18, 2, 3, 40), PartPose.ZERO);
        // Tailgate and headboard at the back and front ends.
        body.addOrReplaceChild("tail", wood().addBox(-10, -22, 20, 20, 8, 2), PartPose.ZERO);
        body.addOrReplaceChild("headboard", wood().addBox(-10, -20, -20, 20, 6, 2), PartPose.ZERO);

        // ---- canopy (MERCHANT) ------------------------------------------------
        PartDefinition canopy = root.addOrReplaceChild("canopy",
                CubeListBuilder.create(), PartPose.offset(0, 24, 0));
        // Four corner posts carrying the roof.
        canopy.addOrReplaceChild("post_fl", wood().addBox(-12, -38, -20, 2, 22, 2), PartPose.ZERO);
        canopy.addOrReplaceChild("post_fr", wood().addBox(10, -38, -20, 2, 22, 2), PartPose.ZERO);
        canopy.addOrReplaceChild("post_bl", wood().addBox(-12, -38, 20, 2, 22, 2), PartPose.ZERO);
        canopy.addOrReplaceChild("post_br", wood().addBox(10, -38, 20, 2, 22, 2), PartPose.ZERO);
        // A tiered cloth roof of three stacked, narrowing panels.
        canopy.addOrReplaceChild("roof", cloth().addBox(-14, -40, -22, 28, 2, 46), PartPose.ZERO);
        canopy.addOrReplaceChild("roof2", cloth().addBox(-10, -43, -18, 20, 3, 38), PartPose.ZERO);
        canopy.addOrReplaceChild("roof3", cloth().addBox(-6, -46, -12, 12, 3, 26), PartPose.ZERO);
        // Gold trims on the front and back eaves, and two lanterns.
        canopy.addOrReplaceChild("trim_f", gold().addBox(-14, -40, -22, 28, 2, 2), PartPose.ZERO);
        canopy.addOrReplaceChild("trim_b", gold().addBox(-14, -40, 22, 28, 2, 2), PartPose.ZERO);
        canopy.addOrReplaceChild("lantern_l", gold().addBox(-11, -28, -16, 2, 3, 2), PartPose.ZERO);
        canopy.addOrReplaceChild("lantern_r", gold().addBox(9, -28, -16, 2, 3, 2), PartPose.ZERO);
        // A bedroll lying on the bed.
        canopy.addOrReplaceChild("bedroll", cloth().addBox(-7, -18, 6, 14, 2, 12), PartPose.ZERO);

        // ---- armour (ARMOURED) ------------------------------------------------
        PartDefinition armour = root.addOrReplaceChild("armour",
                CubeListBuilder.create(), PartPose.offset(0, 24, 0));
        // Three wall sections up each side, each with a dark lid, a gold strap across the
        // top and gold bands down both sides.
        for (int i = 0; i < 3; i++) {
            // The wall sections start at -20, -6 and 8, each 14 deep, so they cover z -20 to 22
            // with no gaps.
            float z = -20 + i * 14;
            armour.addOrReplaceChild("wall_l" + i, wood().addBox(-12, -32, z, 2, 16, 14), PartPose.ZERO);
            armour.addOrReplaceChild("wall_r" + i, wood().addBox(10, -32, z, 2, 16, 14), PartPose.ZERO);
            armour.addOrReplaceChild("lid" + i, dark().addBox(-13, -34, z, 26, 2, 14), PartPose.ZERO);
            // Each strap and its bands start at z -14 + 14i, so they sit over a wall section's
            // seam.
            armour.addOrReplaceChild("strap" + i, gold().addBox(-13.5F, -34.5F, -14 + i * 14, 27, 1, 2), PartPose.ZERO);
            armour.addOrReplaceChild("band_l" + i, gold().addBox(-12.5F, -32, -14 + i * 14, 1, 16, 2), PartPose.ZERO);
            armour.addOrReplaceChild("band_r" + i, gold().addBox(11.5F, -32, -14 + i * 14, 1, 16, 2), PartPose.ZERO);
        }
        // Front and back walls between the side rails.
        armour.addOrReplaceChild("wall_f", wood().addBox(-10, -32, -20, 20, 16, 2), PartPose.ZERO);
        armour.addOrReplaceChild("wall_b", wood().addBox(-10, -32, 20, 20, 16, 2), PartPose.ZERO);
        // A gold hasp on the back wall.
        armour.addOrReplaceChild("hasp", gold().addBox(-2, -26, 21.5F, 4, 5, 1), PartPose.ZERO);

        // ---- wheels ----------------------------------------------------------
        // Axles under the bed; the wheels are centred on them.
        body.addOrReplaceChild("axle_f", dark().addBox(-12, -8, -12, 24, 2, 2), PartPose.ZERO);
        body.addOrReplaceChild("axle_r", dark().addBox(-12, -8, 10, 24, 2, 2), PartPose.ZERO);

        // The wheels are root children rather than parts of the body, so setupAnim can spin each
        // one about its own hub.
        wheel(root, "wheel_fl", -12, -11);
        wheel(root, "wheel_fr", 12, -11);
        wheel(root, "wheel_rl", -12, 11);
        wheel(root, "wheel_rr", 12, 11);

        // ---- shafts ----------------------------------------------------------
        // Pivot at the cart's front (z = -20) so yaw/pitch swing them; two poles and a yoke.
        PartDefinition shafts = root.addOrReplaceChild("shafts",
                CubeListBuilder.create(), PartPose.offset(0, 16, -20));
        shafts.addOrReplaceChild("pole_l", dark().addBox(-5, -1, -20, 2, 2, 22), PartPose.ZERO);
        shafts.addOrReplaceChild("pole_r", dark().addBox(3, -1, -20, 2, 2, 22), PartPose.ZERO);
        shafts.addOrReplaceChild("yoke", dark().addBox(-7, -2, -20, 14, 3, 3), PartPose.ZERO);

        // ---- cargo sacks -------------------------------------------------------
        // setupAnim shows up to four of these, by load.
        sack(root, "sack1", -4, 2);
        sack(root, "sack2", 4, -2);
        sack(root, "sack3", -2, -6);
        sack(root, "sack4", 3, 6);

        // The texture size must stay 128 by 128 to match the sheet the texOffs values point into.
        return LayerDefinition.create(mesh, 128, 128);
    }

    private static CubeListBuilder wood() { return CubeListBuilder.create().texOffs(0, 64); }
    private static CubeListBuilder cloth() { return CubeListBuilder.create().texOffs(0, 0); }
    private static CubeListBuilder gold() { return CubeListBuilder.create().texOffs(0, 48); }
    private static CubeListBuilder dark() { return CubeListBuilder.create().texOffs(0, 96); }
    private static CubeListBuilder sackCloth() { return CubeListBuilder.create().texOffs(32, 112); }

    private static void wheel(PartDefinition root, String name, float x, float z) {
        // The hub is a 4-pixel cube, and rim slabs and spokes are its children, so they turn with
        // the wheel's xRot.
        PartDefinition w = root.addOrReplaceChild(name,
                dark().addBox(-2, -2, -2, 4, 4, 4), PartPose.offset(x, 17, z));
        // Faceted ring: each segment is a slab out at the rim, rotated about the hub.
        float chord = 2 * RIM_OUTER * (float) Math.tan(Math.PI / RIM_SEGMENTS);
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            float a = i * (float) (2 * Math.PI / RIM_SEGMENTS);
            // Each slab reaches from -RIM_OUTER to -RIM_OUTER + RIM_THICK radially and is then
            // rotated about x by a.
            w.addOrReplaceChild("rim" + i, dark().addBox(-RIM_THICK, -RIM_OUTER, -chord / 2,
                    2 * RIM_THICK, RIM_THICK, chord), PartPose.offsetAndRotation(0, 0, 0, a, 0, 0));
        }
        // Gold spokes, evenly spaced around the hub.
        for (int i = 0; i < SPOKES; i++) {
            float a = i * (float) (2 * Math.PI / SPOKES);
            // A spoke runs from -6.3 to -2.0, so it touches the hub at radius 2 and the rim's
            // inner face at 6.
            w.addOrReplaceChild("spoke" + i, gold().addBox(-0.5F, -6.3F, -0.5F, 1, 4.3F, 1),
                    PartPose.offsetAndRotation(0, 0, 0, a, 0, 0));
        }
    }

    private static void sack(PartDefinition root, String name, float x, float z) {
        root.addOrReplaceChild(name,
                sackCloth().addBox(-3.5F, -8, -3.5F, 7, 8, 7),
                PartPose.offset(x, 8, z));
    }

    @Override
    public void setupAnim(CartRenderer.State s) {
        // Wheel spin angles come from the render state.
        wheelFL.xRot = s.wheelLeft;
        wheelRL.xRot = s.wheelLeft;
        wheelFR.xRot = s.wheelRight;
        wheelRR.xRot = s.wheelRight;

        // Shaft yaw and pitch; the pitch is taken relative to the cart's own pitch.
        shafts.yRot = s.shaftYaw * Mth.DEG_TO_RAD;
        // This subtracts the cart's pitch so the shafts stay at their own angle while the body
        // tilts, then converts degrees to radians.
        shafts.xRot = -(s.shaftPitch - s.pitch) * Mth.DEG_TO_RAD;

        // Composed styles: one model, toggled parts.
        canopy.visible = s.style == Style.MERCHANT;
        armour.visible = s.style == Style.ARMOURED;
        // Cargo is hidden on armoured carts because the walls and lids enclose the bed.
        boolean open = s.style != Style.ARMOURED;
        // Load counts whole sacks; a load of 0 or less shows none and 4 or more shows all four.
        sack1.visible = open && s.load >= 1;
        sack2.visible = open && s.load >= 2;
        sack3.visible = open && s.load >= 3;
        sack4.visible = open && s.load >= 4;
    }

    /** Silhouette families; the styles compose via part visibility. */
    public enum Style {
        MERCHANT(1.0F),
        HAND_CART(0.65F),
        ARMOURED(1.0F);

        /**
         * This is a scale factor per style; only the hand cart is smaller.
         */
        public final float scale;

        Style(float scale) { this.scale = scale; }

        /**
         * Any model path other than the two listed, unknown ones included, falls back to MERCHANT.
         */
        public static Style of(Identifier model) {
            return switch (model.getPath()) {
                case "hand_cart" -> HAND_CART;
                case "armoured_wagon" -> ARMOURED;
                default -> MERCHANT;
            };
        }
    }
}
