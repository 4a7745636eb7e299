package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.realm.HoldingTotems;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Makes a mob walk up to the holding totem it should assault and strike it.
 *
 * The goal only runs while the mob has no live target: a living foe always takes precedence over the totem.
 */
final class TotemAssaultGoal extends Goal {

	/** Horizontal distance within which the mob strikes the totem. */
	private static final double REACH = 3.2;

	/** Ticks between strikes. */
	private static final int SWING_TICKS = 20;

	private final Mob mob;
	private BlockPos totem;
	private int cooldown;
	private int lastLook = -100;

	TotemAssaultGoal(Mob mob) {
		this.mob = mob;
		// Takes both flags so nothing else steers the mob while it assaults.
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		// Limits the totem search to once per ten ticks; lastLook starts at -100 so the first
		// check is never held back.
		if (!(mob.level() instanceof ServerLevel level) || mob.tickCount - this.lastLook < 10) {
			return false;
		}
		this.lastLook = mob.tickCount;
		// A live foe is being fought — that comes first.
		if (mob.getTarget() != null && mob.getTarget().isAlive()) {
			return false;
		}
		Optional<BlockPos> found = HoldingTotems.assaultTarget(level, mob);
		this.totem = found.orElse(null);
		return this.totem != null;
	}

	@Override
	public boolean canContinueToUse() {
		// A new foe may come down from the gate and interrupt the siege, naturally.
		return this.totem != null
				&& (mob.getTarget() == null || !mob.getTarget().isAlive())
				&& mob.level() instanceof ServerLevel level
				&& HoldingTotems.assaultTarget(level, mob).filter(this.totem::equals).isPresent();
	}

	@Override
	public void stop() {
		this.totem = null;
		mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		if (totem == null || !(mob.level() instanceof ServerLevel level)) {
			return;
		}
		// Distance is measured from the block centre, horizontally only; the height check below is
		// separate.
		double dx = mob.getX() - (totem.getX() + 0.5);
		double dz = mob.getZ() - (totem.getZ() + 0.5);
		// Within 3.2 blocks horizontally and less than 3 blocks vertically counts as in reach.
		boolean near = dx * dx + dz * dz <= REACH * REACH && Math.abs(mob.getY() - totem.getY()) < 3.0;
		mob.getLookControl().setLookAt(totem.getX() + 0.5, totem.getY() + 1.0, totem.getZ() + 0.5);
		if (near) {
			mob.getNavigation().stop();
			// Cooldown starts at zero, so the first tick in reach strikes at once; after that one
			// strike per 20 ticks.
			if (--this.cooldown > 0) {
				return;
			}
			this.cooldown = SWING_TICKS;
			mob.swingForAttack(InteractionHand.MAIN_HAND);
			HoldingTotems.hit(level, totem, mob, CombatDamage.blow(level, mob));
			return;
		}
		// Out of reach: re-path towards the totem every ten ticks.
		if (mob.tickCount % 10 == 0) {
			mob.getNavigation().moveTo(totem.getX() + 0.5, totem.getY() + 1.0, totem.getZ() + 0.5, 1.0);
		}
	}
}
