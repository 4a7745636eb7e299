package com.syrobex.murimcraft.client.war.mass;

import com.syrobex.murimcraft.client.village.NpcRenderer;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.mass.LocalOrder;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Rebuilds a figure's {@link NpcRenderer.Figure} each frame from its {@link SquadStore.Fig}
 * slot and its unit's action - the part the renderer uses to move, crouch, lean and swing.
 *
 * <p>Pure pose maths with no render- or pipeline-state: which soldier swings this tick,
 * jab-vs-hack, the order-driven lean/brace, and the agent posture.
 */
public final class FigurePose {

	/** Melee swing length, in ticks - matches {@link NpcRenderer.Figure#swing}. */
	static final float SWING_TICKS = 6f;

	/** Peak forward lean when charging, in degrees - matches {@code Figure.lean}. */
	static final float CHARGE_LEAN = 14f;
	/** Held brace: lean and drop the centre of mass. */
	static final float BRACE_LEAN = 8f;
	static final float BRACE_CROUCH = 0.18f;
	static final float LEAN_IN = 8f;
	static final float RUN_LEAN = 5f;
	static final float SPRINT_LEAN = 12f;
	static final float FIGHT_LEAN = 4f;

	private FigurePose() {}

	/**
	 * Whether front-rank soldier {@code k} is mid-swing this frame. Only the front rank
	 * swings, and each soldier swings for 6 ticks out of every 24, offset by its own phase,
	 * so a line staggers instead of striking as one. Returns 0 otherwise, so
	 * {@code Figure.armed} alone reads as "a weapon raised at guard".
	 *
	 * @param contact whether the unit is actually in melee; a unit still walking in on the
	 *                enemy must show its advance, not swing on empty air a block short
	 */
	static float swing(boolean contact, int unit, int key, int k, long time, float partial) {
		if (!contact || !SquadStore.front(k)) return 0f;
		// Phase offsets the 24-tick cycle per soldier; floorMod keeps t in 0..23 even when time
		// plus phase is negative, so t stays in [0, 24).
		float t = Math.floorMod(time + SquadStore.phase(unit, key, k), 24) + partial;
		// Only the first 6 of 24 ticks swing, ramping 0 to 1; for example t = 3.5 gives about
		// 0.58.
		return t < SWING_TICKS ? t / SWING_TICKS : 0f;
	}

	/** Whether front-rank soldier {@code k} jabs this swing (else hacks) - a per-swing,
	 *  per-soldier pick so a line mixes thrusts and chops instead of marching as clones. */
	static boolean jab(boolean strike, long strikeAt, int unit, int key, int k, long time) {
		if (strike) {
			// Golden-ratio multiply then keep only the top bit, so each strike stamp plus soldier
			// index picks jab or hack with roughly even odds.
			long h = (strikeAt * 0x9E3779B97F4A7C15L + k) >>> 63;
			return h == 0L;
		}
		// Outside a finisher the pick flips every 24-tick cycle, so successive swings alternate
		// between jab and hack.
		return (Math.floorDiv(time + SquadStore.phase(unit, key, k), 24) & 1L) == 0L;
	}

	/** Whether the unit is in a fight - its figures stow weapons when it isn't. */
	static boolean fighting(SquadStore.UnitView u) {
		return u.agents || u.contact || u.shooting;
	}

	/**
	 * Rebuilds the reusable {@code out} in place from the stable slot and the unit's
	 * action. Timing derives from server timestamps and slot indices, never from
	 * per-frame state.
	 */
	static void pose(NpcRenderer.Figure out, SquadStore.Fig f, float partial,
			SquadStore.UnitView u, int type, int key, int k, long time) {
		out.x = Mth.lerp(partial, f.px, f.x);
		out.y = Mth.lerp(partial, f.py, f.y);
		out.z = Mth.lerp(partial, f.pz, f.z);
		out.bodyRot = Mth.rotLerp(partial, f.pyaw, f.yaw);

		float speed = Math.min(1f, Mth.lerp(partial, f.pWalkSpeed, f.walkSpeed));
		// Actions 4 and 6 speed the gait by 1.4, still capped at 1.
		out.walkSpeed = u.action == 4 || u.action == 6 ? Math.min(1f, speed * 1.4f) : speed;
		// walkPos is extrapolated back one step, so at partial 0 it sits a full walkStep behind
		// f.walkPos.
		out.walkPos = f.walkPos - f.walkStep * (1f - partial);
		// The 7-tick offset per slot keeps idle animation from running in lockstep across a squad.
		out.ageInTicks = time + partial + k * 7;
		out.deathTime = 0f;
		// Reset every per-frame channel so nothing from a previous pose leaks through, and
		// start the item at the unit's loadout.
		out.hurt = false;
		out.lean = 0f;
		out.crouch = 0f;
		out.arms = 0;
		out.item = u.item(type);

		// A posture ramps in over a few ticks after the unit's action changes, so it eases
		// instead of snapping between draw and guard.
		float age = time - u.actionAt + partial + Math.floorMod(SquadStore.phase(u.id, key, k), 4);
		// Eases from 0 to 1 over LEAN_IN (8) ticks; for example age 4 gives half the lean.
		float in = Mth.clamp(age / LEAN_IN, 0f, 1f);
		boolean front = SquadStore.front(k);
		boolean archer = type == UnitType.ARCHERS.ordinal();

		// a charge leans in, scaled by the capped walk speed
		switch (u.action) {
			case 3 -> { // ACTION_HOLD - a braced guard, weapon up
				out.lean = BRACE_LEAN * in;
				out.crouch = BRACE_CROUCH * in;
				out.armed = !archer;
			}
			case 4 -> { // ACTION_CHARGE
				// Lean scales with speed: a standing unit still gets 30%, and full lean is reached
				// at speed 0.35.
				out.lean = CHARGE_LEAN * in * Math.min(1f, speed * 2f + 0.3f);
				out.armed = !archer;
			}
			case 6 -> { // ACTION_FALL - tumbling backward
				out.lean = 7f * 1.4f * in;
				out.item = ItemStack.EMPTY; // weapon arm hangs empty, NOT a guard brace
				out.armed = false;
				out.arms = 2;               // both arms swivel backward - flailing as it tumbles
			}
			default -> // a default order still draws the blade when the unit fights
				// or its front rank is in contact
				out.armed = !archer && (fighting(u) || (u.contact && front));
		}

		// a squad's own order supersedes the unit's action - except a fall, which must not
		// re-draw a guard over the fall it just took
		LocalOrder own = u.action == 6 ? LocalOrder.FOLLOW
				: SquadStore.teamOrder(u, key, type, k);
		// The action check stops a brace already applied by case 3 from being applied a second
		// time.
		if (own == LocalOrder.HOLD && u.action != 3) {
			out.lean = BRACE_LEAN * in;
			out.crouch = BRACE_CROUCH * in;
			out.armed = true;
		} else if (own == LocalOrder.CHARGE && u.action != 4) {
			out.lean = CHARGE_LEAN * in * Math.min(1f, speed * 2f + 0.3f);
			out.armed = true;
		}

		// the front rank strikes while in contact; archers never melee-swing here
		out.swing = archer ? 0f : swing(u.contact && u.action != 6, u.id, key, k, time, partial);
		// Arms 1 aims, 3 carries shouldered; a falling archer keeps the flailing arms from case 6.
		if (archer && u.action != 6) {
			if (u.shooting && own != LocalOrder.HOLD_FIRE) out.arms = 1; // pull and aim
			else if (fighting(u) || u.action == 4 || u.action == 3) out.arms = 3; // deploy/charge shouldered
		}

		// Head turn is reset here because only agentPose sets it.
		out.head = 0f;
		// Agents replace the whole order-driven pose, but the finisher below still applies on top
		// of it.
		if (u.agents) agentPose(out, f, partial, u, type, speed, in);

		// a finisher overrides whatever the unit is doing and carries its own strike
		// direction; the timing is server-stamped
		float struck = time - f.strikeAt + partial;
		// Strike is live only during the 6 ticks after the stamp; a stamp in the future gives a
		// negative value and is ignored.
		boolean strike = struck >= 0f && struck < SWING_TICKS;
		if (strike) {
			out.swing = Math.max(out.swing, struck / SWING_TICKS);
			out.armed = true;
		}
		out.jab = jab(strike, f.strikeAt, u.id, key, k, time);
	}

	/**
	 * Agent posture, driven by the figure's flags: bits 0-1 are the gait, bit 2 engaged,
	 * bit 3 fleeing. Running leans forward, an engaged standing agent leans into the fight,
	 * a held standing non-archer braces, and a fleeing or falling agent drops its item and
	 * flails.
	 */
	static void agentPose(NpcRenderer.Figure out, SquadStore.Fig f, float partial,
			SquadStore.UnitView u, int type, float speed, float in) {
		boolean archer = type == UnitType.ARCHERS.ordinal();
		int gait = f.flags & 3;
		boolean engaged = (f.flags & 4) != 0;
		boolean fleeing = (f.flags & 8) != 0;

		out.head = Mth.lerp(partial, f.phead, f.head);
		out.walkSpeed = speed;

		out.swing = 0f;
		// Run blend is 0 at speed 0.6 and 1 at 0.95; for example speed 0.775 lands halfway between
		// RUN_LEAN and SPRINT_LEAN.
		float run = Mth.clamp((speed - 0.6f) / 0.35f, 0f, 1f);
		out.lean = gait >= 2 ? Mth.lerp(run, RUN_LEAN, SPRINT_LEAN) : 0f;
		out.crouch = 0f;
		out.armed = false;
		out.arms = 0;

		// Returns early so the engaged, brace and arm rules below cannot override the tumble.
		if (fleeing || u.action == 6) { // routing or falling: tumble, both arms swivel
			out.lean = Math.max(out.lean, FIGHT_LEAN * 2.4f);
			out.item = ItemStack.EMPTY;
			out.arms = 2;
			return;
		}
		if (engaged && gait == 0) out.lean = FIGHT_LEAN;
		if (u.action == 3 && gait == 0) { // held: brace the station
			if (!archer) {
				out.lean = BRACE_LEAN * in;
				out.crouch = BRACE_CROUCH * in;
			}
		}
		// An archer in close contact draws a melee weapon instead of the bow.
		if (archer && !engaged) out.arms = u.shooting ? 1 : 3;
		else out.armed = true;
	}
}
