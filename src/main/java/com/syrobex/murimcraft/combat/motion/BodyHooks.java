package com.syrobex.murimcraft.combat.motion;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.body.BodyRules;
import com.syrobex.murimcraft.body.BodyTraining;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Body training hooks for combat: how a trained body scales strikes and
 * hunger, and where combat work is paid out as training.
 */
public final class BodyHooks {

	private BodyHooks() {
	}

	/** Training kind key for motion. */
	public static final String MOTION = "motion";

	/** Training kind key for footwork. */
	public static final String FOOTWORK = "footwork";

	/**
	 * Whether the entity carries body data.
	 */
	private static boolean trained(LivingEntity attacker) {
		return attacker != null && attacker.hasData(Bodies.BODY);
	}

	/** The external family's rung for this body (0 without body data). */
	public static int external(LivingEntity e) {
		// Index 0 of the rung array is the external family, index 1 the internal one.
		return trained(e) ? BodyEffects.rungs(e)[0] : 0;
	}

	/** The internal family's rung for this body (0 without body data). */
	public static int internal(LivingEntity e) {
		return trained(e) ? BodyEffects.rungs(e)[1] : 0;
	}

	/**
	 * The strike damage multiplier: one plus the external rung times the rules'
	 * hand or melee factor. {@literal 1} without an external rung.
	 */
	public static float strike(LivingEntity attacker, boolean unarmed) {
		int ext = external(attacker);
		if (ext <= 0) {
			return 1f;
		}
		BodyRules.Effects fx = Bodies.rules(attacker).effects();
		// With rung 2 and a hand factor of 0.1, an unarmed strike deals 1.2 times damage.
		return 1f + ext * (unarmed ? fx.hand() : fx.melee());
	}

	/**
	 * Causes food exhaustion for a non-creative player, scaled by how much
	 * hunger a trained body keeps.
	 */
	public static void exhaust(LivingEntity attacker, float amount) {
		// Creative players and non-players never lose food; zero or negative amounts do nothing.
		if (amount <= 0 || !(attacker instanceof Player p) || p.getAbilities().instabuild) {
			return;
		}
		// Only server players with body data scale hunger; client-side players pay the full
		// amount.
		float kept = attacker instanceof ServerPlayer sp && trained(attacker) ? BodyEffects.hungerKept(sp) : 1f;
		p.causeFoodExhaustion(amount * kept);
	}

	/**
	 * Pays out work done as training. Only server players train; a strain of
	 * nothing trains nothing.
	 */
	public static void train(LivingEntity attacker, String axis, float amount) {
		// Training runs on the server only; an amount of 0 or less adds nothing.
		if (!(attacker instanceof ServerPlayer sp) || !(attacker.level() instanceof ServerLevel) || amount <= 0) {
			return;
		}
		// The rules row for the axis splits the work between the external and internal families.
		BodyRules.Kind row = Bodies.rules(attacker).kind(axis);
		BodyTraining.add(sp, axis, row.external(), row.internal(), amount);
	}
}
