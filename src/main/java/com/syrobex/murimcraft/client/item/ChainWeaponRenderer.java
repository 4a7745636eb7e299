package com.syrobex.murimcraft.client.item;

import com.syrobex.murimcraft.item.ChainWeapon;
import com.syrobex.murimcraft.item.ChainWeaponItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Base renderer for a thrown chain weapon head tethered to its owner.
 *
 * <p>It resolves the head's item model and works out where the line to the owner's hand runs and how each end
 * of it is lit; subclasses draw the head and the line.
 */
public abstract class ChainWeaponRenderer<T extends ChainWeapon>
        extends EntityRenderer<T, ChainWeaponRenderer.State> {

    protected final ItemModelResolver models;

    protected ChainWeaponRenderer(EntityRendererProvider.Context context) {
        super(context);
        models = context.getItemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Returning true for any owned head keeps the line drawn while the head is off screen but the
     * hand is in view.
     */
    @Override
    public boolean shouldRender(T head, Frustum frustum, double x, double y, double z, float partial) {
        // The line runs from the head to the hand, so the head is not culled by its own position. A weapon
        // with no owner has nothing to be tethered to and is not drawn.
        return head.getOwner() != null;
    }

    @Override
    protected boolean affectedByCulling(T head) {
        return false;
    }

    @Override
    public void extractRenderState(T head, State state, float partial) {
        super.extractRenderState(head, state, partial);
        // Resolved every frame so the head shows the current item's model.
        models.updateForNonLiving(state.item, head.getItem(), ItemDisplayContext.NONE, head);
        state.age = head.tickCount + partial;

        Entity owner = head.getOwner();
        state.hasLine = owner != null;
        if (owner == null) {
            state.heading.zero();
            state.toHand.zero();
            return;
        }
        // Lets the owner's held item show its chain_out model while the head is out.
        ChainOut.mark(owner, head.level().getGameTime());

        Vec3 weapon = head.getPosition(partial);
        Vec3 hand = handPos(owner, partial);
        Vec3 line = weapon.subtract(hand);

        // Too short a line has no direction.
        if (line.lengthSqr() > 1.0e-4) {
            state.heading.set((float) line.x, (float) line.y, (float) line.z).normalize();
        } else {
            state.heading.zero();
        }
        // From the weapon back to the hand.
        state.toHand.set((float) -line.x, (float) -line.y, (float) -line.z);

        state.at = weapon;
        state.hand = hand;

        // Sampled at each end of the line.
        BlockPos at = BlockPos.containing(weapon);
        BlockPos grip = BlockPos.containing(hand);
        // Head and grip can sit in different light, so both ends are sampled and blended along the
        // line.
        state.headBlock = head.level().getBrightness(LightLayer.BLOCK, at);
        state.headSky = head.level().getBrightness(LightLayer.SKY, at);
        state.handBlock = owner.level().getBrightness(LightLayer.BLOCK, grip);
        state.handSky = owner.level().getBrightness(LightLayer.SKY, grip);

        state.slack = head.returning();
    }

    /**
     * Where the chain is held, for {@code owner}.
     *
     * <p>For a living owner this is worked out from the arm that holds the weapon; any other entity uses its
     * rope hold position.
     */
    protected Vec3 handPos(Entity owner, float partial) {
        if (owner instanceof LivingEntity living) {
            // Mainhand holds the weapon when it is a ChainWeaponItem; otherwise the offhand is
            // assumed.
            HumanoidArm arm = living.getMainHandItem().getItem() instanceof ChainWeaponItem
                    ? living.getMainArm()
                    : living.getMainArm().getOpposite();
            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            // Follows the vanilla swing curve: 0 at rest, peaking at 1 halfway through the swing.
            float swing = Mth.sin(Mth.sqrt(living.getSwingAnimation(partial)) * Mth.PI);
            Options options = entityRenderDispatcher.options;
            // Only the local player in first person uses the camera path; others, and third
            // person, use the body-based estimate.
            if (owner instanceof Player && options.getCameraType().isFirstPerson() && owner == Minecraft.getInstance().player) {
                // In first person the arm is on screen, so the chain must leave it, not the eyes.
                float fov = options.fov().get();
                Vec3 ray = entityRenderDispatcher.camera.getNearPlane(fov)
                        .getPointOnPlane(side * 0.525F, -0.1F)
                        .scale(960.0 / fov)
                        .yRot(swing * 0.5F)
                        .xRot(-swing * 0.7F);
                return owner.getEyePosition(partial).add(ray);
            }
            // The outstretched hand, placed from the interpolated body yaw.
            float body = Mth.lerp(partial, living.yBodyRotO, living.yBodyRot) * Mth.DEG_TO_RAD;
            double fx = Mth.sin(body);
            double fz = Mth.cos(body);
            float scale = living.getScale();
            double side2 = side * 0.35 * scale;
            double forward = 0.8 * scale;
            float up = living.isCrouching() ? -0.1875F : 0.0F;
            return owner.getEyePosition(partial)
                    .add(-fz * side2 - fx * forward, up - 0.45D * scale, -fx * side2 + fz * forward);
        }
        return owner.getRopeHoldPosition(partial);
    }

    /** What {@link #submit} reads, filled in by {@link #extractRenderState}. */
    public static class State extends ThrownItemRenderState {

        /** Unit vector from the hand toward the weapon, or zero when there is no line. */
        public final Vector3f heading = new Vector3f();
        /** The line from the weapon to the hand. */
        public final Vector3f toHand = new Vector3f();
        public boolean hasLine;
        /** Whether the weapon is returning, which slackens the line. */
        public boolean slack;

        /** Light at the head. */
        public int headBlock;
        public int headSky;
        /** Light at the grip. */
        public int handBlock;
        public int handSky;
        public float age;

        public Vec3 at = Vec3.ZERO;
        public Vec3 hand = Vec3.ZERO;
    }
}
