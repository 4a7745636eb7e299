package com.syrobex.murimcraft.combat.heavy;

import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.combat.guard.NpcGuard;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side: an NPC answers a guarding foe with a charged heavy attack.
 * The charge is started through {@link ChargeServer} and released once the
 * charge model's tick count has passed.
 */
public final class NpcHeavy {

	private NpcHeavy() {
	}

	// Lowest charge fraction an NPC picks for a heavy.
	public static final float MIN_CHARGE = 0.6f;

	// Highest charge fraction an NPC picks for a heavy.
	public static final float MAX_CHARGE = 1.0f;

	// Pending releases, not persisted. charging() keeps one entry per NPC;
	// entries for removed or dead mobs are dropped on the next tick.
	private record Pending(Mob mob, LivingEntity foe, long releaseAt, int ticks) {
	}

	/**
	 * Shared by every level on the server; entries hold live mob and foe references, so the list
	 * is cleared on server stop.
	 */
	private static final List<Pending> PENDING = new ArrayList<>();

	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> {
			// Skips the timing section entirely on ticks with nothing pending.
			if (PENDING.isEmpty()) {
				return;
			}
			var t0 = TickTimings.open();
			tick();
			TickTimings.close(Section.OTHER, t0);
		});
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> PENDING.clear());
	}

	/**
	 * Whether {@code foe} is guarding, with a vanilla block or a guard item.
	 */
	public static boolean guardingFoe(LivingEntity foe) {
		return foe.isBlocking() || GuardItems.guarding(foe);
	}

	/**
	 * Starts a heavy charge against a guarding foe within reach, lowering the
	 * mob's own guard first. {@code charge} is the charge fraction the release
	 * waits for.
	 *
	 * @return whether a heavy was started
	 */
	public static boolean consider(Mob mob, LivingEntity foe, float charge) {
		// One pending heavy per mob: a second call while charging is refused, so charging() never
		// finds duplicates.
		if (!(mob.level() instanceof ServerLevel) || charging(mob) || !guardingFoe(foe)) {
			return false;
		}
		// out of reach: a heavy would miss
		double reach = mob.getAttackRangeWith(mob.getMainHandItem()).effectiveMaxRange(mob) + 1;
		if (mob.distanceToSqr(foe) > reach * reach) {
			return false;
		}
		// lower the mob's guard before charging
		NpcGuard.lower(mob);
		if (ChargeServer.start(mob, ChargeModel.Kind.HEAVY) != ChargeServer.Result.OK) {
			return false;
		}
		// the charge model turns the fraction into ticks
		int ticks = ChargeModel.ticksFor(charge, 1.0f);
		// Release time is in game ticks of the mob's own level; ticks is kept so the release
		// reports the same charge length.
		PENDING.add(new Pending(mob, foe, mob.level().getGameTime() + ticks, ticks));
		return true;
	}

	/**
	 * Picks a random charge between {@link #MIN_CHARGE} and {@link #MAX_CHARGE}.
	 */
	public static boolean consider(Mob mob, LivingEntity foe) {
		// Uniform in [0.6, 1.0); a roll of 0.5 gives 0.8.
		return consider(mob, foe, MIN_CHARGE + (MAX_CHARGE - MIN_CHARGE) * mob.getRandom().nextFloat());
	}

	/**
	 * Whether this mob has a heavy pending.
	 */
	public static boolean charging(Mob mob) {
		for (var p : PENDING) {
			if (p.mob() == mob) {
				return true;
			}
		}
		return false;
	}

	private static void tick() {
		// Every entry leaves the list once its time is up, whether released or cancelled; only
		// waiting entries stay.
		PENDING.removeIf(p -> {
			var mob = p.mob();
			if (mob.isRemoved() || !mob.isAlive()) {
				return true;
			}
			// until release, keep looking at the foe
			if (mob.level().getGameTime() < p.releaseAt()) {
				mob.getLookControl().setLookAt(p.foe(), 30f, 30f);
				return false;
			}
			// A spectating player counts as gone, like a dead or removed foe.
			if (!p.foe().isAlive() || p.foe().isRemoved() || p.foe() instanceof Player pl && pl.isSpectator()) {
				// the foe is gone: cancel the charge
				ChargeServer.cancel(mob, ChargeModel.Kind.HEAVY);
				return true;
			}
			// release the heavy at the foe
			face(mob, p.foe());
			ChargeServer.release(mob, ChargeModel.Kind.HEAVY, p.ticks());
			return true;
		});
	}

	private static void face(Mob mob, LivingEntity foe) {
		// turn toward the foe before the release
		double dx = foe.getX() - mob.getX();
		double dz = foe.getZ() - mob.getZ();
		// pitch from eye height to eye height
		double dy = foe.getEyeY() - mob.getEyeY();
		// Minecraft yaw is 0 facing +Z, so atan2 of (dz, dx) is shifted by 90 degrees; a foe
		// straight at +Z gives atan2 = 90 and yaw 0.
		float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		// Negated because Minecraft pitch is positive looking down; a foe above gives a negative
		// pitch.
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		// Body, head and rotation are all set so the release direction does not lag a tick behind
		// the head.
		mob.setYRot(yaw);
		mob.setYHeadRot(yaw);
		mob.setYBodyRot(yaw);
		mob.setXRot(pitch);
	}
}
