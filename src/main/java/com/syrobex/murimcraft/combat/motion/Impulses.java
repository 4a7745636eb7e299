package com.syrobex.murimcraft.combat.motion;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The one way to set a living entity's velocity on the server: players get a
 * motion packet right away, other entities are flagged for velocity sync.
 */
public final class Impulses {

	/**
	 * The post-impulse grace time granted with every impulse, in ticks.
	 */
	public static final int GRACE_TICKS = 10;

	private Impulses() {
	}

	/**
	 * Sets {@code v} as the entity's motion and delivers it.
	 */
	public static void set(LivingEntity e, Vec3 v) {
		e.setDeltaMovement(v);
		sent(e);
	}

	/**
	 * Delivers {@link LivingEntity#getDeltaMovement a velocity already set},
	 * granting the post-impulse grace. A connected player gets the motion packet
	 * now; everything else rides {@code syncVelocity}.
	 */
	public static void sent(LivingEntity e) {
		// Grace is granted on every delivery, whether by packet or by sync flag.
		e.applyPostImpulseGraceTime(GRACE_TICKS);
		// A player without a connection falls back to the sync flag like any other entity.
		if (e instanceof ServerPlayer p && p.connection != null) {
			p.connection.send(new ClientboundSetEntityMotionPacket(p));
			// already delivered by the packet above
			p.syncVelocity = false;
		} else {
			e.syncVelocity = true;
		}
	}
}
