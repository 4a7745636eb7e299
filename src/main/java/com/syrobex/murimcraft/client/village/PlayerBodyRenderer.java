package com.syrobex.murimcraft.client.village;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.client.combat.ChargeCues;
import com.syrobex.murimcraft.client.combat.IllagerChop;
import com.syrobex.murimcraft.client.combat.MotionLooks;
import com.syrobex.murimcraft.client.combat.QiSpinLayer;
import com.syrobex.murimcraft.client.combat.pose.AttackPoses;
import com.syrobex.murimcraft.hierarchy.DemonicSupremes;
import com.syrobex.murimcraft.npc.PlayerBody;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Draws a mob with the vanilla player model, wearing the Steve skin or, for a
 * villager carrying a Demonic Supreme, that Supreme's skin and scale.
 * <p>
 * The vanilla item layer is replaced by one that shoulders spears while armed;
 * weapons are posed by grip, and an idle figure shows empty hands.
 */
final class PlayerBodyRenderer<T extends Mob>
        extends HumanoidMobRenderer<T, AvatarRenderState, PlayerModel> {

    /** The vanilla player render scale. */
    private static final float PLAYER_SCALE = 0.9375f;

    /** Full-bright packed lightmap coordinates. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Render state with the skin, body scale and weapon pose of the figure. */
    static final class State extends AvatarRenderState {
        Identifier texture = PlayerBody.STEVE;
        float bodyScale = 1f;
        /** Aggressive with something in the main hand. */
        boolean armed;
        /** How the main-hand item is held; decides both the arm pose and the item draw. */
        NpcRenderer.Grip grip = NpcRenderer.Grip.FIST;
        /** Which fist leads the next punch. */
        boolean jab = true;
    }

    /** Player model that replaces the arm pose of an armed figure holding an item or spear. */
    static final class ArmedPlayerModel extends PlayerModel {

        ArmedPlayerModel(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(AvatarRenderState state) {
            super.setupAnim(state);
            // An attack pose that owns the arms takes precedence.
            if (AttackPoses.owns(state)) return;
            if (!(state instanceof State s) || !s.armed) return;
            // Riding, gliding, swimming or using an item keeps the vanilla arm pose.
            if (s.isPassenger || s.isFallFlying || s.swimAmount > 0 || s.isUsingItem) return;
            HumanoidModel.ArmPose main = s.mainArm == HumanoidArm.RIGHT
                    ? s.rightArmPose : s.leftArmPose;
            // Only an item or spear pose is overridden; bow, crossbow and charge wind-up poses
            // stay as vanilla set them.
            if (main != HumanoidModel.ArmPose.ITEM && main != HumanoidModel.ArmPose.SPEAR) return;
            float t = s.swingAnimation;
            switch (s.grip) {
                case BLADE -> {
                    if (ArmedPoses.stabbing(s)) {
                        // Stab from the resting chop pose, blended with the pose
                        // vanilla set before it.
                        float[] r = rot(rightArm), l = rot(leftArm);
                        ArmedPoses.chop(rightArm, leftArm, s.mainArm, 0f, s.ageInTicks);
                        // The weight w pulls each arm from the chop pose toward the saved vanilla
                        // pose.
                        float w = ArmedPoses.blendIn(t);
                        lerp(rightArm, r, w);
                        lerp(leftArm, l, w);
                    } else {
                        ArmedPoses.chop(rightArm, leftArm, s.mainArm, t, s.ageInTicks);
                        ArmedPoses.fanGuard(rightArm, leftArm, s.mainArm, s.getMainHandItemStack(), t);
                    }
                }
                case POLE -> {
                    ArmedPoses.pole(rightArm, leftArm, t, ArmedPoses.stabbing(s), s.ageInTicks);
                }
                case HIDDEN -> ArmedPoses.hidden(rightArm, leftArm, s.mainArm, t, s.ageInTicks);
                case FIST -> fists(s);
            }
        }

        /** Solves the boxing guard: body twist, both arms and the lunge of the legs. */
        private final FistGuard guard = new FistGuard();

        private void fists(State s) {
            // Arm positions and rotations are set outright, but the leg lunge is added so the walk
            // cycle under it still shows.
            FistGuard g = guard.solve(s.swingAnimation, s.jab, s.ageInTicks, s.walkAnimationSpeed);
            body.yRot = g.twist;
            leftArm.x = g.shoulderX(1);
            leftArm.z = g.leadZ;
            leftArm.xRot = g.leadXRot;
            leftArm.yRot = g.leadYRot;
            leftArm.zRot = 0f;
            rightArm.x = g.shoulderX(-1);
            rightArm.z = g.rearZ;
            rightArm.xRot = g.rearXRot;
            rightArm.yRot = g.rearYRot;
            rightArm.zRot = 0f;
            // Lunge added onto the walking gait.
            leftLeg.xRot += g.leadLeg;
            rightLeg.xRot += g.rearLeg;
        }

        private static float[] rot(ModelPart p) {
            return new float[] { p.xRot, p.yRot, p.zRot };
        }

        private static void lerp(ModelPart p, float[] to, float w) {
            p.xRot = Mth.lerp(w, p.xRot, to[0]);
            p.yRot = Mth.lerp(w, p.yRot, to[1]);
            p.zRot = Mth.lerp(w, p.zRot, to[2]);
        }

    }

    PlayerBodyRenderer(EntityRendererProvider.Context context, boolean herobrine, boolean slim) {
        super(context, new ArmedPlayerModel(
                context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0f);
        ArmorModelSet<ModelLayerLocation>
                armor = slim ? ModelLayers.PLAYER_SLIM_ARMOR : ModelLayers.PLAYER_ARMOR;
        addLayer(new HumanoidArmorLayer<>(this,
                ArmorModelSet.bake(armor, context.getModelSet(),
                        part -> new PlayerModel(part, slim)), context.getEquipmentRenderer()));
        // Replace the vanilla item layer with one that can shoulder spears.
        layers.removeIf(l -> l instanceof ItemInHandLayer);
        addLayer(new ItemInHandLayer<AvatarRenderState, PlayerModel>(this) {
            @Override
            protected void submitArmWithItem(AvatarRenderState state, ItemStackRenderState item,
                                             ItemStack stack, HumanoidArm arm,
                                             PoseStack pose,
                                             SubmitNodeCollector collector,
                                             int light) {
                // An armed pole grip draws a spear or trident in the main hand
                // pointing along the arm instead of the vanilla item transform.
                if (!item.isEmpty() && state instanceof State s
                        && s.armed && s.grip == NpcRenderer.Grip.POLE
                        && arm == s.mainArm
                        && (NpcRenderer.Grip.spearModel(stack) || stack.is(Items.TRIDENT))) {
                    pose.pushPose();
                    getParentModel().translateToHand(state, arm, pose);
                    pose.rotateDegrees(Axis.XP, -90f);
                    pose.rotateDegrees(Axis.YP, 180f);
                    // Shifts the shaft one sixteenth of a block toward the outside of the holding
                    // hand, mirrored for the left arm.
                    pose.translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16f, 0.125f, -0.625f);
                    NpcRenderer.Grip.lanceTurn(stack, pose);
                    item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
                    pose.popPose();
                } else super.submitArmWithItem(state, item, stack, arm, pose, collector, light);
            }
        });
        if (herobrine) addLayer(new HerobrineEyes(this));
        addLayer(new QiSpinLayer<>(this, context.getModelSet()));
    }

    /** Per mob: {@code [lastSwing, side]}. */
    private final WeakHashMap<Mob, float[]> punches = new WeakHashMap<>();

    /** Which fist leads: the side flips each time a new swing starts. A mob that
     * has never swung leads with the jab. */
    private boolean jab(T mob, float swing) {
        // An idle mob with no entry leads with the jab and gets no map entry, so mobs that never
        // swing are never tracked.
        if (swing <= 0f && !punches.containsKey(mob)) return true;
        // The map is weak-keyed, so an entry goes away once its mob is collected; a new entry
        // starts at swing 0 leading with the jab.
        float[] p = punches.computeIfAbsent(mob, e -> new float[] {0f, 1f});
        // A new swing: the swing clock started from rest or went back.
        if (swing > 0f && (p[0] <= 0f || swing < p[0] - 0.05f)) p[1] = 1f - p[1];
        p[0] = swing;
        return p[1] > 0.5f;
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new State();
    }

    @Override
    protected HumanoidModel.ArmPose getArmPose(T mob, HumanoidArm arm) {
        // A figure that is not aggressive poses no item.
        if (!mob.isAggressive()) return HumanoidModel.ArmPose.EMPTY;
        // A charge wind-up raises the main arm.
        HumanoidModel.ArmPose windup = arm == mob.getMainArm()
                ? ChargeCues.windup(mob) : null;
        if (windup != null) return windup;
        HumanoidModel.ArmPose pose = super.getArmPose(mob, arm);
        // An empty pose with something in the hand is promoted to ITEM so ArmedPlayerModel
        // overrides it.
        return pose == HumanoidModel.ArmPose.EMPTY
                && !mob.getItemHeldByArm(arm).isEmpty()
                ? HumanoidModel.ArmPose.ITEM : pose;
    }

    @Override
    public void extractRenderState(T mob, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(mob, state, partialTicks);
        if (state instanceof State figure) {
            // Reset first: render states are reused.
            figure.texture = PlayerBody.STEVE;
            figure.bodyScale = 1f;
            boolean spinning = MotionLooks
                    .spinColour(mob, mob.level().getGameTime()) != null;
            figure.armed = mob.isAggressive() && !mob.getMainHandItem().isEmpty();
            figure.grip = NpcRenderer.Grip.of(mob.getMainHandItem());
            figure.jab = jab(mob, figure.swingAnimation);
            IllagerChop.mark(mob, state);
            // A villager carrying a Demonic Supreme wears his skin and scale.
            if (mob instanceof SectVillager v) {
                Optional<DemonicSupremes.Supreme> supreme = DemonicSupremes.of(v);
                if (supreme.isPresent()) {
                    figure.texture = supreme.get().skin();
                    figure.bodyScale = supreme.get().scale();
                }
            }
            // A figure neither aggressive nor spinning is drawn with empty hands.
            if (!mob.isAggressive() && !spinning) {
                figure.rightHandItemState.clear();
                figure.leftHandItemState.clear();
                figure.rightHandItemStack = ItemStack.EMPTY;
                figure.leftHandItemStack = ItemStack.EMPTY;
            }
            return;
        }
    }

    @Override
    protected void scale(AvatarRenderState state, PoseStack poseStack) {
        float body = state instanceof State figure ? figure.bodyScale : 1f;
        // A Supreme with scale 1.2 is drawn at 0.9375 × 1.2 = 1.125.
        float s = PLAYER_SCALE * body;
        poseStack.scale(s, s, s);
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        // Falls back to Steve for any render state that is not a State.
        return state instanceof State figure ? figure.texture : PlayerBody.STEVE;
    }

    /** Glowing Herobrine eyes drawn over whatever skin the body wears. */
    private static final class HerobrineEyes extends RenderLayer<AvatarRenderState, PlayerModel> {

        private HerobrineEyes(PlayerBodyRenderer<?> parent) {
            // The double cast widens the renderer's generic type to the parent type this layer
            // expects; both share AvatarRenderState and PlayerModel.
            super((RenderLayerParent<AvatarRenderState, PlayerModel>)
                    (RenderLayerParent<?, ?>) parent);
        }

        @Override
        public void submit(PoseStack poseStack,
                           SubmitNodeCollector collector, int packedLight,
                           AvatarRenderState state, float yRot, float xRot) {
            // Invisible figures show no eyes either.
            if (state.isInvisible) return;
            // Full-bright light keeps the eyes glowing whatever the world light is.
            collector.order(1).submitModel(getParentModel(), state, poseStack,
                    RenderTypes.eyes(PlayerBody.HEROBRINE_EYES), FULL_BRIGHT,
                    LivingEntityRenderer.getOverlayCoords(state, 0f),
                    -1, null, state.outlineColor);
        }
    }
}
