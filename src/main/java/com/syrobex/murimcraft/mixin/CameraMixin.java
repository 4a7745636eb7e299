package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.client.cart.CartSleepClient;
import com.syrobex.murimcraft.client.cine.CaptureCamera;
import com.syrobex.murimcraft.client.cine.CartPaceCamera;
import com.syrobex.murimcraft.client.cine.Director;
import com.syrobex.murimcraft.client.cine.LivingSitCamera;
import com.syrobex.murimcraft.client.qinggong.FlightLook;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overwrites the camera pose each frame once it has aligned with its entity: first the cart sleep
 * view, then the first view offered by the director, the flight side camera, the sitting camera, the
 * cart pace camera or the capture camera, in that order.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

	/**
	 * Shadowed camera state that the override reads and writes directly.
	 */
	@Shadow private boolean detached;
	@Shadow private float xRot;
	@Shadow private float yRot;
	@Shadow private Entity entity;

	@Shadow
	public abstract Vec3 position();

	@Shadow
	protected abstract void setRotation(float yRot, float xRot, float roll);

	@Shadow
	protected abstract void setPosition(Vec3 pos);

	/**
	 * This runs at TAIL so that vanilla's pose is already set and can be overwritten, and so the
	 * director gets the vanilla position and angles as its input.
	 */
	@Inject(method = "alignWithEntity", at = @At("TAIL"))
	private void murimcraft$direct(float partialTicks, CallbackInfo ci) {
		// The cart sleep view only applies to a first-person camera.
		if (!detached) {
			// The sleep view is applied first; the views below then start from its position and
			// yaw.
			double[] sleep = CartSleepClient.camera(entity);
			if (sleep != null) {
				setPosition(new Vec3(sleep[0], sleep[1], sleep[2]));
				setRotation((float) sleep[3], 0f, 0f);
			}
		}
		// The first view offered wins.
		Director.View v = Director.override(position(), yRot, xRot, partialTicks);
		if (v == null) v = FlightLook.sideCamera(partialTicks);
		if (v == null) v = LivingSitCamera.view(entity);
		if (v == null) v = CartPaceCamera.view(entity);
		// The capture camera is the last fallback and receives the pose after any sleep override.
		if (v == null) v = CaptureCamera.view(position(), yRot, xRot);
		if (v == null) return;
		// Rotation is set before position; the order matches vanilla's alignWithEntity.
		setRotation(v.yaw(), v.pitch(), v.roll());
		setPosition(v.pos());
		// Only ever set it: an already-detached camera does not snap back.
		detached |= v.detached();
	}

	/** Flags the FOV calculation while it runs, so the director can tell that pass apart. */
	@Inject(method = "calculateFov", at = @At("HEAD"))
	private void murimcraft$worldFovStart(float partialTicks, CallbackInfoReturnable<Float> cir) {
		// The flag is cleared at RETURN, so it holds true only while calculateFov runs.
		Director.worldFovPass = true;
	}

	@Inject(method = "calculateFov", at = @At("RETURN"))
	private void murimcraft$worldFovEnd(float partialTicks, CallbackInfoReturnable<Float> cir) {
		Director.worldFovPass = false;
	}
}
